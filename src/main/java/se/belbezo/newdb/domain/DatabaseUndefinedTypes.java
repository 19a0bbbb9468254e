/*
 * Three non-finite number kinds with display names, looked up by display name or by numeric code.
 */
package se.belbezo.newdb.domain;

public enum DatabaseUndefinedTypes {
    NAN("Undefined"), POSITIVE_INFINITY("Positive infinity"),
    NEGATIVE_INFINITY("Negative infinity");

    String name;

    private DatabaseUndefinedTypes(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static DatabaseUndefinedTypes getByName(final String name) {
        for (final DatabaseUndefinedTypes o : DatabaseUndefinedTypes
                .values()) {
            // Exact match on the display name, so "Undefined" gives NAN and "NAN" gives null.
            if (o.name.equals(name)) {
                return o;
            }
        }

        return null;
    }

    public static DatabaseUndefinedTypes getType(final int undefinedType) {
        // Codes 0 to 2 follow declaration order. Any other code gives null.
        switch (undefinedType) {
        case 0:
            return NAN;
        case 1:
            return POSITIVE_INFINITY;
        case 2:
            return NEGATIVE_INFINITY;
        default:
            return null;
        }
    }
}

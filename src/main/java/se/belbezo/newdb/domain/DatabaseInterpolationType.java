/*
 * Five interpolation modes, each with a display name. getByName maps a display name back to its
 * constant, and getType maps a numeric code to one. Both return null for unknown input.
 */
package se.belbezo.newdb.domain;

public enum DatabaseInterpolationType {
    INTERPOLATION_EXTRAPOLATION("Interpolation-Extrapolation"),
    INTERPOLATION_USE_END_VALUES("Interpolation-Use End Values"),
    USE_INPUT_NEAREST("Use Input Nearest"), USE_INPUT_BELOW("Use Input Below"),
    USE_INPUT_ABOVE("Use Input Above");

    String name;

    private DatabaseInterpolationType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static DatabaseInterpolationType getByName(final String name) {
        for (final DatabaseInterpolationType o : DatabaseInterpolationType
                .values()) {
            // Exact, case-sensitive match on the display name, not the constant name. "Use Input
            // Below" gives USE_INPUT_BELOW, while "USE_INPUT_BELOW" gives null.
            if (o.name.equals(name)) {
                return o;
            }
        }

        return null;
    }

    public static DatabaseInterpolationType getType(final int interpolationType) {
        // Codes 0 to 4 follow declaration order. Codes such as 5 or -1 give null.
        switch (interpolationType) {
        case 0:
            return INTERPOLATION_EXTRAPOLATION;
        case 1:
            return INTERPOLATION_USE_END_VALUES;
        case 2:
            return USE_INPUT_NEAREST;
        case 3:
            return USE_INPUT_BELOW;
        case 4:
            return USE_INPUT_ABOVE;
        default:
            return null;
        }
    }
}

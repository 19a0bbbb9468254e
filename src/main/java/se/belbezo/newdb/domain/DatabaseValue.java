/*
 * One typed value within a DatabaseEntry: its value type, raw object, GUID and a back-reference to
 * the owning entry. DatabaseEntry.putValue sets that back-reference and removeValue clears it.
 */
package se.belbezo.newdb.domain;

import se.belbezo.facilialib.domain.common.GUID;

public class DatabaseValue extends AbstractDatabaseObject {

    private static final long serialVersionUID = -4832008733403743977L;

    DatabaseValueType valueType;
    DatabaseEntry entry;
    Object value;
    GUID guid;

    public DatabaseValue(final int id, final DatabaseValueType valueType,
            final Object value) {
        // A fresh GUID is generated for each value built without one.
        this(id, valueType, value, GUID.create());
    }

    public DatabaseValue(final int id, final DatabaseValueType valueType,
            final Object value, final GUID guid) {
        super(id);
        this.valueType = valueType;
        this.value = value;
        this.guid = guid;
    }

    public DatabaseValueType getValueType() {
        return valueType;
    }

    public DatabaseEntry getEntry() {
        return entry;
    }

    public void setEntry(final DatabaseEntry entry) {
        this.entry = entry;
    }

    public Object getValue() {
        return value;
    }

    public GUID getGuid() {
        return guid;
    }

    /**
     * Changes the object in place, keeping the id and GUID, unlike DatabaseEntry.setValue, which
     * replaces the value.
     */
    public void setValue(final Object value) {
        this.value = value;
    }

    /**
     * An entry's map stays keyed by the old type after this change.
     */
    public void setValueType(final DatabaseValueType valueType) {
        this.valueType = valueType;
    }

    @Override
    public String toString() {
        // Returns null, not "null", when no value is held.
        return value != null ? value.toString() : null;
    }
}

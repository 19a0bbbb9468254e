/*
 * Immutable notification handed to DatabaseListener.databaseChanged, carrying an integer change
 * code, an index and the object before and after the change. The codes are plain int constants
 * grouped by the kind of object affected, but the numbers are not contiguous. For example,
 * definition codes are 0, 1 and 101, and project codes are 10 to 13 and 150. Listeners must
 * therefore compare against the named constants rather than test numeric ranges.
 */
package se.belbezo.newdb.domain;

public class DatabaseEvent {

    public static final int TYPE_DEFINITION_ADDED = 0;
    public static final int TYPE_DEFINITION_UPDATED = 1;
    public static final int TYPE_DEFINITION_REMOVED = 101;
    public static final int TYPE_INDEX_LIST_ADDED = 2;
    public static final int TYPE_INDEX_LIST_UPDATED = 3;
    public static final int TYPE_INDEX_LIST_REMOVED = 4;
    public static final int TYPE_VALUE_ADDED = 5;
    public static final int TYPE_VALUE_UPDATED = 6;
    public static final int TYPE_INSTANCE_ADDED = 7;
    public static final int TYPE_INSTANCE_UPDATED = 8;
    public static final int TYPE_INSTANCE_DELETED = 9;
    public static final int TYPE_PROJECT_ADDED = 10;
    public static final int TYPE_PROJECT_REMOVED = 11;
    public static final int TYPE_PROJECT_SELECTED = 12;
    public static final int TYPE_PROJECT_REFRESHED = 13;
    public static final int TYPE_USER_SELECTED = 20;
    public static final int TYPE_TAG_ADDED = 100;
    public static final int TYPE_UNIT_ADDED = 200;
    public static final int TYPE_CATEGORY_ADDED = 300;
    public static final int TYPE_PROJECT_CLEARED = 150;
    public static final int TYPE_REFERENCE_ADDED = 1000;
    public static final int TYPE_REFERENCE_UPDATED = 1001;
    public static final int TYPE_REFERENCE_DELETED = 1002;
    public static final int TYPE_REVIEW_ADDED = 2000;
    public static final int TYPE_REVIEW_UPDATED = 2001;
    public static final int TYPE_REVIEW_DELETED = 2002;
    public static final int TYPE_VALUE_TYPE_ADDED = 3000;

    /**
     * One of the TYPE_ constants. The constructor stores any int without checking it.
     */
    private final int type;
    private final AbstractDatabaseObject oldValue;
    private final AbstractDatabaseObject newValue;
    private final int index;


    /**
     * Arguments come in the order type, index, old object, new object, which differs from the
     * order of the field declarations.
     */
    public DatabaseEvent(final int type, final int index,
            final AbstractDatabaseObject oldValue,
            final AbstractDatabaseObject newValue) {
        super();
        this.type = type;
        this.index = index;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getType() {
        return type;
    }

    public AbstractDatabaseObject getOldValue() {
        return oldValue;
    }

    public AbstractDatabaseObject getNewValue() {
        return newValue;
    }

    public int getIndex() {
        return index;
    }
}

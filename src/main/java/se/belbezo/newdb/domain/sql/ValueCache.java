/*
 * Loads, inserts, updates and deletes single values of an entry, keeping the inherited per-id
 * cache and the owning DatabaseEntry in step with the table. Each value's type decides its Java
 * class, which of the value columns holds the data, and which stored procedure writes it. A NULL
 * value_type_id marks a value that belongs to a distribution argument rather than to an ordinary
 * value type. All statements are prepared on first use and reused, and every public method that
 * touches them is synchronized on the cache.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseDistributionArgument;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * The database implementation of a Value cache.
 * <p>
 * This should not be used by external classes in favor for {@link DefaultAccess}
 * 
 * @see DatabaseValue
 */
public class ValueCache extends AbstractDatabaseTableCache<DatabaseValue> {

    private static final long serialVersionUID = -89833053441687124L;

    /**
     * Transient statements are never serialized; each is prepared lazily and prepared again
     * whenever DatabaseUtil reports it closed or null.
     */
    private transient PreparedStatement getByIdStmt;

    private transient PreparedStatement getByEntryStmt;

    private transient PreparedStatement removeStmt;

    /**
     * One insert procedure per supported value class; add picks the one matching the type's Java
     * class.
     */
    private transient CallableStatement addFloatValueStmt;

    private transient CallableStatement addIntValueStmt;

    private transient CallableStatement addBooleanValueStmt;

    private transient CallableStatement addStringValueStmt;

    private transient CallableStatement addCollectionValueStmt;

    /**
     * Update counterparts of the insert procedures, chosen the same way by update.
     */
    private transient CallableStatement setDoubleValueStmt;

    private transient CallableStatement setIntValueStmt;

    private transient CallableStatement setBooleanValueStmt;

    private transient CallableStatement setStringValueStmt;

    private transient CallableStatement setCollectionValueStmt;

    @Override
    public String getIdColumn() {
        return "value_id";
    }

    @Override
    public String getTableName() {
        return "tblValues";
    }

    @Override
    public synchronized DatabaseValue read(int id) throws SQLException {
        // A missing or closed statement, for example after deserialization, is prepared again
        // before use.
        if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
            String sql = "SELECT value_type_id, distribution_argument_id, value_integer, value_float, value_bool, value_string, collection_id, undefined_id, GUID "
                    + "FROM tblValues WHERE value_id=?";
            getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
        }

        DatabaseValue parameterValue = null;
        getByIdStmt.setLong(1, id);
        ResultSet rs = getByIdStmt.executeQuery();

        // When no row has this id, nothing is built and null is returned.
        if (rs.next()) {
            int typeId = rs.getInt(1);

            // getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing value type
            // from id 0; NULL becomes -1, which selects the distribution argument cache below.
            if (rs.wasNull()) {
                typeId = -1;
            }

            int distributionArgId = rs.getInt(2);
            // The GUID column is read for every row, whatever the value's type.
            GUID guid = GUID.create(rs.getString(9));

            Object value = null;
            DatabaseValueType type = null;

            if (typeId == -1) {
                type = getDatabase().getDistributionArgumentCache().getById(distributionArgId);
            } else {
                type = getDatabase().getValueTypeCache().getById(typeId);
            }

            // Only the column matching the type's Java class is read; for example an Integer type
            // reads column 3 and ignores the others. A class matching no branch leaves the value
            // null.
            if (type.getType() == Integer.class) {
                value = rs.getObject(3, Integer.class);
            } else if (type.getType() == Double.class) {
                // Doubles are read from value_float together with the undefined_id column, both
                // handed to readDouble.
                value = readDouble(rs, 4, 8);
            } else if (type.getType() == Boolean.class) {
                value = rs.getObject(5, Boolean.class);
            } else if (type.getType() == String.class) {
                value = rs.getString(6);
            } else if (type.getType() == DatabaseCollection.class) {
                int collectionId = rs.getInt(7);
                // Collections are stored by id and resolved through the collection cache.
                value = getDatabase().getCollectionCache().getById(collectionId);
            }

            parameterValue = new DatabaseValue(id, type, value, guid);
            // readInformation runs on the fully built value, before it is returned to the cache.
            getDatabase().readInformation(parameterValue);
        }

        rs.close();

        return parameterValue;
    }

    /**
     * Reads all values for a specific method parameter. If this entry is an output from a distribution, this
     * will return a value for each distribution argument.
     * <p>
     * Should not be used externally, the values should be obtained through {@link DefaultAccess}
     * 
     * @param entry The entry to read the values for
     * @return the list of values for this entry
     * @throws SQLException
     */
    public synchronized List<DatabaseValue> readValues(DatabaseEntry entry) throws SQLException {
        List<DatabaseValue> values = new ArrayList<DatabaseValue>();

        if (DatabaseUtil.isClosedOrNull(getByEntryStmt)) {
            String sql = "SELECT value_id " + "FROM tblValues WHERE entry_id=?";
            getByEntryStmt = getDatabase().getConnection().prepareStatement(sql);
        }

        // Only ids are selected; each full value is then resolved through getById.
        getByEntryStmt.setLong(1, entry.getId());
        ResultSet rs = getByEntryStmt.executeQuery();

        while (rs.next()) {
            int valueId = rs.getInt(1);
            // getById may call read while this result set is still open; the monitor is reentrant,
            // so holding it already does not block.
            values.add(getById(valueId));
        }

        rs.close();
        return values;
    }

    /**
     * Adds a new value to the database
     * 
     * @param entry the entry to add the value to
     * @param type the type of the value
     * @param value the value to set
     * @return the value added
     * @throws SQLException
     */
    public synchronized DatabaseValue add(DatabaseEntry entry, DatabaseValueType type,
            Object value) throws SQLException {

        // The value starts with id -1 and a fresh GUID; the real id is set only after the insert
        // succeeds.
        DatabaseValue parameterValue = new DatabaseValue(-1, type, value, GUID.create());

        CallableStatement stmt = null;
        // The id parameter is named "id" in the insert procedures, unlike "value_id" in the update
        // procedures.
        String idcol = "id";

        if (type.getType() == Double.class) {

            if (DatabaseUtil.isClosedOrNull(addFloatValueStmt)) {
                // The float procedure takes seven parameters, one more than the others, matching
                // the extra undefined_id that assignDouble binds.
                String sql = "{call usp_AddValueFloat(?,?,?,?,?,?,?)}";
                addFloatValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = addFloatValueStmt;
            assignDouble(stmt, "value", "undefined_id", (Double) value);
        } else if (type.getType() == Integer.class) {

            if (DatabaseUtil.isClosedOrNull(addIntValueStmt)) {
                String sql = "{call usp_AddValueInteger(?,?,?,?,?,?)}";
                addIntValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = addIntValueStmt;

            // A null value is bound as SQL NULL of the matching type, here Types.INTEGER.
            if (value == null) {
                stmt.setNull("value", Types.INTEGER);
            } else {
                stmt.setInt("value", (Integer) value);
            }
        } else if (type.getType() == Boolean.class) {

            if (DatabaseUtil.isClosedOrNull(addBooleanValueStmt)) {
                String sql = "{call usp_AddValueBool(?,?,?,?,?,?)}";
                addBooleanValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = addBooleanValueStmt;

            if (value == null) {
                stmt.setNull("value", Types.BOOLEAN);
            } else {
                stmt.setBoolean("value", (Boolean) value);
            }
        } else if (type.getType() == String.class) {

            if (DatabaseUtil.isClosedOrNull(addStringValueStmt)) {
                String sql = "{call usp_AddValueString(?,?,?,?,?,?)}";
                addStringValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = addStringValueStmt;

            if (value == null) {
                stmt.setNull("value", Types.VARCHAR);
            } else {
                stmt.setString("value", (String) value);
            }
        } else if (type.getType() == DatabaseCollection.class) {

            if (DatabaseUtil.isClosedOrNull(addCollectionValueStmt)) {
                String sql = "{call usp_AddValueCollection(?,?,?,?,?,?)}";
                addCollectionValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = addCollectionValueStmt;

            if (value == null) {
                stmt.setNull("collection_id", Types.BIGINT);
            } else {
                DatabaseCollection collection = (DatabaseCollection) value;
                // A collection with id -1 has not been stored, so it is added through the
                // collection cache before its id is bound; an existing one is updated so the
                // stored copy matches.
                if (collection.getId() == -1) {
                    getDatabase().getCollectionCache().add(collection);
                } else {
                    // Force synchronization
                    getDatabase().getCollectionCache().update(collection);
                }
                stmt.setLong("collection_id", collection.getId());
            }
        } else {
            // An unsupported type fails here, before any id is generated or any statement is
            // executed.
            throw new IllegalArgumentException("Could not create statement");
        }

        // The id comes from generateId rather than from a key returned by the procedure.
        int id = getDatabase().generateId();

        stmt.setLong(idcol, id);
        stmt.setLong("entry_id", entry.getId());

        // For a distribution argument the type's id goes into distribution_arg_id and
        // value_type_id is NULL; read relies on that NULL to choose the distribution argument
        // cache. Other types get the reverse.
        if (type instanceof DatabaseDistributionArgument) {
            stmt.setNull("value_type_id", Types.INTEGER);
            stmt.setLong("distribution_arg_id", type.getId());
        } else {
            stmt.setLong("value_type_id", type.getId());
            stmt.setNull("distribution_arg_id", Types.INTEGER);
        }

        // The GUID is stored as its string form, which read turns back with GUID.create.
        stmt.setString("guid", parameterValue.getGuid().toString());
        stmt.executeUpdate();

        // The cache and the entry are only updated after executeUpdate returns; if it throws, the
        // value keeps id -1 and is cached nowhere.
        parameterValue.setId(id);
        putInCache(id, parameterValue);
        entry.putValue(parameterValue);

        return parameterValue;
    }

    /**
     * Removes a value from an entry and from the database
     * 
     * @param entry the entry to remove the value from
     * @param value the value to remove
     * @throws SQLException
     */
    public synchronized void remove(DatabaseEntry entry, DatabaseValue value) throws SQLException {
        if (DatabaseUtil.isClosedOrNull(removeStmt)) {
            String sql = "{call usp_DeleteValue(?)}";
            removeStmt = getDatabase().getConnection().prepareCall(sql);
        }

        // The row is deleted first, then the value leaves the cache and the entry, so a failed
        // delete leaves memory unchanged.
        removeStmt.setLong(1, value.getId());
        removeStmt.executeUpdate();
        removeFromCache(value.getId());
        // The entry drops the value by its value type, not by its id.
        entry.removeValue(value.getValueType());
    }

    /**
     * Updates a value thats already existing
     * 
     * @param old the value to update
     * @param value the value to set
     * @throws SQLException
     */
    public synchronized void update(DatabaseValue old, Object value)
            throws SQLException {

        // The type comes from the existing value; the new value must be of that type's class or
        // the casts below throw ClassCastException.
        DatabaseValueType type = old.getValueType();

        // Update procedures name the id parameter "value_id", unlike "id" in the insert
        // procedures.
        String valueIdColumn = "value_id";
        CallableStatement stmt = null;

        if (type.getType() == Double.class) {

            if (DatabaseUtil.isClosedOrNull(setDoubleValueStmt)) {
                String sql = "{call usp_UpdateValueFloat(?,?,?)}";
                setDoubleValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = setDoubleValueStmt;
            assignDouble(stmt, "value", "undefined_id", (Double) value);
        } else if (type.getType() == Integer.class) {

            if (DatabaseUtil.isClosedOrNull(setIntValueStmt)) {
                String sql = "{call usp_UpdateValueInteger(?,?)}";
                setIntValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = setIntValueStmt;

            if (value == null) {
                stmt.setNull("value", Types.INTEGER);
            } else {
                stmt.setInt("value", (Integer) value);
            }
        } else if (type.getType() == Boolean.class) {

            if (DatabaseUtil.isClosedOrNull(setBooleanValueStmt)) {
                String sql = "{call usp_UpdateValueBool(?,?)}";
                setBooleanValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = setBooleanValueStmt;
            if (value == null) {
                stmt.setNull("value", Types.BOOLEAN);
            } else {
                stmt.setBoolean("value", (Boolean) value);
            }
        } else if (type.getType() == String.class) {

            if (DatabaseUtil.isClosedOrNull(setStringValueStmt)) {
                String sql = "{call usp_UpdateValueString(?,?)}";
                setStringValueStmt = getDatabase().getConnection().prepareCall(sql);
            }
            stmt = setStringValueStmt;
            if (value == null) {
                stmt.setNull("value", Types.VARCHAR);
            } else {
                stmt.setString("value", (String) value);
            }
        } else if (type.getType() == DatabaseCollection.class) {

            if (DatabaseUtil.isClosedOrNull(setCollectionValueStmt)) {
                String sql = "{call usp_UpdateValueCollection(?,?)}";
                setCollectionValueStmt = getDatabase().getConnection().prepareCall(sql);
            }

            // A null collection skips cache synchronization and is bound as SQL NULL below.
            DatabaseCollection collection = (DatabaseCollection) value;

            if (collection != null) {
                if (collection.getId() == -1) {
                    getDatabase().getCollectionCache().add(collection);
                } else {
                    // Force synchronization
                    getDatabase().getCollectionCache().update(collection);
                }
            }
            stmt = setCollectionValueStmt;
            if (value == null) {
                stmt.setNull("value", Types.INTEGER);
            } else {
                // The collection id is read after add or update, so a newly added collection is
                // bound with the id it has at that point.
                stmt.setLong("value", collection.getId());
            }
        } else {
            throw new IllegalArgumentException("Could not create statement");
        }

        stmt.setLong(valueIdColumn, old.getId());
        stmt.executeUpdate();

        // The in-memory value changes only after the database update has run; if it throws, old
        // keeps its previous value.
        old.setValue(value);
    }
}

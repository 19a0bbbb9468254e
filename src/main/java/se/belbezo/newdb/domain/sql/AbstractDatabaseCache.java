package se.belbezo.newdb.domain.sql;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseReview;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUndefinedTypes;
import se.belbezo.newdb.domain.DatabaseValue;

/**
 * Abstract class for fetching and storing results from the database.
 * 
 * Uses a map to cache database entries. If given parameters for a database
 * query that has already been executed then the result is fetched from the
 * cache instead.
 * 
 * Individual calls that access the cache are synchronized.
 * 
 * @param <T> The object type stored in this cache
 * 
 */
public abstract class AbstractDatabaseCache<T> implements Serializable
{

    /**
     * Transient, so a deserialized cache has no database until setDatabase is called again.
     */
    transient BelbezoDatabase database;

    /**
     * Keyed by row id. Entries stay until removed or cleared, with no expiry and no check against
     * later database changes.
     */
    private final Map<Integer, T> cache = new HashMap<>();

    /**
     * Holds the last value returned by getCount, and is -1 until that has been called once.
     */
    private int count = -1;

    public synchronized T getById(int id) throws SQLException
    {
        T value = cache.get(id);
        if (value == null) {
            // A miss always queries the database through read and stores whatever it returns.
            value = read(id);
            cache.put(id, value);
        }
        return value;
    }

    public synchronized boolean contains(int id)
    {
        return cache.containsKey(id);
    }

    public synchronized void putInCache(int id, T value)
    {
        cache.put(id, value);
    }

    public synchronized T getFromCache(int id)
    {
        return cache.get(id);
    }

    public synchronized Collection<T> getValues()
    {
        // Only an empty cache triggers a full load. A partly filled cache is returned as it is,
        // without the rows never fetched.
        if (cache.size() == 0) {
            try {
                populateCache();
            }
            catch (Exception e) {
                // A failed load is thrown, and what it had read is cleared, so that no caller
                // takes an empty or partial collection for the whole table.
                cache.clear();
                throw new RuntimeException(e);
            }
        }
        // This is the map's live values view, so later puts, removals and clears show through it.
        return cache.values();
    }

    public synchronized void removeFromCache(int id)
    {
        cache.remove(id);
    }

    public synchronized void clearCache()
    {
        cache.clear();
    }

    /*
     * Closes the iterator (if it's a ClosableIterator)
     */
    public synchronized void populateCache() throws Exception
    {
        // The iterator's own loading fills the cache as each entry is fetched. The returned
        // objects are not stored here.
        Iterator<T> i = iterate();
        while (i.hasNext()) {
            i.next(); // just fetch - the iterator will put it into the cache
        }
        // close is still called even when next has already closed the iterator at the end of the
        // rows.
        if (i instanceof ClosableIterator) {
            ((ClosableIterator<T>) i).close();
        }

    }

    /**
     * Gets an iterator that iterates over the objects in the cache, reading
     * objects and populating the cache if necessary.
     * 
     * @return An iterator for the objects
     * @throws SQLException 
     */
    public abstract Iterator<T> iterate() throws SQLException;

    public abstract int readCount() throws SQLException;

    public synchronized int getCount() throws SQLException
    {
        // Queries the database on every call. The stored count is never used as a cache.
        count = readCount();
        return count;
    }

    /**
     * Reads an object by its id from the database. Does not try to fetch it
     * from the cache
     * 
     * @param id
     *            The id to search for
     * @return The object with the specified id
     * @throws SQLException
     */
    public abstract T read(int id) throws SQLException;

    public abstract List<Integer> readIds() throws SQLException;

    public abstract void validate() throws SQLException;

    /**
     * Assigns a Double value to a database column
     * 
     * @param stmt A DatabaseStatement
     * @param valuecol The column where the value is to be set
     * @param undefinedcol The column where the undefined type is to be set
     * @param value The value
     * @throws SQLException
     */
    public void assignDouble(CallableStatement stmt, String valuecol, String undefinedcol, Double value)
            throws SQLException
    {
        // Without a separate undefined column, NaN and infinities become sentinels in the value
        // column: NaN as Double.MIN_NORMAL, +Infinity as Double.MAX_VALUE and -Infinity as
        // -Double.MAX_VALUE. readDouble maps these back, so a real finite value equal to one of
        // them reads back as the special value.
        if (undefinedcol == null) {
            if (value == null) {
                stmt.setNull(valuecol, Types.FLOAT);
            }
            else if (value.isNaN()) {
                stmt.setDouble(valuecol, Double.MIN_NORMAL);
            }
            else if (value.isInfinite()) {
                if (value > 0) {
                    stmt.setDouble(valuecol, Double.MAX_VALUE);
                }
                else {
                    stmt.setDouble(valuecol, -Double.MAX_VALUE);
                }
            }
            else {
                stmt.setDouble(valuecol, value);
            }
        }
        else {
            // With an undefined column, special values store NULL in the value column and a
            // DatabaseUndefinedTypes ordinal in the other. For example, -Infinity gives NULL and
            // NEGATIVE_INFINITY.ordinal(). Reordering that enum changes the meaning of stored
            // rows.
            if (value == null) {
                stmt.setNull(valuecol, Types.FLOAT);
                stmt.setNull(undefinedcol, Types.TINYINT);
            }
            else if (value.isNaN()) {
                stmt.setNull(valuecol, Types.FLOAT);
                stmt.setInt(undefinedcol, DatabaseUndefinedTypes.NAN.ordinal());
            }
            else if (value.isInfinite()) {
                stmt.setNull(valuecol, Types.FLOAT);
                if (value > 0) {
                    stmt.setInt(undefinedcol, DatabaseUndefinedTypes.POSITIVE_INFINITY.ordinal());
                }
                else {
                    stmt.setInt(undefinedcol, DatabaseUndefinedTypes.NEGATIVE_INFINITY.ordinal());
                }
            }
            else {
                stmt.setDouble(valuecol, value);
                stmt.setNull(undefinedcol, Types.TINYINT);
            }
        }
    }

    /**
     * Same encoding as the named-parameter version. An undefinedcol of -1 means there is no
     * undefined column.
     */
    public void assignDouble(PreparedStatement stmt, int valuecol, int undefinedcol, Double value)
            throws SQLException
    {
        if (undefinedcol == -1) {
            if (value == null) {
                stmt.setNull(valuecol, Types.FLOAT);
            }
            else if (value.isNaN()) {
                stmt.setDouble(valuecol, Double.MIN_NORMAL);
            }
            else if (value.isInfinite()) {
                if (value > 0) {
                    stmt.setDouble(valuecol, Double.MAX_VALUE);
                }
                else {
                    stmt.setDouble(valuecol, -Double.MAX_VALUE);
                }
            }
            else {
                stmt.setDouble(valuecol, value);
            }
        }
        else {
            if (value == null) {
                stmt.setNull(valuecol, Types.FLOAT);
                stmt.setNull(undefinedcol, Types.TINYINT);
            }
            else if (value.isNaN()) {
                stmt.setNull(valuecol, Types.FLOAT);
                stmt.setInt(undefinedcol, DatabaseUndefinedTypes.NAN.ordinal());
            }
            else if (value.isInfinite()) {
                stmt.setNull(valuecol, Types.FLOAT);
                if (value > 0) {
                    stmt.setInt(undefinedcol, DatabaseUndefinedTypes.POSITIVE_INFINITY.ordinal());
                }
                else {
                    stmt.setInt(undefinedcol, DatabaseUndefinedTypes.NEGATIVE_INFINITY.ordinal());
                }
            }
            else {
                stmt.setDouble(valuecol, value);
                stmt.setNull(undefinedcol, Types.TINYINT);
            }
        }
    }

    public Double readDouble(ResultSet rs, int col, int undefinedcol) throws SQLException
    {
        // getDouble gives 0 for SQL NULL, so wasNull must be checked right after it and before any
        // other getter on the row.
        double value = rs.getDouble(col);
        if (undefinedcol == -1) {
            if (rs.wasNull()) {
                return null;
            }
            else if (value == Double.MIN_NORMAL) {
                return Double.NaN;
            }
            else if (value == Double.MAX_VALUE) {
                return Double.POSITIVE_INFINITY;
            }
            else if (value == -Double.MAX_VALUE) {
                return Double.NEGATIVE_INFINITY;
            }
            else {
                return value;
            }
        }
        else if (!rs.wasNull()) {
            // A non-null value column is returned as stored, even if it equals a sentinel.
            return value;
        }
        else {
            // The value column is NULL, so the undefined code decides: NULL there too is a null
            // value. A code matching none of the three constants raises SQLException.
            int undefinedType = rs.getInt(undefinedcol);
            if (rs.wasNull()) {
                return null;
            }
            else if (undefinedType == DatabaseUndefinedTypes.NAN.ordinal()) {
                return Double.NaN;
            }
            else if (undefinedType == DatabaseUndefinedTypes.POSITIVE_INFINITY.ordinal()) {
                return Double.POSITIVE_INFINITY;
            }
            else if (undefinedType == DatabaseUndefinedTypes.NEGATIVE_INFINITY.ordinal()) {
                return Double.NEGATIVE_INFINITY;
            }
            else {
                throw new SQLException("Undefined undefined value");
            }
        }
    }

    /**
     * Gets the type of a database object
     * 
     * @param object The object to get the type of
     * @return The type of the database object
     */
    protected int getType(AbstractDatabaseObject object)
    {
        // These codes are written to and matched against the idtype column of tblDocument_To_Id,
        // so changing one breaks existing links. Any other object type gives -1.
        if (object instanceof DatabaseProject) {
            return 1;
        }
        else if (object instanceof DatabaseDefinition) {
            return 2;
        }
        else if (object instanceof DatabaseInstance) {
            return 3;
        }
        else if (object instanceof DatabaseEntry) {
            return 4;
        }
        else if (object instanceof DatabaseValue) {
            return 5;
        }
        else if (object instanceof DatabaseIndexList) {
            return 8;
        }
        else if (object instanceof DatabaseIndex) {
            return 9;
        }
        else if (object instanceof DatabaseTag) {
            return 10;
        }
        else if (object instanceof DatabaseReview) {
            return 11;
        }
        else {
            return -1;
        }
    }

    public BelbezoDatabase getDatabase()
    {
        return database;
    }

    public void setDatabase(BelbezoDatabase database)
    {
        this.database = database;
    }

}

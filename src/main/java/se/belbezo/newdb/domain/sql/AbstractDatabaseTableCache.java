/*
 * Table-backed cache that builds its SQL from the subclass's getTableName and getIdColumn and
 * keeps each statement in a transient field. A statement is prepared again whenever DatabaseUtil
 * reports it closed or null. The iterators and getByProject read only ids and resolve each one
 * through getById, so walking them loads missing objects into the inherited cache. The per-project
 * queries expect the table to have a project_id column.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import se.belbezo.newdb.util.DatabaseUtil;

public abstract class AbstractDatabaseTableCache<T> extends AbstractDatabaseCache<T>
{

    transient PreparedStatement getIdsStmt;

    transient PreparedStatement countStmt;

    transient PreparedStatement getIdsForProjectStmt;

    transient PreparedStatement validateCacheStmt;

    transient PreparedStatement getMaxIdStmt;

    transient PreparedStatement countForProjectStmt;

    private Date lastModified;

    private boolean cacheComplete;

    @Override
    public synchronized List<Integer> readIds() throws SQLException
    {
        // validate does nothing in this class; calling it here lets an override run before ids are
        // read.
        validate();
        if (DatabaseUtil.isClosedOrNull(getIdsStmt)) {
            // For AttachmentCache this yields "SELECT document_id FROM tblDocuments".
            String sql = "SELECT " + getIdColumn() + " FROM " + getTableName();
            getIdsStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        List<Integer> ids = new ArrayList<>();
        ResultSet rs = getIdsStmt.executeQuery();
        while (rs.next()) {
            ids.add(rs.getInt(1));
        }
        rs.close();
        return ids;
    }

    public synchronized List<Integer> readIdsForProject(int projectId) throws SQLException
    {
        validate();
        if (DatabaseUtil.isClosedOrNull(getIdsForProjectStmt)) {
            // Rows are sorted by getOrderByColumn, which is "name" unless overridden, so a table
            // without that column needs an override for this query to run.
            String sql = "SELECT " + getIdColumn() + " FROM " + getTableName() + " WHERE project_id=? ORDER BY "
                    + getOrderByColumn();
            getIdsForProjectStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        List<Integer> ids = new ArrayList<>();
        // The prepared statement is reused across calls, so the project id is bound again on each
        // call.
        getIdsForProjectStmt.setInt(1, projectId);
        ResultSet rs = getIdsForProjectStmt.executeQuery();
        while (rs.next()) {
            ids.add(rs.getInt(1));
        }
        rs.close();
        return ids;
    }

    @Override
    public synchronized int readCount() throws SQLException
    {
        if (DatabaseUtil.isClosedOrNull(countStmt)) {
            String sql = "SELECT Count(*) FROM " + getTableName();
            countStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        ResultSet rs = countStmt.executeQuery();
        // Stays -1 if the count query returns no row.
        int count = -1;
        if (rs.next()) {
            count = rs.getInt(1);
        }
        rs.close();
        return count;
    }

    public synchronized int readCount(int projectId) throws SQLException
    {
        if (DatabaseUtil.isClosedOrNull(countForProjectStmt)) {
            String sql = "SELECT Count(*) FROM " + getTableName() + " WHERE project_id=?";
            countForProjectStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        countForProjectStmt.setInt(1, projectId);
        ResultSet rs = countForProjectStmt.executeQuery();
        int count = -1;
        if (rs.next()) {
            count = rs.getInt(1);
        }
        rs.close();
        return count;
    }

    public abstract String getIdColumn();

    public abstract String getTableName();

    @Override
    public AbstractDatabaseIterator<T> iterate() throws SQLException
    {
        // setup runs the query at once, so the returned iterator already holds its first entry;
        // reading it to the end closes its statement.
        ByIdIterator i = new ByIdIterator();
        i.setup();
        return i;
    }

    public AbstractDatabaseIterator<T> iterateByProject(int projectId) throws SQLException
    {
        ByProjectIdIterator i = new ByProjectIdIterator(projectId);
        i.setup();
        return i;
    }

    private class ByIdIterator extends AbstractDatabaseIterator<T>
    {
        public ByIdIterator() throws SQLException
        {}

        @Override
        protected PreparedStatement prepareStatement() throws SQLException
        {
            // The connection comes from BelbezoDatabase.getDatabase(), not from this cache's
            // database field.
            return BelbezoDatabase.getDatabase().getConnection().prepareStatement(
                    "SELECT " + getIdColumn() + " FROM " + getTableName());
        }

        @Override
        protected T processEntry() throws SQLException
        {
            int id = rs.getInt(1);
            // getById returns the cached object or reads and caches it, which is how populateCache
            // fills the cache just by iterating.
            return getById(id);
        }
    }

    public List<T> getByProject(int projectId) throws SQLException
    {
        List<T> byProject = new ArrayList<>();
        // Objects come back in getOrderByColumn order, each one loaded and cached by getById if
        // not yet present.
        for (int i : readIdsForProject(projectId)) {
            byProject.add(getById(i));
        }
        return byProject;
    }

    private class ByProjectIdIterator extends AbstractDatabaseIterator<T>
    {
        private final int projectId;

        public ByProjectIdIterator(int projectId) throws SQLException
        {
            this.projectId = projectId;
        }

        @Override
        protected PreparedStatement prepareStatement() throws SQLException
        {
            return BelbezoDatabase.getDatabase().getConnection().prepareStatement(
                    "SELECT " + getIdColumn() + " FROM " + getTableName() + " WHERE project_id=?");
        }

        /**
         * Same as the base setup, but it binds projectId before running the query and prints no
         * console message.
         */
        @Override
        protected synchronized void setup() throws SQLException
        {
            if (DatabaseUtil.isClosedOrNull(s)) {
                s = prepareStatement();
            }
            s.setInt(1, projectId);
            rs = s.executeQuery();
            if (rs.next()) {
                nextEntry = processEntry();
            }
        }

        @Override
        protected T processEntry() throws SQLException
        {
            int id = rs.getInt(1);
            return getById(id);
        }

    }

    @Override
    public void validate() throws SQLException
    {
    }

    public synchronized int getMaxId() throws SQLException
    {
        if (DatabaseUtil.isClosedOrNull(getMaxIdStmt)) {
            String sql = "SELECT MAX(" + getIdColumn() + ") AS maxid FROM " + getTableName();
            getMaxIdStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        ResultSet rs = getMaxIdStmt.executeQuery();
        // An aggregate without GROUP BY always yields one row. On an empty table MAX is SQL NULL,
        // and getInt then returns 0.
        rs.next();
        int id = rs.getInt(1);
        rs.close();
        return id;
    }

    /** The key the database generated for the row the statement has just inserted. */
    protected int getGeneratedId(Statement stmt) throws SQLException
    {
        ResultSet keys = stmt.getGeneratedKeys();
        keys.next();
        int id = keys.getInt(1);
        keys.close();
        return id;
    }

    public String getOrderByColumn()
    {
        // Only readIdsForProject uses this ordering column.
        return "name";
    }
}

/*
 * Keeps DatabaseProject objects for tblProjects on top of AbstractDatabaseTableCache, and writes
 * and reads the tblUser_To_Project link table. The methods that use statements held in fields are
 * synchronized on the cache, so two threads never rebind the same shared statement at once. Those
 * statements are prepared lazily and prepared again when closed. Projects for a user are streamed
 * by ByUserIdIterator, which resolves each project_id through getById.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * Cache for the projects table
 */
public class ProjectCache extends AbstractDatabaseTableCache<DatabaseProject> {
	private static final long serialVersionUID = 4191455005203342606L;
	transient PreparedStatement getByIdStmt;
	transient PreparedStatement addProjectStmt;
	transient PreparedStatement getUserProjectCountStmt;
	transient PreparedStatement addUserToProjectStmt;
	transient CallableStatement clearProjectStmt;

	/** {@inheritDoc} */
	@Override
	public String getIdColumn() {
		return "project_id";
	}

	/** {@inheritDoc} */
	@Override
	public String getTableName() {
		return "tblProjects";
	}

	/** {@inheritDoc} */
	@Override
	public synchronized DatabaseProject read(int id) throws SQLException {
		if(DatabaseUtil.isClosedOrNull(getByIdStmt)){
			String sql = "SELECT name,description FROM tblProjects WHERE project_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		DatabaseProject project = null;

		getByIdStmt.setInt(1, id);
		ResultSet rs = getByIdStmt.executeQuery();
		// No matching row leaves project null, which is what read returns.
		if(rs.next()){
			String name = rs.getString(1);
			String desc = rs.getString(2);
			project = new DatabaseProject(id, name);
			project.setDescription(desc);
		}
		rs.close();
		return project;
	}

	public synchronized DatabaseProject add(String name, String description) throws SQLException{
		// -1 is a placeholder until the generated id is set after the insert.
		DatabaseProject project = new DatabaseProject(-1, name);
		project.setDescription(description);

		int id;

		if(DatabaseUtil.isClosedOrNull(addProjectStmt)){
			String sql = "INSERT INTO tblProjects( project_id, name, description ) VALUES(?,?,?)";
			addProjectStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		id = getDatabase().generateId();

		addProjectStmt.setLong(1, id);
		addProjectStmt.setString(2, name);
		// A null or empty description is stored as SQL NULL, not as an empty string.
		if(StringUtil.isEmpty(description))
			addProjectStmt.setNull(3, Types.VARCHAR);
		else
			addProjectStmt.setString(3, description);

		addProjectStmt.executeUpdate();

		// The project is cached only after the insert succeeds, so a failing insert leaves the
		// cache unchanged.
		project.setId(id);
		putInCache(id, project);

		return project;
	}

	/**
	 * Add user to project
	 * @param user
	 * @param project
	 * @param role
	 * @throws SQLException
	 */
	public synchronized void addUserToProject(DatabaseUser user, DatabaseProject project, DatabaseRole role) throws SQLException {

		if(DatabaseUtil.isClosedOrNull(addUserToProjectStmt)){
			String sql = "INSERT INTO tblUser_To_Project( user_id, project_id, role_id ) VALUES(?,?,?)";

			addUserToProjectStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		// Insert user information
		addUserToProjectStmt.setInt( 1, user.getId() );
		addUserToProjectStmt.setInt( 2, project.getId() );
		addUserToProjectStmt.setInt( 3, role.getId() );

		// One row links the user to the project with the given role.
		addUserToProjectStmt.executeUpdate();
	}

	public synchronized int getCount(DatabaseUser user) throws SQLException {
		if(DatabaseUtil.isClosedOrNull(getUserProjectCountStmt)){
			String sql = "SELECT COUNT(project_id) FROM tblUser_To_Project WHERE user_id=?";
			getUserProjectCountStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getUserProjectCountStmt.setInt(1, user.getId());
		ResultSet rs = getUserProjectCountStmt.executeQuery();
		int count=0;
		// count stays 0 if the query returns no row.
		if(rs.next())
			count = rs.getInt(1);
		rs.close();
		return count;
	}

	/**
	 * Returns an iterator over the projects the user belongs to, set up before it is returned.
	 */
	public AbstractDatabaseIterator<DatabaseProject> iterate(DatabaseUser user) throws SQLException {
		ByUserIdIterator i = new ByUserIdIterator(user.getId());
		i.setup();
		return i;
	}

	/**
	 * Helper to help iterating a field that is in a different table than the DatabaseObject
	 */
	private class ByUserIdIterator extends AbstractDatabaseIterator<DatabaseProject>
	{
		private final int userId;

		public ByUserIdIterator(int userId) throws SQLException
		{
			this.userId = userId;
		}

		@Override
		protected PreparedStatement prepareStatement() throws SQLException
		{
			// Each call prepares a new statement, with the int user id placed directly in the SQL.
			// The database is reached through BelbezoDatabase.getDatabase() rather than this
			// cache's getDatabase().
			return BelbezoDatabase.getDatabase().getConnection().prepareStatement("SELECT project_id FROM tblUser_to_project WHERE user_id=" + userId);
		}

		@Override
		protected DatabaseProject processEntry() throws SQLException
		{
			int id = rs.getInt(1);
			return ProjectCache.this.getById(id);
		}
	}

	/**
	 * Calls the stored procedure for deleting all data for the project.
	 *
	 * @param project
	 * @throws SQLException
	 */
	public synchronized void clear( DatabaseProject project ) throws SQLException{
		if(DatabaseUtil.isClosedOrNull(clearProjectStmt)){
			String sql = "{? = call usp_AdmDeleteAllDataForProject(?)}";

			clearProjectStmt = getDatabase().getConnection().prepareCall(sql);
		}

		// The procedure's return value is registered as out parameter 1, and the project id is the
		// only input.
		clearProjectStmt.registerOutParameter(1, Types.INTEGER);
		clearProjectStmt.setInt(2, project.getId() );

		// Run the stored procedure to delete the project contents
		clearProjectStmt.executeQuery();
	}
}

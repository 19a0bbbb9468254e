/*
 * Reads, creates and renames rows of tblCategory for a cache keyed by category id, and finds the
 * category that a definition row points to. Each SQL statement is prepared on first use on the
 * database's connection and kept in a transient field. It is prepared again whenever it is found
 * closed or null, for example after deserialization. Reads resolve the owning project through the
 * project cache. New categories get their id from the database's generator before the stored
 * procedure runs, and are then put in the cache. The methods that use the kept statements are
 * synchronized, because one instance shares those statements across callers.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseCategory;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.util.DatabaseUtil;

public class CategoryCache extends AbstractDatabaseTableCache<DatabaseCategory> {

	private static final long serialVersionUID = 6871149626891350857L;
	transient PreparedStatement getByIdStmt;
	transient PreparedStatement updateCategoryStmt;
	transient PreparedStatement removeCategoryForInstanceStmt;
	transient PreparedStatement addCategoryForInstanceStmt;
	transient CallableStatement addCategoryStmt;
	private transient PreparedStatement getCategoryForDefinitionStmt;

	@Override
	public String getIdColumn() {
		return "id";
	}

	@Override
	public String getTableName() {
		return "tblCategory";
	}

	@Override
	public synchronized DatabaseCategory read(int id) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql = "SELECT project_id, name,description FROM tblCategory WHERE id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		getByIdStmt.setInt(1, id);

		ResultSet rs = getByIdStmt.executeQuery();
		rs.next();

		int projectId = rs.getInt(1);
		String name = rs.getString(2);
		String description = rs.getString(3);

		rs.close();
		DatabaseProject project = getDatabase().getProjectCache().getById(projectId);
		DatabaseCategory cat = new DatabaseCategory(id, project, name, description);
		return cat;
	}

	public synchronized DatabaseCategory add(DatabaseProject project, String name, String description)
			throws SQLException {
		// Names longer than 49 characters are stored cut to their first 49, so a 60-character name
		// loses its last 11, in the table and in the returned object alike.
		if (name.length() > 49) {
			name = name.substring(0, 49);
		}
		DatabaseCategory category = new DatabaseCategory(-1, project, name, description);
		if (DatabaseUtil.isClosedOrNull(addCategoryStmt)) {
			String sql = "{call usp_AddCategory(?,?,?,?)}";
			addCategoryStmt = getDatabase().getConnection().prepareCall(sql);
		}

		// The id comes from the database's generator, not from the procedure, so the object can
		// take its final id and be cached right after execute; the procedure's parameters are
		// bound by name.
		int id = getDatabase().generateId();
		addCategoryStmt.setLong("id", id);
		addCategoryStmt.setLong("project_id", project.getId());
		addCategoryStmt.setString("name", name);
		addCategoryStmt.setString("description", description);
		addCategoryStmt.execute();
		category.setId(id);
		putInCache(id, category);
		return category;
	}

	public synchronized DatabaseCategory readCategoryForDefinition(int definitionId) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(getCategoryForDefinitionStmt)) {
			String sql = "SELECT category_id FROM tblDefinition WHERE definition_id=?";
			getCategoryForDefinitionStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		getCategoryForDefinitionStmt.setInt(1, definitionId);

		ResultSet rs = getCategoryForDefinitionStmt.executeQuery();
		rs.next();

		// getInt returns 0 for SQL NULL, so a definition without a category reads as 0.
		int id = rs.getInt(1);

		// The result set is closed first, because getById may run further queries on the same
		// connection.
		rs.close();

		// Zero is taken to mean no category, so the method returns null instead of looking up id
		// 0.
		DatabaseCategory cat = id != 0 ? getById(id) : null;

		return cat;
	}

	/**
	 * Only the table row changes: the passed object's name and description stay as they were, and
	 * only its id is used to pick the row.
	 */
	public synchronized void updateCategory(DatabaseCategory category, String name, String description)
			throws SQLException {
		if (DatabaseUtil.isClosedOrNull(updateCategoryStmt)) {
			String sql = "UPDATE tblCategory SET name = ?, description = ? WHERE id = ?";
			updateCategoryStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		int id = category.getId();
		updateCategoryStmt.setString(1, name);
		updateCategoryStmt.setString(2, description);
		updateCategoryStmt.setInt(3, id);
		updateCategoryStmt.executeUpdate();
	}

	/**
	 * Returns an iterator over every row of tblCategory, where each row's id is turned into an
	 * object through this cache; setup is called before the iterator is handed back.
	 */
	public AbstractDatabaseIterator<DatabaseCategory> search(DatabaseCategory... selectedCategory)
			throws SQLException {

		StringBuilder sql = new StringBuilder("SELECT id FROM tblCategory");
		SearchIterator iterator = new SearchIterator(sql.toString());
		iterator.setup();
		return iterator;
	}

	/**
	 * Supplies the base iterator with its statement and its per-row conversion; the single id
	 * column of each row is resolved through the outer cache's getById.
	 */
	private class SearchIterator extends AbstractDatabaseIterator<DatabaseCategory> {

		private final String sql;

		public SearchIterator(String sql) throws SQLException {
			this.sql = sql;
		}

		@Override
		protected PreparedStatement prepareStatement() throws SQLException {
			// A new statement is prepared on each call instead of being kept in a field like the
			// cache's own statements.
			return CategoryCache.this.getDatabase().getConnection().prepareStatement(sql);
		}

		@Override
		protected DatabaseCategory processEntry() throws SQLException {
			int id = rs.getInt(1);
			return CategoryCache.this.getById(id);
		}
	}
}

/*
 * Caches definition rows by id, loading a row on demand in read and writing changes through stored
 * procedures. Each statement is prepared on first use, or again once found closed, and then
 * reused; the methods that touch a shared statement are synchronized, so one thread at a time sets
 * its parameters. read resolves the project, unit, category and index lists through sibling caches
 * on the same database object. add and delete change the in-memory map only after the call has run
 * without throwing, while update rewrites the cached object in place after its procedure succeeds.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.belbezo.facilialib.domain.common.DefaultSymbol;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.newdb.domain.DatabaseCategory;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseUnit;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

public class DefinitionCache extends AbstractDatabaseTableCache<DatabaseDefinition> {

	private static final long serialVersionUID = -5476925633876710455L;

	/**
	 * Statements are transient, so a deserialized cache holds nulls here, and the isClosedOrNull
	 * checks then prepare them afresh.
	 */
	transient PreparedStatement getByIdStmt;
	transient CallableStatement addDefinitionStmt;
	transient CallableStatement updateDefinitionStmt;
	transient PreparedStatement getByNameStmt;
	private transient CallableStatement deleteStmt;
	private transient CallableStatement getByProjectIdStmt;
	
	@Override
	public String getIdColumn() {
		return "definition_id";
	}

	@Override
	public String getTableName() {
		return "tblDefinitions";
	}

	@Override
	public synchronized DatabaseDefinition read(int id) throws SQLException {
	
		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql = "SELECT project_id, name, full_name, description, unit_id, symbol, category_id " +
					"FROM tblDefinitions " +
					"WHERE definition_id=?";
	
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}
	
		DatabaseDefinition definition = null;
	
		getByIdStmt.setInt(1, id);
		ResultSet rs = getByIdStmt.executeQuery();
	
		if (rs.next()) {
			int projectId = rs.getInt(1);
			String name = rs.getString(2);
			String fullName = rs.getString(3);
			String description = rs.getString(4);
			int unitId = rs.getInt(5);
			String symbolText = rs.getString(6);
			// getInt yields 0 for a SQL NULL, so a definition without a category arrives as 0,
			// which the check below treats as no category.
			Integer categoryId = rs.getInt(7);
			
			DatabaseProject project = getDatabase().getProjectCache().getById(projectId);
			DatabaseUnit unit = getDatabase().getUnitCache().getById(unitId);
			DatabaseCategory category=null;
			if (categoryId!=0) {
				category =  getDatabase().getCategoryCache().getById(categoryId);
			}
			ISymbol symbol = DefaultSymbol.parseHTML(symbolText);
			// url and author are not among the selected columns, so the definition is built with
			// both null.
			String url = null;
			String author = null;
			// Index lists come from the index list cache keyed by this definition's id, not from
			// columns of this row.
			List<DatabaseIndexList> indexListsList = getDatabase().getIndexListCache().getIndexListsByDefinition(id);
			definition = new DatabaseDefinition(id, name, unit, indexListsList, symbol, fullName, description, author, category, url, project);
	
	
		}
	
		// Null when no row has this id.
		return definition;
	}

	/**
	 * Searches only definitions already held in the cache, not the table, and returns their ids.
	 * Text is lowercased once, so null text throws. Non-strict: name contains the text and the
	 * requested lists are a subset of the definition's lists. Strict: name equals the text
	 * ignoring case and the dimension equals the number of requested lists. Example: "Population"
	 * with lists {age, region}, text "pop", lists {age}: non-strict matches, strict fails on both
	 * name and dimension. A null project accepts every project.
	 */
	public List<Integer> getByNameAndIndexList(DatabaseProject project, String text, Set<DatabaseIndexList> indexLists, boolean strict) {
		text = text.toLowerCase();
	
		List<Integer> ids = new ArrayList<Integer>();
	
		for (DatabaseDefinition definition : getValues()) {
			// Projects are compared by reference, so the caller must pass the same instance the
			// project cache hands out.
			if (project != null && definition.getProject() != project)
				continue;
			boolean match = true;
	
			
			if (strict) 
				match &= definition.getName().equalsIgnoreCase(text);
			 else
				match &= definition.getName().toLowerCase().contains(text);
	
			// A null set skips every index-list check; an empty set in strict mode requires a
			// dimension of 0.
			if (indexLists != null) {
				if (strict)
					match &= definition.getDimension() == indexLists.size();
				Iterator<DatabaseIndexList> i = indexLists.iterator();
				// every requested index list must be part of the definition
				while( i.hasNext() && match) {
					match &= definition.getIndexLists().contains(i.next());
				}
			}
	
			if (match)
				ids.add(definition.getId());
	
		}
	
		return ids;
	}
	
	/**
	 * Builds the definition with id -1 first, so the procedure's parameters are read back through
	 * its getters. The real id is set and the entry cached only after execute returns; if it
	 * throws, nothing is cached. properties must be non-null, since the category is looked up in
	 * it.
	 */
	public synchronized DatabaseDefinition add(DatabaseUser user, DatabaseProject project, String name, DatabaseUnit unit, List<DatabaseIndexList> indexLists, Map<String, Object> properties) throws SQLException {
		
		DatabaseDefinition definition = new DatabaseDefinition(-1, name, unit, indexLists, properties, project);
	
		if (DatabaseUtil.isClosedOrNull(addDefinitionStmt)) {
	
			String sql = "{call usp_AddDefinition(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
			
			addDefinitionStmt = getDatabase().getConnection().prepareCall(sql);
			
		}
	
		// The id comes from the database's generator, so it is known before the call and passed in
		// as the "id" parameter.
		int id = getDatabase().generateId();
	
		addDefinitionStmt.setLong("id", id);
		addDefinitionStmt.setInt("project_id", definition.getProject().getId());
		addDefinitionStmt.setInt("user_id", user.getId());
		addDefinitionStmt.setString("name", definition.getName());
		addDefinitionStmt.setInt("dimension", definition.getDimension());
		
		// Parameters on a reused statement keep their last values, so all three slots are cleared
		// before filling as many as the dimension. Example: dimension 2 sets id1 and id2 and
		// leaves id3 NULL; only the first three lists are ever sent.
		addDefinitionStmt.setNull("index_list_id1", java.sql.Types.BIGINT);
		addDefinitionStmt.setNull("index_list_id2", java.sql.Types.BIGINT);
		addDefinitionStmt.setNull("index_list_id3", java.sql.Types.BIGINT);
		
		if (definition.getDimension() > 0) {
			addDefinitionStmt.setInt("index_list_id1", definition.getIndexList(0).getId());
			if (definition.getDimension() > 1) {
				addDefinitionStmt.setInt("index_list_id2", definition.getIndexList(1).getId());
				if (definition.getDimension() > 2)
					addDefinitionStmt.setInt("index_list_id3", definition.getIndexList(2).getId());
			}
		}
		addDefinitionStmt.setString("full_name", definition.getFullName());
		if (definition.getSymbol() != null)
			addDefinitionStmt.setString("symbol", definition.getSymbol().toHTML(false));
		else
			addDefinitionStmt.setNull("symbol", java.sql.Types.VARCHAR);
		addDefinitionStmt.setString("description", definition.getDescription());
		addDefinitionStmt.setLong("definition_type_id", 0);
	
		
		if (definition.getUnit() != null)
			addDefinitionStmt.setInt("unit_id", definition.getUnit().getId());
		else
			addDefinitionStmt.setNull("unit_id", java.sql.Types.BIGINT);
		
		// The category is taken from the properties map rather than the definition; a value of
		// another type under this key makes the cast throw.
		DatabaseCategory category = (DatabaseCategory)properties.get(DatabaseDefinition.CATEGORY.getKey());
		if(category != null)
			addDefinitionStmt.setLong("category_id", category.getId());
		else
			addDefinitionStmt.setNull("category_id", java.sql.Types.BIGINT);
		
		addDefinitionStmt.execute();

		definition.setId(id);
		putInCache(id, definition);
		return definition;
	}

	/**
	 * Takes the new values from the arguments and the properties map, not from the definition, and
	 * writes them to the cached object only after the procedure succeeds; on an exception the
	 * object keeps its old values. indexLists and properties must be non-null, and the dimension
	 * is indexLists.size().
	 */
	public synchronized void update(DatabaseDefinition definition, DatabaseUser user, String name, DatabaseUnit unit, List<DatabaseIndexList> indexLists, Map<String, Object> properties) throws SQLException {
	
		if (DatabaseUtil.isClosedOrNull(updateDefinitionStmt)) {
				
			String sql = "{call usp_ModifyDefinition(?,?,?,?,?,?,?,?,?,?,?,?)}";
			
			updateDefinitionStmt = getDatabase().getConnection().prepareCall(sql);
	
		}
	
		updateDefinitionStmt.setLong("definition_id", definition.getId());
		
		updateDefinitionStmt.setString("name", name);

		updateDefinitionStmt.setInt("dimension", indexLists.size());
		// Cleared for the same reason as in add: slots beyond the new dimension must not keep ids
		// from an earlier call.
		updateDefinitionStmt.setNull("index_list_id1", java.sql.Types.BIGINT);
		updateDefinitionStmt.setNull("index_list_id2", java.sql.Types.BIGINT);
		updateDefinitionStmt.setNull("index_list_id3", java.sql.Types.BIGINT);
		if (indexLists.size() > 0) {
			updateDefinitionStmt.setLong("index_list_id1", indexLists.get(0).getId());
			if (indexLists.size() > 1) {
				updateDefinitionStmt.setLong("index_list_id2", indexLists.get(1).getId());
				if (indexLists.size() > 2)
					updateDefinitionStmt.setLong("index_list_id3", indexLists.get(2).getId());
			}
		}
	
		String fullName = (String)properties.get(DatabaseDefinition.FULL_NAME.getKey());
		updateDefinitionStmt.setString("full_name", fullName);
	
		ISymbol symbol = (ISymbol)properties.get(DatabaseDefinition.SYMBOL.getKey());
		if (symbol != null)
			updateDefinitionStmt.setString("symbol", symbol.toHTML(false));
		else
			updateDefinitionStmt.setNull("symbol", java.sql.Types.VARCHAR);
	
		DatabaseCategory category = (DatabaseCategory)properties.get(DatabaseDefinition.CATEGORY.getKey());
		if(category != null)
			updateDefinitionStmt.setLong("category_id", category.getId());
		else
			updateDefinitionStmt.setNull("category_id", java.sql.Types.BIGINT);
		
		String description = (String)properties.get(DatabaseDefinition.DESCRIPTION.getKey());
		updateDefinitionStmt.setString("description", description);
	
		if (unit != null)
			updateDefinitionStmt.setInt("unit_id", unit.getId());
		else
			updateDefinitionStmt.setNull("unit_id", java.sql.Types.BIGINT);
		
		updateDefinitionStmt.setInt("user_id", user.getId());
		
		updateDefinitionStmt.execute();

		
		definition.setName(name);
		definition.setFullName(fullName);
		definition.setDescription(description);
		definition.setUnit(unit);
		definition.setSymbol(symbol);
		definition.setCategory(category);
		definition.setIndexLists(indexLists);
	}
	
	/**
	 * Looks the name up in the table rather than the cache, then hands the matching id to getById,
	 * so the returned object is the one the cache holds for that id. Only the first row is used
	 * and null is returned when none matches; project must be non-null.
	 */
	public synchronized DatabaseDefinition getByName(DatabaseProject project, String name) throws SQLException {
		DatabaseDefinition def = null;
		if (DatabaseUtil.isClosedOrNull(getByNameStmt)) {
			String sql = "SELECT definition_id FROM tblDefinitions WHERE name=? AND project_id=?";
			getByNameStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		getByNameStmt.setString(1, name);
		getByNameStmt.setInt(2, project.getId());
		ResultSet rs = getByNameStmt.executeQuery();
		if (rs.next()) {
			int id = rs.getInt(1);
			def = getById(id);
		}
		rs.close();
		return def;
	}

	/**
	 * The entry leaves the cache only after the procedure returns; if execute throws, the
	 * definition stays cached.
	 */
	public synchronized void delete(DatabaseUser currentUser, DatabaseDefinition definition) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(deleteStmt)) {
			String sql = "{call usp_DeleteDefinition(?,?)}";
			deleteStmt = getDatabase().getConnection().prepareCall(sql);
		}
		deleteStmt.setLong("definition_id", definition.getId());
		
		deleteStmt.setLong("user_id", currentUser.getId());
		deleteStmt.execute();

		removeFromCache(definition.getId());
	}
}

/*
 * Keeps DatabaseInstance objects for tblInstances on top of AbstractDatabaseTableCache, which
 * supplies getById, putInCache and removeFromCache. Every lookup here first resolves instance_id
 * values with SQL and then hands each id to getById. read is the override that builds a full
 * instance from its row, pulling definition, user, tags and usability type from the other caches
 * of getDatabase(). search joins one SQL condition per filled criterion with AND and returns a
 * SearchIterator over the matching ids. Statements are prepared on first use, prepared again when
 * found closed, and being transient they are not serialized with the cache.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.InstanceSearchCriteria;
import se.belbezo.newdb.util.DatabaseUtil;

public class InstanceCache extends AbstractDatabaseTableCache<DatabaseInstance> {
	private static final long serialVersionUID = 7455211896025509612L;
	/**
	 * Prepared on the first read and reused afterwards; only the instance_id parameter is rebound
	 * on each call.
	 */
	transient PreparedStatement getByIdStmt;

	// Stored procedure call to add instance to tblInstances table
	transient PreparedStatement addInstanceStmt;

	// Delete query is a stored procedure
	transient CallableStatement deleteInstanceStmt;

	// Query to retrieve instance in database by guid
	transient PreparedStatement getByGuidStmt;

	// Query to retrieve instance in database by guid and definition
	transient PreparedStatement getByGuidAndDefinitionStmt;

	// To get instances by definition id in database
	transient PreparedStatement getByDefinitionStmt;

	// To set usability status of instance
	transient CallableStatement setUsabilityStatusStmt;

	private transient PreparedStatement getValueTypeStmt;

	@Override
	public String getIdColumn() {
		return "instance_id";
	}

	@Override
	public String getTableName() {
		return "tblInstances";
	}

	/**
	 * Retrieves the instance with the given guid from the database.
	 *
	 * @param guid
	 *            of the instance to read
	 * @return the instance, or null if none was found
	 * @throws SQLException
	 */
	public DatabaseInstance getByGuid(GUID guid) throws SQLException {
		// The statement is created lazily and created again if it was closed, so the field can be
		// null or stale between calls.
		if(getByGuidStmt == null || getByGuidStmt.isClosed()){
			String sql = "SELECT instance_id FROM tblInstances WHERE GUID=?";
			getByGuidStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getByGuidStmt.setString(1, guid.toString());

		ResultSet rs = getByGuidStmt.executeQuery();
		// -1 stands for "no row found". If the GUID occurs more than once, only the first row
		// returned is used.
		int id = -1;
		if(rs.next())
			id = rs.getInt(1);
		rs.close();

		// The id goes through getById, the same path every other lookup in this class takes,
		// rather than being built here.
		if(id != -1)
			return getById(id);
		else
			return null;
	}

	@Override
	public DatabaseInstance read(int id) throws SQLException {
		if(getByIdStmt == null ||getByIdStmt.isClosed()){
			String sql = "SELECT definition_id, usability_type_id, GUID, user_id"
					+ "  FROM tblInstances WHERE instance_id=?";

			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		DatabaseInstance instance = null;

		getByIdStmt.setInt(1, id);
		ResultSet rs = getByIdStmt.executeQuery();
		// When no row matches, instance stays null and read returns null.
		if(rs.next()){
			int definitionId = rs.getInt(1);
			int usabilityTypeId = rs.getInt(2);
			GUID guid = GUID.create(rs.getString(3));
			DatabaseUser user = null;
			// getInt returns 0 for SQL NULL, so wasNull is checked to leave user null for an
			// instance stored without a user_id.
			int userId = rs.getInt(4);
			if(!rs.wasNull())
				user = getDatabase().getUserCache().getById(userId);
			DatabaseDefinition definition = getDatabase().getDefinitionCache().getById(definitionId);
			// The constructor receives a null usability type. The real type is looked up and set
			// just after construction.
			DatabaseUsabilityType type = null;
			// Tags come from the tag cache keyed by this instance id, not from the tblInstances
			// row.
			List<DatabaseTag> tags = getDatabase().getTagCache().readTagsForInstance(id);
			instance = new DatabaseInstance(id, guid, definition, type, tags, user);

			DatabaseUsabilityType usabilityType = getDatabase().getUsabilityTypeCache().getById(usabilityTypeId);
			instance.setUsabilityType(usabilityType);

			// read information for instance
			getDatabase().readInformation(instance);
		}
		rs.close();
		return instance;
	}

	/**
	 * Builds a WHERE clause from the criteria and returns an iterator over matching instances,
	 * ordered by definition name. An empty iterator is returned early, without running the main
	 * query, when the definition or tag lookup finds nothing.
	 */
	public AbstractDatabaseIterator<DatabaseInstance> search(DatabaseProject project, InstanceSearchCriteria criteria) throws SQLException {
		List<StringBuilder> queries = new ArrayList<StringBuilder>();

		// Definition id
		StringBuilder definitionQuery = new StringBuilder();

		// Text or dependencies
		if(	StringUtil.isEmpty(criteria.getText()) &&
				CollectionUtil.isEmpty(criteria.getDependencies()) &&
				!criteria.isStrict()){
			// Nothing entered in search box, just set...
			definitionQuery.append("tblInstances.definition_id IN " +
					"(SELECT definition_id FROM tblDefinitions WHERE project_id="
					+ project.getId() + ") ");
		}else{
			// Find definition id from tblDefinitions
			List<Integer> definitionIds = getDatabase().getDefinitionCache().getByNameAndIndexList(
					project, criteria.getText(), criteria.getDependencies(), criteria.isStrict());

			// No definition matches the text, dependencies and strict flag, so no instance can
			// match.
			if(definitionIds.size() <= 0){
				return new EmptyDatabaseIterator<DatabaseInstance>();
			}else if(definitionIds.size() > 1){
				definitionQuery.append("tblInstances.definition_id IN (");
				definitionQuery.append(StringUtil.toString(definitionIds));
				definitionQuery.append(')');
			}else{
				// A single id uses "=" instead of IN. For example, the id 12 gives
				// "tblInstances.definition_id=12".
				definitionQuery.append("tblInstances.definition_id=").append(definitionIds.get(0));
			}
		}
		// The definition condition is added on every path that reaches here, so queries is never
		// empty and the WHERE clause below is always written.
		queries.add(definitionQuery);

		// tags
		if(!CollectionUtil.isEmpty(criteria.getTags())){
			StringBuilder tagQuery = new StringBuilder();
			// readInstanceForTag keeps only instances that carry every requested tag. Their ids
			// then restrict this search.
			List<Integer> instanceIds = DatabaseUtil.getIds(readInstanceForTag(criteria.getTags()));
			if(CollectionUtil.isEmpty(instanceIds)){
				// There were no results
				return new EmptyDatabaseIterator<DatabaseInstance>();
			}else if(instanceIds.size() == 1){
				// single
				tagQuery.append("tblInstances.instance_id=").append(instanceIds.get(0));
			}else{
				// multiple
				tagQuery.append("tblInstances.instance_id IN (");
				tagQuery.append(StringUtil.toString(instanceIds));
				tagQuery.append(')');
			}
			queries.add(tagQuery);
		}

		// guids
		Set<GUID> guids = criteria.getGuids();
		if(!CollectionUtil.isEmpty(guids)){
			StringBuilder tagQuery = new StringBuilder();
			if(guids.size() == 1){
				// The GUID is compared as a quoted string literal, matching how GUIDs are stored
				// with toString elsewhere in this class.
				tagQuery.append("tblInstances.GUID='").append(guids.iterator().next()).append("'");
			}else{
				tagQuery.append("tblInstances.GUID IN (");
				tagQuery.append(StringUtil.toString(guids));
				tagQuery.append(')');
			}
			queries.add(tagQuery);
		}

		// reviewers
		Set<DatabaseUser> reviewers = criteria.getReviewers();
		if(!CollectionUtil.isEmpty(reviewers)){
			StringBuilder reviewersQuery = new StringBuilder();
			if(reviewers.size() == 1){
				// One reviewer means one user_id in the tblReviews subquery. Several reviewers are
				// joined with commas in the branch below.
				reviewersQuery.append("tblInstances.instance_id IN (SELECT instance_id FROM tblReviews WHERE user_id=").append(CollectionUtil.getFirst(reviewers).getId()).append(")");
			}else if(reviewers.size() > 1){
				reviewersQuery.append("tblInstances.instance_id IN (SELECT instance_id FROM tblReviews WHERE user_id IN (");
				// Appends ids with a comma between them but not after the last. For example,
				// reviewers with ids 3 and 7 give "user_id IN (3,7))".
				for(Iterator<DatabaseUser> i=reviewers.iterator();i.hasNext();){
					reviewersQuery.append(i.next().getId());
					if(i.hasNext())
						reviewersQuery.append(',');
				}
				reviewersQuery.append("))");
			}
			queries.add(reviewersQuery);
		}

		// usability type
		Set<DatabaseUsabilityType> usability = criteria.getUsabilityTypes();
		if(!CollectionUtil.isEmpty(usability)){
			StringBuilder usabilityQuery = new StringBuilder();
			if(usability.size() == 1){
				// One usability type compares with "="; several use IN with comma-joined ids.
				usabilityQuery.append("tblInstances.usability_type_id=").append(CollectionUtil.getFirst(usability).getId());
			}else if(usability.size() > 1){
				usabilityQuery.append("tblInstances.usability_type_id IN (");
				for(Iterator<DatabaseUsabilityType> i=usability.iterator();i.hasNext();){
					usabilityQuery.append(i.next().getId());
					if(i.hasNext())
						usabilityQuery.append(',');
				}
				usabilityQuery.append(')');
			}
			queries.add(usabilityQuery);
		}

		// users
		Set<DatabaseUser> users = criteria.getUsers();
		if(!CollectionUtil.isEmpty(users)){
			StringBuilder userQuery = new StringBuilder();
			if(users.size() == 1){
				// For example, a single user with id 5 yields "tblInstances.user_id=5".
				userQuery.append("tblInstances.user_id=").append(CollectionUtil.getFirst(users).getId());
			}else if(users.size() > 1){
				userQuery.append("tblInstances.user_id IN (");
				for(Iterator<DatabaseUser> i=users.iterator();i.hasNext();){
					userQuery.append(i.next().getId());
					if(i.hasNext())
						userQuery.append(',');
				}
				userQuery.append(')');
			}
			queries.add(userQuery);
		}

		// Properties in the search criteria
		Map<String,Set<String>> properties = criteria.getProperties();
		// Collects the values bound to "?" placeholders, in the same order the placeholders are
		// appended to the SQL. SearchIterator relies on that order.
		List<String> parameters = new ArrayList<String>();
		if(!CollectionUtil.isEmpty(properties)){
			// go through properties and find matching instances for each property
			for(String propertyName : properties.keySet()){
				StringBuilder propertiesQuery = new StringBuilder();

				Set<String> propertyValues = properties.get(propertyName);
				if(propertyValues.size() == 1){
					String value = CollectionUtil.getFirst(propertyValues);

					propertiesQuery.append("tblInstances.instance_id IN (");
					propertiesQuery.append("SELECT id FROM tblPropertyValue_To_Id WHERE idtype=3 AND property_value_id IN (");
					// Quotes are doubled to keep the value inside the SQL string literal
					propertiesQuery.append("SELECT property_value_id FROM tblPropertyValues WHERE value_string = '").append(value == null ? null : value.replace("'", "''")).append("'");
					propertiesQuery.append(")");
					propertiesQuery.append(")");
				}else if(propertyValues.size() > 1){
					// Several values are bound as parameters instead of being inlined. For
					// example, the values "a" and "b" append "value_string IN (?,?)" and add "a"
					// then "b" to parameters.
					propertiesQuery.append("tblInstances.instance_id IN (");
					propertiesQuery.append("SELECT id FROM tblPropertyValue_To_Id WHERE idtype=3 AND property_value_id IN (");
					propertiesQuery.append("SELECT property_value_id FROM tblPropertyValues WHERE value_string IN (");
					for(Iterator<String> i=propertyValues.iterator();i.hasNext();){
						// Each value is bound by SearchIterator, in the order the placeholders appear
						parameters.add(i.next());
						propertiesQuery.append('?');
						if(i.hasNext())
							propertiesQuery.append(',');
					}
					propertiesQuery.append(")))");
				}
				queries.add(propertiesQuery);
			}
		}

		// The join with tblDefinitions exists so the results can be ordered by definition name.
		StringBuilder stmt = new StringBuilder(
				"SELECT tblInstances.instance_id FROM tblInstances " +
						"INNER JOIN tblDefinitions ON tblInstances.definition_id=tblDefinitions.definition_id "
				);

		// Create the sql query string
		if(queries.size() > 0){
			stmt.append(" WHERE ");
			// Conditions are joined with " AND " between them. For example, "definition_id=5" and
			// "user_id=2" give "WHERE tblInstances.definition_id=5 AND tblInstances.user_id=2".
			for(Iterator<StringBuilder> i=queries.iterator();i.hasNext();){
				stmt.append(i.next());
				if(i.hasNext())
					stmt.append(" AND ");
			}
		}

		// Order by name in definition, ASC is lowest to highest
		stmt.append(" ORDER BY tblDefinitions.name ASC");

		// The finished SQL and its bound values are handed over together, and setup is called
		// before the iterator is returned to the caller.
		SearchIterator iterator = new SearchIterator(stmt.toString(), parameters);
		iterator.setup();
		return iterator;
	}

	/**
	 * Iterates the search result. It prepares the finished SQL with its parameters, then turns
	 * each instance_id row into an instance through the outer cache's getById.
	 */
	private class SearchIterator extends AbstractDatabaseIterator<DatabaseInstance>
	{
		private final String sql;
		private final List<String> parameters;

		public SearchIterator(String sql, List<String> parameters) throws SQLException
		{
			this.sql = sql;
			this.parameters = parameters;
		}

		@Override
		protected PreparedStatement prepareStatement() throws SQLException
		{
			PreparedStatement stmt = InstanceCache.this.getDatabase().getConnection().prepareStatement(sql);
			// JDBC parameters are 1-based, so list index i is bound to placeholder i + 1.
			for(int i=0;i<parameters.size();i++)
				stmt.setString(i + 1, parameters.get(i));
			return stmt;
		}

		@Override
		protected DatabaseInstance processEntry() throws SQLException
		{
			// rs is the inherited result set, already positioned on the current row.
			int id = rs.getInt(1);
			DatabaseInstance instance = InstanceCache.this.getById(id);
			return instance;
		}
	}

	/**
	 * Reads the instances tagged with all of the given tags
	 *
	 * @param tags
	 *            instances should have all of the tags.
	 * @throws SQLException
	 */
	public List<DatabaseInstance> readInstanceForTag(Set<DatabaseTag> tags) throws SQLException {
		List<DatabaseInstance> instances = new ArrayList<DatabaseInstance>();
		// The IN query returns instances holding any of the tags. The loop below narrows the
		// result to instances holding all of them.
		String sql = "SELECT DISTINCT instance_id FROM tblTag_To_Instance WHERE tag_id IN ( "
				+ StringUtil.toString(DatabaseUtil.getIds(tags)) + ")";

		Statement stmt = getDatabase().getConnection().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		while(rs.next()){
			int id = rs.getInt(1);
			DatabaseInstance instance = getById(id);
			// An instance with fewer tags than requested cannot hold them all, so contains starts
			// false and the loop is skipped.
			boolean contains = instance.getTags().size() >= tags.size();
			// The loop stops at the first missing tag, because contains is part of the loop
			// condition. For example, requesting {A, B} against an instance tagged [A, C] finds A,
			// then misses B, and the instance is dropped.
			for(Iterator<DatabaseTag> i=tags.iterator();contains && i.hasNext();)
				contains &= instance.getTags().contains(i.next());
			if(contains)
				instances.add(instance);
		}
		rs.close();

		// A plain Statement is created for each call and closed here, unlike the cached statements
		// held in fields.
		stmt.close();
		return instances;
	}

	/**
	 * Adds an instance into the database through a stored procedure,
	 * puts it in the cache and updates its tags.
	 *
	 * @param definition
	 * @param guid
	 * @param tags
	 * @param user
	 * @throws SQLException
	 */
	public DatabaseInstance add(DatabaseDefinition definition, GUID guid, List<DatabaseTag> tags, DatabaseUser user) throws SQLException {

		// A null guid is replaced with a newly created GUID.
		if(guid == null)
			guid = GUID.create();

		// Every new instance starts in the DRAFT usability type.
		DatabaseUsabilityType usability = getDatabase().getUsabilityTypeCache().getById(DatabaseUsabilityType.DRAFT);
		// -1 is a placeholder id until the generated id is set after the insert.
		DatabaseInstance instance = new DatabaseInstance(-1, guid, definition, usability, tags, user);

		if(addInstanceStmt == null || addInstanceStmt.isClosed()){
			// Inserts instance into tblInstances
			String sql = "{call usp_addInstance(?,?,?,?,?)}";
			addInstanceStmt = getDatabase().getConnection().prepareCall(sql);
		}

		// Generate the id for the new instance
		int instance_id = getDatabase().generateId();

		// set the parameters of the stored procedure
		addInstanceStmt.setLong(1, instance_id);
		// Parameters follow the procedure's order: id, definition, GUID string, usability type id,
		// user id.
		addInstanceStmt.setInt(2, definition.getId() );
		addInstanceStmt.setString( 3, instance.getGuid().toString() );
		addInstanceStmt.setInt(4, instance.getUsabilityType().getId() );
		// Without a user, user_id is stored as SQL NULL, which read later maps back to a null
		// user.
		if(user != null)
			addInstanceStmt.setInt(5, user.getId() );
		else
			addInstanceStmt.setNull(5, Types.INTEGER );

		// The instance is cached and its tags are written only after the procedure succeeds and
		// the real id has replaced -1. If the call throws, nothing is cached.
		addInstanceStmt.execute();

		// Set unique id of instance
		instance.setId(instance_id);

		// put in cache with its id
		putInCache(instance_id, instance);

		// update to database
		update(instance, tags);

		return instance;
	}

	/**
	 * Writes the tag changes through the tag cache first, then replaces the instance's in-memory
	 * tag list.
	 */
	public void update(DatabaseInstance instance, List<DatabaseTag> tags) throws SQLException{
		// Add or remove any more tags
		getDatabase().getTagCache().updateTags(instance, tags);
		instance.setTags(tags);
	}

	public void delete(DatabaseUser user, DatabaseInstance instance) throws SQLException {
		// Only a draft (usability type 1) is deleted; an instance in any other state is hidden.
		DatabaseUsabilityType usability = instance.getUsabilityType();

		if(deleteInstanceStmt == null || deleteInstanceStmt.isClosed()){
			String sql = "{call usp_DeleteInstance(?,?,?)}";
			deleteInstanceStmt = getDatabase().getConnection().prepareCall(sql);
		}
		// For example, a DRAFT instance passes false and is deleted; any other type passes true
		// and is only hidden.
		boolean hideNotDeleteFlag = true;
		if(usability.getId() == DatabaseUsabilityType.DRAFT)
			hideNotDeleteFlag = false;

		int instance_id = instance.getId();
		long user_id = user.getId();

		// set parameters in procedure
		deleteInstanceStmt.setLong("instance_id", instance_id);
		deleteInstanceStmt.setBoolean("flag_hide_but_not_delete", hideNotDeleteFlag);
		deleteInstanceStmt.setLong("user_id", user_id);

		// After the call, the instance is removed from the cache whether it was deleted or hidden.
		deleteInstanceStmt.execute();

		// remove instance
		removeFromCache(instance_id);
	}

	/**
	 * Same as getByGuid, but the GUID must also belong to the given definition. Returns null when
	 * there is no match.
	 */
	public DatabaseInstance getByGUID(DatabaseDefinition definition, GUID guid) throws SQLException {
		DatabaseInstance instance = null;

		if(DatabaseUtil.isClosedOrNull(getByGuidAndDefinitionStmt)){
			String sql = "SELECT instance_id FROM tblInstances WHERE guid=? AND definition_id=?";
			getByGuidAndDefinitionStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getByGuidAndDefinitionStmt.setString(1, guid.toString());
		getByGuidAndDefinitionStmt.setInt(2, definition.getId());
		ResultSet rs = getByGuidAndDefinitionStmt.executeQuery();

		if(rs.next()){
			int id = rs.getInt(1);
			instance = getById(id);
		}
		rs.close();

		return instance;
	}

	public List<DatabaseInstance> getByDefinition(DatabaseDefinition definition) throws SQLException {
		List<DatabaseInstance> instances = new ArrayList<DatabaseInstance>();

		if(DatabaseUtil.isClosedOrNull(getByDefinitionStmt)){
			String sql = "SELECT instance_id FROM tblInstances WHERE definition_id=?";
			getByDefinitionStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getByDefinitionStmt.setInt(1, definition.getId());
		ResultSet rs = getByDefinitionStmt.executeQuery();

		// Every row's id goes through getById, so the list follows the database's row order for
		// this definition.
		while(rs.next()){
			int id = rs.getInt(1);
			DatabaseInstance i = getById(id);
			instances.add(i);
		}
		rs.close();

		return instances;
	}

	/**
	 * Filters one definition's instances in memory by tag name. Strict requires exactly the given
	 * names; non-strict allows extra tags. For example, requesting [x] against an instance tagged
	 * [x, y] fails strict (2 ≠ 1) and passes non-strict.
	 */
	public List<DatabaseInstance> getByTags(DatabaseDefinition definition, List<String> tags, boolean strict) throws SQLException {
		List<DatabaseInstance> instances = getByDefinition(definition);
		List<DatabaseInstance> byTag = new ArrayList<DatabaseInstance>();
		for(DatabaseInstance instance : instances){
			List<String> instanceTags = DatabaseUtil.getNames(instance.getTags());
			if(strict){
				if(instanceTags.size() == tags.size() && instanceTags.containsAll(tags))
					byTag.add(instance);
			}else {
				if(instanceTags.containsAll(tags))
					byTag.add(instance);
			}
		}
		return byTag;
	}

	public void setUsabilityStatus(int status, DatabaseInstance instance, DatabaseUser currentUser) throws Exception{
		if(DatabaseUtil.isClosedOrNull(setUsabilityStatusStmt)){
			String sql = "{? = call usp_ModifyInstanceUsabilityType(?,?,?)}";
			setUsabilityStatusStmt = getDatabase().getConnection().prepareCall(sql);
		}

		//register output value, set input values
		setUsabilityStatusStmt.registerOutParameter(1, Types.INTEGER);
		setUsabilityStatusStmt.setInt(2, instance.getId() );
		// The status is sent to the procedure as a byte.
		setUsabilityStatusStmt.setByte(3, (byte)status );
		setUsabilityStatusStmt.setInt(4, currentUser.getId() );

		// Execute the stored procedure
		setUsabilityStatusStmt.executeUpdate();

		// Set the new status as the current instance status
		DatabaseUsabilityType type = getDatabase().getUsabilityTypeCache().getById(status);
		// The in-memory type changes only after the procedure returns. If the call throws, the
		// instance keeps its old type.
		instance.setUsabilityType(type);
	}

	/**
	 * Retrieves a list of the value types in database for this instance
	 * @param instance
	 * @return
	 * @throws SQLException
	 */
	public List<DatabaseValueType> getValueTypes(DatabaseInstance instance) throws SQLException {
		// Returns the distinct value types used by any entry of the instance, in ascending id
		// order.
		if(DatabaseUtil.isClosedOrNull(getValueTypeStmt)){
			// First get entries for instance, then get values for the entry
			String sql = "SELECT DISTINCT value_type_id FROM tblValues WHERE entry_id IN " +
					"(SELECT entry_id FROM tblEntries WHERE instance_id=?) ORDER BY value_type_id ASC";
			getValueTypeStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		List<DatabaseValueType> types = new ArrayList<DatabaseValueType>();

		ValueTypeCache cache = getDatabase().getValueTypeCache();
		getValueTypeStmt.setInt(1, instance.getId());
		ResultSet rs = getValueTypeStmt.executeQuery();
		while(rs.next()){
			int id = rs.getInt(1);
			// getInt returns 0 for NULL, so wasNull is checked to skip rows without a
			// value_type_id.
			if(rs.wasNull())
				continue;

			types.add(cache.getById(id));
		}
		rs.close();
		return types;
	}
}

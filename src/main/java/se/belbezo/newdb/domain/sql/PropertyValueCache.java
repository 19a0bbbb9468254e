/*
 * Stores typed property values in tblPropertyValues and links them to database objects through
 * tblPropertyValue_To_Id, which holds a value id, an object id and a type code from getType. The
 * Java class of a value's DatabasePropertyType picks the column that holds it: value_integer,
 * value_float together with undefined_id, value_bool, value_string, or collection_id. For
 * collection_id, the collection is first added or updated through the collection cache. read loads
 * single values, while readPropertyValuesForObjects fills many objects with two batched queries,
 * first over the link rows and then over the value rows. Each statement is a transient field
 * prepared on first use and shared by the synchronized methods; add and update throw
 * IllegalArgumentException for any class outside the five supported ones.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.util.CacheUtil;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabasePropertyType;
import se.belbezo.newdb.domain.DatabasePropertyValue;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

public class PropertyValueCache extends AbstractDatabaseTableCache<DatabasePropertyValue> {

	private static final long serialVersionUID = -89833053441687124L;
	/**
	 * Each statement is prepared on first use by the method that needs it and prepared again
	 * whenever DatabaseUtil reports it closed or null; being transient, none survive
	 * serialization.
	 */
	transient private PreparedStatement getByIdStmt;
	transient private PreparedStatement getByEntryStmt;
	transient private PreparedStatement removeStmt;
	
	/**
	 * There is one insert per value class because each writes a different column; all of them
	 * request generated keys so that add can read the new row id.
	 */
	transient private PreparedStatement addFloatValueStmt;
	transient private PreparedStatement addIntValueStmt;
	transient private PreparedStatement addBooleanValueStmt;
	transient private PreparedStatement addStringValueStmt;
	transient private PreparedStatement addCollectionValueStmt;
	
	/**
	 * These are the update counterparts of the insert statements: the double one has three
	 * parameters (value, undefined_id, id), the others two.
	 */
	transient private PreparedStatement setDoubleValueStmt;
	transient private PreparedStatement setIntValueStmt;
	transient private PreparedStatement setBooleanValueStmt;
	transient private PreparedStatement setStringValueStmt;
	transient private PreparedStatement setCollectionValueStmt;
	
	/**
	 * These statements work on the link table, whose rows join a value id to an object id and the
	 * object's type code.
	 */
	transient private PreparedStatement addPropertyToObjectStmt;
	transient private PreparedStatement removePropertyFromObjectStmt;
	transient private PreparedStatement getPropertiesForObjectStmt;
	
	/**
	 * Default constructor
	 */
	public PropertyValueCache() {
		super();
	}
	
	@Override
	public String getIdColumn() {
		return "property_value_id";
	}

	@Override
	public String getTableName() {
		return "tblPropertyValues";
	}
	
	@Override
	public synchronized DatabasePropertyValue read(int id) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql = "SELECT property_type_id, value_integer, value_float, value_bool, " +
					"value_string, value_GUID, value_binary, collection_id, undefined_id FROM "
					+ "tblPropertyValues WHERE property_value_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		DatabasePropertyValue propertyValue = null;

		getByIdStmt.setInt(1, id);
		ResultSet rs = getByIdStmt.executeQuery();
		// If no row has this id, nothing is built and null is returned.
		if (rs.next()) {
		
			int propertyId = rs.getInt(1);
			
			DatabasePropertyType type = getDatabase().getPropertyTypeCache().getById(propertyId);
			
			Object value = null;
			// The property type's class decides which column is read; getObject with a wrapper
			// class keeps SQL NULL as null instead of 0 or false. A type with any other class
			// gives a value of null.
			if (type.getType() == Integer.class) {
				value = rs.getObject(2, Integer.class);
			}
			else if (type.getType() == Double.class) {
				/*
				 * The double is read together with undefined_id,
				 * which marks whether value_float holds a defined value.
				 */
				value = readDouble( rs, 3, 9 );
			}
			else if (type.getType() == Boolean.class) {
				value = rs.getObject(4, Boolean.class);
			}
			else if (type.getType() == String.class) {
				value = rs.getString(5);
			}
			else if (type.getType() == DatabaseCollection.class) {
				// getInt returns 0 for a NULL collection_id, so in that case the collection cache
				// is asked for id 0.
				int collectionId = rs.getInt(8);
				
				value = getDatabase().getCollectionCache().getById(collectionId);
			}
			
			propertyValue = new DatabasePropertyValue(id, type, value);
			
		}
		rs.close();
		return propertyValue;
	}
	
	/**
	 * Add a property to an object.
	 * @param object
	 * @param value
	 * @param user
	 * @throws SQLException
	 */
	public synchronized void addPropertyToObject(AbstractDatabaseObject object, DatabasePropertyValue value, DatabaseUser user) throws SQLException {
		
		// The insert names no columns, so the four parameters follow the table's own column order:
		// value id, object id, type code, user id.
		if (DatabaseUtil.isClosedOrNull(addPropertyToObjectStmt)) {
			String sql = "INSERT INTO tblPropertyValue_To_Id " +
				"VALUES (?,?,?,?)";
			addPropertyToObjectStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		
		// The getType code is stored next to the object id, and the delete and select on this
		// table filter on both of them.
		int type = getType(object);
		
		addPropertyToObjectStmt.setInt(1, value.getId());
		addPropertyToObjectStmt.setInt(2, object.getId());
		addPropertyToObjectStmt.setInt(3, type);
		addPropertyToObjectStmt.setInt(4, user.getId());
		
		addPropertyToObjectStmt.executeUpdate();
		
		// The in-memory object changes only after executeUpdate returns, so an SQLException leaves
		// its values as they were.
		object.addPropertyValue(value);
	}
	
	/**
	 * Remove a property value from this object.
	 * @param object
	 * @param value
	 * @throws SQLException
	 */
	public synchronized void removePropertyFromObject(AbstractDatabaseObject object, DatabasePropertyValue value) throws SQLException {
		
		if (DatabaseUtil.isClosedOrNull(removePropertyFromObjectStmt)) {
			String sql = "DELETE FROM tblPropertyValue_To_Id " +
				"WHERE property_value_id=? AND id=? AND idtype=?";
			removePropertyFromObjectStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		
		int type = getType(object);
		
		removePropertyFromObjectStmt.setInt(1, value.getId());
		removePropertyFromObjectStmt.setInt(2, object.getId());
		removePropertyFromObjectStmt.setInt(3, type);
		
		
		removePropertyFromObjectStmt.executeUpdate();
		
		// As in addPropertyValue, the object is changed only once the delete has run without an
		// exception.
		object.removePropertyValue(value);
	}

	/**
	 * Get all property values for an object.
	 * @param object
	 * @return
	 * @throws SQLException
	 */
	public synchronized Map<String, DatabasePropertyValue> getPropertyValuesForObject(AbstractDatabaseObject object) throws SQLException {
		
		// The map stays null when the object has no link rows, so callers get null rather than an
		// empty map; the map returned by CollectionUtil.lazyPut replaces it on each row.
		Map<String, DatabasePropertyValue> values = null;
		
		if (DatabaseUtil.isClosedOrNull(getPropertiesForObjectStmt)) {
			String sql = "SELECT property_value_id FROM tblPropertyValue_To_Id " +
				"WHERE id=? AND idtype=?";
			getPropertiesForObjectStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		
		int type = getType(object);
		
		getPropertiesForObjectStmt.setInt(1, object.getId());
		getPropertiesForObjectStmt.setInt(2, type);
		
		ResultSet rs = getPropertiesForObjectStmt.executeQuery();
		
		while (rs.next()) {
			int id = rs.getInt(1);
			DatabasePropertyValue value = getById(id);
			
			// Entries are keyed by the property type's name.
			values = CollectionUtil.lazyPut( values, value.getPropertyType().getName(), value );
		}
		
		rs.close();
		
		return values;
	}
	
	/**
	 * Load property values for the specified list of objects.
	 * @param objects
	 * @throws SQLException
	 */
	public synchronized void readPropertyValuesForObjects(final List<? extends AbstractDatabaseObject> objects) throws SQLException {
		
		// An empty list returns at once. The getType code of the first object is used for the
		// whole list, so all objects are expected to be of one kind.
		if (objects.size() > 0) {
			
			final int type = getType(objects.get(0));
			
			// The text stops at the IN keyword; batchSelect is handed the objects to complete the
			// id list and run the query.
			String sql = "select property_value_id, id from " +
					"tblPropertyValue_To_Id where idtype=" + type + " and id " +
					"in ";
			
			// propIds maps each object id to the ids of the values linked to it. allPropIds
			// collects every linked value id, in row order, for the second query, so a value
			// linked to two objects appears twice.
			final Map<Integer, List<Integer>> propIds = new HashMap<Integer, List<Integer>>();
			final List<Integer> allPropIds = new ArrayList<Integer>();
			
			SQLConsumer<ResultSet> consumer = (rs) -> {
				int propId = rs.getInt("property_value_id");
				int id = rs.getInt("id");
				
				CacheUtil.addToListCache(id, propId, propIds);
				allPropIds.add(propId);
			};
			DatabaseUtil.batchSelect(sql, objects, consumer, getDatabase().getConnection());

			// The value query runs only when at least one link row was found.
			if (allPropIds.size() > 0) {
				
				String valueSql = "SELECT property_value_id, property_type_id, value_integer, value_float, value_bool, " +
						"value_string, value_GUID, value_binary, collection_id, undefined_id FROM "
						+ "tblPropertyValues WHERE property_value_id in ";
				
				// Values are built straight from the rows into props, keyed by value id, without
				// going through read or putInCache.
				final Map<Integer, DatabasePropertyValue> props = new HashMap<Integer, DatabasePropertyValue>();
				
				SQLConsumer<ResultSet> valueConsumer = (rs) -> {
					// Column indexes are one higher than in read because property_value_id comes
					// first: integer 3, float 4 with undefined_id 10, bool 5, string 6, collection
					// 9.
					int id = rs.getInt(1);
					
					int propertyTypeId = rs.getInt(2);
					
					DatabasePropertyType propType = getDatabase().getPropertyTypeCache().getById(propertyTypeId);
					
					Object value = null;
					if (propType.getType() == Integer.class) {
						value = rs.getObject(3, Integer.class);
					}
					else if (propType.getType() == Double.class) {
						
						/*
						 * The double is read together with undefined_id,
						 * which marks whether value_float holds a defined value.
						 */
						value = readDouble( rs, 4, 10 );
					}
					else if (propType.getType() == Boolean.class) {
						value = rs.getObject(5, Boolean.class);
					}
					else if (propType.getType() == String.class) {
						value = rs.getString(6);
					}
					else if (propType.getType() == DatabaseCollection.class) {
						int collectionId = rs.getInt(9);
						
						value = getDatabase().getCollectionCache().getById(collectionId);
					}
					
					DatabasePropertyValue propertyValue = new DatabasePropertyValue(id, propType, value);
					props.put( id, propertyValue );
				};
				DatabaseUtil.batchSelectIds(valueSql, allPropIds, valueConsumer, getDatabase().getConnection());


				// Each object receives the values listed under its id in propIds, and objects
				// without link rows are skipped.
				for (AbstractDatabaseObject object : objects) {
					
					List<Integer> ids = propIds.get(object.getId());
					if ( ids != null ) {
						
						for (Integer propId : ids) {
							object.addPropertyValue( props.get( propId ) );
						}
					}
					
					
				}
			
			}

		}
	}
	
	
	
	/**
	 * Set the property values for an object.
	 * @param object
	 * @param newProperties
	 * @param currentUser
	 * @throws SQLException
	 */
	public void setPropertiesForObject(AbstractDatabaseObject object,
			Collection<DatabasePropertyValue> newProperties,
				DatabaseUser currentUser) throws SQLException {
		
		// For example, with old {a, b} and new {b, c}: b is kept and dropped from newProperties, a
		// is unlinked, then c is linked. newProperties is changed in place, so it must be mutable.
		Map<String, DatabasePropertyValue> oldProperties = object.getPropertyValues();
		
		// A copy is walked, because removePropertyFromObject takes values out of the object's map.
		for (DatabasePropertyValue old : new ArrayList<>(oldProperties.values())) {
			if (newProperties.contains(old)) {
				newProperties.remove(old);
			}
			else {
				removePropertyFromObject( object, old );
			}
		}
		
		for( DatabasePropertyValue c : newProperties ) {
			addPropertyToObject( object, c, currentUser );
		}
	}

	/**
	 * Loads a number of property values from the database.
	 * @param propertyIds
	 * @return
	 * @throws SQLException
	 */
	public List<DatabasePropertyValue> getPropertyValues(List<Integer> propertyIds) throws SQLException {
	
		// Null or empty input gives an empty list; otherwise each id is looked up through getById,
		// so the result keeps the input order.
		if (CollectionUtil.isEmpty(propertyIds)) {
			return Collections.emptyList();
		}
		List<DatabasePropertyValue> propertys = new ArrayList<DatabasePropertyValue>();
		
		for (Integer i : propertyIds) {
			propertys.add(getById(i));
		}
		
		return propertys;
	}
	
	/**
	 * Add a property value to the database.
	 * @param type
	 * @param value
	 * @return
	 * @throws SQLException
	 */
	public synchronized DatabasePropertyValue add(DatabasePropertyType type, Object value) throws SQLException {
		
		// Built with id -1 and given the generated key once the insert has run.
		DatabasePropertyValue parameterValue = new DatabasePropertyValue(-1, type, value);
		
		PreparedStatement stmt = null;
		if (type.getType() == Double.class) {
			if (DatabaseUtil.isClosedOrNull(addFloatValueStmt)) {
				String sql = "INSERT INTO tblPropertyValues( property_type_id, value_float, undefined_id ) VALUES (?,?,?)";
				addFloatValueStmt = getDatabase().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}
			stmt = addFloatValueStmt;
			
			// assignDouble fills value_float and undefined_id together as parameters 2 and 3.
			assignDouble( stmt, 2, 3, (Double)value );
		}
		else if (type.getType() == Integer.class) {
			if (DatabaseUtil.isClosedOrNull(addIntValueStmt)) {
				String sql = "INSERT INTO tblPropertyValues( property_type_id, value_integer ) VALUES (?,?)";
				addIntValueStmt = getDatabase().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}
			stmt = addIntValueStmt;
			
			if ( value == null ) {
				stmt.setNull( 2, Types.INTEGER );
			}
			else {
				stmt.setInt(2, (Integer)value);
			}
		}
		else if (type.getType() == Boolean.class) {
			if (DatabaseUtil.isClosedOrNull(addBooleanValueStmt)) {
				String sql = "INSERT INTO tblPropertyValues( property_type_id, value_bool ) VALUES (?,?)";
				addBooleanValueStmt = getDatabase().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}
			stmt = addBooleanValueStmt;
			
			if ( value == null) {
				stmt.setNull( 2, Types.BOOLEAN );
			}
			else {
				stmt.setBoolean(2, (Boolean)value);
			}
		}
		else if (type.getType() == String.class) {
			if (DatabaseUtil.isClosedOrNull(addStringValueStmt)) {
				String sql = "INSERT INTO tblPropertyValues( property_type_id, value_string ) VALUES (?,?)";
				addStringValueStmt = getDatabase().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}
			stmt = addStringValueStmt;
			
			if ( value == null ) {
				stmt.setNull( 2, Types.VARCHAR );
			}
			else {
				stmt.setString(2, (String)value);
			}
		}
		else if (type.getType() == DatabaseCollection.class) {
			if (DatabaseUtil.isClosedOrNull(addCollectionValueStmt)) {
				String sql = "INSERT INTO tblPropertyValues( property_type_id, collection_id ) VALUES (?,?)";
				addCollectionValueStmt = getDatabase().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}
			stmt = addCollectionValueStmt;
			
			if ( value == null ) {
				stmt.setNull( 2, Types.BIGINT );
			}
			else {
				DatabaseCollection collection = (DatabaseCollection)value;
				
				// An unsaved collection (id -1) is inserted first so that a real id is bound
				// below; a saved one is updated instead.
				if (collection.getId() == -1) {
					getDatabase().getCollectionCache().add(collection);
				}
				else {
					getDatabase().getCollectionCache().update(collection);
				}
				
				stmt.setInt(2, collection.getId());
			}
		}
		else {
			// Any other class is rejected before a parameter is bound or a statement runs.
			throw new IllegalArgumentException("Could not create statement");
		}
		// Parameter 1 is property_type_id in every insert, so it is bound once after the branch.
		stmt.setInt(1, type.getId());
		stmt.executeUpdate();			
		
		// The new id is the key the database generated for the row just inserted.
		int id = getGeneratedId(stmt);
		
		parameterValue.setId(id);
		
		// The cached entry and the returned value are the same instance.
		putInCache(id, parameterValue);

		return parameterValue;
	}

	/**
	 * Delete a property value from the database.
	 * @param value
	 * @throws SQLException 
	 */
	public synchronized void remove(DatabasePropertyValue value) throws SQLException {
		// Only the tblPropertyValues row is deleted and removed from the cache; rows in
		// tblPropertyValue_To_Id are handled by removePropertyFromObject.
		if (DatabaseUtil.isClosedOrNull(removeStmt)) {
			String sql = "DELETE FROM tblPropertyValues WHERE property_value_id=?";
			removeStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		
		removeStmt.setInt(1, value.getId());
		removeStmt.executeUpdate();
		
		removeFromCache( value.getId() );
	}

	/**
	 * Store a new value for an existing property value.
	 * @param old
	 * @param value
	 * @throws SQLException 
	 */
	public synchronized void update(DatabasePropertyValue old, Object value) throws SQLException {

		DatabasePropertyType type = old.getPropertyType();
		
		// The row id is the last parameter: 2 for the one-column updates, 3 for the double update,
		// which also sets undefined_id.
		int idParameterIndex = 2;
		
		PreparedStatement stmt = null;
		
		if (type.getType() == Double.class) {
			if (DatabaseUtil.isClosedOrNull(setDoubleValueStmt)) {
				String sql = "UPDATE tblPropertyValues SET value_float=?, " +
						"undefined_id=? WHERE property_value_id=?";
				setDoubleValueStmt = getDatabase().getConnection().prepareStatement(sql);
			}
			stmt = setDoubleValueStmt;
			idParameterIndex = 3;
			assignDouble( stmt, 1, 2, (Double)value );
		}
		else if (type.getType() == Integer.class) {
			if (DatabaseUtil.isClosedOrNull(setIntValueStmt)) {
				String sql = "UPDATE tblPropertyValues SET value_integer=? " +
						"WHERE property_value_id=?";
				setIntValueStmt = getDatabase().getConnection().prepareStatement(sql);
			}
			stmt = setIntValueStmt;
			
			if ( value == null ) {
				stmt.setNull( 1, Types.INTEGER );
			}
			else {
				stmt.setInt(1, (Integer)value);
			}
		}
		else if (type.getType() == Boolean.class) {
			if (DatabaseUtil.isClosedOrNull(setBooleanValueStmt)) {
				String sql = "UPDATE tblPropertyValues SET value_bool=? " +
						"WHERE property_value_id=?";
				setBooleanValueStmt = getDatabase().getConnection().prepareStatement(sql);
			}
			stmt = setBooleanValueStmt;
			
			if ( value == null) {
				stmt.setNull( 1, Types.BOOLEAN );
			}
			else {
				stmt.setBoolean(1, (Boolean)value);
			}
		}
		else if (type.getType() == String.class) {
			if (DatabaseUtil.isClosedOrNull(setStringValueStmt)) {
				String sql = "UPDATE tblPropertyValues SET value_string=? " +
						"WHERE property_value_id=?";
				setStringValueStmt = getDatabase().getConnection().prepareStatement(sql);
			}
			stmt = setStringValueStmt;
			
			if ( value == null ) {
				stmt.setNull( 1, Types.VARCHAR );
			}
			else {
				stmt.setString(1, (String)value);
			}
		}
		else if (type.getType() == DatabaseCollection.class) {
			if (DatabaseUtil.isClosedOrNull(setCollectionValueStmt)) {
				String sql = "UPDATE tblPropertyValues SET collection_id=? " +
						"WHERE property_value_id=?";
				setCollectionValueStmt = getDatabase().getConnection().prepareStatement(sql);
			}
			
			DatabaseCollection collection = (DatabaseCollection)value;
			// The collection is stored before its id is bound, so an unsaved one (id -1) has its
			// generated id by then.
			if ( collection != null ) {
				if (collection.getId() == -1) {
					getDatabase().getCollectionCache().add(collection);
				}
				else {
					getDatabase().getCollectionCache().update(collection);
				}
			}
			
			stmt = setCollectionValueStmt;
			
			if ( value == null ) {
				stmt.setNull( 1, Types.INTEGER );
			}
			else {
				stmt.setInt(1, ((DatabaseCollection)value).getId());
			}
		}
		else {
			throw new IllegalArgumentException("Could not create statement");
		}
		
		stmt.setInt(idParameterIndex, old.getId());
		stmt.executeUpdate();
		
		// The in-memory value changes only after the row update has run without an exception.
		old.setValue(value);
	}
}

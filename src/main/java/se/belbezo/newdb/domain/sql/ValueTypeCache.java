/*
 * Reads and creates rows of tblValueTypes as DatabaseValueType objects for the table cache base
 * class. read fetches one row by id through a statement prepared on first use and maps four known
 * names onto shared constant instances, overwriting their fields. Any other name gets a new
 * object. add takes the next id after getMaxId, inserts the row and then caches the new type,
 * while getByName searches the cached values.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.util.DatabaseUtil;

public class ValueTypeCache extends AbstractDatabaseTableCache<DatabaseValueType>
{
	private static final long serialVersionUID = 2290857244829656104L;
	/**
	 * Both statements are transient, so they are not serialized; after deserialization they are
	 * null and get prepared again by the isClosedOrNull checks.
	 */
	transient PreparedStatement getByIdStmt;
	transient PreparedStatement addTypeStmt;

	@Override
	public String getIdColumn()
	{
		return "value_type_id";
	}

	@Override
	public String getTableName()
	{
		return "tblValueTypes";
	}

	@Override
	public synchronized DatabaseValueType read(int id) throws SQLException
	{
		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql =
					"SELECT name, num_type_id, description FROM tblValueTypes WHERE value_type_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		getByIdStmt.setInt(1, id);
		ResultSet rs = getByIdStmt.executeQuery();
		rs.next();
		String name = rs.getString(1);
		int numTypeId = rs.getInt(2);
		String description = rs.getString(3);
		rs.close();
		// The stored numeric type id is turned back into a Java class by DatabaseNumType, the
		// reverse of getType used in add.
		Class<?> type = DatabaseNumType.getNum(numTypeId);
		DatabaseValueType valueType = null;
		// Rows named Min, Max or Value resolve to the shared static constants, so every read of
		// such a row returns the same object with its fields overwritten. A row named "Lookup
		// data" becomes TYPE_COLLECTION and is renamed "Values" before that name is set on it.
		if ("Min".equals(name)) {
			valueType = DatabaseValueType.TYPE_MIN_VALUE;
		} else if ("Max".equals(name)) {
			valueType = DatabaseValueType.TYPE_MAX_VALUE;
		} else if ("Value".equals(name)) {
			valueType = DatabaseValueType.TYPE_VALUE;
		} else if ("Lookup data".equals(name)) {
			name = "Values";
			valueType = DatabaseValueType.TYPE_COLLECTION;
		}

		if (null == valueType) {
			valueType =
					new DatabaseValueType(id, name, type, description);
		} else {
			valueType.setId(id);
			valueType.setName(name);
			valueType.setType(type);
			valueType.setDescription(description);
		}
		return valueType;
	}

	public DatabaseValueType getByName(String name)
	{
		for (DatabaseValueType type : getValues())
		{
			// The match is exact and case-sensitive, and the first match wins; with no match the
			// result is null.
			if (type.getName().equals(name)) {
				return type;
			}
		}

		return null;
	}

	/**
	 * Add a new value type to the database.
	 * 
	 * @param name
	 *            Name of new value type
	 * @param clazz
	 *            Class represented by this value type
	 * @param description
	 *            Description of this new value type
	 * @return new instance of DatabaseValueType created
	 */
	public DatabaseValueType add(String name, Class<?> clazz, String description) throws SQLException
	{
		// The new id is one past the current maximum: if the highest id is 6, the new type gets 7.
		// The same id goes into the INSERT and the cache.
		DatabaseValueType type =
				new DatabaseValueType(getMaxId() + 1, name, clazz, description);

		if (DatabaseUtil.isClosedOrNull(addTypeStmt)) {
			String sql =
					"INSERT INTO tblValueTypes( value_type_id, name, num_type_id, description ) " +
							"VALUES(?,?,?,?)";
			addTypeStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		addTypeStmt.setInt(1, type.getId());
		addTypeStmt.setString(2, name);
		addTypeStmt.setInt(3, DatabaseNumType.getType(clazz));
		addTypeStmt.setString(4, description);
		addTypeStmt.executeUpdate();

		// The type is cached only after executeUpdate returns; if the insert throws, the cache is
		// left unchanged.
		putInCache(type.getId(), type);

		return type;
	}
}

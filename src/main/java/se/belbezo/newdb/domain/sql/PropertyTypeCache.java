/*
 * Maps rows of tblPropertyTypes to DatabasePropertyType objects. read loads one row by id,
 * resolving its project through the project cache and turning its numeric type code into a Java
 * class with DatabaseNumType. add inserts a row and caches the new object under the key the
 * database generated for it. getByName searches one project's types in memory. Both statements are
 * prepared on first use and prepared again whenever DatabaseUtil reports them closed or null; read
 * and add are synchronized because they share these statement fields.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabasePropertyType;
import se.belbezo.newdb.util.DatabaseUtil;

public class PropertyTypeCache extends AbstractDatabaseTableCache<DatabasePropertyType> {

	private static final long serialVersionUID = 2290857244829656104L;
	/**
	 * Transient, so it is not serialized with the cache; after deserialization it is null and read
	 * prepares it again.
	 */
	transient PreparedStatement getByIdStmt;
	transient PreparedStatement addTypeStmt;
	
	/**
	 * Default constructor
	 */
	public PropertyTypeCache() {
		super();
	}
	
	@Override
	public String getIdColumn() {
		return "property_type_id";
	}

	@Override
	public String getTableName() {
		return "tblPropertyTypes";
	}

	@Override
	public synchronized DatabasePropertyType read(int id) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql = "SELECT project_id, num_type_id, name, description FROM tblPropertyTypes"
					+ " WHERE property_type_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		getByIdStmt.setInt(1, id);
		
		ResultSet rs = getByIdStmt.executeQuery();
		rs.next();
		
		int projectId = rs.getInt(1);
		DatabaseProject project = getDatabase().getProjectCache().getById(projectId);
		
		int numTypeId = rs.getInt(2);
		String name = rs.getString(3);
		String description = rs.getString(4);
		
		rs.close();
		
		Class<?> type = DatabaseNumType.getNum(numTypeId);
		return new DatabasePropertyType(id, project, type, name, description);
	}
	
	/**
	 * Get a property type from a name.
	 * @param project
	 * @param name
	 * @return
	 * @throws SQLException
	 */
	public DatabasePropertyType getByName(DatabaseProject project, String name) throws SQLException {
		// Linear scan over the project's types that returns the first one whose name is equal,
		// comparing case-sensitively, or null when none matches.
		for (DatabasePropertyType type : getByProject(project.getId())) {
			if (type.getName().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Create and add a property type to the database.
	 * @param project
	 * @param name
	 * @param clazz
	 * @param description
	 * @return
	 * @throws SQLException
	 */
	public synchronized DatabasePropertyType add(DatabaseProject project, String name, Class<?> clazz, String description) throws SQLException {
		// The id -1 marks the type as not yet stored; setId replaces it with the generated key
		// after the insert.
		DatabasePropertyType type = new DatabasePropertyType(-1, project, clazz, name, description);
		
		if (DatabaseUtil.isClosedOrNull(addTypeStmt)) {
			String sql = "INSERT INTO tblPropertyTypes( project_id, name, num_type_id, description ) VALUES(?,?,?,?)";
			addTypeStmt = getDatabase().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		}
		
		// The column order here differs from the read query: name is parameter 2 and num_type_id
		// is parameter 3.
		addTypeStmt.setInt(1, project.getId());
		addTypeStmt.setString(2, name);
		addTypeStmt.setInt(3, DatabaseNumType.getType(clazz));
		addTypeStmt.setString(4, description);
		
		addTypeStmt.execute();
		
		// The new id is the key the database generated for the row just inserted.
		int id = getGeneratedId(addTypeStmt);
		
		type.setId(id);
		putInCache(type.getId(), type);
		
		return type;
	}
	
	
}

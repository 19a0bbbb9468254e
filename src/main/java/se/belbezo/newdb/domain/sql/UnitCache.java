package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseUnit;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * A unit cache table, caches {@link DatabaseUnit} entries from the corresponding database table.
 */
public class UnitCache extends AbstractDatabaseTableCache<DatabaseUnit> {

    private static final long serialVersionUID = 3919820804178819947L;

    transient PreparedStatement getByIdStmt;
    
    transient PreparedStatement addUnitStmt;

    @Override
    public String getIdColumn() {
        return "unit_id";
    }

    @Override
    public String getTableName() {
        return "tblUnits";
    }

    @Override
    public synchronized DatabaseUnit read(int id) throws SQLException {
        if( DatabaseUtil.isClosedOrNull(getByIdStmt)) {
            String sql = "SELECT project_id,name, description FROM tblUnits WHERE unit_id=?";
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
        DatabaseUnit unit = new DatabaseUnit(id, project, name, description); 
        return unit;
    }

    /**
     * Adds a unit to the database
     * 
     * @param project the project in which the unit should be inserted
     * @param name The name of the unit, like <code>kg</code>, <code>km/h</code>.
     * @return an instance that represents the unit type created
     * @throws SQLException if and SQL error occurred 
     */
    public synchronized DatabaseUnit add(DatabaseProject project, String name) throws SQLException {
        DatabaseUnit unit = new DatabaseUnit(-1, project, name);
        int id = getDatabase().generateId();
        
        if( DatabaseUtil.isClosedOrNull(addUnitStmt)) {
            String sql = "INSERT INTO tblUnits( unit_id, project_id, name ) VALUES(?,?,?)";
            addUnitStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        addUnitStmt.setInt(1, id);
        addUnitStmt.setInt(2, project.getId());
        addUnitStmt.setString(3, name);
        
        addUnitStmt.executeUpdate();

        unit.setId(id);
        putInCache(id, unit);
        
        return unit;
    }
}

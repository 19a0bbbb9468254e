/*
 * Reads usability types from their table by id and builds a DatabaseUsabilityType from the stored
 * name and description. The id and table-name methods supply the keys the inherited cache logic
 * works with, and read is the per-id loader it relies on.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * A usability type cache table, caches {@link DatabaseUsabilityType} entries from the corresponding database table.
 */
public class UsabilityTypeCache extends AbstractDatabaseTableCache<DatabaseUsabilityType> {

    private static final long serialVersionUID = -5472182980917574705L;

    transient PreparedStatement getByIdStmt;

    @Override
    public String getIdColumn() {
        return "usability_type_id";
    }

    @Override
    public String getTableName() {
        return "tblUsabilityTypes";
    }

    @Override
    public synchronized DatabaseUsabilityType read(int id) throws SQLException {
        // The statement is transient, so it is rebuilt when null or closed, for example after this
        // cache has been deserialized.
        if( DatabaseUtil.isClosedOrNull(getByIdStmt)) {
            String sql = "SELECT name, description FROM tblUsabilityTypes WHERE usability_type_id=?";
            getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        getByIdStmt.setInt(1, id);
        ResultSet rs = getByIdStmt.executeQuery();
        rs.next();
        String name = rs.getString(1); 
        String description = rs.getString(2);
        rs.close();
        
        DatabaseUsabilityType type = new DatabaseUsabilityType(id, name, description);
        return type;
    }

}

/*
 * Tells the parent cache the role table and its id column, and loads one role's name and
 * description by id. It uses a lazily prepared statement that is prepared again when it is closed
 * or null.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.util.DatabaseUtil;

public class RoleCache extends AbstractDatabaseTableCache<DatabaseRole> {

  private static final long serialVersionUID = 3919820804178819947L;

  @Override
  public String getIdColumn() {
    return "role_id";
  }

  @Override
  public String getTableName() {
    return "tblRoles";
  }

  transient PreparedStatement getByIdStmt;

  @Override
  synchronized public DatabaseRole read(int id) throws SQLException {

    if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
      final String sql = "SELECT name, description FROM tblRoles WHERE role_id=?";
      getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    getByIdStmt.setInt(1, id);

    final ResultSet rs = getByIdStmt.executeQuery();
    // Only the first row is read, since role_id selects a single row.
    rs.next();

    final String name = rs.getString(1);
    final String description = rs.getString(2);
    rs.close();

    final DatabaseRole role = new DatabaseRole(id, name, description);
    return role;
  }

}

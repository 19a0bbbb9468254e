/*
 * Loads distribution names by id with a single-column query and caches them through the base
 * class. The statement is prepared on first use, reused, and prepared again once closed; read
 * returns null when no row has the id.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseDistributionName;
import se.belbezo.newdb.util.DatabaseUtil;

public class DistributionNameCache extends AbstractDatabaseTableCache<DatabaseDistributionName> {

	private static final long serialVersionUID = 4681500078087138994L;

	transient PreparedStatement getByIdStmt;

	@Override
	public String getIdColumn() {
		return "name_id";
	}

	@Override
	public String getTableName() {
		return "tblDistributionNames";
	}

	@Override
	public synchronized DatabaseDistributionName read(int id) throws SQLException {

		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql = "SELECT name " +
					"FROM tblDistributionNames " +
					"WHERE name_id=?";

			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		DatabaseDistributionName dist = null;

		getByIdStmt.setInt(1, id);
		ResultSet rs = getByIdStmt.executeQuery();

		if (rs.next()) {
			String name = rs.getString(1);
			// The row holds only the name text; the id is passed through from the lookup.
			dist = new DatabaseDistributionName(id, name);
		}

		rs.close();

		return dist;
	}
	
}

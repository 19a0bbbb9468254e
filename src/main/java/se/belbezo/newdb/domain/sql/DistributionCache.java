/*
 * Caches distributions, each built from its own row plus a name from the name cache and arguments
 * from a link table. read calls readArguments, which resolves each linked argument id through the
 * argument cache. addArgument only inserts a link row; a distribution already cached keeps the
 * argument list it was read with. getByNameAndVersion searches loaded entries only.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseDistributionArgument;
import se.belbezo.newdb.domain.DatabaseDistributionName;
import se.belbezo.newdb.util.DatabaseUtil;

public class DistributionCache extends AbstractDatabaseTableCache<DatabaseDistribution> {

	private static final long serialVersionUID = -1613181989211190862L;

	transient PreparedStatement getByIdStmt;
	transient PreparedStatement getArgumentIdsStmt;
	private PreparedStatement addArgumentStmt;

	@Override
	public String getIdColumn() {
		return "distribution_id";
	}

	@Override
	public String getTableName() {
		return "tblDistributions";
	}

	@Override
	public synchronized DatabaseDistribution read(int id) throws SQLException {

		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql = "SELECT name_id,version,full_name,description,symbol " +
					"FROM tblDistributions " +
					"WHERE distribution_id=?";

			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		DatabaseDistribution dist = null;

		getByIdStmt.setInt(1, id);
		ResultSet rs = getByIdStmt.executeQuery();

		if (rs.next()) {
			int nameId = rs.getInt(1);
			int version =rs.getInt(2);
			String fullName = rs.getString(3);
			String desc = rs.getString(4);
			String symbol = rs.getString(5);
			// The name is stored as an id into the names table and resolved through its cache, not
			// read as text here.
			DatabaseDistributionName name = getDatabase().getDistributionNameCache().getById(nameId);

			List<DatabaseDistributionArgument> args = readArguments(id);

			dist = new DatabaseDistribution(id,name,version, fullName, symbol, desc, args);
		}

		rs.close();

		return dist;
	}

	/**
	 * Called from read while the same lock is held. Returns an empty list when no link rows exist,
	 * in the order the query returns the rows, since no ordering is requested.
	 */
	private synchronized List<DatabaseDistributionArgument> readArguments(int distId) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(getArgumentIdsStmt)) {
			String sql = "SELECT distribution_argument_id " +
					"FROM tblDistributionArgument_To_Distribution " +
					"WHERE distribution_id=?";

			getArgumentIdsStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		List<DatabaseDistributionArgument> indices = new ArrayList<DatabaseDistributionArgument>();


		getArgumentIdsStmt.setInt(1, distId);
		ResultSet rs = getArgumentIdsStmt.executeQuery();

		while (rs.next()) {
			int id = rs.getInt(1);
			indices.add(getDatabase().getDistributionArgumentCache().getById(id));
		}


		rs.close();

		return indices;
	}

	public void addArgument(DatabaseDistribution dist, DatabaseDistributionArgument arg) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(addArgumentStmt)) {
			String sql = 
					"INSERT INTO tblDistributionArgument_To_Distribution(distribution_argument_id, distribution_id) VALUES (?,?)";
			addArgumentStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		addArgumentStmt.setInt(1, arg.getId() );
		addArgumentStmt.setInt(2, dist.getId());
		addArgumentStmt.executeUpdate();
	}

	/**
	 * Both the name text of the distribution's name object and the version must match; returns the
	 * first such cached distribution, or null.
	 */
	public DatabaseDistribution getByNameAndVersion(String name,int version) {
		for (DatabaseDistribution dist : getValues())
			if (dist.getName().getName().equals(name) && dist.getVersion()==(version))
				return dist;

		return null;
	}



}

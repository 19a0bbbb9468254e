/*
 * Caches distribution arguments, reading one by id with a plain query and inserting new ones with
 * an INSERT. The argument's Java type is stored as a numeric id through DatabaseNumType and mapped
 * back to a class when read. getByName searches loaded entries only.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseDistributionArgument;
import se.belbezo.newdb.util.DatabaseUtil;

public class DistributionArgumentCache extends AbstractDatabaseTableCache<DatabaseDistributionArgument> {

	private static final long serialVersionUID = 619245980373990274L;

	/**
	 * Transient, so after deserialization it is null and gets prepared again on the next read.
	 */
	transient PreparedStatement getByIdStmt;
	private PreparedStatement addStmt;
	
	@Override
	public String getIdColumn() {
		return "distribution_argument_id";
	}

	@Override
	public String getTableName() {
		return "tblDistributionArguments";
	}

	public synchronized void add(DatabaseDistributionArgument arg) throws SQLException  {
		if (DatabaseUtil.isClosedOrNull(addStmt)) {
			String sql = 
					"INSERT INTO tblDistributionArguments( name, num_type_id, symbol, description ) VALUES (?,?,?,?)";
			addStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		addStmt.setString(1, arg.getName() );
		addStmt.setInt(2, DatabaseNumType.getType(arg.getType()));
		addStmt.setString(3, arg.getSymbol());
		addStmt.setString(4, arg.getDescription());
		addStmt.executeUpdate();
		// After the insert, the id is taken from getMaxId, then set on the argument before
		// caching, so the cached entry carries that id.
		int id = getMaxId();
		arg.setId(id);
		putInCache(id, arg);
	}

	@Override
	public synchronized DatabaseDistributionArgument read(int id) throws SQLException {

		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql = "SELECT name, num_type_id,description,symbol " +
					"FROM tblDistributionArguments " +
					"WHERE distribution_argument_id=?";

			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		DatabaseDistributionArgument arg = null;

		getByIdStmt.setInt(1, id);
		ResultSet rs = getByIdStmt.executeQuery();

		if (rs.next()) {
			
			String name = rs.getString(1);
			int typeId = rs.getInt(2);
			String desc = rs.getString(3);
			String symbol = rs.getString(4);
			
			// Maps the stored number back to the class that DatabaseNumType.getType turned into
			// that number on insert.
			Class<?> type = DatabaseNumType.getNum(typeId);
			arg = new DatabaseDistributionArgument(id, name, type, symbol, desc);
		}

		rs.close();

		return arg;
	}

	/**
	 * Exact, case-sensitive match over cached entries only; returns the first hit, or null.
	 */
	public DatabaseDistributionArgument getByName(String name) {
		for (DatabaseDistributionArgument type : getValues())
			if (type.getName().equals(name))
				return type;

		return null;
	}



}

/*
 * Reads dimension indices from tblIndexes by id and creates new ones for a project through
 * usp_AddIndex, caching each new index under its generated id.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.util.DatabaseUtil;

public class IndexCache extends AbstractDatabaseTableCache<DatabaseIndex>
{

	private static final long serialVersionUID = -5472182980917574705L;
	transient PreparedStatement getByIdStmt;
	transient CallableStatement addIndexStmt;

	@Override
	public String getIdColumn()
	{
		return "index_id";
	}

	@Override
	public String getTableName()
	{
		return "tblIndexes";
	}

	@Override
	public synchronized DatabaseIndex read(int id) throws SQLException
	{
		if (DatabaseUtil.isClosedOrNull(getByIdStmt))
		{
			String sql = "SELECT name, symbol, description FROM tblIndexes WHERE index_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getByIdStmt.setInt(1, id);

		ResultSet rs = getByIdStmt.executeQuery();
		// The id must exist; name, symbol and description come straight from the first row.
		rs.next();

		String name = rs.getString(1);
		String symbol = rs.getString(2);
		String description = rs.getString(3);

		rs.close();

		DatabaseIndex index = new DatabaseIndex(id, name, symbol, description);
		return index;
	}

	public synchronized DatabaseIndex add(DatabaseProject project, String name) throws SQLException
	{
		// A new index gets only a name: symbol and description stay null, and the id stays -1
		// until the insert has run.
		DatabaseIndex index = new DatabaseIndex(-1, name, null, null);

		if (DatabaseUtil.isClosedOrNull(addIndexStmt))
		{
			String sql = "{call usp_AddIndex(?,?,?)}";
			addIndexStmt = getDatabase().getConnection().prepareCall(sql);
		}

		// The id comes from generateId and is passed to the procedure; the index is cached only
		// after execute returns.
		int id = getDatabase().generateId();

		addIndexStmt.setLong("id", id);
		addIndexStmt.setString("name", name);
		addIndexStmt.setInt("project_id", project.getId());

		addIndexStmt.execute();

		index.setId(id);

		putInCache(id, index);

		return index;
	}
}

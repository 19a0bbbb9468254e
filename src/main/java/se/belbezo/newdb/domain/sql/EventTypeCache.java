/*
 * Reads event types from tblEventsTypes by id and finds one by name among what getValues()
 * returns.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseEventType;
import se.belbezo.newdb.util.DatabaseUtil;

public class EventTypeCache extends AbstractDatabaseTableCache<DatabaseEventType>
{

	private static final long serialVersionUID = 2290857244829656104L;
	transient PreparedStatement getByIdStmt;

	@Override
	public String getIdColumn()
	{
		return "event_type_id";
	}

	@Override
	public String getTableName()
	{
		return "tblEventsTypes";
	}

	@Override
	public synchronized DatabaseEventType read(int id) throws SQLException
	{

		if (DatabaseUtil.isClosedOrNull(getByIdStmt))
		{
			String sql = "SELECT name, description FROM tblEventsTypes WHERE event_type_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getByIdStmt.setInt(1, id);

		ResultSet rs = getByIdStmt.executeQuery();
		// The id must exist, since the columns are read from the first row straight away.
		rs.next();

		String name = rs.getString(1);
		String description = rs.getString(2);

		rs.close();

		DatabaseEventType eventType = new DatabaseEventType(id, name, description);
		return eventType;
	}

	public DatabaseEventType getByName(String name)
	{
		// A linear scan with case-sensitive equals; the first match wins and no match gives null.
		for (DatabaseEventType type : getValues())
		{
			if (type.getName().equals(name))
				return type;
		}
		return null;
	}

}

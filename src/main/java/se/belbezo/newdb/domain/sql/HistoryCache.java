/*
 * Reads history records from tblHistory by id, building each from one row and resolving its event
 * type and user through their caches.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import se.belbezo.newdb.domain.DatabaseEventType;
import se.belbezo.newdb.domain.DatabaseHistory;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

public class HistoryCache extends AbstractDatabaseTableCache<DatabaseHistory>
{

	private static final long serialVersionUID = 6871149626891350857L;
	transient PreparedStatement getByIdStmt;
	transient PreparedStatement getTagsForInstanceStmt;
	transient PreparedStatement removeTagForInstanceStmt;
	transient PreparedStatement addTagForInstanceStmt;
	transient PreparedStatement addTagStmt;

	@Override
	public String getIdColumn()
	{
		return "history_id";
	}

	@Override
	public String getTableName()
	{
		return "tblHistory";
	}

	@Override
	public synchronized DatabaseHistory read(int id) throws SQLException
	{

		if (DatabaseUtil.isClosedOrNull(getByIdStmt))
		{
			String sql = "SELECT related_id, event_type_id, text, user_id, date_time FROM tblHistory WHERE history_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getByIdStmt.setInt(1, id);

		ResultSet rs = getByIdStmt.executeQuery();
		// The id must exist, since the columns are read from the first row straight away.
		rs.next();

		int relatedId = rs.getInt(1);
		int eventTypeId = rs.getInt(2);
		String text = rs.getString(3);
		int userId = rs.getInt(4);
		// Read as java.sql.Timestamp, so the event keeps its time of day as well as its date.
		Timestamp date = rs.getTimestamp(5);

		rs.close();

		// Event type and user are resolved after the result set is closed; relatedId stays a plain
		// number.
		DatabaseEventType type = getDatabase().getEventTypeCache().getById(eventTypeId);
		DatabaseUser user = getDatabase().getUserCache().getById(userId);

		DatabaseHistory history = new DatabaseHistory(id, relatedId, type, text, user, date);
		return history;
	}

}

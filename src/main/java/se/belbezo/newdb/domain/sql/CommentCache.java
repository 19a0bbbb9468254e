/*
 * Keeps comments in tblComments and their links to other objects in tblComment_To_Id. Each link
 * row holds the comment id, the object's id, an idtype from getType, the author's user id and a
 * date. Reading a comment needs at least one link row, because the author and the date come from
 * the link. Adding a comment writes the comment row, then its link, then caches it. Editing a
 * comment updates its text and the date on every link of that comment. Link changes also update
 * the comment-id list held on the linked object, and bulk loading fills those lists for many
 * objects through batched queries.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.util.CacheUtil;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

public class CommentCache extends AbstractDatabaseTableCache<DatabaseComment> {

	private static final long serialVersionUID = 3919820804178819947L;
	transient PreparedStatement getByIdStmt;
	transient PreparedStatement addCommentStmt;
	transient PreparedStatement getLatestCommentsStmt;
	transient PreparedStatement addCommentToObjectStmt;
	transient PreparedStatement removeCommentFromObjectStmt;
	transient PreparedStatement getCommentsForObjectStmt;
	transient PreparedStatement updateCommentStmt;
	transient PreparedStatement updateCommentDateStmt;

	@Override
	public String getIdColumn() {
		return "comment_id";
	}

	@Override
	public String getTableName() {
		return "tblComments";
	}

	@Override
	public String getOrderByColumn() {
		return "comment_id";
	}

	@Override
	public synchronized DatabaseComment read(int id) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			// The inner join means a comment with no link row cannot be read, and reads as null.
			// With several links, only the first row returned is used.
			String sql =
					"SELECT tblComments.project_id,tblComments.comment,"
							+ "tblComment_To_Id.user_id,tblComment_To_Id.date FROM tblComments INNER "
							+ "JOIN tblComment_To_Id ON tblComments.comment_id=tblComment_To_Id.comment_id "
							+ "WHERE tblComments.comment_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getByIdStmt.setInt(1, id);

		ResultSet rs = getByIdStmt.executeQuery();
		if (!rs.next()) {
			rs.close();
			return null;
		}
		int projectId = rs.getInt(1);
		String comment = rs.getString(2);
		int userId = rs.getInt(3);
		java.sql.Date date = rs.getDate(4);
		rs.close();
		DatabaseProject project = getDatabase().getProjectCache().getById(projectId);
		DatabaseUser user = getDatabase().getUserCache().getById(userId);
		DatabaseComment dbComment = new DatabaseComment(id, project, comment, user, date);
		return dbComment;
	}

	public synchronized DatabaseComment add(DatabaseProject project, AbstractDatabaseObject object,
			String text, DatabaseUser user) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(addCommentStmt)) {
			String sql = "INSERT INTO " + "tblComments( comment_id, project_id, comment ) VALUES(?,?,?)";
			addCommentStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		// The id is generated before the insert so that the same value goes into both the comment
		// row and its link row.
		int id = getDatabase().generateId();
		DatabaseComment comment = new DatabaseComment(id, project, text, user);

		addCommentStmt.setInt(1, id);
		addCommentStmt.setInt(2, project.getId());
		addCommentStmt.setString(3, text);
		addCommentStmt.executeUpdate();
		// The user must not be null, because the link row takes the author's id from the new
		// comment's user.
		addCommentToObject(object, comment);

		putInCache(id, comment);
		return comment;
	}

	public synchronized void update(DatabaseComment comment, String text) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(updateCommentStmt)) {
			String sql = "UPDATE tblComments SET comment=? WHERE comment_id=?";
			updateCommentStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		updateCommentStmt.setString(1, text);
		updateCommentStmt.setInt(2, comment.getId());
		updateCommentStmt.executeUpdate();
		// The date is refreshed on every link row of this comment, and the object's text changes
		// only after both updates succeed.
		updateCommentDate(comment, new Date(System.currentTimeMillis()));
		comment.setComment(text);
	}

	private synchronized void updateCommentDate(DatabaseComment comment, Date date)
			throws SQLException {
		if (DatabaseUtil.isClosedOrNull(updateCommentDateStmt)) {
			String sql = "UPDATE tblComment_To_Id SET date=? WHERE comment_id=?";
			updateCommentDateStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		updateCommentDateStmt.setDate(1, date);
		updateCommentDateStmt.setInt(2, comment.getId());
		updateCommentDateStmt.executeUpdate();
		comment.setDate(date);
	}

	public synchronized List<DatabaseComment> getLatestComments(DatabaseProject project,
			int numberOfComments) throws SQLException {
		// Returns at most numberOfComments ids, highest comment id first, which
		// DatabaseUtil.getById turns into objects.
		if (DatabaseUtil.isClosedOrNull(getLatestCommentsStmt)) {
			String sql =
					"SELECT TOP (?) comment_id FROM tblComments WHERE project_id=? ORDER BY comment_id DESC";
			getLatestCommentsStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		getLatestCommentsStmt.setInt(1, numberOfComments);
		getLatestCommentsStmt.setInt(2, project.getId());

		ResultSet rs = getLatestCommentsStmt.executeQuery();

		return DatabaseUtil.getById(this, rs);
	}

	private synchronized void addCommentToObject(AbstractDatabaseObject object,
			DatabaseComment comment) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(addCommentToObjectStmt)) {
			// Values are bound by position with no column list, so they must follow the table's
			// column order: comment id, object id, idtype, user id, date.
			String sql = "INSERT INTO tblComment_To_Id VALUES (?,?,?,?,?)";
			addCommentToObjectStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		int type = getType(object);
		addCommentToObjectStmt.setInt(1, comment.getId());
		addCommentToObjectStmt.setInt(2, object.getId());
		addCommentToObjectStmt.setInt(3, type);
		addCommentToObjectStmt.setInt(4, comment.getUser().getId());
		addCommentToObjectStmt.setDate(5, new Date(comment.getDate().getTime()));
		addCommentToObjectStmt.executeUpdate();
		// The in-memory list on the object changes only after the insert succeeds.
		object.addCommentId(comment.getId());
	}

	/**
	 * Deletes only the link between this comment and this object; the row in tblComments and any
	 * other links of the comment stay.
	 */
	public void remove(AbstractDatabaseObject object, DatabaseComment comment) throws SQLException {
		removeCommentFromObject(object, comment);
	}

	private synchronized void removeCommentFromObject(AbstractDatabaseObject object,
			DatabaseComment comment) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(removeCommentFromObjectStmt)) {
			String sql =
					"DELETE FROM tblComment_To_Id WHERE comment_id=? AND " + "id=? AND idtype=?";
			removeCommentFromObjectStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		int type = getType(object);
		removeCommentFromObjectStmt.setInt(1, comment.getId());
		removeCommentFromObjectStmt.setInt(2, object.getId());
		removeCommentFromObjectStmt.setInt(3, type);
		removeCommentFromObjectStmt.executeUpdate();
		object.removeCommentId(comment.getId());
	}

	public synchronized List<Integer> getCommentIdsForObject(AbstractDatabaseObject object)
			throws SQLException {
		if (DatabaseUtil.isClosedOrNull(getCommentsForObjectStmt)) {
			String sql = "SELECT comment_id FROM tblComment_To_Id WHERE id=? AND idtype=?";
			getCommentsForObjectStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		int type = getType(object);
		getCommentsForObjectStmt.setInt(1, object.getId());
		getCommentsForObjectStmt.setInt(2, type);
		ResultSet rs = getCommentsForObjectStmt.executeQuery();
		List<Integer> ids = new ArrayList<>();
		while (rs.next()) {
			ids.add(rs.getInt(1));
		}
		rs.close();
		return ids;
	}

	public synchronized void readCommentIdsForObjects(
			List<? extends AbstractDatabaseObject> objects) throws SQLException {
		// An empty list does nothing. All objects are queried with the idtype of the first one, so
		// the list should hold only one kind of object.
		if (objects.size() > 0) {
			int type = getType(objects.get(0));
			String sql = "select comment_id, id from tblComment_To_Id where idtype=" + type
					+ " and id in ";
			Map<Integer, List<Integer>> commentIds = new HashMap<>();
			// Each row passes its object id and comment id to CacheUtil.addToListCache, which
			// builds the map from object id to comment ids.
			SQLConsumer<ResultSet> consumer = (ResultSet rs) -> {
				int commentId = rs.getInt("comment_id");
				int id = rs.getInt("id");
				CacheUtil.addToListCache(id, commentId, commentIds);
			};
			DatabaseUtil.batchSelect(sql, objects, consumer, getDatabase().getConnection());
			// When no row matched at all, every object keeps its current list. Otherwise each
			// object takes its list from the map, and objects with no rows get null from
			// HashMap.get.
			if (commentIds.size() > 0) {
				for (AbstractDatabaseObject object : objects) {
					object.setCommentIds(commentIds.get(object.getId()));
				}
			}
		}
	}

	public void setCommentsForObject(AbstractDatabaseObject object,
			List<DatabaseComment> newComments) throws SQLException {
		// Compares the attached comments with the wanted list using DatabaseComment equality, and
		// the caller's list is changed along the way. For example, with A and B attached and B and
		// C wanted, A is detached, B is removed from newComments, and C is then linked.
		List<DatabaseComment> oldComments = getComments(object.getCommentIds());
		for (DatabaseComment old : oldComments) {
			if (newComments.contains(old)) {
				// Already attached, nothing to add
				newComments.remove(old);
			} else {
				// No longer wanted, detach it
				removeCommentFromObject(object, old);
			}
		}
		for (DatabaseComment c : newComments) {
			addCommentToObject(object, c);
		}
	}

	public List<DatabaseComment> getComments(List<Integer> commentIds) throws SQLException {
		// An empty id list returns Collections.emptyList(), which cannot be modified; otherwise
		// each id is resolved in order through getById.
		if (CollectionUtil.isEmpty(commentIds)) {
			return Collections.emptyList();
		}
		List<DatabaseComment> comments = new ArrayList<>();
		for (Integer i : commentIds) {
			comments.add(getById(i));
		}
		return comments;
	}
}

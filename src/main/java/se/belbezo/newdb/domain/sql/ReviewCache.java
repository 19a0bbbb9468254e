/*
 * Loads and changes rows of tblReviews, each tied to an instance and a reviewer. read builds a
 * DatabaseReview from the row and resolves the user, the instance and the comment ids through the
 * other caches. add inserts an open review with a generated id, then reads it back and caches it.
 * Setting acceptance and closing are allowed only while the instance's usability type is
 * UNDER_REVISION. Lookups by instance return a list of ids, a lazy iterator of reviews, or the
 * latest review.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseReview;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

public class ReviewCache extends AbstractDatabaseTableCache<DatabaseReview> {

  private static final long serialVersionUID = 3919820804178819947L;

  @Override
  public String getIdColumn() {
    return "review_id";
  }

  @Override
  public String getTableName() {
    return "tblReviews";
  }

  transient PreparedStatement getByIdStmt;

  @Override
  synchronized public DatabaseReview read(int id) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
      final String sql = "SELECT instance_id,date_time,user_id,is_accepted,is_open from tblReviews "
          + "WHERE review_id=? ORDER BY date_time ASC";
      getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    getByIdStmt.setInt(1, id);

    final ResultSet rs = getByIdStmt.executeQuery();
    rs.next();

    final int instanceId = rs.getInt(1);
    final Date date = rs.getDate(2);
    final int userId = rs.getInt(3);
    // getBoolean returns false for SQL NULL, so wasNull is what tells an undecided review (null)
    // from a rejected one.
    boolean flag = rs.getBoolean(4);
    Boolean isAccepted = null;

    if (!rs.wasNull()) {
      isAccepted = flag;
    }

    flag = rs.getBoolean(5);
    Boolean isClosed = null;

    if (!rs.wasNull()) {
      // The column stores "open" while the object stores "closed": is_open=1 gives isClosed false,
      // 0 gives true, and NULL gives null.
      isClosed = !flag;
    }

    rs.close();

    final DatabaseUser user = getDatabase().getUserCache().getById(userId);
    final DatabaseInstance instance = getDatabase().getInstanceCache().getById(instanceId);

    final DatabaseReview review = new DatabaseReview(id, instance, user, date, isAccepted, isClosed);

    // Comment ids are loaded on every read through the comment cache, keyed by the newly built
    // review.
    final List<Integer> commentIds = getDatabase().getCommentCache().getCommentIdsForObject(review);
    review.setCommentIds(commentIds);

    return review;
  }

  transient PreparedStatement addReviewStmt;

  synchronized public DatabaseReview add(DatabaseInstance instance, DatabaseUser reviewer) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(addReviewStmt)) {
      // is_accepted is left out of the column list, so a new review keeps the column's default for
      // it.
      final String sql = "INSERT INTO tblReviews( review_id, instance_id, user_id, date_time, is_open ) VALUES(?,?,?,?,?)";
      addReviewStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    final int id = getDatabase().generateId();
    addReviewStmt.setInt(1, id);
    addReviewStmt.setInt(2, instance.getId());
    addReviewStmt.setInt(3, reviewer.getId());
    addReviewStmt.setDate(4, new Date(System.currentTimeMillis()));
    // leave accepted as null
    addReviewStmt.setBoolean(5, true);
    addReviewStmt.executeUpdate();

    // Reading the row back gives an object carrying the stored date, the null acceptance and the
    // comment ids, and it is then cached.
    final DatabaseReview review = read(id);
    putInCache(id, review);
    return review;
  }

  transient PreparedStatement updateReviewStmt;

  synchronized public void updateReview(DatabaseReview review, Boolean isAccepted) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(updateReviewStmt)) {
      final String sql = "UPDATE tblReviews SET is_accepted=? WHERE review_id=?";
      updateReviewStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    final DatabaseInstance instance = review.getInstance();
    // usability type 2: under revision
    final boolean canUpdate = (instance.getUsabilityType().getId() == DatabaseUsabilityType.UNDER_REVISION);

    // Outside UNDER_REVISION the method throws an SQLException with no message, and nothing is
    // written.
    if (canUpdate) {
      if (isAccepted == null) {
        // A null acceptance is written as SQL NULL, which returns the review to undecided.
        updateReviewStmt.setNull(1, Types.BOOLEAN);
      } else {
        updateReviewStmt.setBoolean(1, isAccepted);
      }

      updateReviewStmt.setInt(2, review.getId());
      updateReviewStmt.executeUpdate();
      // The object changes only after the row update succeeded.
      review.setAccepted(isAccepted);
    } else {
      throw new SQLException();
    }
  }

  transient PreparedStatement closeReviewStmt;

  synchronized public void closeReview(DatabaseReview review) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(closeReviewStmt)) {
      final String sql = "UPDATE tblReviews SET is_open=0 WHERE review_id=?";
      closeReviewStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    final DatabaseInstance instance = review.getInstance();
    // usability type 2: under revision
    final boolean canUpdate = (instance.getUsabilityType().getId() == DatabaseUsabilityType.UNDER_REVISION);

    if (canUpdate) {
      closeReviewStmt.setInt(1, review.getId());
      closeReviewStmt.executeUpdate();
      review.setClosed(true);
    } else {
      // Nothing is written when the instance is not under revision.
      throw new SQLException("Cannot only close when under revision");
    }
  }

  transient PreparedStatement getReviewForInstanceStmt;

  /**
   * The ids come back in whatever order the database returns them.
   */
  synchronized public List<Integer> getReviewIds(DatabaseInstance instance) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(getReviewForInstanceStmt)) {
      final String sql = "SELECT review_id FROM tblReviews WHERE instance_id=?";
      getReviewForInstanceStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    getReviewForInstanceStmt.setInt(1, instance.getId());
    final List<Integer> reviewIds = new ArrayList<>();
    final ResultSet rs = getReviewForInstanceStmt.executeQuery();

    while (rs.next()) {
      final int id = rs.getInt(1);
      reviewIds.add(id);
    }

    rs.close();
    return reviewIds;
  }

  synchronized public AbstractDatabaseIterator<DatabaseReview> search(DatabaseInstance instance) throws SQLException {
    final SearchByInstanceIterator i = new SearchByInstanceIterator(instance);
    // setup runs before the iterator is returned, so callers receive an iterator that is ready to
    // use.
    i.setup();
    return i;
  }

  /**
   * Iterates an instance's reviews newest first, by descending review_id, and resolves each id
   * through getById. Each iterator prepares its own statement.
   */
  private class SearchByInstanceIterator extends AbstractDatabaseIterator<DatabaseReview> {
    private PreparedStatement getByInstanceStmt;
    private final DatabaseInstance instance;

    public SearchByInstanceIterator(DatabaseInstance instance) throws SQLException {
      this.instance = instance;
    }

    @Override
    protected PreparedStatement prepareStatement() throws SQLException {
      if (DatabaseUtil.isClosedOrNull(getByInstanceStmt)) {
        final String sql = "SELECT review_id FROM tblReviews WHERE instance_id=? ORDER BY review_id DESC";
        getByInstanceStmt = getDatabase().getConnection().prepareStatement(sql);
      }

      getByInstanceStmt.setInt(1, instance.getId());
      return getByInstanceStmt;
    }

    @Override
    protected DatabaseReview processEntry() throws SQLException {
      final int id = rs.getInt(1);
      return getById(id);
    }

  }

  transient PreparedStatement getCurrentReviewForInstanceStmt;

  /**
   * Returns the review with the highest review_id (the latest) for the instance, or null when it has none.
   */
  synchronized public DatabaseReview getCurrentReview(DatabaseInstance instance) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(getCurrentReviewForInstanceStmt)) {
      final String sql = "SELECT review_id FROM tblReviews WHERE instance_id=? ORDER BY review_id";
      getCurrentReviewForInstanceStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    getCurrentReviewForInstanceStmt.setInt(1, instance.getId());
    DatabaseReview review = null;

    final ResultSet rs = getCurrentReviewForInstanceStmt.executeQuery();

    // Rows come in ascending id order, so the last assignment is the highest id. Every earlier
    // review is also loaded through getById on the way.
    while (rs.next()) {
      final int id = rs.getInt(1);
      review = getById(id);
    }

    rs.close();
    return review;
  }

}

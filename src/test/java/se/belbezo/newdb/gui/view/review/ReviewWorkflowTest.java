package se.belbezo.newdb.gui.view.review;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.onEdt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseReview;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.ReviewSearchListModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

/**
 * The review round of the quality control view, run by an owner (operator) and a reviewer of one
 * project; each switch of user starts from empty caches, as a second program would.
 */
class ReviewWorkflowTest
{
  private DefaultDatabaseModel model;
  private String owner;
  private String reviewer;
  private int instanceId;

  @BeforeEach
  void ownerMakesAnInstanceAndAReviewerJoins() throws Exception
  {
    model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    owner = model.getCurrentUser().getLogin();
    reviewer = owner + "r";
    model.addUser(reviewer, reviewer, "Reviewer " + reviewer, "org", "r@example.org", false);
    DatabaseUser user = model.getAllUsers().stream().filter(u -> u.getLogin().equals(reviewer)).findFirst().get();
    model.setRole(user, model.getCurrentProject(), model.getRole(DatabaseRole.ROLE_REVIEWER));
    model.refreshCurrentProject();
    DatabaseDefinition definition = model.createDefinition("reviewed", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    instanceId = model.createInstance(definition, GUID.create(), new ArrayList<>(), null).getId();
  }

  /** Logs in as the user (if not already) with empty caches; returns the instance as read from the database. */
  private DatabaseInstance as(String login) throws Exception
  {
    BelbezoDatabase.getDatabase().clearCaches();
    assertTrue(login.equals(model.getCurrentUser().getLogin()) || model.login(login, login));
    return BelbezoDatabase.getDatabase().getInstanceCache().getById(instanceId);
  }

  private void requestReview() throws Exception
  {
    DatabaseInstance instance = as(owner);
    DatabaseUser user = model.getReviewersForCurrentProject().get(0);
    assertEquals(reviewer, user.getLogin());
    model.sendToRevision(new DatabaseInstance[] { instance }, user);
  }

  /** The reviewer comments on the current review, gives the opinion and returns the instance. */
  private DatabaseReview review(boolean accept, String comment) throws Exception
  {
    DatabaseInstance instance = as(reviewer);
    assertEquals(2, instance.getUsabilityType().getId());
    DatabaseReview review = model.getCurrentReview(instance);
    model.addComment(review, comment);
    model.giveExpertOpinion(new DatabaseReview[] { review }, accept);
    model.returnFromRevision(new DatabaseReview[] { review });
    assertEquals(3, instance.getUsabilityType().getId());
    assertTrue(review.isClosed());
    return review;
  }

  /** is_accepted, is_open of each review row of the instance, oldest first, e.g. "1,0 null,1". */
  private String reviewRows() throws Exception
  {
    StringBuilder rows = new StringBuilder();
    try (PreparedStatement st = BelbezoDatabase.getDatabase().getConnection().prepareStatement(
        "SELECT is_accepted, is_open FROM tblReviews WHERE instance_id=? ORDER BY review_id"))
    {
      st.setInt(1, instanceId);
      ResultSet rs = st.executeQuery();
      while (rs.next())
      {
        rows.append(rows.length() > 0 ? " " : "").append(rs.getString(1)).append(',').append(rs.getString(2));
      }
    }
    return rows.toString();
  }

  private static final String[] ACTIONS = { "request-review", "mark-as-draft", "mark-as-accepted", "mark-as-rejected",
    "mark-review-as-accepted", "mark-review-as-rejected", "mark-as-reviewed" };

  /** The review actions the panel enables with the instance selected, sorted by key. */
  private String enabled(DatabaseReviewInstancePanel panel, DatabaseInstance instance) throws Exception
  {
    return onEdt(() -> {
      model.getInstanceSearchResults().clear();
      model.getInstanceSearchResults().addElement(instance);
      panel.setSelectedInstances(List.of(instance));
      return Arrays.stream(ACTIONS).filter(a -> panel.getActionMap().get(a).isEnabled()).sorted().collect(Collectors.joining(" "));
    });
  }

  @Test
  void acceptedReviewLeadsToAcceptedWithOnlyTheActionsOfRoleAndStateEnabled() throws Exception
  {
    DatabaseReviewInstancePanel panel = onEdt(() -> new DatabaseReviewInstancePanel(model));
    assertEquals("mark-as-rejected request-review", enabled(panel, as(owner)));
    requestReview();
    assertEquals("null,1", reviewRows());
    assertEquals("", enabled(panel, as(owner)));
    assertEquals("mark-as-reviewed mark-review-as-accepted mark-review-as-rejected", enabled(panel, as(reviewer)));
    // The reviews list, read before the opinion, shows the review's new state once it is given.
    model.getReviewSearchResults().clear();
    model.getReviewSearchResults().addElement(model.getCurrentReview(as(reviewer)));
    DatabaseReview review = review(true, "Source checked");
    // The model tells its listeners on the event thread, after the events already queued there.
    assertTrue(onEdt(() -> model.getReviewSearchResults().get(0).isAccepted() && model.getReviewSearchResults().get(0).isClosed()));
    assertEquals("1,0", reviewRows());
    assertEquals(1, review.getCommentIds().size());
    // a closed review takes no further opinion
    assertThrows(DatabaseException.class, () -> model.giveExpertOpinion(new DatabaseReview[] { review }, false));

    DatabaseInstance instance = as(owner);
    assertEquals("mark-as-accepted mark-as-draft mark-as-rejected", enabled(panel, instance));
    model.accept(new DatabaseInstance[] { instance });
    assertEquals(5, as(owner).getUsabilityType().getId());
    assertEquals("1,0", reviewRows());
  }

  @Test
  void rejectedReviewLeadsBackToDraftAndTheNextReviewIsTheCurrentOne() throws Exception
  {
    requestReview();
    review(false, "Source missing");
    DatabaseInstance instance = as(owner);
    model.draft(new DatabaseInstance[] { instance });
    assertEquals(1, as(owner).getUsabilityType().getId());
    assertEquals("0,0", reviewRows());

    requestReview();
    DatabaseReview second = review(true, "Source added");
    assertEquals("0,0 1,0", reviewRows());
    assertEquals(second, model.getCurrentReview(as(owner)));
  }

  @Test
  void reviewsOfTheShownInstanceComeBackWhenItIsChosenAgainAfterAReload() throws Exception
  {
    requestReview();
    DatabaseInstance instance = as(owner);
    ReviewSearchListModel reviews = model.getReviewSearchResults();
    onEdt(() -> { reviews.searchReviews(instance); return null; });
    assertEquals(1, reviewsShown(reviews));
    // The reload empties the list; the instance, chosen again, shows its review again.
    model.refreshCurrentProject();
    onEdt(() -> { reviews.searchReviews(instance); return null; });
    assertEquals(1, reviewsShown(reviews));
  }

  /** The number of reviews in the list once its reading has put them there (waits up to 5 s). */
  private static int reviewsShown(ReviewSearchListModel reviews) throws Exception
  {
    for (int i = 0; i < 100 && onEdt(reviews::size) == 0; i++)
    {
      Thread.sleep(50);
    }
    return onEdt(reviews::size);
  }
}

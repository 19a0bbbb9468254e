/*
 * Loads tags from tblTags, creates them through stored procedures, and manages which tags are
 * attached to an instance in tblTag_To_Instance. Tag ids are resolved through getById, so instance
 * tag lists and search results come from the cache. updateTags replaces an instance's tags by
 * deleting every link first and then adding the given tags. search finds every tag that shares an
 * instance with any selected tag.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.util.DatabaseUtil;

public class TagCache extends AbstractDatabaseTableCache<DatabaseTag> {

  private static final long serialVersionUID = 6871149626891350857L;

  @Override
  public String getIdColumn() {
    return "tag_id";
  }

  @Override
  public String getTableName() {
    return "tblTags";
  }

  transient PreparedStatement getByIdStmt;

  @Override
  synchronized public DatabaseTag read(int id) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
      final String sql = "SELECT project_id, name,description FROM tblTags WHERE tag_id=?";
      getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    getByIdStmt.setInt(1, id);

    final ResultSet rs = getByIdStmt.executeQuery();
    rs.next();

    final int projectId = rs.getInt(1);
    final String name = rs.getString(2);
    final String description = rs.getString(3);
    rs.close();

    final DatabaseProject project = getDatabase().getProjectCache().getById(projectId);
    final DatabaseTag tag = new DatabaseTag(id, project, name, description);
    return tag;
  }

  transient PreparedStatement addTagStmt;

  synchronized public DatabaseTag add(DatabaseProject project, String name) throws SQLException {

    // The placeholder id is replaced with the generated one after the procedure call succeeds.
    final DatabaseTag tag = new DatabaseTag(-11, project, name);

    if (DatabaseUtil.isClosedOrNull(addTagStmt)) {
      final String sql = "{call usp_AddTag(?,?,?)}";
      addTagStmt = getDatabase().getConnection().prepareCall(sql);
    }

    final int id = getDatabase().generateId();
    addTagStmt.setInt(1, id);
    addTagStmt.setInt(2, project.getId());

    // Names longer than 49 characters are cut before the call; for example, a 60-character name is
    // stored as its first 49.
    if (name.length() > 49) {
      name = name.substring(0, 49);
    }

    addTagStmt.setString(3, name);
    addTagStmt.execute();
    tag.setId(id);
    // The tag is cached only after execute has returned.
    putInCache(id, tag);
    return tag;
  }

  transient PreparedStatement getTagsForInstanceStmt;

  synchronized public List<DatabaseTag> readTagsForInstance(int instanceId) throws SQLException {
    final List<DatabaseTag> tags = new ArrayList<>();

    if (DatabaseUtil.isClosedOrNull(getTagsForInstanceStmt)) {
      final String sql = "SELECT tag_id FROM tblTag_To_Instance WHERE instance_id=?";
      getTagsForInstanceStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    getTagsForInstanceStmt.setInt(1, instanceId);

    final ResultSet rs = getTagsForInstanceStmt.executeQuery();

    while (rs.next()) {
      final int id = rs.getInt(1);
      // Each tag is resolved through getById, so the list holds cached instances.
      final DatabaseTag tag = getById(id);
      tags.add(tag);
    }

    rs.close();
    return tags;
  }

  transient PreparedStatement removeTagForInstanceStmt;

  public synchronized void updateTags(DatabaseInstance instance, List<DatabaseTag> tags) throws SQLException {
    // Removal runs before adding. If an add fails partway, the instance keeps only the tags added
    // up to that point.
    removeTagsForInstance(instance);
    addTagsForInstance(instance, tags);
  }

  private void addTagsForInstance(DatabaseInstance instance, List<DatabaseTag> tags) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(addTagForInstanceStmt)) {
      final String sql = "{call usp_AddTagToInstance(?,?)}";
      addTagForInstanceStmt = getDatabase().getConnection().prepareCall(sql);
    }

    // The instance parameter is set once and only the tag parameter changes per call. An empty
    // list leaves the instance with no tags.
    addTagForInstanceStmt.setInt(1, instance.getId());

    for (DatabaseTag tag : tags) {
      addTagForInstanceStmt.setInt(2, tag.getId());
      addTagForInstanceStmt.execute();
    }
  }

  transient PreparedStatement addTagForInstanceStmt;

  private void removeTagsForInstance(DatabaseInstance instance) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(removeTagForInstanceStmt)) {
      final String sql = "{call usp_DeleteTagsFromInstance(?)}";
      removeTagForInstanceStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    removeTagForInstanceStmt.setInt(1, instance.getId());
    removeTagForInstanceStmt.executeUpdate();
  }

  public AbstractDatabaseIterator<DatabaseTag> search(Set<DatabaseTag> selectedTags) throws SQLException {
    final StringBuilder sql = new StringBuilder("SELECT instance_id FROM tblTag_To_Instance WHERE tag_id IN (");
    final Iterator<DatabaseTag> i = selectedTags.iterator();
    while (i.hasNext()) {
      // The integer ids are joined with commas; for example, tags 3 and 5 give "IN (3,5)".
      sql.append(i.next().getId());
      if (i.hasNext()) {
        sql.append(',');
      }
    }
    sql.append(')');

    // The outer query returns each distinct tag found on any instance that carries a selected tag,
    // including the selected tags themselves.
    final StringBuilder nestedSql = new StringBuilder(
        "SELECT DISTINCT tag_id FROM tblTag_To_Instance WHERE instance_id IN(" + sql + ")");

    final SearchIterator iterator = new SearchIterator(nestedSql.toString());
    iterator.setup();
    return iterator;
  }

  private class SearchIterator extends AbstractDatabaseIterator<DatabaseTag> {
    private final String sql;

    public SearchIterator(String sql) throws SQLException {
      this.sql = sql;
    }

    @Override
    protected PreparedStatement prepareStatement() throws SQLException {
      // A new statement is prepared from the built SQL each time this is called.
      return getDatabase().getConnection().prepareStatement(sql);
    }

    @Override
    protected DatabaseTag processEntry() throws SQLException {
      final int id = rs.getInt(1);
      return getById(id);
    }
  }
}

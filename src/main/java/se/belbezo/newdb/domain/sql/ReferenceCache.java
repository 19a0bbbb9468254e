/*
 * Maps rows of tblReferences to DatabaseReference objects and links references to other database
 * objects through tblReference_To_Id, on top of the id cache in the parent class. Each statement
 * is prepared lazily on first use and prepared again whenever it is closed or null. Every method
 * that prepares a statement is synchronized, so concurrent callers never interleave parameters on
 * a shared statement. add, update and delete keep the cache and the object fields in step with the
 * table. The link methods change both the link table and the object's in-memory list of reference
 * ids.
 */
package se.belbezo.newdb.domain.sql;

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
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

public class ReferenceCache extends AbstractDatabaseTableCache<DatabaseReference> {

  private static final long serialVersionUID = 3919820804178819947L;

  public ReferenceCache() {
    super();
  }

  @Override
  public String getIdColumn() {
    return "reference_id";
  }

  @Override
  public String getTableName() {
    return "tblReferences";
  }

  /**
   * Statements are transient, so they are not serialized; after deserialization they are null and
   * the isClosedOrNull check prepares them again.
   */
  transient PreparedStatement getByIdStmt;

  @Override
  synchronized public DatabaseReference read(int id) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
      final String sql = "SELECT project_id,name,description FROM tblReferences WHERE reference_id=?";
      getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    getByIdStmt.setInt(1, id);

    final ResultSet rs = getByIdStmt.executeQuery();
    rs.next();

    final int projectId = rs.getInt(1);
    final String name = rs.getString(2);
    final String description = rs.getString(3);
    rs.close();

    // The project is resolved through the project cache by the stored project_id, not read from
    // this table.
    final DatabaseProject project = getDatabase().getProjectCache().getById(projectId);

    final DatabaseReference dbReference = new DatabaseReference(id, project, name, description);
    return dbReference;
  }

  transient PreparedStatement addReferenceStmt;

  transient PreparedStatement getLatestReferencesStmt;

  synchronized public DatabaseReference add(DatabaseProject project, String name, String description) throws SQLException {
    // The object starts with the placeholder id -1; if the insert throws, it is discarded and
    // never cached.
    final DatabaseReference reference = new DatabaseReference(-1, project, name, description);

    if (DatabaseUtil.isClosedOrNull(addReferenceStmt)) {
      final String sql = "INSERT INTO tblReferences( project_id, name, description, reference_id ) VALUES(?,?,?,?)";
      addReferenceStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    // The id comes from the database's generator, so it is known before the insert and is written
    // as the fourth column.
    final int id = getDatabase().generateId();

    addReferenceStmt.setInt(1, project.getId());
    addReferenceStmt.setString(2, name);
    addReferenceStmt.setString(3, description);
    addReferenceStmt.setLong(4, id);
    addReferenceStmt.executeUpdate();
    reference.setId(id);
    // The reference is cached only after executeUpdate has returned, with its real id set.
    putInCache(id, reference);
    return reference;
  }

  private transient PreparedStatement updateReferenceStmt;

  synchronized public void update(DatabaseReference reference, String name, String description) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(updateReferenceStmt)) {
      final String sql = "UPDATE tblReferences SET name=?, description=? WHERE reference_id=?";
      updateReferenceStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    updateReferenceStmt.setString(1, name);
    updateReferenceStmt.setString(2, description);
    updateReferenceStmt.setLong(3, reference.getId());
    updateReferenceStmt.executeUpdate();
    // In-memory fields change only after the row update succeeds, so a failing update leaves the
    // object as it was.
    reference.setName(name);
    reference.setDescription(description);
  }

  private transient PreparedStatement countRefUsesStmt;

  synchronized public int getNumberOfUses(DatabaseReference ref) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(countRefUsesStmt)) {
      final String sql = "SELECT Count(*) FROM tblReference_To_Id WHERE reference_id=?";
      countRefUsesStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    countRefUsesStmt.setInt(1, ref.getId());

    final ResultSet rs = countRefUsesStmt.executeQuery();
    rs.next();

    final int count = rs.getInt(1);
    rs.close();
    return count;
  }

  private transient PreparedStatement deleteReferenceStmt;

  synchronized public void delete(DatabaseReference reference) throws SQLException {
    // Deletion is refused while any link row remains; for example, 3 links give an SQLException
    // that reports 3, and nothing is deleted.
    final int count = getNumberOfUses(reference);

    if (count > 0) {
      throw new SQLException(String.format("Cannot delete the references because it is in use (%d occurances).", count));
    }

    if (DatabaseUtil.isClosedOrNull(deleteReferenceStmt)) {
      final String sql = "DELETE FROM tblReferences WHERE reference_id=?";
      deleteReferenceStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    deleteReferenceStmt.setLong(1, reference.getId());
    deleteReferenceStmt.executeUpdate();
    // The cache entry is dropped only after the row deletion succeeded.
    removeFromCache(reference.getId());
  }

  private transient PreparedStatement addReferenceToObjectStmt;

  public synchronized void addReferenceToObject(AbstractDatabaseObject object, DatabaseReference reference, DatabaseUser user)
      throws SQLException {
    if (DatabaseUtil.isClosedOrNull(addReferenceToObjectStmt)) {
      // This INSERT has no column list, so the values must follow the table's column order:
      // reference, object id, type, user.
      final String sql = "INSERT INTO tblReference_To_Id VALUES (?,?,?,?)";
      addReferenceToObjectStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    // The type code from getType goes into the third column and must match the idtype used by the
    // remove and read queries.
    final int type = getType(object);
    addReferenceToObjectStmt.setInt(1, reference.getId());
    addReferenceToObjectStmt.setInt(2, object.getId());
    addReferenceToObjectStmt.setInt(3, type);
    addReferenceToObjectStmt.setInt(4, user.getId());
    addReferenceToObjectStmt.executeUpdate();
    // The object's id list is updated only after the link row is stored.
    object.addReferenceId(reference.getId());
  }

  private transient PreparedStatement removeReferenceFromObjectStmt;

  public synchronized void removeReferenceFromObject(AbstractDatabaseObject object, DatabaseReference reference) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(removeReferenceFromObjectStmt)) {
      final String sql = "DELETE FROM tblReference_To_Id WHERE reference_id=? AND id=? AND idtype=?";
      removeReferenceFromObjectStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    final int type = getType(object);
    removeReferenceFromObjectStmt.setInt(1, reference.getId());
    removeReferenceFromObjectStmt.setInt(2, object.getId());
    removeReferenceFromObjectStmt.setInt(3, type);
    removeReferenceFromObjectStmt.executeUpdate();
    object.removeReferenceId(reference.getId());
  }

  public synchronized void setReferenceForObject(AbstractDatabaseObject object, DatabaseReference reference,
      DatabaseUser currentUser) throws SQLException {
    // The ids are copied because removeReferenceFromObject removes ids from the object's own list
    // while this loop runs; iterating the live list would skip entries.
    final List<Integer> ids = new ArrayList<>(object.getReferenceIds());

    // Remove:
    for (int i = 0; i < ids.size(); i++) {
      removeReferenceFromObject(object, getById(ids.get(i)));
    }

    // After the removals the object is linked to exactly this one reference.
    addReferenceToObject(object, reference, currentUser);
  }

  private transient PreparedStatement getReferencesForObjectStmt;

  synchronized public void readReferenceIdsForObjects(List<? extends AbstractDatabaseObject> objects)
      throws SQLException {
    // An empty list queries nothing. The type of the first object is used for all of them, so the
    // list should hold one kind of object.
    if (objects.size() > 0) {
      final int type = getType(objects.get(0));
      final String sql = "select reference_id, id from tblReference_To_Id where idtype=" + type + " and id in ";
      final Map<Integer, List<Integer>> refIds = new HashMap<>();

      SQLConsumer<ResultSet> consumer = (rs) -> {
        final int refId = rs.getInt("reference_id");
        final int id = rs.getInt("id");
        // Each row's reference id is collected under its object id; for example, rows (7,100) and
        // (8,100) give 100 → [7,8].
        CacheUtil.addToListCache(id, refId, refIds);
      };

      // batchSelect receives the SQL, which ends in "in ", together with the objects and feeds
      // each result row to the consumer.
      DatabaseUtil.batchSelect(sql, objects, consumer, getDatabase().getConnection());

      // If no rows matched at all, no object is touched. Otherwise every object gets
      // refIds.get(id), which is null for an object without links.
      if (refIds.size() > 0) {
        for (AbstractDatabaseObject object : objects) {
          object.setReferenceIds(refIds.get(object.getId()));
        }
      }
    }
  }

  /**
   * The ids are read from the link table, not from the object's in-memory list.
   */
  synchronized public List<Integer> getReferenceIdsForObject(AbstractDatabaseObject object) throws SQLException {
    if (DatabaseUtil.isClosedOrNull(getReferencesForObjectStmt)) {
      final String sql = "SELECT reference_id FROM tblReference_To_Id WHERE id=? AND idtype=?";
      getReferencesForObjectStmt = getDatabase().getConnection().prepareStatement(sql);
    }

    final int type = getType(object);
    getReferencesForObjectStmt.setInt(1, object.getId());
    getReferencesForObjectStmt.setInt(2, type);
    final ResultSet rs = getReferencesForObjectStmt.executeQuery();

    final List<Integer> ids = new ArrayList<>();
    while (rs.next()) {
      ids.add(rs.getInt(1));
    }
    rs.close();

    return ids;
  }

  public void setReferencesForObject(AbstractDatabaseObject object, List<DatabaseReference> newReferences,
      DatabaseUser currentUser) throws SQLException {
    // The old set comes from the object's in-memory id list, not from the table.
    final List<DatabaseReference> oldReferences = getReferences(object.getReferenceIds());

    for (DatabaseReference old : oldReferences) {
      // The caller's newReferences list is changed here and must be mutable. For example, old
      // [A,B] and new [B,C] remove A, drop B from the new list, and then add only C.
      if (newReferences.contains(old)) {
        newReferences.remove(old);
      } else {
        removeReferenceFromObject(object, old);
      }
    }

    for (DatabaseReference c : newReferences) {
      addReferenceToObject(object, c, currentUser);
    }
  }

  /**
   * A null or empty id list gives an immutable empty list. Otherwise each id is resolved in order
   * through getById.
   */
  public List<DatabaseReference> getReferences(List<Integer> referenceIds) throws SQLException {
    if (CollectionUtil.isEmpty(referenceIds)) {
      return Collections.emptyList();
    }

    final List<DatabaseReference> references = new ArrayList<>();

    for (Integer i : referenceIds) {
      references.add(getById(i));
    }

    return references;
  }

}

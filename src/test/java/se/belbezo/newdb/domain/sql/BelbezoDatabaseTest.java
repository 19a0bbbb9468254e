/*
 * Integration tests of BelbezoDatabase against the test database that TestDatabase points at. Most
 * tests log in to a fresh project with a chosen role, so they share no data. They cover id
 * allocation in blocks, user lookup and roles, and definitions, instances, entries, values,
 * property values and comments. Most tests write through the DefaultDatabaseModel, then call
 * clearCaches and read back through the database's caches. The assertions therefore check what was
 * stored, not the objects still held in memory.
 */
package se.belbezo.newdb.domain.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseCategory;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabasePropertyType;
import se.belbezo.newdb.domain.DatabasePropertyValue;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.util.DatabaseUtil;

class BelbezoDatabaseTest
{
  /**
   * The database object from getDatabase, which TestDatabase also uses for its connection; the
   * tests read through its caches after writing through the model.
   */
  final BelbezoDatabase db = BelbezoDatabase.getDatabase();

  @Test
  void idsComeInBlocksThatNoOtherClientIsGiven() throws Exception
  {
    // Logging in first opens the connection that generateId draws on.
    TestDatabase.loginAsAdministrator();
    int first = db.generateId();
    long other;
    // A second connection of its own calls the allocation procedure directly and acts as another
    // client. Asking for n = 2 gives a block whose maxId is minId + 1.
    try (Connection con = DriverManager.getConnection(TestDatabase.URL, "root", "");
        CallableStatement call = con.prepareCall("{call usp_AllocateIds(?,?,?)}"))
    {
      call.setLong("n", 2);
      call.registerOutParameter("minId", Types.BIGINT);
      call.registerOutParameter("maxId", Types.BIGINT);
      call.execute();
      other = call.getLong("minId");
      assertEquals(other + 1, call.getLong("maxId"));
    }
    // The other client's block lies above the first id. None of the next 1000 ids may fall on it:
    // with other at 200, the ids 200 and 201 must never be handed to this client.
    assertTrue(other > first);
    for (int i = 1, id; i <= 1000; i++)
    {
      id = db.generateId();
      assertTrue(id > first && id != other && id != other + 1, "id " + id);
    }
  }

  @Test
  void userIsFoundByLoginAndExactPasswordAndHasItsRoleInTheProject() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_REVIEWER);
    DatabaseProject project = model.getCurrentProject();
    String login = model.getCurrentUser().getLogin();
    // The login doubles as the password here. A login such as t123 checked against the password
    // T123 gives null, so the password must match exactly, case included.
    DatabaseUser user = db.getUser(login, login);
    assertEquals(model.getCurrentUser().getId(), user.getId());
    assertNull(db.getUser(login, login.toUpperCase()));
    // The reviewer role given by loginToNewProject shows both in the current role and in the
    // project's list of reviewers.
    assertTrue(model.getCurrentRole().isReviewer());
    assertTrue(db.getReviewersForProject(project.getId()).contains(user));

    // setRole replaces the user's role in the project, and a null role removes it, after which
    // getRole gives null.
    db.setRole(user, project, model.getRole(DatabaseRole.ROLE_OPERATOR));
    assertTrue(db.getRole(user, project).isOperator());
    db.setRole(user, project, null);
    assertNull(db.getRole(user, project));
  }

  @Test
  void definitionWithUnitCategoryAndIndexListIsAddedChangedAndDeleted() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    DatabaseCategory category = model.createCategory("Sorption", "Sorption data");
    DatabaseIndexList list = model.addIndexList("Nuclide", DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
    model.addIndex(list, "Cs");
    model.addIndex(list, "Sr");
    // getProperties bundles the full name (first argument) and the category (fourth argument) into
    // the property map; the other arguments are null.
    DatabaseDefinition def = model.createDefinition("Kd", model.createUnit("m3/kg"), Arrays.asList(list),
        DatabaseUtil.getProperties("Distribution coefficient", null, null, category, null, null));
    // The category the definition was created with is read back through the category cache.
    assertEquals(category, db.getCategoryCache().readCategoryForDefinition(def.getId()));

    // The update renames the definition and switches it to a new unit. Its properties carry no
    // category, so the stored category must be cleared, as checked below.
    model.updateDefinition(def, "Kd2", model.createUnit("l/kg"), Arrays.asList(list), DatabaseUtil.getProperties("Changed", null, null, null, null, null));
    // Clearing the caches makes the read below go to the database instead of returning the object
    // just changed.
    db.clearCaches();
    DatabaseDefinition read = db.getDefinitionCache().getById(def.getId());
    assertEquals("Kd2", read.getName());
    assertEquals("Changed", read.getFullName());
    assertEquals("l/kg", read.getUnit().getName());
    assertNull(read.getCategory());
    // The index list comes back with its indices in the order they were added.
    assertEquals(Arrays.asList("Cs", "Sr"), read.getIndexList(0).getIndices().stream().map(DatabaseIndex::getName).collect(Collectors.toList()));

    // The list is still used by the definition, so removing it throws DatabaseException. Once the
    // definition is gone, the same removal goes through.
    assertThrows(DatabaseException.class, () -> model.removeIndexList(list), "the list is in use");
    model.removeDefinition(def);
    db.clearCaches();
    assertNull(db.getDefinitionCache().getById(def.getId()));
    model.removeIndexList(list);
  }

  @Test
  void instanceWithTagsAndAnEntryOfEveryKindOfValueIsStoredAndReadBack() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseIndexList list = model.addIndexList("Layer", DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
    DatabaseIndex top = model.addIndex(list, "Top");
    DatabaseDefinition def = model.createDefinition("Porosity", model.createUnit("-"), Arrays.asList(list), new HashMap<>());
    // The instance is created with no GUID and is later found again by its id.
    DatabaseInstance instance = model.createInstance(def, null, Arrays.asList(model.createTag("wet"), model.createTag("dry")), null);
    DatabaseEntry entry = model.createEntryFor(instance, new DatabaseIndex[] { top });
    // createType adds a value type of class String, so the one entry holds a number, a text,
    // lookup data and a distribution together.
    DatabaseValueType note = DatabaseUtil.createType(model, String.class, "Note", "A remark");

    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, 0.25));
    values.put(note, new DatabaseValue(-1, note, "measured"));
    // A lookup curve with a single point, x 1.0 mapped to y 0.5.
    Map<Double, Double> curve = new HashMap<>();
    curve.put(1.0, 0.5);
    values.put(DatabaseValueType.TYPE_COLLECTION, new DatabaseValue(-1, DatabaseValueType.TYPE_COLLECTION, new DatabaseCollection(curve)));
    // A discrete uniform distribution over three values, stored with the entry and expected back
    // in exactly this text form.
    IDistribution unid = DistributionParser.getInstance().parse("unid(values={0.1,0.2,0.4},inorder=true,pos=1)");
    model.updateEntry(entry, unid, values);

    db.clearCaches();
    DatabaseInstance readInstance = db.getInstanceCache().getById(instance.getId());
    assertEquals(new HashSet<>(Arrays.asList("wet", "dry")), new HashSet<>(DatabaseUtil.getNames(readInstance.getTags())));
    // The index is also taken from the cleared index cache, so the lookup works only with objects
    // read from the database.
    DatabaseEntry read = model.getEntry(readInstance, new DatabaseIndex[] { db.getIndexCache().getById(top.getId()) });
    assertEquals(entry.getId(), read.getId());
    assertEquals(0.25, read.getObject(DatabaseValueType.TYPE_VALUE));
    assertEquals("measured", read.getObject(note));
    DatabaseCollection readCurve = (DatabaseCollection) read.getObject(DatabaseValueType.TYPE_COLLECTION);
    assertEquals(Arrays.asList(1.0), readCurve.getXValues());
    assertEquals(Arrays.asList(0.5), readCurve.getYValues());
    // The distribution keeps its full name, and createDistribution rebuilds one that prints back
    // to the parsed string.
    assertEquals("Discrete uniform", read.getDistribution().getFullName());
    assertEquals("unid(values={0.1,0.2,0.4},inorder=true,pos=1)", DistributionParser.createStringNewStyle(model.createDistribution(read)));
  }

  @Test
  void latestCommentsOfAProjectComeNewestFirst() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseProject project = model.getCurrentProject();
    for (String text : new String[] { "first", "second", "third" })
    {
      // Three comments are added in order: first, second, third.
      model.addComment(project, text);
    }
    // Asking for the latest 2 gives the last two added, newest first.
    List<String> latest = db.getLatestComments(project, 2).stream().map(c -> c.getComment()).collect(Collectors.toList());
    assertEquals(Arrays.asList("third", "second"), latest);
  }

  @Test
  void entryWithADefaultFirstIndexAndAValueSetToNullReadsBackAsStored() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseIndexList layer = model.addIndexList("Layer", DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
    model.addIndex(layer, "Top");
    DatabaseIndexList nuclide = model.addIndexList("Nuclide", DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
    DatabaseIndex cs = model.addIndex(nuclide, "Cs");
    DatabaseDefinition def = model.createDefinition("Kd", model.createUnit("m3/kg"), Arrays.asList(layer, nuclide), new HashMap<>());
    DatabaseInstance instance = model.createInstance(def, null, new ArrayList<>(), null);
    // The first index is left null while the second is Cs. The read below must return null at
    // position 0 and Cs at position 1.
    DatabaseEntry entry = model.createEntryFor(instance, new DatabaseIndex[] { null, cs });
    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, 0.25));
    // As in the in-memory tests, the cast picks the DatabaseDistribution overload of updateEntry.
    model.updateEntry(entry, (DatabaseDistribution) null, values);
    // The second update sets the value to null, and the value read back must be null rather than
    // the earlier 0.25.
    values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, null));
    model.updateEntry(entry, (DatabaseDistribution) null, values);

    db.clearCaches();
    DatabaseEntry read = db.getEntryCache().getById(entry.getId());
    assertNull(read.getIndex(0));
    assertEquals(cs.getId(), read.getIndex(1).getId());
    assertNull(read.getObject(DatabaseValueType.TYPE_VALUE));
  }

  @Test
  void longCategoryNameIsCachedAsStoredAndADefinitionIsFoundByItsWholeName() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    DatabaseCategory category = model.createCategory("Sorption data measured in the laboratory at room temperature", "");
    // A name this long is read back whole, equal to the name held by the created category.
    assertEquals(db.getCategoryCache().read(category.getId()).getName(), category.getName());

    DatabaseDefinition def = model.createDefinition("Kd", model.createUnit("m3/kg"), new ArrayList<>(), new HashMap<>());
    // A definition created with an empty property map has no category.
    assertNull(db.getCategoryCache().readCategoryForDefinition(def.getId()));
    // A definition is found by its whole name with a null index list and true, and comes back as a
    // one-element list of its id.
    assertEquals(Arrays.asList(def.getId()), db.getDefinitionCache().getByNameAndIndexList(model.getCurrentProject(), "Kd", null, true));
  }

  @Test
  void removedCommentReadsAsNoneAndAFinishedSearchClosesItsStatement() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseProject project = model.getCurrentProject();
    DatabaseComment comment = model.addComment(project, "withdrawn");
    // Once the comment is removed, a read by its id after clearing the caches gives null.
    model.removeComment(project, comment);
    db.clearCaches();
    assertNull(db.getCommentCache().getById(comment.getId()));

    model.createCategory("Sorption", "");
    // The project has just one category, so one next exhausts the search. The iterator has then
    // closed its statement s by itself, with no close call.
    AbstractDatabaseIterator<DatabaseCategory> search = db.getCategoryCache().iterateByProject(project.getId());
    search.next();
    assertFalse(search.hasNext());
    assertTrue(search.s.isClosed());
  }

  @Test
  void integerAndBooleanValuesStoredAsNullAreReadBackAsNull() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseEntry entry = newEntry(model);
    // Integer and Boolean value types are created and given null values, as is a property value of
    // an Integer property type.
    DatabaseValue samples = model.addValue(entry, DatabaseUtil.createType(model, Integer.class, "Samples", "Number of samples"), null);
    DatabaseValue checked = model.addValue(entry, DatabaseUtil.createType(model, Boolean.class, "Checked", "Checked by hand"), null);
    DatabasePropertyValue depth = model.createPropertyValue(model.createPropertyType("Depth", Integer.class, "In metres"), null);

    db.clearCaches();
    // The first read goes through the entries of the reloaded instance.
    DatabaseEntry read = db.iterateEntries(db.getInstanceCache().getById(entry.getInstance().getId())).next().get(0);
    assertNull(read.getValue(samples.getValueType()).getValue());
    assertNull(read.getValue(checked.getValueType()).getValue());
    // The caches are cleared again so each value is read by its own id, not taken from the entries
    // just loaded.
    db.clearCaches();
    assertNull(db.getValueCache().getById(samples.getId()).getValue());
    assertNull(db.getValueCache().getById(checked.getId()).getValue());
    assertNull(db.getPropertyValueCache().getById(depth.getId()).getValue());
  }

  @Test
  void propertyValuesOfAnInstanceAreReplacedAndThoseOfItsEntriesReadWithTheEntries() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseEntry entry = newEntry(model);
    DatabaseInstance instance = entry.getInstance();
    DatabasePropertyType site = model.createPropertyType("Site", String.class, "");
    DatabasePropertyType hole = model.createPropertyType("Borehole", String.class, "");
    // Setting the instance's property values a second time replaces the first set, so Borehole
    // must be gone and Site must read Laxemar.
    model.setPropertyValues(instance, new ArrayList<>(Arrays.asList(model.createPropertyValue(site, "Forsmark"), model.createPropertyValue(hole, "KFM01"))));
    model.setPropertyValues(instance, new ArrayList<>(Arrays.asList(model.createPropertyValue(site, "Laxemar"))));
    // The entry gets its own Site value, separate from the instance's.
    model.setPropertyValues(entry, new ArrayList<>(Arrays.asList(model.createPropertyValue(site, "Simpevarp"))));

    db.clearCaches();
    DatabaseInstance read = db.getInstanceCache().getById(instance.getId());
    // The property values are keyed by property type name, and only Site is left.
    assertEquals(Arrays.asList("Site"), new ArrayList<>(read.getPropertyValues().keySet()));
    assertEquals("Laxemar", read.getPropertyValueObject("Site"));
    ClosableIterator<List<DatabaseEntry>> entries = db.iterateEntries(read);
    // The entry's property values are read along with the entry, so the first entry of the first
    // batch already carries Simpevarp.
    assertEquals("Simpevarp", entries.next().get(0).getPropertyValueObject("Site"));
  }

  /** A new entry at index Top of a new instance of a definition over one index list. */
  static DatabaseEntry newEntry(DefaultDatabaseModel model) throws Exception
  {
    // Each caller runs in a new project of its own, so the fixed names Layer, Top and Porosity are
    // created fresh there.
    DatabaseIndexList list = model.addIndexList("Layer", DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
    DatabaseIndex top = model.addIndex(list, "Top");
    DatabaseDefinition def = model.createDefinition("Porosity", model.createUnit("-"), Arrays.asList(list), new HashMap<>());
    return model.createEntryFor(model.createInstance(def, null, new ArrayList<>(), null), new DatabaseIndex[] { top });
  }
}

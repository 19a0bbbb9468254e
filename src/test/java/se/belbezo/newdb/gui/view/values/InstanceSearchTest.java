/*
 * Checks instance search, deletion and the entry table against freshly logged-in database projects
 * and one in-memory workbook model. Searches go through found, which runs iterateInstances with a
 * criteria object capped at 100 hits and collects the definition names. An instance still in draft
 * is deleted outright while an accepted one is kept but marked deleted. The EntrySearchTableModel
 * tests check that a row gets its entry, that the value column holds doubles, that switching to
 * another instance of the same definition sends one table event, and that a new value type keeps
 * the index column; DatabaseInstancePanel is checked for a max hits value with no limit.
 */
package se.belbezo.newdb.gui.view.values;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabasePropertyType;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.InstanceSearchCriteria;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;
import se.belbezo.newdb.domain.sql.ClosableIterator;

/**
 * Job 6: instances are found by tag, text and property, deleted or hidden, and without a hits
 * limit; the entries table fills new entries and follows the shown instance.
 */
class InstanceSearchTest
{
  /**
   * Creates two instances with different definitions, a tag and a property, and checks search by
   * tag, name, no criteria and property values, then what removal does in each usability state.
   */
  @Test
  void instanceIsFoundByTagAndTextAndDeleted() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    DatabaseDefinition depth = model.createDefinition("Depth", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    // getUnit reuses the "m" unit created with the Depth definition.
    DatabaseDefinition rate = model.createDefinition("Rate", model.getUnit("m"), new ArrayList<>(), new HashMap<>());
    DatabaseTag alpha = model.createTag("alpha");
    DatabaseInstance tagged = model.createInstance(depth, GUID.create(), List.of(alpha), null);
    DatabaseInstance accepted = model.createInstance(rate, GUID.create(), new ArrayList<>(), null);
    DatabasePropertyType site = model.createPropertyType("Site", String.class, "Where it was measured");
    // Each instance gets a different Site value, so a property search for both values finds both.
    model.setPropertyValues(tagged, new ArrayList<>(List.of(model.createPropertyValue(site, "Forsmark"))));
    model.setPropertyValues(accepted, new ArrayList<>(List.of(model.createPropertyValue(site, "Laxemar"))));

    // Only the tagged Depth instance carries alpha.
    assertEquals(List.of("Depth"), found(model, new InstanceSearchCriteria().tags(Set.of(alpha))));
    // The lowercase part "dep" of the name is enough to find Depth.
    assertEquals(List.of("Depth"), found(model, new InstanceSearchCriteria().name("dep")));
    // Criteria with nothing set match both instances.
    assertEquals(2, found(model, new InstanceSearchCriteria()).size());
    assertEquals(List.of("Depth", "Rate"), found(model, new InstanceSearchCriteria().property("Site", Set.of("Forsmark", "Laxemar"))));

    // The tagged instance is still a draft, so removal takes it out of the search.
    model.removeInstance(tagged);
    assertEquals(List.of(), found(model, new InstanceSearchCriteria().tags(Set.of(alpha))));

    // An instance past the draft state is hidden (usability Deleted) instead of being deleted.
    model.accept(new DatabaseInstance[] { accepted });
    model.removeInstance(accepted);
    // The caches are emptied so the usability below is read from the database and not from objects
    // held in memory.
    BelbezoDatabase.getDatabase().clearCaches();
    assertTrue(BelbezoDatabase.getDatabase().getInstanceCache().getById(accepted.getId()).getUsabilityType().isDeleted());
  }

  /**
   * Checks that an entry created from a table row's indices marks that row as set and leaves the
   * other rows unset.
   */
  @Test
  void entryMadeForARowFillsThatRow() throws Exception
  {
    // An operator is enough to add index lists, definitions and instances here.
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseIndexList region = model.addIndexList("Region", DatabaseIndexList.IndexListType.NONE, null, null,
        List.of(model.createIndex("North"), model.createIndex("South")));
    DatabaseDefinition depth = model.createDefinition("Depth", model.createUnit("m"), List.of(region), new HashMap<>());
    DatabaseInstance instance = model.createInstance(depth, GUID.create(), new ArrayList<>(), null);
    EntrySearchTableModel table = new EntrySearchTableModel(model);
    table.setInstance(instance);

    // The values panel makes a missing entry from the row's three index slots, as editValue does.
    int south = 2;
    DatabaseIndex[] indices = table.getIndicesAt(south);
    assertEquals("South", indices[0].getName());
    // updateRow puts the new entry back into the row it was made for.
    table.updateRow(model.createEntryFor(instance, indices));
    assertTrue(table.isEntrySet(south));
    assertFalse(table.isEntrySet(1));
  }

  /**
   * Checks that a limit of Integer.MAX_VALUE, set on the panel after a limit of 5, reaches the
   * criteria unchanged.
   */
  @Test
  void emptyMaxHitsFieldSearchesWithoutALimit() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    // The panel is a Swing component, so it is built and used on the event thread.
    DatabaseInstancePanel panel = TestDatabase.onEdt(() -> new DatabaseInstancePanel(model));
    // A limit of 5, then none: no limit is shown as an empty max hits field, which searches
    // without a limit.
    InstanceSearchCriteria criteria = TestDatabase.onEdt(() -> {
      panel.setMaxSearchHits(5);
      panel.setMaxSearchHits(Integer.MAX_VALUE);
      return panel.createSearchCriteria();
    });
    assertEquals(Integer.MAX_VALUE, criteria.getMaxHits());
  }

  /**
   * Runs on an in-memory workbook model with no login: two instances of one Region definition,
   * each with 2.5 at North, shown in turn in the entries table.
   */
  @Test
  void entriesTableFollowsTheShownInstance() throws Exception
  {
    ExcelDatabaseModel book = new ExcelDatabaseModel();
    DatabaseIndexList region = book.addIndexList("Region", DatabaseIndexList.IndexListType.NONE, null, null,
        List.of(book.createIndex("North"), book.createIndex("South")));
    DatabaseDefinition depth = book.createDefinition("Depth", book.createUnit("m"), List.of(region), new HashMap<>());
    DatabaseInstance first = book.createInstance(depth, GUID.create(), new ArrayList<>(), null);
    DatabaseInstance second = book.createInstance(depth, GUID.create(), new ArrayList<>(), null);
    for (DatabaseInstance instance : List.of(first, second))
    {
      Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
      values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, 2.5));
      book.updateEntry(book.createEntryFor(instance, new DatabaseIndex[] { region.getIndexByName("North") }), (DatabaseDistribution) null, values);
    }
    EntrySearchTableModel table = new EntrySearchTableModel(book);
    table.setInstance(first);
    // The value column, after the Region column, holds numbers like the other value type columns.
    assertEquals(Double.class, table.getColumnClass(2));

    // Another instance of the same definition keeps the columns; the table is told of its rows.
    List<TableModelEvent> events = new ArrayList<>();
    // The listener is added after the first instance is shown, so only events from the switch are
    // counted.
    table.addTableModelListener(events::add);
    table.setInstance(second);
    // One event for the switch, as the columns stay the same.
    assertEquals(1, events.size());

    // A new value type keeps the shown instance's Region column.
    book.createValueType("Mean", Double.class, "Mean value");
    // The column names are read on the event thread, after the events the new value type may have
    // queued there.
    assertEquals("Region", TestDatabase.onEdt(() -> table.getColumnName(1)));
  }

  /**
   * Collects the definition name of each matching instance in the order the iterator gives them,
   * up to 100, and closes the iterator once it is used up.
   */
  static List<String> found(DefaultDatabaseModel model, InstanceSearchCriteria criteria) throws Exception
  {
    List<String> names = new ArrayList<>();
    ClosableIterator<DatabaseInstance> i = model.iterateInstances(criteria.maxHits(100));
    while (i.hasNext())
    {
      names.add(i.next().getDefinition().getName());
    }
    i.close();
    return names;
  }
}

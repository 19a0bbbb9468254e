/*
 * Unit tests of the in-memory SimpleDatabaseModel, with no database behind it. Every test builds
 * on the same fixtures: an index list with indices A and B, a definition Kd with unit m3/kg over
 * that list, and the tags wet and dry. The tests check that entries are still found by their index
 * arrays after the instance changes, that objects from another model are refused, that a
 * definition goes away with its last instance, and that searches by tags, by criteria, by GUID and
 * by name work.
 */
package se.belbezo.newdb.domain;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.domain.common.GUID;

class SimpleDatabaseModelTest
{
  /**
   * JUnit Jupiter makes a new instance for each test method, so these fields give every test its
   * own fresh model.
   */
  final SimpleDatabaseModel model = new SimpleDatabaseModel();
  final DatabaseIndexList list = model.addIndexList("Nuclide", DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
  final DatabaseIndex a = model.addIndex(list, "A"), b = model.addIndex(list, "B");
  final DatabaseDefinition def = model.createDefinition("Kd", model.createUnit("m3/kg"), Arrays.asList(list), new HashMap<>());
  final DatabaseTag wet = model.createTag("wet"), dry = model.createTag("dry");

  @Test
  void keepsEntriesOfAnInstanceByIndicesAcrossTagChanges() throws Exception
  {
    DatabaseInstance instance = model.createInstance(def, GUID.create(), Arrays.asList(wet), null);
    DatabaseEntry entryA = model.createEntryFor(instance, new DatabaseIndex[] { a });
    // An index array holding null makes a second entry beside the one for A, so the instance has
    // two entries.
    DatabaseEntry defaults = model.createEntryFor(instance, new DatabaseIndex[] { null });
    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, 2.5));
    // The cast picks the overload that takes a DatabaseDistribution; a bare null would also match
    // the IDistribution overload and would not compile.
    model.updateEntry(entryA, (DatabaseDistribution) null, values);

    // the tags take part in the instance's hash code
    model.updateInstance(instance, Arrays.asList(wet, dry), null);

    // The same entry objects come back after the tag change, and B, which has no entry, gives
    // null.
    assertSame(entryA, model.getEntry(instance, new DatabaseIndex[] { a }));
    assertSame(defaults, model.getEntry(instance, new DatabaseIndex[] { null }));
    assertNull(model.getEntry(instance, new DatabaseIndex[] { b }));
    assertEquals(2.5, model.getEntry(instance, new DatabaseIndex[] { a }).getObject(DatabaseValueType.TYPE_VALUE));
    // The first batch from iterateEntries holds both entries. Only TYPE_VALUE was ever set, so it
    // is the only value type listed.
    assertEquals(2, model.iterateEntries(instance).next().size());
    assertEquals(Arrays.asList(DatabaseValueType.TYPE_VALUE), model.getValueTypes(instance));
  }

  @Test
  void refusesObjectsOfAnotherModelAndDropsADefinitionWithItsLastInstance() throws Exception
  {
    SimpleDatabaseModel other = new SimpleDatabaseModel();
    DatabaseDefinition foreign = other.createDefinition("Kd", other.createUnit("m3/kg"), null, new HashMap<>());
    // A definition or a tag made by another SimpleDatabaseModel makes createInstance throw
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> model.createInstance(foreign, GUID.create(), null, null));
    assertThrows(IllegalArgumentException.class, () -> model.createInstance(def, GUID.create(), Arrays.asList(other.createTag("wet")), null));

    DatabaseInstance first = model.createInstance(def, GUID.create(), null, null);
    DatabaseInstance second = model.createInstance(def, GUID.create(), null, null);
    // Removing one of two instances keeps Kd; removing the last one also drops the definition, so
    // the name lookup gives null.
    model.removeInstance(first);
    assertSame(def, model.getDefinition("Kd"));
    model.removeInstance(second);
    assertNull(model.getDefinition("Kd"));
  }

  @Test
  void findsInstancesByTagsStrictlyOrByAnyTagAndBySearchCriteria() throws Exception
  {
    DatabaseInstance both = model.createInstance(def, GUID.create(), Arrays.asList(wet, dry), null);
    DatabaseInstance onlyWet = model.createInstance(def, GUID.create(), Arrays.asList(wet), null);
    model.createInstance(def, GUID.create(), null, null);

    // With strict set to true an instance needs every listed tag, so only both matches. With
    // false, any one tag is enough, and the result follows creation order, not the order of the
    // tag names. An empty tag list gives all three instances when strict and none otherwise.
    assertEquals(Arrays.asList(both), model.getInstances(def, Arrays.asList("wet", "dry"), true));
    assertEquals(Arrays.asList(both, onlyWet), model.getInstances(def, Arrays.asList("dry", "wet"), false));
    assertEquals(3, model.getInstances(def, Collections.<String> emptyList(), true).size());
    assertEquals(0, model.getInstances(def, Collections.<String> emptyList(), false).size());

    // The name text K together with the tag dry narrows the result to the instance with both tags;
    // the name text X finds nothing.
    InstanceSearchCriteria criteria = new InstanceSearchCriteria().name("K").tags(new HashSet<>(Arrays.asList(dry)));
    List<DatabaseInstance> found = new ArrayList<>();
    model.iterateInstances(criteria).forEachRemaining(found::add);
    assertEquals(Arrays.asList(both), found);
    model.iterateInstances(new InstanceSearchCriteria().name("X")).forEachRemaining(i -> fail("found " + i));
  }

  @Test
  void findsByAnEqualGuidAndByNameAndUpdatesADefinitionWithoutDependencies() throws Exception
  {
    GUID guid = GUID.create();
    // The lookup below uses a new GUID object made from the text, so it has to find the instance
    // by an equal GUID, not by the same object.
    DatabaseInstance instance = model.createInstance(def, guid, null, null);
    // as when the GUID is read back from a stored text
    assertSame(instance, model.getInstance(GUID.create(guid.toString())));

    // A definition with no index lists is renamed in place: the same object carries the new name.
    DatabaseDefinition plain = model.createDefinition("Depth", def.getUnit(), null, new HashMap<>());
    model.updateDefinition(plain, "Depth2", def.getUnit(), null, new HashMap<>());
    assertEquals("Depth2", plain.getName());

    // the undefined-number constants by their display names
    assertEquals(DatabaseUndefinedTypes.POSITIVE_INFINITY, DatabaseUndefinedTypes.getByName("Positive infinity"));
  }
}

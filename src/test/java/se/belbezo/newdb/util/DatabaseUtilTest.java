/*
 * Tests DatabaseUtil: building distributions from DistributionParser metadata, writing an entry's
 * distribution as a string, walking index combinations with defaults, sorting instances by their
 * tags, and mixing an instance's default entry into another entry. The last test builds its data
 * through SimpleDatabaseModel; the others build domain objects directly.
 */
package se.belbezo.newdb.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.SimpleDatabaseModel;

class DatabaseUtilTest
{
  static DatabaseDistribution distribution(String key)
  {
    return DatabaseUtil.createDistribution(DistributionParser.getInstance().getMetadata(key));
  }

  @Test
  void distributionsAreNamedByTheirParametersAndShareTheTruncationArguments()
  {
    assertEquals("Normal(mu,sigma)", distribution("norm").getName().getName());
    DatabaseDistribution unif = distribution("unif");
    // A second call with the same key returns the same object.
    assertSame(unif, distribution("unif"));
    List<String> symbols = new ArrayList<>();
    unif.getArguments().forEach(arg -> symbols.add(arg.getSymbol()));
    assertEquals(Arrays.asList("min", "max", "trmin", "trmax"), symbols);
    // The truncation arguments at places 2 and 3 are one shared object across distributions.
    assertSame(unif.getArguments().get(2), distribution("norm").getArguments().get(2));
    assertSame(unif.getArguments().get(3), DatabaseUtil.getDistributionArgument(unif.getArguments().get(3).getName()));
  }

  @Test
  void distributionStringWritesSetValuesListsAndAskedForStatistics()
  {
    DatabaseDistribution unid = distribution("unid");
    DatabaseEntry entry = new DatabaseEntry(null, new DatabaseIndex[0]);
    entry.setDistribution(unid);
    entry.setValue(unid.getArguments().get(0), new DatabaseCollection(new double[] { 1, 2.5 }));
    entry.setValue(unid.getArguments().get(2), 2);
    // Set arguments appear as symbol=value, a collection's values in braces; the others appear as
    // their bare symbol.
    assertEquals("unid(values={1.0,2.5},inorder,pos=2,trmin,trmax)", DatabaseUtil.createDistributionString(entry));

    // unset arguments may be taken from the entry's statistics of the same name
    DatabaseEntry uniform = new DatabaseEntry(null, new DatabaseIndex[0]);
    uniform.setDistribution(distribution("unif"));
    uniform.setValue(DatabaseValueType.TYPE_MIN_VALUE, 1.0);
    uniform.setValue(DatabaseValueType.TYPE_MAX_VALUE, 4.0);
    Map<String, Boolean> use = Collections.singletonMap("Min", true);
    // Only "Min" is asked for, so min takes TYPE_MIN_VALUE (1.0) while max stays bare although
    // TYPE_MAX_VALUE is 4.0.
    assertEquals("unif(min=1.0,max,trmin,trmax)", DatabaseUtil.createDistributionString(uniform, use));
  }

  @Test
  void iteratesIndicesWithDefaultsAndListsEveryDefaultCombination()
  {
    DatabaseIndexList ab = DatabaseListIteratorTest.list("a", "b"), xyz = DatabaseListIteratorTest.list("x", "y", "z");
    DatabaseDefinition def = new DatabaseDefinition(1, "d", null, Arrays.asList(ab, xyz), new HashMap<>(), null);
    int n = 0;
    for (Iterator<DatabaseIndex[]> i = DatabaseUtil.iterateIndices(def, true); i.hasNext(); i.next())
    {
      n++;
    }
    // Each list gains a null default index: (2+1)*(3+1) = 12 combinations.
    assertEquals(12, n);
    DatabaseDefinition scalar = new DatabaseDefinition(2, "s", null, null, new HashMap<>(), null);
    // A definition without index lists still gives one combination, the empty array.
    assertEquals(0, DatabaseUtil.iterateIndices(scalar, true).next().length);

    DatabaseIndex a = ab.getIndices().get(0), x = xyz.getIndices().get(0), c = new DatabaseIndex(9, "c", null, null);
    // Each default combination nulls out at least one of the given indices: 2^2 - 1 = 3 for two.
    assertArrayEquals(new DatabaseIndex[][] { { null, x }, { a, null }, { null, null } },
        DatabaseUtil.getDefaultIndices(Arrays.asList(a, x)));
    DatabaseIndex[][] three = DatabaseUtil.getDefaultIndices(Arrays.asList(a, x, c));
    // For three indices 2^3 - 1 = 7; the first is all null and the sixth nulls only the middle
    // one.
    assertEquals(7, three.length);
    assertArrayEquals(new DatabaseIndex[3], three[0]);
    assertArrayEquals(new DatabaseIndex[] { a, null, c }, three[5]);
  }

  @Test
  void sortsInstancesSoThatTheClosestTagsComeLast()
  {
    DatabaseTag a = new DatabaseTag(1, null, "a"), b = new DatabaseTag(2, null, "b"), c = new DatabaseTag(3, null, "c");
    DatabaseInstance none = new DatabaseInstance(1, null, new ArrayList<>());
    DatabaseInstance same = new DatabaseInstance(2, null, Arrays.asList(b, a));
    DatabaseInstance other = new DatabaseInstance(3, null, Arrays.asList(a, c, new DatabaseTag(4, null, "d")));
    List<DatabaseInstance> instances = new ArrayList<>(Arrays.asList(same, none, other));
    DatabaseUtil.sort(instances, new DatabaseInstance(0, null, Arrays.asList(a, b)));
    // "same" holds both tags of the reference instance and so comes last; "none" holds none of
    // them and comes first.
    assertEquals(Arrays.asList(none, other, same), instances);
  }

  @Test
  void mixesTheDefaultEntriesIntoUnsetValues() throws Exception
  {
    SimpleDatabaseModel model = new SimpleDatabaseModel();
    DatabaseIndexList list = model.addIndexList("L", DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
    DatabaseIndex a = model.addIndex(list, "A");
    DatabaseDefinition def = model.createDefinition("d", model.createUnit("-"), Arrays.asList(list), new HashMap<>());
    DatabaseInstance instance = model.createInstance(def, GUID.create(), null, null);
    // The entry with a null index is the instance's default entry.
    DatabaseEntry defaults = model.createEntryFor(instance, new DatabaseIndex[] { null });
    DatabaseEntry entry = model.createEntryFor(instance, new DatabaseIndex[] { a });
    model.updateEntry(defaults, distribution("norm"), values(5.0, 1.0, new double[] { 1, 2 }));
    // No distribution and no value, a min of 3.0 and an empty collection: the gaps the defaults
    // should fill.
    model.updateEntry(entry, (DatabaseDistribution) null, values(null, 3.0, new double[0]));

    DatabaseEntry mixed = DatabaseUtil.mixWithDefaults(model, entry);
    assertEquals(5.0, mixed.getObject(DatabaseValueType.TYPE_VALUE));
    // The entry's own min stays; only unset values come from the defaults.
    assertEquals(3.0, mixed.getObject(DatabaseValueType.TYPE_MIN_VALUE));
    // The empty collection counts as unset and is replaced by the default's two points.
    assertEquals(2, ((DatabaseCollection) mixed.getObject(DatabaseValueType.TYPE_COLLECTION)).getXValues().size());
    assertSame(defaults.getDistribution(), mixed.getDistribution());
    // Mixing gives a new entry and leaves the original without a value.
    assertNull(entry.getObject(DatabaseValueType.TYPE_VALUE));
  }

  /**
   * The value is left out when null, but the min is always put, even when it is null; -1 is passed
   * as the id of each value.
   */
  static Map<DatabaseValueType, DatabaseValue> values(Double value, Double min, double[] collection)
  {
    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    if (value != null)
    {
      values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, value));
    }
    values.put(DatabaseValueType.TYPE_MIN_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_MIN_VALUE, min));
    values.put(DatabaseValueType.TYPE_COLLECTION, new DatabaseValue(-1, DatabaseValueType.TYPE_COLLECTION, new DatabaseCollection(collection)));
    return values;
  }
}

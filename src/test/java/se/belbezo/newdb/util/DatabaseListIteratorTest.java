/*
 * Tests DatabaseListIterator, which walks every combination of one index from each of several
 * index lists, and its static getOffset, which maps a combination back to its position in that
 * walk. The list helper builds the index lists that DatabaseUtilTest reuses.
 */
package se.belbezo.newdb.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseIndexList.IndexListType;

class DatabaseListIteratorTest
{
  static DatabaseIndexList list(String... names)
  {
    List<DatabaseIndex> indices = new ArrayList<>();
    for (String name : names)
    {
      // The name's hash code stands in as the index id.
      indices.add(new DatabaseIndex(name.hashCode(), name, null, null));
    }
    return new DatabaseIndexList(names.length, "L" + names.length, IndexListType.NONE, null, null, null, indices);
  }

  @Test
  void walksEveryCombinationFirstListFastestAndFindsItsOffsetBack()
  {
    DatabaseIndexList ab = list("a", "b"), xyz = list("x", "y", "z");
    DatabaseListIterator i = new DatabaseListIterator(Arrays.asList(ab, xyz), false);
    List<String> seen = new ArrayList<>();
    List<DatabaseIndex[]> arrays = new ArrayList<>();
    while (i.hasNext())
    {
      DatabaseIndex[] c = i.next();
      arrays.add(c);
      seen.add(c[0] + "" + c[1]);
      @SuppressWarnings("unchecked")
      List<?>[] lists = new List[] { ab.getIndices(), xyz.getIndices() };
      // The offset is i + 2*j for index i of ab and index j of xyz, e.g. "by" gives 1 + 2*1 = 3.
      assertEquals(seen.size() - 1, DatabaseListIterator.getOffset(c, lists));
    }
    assertEquals(Arrays.asList("ax", "bx", "ay", "by", "az", "bz"), seen);
    // arrays handed out earlier keep their values
    assertEquals("a", arrays.get(0)[0].getName());
  }

  @Test
  void defaultIndexComesFirstAndAnEmptyListGivesNothing()
  {
    DatabaseListIterator i = new DatabaseListIterator(Arrays.asList(list("a", "b")), true);
    // With defaults on, a null index is added before the list's two indices, giving 3 steps.
    assertEquals(3, i.getSize());
    assertNull(i.next()[0]);
    assertEquals("a", i.next()[0].getName());

    // An empty list makes the product of the list sizes zero, so there is no combination at all.
    assertFalse(new DatabaseListIterator(Arrays.asList(list("a"), list()), false).hasNext());
  }
}

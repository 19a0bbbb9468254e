/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection helpers that take null for an empty collection.
 */
public final class CollectionUtil
{
  private CollectionUtil()
  {
  }

  public static boolean isEmpty(Collection<?> c)
  {
    return c == null || c.isEmpty();
  }

  public static boolean isEmpty(Map<?, ?> m)
  {
    return m == null || m.isEmpty();
  }

  /**
   * @return 0 for null
   */
  public static int size(Collection<?> c)
  {
    return c == null ? 0 : c.size();
  }

  /**
   * @return the first element in iteration order, or null when there is none
   */
  public static <T> T getFirst(Collection<T> c)
  {
    if (c == null)
    {
      return null;
    }
    Iterator<T> i = c.iterator();
    return i.hasNext() ? i.next() : null;
  }

  /**
   * Puts the value in the map, making the map (keeping the order of insertion) when it is null.
   * 
   * @return the map the value was put in
   */
  public static <K, V> Map<K, V> lazyPut(Map<K, V> map, K key, V value)
  {
    if (map == null)
    {
      map = new LinkedHashMap<K, V>();
    }
    map.put(key, value);
    return map;
  }

  /**
   * @return a new, changeable list of the values
   */
  public static List<Double> asList(double[] values)
  {
    List<Double> list = new ArrayList<Double>(values.length);
    for (double v : values)
    {
      list.add(v);
    }
    return list;
  }
}

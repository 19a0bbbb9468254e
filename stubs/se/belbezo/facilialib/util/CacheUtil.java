/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers for caches kept in maps.
 */
public final class CacheUtil
{
  private CacheUtil()
  {
  }

  /**
   * Adds the value to the list the map holds for the key, making the list when there is none.
   */
  public static <K, V> void addToListCache(K key, V value, Map<K, List<V>> cache)
  {
    List<V> list = cache.get(key);
    if (list == null)
    {
      list = new ArrayList<V>();
      cache.put(key, list);
    }
    list.add(value);
  }
}

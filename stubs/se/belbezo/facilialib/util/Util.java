/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.util;

/**
 * General helpers.
 */
public final class Util
{
  private Util()
  {
  }

  /**
   * @return true when both are null or a equals b
   */
  public static boolean safeEquals(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }
}

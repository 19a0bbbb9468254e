/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.util;

import java.util.Collection;

/**
 * Array helpers.
 */
public final class ArrayUtil
{
  private ArrayUtil()
  {
  }

  /**
   * @return true for null or an array of length 0
   */
  public static boolean isEmpty(Object[] array)
  {
    return array == null || array.length == 0;
  }

  /**
   * @return the numbers in iteration order; null for null
   */
  public static double[] toDoubleArray(Collection<? extends Number> values)
  {
    if (values == null)
    {
      return null;
    }
    double[] array = new double[values.size()];
    int i = 0;
    for (Number n : values)
    {
      array[i++] = n.doubleValue();
    }
    return array;
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.valuecontainer;

import java.util.Arrays;

/**
 * A container of values addressed by indices. Only its key type is used by the callers.
 */
public class DefaultValueContainer
{
  /**
   * The key of one value: a combination of indices. Two keys are equal when their indices are
   * equal, position by position; trailing nulls (unused dimensions) don't count, so [a] and
   * [a, null, null] are the same key.
   */
  public static class IndexKey
  {
    private Object[] indices;

    public IndexKey(Object... indices)
    {
      this.indices = indices;
    }

    /**
     * Points this key at other indices (the array is kept, not copied), so one key can be reused
     * for lookups; returns this key.
     */
    public IndexKey setIndices(Object... indices)
    {
      this.indices = indices;
      return this;
    }

    @Override
    public int hashCode()
    {
      return Arrays.hashCode(Arrays.copyOf(indices, used(indices)));
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (!(obj instanceof IndexKey))
        return false;
      Object[] other = ((IndexKey) obj).indices;
      int n = used(indices);
      return n == used(other) && Arrays.equals(indices, 0, n, other, 0, n);
    }

    /** The number of indices up to the last one that is not null. */
    private static int used(Object[] indices)
    {
      int n = indices.length;
      while (n > 0 && indices[n - 1] == null)
        n--;
      return n;
    }

    @Override
    public String toString()
    {
      return Arrays.toString(indices);
    }
  }
}

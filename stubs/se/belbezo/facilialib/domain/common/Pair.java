/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

/**
 * A source object and the target it is matched with.
 */
public class Pair<T>
{
  public final T source;
  public final T target;

  public Pair(T source, T target)
  {
    this.source = source;
    this.target = target;
  }

  public T getTarget()
  {
    return target;
  }

  @Override
  public String toString()
  {
    return source + " -> " + target;
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

/**
 * An object that has a name and can be ordered among its kind.
 */
public interface INamedObject<T> extends Comparable<T>
{
  String getName();
}

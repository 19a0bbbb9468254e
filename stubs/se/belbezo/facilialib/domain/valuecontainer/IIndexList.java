/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.valuecontainer;

/**
 * An index list that values of a container depend on. The callers use it as a property type
 * only.
 */
public interface IIndexList
{
}

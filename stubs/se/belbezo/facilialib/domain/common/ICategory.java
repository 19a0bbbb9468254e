/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

/**
 * A category that definitions are filed under. Its string form is its name.
 */
public interface ICategory
{
}

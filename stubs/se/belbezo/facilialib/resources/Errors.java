/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.resources;

/**
 * Texts of common validation errors. Texts with %s are meant for String.format.
 */
public final class Errors
{
  public static final String NAME_EMPTY = "The name is empty";
  /** %s: the name or id that is taken. */
  public static final String ID_X_EXISTS = "%s already exists";

  private Errors()
  {
  }
}

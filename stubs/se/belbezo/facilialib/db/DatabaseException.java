/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.db;

/**
 * A failure while reading or writing the database; the cause is kept.
 */
public class DatabaseException extends Exception
{
  private static final long serialVersionUID = 1L;

  public DatabaseException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * The message is built with String.format from the pattern and its arguments.
   */
  public DatabaseException(Throwable cause, String pattern, Object... args)
  {
    super(String.format(pattern, args), cause);
  }
}

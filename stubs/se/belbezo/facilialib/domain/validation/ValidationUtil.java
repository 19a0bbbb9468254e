/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.validation;

/**
 * Shortcuts for building validation results.
 */
public class ValidationUtil
{
  private ValidationUtil()
  {
  }

  /**
   * A result holding one error about the given object.
   *
   * @param subject what the error is about (not part of the text)
   */
  public static ValidationResult createError(Object subject, String text)
  {
    ValidationResult result = new ValidationResult();
    result.addError(text);
    return result;
  }
}

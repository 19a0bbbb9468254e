/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.validation;

/**
 * One validation message: a text and its severity.
 */
public class SimpleValidationMessage
{
  private final String text;
  private final Severity severity;

  public SimpleValidationMessage(String text, Severity severity)
  {
    this.text = text;
    this.severity = severity;
  }

  public Severity getSeverity()
  {
    return severity;
  }

  /** The text as shown to the user. */
  public String formattedText()
  {
    return text;
  }

  @Override
  public String toString()
  {
    return severity + ": " + text;
  }
}

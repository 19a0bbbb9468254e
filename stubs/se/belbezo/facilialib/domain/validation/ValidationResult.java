/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages found by a validation, in the order they were added. An empty result means the
 * validated thing is fine.
 */
public class ValidationResult
{
  /** A result without messages; it cannot be added to. */
  public static final ValidationResult EMPTY = new ValidationResult(false);

  private final List<SimpleValidationMessage> messages = new ArrayList<SimpleValidationMessage>();
  private final boolean modifiable;

  public ValidationResult()
  {
    this(true);
  }

  private ValidationResult(boolean modifiable)
  {
    this.modifiable = modifiable;
  }

  public void add(SimpleValidationMessage message)
  {
    if (!modifiable)
      throw new UnsupportedOperationException("The empty validation result cannot be changed");
    messages.add(message);
  }

  public void addError(String text)
  {
    add(new SimpleValidationMessage(text, Severity.ERROR));
  }

  public void addWarning(String text)
  {
    add(new SimpleValidationMessage(text, Severity.WARNING));
  }

  public SimpleValidationMessage get(int index)
  {
    return messages.get(index);
  }

  public int size()
  {
    return messages.size();
  }

  public boolean isEmpty()
  {
    return messages.isEmpty();
  }

  public boolean hasErrors()
  {
    return getSeverity() == Severity.ERROR;
  }

  /** The highest severity of the messages; OK when there are none. */
  public Severity getSeverity()
  {
    Severity max = Severity.OK;
    for (SimpleValidationMessage m : messages)
    {
      if (m.getSeverity() != null && m.getSeverity().compareTo(max) > 0)
        max = m.getSeverity();
    }
    return max;
  }

  /** The texts of all messages, one a line. */
  public String getMessagesText()
  {
    StringBuilder b = new StringBuilder();
    for (SimpleValidationMessage m : messages)
    {
      if (b.length() > 0)
        b.append('\n');
      b.append(m.formattedText());
    }
    return b.toString();
  }

  @Override
  public String toString()
  {
    return getMessagesText();
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field for a whole number between a least and a greatest value: edits that would leave
 * anything else than digits, or a number out of the bounds, are refused. It may be empty.
 */
public class BoundedIntegerTextField extends JTextField
{
  private final int min;
  private final int max;

  public BoundedIntegerTextField(int min, int max)
  {
    super(6);
    this.min = min;
    this.max = max;
    ((AbstractDocument) getDocument()).setDocumentFilter(new BoundsFilter());
  }

  /** The number typed, or null when the field is empty. */
  public Integer getValue()
  {
    String text = getText().trim();
    if (text.isEmpty())
      return null;
    try
    {
      return Math.max(min, Math.min(max, Integer.parseInt(text)));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /** Shows the number, or empties the field for null. */
  public void setValue(Integer value)
  {
    setText(value != null ? String.valueOf(Math.max(min, Math.min(max, value))) : "");
  }

  private boolean accepts(String text)
  {
    if (text.isEmpty() || (min < 0 && text.equals("-")))
      return true;
    try
    {
      long value = Long.parseLong(text);
      return value <= max && (value >= min || value >= 0 && String.valueOf(value).length() < String.valueOf(min).length());
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  private class BoundsFilter extends DocumentFilter
  {
    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
    {
      replace(fb, offset, 0, string, attr);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
    {
      replace(fb, offset, length, "", null);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
    {
      String old = fb.getDocument().getText(0, fb.getDocument().getLength());
      String result = old.substring(0, offset) + (text != null ? text : "") + old.substring(offset + length);
      if (accepts(result))
        fb.replace(offset, length, text, attrs);
    }
  }
}

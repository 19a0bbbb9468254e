/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Text helpers.
 */
public final class StringUtil
{
  private StringUtil()
  {
  }

  /**
   * @return true for null, an empty text, and an empty collection, map or array
   */
  public static boolean isEmpty(Object o)
  {
    if (o == null)
    {
      return true;
    }
    if (o instanceof CharSequence)
    {
      return ((CharSequence) o).length() == 0;
    }
    if (o instanceof Collection)
    {
      return ((Collection<?>) o).isEmpty();
    }
    if (o instanceof Map)
    {
      return ((Map<?, ?>) o).isEmpty();
    }
    if (o.getClass().isArray())
    {
      return Array.getLength(o) == 0;
    }
    return false;
  }

  /**
   * The elements of a collection or an array separated by ", " (so "1, 2, 3" for ids, which
   * also fits an SQL IN list); any other object as its own text; null as "".
   */
  public static String toString(Object o)
  {
    if (o == null)
    {
      return "";
    }
    if (o instanceof Collection)
    {
      StringBuilder text = new StringBuilder();
      for (Object element : (Collection<?>) o)
      {
        if (text.length() > 0)
        {
          text.append(", ");
        }
        text.append(element);
      }
      return text.toString();
    }
    if (o.getClass().isArray())
    {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < Array.getLength(o); i++)
      {
        if (i > 0)
        {
          text.append(", ");
        }
        text.append(Array.get(o, i));
      }
      return text.toString();
    }
    return o.toString();
  }

  /**
   * Splits a text like "a, b,c" into its trimmed, non-empty parts ("a", "b", "c"); the reverse
   * of {@link #toString(Object)} for a collection.
   */
  public static List<String> parseList(String text)
  {
    List<String> list = new ArrayList<String>();
    if (text != null)
    {
      for (String part : text.split(","))
      {
        String s = part.trim();
        if (s.length() > 0)
        {
          list.add(s);
        }
      }
    }
    return list;
  }

  /**
   * Reads numbers separated by commas, semicolons or white space, optionally within brackets:
   * "1.0, 2.5, 3" or "[1 2 3]". Null or an empty text gives an empty array.
   * 
   * @throws NumberFormatException when a part is not a number
   */
  public static double[] parseDoubleArray(String text)
  {
    if (text == null)
    {
      return new double[0];
    }
    String s = text.trim();
    if (s.startsWith("[") || s.startsWith("{") || s.startsWith("("))
    {
      s = s.substring(1);
    }
    if (s.endsWith("]") || s.endsWith("}") || s.endsWith(")"))
    {
      s = s.substring(0, s.length() - 1);
    }
    s = s.trim();
    if (s.length() == 0)
    {
      return new double[0];
    }
    String[] parts = s.split("[,;\\s]+");
    double[] values = new double[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      values[i] = Double.parseDouble(parts[i]);
    }
    return values;
  }

  /**
   * @return true for a-z and A-Z only
   */
  public static boolean isEnglishLetter(char c)
  {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  /**
   * @return true for the digits 0-9
   */
  public static boolean isNumber(char c)
  {
    return c >= '0' && c <= '9';
  }

  /**
   * The text between the first {@code start} and the {@code end} that follows it; to the end of
   * the text when no {@code end} follows. For example substring("jdbc:sqlserver://host:1433;x",
   * "jdbc:sqlserver://", ";") gives "host:1433".
   * 
   * @return null when the text is null or {@code start} is not found
   */
  public static String substring(String text, String start, String end)
  {
    if (text == null)
    {
      return null;
    }
    int from = text.indexOf(start);
    if (from == -1)
    {
      return null;
    }
    from += start.length();
    int to = text.indexOf(end, from);
    return to == -1 ? text.substring(from) : text.substring(from, to);
  }

  public static String getLineSeparator()
  {
    return System.lineSeparator();
  }
}

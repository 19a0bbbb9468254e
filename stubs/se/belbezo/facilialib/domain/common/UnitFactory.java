/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out units by name; the same name always gives the same unit. In a unit name an exponent
 * is written after '^' (e.g. "m^3", "kg m^-3"), and shown as a superscript in HTML.
 */
public class UnitFactory
{
  private static final Map<String, IUnit> UNITS = new HashMap<String, IUnit>();

  private UnitFactory()
  {
  }

  /** The unit with this name (the empty name stands for no unit); null for a null name. */
  public static IUnit getUnit(String name)
  {
    if (name == null)
      return null;
    synchronized (UNITS)
    {
      IUnit unit = UNITS.get(name);
      if (unit == null)
      {
        unit = new DefaultUnit(name);
        UNITS.put(name, unit);
      }
      return unit;
    }
  }

  /**
   * The unit name as HTML: "m^3/s" gives "m&lt;sup&gt;3&lt;/sup&gt;/s".
   *
   * @param htmlTags whether the result is wrapped in &lt;html&gt; tags
   */
  public static String createHTML(String name, boolean htmlTags)
  {
    StringBuilder b = new StringBuilder();
    if (htmlTags)
      b.append("<html>");
    if (name != null)
    {
      int i = 0;
      while (i < name.length())
      {
        char c = name.charAt(i);
        if (c == '^')
        {
          int end = i + 1;
          if (end < name.length() && (name.charAt(end) == '-' || name.charAt(end) == '+'))
            ++end;
          while (end < name.length() && isExponentChar(name.charAt(end)))
            ++end;
          b.append("<sup>").append(escape(name.substring(i + 1, end))).append("</sup>");
          i = end;
        }
        else
        {
          b.append(escape(String.valueOf(c)));
          ++i;
        }
      }
    }
    if (htmlTags)
      b.append("</html>");
    return b.toString();
  }

  private static boolean isExponentChar(char c)
  {
    return Character.isLetterOrDigit(c) || c == '.';
  }

  private static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static class DefaultUnit implements IUnit, Serializable
  {
    private static final long serialVersionUID = 1L;

    private final String name;

    DefaultUnit(String name)
    {
      this.name = name;
    }

    public String toHTML(boolean htmlTags)
    {
      return createHTML(name, htmlTags);
    }

    @Override
    public String toString()
    {
      return name;
    }

    @Override
    public int hashCode()
    {
      return name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj instanceof DefaultUnit && name.equals(((DefaultUnit) obj).name);
    }
  }
}

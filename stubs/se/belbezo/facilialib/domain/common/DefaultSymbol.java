/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * A symbol made of a base text, an optional subscript and an optional superscript. Its plain
 * form is "base_sub^sup" (e.g. "T_air", "x_i^2"), its HTML form "T&lt;sub&gt;air&lt;/sub&gt;".
 */
public class DefaultSymbol implements ISymbol, Serializable
{
  private static final long serialVersionUID = 1L;

  private final String base;
  private final String subscript;
  private final String superscript;

  private DefaultSymbol(String base, String subscript, String superscript)
  {
    this.base = base;
    this.subscript = subscript;
    this.superscript = superscript;
  }

  /**
   * Makes a symbol from a name or plain form: "T_air" gives T with subscript air, "x^2" gives x
   * with superscript 2. Text holding HTML tags is read as HTML. Returns null for empty text.
   */
  public static ISymbol createSymbol(String text)
  {
    if (text == null || text.trim().isEmpty())
      return null;
    String s = text.trim();
    if (s.indexOf('<') != -1)
      return parseHTML(s);
    int first = indexOfMark(s, 1);
    if (first == -1)
      return new DefaultSymbol(s, null, null);
    String base = s.substring(0, first);
    String sub = null, sup = null;
    int i = first;
    while (i != -1 && i < s.length())
    {
      char mark = s.charAt(i);
      int next = indexOfMark(s, i + 1);
      String part = s.substring(i + 1, next == -1 ? s.length() : next);
      if (mark == '_')
        sub = sub == null ? part : sub + part;
      else
        sup = sup == null ? part : sup + part;
      i = next;
    }
    return new DefaultSymbol(base, emptyToNull(sub), emptyToNull(sup));
  }

  /**
   * Reads the HTML form written by toHTML, with or without &lt;html&gt; tags. Text outside
   * &lt;sub&gt; and &lt;sup&gt; makes the base; other tags are dropped. Returns null for empty
   * text.
   */
  public static ISymbol parseHTML(String html)
  {
    if (html == null || html.trim().isEmpty())
      return null;
    StringBuilder base = new StringBuilder();
    StringBuilder sub = new StringBuilder();
    StringBuilder sup = new StringBuilder();
    StringBuilder target = base;
    int i = 0;
    while (i < html.length())
    {
      char c = html.charAt(i);
      if (c == '<')
      {
        int end = html.indexOf('>', i);
        if (end == -1)
        {
          target.append(html.substring(i));
          break;
        }
        String tag = html.substring(i + 1, end).trim().toLowerCase();
        if (tag.equals("sub"))
          target = sub;
        else if (tag.equals("sup"))
          target = sup;
        else if (tag.equals("/sub") || tag.equals("/sup"))
          target = base;
        i = end + 1;
      }
      else
      {
        target.append(c);
        ++i;
      }
    }
    String b = unescape(base.toString()).trim();
    String s = emptyToNull(unescape(sub.toString()).trim());
    String p = emptyToNull(unescape(sup.toString()).trim());
    if (b.isEmpty() && s == null && p == null)
      return null;
    return new DefaultSymbol(b, s, p);
  }

  public String toHTML(boolean htmlTags)
  {
    StringBuilder b = new StringBuilder();
    if (htmlTags)
      b.append("<html>");
    b.append(escape(base));
    if (subscript != null)
      b.append("<sub>").append(escape(subscript)).append("</sub>");
    if (superscript != null)
      b.append("<sup>").append(escape(superscript)).append("</sup>");
    if (htmlTags)
      b.append("</html>");
    return b.toString();
  }

  @Override
  public String toString()
  {
    return base + (subscript != null ? "_" + subscript : "") + (superscript != null ? "^" + superscript : "");
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(base, subscript, superscript);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof DefaultSymbol))
      return false;
    DefaultSymbol o = (DefaultSymbol) obj;
    return base.equals(o.base) && Objects.equals(subscript, o.subscript) && Objects.equals(superscript, o.superscript);
  }

  private static int indexOfMark(String s, int from)
  {
    for (int i = from; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c == '_' || c == '^')
        return i;
    }
    return -1;
  }

  private static String emptyToNull(String s)
  {
    return s == null || s.isEmpty() ? null : s;
  }

  private static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static String unescape(String s)
  {
    return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
      .replace("&amp;", "&");
  }
}

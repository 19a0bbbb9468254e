/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

/**
 * A mathematical symbol: a base text with an optional subscript and superscript.
 */
public interface ISymbol
{
  /**
   * The symbol as HTML, e.g. "T&lt;sub&gt;air&lt;/sub&gt;".
   *
   * @param htmlTags whether the result is wrapped in &lt;html&gt; tags, as Swing components need
   */
  String toHTML(boolean htmlTags);
}

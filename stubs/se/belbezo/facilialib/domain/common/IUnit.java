/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

/**
 * A unit of measure. Its string form is its name.
 */
public interface IUnit
{
  /**
   * The unit as HTML, with exponents as superscripts.
   *
   * @param htmlTags whether the result is wrapped in &lt;html&gt; tags
   */
  String toHTML(boolean htmlTags);
}

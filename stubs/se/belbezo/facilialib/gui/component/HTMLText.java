/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

/**
 * Marks a table column whose text is HTML: a table shows such a column's values as HTML.
 */
public final class HTMLText
{
  private HTMLText()
  {
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.table;

import java.awt.Color;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * Gives every other row a light background.
 */
public class AlternateHighlighter extends ColorHighlighter
{
  public AlternateHighlighter()
  {
    super(HighlightPredicate.ODD, new Color(237, 242, 250), null);
  }
}

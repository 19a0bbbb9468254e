/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

/**
 * A forms panel builder, made from a layout or straight from the column and row specifications
 * of one.
 */
public class BelbezoPanelBuilder extends PanelBuilder
{
  public BelbezoPanelBuilder(String columns, String rows)
  {
    this(new FormLayout(columns, rows));
  }

  public BelbezoPanelBuilder(FormLayout layout)
  {
    super(layout);
  }
}

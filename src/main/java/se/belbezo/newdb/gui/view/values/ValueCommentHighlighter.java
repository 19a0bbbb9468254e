/*
 * Marks table cells that have comments by painting a comment icon at the cell's right edge. A
 * predicate maps the cell to model indices, asks the model for its comment count and stores that
 * count in a shared field. The painter is this same object and reads the field to decide whether
 * to draw.
 */
package se.belbezo.newdb.gui.view.values;

import java.awt.Component;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JTable;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.PainterHighlighter;
import org.jdesktop.swingx.painter.Painter;

import se.belbezo.facilialib.resources.Resources;

public class ValueCommentHighlighter extends PainterHighlighter implements Painter
{
  static Icon commentIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Comment16.png");
  static Icon referenceIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Reference16.png");
  static Icon attachmentIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Attachment16.png");
  /**
   * Holds the last count the predicate wrote; the painter depends on it still holding the count
   * for the cell being painted.
   */
  private int noComments;

  public ValueCommentHighlighter()
  {
    setHighlightPredicate(new HighlightPredicate()
    {
      public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
      {

        int row = adapter.convertRowIndexToModel(adapter.row);
        int col = adapter.convertColumnIndexToModel(adapter.column);
        // The casts require the highlighted component to be a JTable whose model is an
        // EntrySearchTableModel.
        EntrySearchTableModel model = (EntrySearchTableModel)((JTable)adapter.getComponent()).getModel();

        noComments = model.getNumberOfComments(row, col);

        return noComments > 0;
      }
    });
    setPainter(this);
  }

  @Override
  public void paint(Graphics2D g, Object object, int width, int height)
  {
    int x = width;
    
    if (noComments > 0)
    {
      // Example: a 100-pixel-wide cell and a 16-pixel-wide icon put the icon at x = 84, flush with
      // the right edge and centred vertically.
      x -= commentIcon.getIconWidth();
      commentIcon.paintIcon(null, g, x, (height - commentIcon.getIconHeight()) / 2);
    }    
    
  }
}

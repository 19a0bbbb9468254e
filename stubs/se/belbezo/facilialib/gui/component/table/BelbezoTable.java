/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.table;

import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.facilialib.gui.component.HTMLText;
import se.belbezo.facilialib.gui.component.ITableTooltipGenerator;

/**
 * The program's table: a JXTable with a column control, HTML shown in columns of type
 * {@link HTMLText}, and cell tool tips from an optional generator.
 */
public class BelbezoTable extends JXTable
{
  private ITableTooltipGenerator tooltipGenerator;

  public BelbezoTable()
  {
    init();
  }

  public BelbezoTable(TableModel model)
  {
    super(model);
    init();
  }

  private void init()
  {
    setColumnControlVisible(true);
    setDefaultRenderer(HTMLText.class, new DefaultTableRenderer((StringValue) value -> {
      if (value == null)
        return "";
      String text = value.toString();
      return text.regionMatches(true, 0, "<html>", 0, 6) ? text : "<html>" + text;
    }));
  }

  /** Gives the tool tips of the cells (by model row and column); null for none. */
  public void setTooltipGenerator(ITableTooltipGenerator tooltipGenerator)
  {
    this.tooltipGenerator = tooltipGenerator;
  }

  @Override
  public String getToolTipText(MouseEvent event)
  {
    if (tooltipGenerator != null)
    {
      int row = rowAtPoint(event.getPoint());
      int column = columnAtPoint(event.getPoint());
      if (row != -1 && column != -1)
      {
        return tooltipGenerator.getTooltipText(convertRowIndexToModel(row), convertColumnIndexToModel(column));
      }
      return null;
    }
    return super.getToolTipText(event);
  }
}

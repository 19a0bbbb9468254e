/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.table;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell as a button for the action, enabled while the cell's value is true.
 */
public class ButtonTableRenderer implements TableCellRenderer
{
  private final JButton button;

  public ButtonTableRenderer(Action action)
  {
    button = new JButton(action);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column)
  {
    button.setEnabled(Boolean.TRUE.equals(value));
    return button;
  }
}

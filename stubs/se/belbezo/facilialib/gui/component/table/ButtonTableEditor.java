/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.table;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a cell as a button: a press ends the editing and runs the action, with the table as the
 * event's source.
 */
public class ButtonTableEditor extends AbstractCellEditor implements TableCellEditor
{
  private final Action action;
  private final JButton button = new JButton();
  private JTable table;
  private Object value;

  public ButtonTableEditor(Action action)
  {
    this.action = action;
    button.setText((String) action.getValue(Action.NAME));
    button.setIcon((javax.swing.Icon) action.getValue(Action.SMALL_ICON));
    button.addActionListener(e -> {
      fireEditingStopped();
      action.actionPerformed(new ActionEvent(table != null ? table : button, ActionEvent.ACTION_PERFORMED,
          (String) action.getValue(Action.ACTION_COMMAND_KEY)));
    });
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    this.table = table;
    this.value = value;
    button.setEnabled(action.isEnabled() && Boolean.TRUE.equals(value));
    return button;
  }

  public Object getCellEditorValue()
  {
    return value;
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor that hands each cell to the table's default editor for the type that
 * {@link #getType} gives for that cell.
 */
public abstract class AbstractDelegatingTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
  private TableCellEditor delegate;

  private final CellEditorListener forward = new CellEditorListener()
  {
    public void editingStopped(ChangeEvent e)
    {
      release();
      fireEditingStopped();
    }

    public void editingCanceled(ChangeEvent e)
    {
      release();
      fireEditingCanceled();
    }
  };

  /** The type whose default editor edits the cell (view row and column). */
  public abstract Class<?> getType(JTable table, Object value, boolean isSelected, int row, int column);

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    release();
    Class<?> type = getType(table, value, isSelected, row, column);
    delegate = type != null ? table.getDefaultEditor(type) : null;
    if (delegate == null)
    {
      delegate = table.getDefaultEditor(Object.class);
    }
    delegate.addCellEditorListener(forward);
    return delegate.getTableCellEditorComponent(table, value, isSelected, row, column);
  }

  private void release()
  {
    if (delegate != null)
    {
      delegate.removeCellEditorListener(forward);
    }
  }

  public Object getCellEditorValue()
  {
    return delegate != null ? delegate.getCellEditorValue() : null;
  }

  /** Asks the editor of the cell under the mouse; other events start editing. */
  @Override
  public boolean isCellEditable(EventObject e)
  {
    if (e instanceof MouseEvent && e.getSource() instanceof JTable)
    {
      JTable table = (JTable) e.getSource();
      int row = table.rowAtPoint(((MouseEvent) e).getPoint());
      int column = table.columnAtPoint(((MouseEvent) e).getPoint());
      if (row != -1 && column != -1)
      {
        Class<?> type = getType(table, table.getValueAt(row, column), false, row, column);
        TableCellEditor editor = type != null ? table.getDefaultEditor(type) : null;
        return (editor != null ? editor : table.getDefaultEditor(Object.class)).isCellEditable(e);
      }
    }
    return true;
  }

  @Override
  public boolean stopCellEditing()
  {
    return delegate == null || delegate.stopCellEditing();
  }

  @Override
  public void cancelCellEditing()
  {
    if (delegate != null)
    {
      delegate.cancelCellEditing();
    }
  }
}

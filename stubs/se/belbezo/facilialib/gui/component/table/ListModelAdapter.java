/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.table;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table model over a list model: one row an item of the list, the columns as the bean model
 * describes. Changes of the list are passed on as changes of the table.
 */
public class ListModelAdapter<T> extends AbstractTableModel
{
  private final IBeanModel<T> beanModel;
  private ListModel<? extends T> listModel;

  private final ListDataListener listHandler = new ListDataListener()
  {
    public void intervalAdded(ListDataEvent e)
    {
      fireTableRowsInserted(e.getIndex0(), e.getIndex1());
    }

    public void intervalRemoved(ListDataEvent e)
    {
      fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
    }

    public void contentsChanged(ListDataEvent e)
    {
      fireTableDataChanged();
    }
  };

  public ListModelAdapter(ListModel<? extends T> listModel, IBeanModel<T> beanModel)
  {
    this.beanModel = beanModel;
    setListModel(listModel);
  }

  public void setListModel(ListModel<? extends T> listModel)
  {
    if (this.listModel != null)
      this.listModel.removeListDataListener(listHandler);
    this.listModel = listModel;
    if (listModel != null)
      listModel.addListDataListener(listHandler);
    fireTableDataChanged();
  }

  public T getItem(int row)
  {
    return listModel.getElementAt(row);
  }

  public int indexOf(Object item)
  {
    for (int i = 0; listModel != null && i < listModel.getSize(); i++)
    {
      Object o = listModel.getElementAt(i);
      if (o == item || o != null && o.equals(item))
        return i;
    }
    return -1;
  }

  public int getRowCount()
  {
    return listModel != null ? listModel.getSize() : 0;
  }

  public int getColumnCount()
  {
    return beanModel.getAttributeCount();
  }

  @Override
  public String getColumnName(int column)
  {
    String name = beanModel.getAttributeName(column);
    return name != null ? name : super.getColumnName(column);
  }

  @Override
  public Class<?> getColumnClass(int column)
  {
    Class<?> type = beanModel.getAttributeClass(column);
    return type != null ? type : Object.class;
  }

  public Object getValueAt(int row, int column)
  {
    return beanModel.getAttribute(column, getItem(row));
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    return beanModel.isEditable(column, getItem(row));
  }

  @Override
  public void setValueAt(Object value, int row, int column)
  {
    beanModel.setAttribute(value, column, getItem(row));
    fireTableCellUpdated(row, column);
  }
}

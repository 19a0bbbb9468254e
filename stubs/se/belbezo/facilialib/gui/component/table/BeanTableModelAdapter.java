/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a list of beans: one row a bean, the columns as the bean model describes.
 */
public class BeanTableModelAdapter<T> extends AbstractTableModel
{
  private final IBeanModel<T> beanModel;
  private final List<T> beans = new ArrayList<T>();

  public BeanTableModelAdapter(IBeanModel<T> beanModel)
  {
    this.beanModel = beanModel;
  }

  /** Shows the given beans (a copy of the list is kept); null shows none. */
  public void setBeans(List<T> beans)
  {
    this.beans.clear();
    if (beans != null)
      this.beans.addAll(beans);
    fireTableDataChanged();
  }

  public T getBeanAt(int row)
  {
    return beans.get(row);
  }

  public int indexOf(Object bean)
  {
    return beans.indexOf(bean);
  }

  public void add(T bean)
  {
    beans.add(bean);
    fireTableRowsInserted(beans.size() - 1, beans.size() - 1);
  }

  /** Replaces the bean in the row; a row of -1 (not found) changes nothing. */
  public void set(int row, T bean)
  {
    if (row < 0)
      return;
    beans.set(row, bean);
    fireTableRowsUpdated(row, row);
  }

  public void remove(Object bean)
  {
    int row = beans.indexOf(bean);
    if (row >= 0)
    {
      beans.remove(row);
      fireTableRowsDeleted(row, row);
    }
  }

  public int getRowCount()
  {
    return beans.size();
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
    return beanModel.getAttribute(column, beans.get(row));
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    return beanModel.isEditable(column, beans.get(row));
  }

  @Override
  public void setValueAt(Object value, int row, int column)
  {
    beanModel.setAttribute(value, column, beans.get(row));
    fireTableCellUpdated(row, column);
  }
}

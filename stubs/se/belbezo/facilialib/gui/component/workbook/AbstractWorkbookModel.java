/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.workbook;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * A workbook whose sheet models are made by {@link #createModel(int, String)}. Adding a sheet to
 * an empty workbook selects it.
 */
public abstract class AbstractWorkbookModel<T> implements IWorkbookModel<T>
{
  private final List<T> sheets = new ArrayList<T>();
  private final List<String> names = new ArrayList<String>();
  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private int selectedIndex = -1;

  /** The model of a new sheet at the index. */
  protected abstract T createModel(int index, String title);

  public int getNumberOfSheets()
  {
    return sheets.size();
  }

  /** The sheet's model, or null for an index out of range. */
  public T getSheet(int index)
  {
    return index >= 0 && index < sheets.size() ? sheets.get(index) : null;
  }

  public String getSheetName(int index)
  {
    return names.get(index);
  }

  public void setSheetName(int index, String name)
  {
    names.set(index, name);
    changeSupport.firePropertyChange(PROPERTY_SHEETS, null, null);
  }

  public void addSheet(int index, String title)
  {
    sheets.add(index, createModel(index, title));
    names.add(index, title);
    int oldSelected = selectedIndex;
    if (selectedIndex < 0)
      selectedIndex = index;
    else if (index <= selectedIndex)
      selectedIndex++;
    changeSupport.firePropertyChange(PROPERTY_SHEETS, null, null);
    changeSupport.firePropertyChange(PROPERTY_SELECTED_INDEX, oldSelected, selectedIndex);
  }

  public void removeSheet(int index)
  {
    sheets.remove(index);
    names.remove(index);
    int oldSelected = selectedIndex;
    if (index < selectedIndex || selectedIndex >= sheets.size())
      selectedIndex--;
    changeSupport.firePropertyChange(PROPERTY_SHEETS, null, null);
    changeSupport.firePropertyChange(PROPERTY_SELECTED_INDEX, oldSelected, selectedIndex);
  }

  /** Removes the sheets one by one through {@link #removeSheet(int)}, last first. */
  public void clear()
  {
    for (int i = sheets.size() - 1; i >= 0; i--)
      removeSheet(i);
    int oldSelected = selectedIndex;
    selectedIndex = -1;
    changeSupport.firePropertyChange(PROPERTY_SHEETS, null, null);
    changeSupport.firePropertyChange(PROPERTY_SELECTED_INDEX, oldSelected, selectedIndex);
  }

  public int getSelectedIndex()
  {
    return selectedIndex;
  }

  public void setSelectedIndex(int index)
  {
    int old = selectedIndex;
    selectedIndex = index;
    changeSupport.firePropertyChange(PROPERTY_SELECTED_INDEX, old, index);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    changeSupport.removePropertyChangeListener(listener);
  }
}

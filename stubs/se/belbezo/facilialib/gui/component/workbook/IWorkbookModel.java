/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.workbook;

import java.beans.PropertyChangeListener;

/**
 * A workbook: named sheets, each with a model of type T, and one selected sheet. Changes are told
 * to the property change listeners ("sheets" when sheets are added, removed or renamed,
 * "selectedIndex" when another sheet is selected).
 */
public interface IWorkbookModel<T>
{
  String PROPERTY_SHEETS = "sheets";
  String PROPERTY_SELECTED_INDEX = "selectedIndex";

  int getNumberOfSheets();

  T getSheet(int index);

  String getSheetName(int index);

  void setSheetName(int index, String name);

  void addSheet(int index, String title);

  void removeSheet(int index);

  /** The selected sheet, or -1 when there is none. */
  int getSelectedIndex();

  void setSelectedIndex(int index);

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.workbook;

import java.awt.Component;

/**
 * Makes the component that shows one sheet of a workbook panel.
 */
public interface IWorkbookTabFactory<T>
{
  Component createComponent(WorkbookPanel<T> panel, int index, String sheetName);
}

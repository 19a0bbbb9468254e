/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

import javax.swing.JComponent;

/**
 * Keeps the workbench's views (by id) and shows them in its viewport.
 */
public interface IViewManager<V>
{
  /** The component that shows the views; the workbench puts it in its frame. */
  JComponent getViewport();

  V openView(String id);

  void openViewFor(Object o);

  void closeView(String id);

  V getView(String id);

  V getSelectedView();

  void addViewManagerListener(IViewManagerListener listener);

  void removeViewManagerListener(IViewManagerListener listener);
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens a view of the workbench. Named from its key like the other actions; its selected state
 * (Action.SELECTED_KEY) tells a toggle button made from it whether it starts pressed.
 */
public class ShowViewAction extends AbstractAction
{
  private final String viewId;

  public ShowViewAction(String key, String viewId)
  {
    this(key, viewId, false);
  }

  public ShowViewAction(String key, String viewId, boolean selected)
  {
    this.viewId = viewId;
    ActionRepository.decorate(this, key);
    putValue(SELECTED_KEY, selected);
  }

  public void actionPerformed(ActionEvent e)
  {
    Workbench.getViewManager().openView(viewId);
  }
}

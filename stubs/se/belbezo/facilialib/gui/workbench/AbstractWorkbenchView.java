/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.belbezo.facilialib.gui.util.dialogs.Dialogs;

/**
 * A view of the workbench, shown in a tab titled with its id. The constructor calls
 * {@link #initializer()}, {@link #createActions()} and {@link #createComponents()}; the
 * component is made by {@link #createView()} when first asked for.
 */
public abstract class AbstractWorkbenchView
{
  private final String id;
  private final ActionMap actionMap = new ActionMap();
  private JComponent viewComponent;

  /**
   * @param id the view's id, also the title of its tab
   * @param icon an icon for the view's tab; the program's view manager shows titles only
   */
  public AbstractWorkbenchView(String id, Icon icon)
  {
    this.id = id;
    initializer();
    createActions();
    createComponents();
  }

  /** Sets up what the actions and components need; nothing by default. */
  protected void initializer()
  {
  }

  protected void createActions()
  {
  }

  protected void createComponents()
  {
  }

  protected abstract JComponent createView();

  public String getId()
  {
    return id;
  }

  public JComponent getViewComponent()
  {
    if (viewComponent == null)
    {
      viewComponent = createView();
    }
    return viewComponent;
  }

  public ActionMap getActionMap()
  {
    return actionMap;
  }

  /** Sets the enabled state of the view's actions; nothing by default. */
  public void validateActions()
  {
  }

  /** Called when the view is about to be shown: brings its actions up to date. */
  public void notifyAboutToShow()
  {
    validateActions();
  }

  /** Shows an error message for the exception over this view. */
  public void exception(String message, Throwable e)
  {
    Dialogs.exception(getViewComponent(), message, e);
  }

  /** Called when another view is about to be shown instead. */
  public void notifyAboutToHide()
  {
  }
}

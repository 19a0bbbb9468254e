/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.Window;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Base of the program's panels: a controller that builds its Swing view. The constructor sets
 * the model (if one is given) and then calls {@link #createActions()} and
 * {@link #createComponents()} and makes the view with {@link #createView()}; the tool bar by {@link #createToolBar()} on the first {@link #getToolBar()}.
 */
public abstract class AbstractPanel
{
  private final ActionMap actionMap = new ActionMap();
  private Object model;
  private JComponent view;
  private JToolBar toolBar;
  private boolean creatingToolBar;

  public AbstractPanel()
  {
    this(null);
  }

  public AbstractPanel(Object model)
  {
    if (model != null)
    {
      setModel(model);
    }
    createActions();
    createComponents();
    getView();
  }

  protected abstract JComponent createView();

  protected void createActions()
  {
  }

  protected void createComponents()
  {
  }

  /** The panel's tool bar; none by default. */
  protected JToolBar createToolBar()
  {
    return null;
  }

  public JComponent getView()
  {
    if (view == null)
    {
      view = createView();
    }
    return view;
  }

  /** The tool bar made by {@link #createToolBar()}, or null while it is being made. */
  public JToolBar getToolBar()
  {
    if (toolBar == null && !creatingToolBar)
    {
      creatingToolBar = true;
      try
      {
        toolBar = createToolBar();
      }
      finally
      {
        creatingToolBar = false;
      }
    }
    return toolBar;
  }

  /** The window that shows the panel's view, or null while it is not shown. */
  public Window getWindow()
  {
    return view != null ? SwingUtilities.getWindowAncestor(view) : null;
  }

  public ActionMap getActionMap()
  {
    return actionMap;
  }

  public Object getModel()
  {
    return model;
  }

  public void setModel(Object model)
  {
    this.model = model;
  }

  /** Lets go of what the panel listens to; nothing by default. */
  public void release()
  {
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXStatusBar;

/**
 * The application's main window: the title from {@link #createTitle()}, an optional tool bar,
 * the view manager's viewport in the middle and a status bar at the bottom. There is one
 * workbench; its frame, view, editor and selection managers are reached statically. Making it
 * calls, in order, createActions, configureFrame, configureViews, configureStatusBar and
 * createToolBar, and then shows the frame. Closing the frame asks the exit handler, and ends the
 * program when it agrees.
 */
public abstract class Workbench
{
  protected static Workbench workbench;

  private static final SelectionManager selectionManager = new SelectionManager();
  private static JFrame frame;
  private static IViewManager<?> viewManager;
  private static IEditorManager editorManager;

  protected JXStatusBar statusBar;
  private IExitHandler exitHandler;

  protected Workbench()
  {
    workbench = this;
    createActions();
    frame = new JFrame(createTitle());
    viewManager = createViewManager();
    editorManager = createEditorManager();
    exitHandler = createExitHandler();
    configureFrame();
    configureViews();
    configureStatusBar();
    JToolBar toolBar = createToolBar();
    if (toolBar != null)
    {
      frame.getContentPane().add(toolBar, BorderLayout.NORTH);
    }
    frame.setVisible(true);
  }

  public static Workbench getWorkbench()
  {
    return workbench;
  }

  /** The main window, or null before the workbench is made. */
  public static JFrame getFrame()
  {
    return frame;
  }

  public static IViewManager<?> getViewManager()
  {
    return viewManager;
  }

  public static IEditorManager getEditorManager()
  {
    return editorManager;
  }

  public static SelectionManager getSelectionManager()
  {
    return selectionManager;
  }

  public abstract String createTitle();

  protected abstract IViewManager<?> createViewManager();

  protected abstract IEditorManager createEditorManager();

  /** The handler asked before the program ends; none (always end) by default. */
  public IExitHandler createExitHandler()
  {
    return null;
  }

  /** Registers the workbench's actions in the ActionRepository; none by default. */
  protected void createActions()
  {
  }

  /** Size, place and closing of the frame. */
  protected void configureFrame()
  {
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        exit();
      }
    });
    frame.getContentPane().setLayout(new BorderLayout());
    frame.setSize(1200, 800);
    frame.setLocationRelativeTo(null);
  }

  /** Puts the view manager's viewport in the middle of the frame. */
  protected void configureViews()
  {
    frame.getContentPane().add(viewManager.getViewport(), BorderLayout.CENTER);
  }

  /** Makes the status bar at the bottom of the frame. */
  protected void configureStatusBar()
  {
    statusBar = new JXStatusBar();
    frame.getContentPane().add(statusBar, BorderLayout.SOUTH);
  }

  /** A tool bar above the views, or null for none. */
  protected JToolBar createToolBar()
  {
    return null;
  }

  /** Asks the exit handler; if it agrees, closes the frame and ends the program. */
  private void exit()
  {
    if (exitHandler == null || exitHandler.exit())
    {
      frame.dispose();
      System.exit(0);
    }
  }

  /**
   * Asked before the program ends.
   */
  public interface IExitHandler
  {
    /** @return true to let the program end */
    boolean exit();
  }

  /**
   * The objects selected in the workbench, by name ("selected-instances", ...). Listeners are
   * told of each change of a selection under its name.
   */
  public static class SelectionManager
  {
    private final Map<String, Object> selections = new HashMap<String, Object>();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public Object getSelection(String name)
    {
      return selections.get(name);
    }

    public void setSelection(String name, Object selection)
    {
      Object old = selections.put(name, selection);
      support.firePropertyChange(name, old, selection);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
      support.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener)
    {
      support.addPropertyChangeListener(name, listener);
    }
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.workbook;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import se.belbezo.facilialib.gui.component.AbstractPanel;

/**
 * Shows the sheets of a workbook model as tabs; the component of each tab comes from the tab
 * factory. The selected tab and the model's selected sheet follow each other. In an editable
 * workbook the tabs' menu adds and removes sheets; with editable tabs a double click renames one.
 */
public class WorkbookPanel<T> extends AbstractPanel
{
  private JTabbedPane tabs;
  private IWorkbookTabFactory<T> tabFactory;
  private boolean tabsEditable;
  private boolean rebuilding;

  private final PropertyChangeListener modelHandler = evt -> {
    if (IWorkbookModel.PROPERTY_SHEETS.equals(evt.getPropertyName()))
      rebuild();
    else
      selectModelSheet();
  };

  /** @param editable whether the user may add and remove sheets */
  public WorkbookPanel(boolean editable)
  {
    tabs.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent e)
      {
        popup(e, editable);
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        popup(e, editable);
      }

      @Override
      public void mouseClicked(MouseEvent e)
      {
        int index = tabs.indexAtLocation(e.getX(), e.getY());
        if (tabsEditable && index != -1 && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
          rename(index);
      }
    });
  }

  @Override
  protected void createComponents()
  {
    tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    tabs.addChangeListener(e -> {
      IWorkbookModel<T> model = getModel();
      if (!rebuilding && model != null && tabs.getSelectedIndex() != model.getSelectedIndex())
        model.setSelectedIndex(tabs.getSelectedIndex());
    });
  }

  @Override
  protected JComponent createView()
  {
    return tabs;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IWorkbookModel<T> getModel()
  {
    return (IWorkbookModel<T>) super.getModel();
  }

  /** Shows the model's sheets; null shows none. */
  public void setModel(IWorkbookModel<T> model)
  {
    IWorkbookModel<T> old = getModel();
    if (old != null)
      old.removePropertyChangeListener(modelHandler);
    super.setModel(model);
    if (model != null)
      model.addPropertyChangeListener(modelHandler);
    rebuild();
  }

  public void setWorkbookTabFactory(IWorkbookTabFactory<T> tabFactory)
  {
    this.tabFactory = tabFactory;
    rebuild();
  }

  /** Whether a double click on a tab renames its sheet. */
  public void setTabsEditable(boolean tabsEditable)
  {
    this.tabsEditable = tabsEditable;
  }

  /** The index of the sheet shown, or -1. */
  public int getSelectedSheet()
  {
    return tabs.getSelectedIndex();
  }

  /** The component that shows the sheet (the view inside a scroll pane), or null. */
  public Component getComponentAt(int index)
  {
    if (index < 0 || index >= tabs.getTabCount())
      return null;
    Component c = tabs.getComponentAt(index);
    if (c instanceof JScrollPane)
      return ((JScrollPane) c).getViewport().getView();
    return c;
  }

  private void rebuild()
  {
    rebuilding = true;
    try
    {
      tabs.removeAll();
      IWorkbookModel<T> model = getModel();
      if (model != null && tabFactory != null)
      {
        for (int i = 0; i < model.getNumberOfSheets(); i++)
        {
          String name = model.getSheetName(i);
          tabs.addTab(name, tabFactory.createComponent(this, i, name));
        }
      }
    }
    finally
    {
      rebuilding = false;
    }
    selectModelSheet();
  }

  private void selectModelSheet()
  {
    IWorkbookModel<T> model = getModel();
    int index = model != null ? model.getSelectedIndex() : -1;
    if (index >= 0 && index < tabs.getTabCount() && index != tabs.getSelectedIndex())
      tabs.setSelectedIndex(index);
  }

  private void rename(int index)
  {
    String name = (String) JOptionPane.showInputDialog(tabs, "Sheet name", "Rename sheet", JOptionPane.PLAIN_MESSAGE,
        null, null, tabs.getTitleAt(index));
    if (name != null && !name.trim().isEmpty())
      getModel().setSheetName(index, name.trim());
  }

  private void popup(MouseEvent e, boolean editable)
  {
    IWorkbookModel<T> model = getModel();
    if (!e.isPopupTrigger() || model == null || !editable && !tabsEditable)
      return;
    int index = tabs.indexAtLocation(e.getX(), e.getY());
    JPopupMenu menu = new JPopupMenu();
    if (editable)
    {
      JMenuItem add = new JMenuItem("Add sheet");
      add.addActionListener(a -> model.addSheet(model.getNumberOfSheets(), "Sheet " + model.getNumberOfSheets()));
      menu.add(add);
      JMenuItem remove = new JMenuItem("Remove sheet");
      remove.setEnabled(index != -1 && model.getNumberOfSheets() > 1);
      remove.addActionListener(a -> model.removeSheet(index));
      menu.add(remove);
    }
    if (tabsEditable)
    {
      JMenuItem rename = new JMenuItem("Rename sheet...");
      rename.setEnabled(index != -1);
      rename.addActionListener(a -> rename(index));
      menu.add(rename);
    }
    menu.show(tabs, e.getX(), e.getY());
  }
}

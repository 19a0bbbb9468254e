/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench.preferences;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.workbench.Workbench;

/**
 * A dialog with pages of preferences, chosen by name from a list. Showing it reads the stored
 * values into every page; OK stores every page, Cancel leaves what is stored as it was, and
 * Defaults shows the defaults on the page in view.
 */
public abstract class PreferencesDialog extends AbstractDialog
{
  private List<String> names;
  private List<PreferencesNodeView> views;
  private DefaultListModel<String> namesModel;
  private JList<String> namesL;
  private JPanel pagesP;

  public PreferencesDialog()
  {
    super(Workbench.getFrame(), true);
    setTitle("Preferences");
  }

  /** Adds the pages with {@link #addView(String, PreferencesNodeView)}. */
  public abstract void addViews();

  /** The name of the page shown first; the first page by default. */
  protected String getDefaultPage()
  {
    return names.isEmpty() ? null : names.get(0);
  }

  public void addView(String name, PreferencesNodeView view)
  {
    names.add(name);
    views.add(view);
    namesModel.addElement(name);
    pagesP.add(view.buildPanel(), name);
  }

  @Override
  protected void createComponents()
  {
    names = new ArrayList<String>();
    views = new ArrayList<PreferencesNodeView>();
    namesModel = new DefaultListModel<String>();
    namesL = new JList<String>(namesModel);
    namesL.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    pagesP = new JPanel(new CardLayout());
    namesL.addListSelectionListener(e ->
    {
      if (namesL.getSelectedValue() != null)
      {
        ((CardLayout) pagesP.getLayout()).show(pagesP, namesL.getSelectedValue());
      }
    });
    addViews();
    getConfirmPanel().addCenterButton(new JButton(new AbstractAction("Defaults")
    {
      public void actionPerformed(ActionEvent e)
      {
        int index = namesL.getSelectedIndex();
        if (index >= 0)
        {
          views.get(index).revertToDefaults();
        }
      }
    }));
  }

  @Override
  protected JComponent createView()
  {
    JScrollPane namesSP = new JScrollPane(namesL);
    namesSP.setPreferredSize(new java.awt.Dimension(140, 200));
    JPanel panel = new JPanel(new BorderLayout(8, 0));
    panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
    panel.add(namesSP, BorderLayout.WEST);
    panel.add(pagesP, BorderLayout.CENTER);
    return panel;
  }

  /** Reads the stored values into every page and shows the default page. */
  @Override
  public void showDialog()
  {
    for (PreferencesNodeView view : views)
    {
      view.readValues();
    }
    namesL.setSelectedValue(getDefaultPage(), true);
    super.showDialog();
  }

  /** Stores every page. */
  @Override
  public void confirm()
  {
    for (PreferencesNodeView view : views)
    {
      view.storeValues();
    }
    super.confirm();
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;
import javax.swing.text.View;

import org.jdesktop.swingx.JXComboBox;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.StringValues;

import se.belbezo.facilialib.domain.common.INamedObject;
import se.belbezo.facilialib.gui.component.table.BelbezoTable;
import se.belbezo.facilialib.gui.component.textfield.SearchTextField;

/**
 * Makes the Swing components of the program, each set up the same way.
 */
public final class ComponentFactory
{
  private ComponentFactory()
  {
  }

  public static JLabel createLabel()
  {
    return new JLabel();
  }

  public static JLabel createLabel(String text)
  {
    return new JLabel(text);
  }

  public static JButton createButton(Action action)
  {
    return new JButton(action);
  }

  /** A button for the action with the tool tip, showing the text when one is given. */
  public static JButton createButton(Action action, String toolTip, String text)
  {
    JButton button = new JButton(action);
    button.setToolTipText(toolTip);
    if (text != null)
    {
      button.setText(text);
    }
    return button;
  }

  /** A small button for a tool bar, with the action's icon and name. */
  public static JButton createToolBarButton(Action action)
  {
    JButton button = new JButton(action);
    button.setFocusable(false);
    return button;
  }

  public static JButton createToolBarButton(Action action, String toolTip)
  {
    JButton button = createToolBarButton(action);
    button.setToolTipText(toolTip);
    return button;
  }

  public static AbstractButton createTinyToolBarButton(Action action)
  {
    JButton button = createToolBarButton(action);
    button.setMargin(new Insets(0, 0, 0, 0));
    return button;
  }

  public static AbstractButton createTinyToolBarButton(Action action, JToolBar toolBar)
  {
    return createTinyToolBarButton(action);
  }

  public static AbstractButton createCompactButton(Action action)
  {
    JButton button = new JButton(action);
    button.setMargin(new Insets(1, 2, 1, 2));
    return button;
  }

  public static JCheckBox createCheckBox()
  {
    return new JCheckBox();
  }

  public static JCheckBox createCheckBox(String text)
  {
    return new JCheckBox(text);
  }

  public static JCheckBox createCheckBox(String text, boolean selected)
  {
    return new JCheckBox(text, selected);
  }

  public static JXComboBox createComboBox(Object[] items)
  {
    return named(new JXComboBox(items));
  }

  public static JXComboBox createComboBox(ComboBoxModel model)
  {
    return named(new JXComboBox(model));
  }

  /** Choices that are named constants (INamedObject enums) show their name, others their text. */
  private static JXComboBox named(JXComboBox box)
  {
    box.setRenderer(new DefaultListRenderer(value -> value instanceof Enum && value instanceof INamedObject
      ? ((INamedObject<?>) value).getName() : StringValues.TO_STRING.getString(value)));
    return box;
  }

  public static JTextField createTextField()
  {
    return new JTextField();
  }

  public static JTextField createTextField(int columns)
  {
    return new JTextField(columns);
  }

  public static JPasswordField createPasswordField()
  {
    return new JPasswordField();
  }

  public static JPasswordField createPasswordField(int columns)
  {
    return new JPasswordField(columns);
  }

  public static JTextArea createTextArea()
  {
    JTextArea area = new JTextArea(4, 20);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    return area;
  }

  public static JEditorPane createEditorPane()
  {
    // Shows the HTML its callers set as text, with links that fire hyperlink events. Its
    // preferred height is that of the text at its current width, not the height it was last given
    // (it serves as a list cell renderer, whose cells take their height from it).
    JEditorPane pane = new JEditorPane("text/html", "")
    {
      @Override
      public Dimension getPreferredSize()
      {
        Dimension d = super.getPreferredSize();
        View root = getUI().getRootView(this);
        Insets i = getInsets();
        root.setSize(getWidth() > 0 ? getWidth() - i.left - i.right : Integer.MAX_VALUE, Integer.MAX_VALUE);
        d.height = (int) root.getPreferredSpan(View.Y_AXIS) + i.top + i.bottom;
        return d;
      }
    };
    pane.setEditable(false);
    return pane;
  }

  public static SearchTextField createSearchTextField()
  {
    return new SearchTextField();
  }

  public static BoundedIntegerTextField createBoundedIntegerTextField(int min, int max)
  {
    return new BoundedIntegerTextField(min, max);
  }

  public static BrowsePanel createBrowsePanel(FileFilter[] filters)
  {
    return new BrowsePanel(filters);
  }

  public static JXList createList(ListModel model)
  {
    return new JXList(model);
  }

  public static BelbezoTable createTable()
  {
    return new BelbezoTable();
  }

  public static BelbezoTable createTable(TableModel model)
  {
    return new BelbezoTable(model);
  }

  public static JPanel createPanel(LayoutManager layout)
  {
    return new JPanel(layout);
  }

  public static JPopupMenu createPopupMenu()
  {
    return new JPopupMenu();
  }

  public static JScrollPane createScrollPane(Component view)
  {
    return new JScrollPane(view);
  }

  public static JScrollPane createScrollPane(Component view, int verticalPolicy, int horizontalPolicy)
  {
    return new JScrollPane(view, verticalPolicy, horizontalPolicy);
  }

  public static JSplitPane createSplitPane(int orientation, Component first, Component second)
  {
    JSplitPane pane = new JSplitPane(orientation, true, first, second);
    pane.setBorder(null);
    pane.setOneTouchExpandable(true);
    return pane;
  }

  public static JSplitPane createVerticalSplitPane(Component top, Component bottom)
  {
    return createSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
  }

  public static JSplitPane createHorizontalSplitPane(Component left, Component right)
  {
    return createSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
  }

  public static JTabbedPane createTabbedPane()
  {
    return new JTabbedPane();
  }

  public static JToolBar createToolBar()
  {
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    return toolBar;
  }
}

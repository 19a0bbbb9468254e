/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingWorker;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXList;

import se.belbezo.facilialib.domain.validation.Severity;
import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.util.IPropertyModel;

/**
 * Small Swing helpers: list and combo box models, selections of tables and lists (as model
 * indices), binding of controls to a property model, workers, fonts and icons.
 */
public class GUIUtil
{
  private static Icon warningIcon;
  private static Icon errorIcon;

  /** Cancels the worker if it is still running. */
  public static void cancel(SwingWorker<?, ?> worker)
  {
    if (worker != null && !worker.isDone())
    {
      worker.cancel(false);
    }
  }

  /** Makes sure an earlier worker is over before a new one starts: cancels it if it runs. */
  public static void assertFinished(SwingWorker<?, ?> worker)
  {
    cancel(worker);
  }

  /** The check box shows the property and switches it. */
  public static void bind(final JCheckBox checkBox, final IPropertyModel model, final String key)
  {
    checkBox.setSelected(model.acceptProperty(key));
    checkBox.addItemListener(e -> model.setAcceptProperty(key, checkBox.isSelected()));
  }

  /** The combo box shows the option of the type and chooses it. */
  public static void bind(final JComboBox<?> comboBox, final IPropertyModel model, final Class<?> type)
  {
    comboBox.setSelectedItem(model.getOption(type));
    comboBox.addItemListener(e ->
    {
      if (e.getStateChange() == ItemEvent.SELECTED)
      {
        model.setOption(type, comboBox.getSelectedItem());
      }
    });
  }

  /** Each change of the table's selection makes the dialog validate its actions. */
  public static void bindToActionValidator(JTable table, final AbstractDialog dialog)
  {
    table.getSelectionModel().addListSelectionListener(e -> dialog.validateActions());
  }

  /** Adds the elements to the end of the model. */
  public static <T> void copyInto(DefaultListModel<? super T> model, Collection<? extends T> elements)
  {
    for (T element : elements)
    {
      model.addElement(element);
    }
  }

  /** Adds the elements to the end of the model. */
  public static <T> void copyInto(MutableComboBoxModel<? super T> model, Collection<? extends T> elements)
  {
    for (T element : elements)
    {
      model.addElement(element);
    }
  }

  /** Adds the model's elements to the collection. */
  public static <T> void copyFrom(ListModel<? extends T> model, Collection<? super T> elements)
  {
    for (int i = 0; i < model.getSize(); i++)
    {
      elements.add(model.getElementAt(i));
    }
  }

  /** Fills the array (as long as the model) with the model's elements. */
  public static <T> void copyFrom(ListModel<? extends T> model, T[] elements)
  {
    for (int i = 0; i < model.getSize() && i < elements.length; i++)
    {
      elements[i] = model.getElementAt(i);
    }
  }

  /** The model's elements at the indices; none for null. */
  public static <T> List<T> getItems(ListModel<T> model, int[] indices)
  {
    List<T> items = new ArrayList<T>();
    if (indices != null)
    {
      for (int index : indices)
      {
        items.add(model.getElementAt(index));
      }
    }
    return items;
  }

  /** The model index of the selected row, -1 when none is selected. */
  public static int getSelectedRow(JTable table)
  {
    int row = table.getSelectedRow();
    return row < 0 ? -1 : table.convertRowIndexToModel(row);
  }

  /** The model index of the selected column, -1 when none is selected. */
  public static int getSelectedColumn(JTable table)
  {
    int column = table.getSelectedColumn();
    return column < 0 ? -1 : table.convertColumnIndexToModel(column);
  }

  /** The model indices of the selected rows, null when none is selected. */
  public static int[] getSelectedRows(JTable table)
  {
    int[] rows = table.getSelectedRows();
    if (rows.length == 0)
    {
      return null;
    }
    for (int i = 0; i < rows.length; i++)
    {
      rows[i] = table.convertRowIndexToModel(rows[i]);
    }
    return rows;
  }

  /** The model indices of the selected elements (a sorted JXList converts), null when none. */
  public static int[] getSelectedRows(JList<?> list)
  {
    int[] rows = list.getSelectedIndices();
    if (rows.length == 0)
    {
      return null;
    }
    if (list instanceof JXList)
    {
      for (int i = 0; i < rows.length; i++)
      {
        rows[i] = ((JXList) list).convertIndexToModel(rows[i]);
      }
    }
    return rows;
  }

  /** The icon for a severity: none for OK, small warning and error icons otherwise. */
  public static Icon getIcon(Severity severity)
  {
    if (severity == Severity.WARNING)
    {
      if (warningIcon == null)
      {
        warningIcon = smallIcon("OptionPane.warningIcon");
      }
      return warningIcon;
    }
    if (severity == Severity.ERROR)
    {
      if (errorIcon == null)
      {
        errorIcon = smallIcon("OptionPane.errorIcon");
      }
      return errorIcon;
    }
    return null;
  }

  private static Icon smallIcon(String key)
  {
    Icon icon = UIManager.getIcon(key);
    if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
    {
      return null;
    }
    BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    icon.paintIcon(null, g, 0, 0);
    g.dispose();
    return new ImageIcon(image.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
  }

  /** Selects the tab with the title, if there is one. */
  public static void selectTab(JTabbedPane pane, String title)
  {
    int index = pane.indexOfTab(title);
    if (index >= 0)
    {
      pane.setSelectedIndex(index);
    }
  }

  /**
   * Gives every cell of the list the height of its renderer (for the first element, or for no
   * value in an empty list), so the list need not measure each cell.
   */
  public static void setFixedHeight(JList<?> list)
  {
    @SuppressWarnings({ "unchecked", "rawtypes" })
    JList<Object> l = (JList) list;
    Object value = l.getModel().getSize() > 0 ? l.getModel().getElementAt(0) : null;
    int height;
    try
    {
      height = l.getCellRenderer().getListCellRendererComponent(l, value, 0, false, false).getPreferredSize().height;
    }
    catch (RuntimeException e)
    {
      height = 0;
    }
    if (height <= 0)
    {
      height = list.getFontMetrics(list.getFont()).getHeight() + 2;
    }
    list.setFixedCellHeight(height);
  }

  /** Sets the font of the container and of everything in it. */
  public static void setFont(Font font, Container container)
  {
    container.setFont(font);
    for (Component c : container.getComponents())
    {
      if (c instanceof Container)
      {
        setFont(font, (Container) c);
      }
      else
      {
        c.setFont(font);
      }
    }
  }

  /** Shows the component alone in a window; closing the window ends the program. */
  public static void showPanel(JComponent component)
  {
    if (!SwingUtilities.isEventDispatchThread())
    {
      try
      {
        SwingUtilities.invokeAndWait(() -> showPanel(component));
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
      return;
    }
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    frame.getContentPane().add(component);
    // Panels whose columns grow from zero pack to nothing: give the window room to show them.
    frame.setMinimumSize(new Dimension(450, 300));
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  /** Ends an edit in progress in the table, keeping the value (or dropping it if invalid). */
  public static void stopEditing(JTable table)
  {
    if (table.isEditing() && !table.getCellEditor().stopCellEditing())
    {
      table.getCellEditor().cancelCellEditing();
    }
  }
}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * One listener for many kinds of events: every event ends in {@link #changeOccured()}.
 */
@FunctionalInterface
public interface ChangeHandler extends DocumentListener, ItemListener, ListSelectionListener, ChangeListener,
    ListDataListener, TableModelListener, ActionListener
{
  void changeOccured();

  default void insertUpdate(DocumentEvent e)
  {
    changeOccured();
  }

  default void removeUpdate(DocumentEvent e)
  {
    changeOccured();
  }

  default void changedUpdate(DocumentEvent e)
  {
    changeOccured();
  }

  default void itemStateChanged(ItemEvent e)
  {
    changeOccured();
  }

  default void valueChanged(ListSelectionEvent e)
  {
    changeOccured();
  }

  default void stateChanged(ChangeEvent e)
  {
    changeOccured();
  }

  default void intervalAdded(ListDataEvent e)
  {
    changeOccured();
  }

  default void intervalRemoved(ListDataEvent e)
  {
    changeOccured();
  }

  default void contentsChanged(ListDataEvent e)
  {
    changeOccured();
  }

  default void tableChanged(TableModelEvent e)
  {
    changeOccured();
  }

  default void actionPerformed(ActionEvent e)
  {
    changeOccured();
  }
}

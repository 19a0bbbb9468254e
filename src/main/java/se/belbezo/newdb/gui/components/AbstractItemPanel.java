package se.belbezo.newdb.gui.components;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.renderer.DefaultListRenderer;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.BelbezoComboBox;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.facilialib.util.Util;

/**
 * A panel that consists of a combo box for selecting items and a button panel showing the selected items. Clicking
 * a button removes its item from the selection.
 * 
 */
public abstract class AbstractItemPanel<T> extends AbstractPanel
{
	/**
	 * Keys are the currently selected items, each with exactly one remove button, so duplicates
	 * are decided by equals and hashCode of T.
	 */
	protected Map<T, JButton> buttons;
	DefaultComboBoxModel<T> model;
	ItemComboBox itemCB;
	List<ListSelectionListener> listeners;
	FormLayout layout;
	String emptyName;
	protected DefaultListRenderer cellRenderer;
	private Box buttonP;

	public class DataChangedHandler implements ListDataListener
	{
		public void intervalRemoved(ListDataEvent e)
		{
			notifyDataChanged();

		}

		public void intervalAdded(ListDataEvent e)
		{
			notifyDataChanged();
		}

		public void contentsChanged(ListDataEvent e)
		{
			notifyDataChanged();
		}
	}

	private class RemoveItemHandler implements ActionListener
	{
		T item;

		public RemoveItemHandler(T item)
		{
			this.item = item;
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractItemPanel.this.removeItem(item);
		}
	}

	/**
	 * The combo box model for the items displayed by this panel.
	 * Only keeps a selection while the combo box is editable; otherwise the empty name is shown.
	 */
	public class ItemComboBoxModel extends DefaultComboBoxModel<T>
	{
		@Override
		public void setSelectedItem(Object anObject)
		{
			// While the box is not editable, selections are dropped and emptyName stays shown;
			// picks are handled by the mouse listener on the popup list instead.
			if (itemCB.isEditable())
			{
				super.setSelectedItem(anObject);
			}
		}

		@Override
		public Object getSelectedItem()
		{
			if (itemCB.isEditable())
			{
				return super.getSelectedItem();
			}
			else
			{
				return emptyName;
			}
		}

	}

	public AbstractItemPanel(String emptyName)
	{
		this.emptyName = emptyName;
		listeners = new ArrayList<ListSelectionListener>();
		buttons = new HashMap<T, JButton>();
		// configure dereferences itemCB, which is only assigned in createComponents, so that must
		// already have run by this point.
		refreshModel();
		configure();
	}

	@Override
	protected void createActions()
	{
	}

	@Override
	protected JComponent createView()
	{
		JPanel view = new JPanel(new BorderLayout());
		view.add(itemCB, BorderLayout.WEST);
		buttonP = Box.createHorizontalBox();
		view.add(buttonP, BorderLayout.CENTER);
		return view;
	}

	public JComponent getButtonPanel()
	{
		return buttonP;
	}

	public JComboBox<T> getItemBox()
	{
		return itemCB;
	}

	@Override
	protected void createComponents()
	{
		itemCB = new ItemComboBox();
		model = new ItemComboBoxModel();

		model.addListDataListener(new DataChangedHandler());
		itemCB.setModel(model);
		// The listener sits on the popup list itself because the model ignores selection while the
		// box is not editable.
		final JList<T> list = itemCB.getList();
		// Items are added when pressed in the popup list
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				T selected;
				// locationToIndex returns -1 only when the list is empty; otherwise it returns the
				// nearest row, even below the last entry.
				int i = list.locationToIndex(e.getPoint());
				if (i != -1)
				{
					selected = list.getModel().getElementAt(i);
				}
				else
				{
					selected = null;
				}
				if (!StringUtil.isEmpty(selected))
				{
					addItem(selected);
				}

			}
		});
		itemCB.addPopupMenuListener(new HideMenuHandler());
	}

	protected void notifyDataChanged()
	{
		// Empty means no entries, or a single entry equal to emptyName. An editable box stays
		// enabled even then, so typing remains possible.
		boolean empty = itemCB.getItemCount() == 0 || (itemCB.getItemCount() == 1 && Util.safeEquals(itemCB.getItemAt(0), emptyName));
		if (empty && !itemCB.isEditable())
		{
			itemCB.setEnabled(false);
		}
		else
		{
			itemCB.setEnabled(true);
		}

	}

	/**
	 * The remove buttons are switched too, so items cannot be removed while the panel is disabled.
	 */
	public void setEnabled(boolean enabled)
	{
		itemCB.setEnabled(enabled);
		for (JButton button : buttons.values())
		{
			button.setEnabled(enabled);
		}
	}

	public JComboBox<T> getComboBox()
	{
		return itemCB;
	}

	/**
	 * Pulls data from the calling class that is used to determine which items is
	 * to be displayed in the list.
	 */
	protected abstract void refreshModel();

	public boolean isSelectedItem(Object item)
	{
		return buttons.containsKey(item);
	}

	/**
	 * Empty and already selected items are ignored. After the button is added, refreshModel lets
	 * the subclass rebuild the choices, notifyDataChanged updates enablement, and listeners
	 * receive the new count.
	 */
	public void addItem(T object)
	{
		if (StringUtil.isEmpty(object))
		{
			return;
		}
		if (buttons.containsKey(object))
		{
			return;
		}
		JXHyperlink button = new JXHyperlink();

		button.addActionListener(new RemoveItemHandler(object));
		button.setText(object.toString());
		button.setForeground(Color.black);
		button.setIcon(Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/Close16.png"));
		button.setPressedIcon(Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/Close16.png"));
		button.setIconTextGap(1);
		button.setHorizontalTextPosition(SwingConstants.LEFT);

		buttons.put(object, button);
		buttonP.add(button);

		buttonP.revalidate();
		buttonP.repaint();
		refreshModel();
		notifyDataChanged();
		// The event index is the number of selected items, not a position; for example, after
		// adding a third item both first and last index are 3.
		fireTagChanged(buttons.size());
	}

	/**
	 * refreshModel lets the removed item reappear among the choices, and configure then clears the
	 * combo box selection.
	 */
	public void removeItem(T item)
	{
		JButton button = buttons.remove(item);
		buttonP.remove(button);
		buttonP.revalidate();
		buttonP.repaint();

		refreshModel();
		configure();
		fireTagChanged(buttons.size());
	}

	protected void configure()
	{
		itemCB.setSelectedItem(null);
	}

	public Set<T> getSelectedItems()
	{
		// Returns a copy, which callers may change freely; clearSelection relies on this because
		// removeItem changes the map while it iterates.
		return new HashSet<T>(buttons.keySet());
	}

	public void clearSelection()
	{
		for (T o : getSelectedItems())
		{
			removeItem(o);
		}
	}

	/**
	 * Adds a {@link ListSelectionListener} that gets notified when an item is added to or removed from the item list.
	 * Currently the {@link ListSelectionEvent} does not return any information about the actual item
	 * 
	 * @param handler
	 *          the listener to add
	 */
	public void addListSelectionListener(ListSelectionListener handler)
	{
		listeners.add(handler);
	}

	/**
	 * Creates a {@link ListSelectionEvent} and sends it to all registered {@link ListSelectionListener}s.
	 * 
	 * @param index
	 *          The index passed as first and last index of the event.
	 */
	public void fireTagChanged(int index)
	{
		// Both indexes carry the same value, which callers pass as the selection count.
		ListSelectionEvent e = new ListSelectionEvent(this, index, index, false);
		for (ListSelectionListener l : listeners)
		{
			l.valueChanged(e);
		}
	}

	private class HideMenuHandler implements PopupMenuListener
	{

		public void popupMenuCanceled(PopupMenuEvent e)
		{
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}

	}

	private class ItemComboBox extends BelbezoComboBox
	{
		@Override
		public void doLayout()
		{
			super.doLayout();
		}

		/**
		 * Reads the popup list of the combo box through the popup that the basic UI classes give
		 * as the first accessible child. Returns null if it cannot be accessed.
		 */
		public JList<T> getList()
		{
			try
			{
				// The basic UI classes, which every look and feel of the platform builds on, give
				// their popup as accessible child 0; any other UI ends in null.
				ComboPopup popup = (ComboPopup) itemCB.getUI().getAccessibleChild(itemCB, 0);
				@SuppressWarnings("unchecked")
				JList<T> list = (JList<T>) popup.getList();
				return list;
			}
			catch (Exception e)
			{
				return null;
			}
		}

	}

	/**
	 * Created once on first use and then reused for every later call.
	 */
	protected DefaultListRenderer createRenderer()
	{
		if (cellRenderer == null)
		{
			cellRenderer = new DefaultListRenderer();
		}
		return cellRenderer;
	}
}

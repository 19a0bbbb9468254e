/*
 * Offers a combo box of references, a New button that creates one through a dialog, and an Apply
 * button. Apply sends the selected reference to item listeners as a SELECTED item event whose
 * source is the combo box. Call init to fill the list. Apply is enabled only while a non-null
 * entry is selected, and it is re-checked on each item change of the combo box.
 */
package se.belbezo.newdb.gui.components;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DatabaseReference;

public class AddReferencePanel extends AbstractPanel
{
	private static final String ACTION_APPLY = "apply";
	private static final String ACTION_CREATE = "create";
	JComboBox referenceCB;
	DefaultComboBoxModel referenceModel;
	List<ItemListener> listeners = new ArrayList<ItemListener>();

	@Override
	protected void createActions()
	{
		getActionMap().put(ACTION_CREATE, new CreateReferenceAction());
		getActionMap().put(ACTION_APPLY, new ApplyReferenceAction());
	}

	@Override
	protected void createComponents()
	{
		referenceModel = new DefaultComboBoxModel();
		referenceCB = ComponentFactory.createComboBox(referenceModel);
		referenceCB.addItemListener(new ItemListener()
		{

			public void itemStateChanged(ItemEvent e)
			{
				checkActions();

			}
		});
		referenceCB.setRenderer(new ReferenceCellRenderer(true));
	}

	private void checkActions()
	{
		// Selecting the leading null entry disables Apply.
		getActionMap().get(ACTION_APPLY).setEnabled(referenceCB.getSelectedItem() != null);
	}

	@SuppressWarnings("unchecked")
	public void init(List<DatabaseReference> refs)
	{
		referenceModel.removeAllElements();
		// The leading null entry gives an empty choice. removeAllElements clears the selection,
		// and the null entry is not auto-selected, so Apply is disabled once init returns.
		referenceModel.addElement(null);
		GUIUtil.copyInto(referenceModel, refs);
	}

	@Override
	protected JComponent createView()
	{
		PanelBuilder builder = new PanelBuilder(new FormLayout("0dlu:grow,3dlu,pref,3dlu,pref", "pref"));
		CellConstraints cc = new CellConstraints();
		builder.add(referenceCB, cc.xy(1, 1, "f,c"));
		builder.add(ComponentFactory.createButton(getActionMap().get(ACTION_CREATE)), cc.xy(3, 1, "f,c"));
		builder.add(ComponentFactory.createButton(getActionMap().get(ACTION_APPLY)), cc.xy(5, 1, "f,c"));
		return builder.getPanel();
	}

	public void addItemListener(ItemListener actionListener)
	{
		listeners.add(actionListener);
	}

	private void fireItemEvent(DatabaseReference ref)
	{
		if (listeners != null)
		{
			// Unlike the attachment panel, the event's source is the combo box, not this panel.
			ItemEvent ae = new ItemEvent(referenceCB, 0, ref, ItemEvent.SELECTED);
			for (int i = listeners.size() - 1; i >= 0; i--)
			{
				listeners.get(i).itemStateChanged(ae);
			}
		}
	}

	private class ApplyReferenceAction extends AbstractAction
	{
		public ApplyReferenceAction()
		{
			super(Labels.APPLY);
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			DatabaseReference ref = (DatabaseReference) referenceModel.getSelectedItem();
			fireItemEvent(ref);
		}

	}

	private class CreateReferenceAction extends AbstractAction
	{
		private CreateReferenceDialog createDialog;

		public CreateReferenceAction()
		{
			super(Labels.NEW);
		}

		public void actionPerformed(ActionEvent e)
		{
			// One dialog is created on the first click and then reused for later clicks.
			if (createDialog == null)
			{
				createDialog = new CreateReferenceDialog();
			}
			createDialog.readValues(null, null);
			createDialog.showDialog();
			// Name and description are read as soon as showDialog returns.
			String name = createDialog.getName();
			String desc = createDialog.getDescription();
			// Only a non-empty description creates a reference, even when the name is empty. An
			// empty description adds nothing.
			if (!StringUtil.isEmpty(desc))
			{
				DatabaseReference ref = new DatabaseReference(-1, null, name, desc);
				referenceModel.addElement(ref);
				// Selecting the new entry fires an item change that enables Apply. The reference
				// reaches listeners only when Apply is pressed.
				referenceModel.setSelectedItem(ref);
			}

		}

	}

	public static void main(String[] args)
	{
		GUIUtil.showPanel(new AddReferencePanel().getView());
	}
}

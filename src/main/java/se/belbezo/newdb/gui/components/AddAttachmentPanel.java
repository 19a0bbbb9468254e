/*
 * Lets the user choose a file and type a description. On Apply it builds a new attachment and
 * passes it to registered item listeners as a SELECTED item event. Apply starts disabled and
 * follows the browse panel's "file" property, so it is enabled only while a file is chosen.
 * Listeners are called in reverse order of registration. getSelectedObjects reports no selection.
 */
package se.belbezo.newdb.gui.components;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.BrowsePanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.newdb.domain.DatabaseAttachment;

public class AddAttachmentPanel extends AbstractPanel implements ItemSelectable
{

	private static final String ACTION_APPLY = "apply";
	private static final String ACTION_CREATE = "create";

	BrowsePanel browseP;
	JTextField descriptionTF;
	List<ItemListener> listeners = new ArrayList<ItemListener>();

	@Override
	protected void createActions()
	{
		getActionMap().put(ACTION_APPLY, new ApplyAttachmentAction());
	}

	@Override
	protected void createComponents()
	{
		// The browse panel is built with an empty filter array, so no file filter is passed in.
		browseP = ComponentFactory.createBrowsePanel(new FileFilter[] {});
		browseP.addPropertyChangeListener("file", new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent evt)
			{
				// Every change to the chosen file re-evaluates whether Apply may be used.
				checkActions();
			}
		});
		descriptionTF = ComponentFactory.createTextField();

	}

	private void checkActions()
	{
		// A null file disables Apply, and any chosen file enables it.
		getActionMap().get(ACTION_APPLY).setEnabled(browseP.getFile() != null);
	}

	public void clear()
	{
		browseP.setFile(null);
		descriptionTF.setText("");
	}

	@Override
	protected JComponent createView()
	{
		// The columns are label, gap, growing field, gap, button. In row 1 the browse panel spans
		// columns 3 to 5. Row 3 puts the description field in column 3 and the Apply button in
		// column 5.
		PanelBuilder builder = new PanelBuilder(new FormLayout("pref,3dlu,0dlu:grow,3dlu,pref", "pref,3dlu,pref"));
		CellConstraints cc = new CellConstraints();
		builder.addLabel(Labels.FILE, cc.xy(1, 1, "r,c"));
		builder.add(browseP, cc.xyw(3, 1, 3, "f,c"));
		builder.addLabel(Labels.DESCRIPTION, cc.xy(1, 3, "r,c"));
		builder.add(descriptionTF, cc.xy(3, 3, "f,c"));
		builder.add(ComponentFactory.createButton(getActionMap().get(ACTION_APPLY)), cc.xy(5, 3, "f,c"));
		return builder.getPanel();
	}

	public void addItemListener(ItemListener actionListener)
	{
		listeners.add(actionListener);
	}

	private void fireItemEvent(DatabaseAttachment attachment)
	{
		if (listeners != null)
		{
			// The event's source is this panel and its item is the new attachment. Listeners take
			// the attachment from the event's item.
			ItemEvent ae = new ItemEvent(this, 0, attachment, ItemEvent.SELECTED);
			// Walks backwards, so the listener added last hears the event first.
			for (int i = listeners.size() - 1; i >= 0; i--)
			{
				listeners.get(i).itemStateChanged(ae);
			}
		}
	}

	private class ApplyAttachmentAction extends AbstractAction
	{
		public ApplyAttachmentAction()
		{
			super(Labels.APPLY);
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			File file = browseP.getFile();
			// The attachment takes the chosen file's name and the description text, and the file
			// itself is set on it next. This step needs a file to be chosen, which Apply's enabled
			// state ensures.
			DatabaseAttachment attachment = new DatabaseAttachment(-1, null, file.getName(), descriptionTF.getText());
			attachment.setFile(file);
			fireItemEvent(attachment);
		}
	}

	public static void main(String[] args)
	{
		// Shows the panel on its own for a manual look at the layout.
		GUIUtil.showPanel(new AddAttachmentPanel().getView());
	}

	public Object[] getSelectedObjects()
	{
		return null;
	}

	public void removeItemListener(ItemListener l)
	{

	}

}

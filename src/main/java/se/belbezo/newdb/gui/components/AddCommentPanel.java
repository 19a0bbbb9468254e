/*
 * Wraps a text panel with Delete and Add toolbar buttons. Pressing either one sends an action
 * event, with command "Add" or "Delete", to listeners in reverse order of registration, and then
 * clears the text. Because the text is cleared only after the event, listeners must read getText
 * inside their callback. Add is enabled only while the text is non-empty, and Delete is enabled as
 * soon as the panel is created.
 */
package se.belbezo.newdb.gui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.DescriptionPanel;
import se.belbezo.facilialib.gui.util.DocumentAdapter;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.resources.BelbezoLibMessages;

public class AddCommentPanel extends AbstractPanel
{
	private static final String ACTION_ADD = "add";
	private static final String ACTION_DELETE = "delete";

	DescriptionPanel descP;
	List<ActionListener> listeners;

	@Override
	protected void createActions()
	{
		getActionMap().put(ACTION_ADD, new FireAddAction());
		getActionMap().put(ACTION_DELETE, new FireDeleteAction());
	}

	@Override
	protected void createComponents()
	{
		descP = new DescriptionPanel();
		// Horizontal glue before the buttons pushes Delete and Add to the right end of the
		// toolbar.
		descP.getToolBar().add(Box.createHorizontalGlue());
		descP.getToolBar().add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_DELETE)));
		descP.getToolBar().add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_ADD)));
		// This turns Delete on, overriding the disabled state its constructor sets. Delete can
		// therefore be pressed whatever the text holds.
		getActionMap().get(ACTION_DELETE).setEnabled(true);
		descP.getTextPane().getDocument().addDocumentListener(new DocumentAdapter()
		{
			public void handleChange(DocumentEvent e)
			{
				String text = descP.getText();
				// Runs on every document change. Typing one character enables Add, and deleting
				// the last one disables it again.
				boolean empty = text.length() == 0;
				getActionMap().get(ACTION_ADD).setEnabled(!empty);
			}
		});
	}

	@Override
	protected JComponent createView()
	{
		return descP.getView();
	}

	public void clear()
	{
		descP.setText("");
	}

	public void addActionListener(ActionListener actionListener)
	{
		// The list is made when the first listener is added. fireEdit checks for null, so firing
		// with no listeners does nothing.
		if (listeners == null)
		{
			listeners = new ArrayList<ActionListener>();
		}
		listeners.add(actionListener);
	}

	private void fireEdit(String text)
	{
		if (listeners != null)
		{
			ActionEvent ae = new ActionEvent(this, 0, text);
			for (int i = listeners.size() - 1; i >= 0; i--)
			{
				listeners.get(i).actionPerformed(ae);
			}
		}
	}

	private class FireAddAction extends AbstractAction
	{
		public FireAddAction()
		{
			super(BelbezoLibMessages.getString("AddCommentPanel.AddCommentButton"));
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Listeners still see the typed text during this call, because clear runs only
			// afterwards.
			fireEdit("Add");
			clear();
		}

	}

	private class FireDeleteAction extends AbstractAction
	{
		public FireDeleteAction()
		{
			super("Delete");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			fireEdit("Delete");
			clear();
		}

	}

	public static void main(String[] args)
	{
		GUIUtil.showPanel(new AddCommentPanel().getView());
	}

	public String getText()
	{
		return descP.getText();
	}
}

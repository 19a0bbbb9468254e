/*
 * Provides the editor strip under the comment list: an auto-growing text area bound to the model's
 * shared document, a toolbar with an SVN-link button, and Cancel/Submit buttons whose actions call
 * the model's cancel and submit. A private Handler listens to both the document and the model.
 * Document edits turn Submit on or off depending on whether any text is present. Model property
 * changes show Cancel while an existing row is being edited, and hide the whole view when the
 * model is made read-only. The SVN action inserts an HTML anchor at the caret.
 */
package se.belbezo.newdb.gui.components.comments;

import com.jidesoft.swing.AutoResizingTextArea;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.ui.svn.SVNBrowser;

public class DatabaseCommentEditPanel extends AbstractPanel {
	
	private static final String ACTION_CANCEL = "cancel";
	private static final String ACTION_SUBMIT = "submit";
	/**
	 * Keys into this panel's action map; createActions registers an action under each key, and
	 * createComponents and createView fetch them back by the same key.
	 */
	private static final Object ACTION_ADD_SVN_LINK = "add-svn-link";
	AutoResizingTextArea editTA;
	Set<AbstractButton> typeButtons;
	Set<AbstractButton> priorityButtons;
	AbstractButton submitB;
	AbstractButton cancelB;
	private JLabel titleL;
	private Handler handler;

	public DatabaseCommentEditPanel(DatabaseCommentModel model) {
		super(model);
		
	}
	

	

	@Override
	public DatabaseCommentModel getModel() {
		return (DatabaseCommentModel) super.getModel();
	}
	
	@Override
	public void setModel(Object model) {
		super.setModel(model);
		DatabaseCommentModel commentModel = (DatabaseCommentModel) model;
		DatabaseCommentModel old = getModel();
		
		if (handler == null)
			handler = new Handler();
		
		if (old != null) {
			commentModel.getDocument().removeDocumentListener(handler);
			commentModel.removePropertyChangeListener(handler);
		}
		
		super.setModel(commentModel);
		if (commentModel != null) {
			if (editTA != null) {
				// Points the text area at this model's document so typing lands in the text that
				// the model's submit reads; editTA is still null if the components have not been
				// built yet.
				editTA.setDocument(commentModel.getDocument());
			}
			
			// The Handler drives Submit's enabled state from document edits and Cancel and view
			// visibility from the model's property events.
			commentModel.getDocument().addDocumentListener(handler);
			commentModel.addPropertyChangeListener(handler);
		}
	}

	@Override
	public void createActions() {
		// createComponents looks up the submit and cancel actions here to build its buttons, so
		// these actions must be registered before the components are created.
		getActionMap().put(ACTION_SUBMIT, new SubmitAction());
		getActionMap().put(ACTION_CANCEL, new CancelAction());
		getActionMap().put(ACTION_ADD_SVN_LINK, new AddSVNLinkAction());
	}

	@Override
	protected JComponent createView() {
		JPanel panel = new JPanel(new BorderLayout());
		JPanel editP = new JPanel(new BorderLayout());
		Box toolbar = Box.createHorizontalBox();
		
		// Left to right: the SVN button, glue that pushes the rest to the right edge, a 5px gap,
		// then Cancel and Submit.
		toolbar.add(ComponentFactory.createButton(getActionMap().get(ACTION_ADD_SVN_LINK)));

		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(Box.createHorizontalStrut(5));
		toolbar.add(cancelB);
		toolbar.add(submitB);
		// The text area sits below the toolbar; the outer panel docks both at its bottom edge.
		editP.add(new JScrollPane(editTA), BorderLayout.SOUTH);
		editP.add(toolbar, BorderLayout.NORTH);
		
		panel.add(editP, BorderLayout.SOUTH);
		
		return panel;
	}

	@Override
	protected void createComponents() {
		DatabaseCommentModel model = getModel();
		titleL = ComponentFactory.createLabel();
		// The editor shares the model's document, so nothing has to be copied when the model loads
		// a comment for editing or clears the text after submitting.
		editTA = new AutoResizingTextArea(model.getDocument());
		// Grows with its content up to five rows; the surrounding scroll pane takes over beyond
		// that.
		editTA.setMaxRows(5);
		editTA.setLineWrap(true);
		editTA.setWrapStyleWord(true);
		submitB = ComponentFactory.createButton(getActionMap().get(ACTION_SUBMIT));
		cancelB = ComponentFactory.createButton(getActionMap().get(ACTION_CANCEL));
		
		// Cancel only matters while an existing row is being edited, so it stays hidden until the
		// Handler sees an edited-row change to a row other than -1.
		cancelB.setVisible(false);
	}
	
	public void hideButtons () {
		submitB.setVisible(false);
		cancelB.setVisible(false);
	}
	
	private class SubmitAction extends AbstractAction {
		public SubmitAction() {
			super(Labels.SUBMIT);
			// Starts disabled because the document starts empty; checkCanSubmit enables it on the
			// first insert.
			setEnabled(false);
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			getModel().submit();
		}
		
	}
	private class CancelAction extends AbstractAction {
		public CancelAction() {
			super(Labels.CANCEL);
			setEnabled(false);
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			getModel().cancel();
		}
		
	}
	public class AddSVNLinkAction extends AbstractAction {

		public AddSVNLinkAction() {
			
			super("SVN"); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				SVNDirEntry entry = SVNBrowser.showBrowser("SVN", null);
				if (entry != null) {
					// The link pins the entry's revision: an entry with decoded URL U at revision
					// 42 yields U?r=42, and the anchor text is the entry's name.
					String url = entry.getURL().toDecodedString() + "?r=" + entry.getRevision(); 
					String href = "<a href=\"" + url + "\">" + entry.getName() + "</a>";
					int pos = editTA.getCaretPosition();
					// The anchor goes in as raw markup at the caret; the list renderer later shows
					// the comment inside an html body, so the markup appears there as a clickable
					// link.
					editTA.insert(href, pos);
				}
				
			} catch (SVNException e) {
				Dialogs.exception(
						getView(), 
						"Failed to connect to SVN", "I could not connect to Subversion. Please check your connection settings by clicking the preferences button in the lower right corner.",
						e);
			}
			
		}

	}
	private class Handler implements PropertyChangeListener, DocumentListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			DatabaseCommentModel model = (DatabaseCommentModel) evt.getSource();
			
			if (DatabaseCommentModel.PROPERTY_EDITED_ROW.equals(evt.getPropertyName())) {
				// -1 means a new comment is being written rather than an existing row being
				// edited, so there is nothing to cancel back to.
				if (model.getEditedRow() == -1) {
					cancelB.setVisible(false);
				} else {
					cancelB.setVisible(true);
				}
				
			} else if (DatabaseCommentModel.PROPERTY_EDITABLE.equals(evt.getPropertyName())) {
				if (model.isEditable()) {
					getView().setVisible(true);
				} else {
					// Leaving edit mode before hiding keeps the model from staying tied to a row
					// once the panel can no longer be used.
					model.setEditedRow(-1);
					getView().setVisible(false);
				}
			}
			
			
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			checkCanSubmit();
		}
		
		@Override
		public void removeUpdate(DocumentEvent e) {
			checkCanSubmit();
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			
		}

		private void checkCanSubmit() {
			// Submit is enabled exactly when the document holds at least one character, so after
			// the model clears the text (length 0) the button turns off again.
			boolean canSubmit = getModel().getDocument().getLength() > 0;
			getActionMap().get(ACTION_SUBMIT).setEnabled(canSubmit);
		}
		
	}

}

/*
 * Holds the state shared by the comment list and the editor: a list model of comments, one
 * plain-text document for the comment being written, the edited row index, and an editable flag,
 * with property events for the last two. The row index selects the mode. At -1, submit appends a
 * new comment stamped with the current user and time; at a row index, setEditedRow copies that
 * row's text into the document, and submit replaces that row. init loads comments into the list
 * model, and getComments copies them back out.
 */
package se.belbezo.newdb.gui.components.comments;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.IDatabaseModel;

public class DatabaseCommentModel {
	
	public static final String PROPERTY_EDITED_ROW = "edited-row";
	public static final String PROPERTY_EDITABLE = "editable";
	
	/**
	 * -1 means no row is being edited; any other value must be a valid index into listModel.
	 */
	int editedRow;
	protected final DefaultListModel<DatabaseComment> listModel;
	private final PlainDocument document;
	private final PropertyChangeSupport support;
	protected IDatabaseModel databaseModel;
	protected AbstractDatabaseObject commentedObject;
	private boolean editable = true;

	public DatabaseCommentModel() {
		this.editedRow = -1;
		this.listModel = new DefaultListModel<DatabaseComment>();
		this.document = new PlainDocument();
		this.support = new PropertyChangeSupport(this);
	}

	
	public IDatabaseModel getDatabaseModel() {
		return databaseModel;
	}

	public void setDatabaseModel(IDatabaseModel databaseModel) {
		this.databaseModel = databaseModel;
	}

	public AbstractDatabaseObject getCommentedObject() {
		return commentedObject;
	}

	public void setCommentedObject(AbstractDatabaseObject commentedObject) {
		this.commentedObject = commentedObject;
	}

	public int getEditedRow() {
		return editedRow;
	}

	public void setEditedRow(int editedRow) {
		int old = this.editedRow;
		this.editedRow = editedRow;
		
		if (editedRow != -1) {
			// Replaces the document contents with the chosen comment's text; the index must exist
			// in listModel, or getElementAt throws.
			clear();
			DatabaseComment comment = listModel.getElementAt(editedRow);
			try {
				document.insertString(0, comment.getComment(), null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		// The edit panel listens for this event to show its Cancel button whenever the value is
		// not -1.
		firePropertyChange(PROPERTY_EDITED_ROW, old, editedRow);
	}


	public Document getDocument() {
		return document;
	}


	public DefaultListModel<DatabaseComment> getListModel() {
		return listModel;
	}


	public void edit(int row) {
		setEditedRow(row);
	}


	public void clear() {
		try {
			this.document.remove(0, this.document.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}


	public void remove(int mouseIndex) {
		if (mouseIndex != -1) {
			listModel.remove(mouseIndex);
		}
	}

	public void submit() {
		try {
			if (editedRow != -1) {
				DatabaseComment comment = listModel.getElementAt(editedRow);
				// The edited text becomes a new unsaved comment (id -1) in place of the old one, so
				// storing the list replaces the stored comment instead of changing a shared copy.
				comment = new DatabaseComment(-1, comment.getProject(), getText(), comment.getUser());
				listModel.setElementAt(comment, editedRow);
			} else {
				DatabaseComment comment = new DatabaseComment(
						-1, null, getText(), databaseModel.getCurrentUser(), new Date(System.currentTimeMillis()));
				
				listModel.addElement(comment);
			}
			// Clearing the document fires removal events, which switch the editor's Submit button
			// off again.
			clear();
			setEditedRow(-1);
		} catch(Exception e) {
			// A failure at any step, such as a missing database model for a new comment, is
			// reported in a dialog instead of being thrown to the caller.
			Dialogs.exception("Failed to update comment", e);
		}
	}


	protected String getText() {
		try {
			String text = document.getText(0, document.getLength());
			return text;
		} catch (BadLocationException e) {
			// Returns null if the document cannot be read; submit would then store null as the
			// comment text.
			return null;
		}
	}


	public void cancel() {
		editedRow = -1;
		
	}
	
	
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		support.firePropertyChange(propertyName, oldValue, newValue);
	}


	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener); 
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		support.removePropertyChangeListener(propertyName, listener);
	}

	public void init(List<DatabaseComment> comments) {
		// Drops any half-written text along with the old list before the new comments are loaded.
		clear();
		listModel.removeAllElements();
		if (comments != null) {
			GUIUtil.copyInto(listModel, comments);
		}
	}
	
	public List<DatabaseComment> getComments () {
		// Returns a fresh list, so changes to it do not alter listModel.
		List<DatabaseComment> comments = new ArrayList<>();
		GUIUtil.copyFrom(listModel, comments);
		return comments;
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	public void setEditable(boolean b) {
		boolean old = isEditable();
		this.editable = b;
		// The edit panel reacts to this event: on false it resets the edited row to -1 and hides
		// itself, and on true it shows itself again.
		support.firePropertyChange(PROPERTY_EDITABLE, old, editable);
	}
	

}

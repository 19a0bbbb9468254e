package se.belbezo.newdb.gui.components.comments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseComment;

/**
 * This model requires a database to be active to work. It opens communication
 * directly with this database and is thus suitable for components in the wild.
 * 
 * 
 */
public class DirectDatabaseCommentModel extends DatabaseCommentModel {
    @Override
    public void remove(int mouseIndex) {
        // -1 means no row is under the mouse, so nothing is removed.
        if (mouseIndex != -1) {
            final DatabaseComment comment = listModel.getElementAt(mouseIndex);
    
            try {
                // The database is changed first; the list row is dropped only if that succeeds, so
                // on failure the list still shows the comment.
                databaseModel.removeComment(commentedObject, comment);
                listModel.remove(mouseIndex);
            } catch (DatabaseException e) {
                Dialogs.exception(e);
            }
        }
    }

    @Override
    public void submit() {
        try {
            // editedRow is -1 when no existing row is being edited, so the text becomes a new
            // comment.
            if (editedRow != -1) {
                DatabaseComment comment = listModel.getElementAt(editedRow);
    
                // Database:
                databaseModel.updateComment(comment, getText());
                // GUI:
                listModel.setElementAt(comment, editedRow);
            } else {
                DatabaseComment comment = databaseModel.addComment(commentedObject, getText());
                listModel.addElement(comment);
            }
            // Cleared only on success, so the typed text survives a failed save; the next text
            // is a new comment again.
            clear();
            setEditedRow(-1);
        } catch (Exception e) {
            Dialogs.exception("Failed to update comment", e);
        }
    }

    @Override
    public void setCommentedObject(AbstractDatabaseObject d) {
        commentedObject = d;
        init(d);
    }

    public void init(AbstractDatabaseObject commentedObject) {
        List<DatabaseComment> comments = Collections.<DatabaseComment> emptyList();
        // With a null object, or when reading fails, the list is emptied.
        if (commentedObject != null) {
            try {
                comments = databaseModel.getComments(commentedObject.getCommentIds());
            } catch (DatabaseException e) {
                Dialogs.exception(e);
            }
        }
        init(comments);
    }

    @Override
    public List<DatabaseComment> getComments() {
        // Returns a copy, so callers can change it without touching the list model.
        List<DatabaseComment> comments = new ArrayList<DatabaseComment>();
        GUIUtil.copyFrom(listModel, comments);
        return comments;
    }
}

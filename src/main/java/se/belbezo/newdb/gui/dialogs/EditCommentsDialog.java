/*
 * Lets the user edit a list of comments and returns the edited list, or null when the dialog is
 * cancelled. showDialog binds the comment panel's model to the given database model and loads the
 * comments before display. confirm and cancel record the outcome in a field, and showDialog
 * returns that field after the inherited showDialog returns.
 */
package se.belbezo.newdb.gui.dialogs;

import java.util.List;

import javax.swing.JComponent;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.components.comments.DatabaseCommentPanel;

/**
 * A Dialog displaying some comments for you to edit.
 * 
 * @see DatabaseCommentPanel
 */
public class EditCommentsDialog extends AbstractDialog {

        private List<DatabaseComment> comments = null;
        DatabaseCommentPanel commentsPanel;

        public EditCommentsDialog() {
                super();
                setTitle(BelbezoLibMessages.getString("EditCommentsDialog.EditCommentsDialogTitle")); //$NON-NLS-1$

                getDialog().setSize(400, 400);
        }

        protected JComponent createView() {
                return commentsPanel.getView();
        }

        @Override
        protected void createComponents() {
                // createView dereferences this panel, so it must be built before the view is
                // requested.
                commentsPanel = new DatabaseCommentPanel();
        }

        public List<DatabaseComment> showDialog(IDatabaseModel databaseModel, List<DatabaseComment> associatedComments) {
        	commentsPanel.getCommentModel().setDatabaseModel(databaseModel);
            commentsPanel.getCommentModel().init(associatedComments);

            super.showDialog();

            // Returns whatever confirm or cancel last recorded. That is the model's current list
            // after confirm, and null after cancel or when neither has run.
            return comments;
        }

        /* (non-Javadoc)
         * @see se.belbezo.facilialib.gui.component.AbstractDialog#confirm()
         */
        @Override
        public void confirm() {
                super.confirm();

                // The list is read after the base confirm, so it reflects the model as the user
                // left it.
                comments = commentsPanel.getCommentModel().getComments();
        }

        /* (non-Javadoc)
         * @see se.belbezo.facilialib.gui.component.AbstractDialog#cancel()
         */
        @Override
        public void cancel() {
                super.cancel();

                comments = null;
        }

}

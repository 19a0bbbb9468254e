/*
 * Shows a text panel for editing a comment and keeps the outcome. Confirm stores the panel text
 * and cancel stores null, and both hide the dialog. Callers open it with showDialog and read the
 * result through getComment afterwards.
 */
package se.belbezo.newdb.gui.view.review;

import javax.swing.JComponent;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.DescriptionPanel;
import se.belbezo.facilialib.resources.BelbezoLibMessages;

/**
 * Dialog for entering a comment.
 */
public class SetCommentDialog extends AbstractDialog {

    DescriptionPanel commentP;

    /**
     * Null before any confirm and after cancel; after confirm it holds the panel text, which may
     * be empty.
     */
    String comment;

    public SetCommentDialog() {
        getDialog().setSize(400, 400);
        setTitle(BelbezoLibMessages.getString("SetCommentDialog.Title"));
    }

    @Override
    public void cancel() {
        comment = null;
        getDialog().setVisible(false);
    }

    @Override
    public void confirm() {
        comment = commentP.getText();
        getDialog().setVisible(false);
    }

    @Override
    protected void createComponents() {
        commentP = new DescriptionPanel();
    }

    protected JComponent createView() {
        return commentP.getView();
    }

    /**
     * A null initial text is shown as empty. The previous result stays in comment until the next
     * confirm or cancel.
     */
    public void showDialog(String text) {
        commentP.setText(text != null ? text : "");
        getDialog().setVisible(true);
    }

    public String getComment() {
        return comment;
    }
}

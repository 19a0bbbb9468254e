/*
 * Shows the comments of whichever review is currently selected in the workbench. createComponents
 * builds the comment model and panel, the constructor then gives the model the database model, and
 * a listener on the "selected-review" selection points that model at each newly selected review.
 * The panel therefore follows the row chosen in the review history table.
 */
package se.belbezo.newdb.gui.view.review;

import javax.swing.JComponent;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.newdb.domain.DatabaseReview;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.components.comments.DatabaseCommentPanel;
import se.belbezo.newdb.gui.components.comments.DirectDatabaseCommentModel;

public class DatabaseReviewCommentsPanel extends AbstractPanel {
    private DatabaseCommentPanel commentPanel;
    private DirectDatabaseCommentModel commentModel;
    
    public DatabaseReviewCommentsPanel(final IDatabaseModel databaseModel) {
        setDatabaseModel(databaseModel);
        installListeners();
    }
    
    private void installListeners() {
        Workbench.getSelectionManager().addPropertyChangeListener("selected-review", evt -> commentModel.setCommentedObject((DatabaseReview) evt.getNewValue()));
    }
    
    private void setDatabaseModel(final IDatabaseModel databaseModel) {
        // commentModel must already exist here, so createComponents has to have run before the
        // constructor body reaches this call.
        commentModel.setDatabaseModel(databaseModel);
    }
    
    @Override
    protected JComponent createView() {
        return commentPanel.getView();
    }
    
    /**
     * @see se.belbezo.facilialib.gui.component.AbstractPanel#createComponents()
     */
    @Override
    protected void createComponents() {
        commentModel = new DirectDatabaseCommentModel();
        commentPanel = new DatabaseCommentPanel();
        commentPanel.setCommentModel(commentModel);
    }
}

/*
 * A values panel for the quality-control view that registers no actions and supplies no tool bar,
 * and otherwise keeps the behaviour of DatabaseValuesPanel.
 */
package se.belbezo.newdb.gui.view.review;

import javax.swing.JToolBar;

import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.view.values.DatabaseValuesPanel;

public class DatabaseReviewValuesPanel extends DatabaseValuesPanel {
    public DatabaseReviewValuesPanel(final IDatabaseModel databaseModel) {
        super(databaseModel);

    }
    
    /* (non-Javadoc)
     * @see se.belbezo.newdb.gui.view.values.DatabaseValuesPanel#createActions()
     */
    @Override
    protected void createActions() {
        // The review panel registers no actions.
    }
    
    /* (non-Javadoc)
     * @see se.belbezo.newdb.gui.view.values.DatabaseValuesPanel#createToolBar()
     */
    @Override
    protected JToolBar createToolBar() {
        // null is returned in place of a tool bar.
        return null;
    }

}

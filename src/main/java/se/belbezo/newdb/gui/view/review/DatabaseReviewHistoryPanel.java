/*
 * Lists the model's review search results in a table and keeps the table's row selection and the
 * workbench's "selected-review" selection in step in both directions. Choosing a row publishes its
 * review, and a review selected elsewhere selects its row. The selectionChanging flag is shared by
 * both listener paths so that neither direction echoes back into the other. Whenever the table
 * model changes, the first row is selected, which in turn publishes that review.
 */
package se.belbezo.newdb.gui.view.review;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.table.ListModelAdapter;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.newdb.domain.DatabaseReview;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.domain.ReviewSearchListModel;

public class DatabaseReviewHistoryPanel extends AbstractPanel {
    private IDatabaseModel databaseModel;
    private JXTable reviewTable;
    private ListModelAdapter<DatabaseReview> reviewTableModel;
    private boolean selectionChanging;
    private ReviewSearchListModel reviewSearchListModel;
    
    public DatabaseReviewHistoryPanel(final IDatabaseModel databaseModel) {
        setDatabaseModel(databaseModel);
    }
    
    private void setDatabaseModel(final IDatabaseModel databaseModel) {
        this.databaseModel = databaseModel;
        if (this.databaseModel != null) {
            // The table is backed by the list model returned from getReviewSearchResults, the same
            // getter the review view uses to run review searches.
            reviewSearchListModel = this.databaseModel.getReviewSearchResults();
            reviewTableModel = new ListModelAdapter<DatabaseReview>(reviewSearchListModel, new ReviewBeanModel());
            reviewTable.setModel(reviewTableModel);
        }
        installListeners();
    }
    
    /**
     * Sets the reviewSearchListModel.
     * @param listModel {@link ReviewSearchListModel}
     */
    public void setReviewSearchListModel(ReviewSearchListModel listModel) {
        reviewSearchListModel = listModel;
        // The list is swapped on the existing adapter, so the table keeps its model object and the
        // listener installed on it.
        reviewTableModel.setListModel(listModel);
    }
    
    protected void setSelectionChanging(final boolean changing) {
        selectionChanging = changing;
    }
    protected boolean isSelectionChanging() {
        return selectionChanging;
    }
    
    private void installListeners() {
        final SelectedObjectsHandler selectedObjectsHandler = new SelectedObjectsHandler();
        Workbench.getSelectionManager().addPropertyChangeListener(selectedObjectsHandler);
        reviewTable.getSelectionModel().addListSelectionListener(selectedObjectsHandler);
        // invokeLater lets the table finish handling the model event before the selection is set.
        // Selecting row 0 then reaches valueChanged, which publishes the first review.
        reviewTableModel.addTableModelListener(evt -> SwingUtilities.invokeLater(() -> {
            reviewTable.getSelectionModel().setSelectionInterval(0, 0);
        }));
    }
    
    /**
     * propertyChange maps a published review to its row, and valueChanged maps a chosen row to a
     * published review.
     */
    protected class SelectedObjectsHandler implements PropertyChangeListener, ListSelectionListener {
        /**
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("selected-review".equals(evt.getPropertyName())) {
                try {
                    // When this panel is itself publishing the review, valueChanged has already
                    // set the flag, so the row is left as it is.
                    if (!isSelectionChanging()) {
                        DatabaseReview review = (DatabaseReview) evt.getNewValue();
                        int row = reviewTableModel.indexOf(review);
                        reviewTable.getSelectionModel().setSelectionInterval(row, row);
                    }
                } catch (Exception e) {
                } finally {
                    // The flag is cleared on every "selected-review" event, whether or not this
                    // handler changed the selection.
                    setSelectionChanging(false);
                }
            }
        }
        /**
         * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
         */
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Adjusting events during a drag are skipped, so only the final row is published.
            if ((!isSelectionChanging()) && (!e.getValueIsAdjusting())) {
                try {
                    // This is set before publishing so that the resulting "selected-review" event,
                    // when it reaches propertyChange, does not reselect the row.
                    setSelectionChanging(true);
                    int index = GUIUtil.getSelectedRow(reviewTable);
                    // When no row is selected, the index is -1 and null is published as the
                    // selected review.
                    DatabaseReview review = (index != -1) ? reviewTableModel.getItem(index) : null;
                    Workbench.getSelectionManager().setSelection("selected-review", review);
                } catch (Exception e1) {
                } finally {
                    setSelectionChanging(false);
                }
            }
        }
    }
    
    /**
     * @see se.belbezo.facilialib.gui.component.AbstractPanel#createView()
     */
    @Override
    protected JComponent createView() {
        return ComponentFactory.createScrollPane(reviewTable);
    }
    
    /**
     * @see se.belbezo.facilialib.gui.component.AbstractPanel#createComponents()
     */
    @Override
    protected void createComponents() {
        reviewTable = ComponentFactory.createTable();
    }
}

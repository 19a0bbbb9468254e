/*
 * Builds the quality-control workbench view from four panels: instances on the left, and on the
 * right the values above a split of review comments and review history. Changing the
 * "selected-instances" selection re-validates the view's actions. For the first selected instance
 * it also reruns the entry search and the review search on the shared model's result lists, the
 * second of which backs the history table. That table then selects its first row and so publishes
 * a review for the comments panel.
 */
package se.belbezo.newdb.gui.view.review;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.workbench.AbstractWorkbenchView;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;

public class DatabaseReviewView extends AbstractWorkbenchView {
    public static final String ID = "Quality Control";
    
    private DatabaseReviewInstancePanel instanceP;
    private DatabaseReviewValuesPanel valueP;
    private DatabaseReviewHistoryPanel reviewHistoryP;
    private DatabaseReviewCommentsPanel reviewCommentsP;
    
    public DatabaseReviewView() {
        super(Labels.QUALITY_CONTROL, null);
    }
    
    protected void createComponents() {
        instanceP = new DatabaseReviewInstancePanel(DefaultDatabaseModel.getModel());
        // setDatabaseModel is called after construction so that the panel's listener for role and
        // instance updates is installed on the shared model.
        instanceP.setDatabaseModel(DefaultDatabaseModel.getModel());
        Workbench.getSelectionManager().addPropertyChangeListener("selected-instances", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                validateActions();
            }
        });
        valueP = new DatabaseReviewValuesPanel(DefaultDatabaseModel.getModel());
        valueP.setDatabaseModel(DefaultDatabaseModel.getModel());
        reviewHistoryP = new DatabaseReviewHistoryPanel(DefaultDatabaseModel.getModel());
        reviewCommentsP = new DatabaseReviewCommentsPanel(DefaultDatabaseModel.getModel());
        
        Workbench.getSelectionManager().addPropertyChangeListener("selected-instances", evt -> {
            final List<DatabaseInstance> instances = (List<DatabaseInstance>) Workbench.getSelectionManager().getSelection("selected-instances");
            // With an empty selection no search runs and the previous results stay shown; with
            // several instances, only the first is searched.
            if (!CollectionUtil.isEmpty(instances)) {
                final DatabaseInstance instance = instances.get(0);
                DefaultDatabaseModel.getModel().getEntrySearchResults().searchEntries(instance);
                DefaultDatabaseModel.getModel().getReviewSearchResults().searchReviews(instance);
            }
        });
    }
    
    protected JComponent createView() {
        JPanel view = ComponentFactory.createPanel(new BorderLayout());
        JSplitPane reviewPane = ComponentFactory.createSplitPane(JSplitPane.HORIZONTAL_SPLIT, DatabaseGUIUtil.createTitledPanel(BelbezoLibMessages.getString("DatabaseReviewView.TitleReviewComments"), reviewCommentsP), DatabaseGUIUtil.createTitledPanel(BelbezoLibMessages.getString("DatabaseReviewView.TitleReviews"), reviewHistoryP));
        // The divider starts 500 pixels from the left, which gives the comments panel that initial
        // width; the main split below uses the same offset for the instance list.
        reviewPane.setDividerLocation(500);
        final JSplitPane centerPane = ComponentFactory.createSplitPane(JSplitPane.VERTICAL_SPLIT, DatabaseGUIUtil.createTitledPanel(BelbezoLibMessages.getString("DatabaseReviewView.TitleValues"), valueP), reviewPane);
        // A resize weight of 0.5 gives the values panel and the review panes equal shares of any
        // extra height.
        centerPane.setResizeWeight(0.5);
        final JSplitPane mainPane = ComponentFactory.createSplitPane(JSplitPane.HORIZONTAL_SPLIT, DatabaseGUIUtil.createTitledPanel(BelbezoLibMessages.getString("DatabaseReviewView.TitleInstances"), instanceP), centerPane);
        mainPane.setDividerLocation(500);
        view.add(mainPane, BorderLayout.CENTER);
        return view;
    }
}

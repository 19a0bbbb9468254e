/*
 * Adds the quality-control workflow to the instance list: tool bar buttons that move the selected
 * instances between usability states such as draft, under revision, returned from revision and
 * accepted. createActions registers seven actions under fixed keys. recreateToolBar chooses which
 * of them to show from the current role, and validateActions enables each one from the role and
 * the usability type of every selected instance. A database listener rebuilds the tool bar when
 * the user or project changes and reruns validateActions when an instance is updated. Each action
 * works on getSelectedInstances, calls the shared DefaultDatabaseModel and reports failures in an
 * exception dialog.
 */
package se.belbezo.newdb.gui.view.review;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.ArrayUtil;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DatabaseReview;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.view.values.DatabaseInstanceCellRenderer;
import se.belbezo.newdb.gui.view.values.DatabaseInstancePanel;
import se.belbezo.newdb.gui.view.values.DatabaseReviewInstanceCellRenderer;

public class DatabaseReviewInstancePanel extends DatabaseInstancePanel {
    /**
     * These are keys into the panel's action map; createActions, recreateToolBar and
     * validateActions must all use the same keys for the buttons and enabled states to reach the
     * same action objects.
     */
    private static final Object ACTION_REQUEST_REVIEW_ACTION = "request-review";
    private static final Object ACTION_SUGGEST_ACCEPT = "mark-review-as-accepted";
    private static final Object ACTION_SUGGEST_REJECT = "mark-review-as-rejected";
    private static final Object ACTION_MARK_AS_REVIEWED = "mark-as-reviewed";
    private static final Object ACTION_MARK_AS_ACCEPTED = "mark-as-accepted";
    private static final Object ACTION_MARK_AS_DRAFT = "mark-as-draft";
    private static final Object ACTION_MARK_AS_REJECTED = "mark-as-rejected";
    
    /**
     * @see se.belbezo.newdb.gui.view.values.DatabaseInstancePanel#createActions()
     */
    @Override
    protected void createActions() {
        getActionMap().put(ACTION_REQUEST_REVIEW_ACTION, new RequestReviewAction());
        getActionMap().put(ACTION_SUGGEST_ACCEPT, new MarkReviewAsAcceptedAction());
        getActionMap().put(ACTION_SUGGEST_REJECT, new MarkReviewAsRejectedAction());
        getActionMap().put(ACTION_MARK_AS_REVIEWED, new MarkAsReviewedAction());
        getActionMap().put(ACTION_MARK_AS_ACCEPTED, new MarkAsAcceptedAction());
        getActionMap().put(ACTION_MARK_AS_DRAFT, new MarkAsDraftAction());
        getActionMap().put(ACTION_MARK_AS_REJECTED, new MarkAsRejectedAction());
        super.createActions();
    }
    
    @Override
    public void setDatabaseModel(final IDatabaseModel databaseModel) {
        super.setDatabaseModel(databaseModel);
        // Each call registers one more listener on the model. A user or project change can change
        // the current role, so the whole tool bar is rebuilt; an instance update can change
        // usability types, so only the enabled states are recomputed.
        databaseModel.addDatabaseListener(new DatabaseListener() {
            /**
             * @see se.belbezo.newdb.domain.DatabaseListener#databaseChanged(se.belbezo.newdb.domain.DatabaseEvent)
             */
            @Override
            public void databaseChanged(final DatabaseEvent event) {
                if (event.getType() == DatabaseEvent.TYPE_USER_SELECTED || event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED) {
                    DatabaseReviewInstancePanel.this.recreateToolBar();
                } else if (event.getType() == DatabaseEvent.TYPE_INSTANCE_UPDATED) {
                    DatabaseReviewInstancePanel.this.validateActions();
                }
            }
        });
    }
    
    /**
     * @see se.belbezo.newdb.gui.view.values.DatabaseInstancePanel#createToolBar()
     */
    @Override
    protected JToolBar createToolBar() {
        return recreateToolBar();
    }
    
    /**
     * Fills the tool bar with the buttons matching the current role.
     */
    protected JToolBar recreateToolBar() {
        // The existing tool bar is reused and emptied rather than replaced, so the component
        // already placed in the view shows the new buttons.
        JToolBar toolBar = getToolBar();
        if (toolBar == null) {
            toolBar = ComponentFactory.createToolBar();
        }
        final DatabaseRole role = DefaultDatabaseModel.getModel().getCurrentRole();
        toolBar.removeAll();
        // A null or guest role leaves the tool bar empty.
        if (role != null && !role.isGuest()) {
            // Operators and administrators are checked first, so a role that is also a reviewer
            // gets only these four buttons.
            if (role.isOperator() || role.isAdministrator()) {
                toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_REQUEST_REVIEW_ACTION), BelbezoLibMessages.getString("DatabaseReviewView.RequestReviewButton")));
                toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_MARK_AS_DRAFT), BelbezoLibMessages.getString("DatabaseReviewView.MarkAsDraftButton")));
                toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_MARK_AS_ACCEPTED), BelbezoLibMessages.getString("DatabaseReviewView.MarkAsAcceptedButton")));
                toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_MARK_AS_REJECTED), BelbezoLibMessages.getString("DatabaseReviewView.MarkAsRejectedButton")));
            } else if (role.isReviewer()) {
                toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_SUGGEST_ACCEPT), BelbezoLibMessages.getString("DatabaseReviewView.RecommendButton")));
                toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_SUGGEST_REJECT), BelbezoLibMessages.getString("DatabaseReviewView.DontRecommendButton")));
                toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_MARK_AS_REVIEWED), BelbezoLibMessages.getString("DatabaseReviewView.MarkAsReviewedButton")));
            }
        }        
        return toolBar;
    }
    
    public DatabaseReviewInstancePanel(final DefaultDatabaseModel databaseModel) {
        super(databaseModel);
    }
    
    /**
     * @see se.belbezo.newdb.gui.view.values.DatabaseInstancePanel#createRenderer()
     */
    @Override
    public DatabaseInstanceCellRenderer createRenderer() {
        return new DatabaseReviewInstanceCellRenderer();
    }
    /**
     * @see se.belbezo.newdb.gui.view.values.DatabaseInstancePanel#validateActions()
     */
    @Override
    public void validateActions() {
        final DatabaseRole role = DefaultDatabaseModel.getModel().getCurrentRole();
        final DatabaseInstance[] instances = getSelectedInstances();
        // instancesSelected is false when nothing is selected or there is no current role; because
        // every flag below starts from it with &&, the role methods are never called on a null
        // role.
        final boolean instancesSelected = !ArrayUtil.isEmpty(instances) && role != null;
        // Each flag starts from the role rule and is then AND-ed with a usability test for every
        // selected instance, so one instance in the wrong state disables the action. Example: an
        // operator selecting one DRAFT and one ACCEPTED instance gets request review, draft and
        // accepted false, and rejected true, since only rejection allows both states.
        boolean canRequestReview = instancesSelected && ((role.isAdministrator()) || (role.isOperator()));
        for (int i = 0; i < instances.length; i++) {
            int usabilityId = instances[i].getUsabilityType().getId();
            canRequestReview &= (usabilityId == DatabaseUsabilityType.DRAFT);
        }
        // Reviewer actions need every selected instance to be under revision.
        boolean canPerformReviewerAction = instancesSelected && role.isReviewer();
        for (int i = 0; i < instances.length; i++) {
            int usabilityId = instances[i].getUsabilityType().getId();
            canPerformReviewerAction &= (usabilityId == DatabaseUsabilityType.UNDER_REVISION);
        }
        // A return to draft needs each instance to be either returned from revision or accepted.
        boolean canMarkAsDraft = instancesSelected && ((role.isAdministrator()) || (role.isOperator()));
        for (int i = 0; i < instances.length; i++) {
            int usabilityId = instances[i].getUsabilityType().getId();
            canMarkAsDraft &= ((usabilityId == DatabaseUsabilityType.RETURNED_FROM_REVISION) || (usabilityId == DatabaseUsabilityType.ACCEPTED));
        }
        // Rejection allows the widest set of states: returned from revision, accepted or draft.
        boolean canMarkAsRejected = instancesSelected && ((role.isAdministrator()) || (role.isOperator()));
        for (int i = 0; i < instances.length; i++) {
            int usabilityId = instances[i].getUsabilityType().getId();
            canMarkAsRejected &= ((usabilityId == DatabaseUsabilityType.RETURNED_FROM_REVISION) || (usabilityId == DatabaseUsabilityType.ACCEPTED) || (usabilityId == DatabaseUsabilityType.DRAFT));
        }
        // Final acceptance needs every instance to be returned from revision.
        boolean canMarkAsAccepted = instancesSelected && ((role.isAdministrator()) || (role.isOperator()));
        for (int i = 0; i < instances.length; i++) {
            int usabilityId = instances[i].getUsabilityType().getId();
            canMarkAsAccepted &= (usabilityId == DatabaseUsabilityType.RETURNED_FROM_REVISION);
        }
        getActionMap().get(ACTION_REQUEST_REVIEW_ACTION).setEnabled(canRequestReview);
        getActionMap().get(ACTION_MARK_AS_DRAFT).setEnabled(canMarkAsDraft);
        getActionMap().get(ACTION_MARK_AS_ACCEPTED).setEnabled(canMarkAsAccepted);
        getActionMap().get(ACTION_MARK_AS_REJECTED).setEnabled(canMarkAsRejected);
        // The three reviewer actions share one flag, so they are always enabled or disabled
        // together.
        getActionMap().get(ACTION_SUGGEST_ACCEPT).setEnabled(canPerformReviewerAction);
        getActionMap().get(ACTION_SUGGEST_REJECT).setEnabled(canPerformReviewerAction);
        getActionMap().get(ACTION_MARK_AS_REVIEWED).setEnabled(canPerformReviewerAction);
    }
    
    /**
     * Sends the selected instances to revision with one reviewer chosen from the current project's
     * reviewers.
     */
    @SuppressWarnings("serial")
    private class RequestReviewAction extends AbstractAction {
        public RequestReviewAction() {
            ActionRepository.decorate(this, "RequestReviewAction");
            // Each action starts disabled until validateActions evaluates a selection.
            setEnabled(false);
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final Collection<DatabaseUser> reviewingUsers = new ArrayList<DatabaseUser>();
            // The reviewers are copied into a list so they can be offered to the combo box as a
            // plain array.
            reviewingUsers.addAll(DefaultDatabaseModel.getModel().getReviewersForCurrentProject());
            final JComboBox box = ComponentFactory.createComboBox(reviewingUsers.toArray());
            // Nothing changes if the dialog is dismissed; on confirmation, the user chosen in the
            // combo box becomes the reviewer for all selected instances.
            if (Dialogs.confirm(BelbezoLibMessages.getString("DatabaseReviewView.ChooseReviewerDialogTitle"), box)) {
                final DatabaseUser user = (DatabaseUser) box.getSelectedItem();
                final DatabaseInstance[] instances = getSelectedInstances();
                try {
                    DefaultDatabaseModel.getModel().sendToRevision(instances, user);
                    DatabaseReviewInstancePanel.this.getView().repaint();
                } catch (Exception e1) {
                    Dialogs.exception(e1);
                }
                // Enabled states are re-evaluated whether the send succeeded or failed, so they
                // match the instances' current usability types.
                validateActions();
            }
        }
    }
    
    /**
     * Records a positive expert opinion on the current review of each selected instance;
     * MarkReviewAsRejectedAction below does the same with a negative one.
     */
    @SuppressWarnings("serial")
    private class MarkReviewAsAcceptedAction extends AbstractAction {
        public MarkReviewAsAcceptedAction() {
            ActionRepository.decorate(this, "MarkReviewAsAcceptedAction");
            setEnabled(false);
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final DatabaseInstance[] instances = getSelectedInstances();
            try {
                // The current reviews for the whole selection are looked up in one call and passed
                // on together.
                final DatabaseReview[] reviews = DefaultDatabaseModel.getModel().getCurrentReviews(instances);
                DefaultDatabaseModel.getModel().giveExpertOpinion(reviews, true);
                DatabaseReviewInstancePanel.this.getView().repaint();
            } catch (DatabaseException e1) {
                Dialogs.exception(e1);
            }
        }
    }
    
    @SuppressWarnings("serial")
    private class MarkReviewAsRejectedAction extends AbstractAction {
        public MarkReviewAsRejectedAction() {
            ActionRepository.decorate(this, "MarkReviewAsRejectedAction");
            setEnabled(false);
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final DatabaseInstance[] instances = getSelectedInstances();
            try {
                final DatabaseReview[] reviews = DefaultDatabaseModel.getModel().getCurrentReviews(instances);
                DefaultDatabaseModel.getModel().giveExpertOpinion(reviews, false);
                DatabaseReviewInstancePanel.this.getView().repaint();
            } catch (DatabaseException e1) {
                Dialogs.exception(e1);
            }
        }
    }
    
    /**
     * Returns the current reviews of the selected instances from revision, but only once every one
     * of them has at least one comment.
     */
    @SuppressWarnings("serial")
    private class MarkAsReviewedAction extends AbstractAction {
        public MarkAsReviewedAction() {
            ActionRepository.decorate(this, "MarkAsReviewedAction");
            setEnabled(false);
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            final DatabaseInstance[] instances = getSelectedInstances();
            // reviews is filled in the same order as instances, so reviews[i] belongs to
            // instances[i].
            final DatabaseReview[] reviews = new DatabaseReview[instances.length];
            try {
                final List<DatabaseInstance> missing = new ArrayList<DatabaseInstance>();
                for (int i = 0; i < instances.length; i++) {
                    reviews[i] = DefaultDatabaseModel.getModel().getCurrentReview(instances[i]);
                    if (reviews[i].getCommentIds().size() == 0) {
                        missing.add(instances[i]);
                    }
                }
                // If any review lacks comments, nothing is returned and the error lists the
                // instances concerned. Example: with three instances selected and only the second
                // review uncommented, the dialog names that one instance and none of the three are
                // returned.
                if (missing.size() > 0) {
                    Dialogs.error(String.format(BelbezoLibMessages.getString("DatabaseReviewView.1"), StringUtil.toString(missing)));
                } else {
                    // Even when every review has comments, the user still has to confirm before
                    // returnFromRevision runs.
                    if (Dialogs.confirm(BelbezoLibMessages.getString("DatabaseReviewView.MarkAsReviewedDialogTitle"), BelbezoLibMessages.getString("DatabaseReviewView.MarkAsReviewedDialogMessage"))) {
                        DefaultDatabaseModel.getModel().returnFromRevision(reviews);
                        DatabaseReviewInstancePanel.this.getView().repaint();
                    }
                }
            } catch (DatabaseException e1) {
                Dialogs.exception(e1);
            }
            validateActions();
        }
    }
    
    /**
     * Rejects all selected instances in one call; the view is repainted whether or not the call
     * failed.
     */
    @SuppressWarnings("serial")
    private class MarkAsRejectedAction extends AbstractAction {
        public MarkAsRejectedAction() {
            ActionRepository.decorate(this, "MarkAsRejectedAction");
            setEnabled(false);
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final DatabaseInstance[] instances = getSelectedInstances();
            try {
                DefaultDatabaseModel.getModel().reject(instances);
            } catch (DatabaseException e1) {
                Dialogs.exception(e1);
            }
            DatabaseReviewInstancePanel.this.getView().repaint();
        }
    }
    
    /**
     * Accepts all selected instances in one call and repaints afterwards, even after a failure.
     */
    @SuppressWarnings("serial")
    private class MarkAsAcceptedAction extends AbstractAction {
        public MarkAsAcceptedAction() {
            ActionRepository.decorate(this, "MarkAsAcceptedAction");
            setEnabled(false);
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final DatabaseInstance[] instances = getSelectedInstances();
            try {
                DefaultDatabaseModel.getModel().accept(instances);
            } catch (DatabaseException e1) {
                Dialogs.exception(e1);
            }
            DatabaseReviewInstancePanel.this.getView().repaint();
        }
    }
    
    /**
     * Moves all selected instances back to draft in one call and repaints afterwards, even after a
     * failure.
     */
    @SuppressWarnings("serial")
    private class MarkAsDraftAction extends AbstractAction {
        public MarkAsDraftAction() {
            ActionRepository.decorate(this, "MarkAsDraftAction");
            setEnabled(false);
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final DatabaseInstance[] instances = getSelectedInstances();
            try {
                DefaultDatabaseModel.getModel().draft(instances);
            } catch (DatabaseException e1) {
                Dialogs.exception(e1);
            }
            DatabaseReviewInstancePanel.this.getView().repaint();
        }
    }
}

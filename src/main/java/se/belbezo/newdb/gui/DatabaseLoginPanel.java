/*
 * Shows the login button, a project selector, a refresh button and a label for the current user
 * and role, and keeps them in step with the shared DefaultDatabaseModel. A database listener
 * reconfigures the widgets whenever the model reports a new user or project. Choosing a project in
 * the combo box starts a background worker under a progress dialog; the worker sets the model's
 * current project and then refreshes the label and refresh button. The two actions are registered
 * once in ActionRepository under the public keys, and createComponents looks them up there when it
 * builds the buttons.
 */
package se.belbezo.newdb.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.util.dialogs.ProgressDialog;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.dialogs.DatabaseInitializer;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;

/**
 * Panel that displays information about the logged in user, the current project
 * and supports login.
 * 
 * @ThreadSafety Swing
 */
public class DatabaseLoginPanel extends AbstractPanel {
    /**
     * Key under which the login action is registered in ActionRepository and looked up again when
     * the login button is built.
     */
    public static final String ACTION_LOGIN = "parameter-db-login";
    public static final String ACTION_REFRESH = "parameter-db-refresh";

    /**
     * Hidden unless a logged-in user has at least one project; configureProjectComboBox replaces
     * its whole model on each change.
     */
    private JComboBox projectCB;
    private JLabel loginL;
    private AbstractButton loginB;
    private AbstractButton refreshB;

    @Override
    protected JComponent createView() {
        // Trailing alignment keeps the controls against the right edge with 5px gaps, and the
        // order of the adds fixes their left-to-right order.
        JPanel panel = ComponentFactory.createPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
        panel.add(loginB);
        panel.add(projectCB);
        panel.add(refreshB);
        panel.add(loginL);
        // Blank label leaves padding after the user label at the right edge.
        panel.add(ComponentFactory.createLabel("  "));
        panel.setOpaque(false);
        return panel;
    }

    @Override
    protected void createActions() {
        // Registers each action only when its key is still free, so several panels share one
        // instance and a later panel never replaces the first one's action.
        if (ActionRepository.get(ACTION_LOGIN) == null) {
            ActionRepository.registerAction(ACTION_LOGIN, new ParameterDbLoginAction());
        }
        if (ActionRepository.get(ACTION_REFRESH) == null) {
            ActionRepository.registerAction(ACTION_REFRESH, new ParameterDbRefreshAction());
        }
    }

    @Override
    protected void createComponents() {
        projectCB = ComponentFactory.createComboBox(new DefaultComboBoxModel());
        projectCB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Item listeners fire for both the deselected old item and the selected new one;
                // acting only on SELECTED starts exactly one worker per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Should be read on change of project
                    SelectDatabaseProjectWorker worker = new SelectDatabaseProjectWorker(
                            (DatabaseProject) projectCB.getSelectedItem());

                    try {
                        // Exceptions from running the worker under the progress dialog are only
                        // printed; the combo box keeps the new selection.
                        ProgressDialog.execute(
                                BelbezoLibMessages
                                        .getString("DatabaseLoginPanel.ReadingDatabaseProjectProgressMessage"),
                                worker);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        projectCB.setVisible(false);
        refreshB = ComponentFactory.createButton(ActionRepository.get(ACTION_REFRESH), Labels.REFRESH, null);
        refreshB.setBorderPainted(false);
        refreshB.setFocusPainted(false);
        refreshB.setContentAreaFilled(false);
        refreshB.setVisible(false);
        loginL = ComponentFactory.createLabel();
        loginL.setFont(loginL.getFont().deriveFont(16));
        loginB = ComponentFactory.createButton(ActionRepository.get(ACTION_LOGIN), Labels.LOGIN, null);
        loginB.setBorderPainted(false);
        loginB.setFocusPainted(false);
        loginB.setContentAreaFilled(false);
        
        // Brings the widgets in line with the model's state now; the listener registered next
        // keeps them in line after each user or project change.
        configureUserLabel();
        configureRefreshButton();
        configureProjectComboBox();
        DefaultDatabaseModel.getModel().addDatabaseListener(new DatabaseListener() {
            @Override
            public void databaseChanged(DatabaseEvent event) {
                // A project change does not touch the user label here;
                // SelectDatabaseProjectWorker.done updates it after a selection made in this
                // panel.
                if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED) {
                    configureProjectComboBox();
                    configureRefreshButton();
                } else if (event.getType() == DatabaseEvent.TYPE_USER_SELECTED) {
                    configureUserLabel();
                    configureProjectComboBox();
                    configureRefreshButton();
                }
            }
        });
    }

    /**
     * The combo box that displays the projects available for the current user.
     */
    public JComboBox getProjectComboBox() {
        return projectCB;
    }

    /**
     * The label that displays information about the current user and his/her
     * role.
     */
    public JLabel getLoginLabel() {
        return loginL;
    }

    public AbstractButton getLoginButton() {
        return loginB;
    }

    /**
     * The button that triggers reloading of the project information
     * from the database.
     */
    public AbstractButton getRefreshButton() {
        return refreshB;
    }

    /**
     * Rebuilds the combo model from the model's project list and preselects the current project;
     * when logged out or without projects it empties and hides the combo.
     */
    private void configureProjectComboBox() {
        if (DefaultDatabaseModel.isLoggedIn() && DefaultDatabaseModel.getModel().getProjects().size() > 0) {
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            List<DatabaseProject> projects = DefaultDatabaseModel.getModel().getProjects();
            GUIUtil.copyInto(model, projects);
            DatabaseProject current = DefaultDatabaseModel.getModel().getCurrentProject();
            // The selection is set before the model is attached, so the combo box's item listener
            // is not notified and no project-loading worker starts for it.
            model.setSelectedItem(current);
            projectCB.setModel(model);
            projectCB.setVisible(true);
        } else {
            projectCB.setModel(new DefaultComboBoxModel());
            projectCB.setVisible(false);
        }
    }
    
    /**
     * Refresh applies only to a current project, so the button is visible exactly when the model
     * has one.
     */
    private void configureRefreshButton() {
        if (DefaultDatabaseModel.getModel().getCurrentProject() != null) {
            refreshB.setVisible(true);
        } else {
            refreshB.setVisible(false);
        }
    }

    /**
     * Three states: no user shows the not-logged-in message; a user with a project shows the
     * role's large icon and text such as "X(R)" for user X with role R; a user without a project
     * shows only the name.
     */
    private void configureUserLabel() {
        DatabaseUser user = DefaultDatabaseModel.getModel().getCurrentUser();

        if (user == null) {
            loginL.setIcon(null);
            loginL.setText(BelbezoLibMessages.getString("DatabaseLoginPanel.NotLoggedInErrorMessage"));
        } else {
            if (DefaultDatabaseModel.getModel().getCurrentProject() != null) {
                DatabaseRole role = DefaultDatabaseModel.getModel().getCurrentRole();
                // Relies on the model returning a current role whenever a current project is set;
                // the role's id selects the icon.
                loginL.setIcon(DatabaseGUIUtil.getLargeIcon(role.getId()));
                loginL.setText(user.getName() + "(" + role + ")");
            } else {
                loginL.setIcon(null);
                loginL.setText(user.getName());
            }
        }
        // New text and icon change the label's preferred size, so the parent is invalidated and
        // repainted; before the panel is placed, the label has no parent and this step is skipped.
        if (loginL.getParent() != null) {
            ((JComponent) loginL.getParent()).invalidate();
            ((JComponent) loginL.getParent()).repaint();
        }
    }

    /**
     * Opens the login dialog; only when it was confirmed are the entered name and password handed
     * to a new DatabaseInitializer, and otherwise nothing happens here.
     */
    public static final class ParameterDbLoginAction extends AbstractAction {
        public ParameterDbLoginAction() {
            ActionRepository.decorate(this, "ParameterDbLoginAction");
        }

        public void actionPerformed(ActionEvent e) {
            DatabaseLoginScreen screen = new DatabaseLoginScreen();

            screen.showDialog();
            if (screen.isConfirmed()) {
                new DatabaseInitializer(screen.getName(), screen.getPassword(), false);
            }
        }
    }

    /**
     * Reloads the current project through the model; a DatabaseException is shown in an exception
     * dialog instead of reaching the event thread.
     */
    public static final class ParameterDbRefreshAction extends AbstractAction {
        public ParameterDbRefreshAction() {
            ActionRepository.decorate(this, "ParameterDbRefreshAction");
        }

        public void actionPerformed(ActionEvent e) {
            try {
                DefaultDatabaseModel.getModel().refreshCurrentProject();
            } catch (DatabaseException e1) {
                Dialogs.exception(e1);
            }
        }
    }

    /**
     * Sets the model's current project off the event thread and forwards the model's progress
     * reports to this worker, which feeds the progress dialog.
     */
    private class SelectDatabaseProjectWorker extends ReportingSwingWorker<Void, Void> {
        DatabaseProject project;

        public SelectDatabaseProjectWorker(DatabaseProject project) {
            this.project = project;
        }

        protected Void doInBackground() throws Exception {
            try {
                // The progress listener is attached only for this call; the finally block removes
                // it even when setCurrentProject throws, so later model work does not report to a
                // finished worker.
                DefaultDatabaseModel.getModel().addProgressListener(getProgressSupport());
                DefaultDatabaseModel.getModel().setCurrentProject(project);
            } finally {
                DefaultDatabaseModel.getModel().removeProgressListener(getProgressSupport());
            }
            return null;
        }

        /**
         * Runs on the event thread; get rethrows a background failure wrapped in
         * ExecutionException, which is only printed, and the label and refresh button are updated
         * whether or not the selection succeeded.
         */
        public void done() {
            try {
                get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            configureUserLabel();
            configureRefreshButton();
        }
    }
}

/*
 * An administration window showing projects, users and roles in three tables. Its toolbar has
 * actions to create a project, create a user and clear the selected project. Each action opens a
 * child dialog or asks for confirmation, then calls refresh so the three table models reload. Only
 * a current user whose isGod returns true gets past showDialog. OK, Cancel and a refused user all
 * end the program through System.exit.
 */
package se.belbezo.newdb.gui;

import java.awt.event.ActionEvent;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTitledPanel;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class DatabaseAdministratorDialog extends AbstractDialog
{
	private static final String ACTION_CREATE_PROJECT = "create-project"; //$NON-NLS-1$
	private static final String ACTION_CREATE_USER = "create-user"; //$NON-NLS-1$
	private static final String ACTION_CLEAR_PROJECT = "clear-project"; //$NON-NLS-1$

	JXTable projectsT;
	JXTable usersT;
	JXTable rolesT;
	ProjectTableModel projectsTM;
	private UserTableModel usersTM;
	private RolesTableModel rolesTM;

	/**
	 * Every action reloads all three models, since creating a user or clearing a project can
	 * change more than one table.
	 */
	public void refresh()
	{
		projectsTM.refresh();
		usersTM.refresh();
		rolesTM.refresh();
	}

	@Override
	public void showDialog()
	{
		// The admin check runs before super.showDialog, so a non-admin sees only the error message
		// and never the window.
		if (!DefaultDatabaseModel.getModel().getCurrentUser().isGod()) {
			Dialogs
					.error(
							getDialog(),
							BelbezoLibMessages.getString(
									"DatabaseAdministratorDialog.SystemAdminsOnlyErrorMessage")); //$NON-NLS-1$
			System.exit(0);
		}
		super.showDialog();
	}

	protected void createActions()
	{
		getActionMap().put(ACTION_CREATE_PROJECT, new CreateProjectAction());
		getActionMap().put(ACTION_CREATE_USER, new CreateUserAction());
		getActionMap().put(ACTION_CLEAR_PROJECT, new ClearProjectAction());
	}

	@Override
	public void confirm()
	{
		// Any cell edit still open in the users table is stopped before the process ends.
		GUIUtil.stopEditing(usersT);
		System.exit(0);
	}

	@Override
	public void cancel()
	{
		GUIUtil.stopEditing(usersT);
		System.exit(0);
	}

	protected JToolBar getToolBar()
	{
		JToolBar bar = ComponentFactory.createToolBar();
		// The toolbar buttons use the same Action objects stored in the action map, so when
		// validateActions enables or disables Clear, its button follows.
		bar.add(getActionMap().get(ACTION_CREATE_PROJECT));
		bar.add(getActionMap().get(ACTION_CREATE_USER));
		bar.addSeparator();
		bar.add(getActionMap().get(ACTION_CLEAR_PROJECT));
		return bar;
	}

	protected JComponent createView()
	{

		JXTitledPanel projectP =
				new JXTitledPanel(Labels.PROJECTS, ComponentFactory
						.createScrollPane(projectsT));
		JXTitledPanel userP =
				new JXTitledPanel(Labels.USERS, ComponentFactory
						.createScrollPane(usersT));
		JXTitledPanel rolesP =
				new JXTitledPanel(Labels.ROLES, ComponentFactory
						.createScrollPane(rolesT));
		
		// Projects sit above users on the left, and roles take the right side of the horizontal
		// split.
		JSplitPane left = ComponentFactory.createVerticalSplitPane(projectP, userP);
		
		return ComponentFactory.createHorizontalSplitPane(left,
				rolesP);
	}

	@Override
	protected void createComponents()
	{
		projectsTM = new ProjectTableModel();
		projectsT = ComponentFactory.createTable(projectsTM);
		// Only the projects table is bound to the action validator, because only the Clear action
		// depends on a selection, which validateActions checks as the selected row count of
		// projectsT.
		GUIUtil.bindToActionValidator(projectsT, this);
		usersTM = new UserTableModel();
		usersT = ComponentFactory.createTable(usersTM);
		rolesTM = new RolesTableModel();
		rolesT = ComponentFactory.createTable(rolesTM);
		// Role cells use a custom renderer and editor, and the rows are 30 pixels high.
		rolesT.setDefaultRenderer(DatabaseRole.class,
				new RoleTableCellRenderer());
		rolesT.
				setDefaultEditor(DatabaseRole.class, new RoleTableCellEditor());
		rolesT.setRowHeight(30);
	}

	public void validateActions()
	{
		getActionMap().get(ACTION_CLEAR_PROJECT).setEnabled(
				projectsT.getSelectedRowCount() > 0);
	}

	private class CreateProjectAction extends AbstractAction
	{

		public CreateProjectAction()
		{
			super(
					BelbezoLibMessages.getString("DatabaseAdministratorDialog.CreateProjectButton")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e)
		{
			CreateProjectDialog dialog =
					new CreateProjectDialog(getDialog());
			dialog.showDialog();

			// refresh runs after the child dialog's showDialog returns, whether the user confirmed
			// or cancelled.
			refresh();
		}

	}

	private class CreateUserAction extends AbstractAction
	{

		public CreateUserAction()
		{
			super(
					BelbezoLibMessages.getString("DatabaseAdministratorDialog.CreateUserButton")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e)
		{
			CreateUserDialog dialog =
					new CreateUserDialog(getDialog());

			dialog.showDialog();

			refresh();
		}

	}

	private class ClearProjectAction extends AbstractAction
	{

		public ClearProjectAction()
		{
			super(
					BelbezoLibMessages.getString("DatabaseAdministratorDialog.ClearProjectButton")); //$NON-NLS-1$
			// The action starts disabled and is enabled by validateActions once a project row is
			// selected.
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			int row = GUIUtil.getSelectedRow(projectsT);
			// A value of -1 means no row is selected, and then nothing happens.
			if (row != -1) {
				DatabaseProject project = projectsTM.getProject(row);
				if (Dialogs
						.confirm(
								getDialog(),
								String.format(
										BelbezoLibMessages.getString("DatabaseAdministratorDialog.ConfirmRemoveProjectMessage"),  //$NON-NLS-1$
										project.getName()))) {
					try
					{
						// If clearProject throws, an error dialog is shown and the tables are not
						// refreshed.
						DefaultDatabaseModel.getModel().clearProject(project);
						refresh();
					}
					catch (SQLException e1)
					{
						Dialogs
								.exception(
										getDialog(),
										BelbezoLibMessages.getString("DatabaseAdministratorDialog.FailedToRemoveProjectErrorMessage"), //$NON-NLS-1$
										e1);
					}
				}
			}
		}

	}
}

/*
 * Table model of users against projects: one row per user, column 0 holds the user's name and each
 * further column the user's role in one project, all read from the shared database model. Edits in
 * role columns go straight to the model through setRole.
 */
package se.belbezo.newdb.gui;

import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class RolesTableModel extends AbstractTableModel {

	public int getRowCount() {
		return DefaultDatabaseModel.getModel().getAllUsers().size();
	}

	public int getColumnCount() {
		// One column per project plus the user column; with three projects there are four columns,
		// and column 2 reads project index 1.
		return DefaultDatabaseModel.getModel().getAllProjects().size()+1;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		DatabaseUser user = DefaultDatabaseModel.getModel().getAllUsers().get(rowIndex);
		if(columnIndex == 0) {
			return user.getName();
		}
		DatabaseProject project = DefaultDatabaseModel.getModel().getAllProjects().get(columnIndex-1);
		return DefaultDatabaseModel.getModel().getRole(user,project);
	}

	public String getColumnName(int column) {
		if(column == 0) {
			return Labels.USER;
		}
		else {
			DatabaseProject project = DefaultDatabaseModel.getModel().getAllProjects().get(column-1);
			return project.getName();
		}
	}

	public Class<?> getColumnClass(int columnIndex) {
		if(columnIndex == 0) {
			return String.class;
		}
		else {
			return DatabaseRole.class;
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex > 0;
	}

	/**
	 * A null value from the editor's empty entry is passed to setRole as is; a SQLException is
	 * shown in a dialog, and the cell is repainted in either case.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		DatabaseRole role = (DatabaseRole)aValue;
		DatabaseProject project = DefaultDatabaseModel.getModel().getAllProjects().get(columnIndex-1);
		DatabaseUser user = DefaultDatabaseModel.getModel().getAllUsers().get(rowIndex);
		try {
			DefaultDatabaseModel.getModel().setRole(user,project,role);
		} catch (SQLException e) {
			Dialogs.exception(BelbezoLibMessages.getString("RolesTableModel.FailedToSetRoleErrorMessage"),e);
		}
		fireTableCellUpdated(rowIndex,columnIndex);
	}

	/**
	 * Fires a structure change, not just a data change, because the column count follows the
	 * project count.
	 */
	public void refresh() {
		fireTableStructureChanged();
	}

	
}

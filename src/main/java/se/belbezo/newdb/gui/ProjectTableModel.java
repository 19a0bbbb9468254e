/*
 * Table model listing every project of the shared database model as two String columns, name and
 * description. Each call reads the current project list, so refresh must be called after that list
 * changes for the table to repaint. setValueAt ignores input, and AbstractTableModel's default
 * marks no cell editable.
 */
package se.belbezo.newdb.gui;

import javax.swing.table.AbstractTableModel;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class ProjectTableModel extends AbstractTableModel {
	
	public ProjectTableModel() {
		
	}
	
	public int getRowCount() {
		return DefaultDatabaseModel.getModel().getAllProjects().size();
	}

	public int getColumnCount() {
		return 2;
	}

	/**
	 * The row index is used directly as the list index.
	 */
	public DatabaseProject getProject(int row) {
		return DefaultDatabaseModel.getModel().getAllProjects().get(row);
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		DatabaseProject project = DefaultDatabaseModel.getModel().getAllProjects().get(rowIndex);
		switch(columnIndex) {
		case 0:
			return project.getName();
		case 1:
			return project.getDescription();
		default:
			return null;
		}
	}
	
	public String getColumnName(int column) {
		switch(column) {
		case 0:
			return Labels.NAME;
		case 1:
			return Labels.DESCRIPTION;
		default:
			return null;
		}
	}

	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}
	
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		
	}
	
	public void refresh() {
		fireTableDataChanged();
	}

	
}

/*
 * Shows every user from the shared database model as a read-only table of six columns. Each call
 * fetches the user list anew, so the row count and cell values follow the model's current list.
 * After that list changes, call refresh so that the table asks for everything again.
 */
package se.belbezo.newdb.gui;

import javax.swing.table.AbstractTableModel;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class UserTableModel extends AbstractTableModel
{

	public int getRowCount()
	{
		return DefaultDatabaseModel.getModel().getAllUsers().size();
	}

	public int getColumnCount()
	{
		return 6;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		DatabaseUser user = DefaultDatabaseModel.getModel().getAllUsers().get(rowIndex);
		switch (columnIndex)
		{
			case 0:
				return user.getLogin();
			case 1:
				// The password column shows a fixed mask, not any value taken from the user.
				return "**********";
			case 2:
				return user.getName();
			case 3:
				return user.getEmail();
			case 4:
				return user.getOrganisation();
			case 5:
				return user.getActiveAccount();
		}
		// A column index outside 0 to 5 gives null here. The other switch methods do the same.
		return null;
	}

	@Override
	public String getColumnName(int column)
	{
		switch (column)
		{
			case 0:
				return Labels.LOGIN;
			case 1:
				return Labels.PASSWORD;
			case 2:
				return Labels.NAME;
			case 3:
				return Labels.EMAIL;
			case 4:
				return Labels.ORGANISATION;
			case 5:
				return "Is active";

		}
		return null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		switch (columnIndex)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return String.class;
			case 5:
				return Boolean.class;

		}
		return null;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		// Not editable
	}

	public void refresh()
	{
		// Tells listening tables that every row may have changed. They then read the row count and
		// cells again from the model.
		fireTableDataChanged();
	}

}

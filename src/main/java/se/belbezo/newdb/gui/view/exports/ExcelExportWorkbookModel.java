/*
 * Keeps a workbook of sheet lists in step with an ExcelDatabaseModel. Each sheet add, remove and
 * rename goes to the database model and then to the workbook at the same index. Each sheet's list
 * model holds only a sheet index and reads its rows from the shared database model when asked.
 * Because list models hold positions rather than sheets, inserting or removing a sheet renumbers
 * the list models after it.
 */
package se.belbezo.newdb.gui.view.exports;

import javax.swing.AbstractListModel;

import se.belbezo.facilialib.gui.component.workbook.AbstractWorkbookModel;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;

public class ExcelExportWorkbookModel extends AbstractWorkbookModel<ExcelExportWorkbookModel.ExcelExportListModel>
{
	private ExcelDatabaseModel databaseModel;
	/**
	 * Fixed per workbook and passed to every list model it creates, so all sheets list the same
	 * kind of row: definitions or instances.
	 */
	private final boolean definitions;
	
	public ExcelExportWorkbookModel (final ExcelDatabaseModel databaseModel)
	{
		this (databaseModel, false);
	}
	
	public ExcelExportWorkbookModel (final ExcelDatabaseModel databaseModel, final boolean definitions)
	{
		this.databaseModel = databaseModel;
		this.definitions = definitions;
	}

	public void setDatabaseModel (ExcelDatabaseModel databaseModel)
	{
		this.databaseModel = databaseModel;
	}

	@Override
	public void addSheet (int index, String title)
	{
		// Each sheet change goes to the database model first and then to the workbook, keeping
		// both at the same index. Sheets from the index on move up by one position, so each list
		// model's sheet index is raised.
		for (int i = getNumberOfSheets () - 1; i >= index; i--)
		{
			// Counts down from the last sheet. With three sheets and index 1, sheet 2 becomes 3
			// and sheet 1 becomes 2, which frees index 1 for the new sheet.
			getSheet (i).setIndex (i + 1);
		}
		databaseModel.addSheet (index, title);
		super.addSheet (index, title);
	}

	@Override
	public void removeSheet (final int index)
	{
		// Sheets after the removed one move down. With four sheets and index 1, sheet 2 becomes 1
		// and sheet 3 becomes 2.
		for (int i = index + 1; i < getNumberOfSheets (); i++)
		{
			getSheet (i).setIndex (i - 1);
		}
		databaseModel.removeSheet (index);
		super.removeSheet (index);
	}
	
	@Override
	public void setSheetName (int index, String text)
	{
		databaseModel.setSheetName (index, text);
		super.setSheetName (index, text);
	};
	
	@Override
	protected ExcelExportListModel createModel (int index, String title)
	{
		return new ExcelExportListModel (databaseModel, index, definitions);
	}
	
	public static class ExcelExportListModel extends AbstractListModel
	{
		int sheet;
		ExcelDatabaseModel databaseModel;
		final boolean definitions;

		public ExcelExportListModel (final ExcelDatabaseModel databaseModel, final int sheet, final boolean definitions)
		{
			this.sheet = sheet;
			this.definitions = definitions;
			this.databaseModel = databaseModel;
		}

		public void setIndex (int i)
		{
			sheet = i;
		}

		@Override
		public int getSize ()
		{
			// Reports no rows for a negative index or for a database model without sheets, so the
			// size can be asked before any sheet exists.
			if (sheet < 0
				|| databaseModel.getNumberOfSheets () == 0) return 0;
			else if (definitions) return databaseModel.getDefinitions (sheet).size ();
			else return databaseModel.getInstances (sheet).size ();
		}

		@Override
		public Object getElementAt (int index)
		{
			if (definitions) return databaseModel.getDefinitions (sheet).get (index);
			else return databaseModel.getInstances (sheet).get (index);
		}

		public void addInstance (final DatabaseInstance instance)
		{
			// The size is taken before the add, so it is the new row's position: three rows give
			// an added interval of 3 to 3.
			final int index = getSize ();
			databaseModel.addInstance (sheet, instance);
			fireIntervalAdded (this, index, index);
		}

		public void removeInstance (final DatabaseInstance instance)
		{
			// The position is looked up before removal, because afterwards the instance is no
			// longer in the list.
			final int index = databaseModel.getInstances (sheet).indexOf (instance);
			databaseModel.removeInstance (sheet, instance);
			fireIntervalRemoved (this, index, index);
		}

		public void addDefinition (final DatabaseDefinition definition)
		{
			final int index = getSize ();
			databaseModel.addDefinition (sheet, definition);
			fireIntervalAdded (this, index, index);
		}

		public void removeDefinition (final DatabaseDefinition definition)
		{
			final int index = databaseModel.getDefinitions (sheet).indexOf (definition);
			databaseModel.removeDefinition (sheet, definition);
			fireIntervalRemoved (this, index, index);
		}

		public void fireDataChanged ()
		{
			fireContentsChanged (this, 0, getSize () - 1);
		}
	}
}

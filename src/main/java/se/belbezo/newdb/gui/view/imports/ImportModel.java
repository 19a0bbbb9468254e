/*
 * Backs an import view that matches instances read from a spreadsheet source against the default
 * database and imports them. Each sheet of the source becomes a table model keyed by its sheet
 * index. Rows are read from the source on every call, while the matched target and any errors come
 * from the shared matcher, which must be set before rows are shown, rematched or imported. The
 * selection model holds the chosen sources and targets. importInstance copies a source that the
 * matcher pairs with itself, and otherwise updates the paired target.
 */
package se.belbezo.newdb.gui.view.imports;

import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.workbook.AbstractWorkbookModel;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;
import se.belbezo.newdb.util.DatabaseUtil;

class ImportModel {
	private final WorkbookModel workbookModel = new WorkbookModel();
	
	private ExcelDatabaseModel sourceDatabaseModel;
	/**
	 * Decides each source's target and errors. isNew returns false while it is unset; every other
	 * user calls it directly.
	 */
	private DatabaseInstanceMatcher matcher;
	private final MatchSelectionModel<DatabaseInstance, DatabaseInstance> selectionModel = new MatchSelectionModel<DatabaseInstance, DatabaseInstance>();

	
	public ImportModel(ExcelDatabaseModel databaseModel) {
		setDatabaseModel(databaseModel);
	}
	
	public void setDatabaseModel(ExcelDatabaseModel databaseModel) {
		// Sheets and selection are emptied first so nothing from the previous source survives.
		// Sheet indices then follow the order of getSheetNames from 0, the index each TableModel
		// uses to fetch its rows.
		clear();

		sourceDatabaseModel = databaseModel;
		
		int index = 0;
		for (String sheet : sourceDatabaseModel.getSheetNames()) {
			workbookModel.addSheet(index++, sheet);			
		}
	}
	
	public DatabaseInstanceMatcher getMatcher() {
		return matcher;
	}

	public ExcelDatabaseModel getSourceDatabase() {
		return sourceDatabaseModel;
	}

	public void clear() {
		workbookModel.clear();
		selectionModel.clear();
	}
	
	public MatchSelectionModel<DatabaseInstance, DatabaseInstance> getSelectionModel() {
		return selectionModel;
	}

	public WorkbookModel getWorkbookModel() {
		return workbookModel;
	}

	public boolean hasSelectedSource() {
		return selectionModel.getSelectedSource() != null;
	}

	public boolean hasSelectedTarget() {
		return selectionModel.getSelectedTarget() != null;
	}

	public TableModel getCurrentModel() {
		int index = workbookModel.getSelectedIndex();

		return workbookModel.getSheet(index);
	}

	public void setMatcher(DatabaseInstanceMatcher matcher) {
		this.matcher = matcher;
	}

	/**
	 * Runs the matcher over every source instance of the given definitions, then fires a change
	 * only on the sheet currently selected; other sheet models fire no event here.
	 */
	public void rematch(Collection<DatabaseDefinition> sourceDefinitions) {
		for (DatabaseDefinition sourceDefinition : sourceDefinitions) {
			for (DatabaseInstance source : sourceDatabaseModel.getInstances(sourceDefinition)) {
				matcher.match(source);
			}
		}
		
		getCurrentModel().fireTableDataChanged();
	}

	public boolean isNew(DatabaseInstance instance) {
		// A source counts as new when the matcher maps it back to itself, the same identity test
		// importInstance uses. The result is false for a null instance or an unset matcher.
		return instance != null && matcher != null && matcher.getSource(instance) == instance;
	}

	public boolean canImport() {
		return matcher.canImport();
	}

	public void importInstance(DatabaseInstance sourceInstance) throws DatabaseException {
		DatabaseInstance targetInstance = matcher.getTarget(sourceInstance);
		
		// The matcher returning the source itself marks it as new (see isNew), so it is copied
		// into the default model; otherwise the source's data goes into the matched target.
		if (targetInstance == sourceInstance) {
			DatabaseUtil.copyInstance(sourceDatabaseModel, DefaultDatabaseModel.getModel(), sourceInstance);
		} else {
			DatabaseUtil.updateInstance(sourceDatabaseModel, DefaultDatabaseModel.getModel(), sourceInstance, targetInstance);
		}
	}

	/**
	 * Three-column view of one sheet: the source instance, its matched target and the matcher's
	 * validation result. Nothing is cached, so counts and values reflect the current source and
	 * matcher on every read.
	 */
	class TableModel extends AbstractTableModel {
		public static final int COLUMN_EXCEL_INSTANCE	= 0;
		public static final int COLUMN_DB_INSTANCE		= 1;
		public static final int COLUMN_ERROR			= 2;

		int sheet;

		public TableModel(int sheet) {
			init(sheet);
		}

		private void init(int sheet) {
			this.sheet = sheet;
			// Fires a data-changed event so any table already attached re-reads the sheet.
			fireTableDataChanged();
		}

		
		public int getRowCount() {
			return ImportModel.this.getSourceDatabase().getInstances(sheet).size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case COLUMN_EXCEL_INSTANCE:
				return Labels.EXCEL;
			case COLUMN_DB_INSTANCE:
				return Labels.DATABASE;
			case COLUMN_ERROR:
				return Labels.ERROR;
			default:
				return null;
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case COLUMN_EXCEL_INSTANCE:
				return DatabaseInstance.class;
			case COLUMN_DB_INSTANCE:
				return DatabaseInstance.class;
			case COLUMN_ERROR:
				return ValidationResult.class;
			default:
				return null;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case COLUMN_EXCEL_INSTANCE: {
				return false;
			}
			case COLUMN_DB_INSTANCE: {
				// The target column is editable only when the matcher reports no errors for the
				// row's source; a null result counts as no errors.
				DatabaseInstance sourceInstance = (DatabaseInstance) getValueAt(rowIndex, COLUMN_EXCEL_INSTANCE);
				ValidationResult result			= matcher.getErrors(sourceInstance);
				
				return result == null || result.size() == 0; 
			}
			case COLUMN_ERROR: {
				return false;
			}
			default:
				return false;
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COLUMN_DB_INSTANCE) {
				// The chosen value becomes the matcher's target for this row's source instance,
				// and only that cell is reported as changed.
				DatabaseInstance excelInstance = ImportModel.this.getSourceDatabase().getInstances(sheet).get(rowIndex);
				
				matcher.setTarget(excelInstance, (DatabaseInstance) aValue);
				
				fireTableCellUpdated(rowIndex, columnIndex);
			}
		}


		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			DatabaseInstance excelInstance = ImportModel.this.getSourceDatabase().getInstances(sheet).get(rowIndex);
			
			if(columnIndex == COLUMN_EXCEL_INSTANCE)
				return excelInstance;
			
			DatabaseInstance dbInstance		= matcher.getTarget(excelInstance);

			if(columnIndex == COLUMN_DB_INSTANCE)
				return dbInstance;
			else if (columnIndex == COLUMN_ERROR) {
				return matcher.getErrors(excelInstance);
			}
			
			return null;
		}
	}

	
	class WorkbookModel extends AbstractWorkbookModel<TableModel> {
		@Override
		protected TableModel createModel(int index, String title) {
			return new TableModel(index);
		}
	}

	/**
	 * Can only create missing definitions from imported data if
	 * <ul>
	 *  <li>configured to do so</li>
	 *  <li>all selected definitions are new in the database</li>
	 * </ul>
	 */
	public boolean canCreateDefinitions() {
		List<DatabaseInstance>	selectedSources = selectionModel.getSelectedSources();
		boolean					canCreate		= DatabaseUtil.canCreateDefinition(DefaultDatabaseModel.getModel()) && !CollectionUtil.isEmpty(selectedSources);
		
		// The loop stops at the first selected source whose definition the matcher does not report
		// missing. For [a, b, c] with a missing and b not, canCreate turns false after b and c is
		// never checked. An empty or null selection yields false without consulting the matcher.
		for (int i = 0; canCreate && i < selectedSources.size(); canCreate = matcher.isDefinitionMissing(selectedSources.get(i)), i++);
		
		return canCreate;
	}
}

/*
 * Holds the state of one Excel export: a workbook over an ExcelDatabaseModel, a persistent
 * property model with the export settings, and a matcher with its selection model. Adding a pair
 * records the match and appends the target to the selected sheet. Removing an instance takes it
 * off its sheet and then clears its match. The settings are read back as booleans and enum
 * options, and getExportOptions gathers them with a set of fixed entries into one map of export
 * options.
 */
package se.belbezo.newdb.gui.view.exports;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.domain.common.IDataObject;
import se.belbezo.facilialib.domain.common.Pair;
import se.belbezo.facilialib.gui.component.workbook.IWorkbookModel;
import se.belbezo.facilialib.util.IPropertyModel;
import se.belbezo.facilialib.util.PersistentPropertyModel;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;
import se.belbezo.newdb.domain.excel.IExcelDatabaseConstants;
import se.belbezo.newdb.gui.view.imports.DatabaseInstanceMatcher;
import se.belbezo.newdb.gui.view.imports.MatchSelectionModel;
import se.belbezo.newdb.util.DatabaseUtil;

class ExportModel
{
	public static final String PROPERTY_FILE = "file";
	
	private final ExcelExportWorkbookModel workbookModel;
	private final ExcelDatabaseModel databaseModel;
	private final IPropertyModel propertyModel;
	private final DatabaseInstanceMatcher matcher;
	private final MatchSelectionModel<DatabaseInstance, DatabaseInstance> selectionModel;

	public ExportModel ()
	{
		this.databaseModel = new ExcelDatabaseModel ();
		this.workbookModel = new ExcelExportWorkbookModel (databaseModel);
		this.propertyModel = new PersistentPropertyModel ();
		this.matcher = new DatabaseInstanceMatcher (DefaultDatabaseModel.getModel (), databaseModel);
		this.selectionModel = new MatchSelectionModel<DatabaseInstance, DatabaseInstance> ();
		
		// Running clear here makes a new model start with exactly one empty sheet in both the
		// workbook and the database model.
		clear ();
	}
	
	public ExcelDatabaseModel getDatabaseModel ()
	{
		return databaseModel;
	}
	
	public IPropertyModel getPropertyModel ()
	{
		return propertyModel;
	}
	
	public IWorkbookModel<ExcelExportWorkbookModel.ExcelExportListModel> getWorkbookModel ()
	{
		return workbookModel;
	}

	/**
	 * Empties the matcher, selection, database model and workbook, then adds back one sheet. The
	 * add goes through the workbook model, which also creates the sheet in the database model, so
	 * both hold it at index 0.
	 */
	public void clear ()
	{
		matcher.clear ();
		selectionModel.clear ();
		databaseModel.clear ();
		workbookModel.clear ();
		workbookModel.addSheet (0, "Sheet 0");
	}
	
	/**
	 * These getters read the keys that ExportSettingsPanel binds its controls to, all except
	 * definitions-on-first-page. A key renamed here must be renamed there too.
	 */
	public boolean isExportEmptyRows ()
	{
		return propertyModel.acceptProperty ("export-empty-values");
	}
	
	public boolean isExportDefaultForEmpty ()
	{
		return propertyModel.acceptProperty ("export-default-for-empty");
	}
	
	public boolean isExportDefaultIndices ()
	{
		return propertyModel.acceptProperty ("export-default-indices");
	}
	
	public boolean isAdjustColumnWidths ()
	{
		return propertyModel.acceptProperty ("pack-columns");
	}
	
	public boolean isOpenAfter ()
	{
		return propertyModel.acceptProperty (IExcelExportModel.PROPERTY_OPEN_AFTER);
	}
	
	public boolean isDefinitionsOnFirstPage ()
	{
		return propertyModel.acceptProperty ("definitions-on-first-page");
	}
	
	public IExcelDatabaseConstants.Include getInclude ()
	{
		// Enum options are stored under their enum class rather than a string key, matching how
		// the panel binds its combo boxes.
		return (IExcelDatabaseConstants.Include)propertyModel.getOption (IExcelDatabaseConstants.Include.class);
	}

	public IExcelDatabaseConstants.AlternateBackground getAlternateBackground ()
	{
		return (IExcelDatabaseConstants.AlternateBackground)propertyModel.getOption (IExcelDatabaseConstants.AlternateBackground.class);
	}

	public IExcelDatabaseConstants.HeaderFilter getHeaderFilter ()
	{
		return (IExcelDatabaseConstants.HeaderFilter)propertyModel.getOption (IExcelDatabaseConstants.HeaderFilter.class);
	}

	public void add (final Pair<DatabaseInstance> pair)
	{
		// The match is recorded before the target reaches the sheet. The target goes to whichever
		// sheet is currently selected in the workbook.
		matcher.setTarget (pair.source, pair.target);
		
		final int index = workbookModel.getSelectedIndex ();
		final ExcelExportWorkbookModel.ExcelExportListModel model = workbookModel.getSheet (index);
		// The list model adds the instance to the database model and fires an interval-added
		// event, so the list shows the new row at its end.
		model.addInstance (pair.getTarget ());
	}
	
	public void removeInstance (final DatabaseInstance instance)
	{
		removeInstance (workbookModel.getSelectedIndex (), instance);
	}

	public void removeInstance (final int sheetIndex, final DatabaseInstance instance)
	{
		final ExcelExportWorkbookModel.ExcelExportListModel model = workbookModel.getSheet (sheetIndex);
		model.removeInstance (instance);
		
		// The instance is the target of its pair, so the match of its source is cleared after it
		// leaves the sheet.
		matcher.setTarget (matcher.getSource (instance), null);
	}

	public boolean hasSelectedInstances()
	{
		return selectionModel.hasSelectedTargets ();
	}

	public List<DatabaseInstance> getSelectedInstances ()
	{
		return selectionModel.getSelectedTargets ();
	}

	public boolean hasInstances ()
	{
		final int index = workbookModel.getSelectedIndex ();
		// False when no sheet is selected (index -1). Otherwise it counts the selected sheet's
		// rows, which are instances because this workbook is built without the definitions flag.
		return index > -1 && workbookModel.getSheet (index).getSize () > 0;
	}

	public List<DatabaseInstance> getInstances ()
	{
		return getInstances (workbookModel.getSelectedIndex ());
	}

	public List<DatabaseInstance> getInstances (final int sheetIndex)
	{
		return getDatabaseModel ().getInstances (sheetIndex);
	}
	
	public Map<Object, Object> getExportOptions ()
	{
		// The open-after entry stored here is the one ExportToExcelWorker reads once writing has
		// finished.
		final Map<Object, Object> exportOptions = new HashMap<> ();
		
		exportOptions.put ("export-empty-values", isExportEmptyRows ());
		exportOptions.put ("export-default-for-empty", isExportDefaultForEmpty ());
		exportOptions.put ("export-default-indices", isExportDefaultIndices ());
		exportOptions.put ("pack-columns", isAdjustColumnWidths ());
		exportOptions.put (IExcelExportModel.PROPERTY_OPEN_AFTER, isOpenAfter ());
		exportOptions.put ("alternate-background", getAlternateBackground ());
		exportOptions.put ("include", getInclude ());
		exportOptions.put ("header-filter", getHeaderFilter ());
		exportOptions.put ("definitions-on-first-page", isDefinitionsOnFirstPage ());
		// Name, dependencies and unit are always exported. The next six entries follow the user's
		// choices: they are read under IDataObject keys but stored under DatabaseDefinition keys.
		exportOptions.put (DatabaseDefinition.NAME.getKey (), true);
		exportOptions.put (DatabaseDefinition.DEPENDENCIES.getKey (), true);
		exportOptions.put (DatabaseDefinition.UNIT.getKey (), true);
		exportOptions.put (DatabaseDefinition.FULL_NAME.getKey (), propertyModel.acceptProperty (IDataObject.FULL_NAME.getKey ()));
		exportOptions.put (DatabaseDefinition.DESCRIPTION.getKey (), propertyModel.acceptProperty (IDataObject.DESCRIPTION.getKey ()));
		exportOptions.put (DatabaseDefinition.CATEGORY.getKey (), propertyModel.acceptProperty (IDataObject.CATEGORY.getKey ()));
		exportOptions.put (DatabaseDefinition.AUTHOR.getKey (), propertyModel.acceptProperty (IDataObject.AUTHOR.getKey ()));
		exportOptions.put (DatabaseDefinition.SYMBOL.getKey (), propertyModel.acceptProperty (IDataObject.SYMBOL.getKey ()));
		exportOptions.put (DatabaseDefinition.URL.getKey (), propertyModel.acceptProperty (IDataObject.URL.getKey ()));
		// Comment, reference, PDF, tags, ID, type, cyclic and interpolation are always on. The
		// last four are keyed by getName rather than getKey.
		exportOptions.put (AbstractDatabaseObject.COMMENT.getKey (), true);
		exportOptions.put (AbstractDatabaseObject.REFERENCE.getKey (), true);
		exportOptions.put (DatabaseEntry.PDF.getKey (), true);
		exportOptions.put (DatabaseInstance.TAGS.getKey (), true);
		exportOptions.put (IDataObject.ID.getName (), true);
		exportOptions.put (DatabaseUtil.TYPE.getName (), true);
		exportOptions.put (DatabaseCollection.CYCLIC.getName (), true);
		exportOptions.put (DatabaseCollection.INTERPOLATION.getName (), true);

		return exportOptions;
	}

	public DatabaseInstanceMatcher getMatcher ()
	{
		return matcher;
	}

	public MatchSelectionModel<DatabaseInstance, DatabaseInstance> getSelectionModel ()
	{
		return selectionModel;
	}
}

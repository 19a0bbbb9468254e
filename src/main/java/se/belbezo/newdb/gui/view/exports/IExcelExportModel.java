package se.belbezo.newdb.gui.view.exports;

/**
 * An export model for Excel files, with the property keys of its settings.
 *
 * @param <E> The source element type of the selection model.
 * @param <D> The target element type of the selection model.
 * @param <M> The type parameter of the {@link IExcelModel}.
 */
public interface IExcelExportModel<E, D, M> extends IExportModel<E, D>, IExcelModel<M>
{
	/**
	 * Property keys for the export settings. ExportToExcelWorker reads "open-after" literally, so
	 * PROPERTY_OPEN_AFTER must keep that value.
	 */
	String PROPERTY_EXPORT_EMPTY = "export-empty";
	String PROPERTY_ADJUST_COLUMN_WIDTHS = "adjust-column-widths";
	String PROPERTY_OPEN_AFTER = "open-after";
	String PROPERTY_CREATE_FILTER = "create-filter";
	String PROPERTY_ALTERNATE_BACKGROUND = "alternate-rows";
	String PROPERTY_EXPORT_LIMIT = "export-limit";
}

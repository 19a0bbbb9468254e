/*
 * Records one Excel import problem as a property object, storing the message, file, sheet, row and
 * column under the PropertyInfo keys declared here.
 */
package se.belbezo.newdb.domain.excel;

import java.io.File;

import se.belbezo.facilialib.domain.common.PropertyObject;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.math.common.PropertyInfo;

public class ExcelDatabaseLogEntry extends PropertyObject {

	public static final PropertyInfo<String> MESSAGE = new PropertyInfo(
			"message", Labels.MESSAGE, String.class, "");
	public static final PropertyInfo<Integer> ROW = new PropertyInfo("row",
			Labels.ROWS, Integer.class, "");
	public static final PropertyInfo<String> COLUMN = new PropertyInfo(
			"column", Labels.COLUMN, String.class, "");
	public static final PropertyInfo<String> SHEET = new PropertyInfo("sheet",
			Labels.EXCEL_SHEET, String.class, "");
	public static final PropertyInfo<File> FILE = new PropertyInfo("file",
			Labels.FILE, File.class, "");

	/**
	 * Lists all five keys in display order: message, row, column, sheet, file.
	 */
	public static final PropertyInfo<?>[] PROPERTIES = {
			ExcelDatabaseLogEntry.MESSAGE, ExcelDatabaseLogEntry.ROW,
			ExcelDatabaseLogEntry.COLUMN, ExcelDatabaseLogEntry.SHEET,
			ExcelDatabaseLogEntry.FILE };

	/**
	 * The cell argument is stored under the COLUMN key, and the row is stored boxed as given.
	 */
	public ExcelDatabaseLogEntry(String message, File file, String sheetName,
			int row, String cell) {
		setProperty(MESSAGE, message);
		setProperty(FILE, file);
		setProperty(SHEET, sheetName);
		setProperty(ROW, Integer.valueOf(row));
		setProperty(COLUMN, cell);
	}
}

/*
 * Checked spreadsheet exception; a given cell, or row plus column, appends its row, column and
 * sheet name to the message, while a null cell or row leaves the message unchanged.
 */
package se.belbezo.newdb.domain.excel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ExcelException extends Exception
{
	public ExcelException(String message)
	{
		this(message, null);
	}
	
	public ExcelException(String message, Cell cell)
	{
		super(cell == null ? message : message + " at row:" + cell.getRowIndex() + " column:" + cell.getColumnIndex() + " sheet:" + cell.getSheet().getSheetName());
	}
	
	public ExcelException(String message, Row row, int column)
	{
		super(row == null ? message : message + " at row:" + row.getRowNum() + " column:" + column + " sheet:" + row.getSheet().getSheetName());
	}
}

/*
 * Writes an ExcelDatabaseModel to a file on a background thread and reports the outcome on the
 * event thread afterwards. doInBackground runs the writer with the given options. done then checks
 * the result through get: on failure it shows an error dialog naming the file, and on success it
 * opens the file if the open-after option is true.
 */
package se.belbezo.newdb.gui.view.exports;

import java.awt.Desktop;
import java.io.File;
import java.util.Map;

import se.belbezo.facilialib.gui.util.IProgressSupport;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.DefaultProgressSupport;
import se.belbezo.newdb.domain.excel.ExcelDatabaseIO;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;

public class ExportToExcelWorker extends ReportingSwingWorker<Void, Void>
{
	private final File file;
	private boolean success;
	private final Map<Object, Object> exportOptions;
	private final ExcelDatabaseModel database;

	public ExportToExcelWorker (final ExcelDatabaseModel database, final File file, final Map<Object, Object> exportOptions)
	{
		this.file = file;
		this.database = database;
		this.exportOptions = exportOptions;
	}
	
	@Override
	public Void doInBackground () throws Exception
	{
		final DefaultProgressSupport support = getProgressSupport ();
		
		final ExcelDatabaseIO exporter = new ExcelDatabaseIO ();
		// The writer reports into a child progress support built from the worker's own support
		// with the bounds 70 and 100.
		final IProgressSupport writeDataSupport = new DefaultProgressSupport (support, 70, 100);
		exporter.write (database, file, exportOptions, writeDataSupport);
		
		return null;
	}

	public boolean isSuccess ()
	{
		return success;
	}

	@Override
	public void done ()
	{
		try
		{
			get ();
			// Reads the key that IExcelExportModel.PROPERTY_OPEN_AFTER holds. A missing or
			// non-Boolean value counts as false.
			final boolean openAfter = Boolean.TRUE.equals (exportOptions.get ("open-after"));
			if (openAfter)
			{
				Desktop.getDesktop ().open (file);
			}
			// Set only after both get and the optional open succeed. A failure opening the file
			// also ends in the error dialog and leaves this false.
			success = true;
		}
		catch (final InterruptedException e)
		{
			e.printStackTrace ();
		}
		catch (final Exception e)
		{
			Dialogs.exception (String.format (BelbezoLibMessages.getString ("ExportToExcelWorker.ErrorExportingToFileErrorMessage"), file.getName ()), e);
		}
	}
}

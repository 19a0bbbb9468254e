/*
 * Shows spreadsheet log entries in a table inside one reused dialog and reports whether the user
 * confirmed. On first use show creates the dialog, owned by the workbench frame. It then replaces
 * the table's rows with the given entries, makes the dialog visible and returns the confirmation
 * state.
 */
package se.belbezo.newdb.gui.dialogs;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTable;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.BeanTableModelAdapter;
import se.belbezo.facilialib.gui.component.table.PropertyObjectBeanModel;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.newdb.domain.excel.ExcelDatabaseLogEntry;

/**
 * Dialog for showing excel log stuff
 * 
 */
public class ExcelDatabaseLogDialog extends AbstractDialog {

	private static ExcelDatabaseLogDialog instance;
	
	private JXTable table;
	private BeanTableModelAdapter<ExcelDatabaseLogEntry> tableModel;

	public ExcelDatabaseLogDialog(JFrame frame) {
		super(frame, true);
		setTitle(Labels.LOG);
		getConfirmPanel().setOkLabel(Labels.CONTINUE);
	}
	
	protected JComponent createView() {
		return new JScrollPane(table);
	}

	@Override
	protected void createComponents() {
		// The table columns come from the entry class's property list, and each entry fills one
		// row.
		tableModel = new BeanTableModelAdapter<ExcelDatabaseLogEntry>(new PropertyObjectBeanModel(ExcelDatabaseLogEntry.PROPERTIES));
		table = ComponentFactory.createTable(tableModel);
	}
	
	public static boolean show(List<ExcelDatabaseLogEntry> log) {
		if (instance == null) {
			instance = new ExcelDatabaseLogDialog(Workbench.getFrame());
		}
		// Each call replaces all rows, so entries from an earlier showing do not remain.
		instance.tableModel.setBeans(log);
		instance.getDialog().setVisible(true);
		return instance.isConfirmed();
	}
	
	
}

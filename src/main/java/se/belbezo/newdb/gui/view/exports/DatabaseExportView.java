/*
 * Lets the user copy database instances from the shared default model into a separate export model
 * arranged as workbook sheets, and save that model as an Excel file. A SelectPanel puts the
 * default model's instance panel on one side and the export sheets on the other, and its two
 * controllers turn add, remove and set requests into changes on ExportModel. Adding copies each
 * instance in a background ConvertToDatabaseWorker, which publishes source-and-copy pairs that are
 * added to the export model on the event thread. Saving asks for a file and runs
 * ExportToExcelWorker with the model's export options. Selecting a project in the default model
 * clears the export model.
 */
package se.belbezo.newdb.gui.view.exports;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

import se.belbezo.facilialib.domain.common.Pair;
import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.ISelectionController;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.SelectPanel;
import se.belbezo.facilialib.gui.util.FileChooserUtil;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.ProgressDialog;
import se.belbezo.facilialib.gui.workbench.AbstractWorkbenchView;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;
import se.belbezo.newdb.gui.view.values.DatabaseInstancePanel;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseExportView extends AbstractWorkbenchView {
	private static final String ACTION_EXPORT = "export";
	private static final String ACTION_CLEAR = "clear";

	public static final String ID = "Export";

	JPanel actionsP;

	ActionMap actionMap;

	private ExcelExportPanel excelP;
	private ExportSettingsPanel settingsP;
	private DatabaseInstancePanel instanceP;
	/**
	 * Shared state: it owns the workbook, the selection model and the export database, and
	 * createComponents hands these to the panels, so it must exist before them.
	 */
	private ExportModel excelModel;
	private SelectPanel selectP;

	/**
	 * Controller for the source side. It only reports the instance panel's contents and selection,
	 * and its add, remove and set requests do nothing, so this view never changes the default
	 * model.
	 */
	public class InstanceController implements
			ISelectionController<DatabaseInstance> {

		public DatabaseInstance[] getSelectedObjects() {
			return instanceP.getSelectedInstances();
		}

		public boolean hasSelectedObjects() {
			return instanceP.hasSelectedInstances();
		}

		public void addObjects(DatabaseInstance... objects) {
		}

		public void removeObjects(DatabaseInstance... objects) {
		}

		public void setObjects(DatabaseInstance... objects) {
		}

		public DatabaseInstance[] getObjects() {
			return instanceP.getInstances();
		}

		public boolean hasObjects() {
			return instanceP.hasObjects();
		}
	}

	/**
	 * Controller for the export side: objects arriving here are copied rather than moved, and
	 * removal affects only the export model.
	 */
	public class ExcelController implements
			ISelectionController<DatabaseInstance> {

		public DatabaseInstance[] getSelectedObjects() {
			List<DatabaseInstance> selected = excelModel.getSelectedInstances();
			return selected.toArray(new DatabaseInstance[selected.size()]);
		}

		public boolean hasSelectedObjects() {
			return excelModel.hasSelectedInstances();
		}

		/**
		 * The copy runs in a worker under a progress dialog; instances reach the export model only
		 * as the worker publishes them.
		 */
		public void addObjects(DatabaseInstance... objects) {
			ConvertToDatabaseWorker worker = new ConvertToDatabaseWorker(
					objects);
			new ProgressDialog(
					Workbench.getFrame(),
					BelbezoLibMessages
							.getString("DatabaseExportView.ReadingFromDatabaseProgressMessage"),
					worker);
		}

		public void removeObjects(DatabaseInstance... objects) {
			for (DatabaseInstance o : objects) {
				excelModel.removeInstance(o);
			}
		}

		public void setObjects(DatabaseInstance... objects) {
			// Empties the export model first, then starts the asynchronous copy of the new
			// objects; an empty argument just empties the model.
			removeObjects(getObjects());
			addObjects(objects);
		}

		public DatabaseInstance[] getObjects() {
			List<DatabaseInstance> instances = excelModel.getInstances();
			return instances.toArray(new DatabaseInstance[instances.size()]);
		}

		public boolean hasObjects() {
			return excelModel.hasInstances();
		}
	}

	/**
	 * Copies each given instance from the default model into the export model's database, and
	 * publishes the source paired with its copy.
	 */
	class ConvertToDatabaseWorker extends
			ReportingSwingWorker<Void, Pair<DatabaseInstance>> {
		private final DatabaseInstance[] dbInstances;

		public ConvertToDatabaseWorker(DatabaseInstance[] dbInstances) {
			this.dbInstances = dbInstances;
		}

		@Override
		protected Void doInBackground() throws Exception {
			int i = 0;
			int n = dbInstances.length;
			for (DatabaseInstance dbInstance : dbInstances) {
				// The message property carries the name of the current instance's definition for
				// the progress display.
				firePropertyChange("message", null, dbInstance.getDefinition()
						.getName());
				DatabaseInstance excelInstance = DatabaseUtil.copyInstance(
						DefaultDatabaseModel.getModel(), excelModel.getDatabaseModel(),
						dbInstance);
				publish(new Pair<DatabaseInstance>(dbInstance, excelInstance));
				// i counts the items done before this one, so four instances report 0, 25, 50, 75
				// and three report 0, 33, 66. An empty array skips the loop, so n is never a zero
				// divisor.
				setProgress(100 * i++ / n);
			}
			return null;
		}

		@Override
		public void process(List<Pair<DatabaseInstance>> instances) {
			for (Pair<DatabaseInstance> pair : instances) {
				excelModel.add(pair);
			}
		}

		@Override
		protected void done() {
			// get() rethrows a failure from doInBackground as an ExecutionException; it is printed
			// instead of shown to the user, and super.done runs in every case.
			try {
				get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			super.done();
		}
	}

	public DatabaseExportView() {
		super(Labels.EXPORT, null);
		// Listens on the shared default model, so that selecting a project empties the export
		// sheets.
		DefaultDatabaseModel.getModel().addDatabaseListener(
				new DatabaseHandler());
	}

	protected void createActions() {
		actionMap = new ActionMap();
		// The actions go into the inherited action map, which ExportPanel reads back by the same
		// keys.
		getActionMap().put(ACTION_EXPORT, new SaveAction());
		getActionMap().put(ACTION_CLEAR, new NewAction());
		super.createActions();
	}

	protected void createComponents() {
		excelModel = new ExportModel();
		// Both panels receive excelModel's selection model, so the instance side and the export
		// sheets write to one selection model.
		excelP = new ExcelExportPanel(excelModel.getWorkbookModel(),
				excelModel.getSelectionModel(), excelModel.getDatabaseModel());
		instanceP = new DatabaseInstancePanel(DefaultDatabaseModel.getModel());
		instanceP.setDatabaseModel(DefaultDatabaseModel.getModel());
		instanceP.setSelectionModel(excelModel.getSelectionModel());
		settingsP = new ExportSettingsPanel(excelModel);
	}

	protected JComponent createView() {
		AbstractPanel exportP = new ExportPanel();
		JPanel mainView = ComponentFactory.createPanel(new BorderLayout());
		// The instance panel is the source side and the export sheets the target side, each paired
		// with the controller that serves its requests.
		selectP = new SelectPanel(DatabaseGUIUtil.createTitledPanel(
				"Instances", instanceP), new InstanceController(),
				DatabaseGUIUtil.createTitledPanel("Excel", exportP),
				new ExcelController());
		mainView.add(selectP.getView(), BorderLayout.CENTER);
		mainView.add(DatabaseGUIUtil.createTitledPanel("Settings", settingsP),
				BorderLayout.EAST);

		return mainView;
	}

	public void clear() {
		excelModel.clear();
	}

	/**
	 * Showing the view does nothing extra; only a project selection or the New action clears the
	 * export model.
	 */
	@Override
	public void notifyAboutToShow() {
	}

	public class DatabaseHandler implements DatabaseListener {
		public void databaseChanged(DatabaseEvent event) {
			if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED) {
				clear();
			}
		}
	}

	private class ExportPanel extends AbstractPanel {
		protected JToolBar createToolBar() {
			JToolBar toolBar = ComponentFactory.createToolBar();
			toolBar.add(ComponentFactory
					.createTinyToolBarButton(DatabaseExportView.this.getActionMap().get(ACTION_EXPORT)));
			toolBar.add(ComponentFactory
					.createTinyToolBarButton(DatabaseExportView.this.getActionMap().get(ACTION_CLEAR)));
			return toolBar;
		}

		@Override
		protected JComponent createView() {
			return excelP.getView();
		}
	}

	public void export() {
		File file = FileChooserUtil.showSaveFileChooserDialog(
				Workbench.getFrame(),
				new FileFilter[] { FileChooserUtil.EXCEL_FILTER_EXTENDED });

		// A null file means the chooser was cancelled, and nothing is exported.
		if (file != null) {
			// The options are read once, when the worker is built.
			Map<Object, Object> exportOptions = excelModel.getExportOptions();
			ExportToExcelWorker worker = new ExportToExcelWorker(
					excelModel.getDatabaseModel(), file, exportOptions);
			new ProgressDialog(
					Workbench.getFrame(),
					BelbezoLibMessages
							.getString("DatabaseExportView.ExportToExcelProgressMessage"),
					worker);
			// The export sorts each sheet's instances in place, so every sheet's list is told.
			for (int i = 0; i < excelModel.getWorkbookModel().getNumberOfSheets(); i++) {
				excelModel.getWorkbookModel().getSheet(i).fireDataChanged();
			}
		}
	}

	public class SaveAction extends AbstractAction {
		public SaveAction() {
			ActionRepository.decorate(this, "SaveExcelFileAction");
		}

		public void actionPerformed(ActionEvent ae) {
			export();
		}
	}

	public class NewAction extends AbstractAction {
		public NewAction() {
			ActionRepository.decorate(this, "NewExcelFileAction");
		}

		public void actionPerformed(ActionEvent ae) {
			clear();
		}
	}
}

/*
 * Reads an Excel workbook into an ExcelDatabaseModel, matches its instances against the current
 * database model, and imports the selected sheet into that model. Each of the three toolbar
 * actions runs a background worker under a progress dialog. OpenFileWorker builds an ImportModel
 * and hands it to setImportModel, CreateDefinitionsWorker copies the selected sources' definitions
 * into the database and has the model rematch them, and ImportFromExcelWorker imports every
 * instance of the selected sheet. The shared importModel field drives the panels and which actions
 * are enabled, while selection changes refresh the two value panels and call validateActions
 * again.
 */
package se.belbezo.newdb.gui.view.imports;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.TogglePanel;
import se.belbezo.facilialib.gui.util.FileChooserUtil;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.util.dialogs.ProgressDialog;
import se.belbezo.facilialib.gui.workbench.AbstractWorkbenchView;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.DefaultProgressSupport;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.excel.ExcelDatabaseIO;
import se.belbezo.newdb.domain.excel.ExcelDatabaseLogEntry;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;
import se.belbezo.newdb.gui.dialogs.ExcelDatabaseLogDialog;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;
import se.belbezo.newdb.gui.view.values.DatabaseValuesPanel;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseImportView extends AbstractWorkbenchView {
	public static final String ID = "Import";

	/**
	 * Keys into the view's action map; createActions stores the actions under these objects and
	 * createView and validateActions look them up with the same ones.
	 */
	private static final String ACTION_IMPORT = "import";
	private static final Object ACTION_OPEN_FILE = "open-file";
	private static final Object ACTION_CREATE_DEFINITION = "create-definition";

	DatabaseImportPanel importP;
	DatabaseValuesPanel dbValuesP;
	DatabaseValuesPanel excelValuesP;

	JSplitPane valuesP;
	
	/**
	 * Null until a workbook has been read, and set back to null when a project is selected;
	 * createDefinitions and the workers dereference it, so they rely on the actions being disabled
	 * while it is null.
	 */
	ImportModel importModel;

	/**
	 * Created in initializer and moved by setImportModel from the old selection model to the new
	 * one.
	 */
	SelectionHandler selectionHandler;

	public DatabaseImportView() {
		// Name of the tab
		super(Labels.IMPORT, null);
		// Registered for the life of the view so that selecting another project discards an import
		// model that was matched against the previous project.
		DefaultDatabaseModel.getModel().addDatabaseListener(new DatabaseHandler());
		// Each action is constructed disabled, so this sets the first enablement from the current
		// role; it needs createActions to have filled the action map already, or the lookups
		// return null.
		validateActions();
	}

	@Override
	protected void initializer() {
		selectionHandler = new SelectionHandler();
	}
	@Override
	protected void createComponents() {
		importP = new DatabaseImportPanel();
		dbValuesP = new DatabaseValuesPanel(DefaultDatabaseModel.getModel());
		// No model yet; setImportModel later supplies the workbook's source database.
		excelValuesP = new DatabaseValuesPanel(null);
	}

	@Override
	protected JComponent createView() {
		JToolBar toolBar = ComponentFactory.createToolBar();
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_OPEN_FILE), Labels.OPEN));
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_CREATE_DEFINITION), BelbezoLibMessages.getString("DatabaseImportView.CreateDefinitionButton")));
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_IMPORT), Labels.IMPORT));
		
		valuesP = ComponentFactory.createSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
				DatabaseGUIUtil.createTitledPanel("Excel instance", excelValuesP), 
				DatabaseGUIUtil.createTitledPanel("Database instance", dbValuesP));
		valuesP.setPreferredSize(new Dimension(100, 300));
		// The Excel side sits on the left and the database side on the right, and a weight of 0.5
		// gives each half of any extra width.
		valuesP.setResizeWeight(0.5);
		
		TogglePanel toggleP = new TogglePanel();
		toggleP.setToggleText(Labels.VALUES);
		toggleP.setTitle(Labels.DATA);
		toggleP.setContentPane(valuesP);
		// Starts collapsed, so the values appear only when the user opens the toggle.
		toggleP.setCollapsed(true);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(DatabaseGUIUtil.createTitledPanel("Excel data", importP.getView(), toolBar), BorderLayout.CENTER);
		panel.add(toggleP.getView(), BorderLayout.SOUTH);
		return panel;
	}
	@Override
	protected void createActions() {
		getActionMap().put(ACTION_OPEN_FILE, new OpenFileAction());
		getActionMap().put(ACTION_IMPORT, new ImportAction());
		getActionMap().put(ACTION_CREATE_DEFINITION, new CreateDefinitionAction());
		
	}

	public void openFile(File file) {
		try {
			// Only a failure to start the dialog lands in this catch; read errors raised in the
			// worker are reported by its done method.
			ProgressDialog.execute(BelbezoLibMessages.getString("DatabaseImportView.OpeningWorkbookProgressMessage"), new OpenFileWorker(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void importSheet() {
		try {
			int selected = importModel.getWorkbookModel().getSelectedIndex();
			String sheetName = importModel.getWorkbookModel().getSheetName(selected);
			// The selected index is read here only to name the sheet in the progress message; the
			// worker reads it again on its own thread.
			ProgressDialog.execute(BelbezoLibMessages.getString("DatabaseImportView.ImportingValuesFromProgressMessage")+sheetName, new ImportFromExcelWorker());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * With no current role the enablement is left as it was. Opening needs an administrator or
	 * operator, importing also needs an import model whose canImport holds, and creating
	 * definitions needs only an import model that allows it.
	 */
	public void validateActions() {
		if (DefaultDatabaseModel.getModel().getCurrentRole() != null) {
			boolean canOpenFile = DefaultDatabaseModel.getModel().getCurrentRole().isAdministrator() || DefaultDatabaseModel.getModel().getCurrentRole().isOperator();
			boolean canImport = canOpenFile && importModel != null && importModel.canImport();
			boolean canCreateDefinition = importModel != null && importModel.canCreateDefinitions();
			getActionMap().get(ACTION_OPEN_FILE).setEnabled(canOpenFile);
			getActionMap().get(ACTION_IMPORT).setEnabled(canImport);
			getActionMap().get(ACTION_CREATE_DEFINITION).setEnabled(canCreateDefinition);
		}
	}
	
	/**
	 * Accepts null. The handler is taken off the old selection model before the swap and added to
	 * the new one, so only the current model's selection drives the value panels.
	 */
	public void setImportModel(ImportModel importModel) {
		if (this.importModel != null) {
			this.importModel.getSelectionModel().removePropertyChangeListener(selectionHandler);
		}
		this.importModel = importModel;
		importP.setModel(importModel);
		if (importModel != null) {
			excelValuesP.setDatabaseModel(importModel.getSourceDatabase());
		} else {
			excelValuesP.setDatabaseModel(null);
		}
		if (this.importModel != null) {
			this.importModel.getSelectionModel().addPropertyChangeListener(selectionHandler);
		}
		validateActions();
	}

	public class OpenFileAction extends AbstractAction {
		public OpenFileAction() {
			ActionRepository.decorate(this, "OpenFileAction");
			setEnabled(false);
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			File file = FileChooserUtil.showOpenFileChooserDialog(Workbench.getFrame(), 
					new FileFilter[] { FileChooserUtil.EXCEL_FILTER_EXTENDED });
			// A null file means the chooser was cancelled, and nothing is opened.
			if (file != null) {
				openFile(file);
			}
		}
	}
	public class ImportAction extends AbstractAction {
		public ImportAction() {
			ActionRepository.decorate(this, "ImportAction");
			setEnabled(false);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			importSheet();
		}
	}
	public class CreateDefinitionAction extends AbstractAction {
		public CreateDefinitionAction() {
			ActionRepository.decorate(this, "CreateDefinitionAction");
			setEnabled(false);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			createDefinitions();
		}
	}
	
	
	public void createDefinitions() {
		// Checked again here because the method is public and can be called while the action is
		// enabled from an older state.
		if (importModel.canCreateDefinitions()) {
			try {
				ProgressDialog.execute(BelbezoLibMessages.getString("DatabaseImportView.CreatingDefinitionProgressMessage"), new CreateDefinitionsWorker());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public class OpenFileWorker extends ReportingSwingWorker<ImportModel, Void> {
		private final File file;
		/**
		 * Filled in doInBackground and read in done only after get succeeded, so a failed read
		 * never reaches it while it is still null.
		 */
		private List<ExcelDatabaseLogEntry> log;
		public OpenFileWorker(File file) {
			this.file = file;
		}

		@Override
		public ImportModel doInBackground() throws Exception {
			DefaultProgressSupport support = getProgressSupport();
			
			support.notifyStarted();
			
			ExcelDatabaseModel model = new ExcelDatabaseModel();
			
			ExcelDatabaseIO importer = new ExcelDatabaseIO();
			// The metadata of every value type in the current database is registered before read,
			// so the reader works with the database's own value types.
			for (DatabaseValueType type : DefaultDatabaseModel.getModel().getValueTypes()) {
				importer.addPropertyInfo(type.getMetadata());
			}
			importer.read(model, file, support);
			log = importer.getLog();
			
			ImportModel importModel = new ImportModel(model);
			DatabaseInstanceMatcher matcher = new DatabaseInstanceMatcher(model, DefaultDatabaseModel.getModel());
			// Every instance of every sheet is matched before the model is returned, so targets
			// and errors already exist whichever sheet the user selects.
			for (int sheet = 0; sheet < model.getNumberOfSheets(); sheet++) {
				for (DatabaseInstance instance : model.getInstances(sheet)) {
					matcher.match(instance);
				}
			}
			importModel.setMatcher(matcher);
			return importModel;
		}
		@Override
		public void done() {
			try {
				ImportModel importModel = get();
				// What was skipped or refused while reading is shown first; Cancel drops the workbook.
				if (!log.isEmpty() && !ExcelDatabaseLogDialog.show(log)) return;
				setImportModel(importModel);
			} catch (Exception e) {
				// Any failure, including one rethrown by get, is shown with the file's name and
				// leaves the current import model unchanged.
				Dialogs.exception(String.format(BelbezoLibMessages.getString("DatabaseImportView.FailedToReadFileErrorMessage"), file.getName()), e); //$NON-NLS-1$
			}
		}
	}
	public class CreateDefinitionsWorker extends ReportingSwingWorker<Void, Void> {

		@Override
		public Void doInBackground() throws Exception {
			DefaultProgressSupport support = getProgressSupport();
			
			List<DatabaseInstance> sourceInstances = importModel.getSelectionModel().getSelectedSources();
			
			// A Set, so a definition shared by several selected instances is copied once; three
			// selected instances using two definitions give n = 2 and progress 0 of 2, then 1 of
			// 2.
			Set<DatabaseDefinition> sourceDefinitions = DatabaseUtil.getDefinitions(sourceInstances);
			int i = 0; int n = sourceDefinitions.size();
			for (DatabaseDefinition sourceDefinition : sourceDefinitions) {
				DatabaseUtil.copyDefinition(importModel.getSourceDatabase(), DefaultDatabaseModel.getModel(), sourceDefinition);
				support.notifyProgress(i++, n, sourceDefinition.getName());
			}
			return null;
		}

		@Override
		public void done() {
			try {
				get();
				// The definitions are collected again from the selection at completion time, and
				// only those are rematched against the database that now holds the copies.
				List<DatabaseInstance> sourceInstances = importModel.getSelectionModel().getSelectedSources();
				Set<DatabaseDefinition> sourceDefinitions = DatabaseUtil.getDefinitions(sourceInstances);
				importModel.rematch(sourceDefinitions);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				// An interruption is only printed, while a failure inside the worker is reported
				// to the user through the view.
				DatabaseImportView.this.exception(BelbezoLibMessages.getString("DatabaseImportView.FailedToCreateDefinitionsErrorMessage"), e);
			}
		}
	}
	
	
	public class ImportFromExcelWorker extends ReportingSwingWorker<Void, Void> {

		@Override
		public Void doInBackground() throws Exception {
			DefaultProgressSupport support = getProgressSupport();
			int selected = importModel.getWorkbookModel().getSelectedIndex();
			// Only the instances of the selected sheet are imported, in list order, with progress
			// reported after each one.
			List<DatabaseInstance> sourceInstances = importModel.getSourceDatabase().getInstances(selected);
			int i = 0; int n = sourceInstances.size();
			for (DatabaseInstance sourceInstance : sourceInstances) {
				importModel.importInstance(sourceInstance);
				support.notifyProgress(i++, n, sourceInstance.getDefinition().getName());
			}
			return null;
		}

		@Override
		public void done() {
			try {
				get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				DatabaseImportView.this.exception(BelbezoLibMessages.getString("DatabaseImportView.FailedToImportValuesErrorMessage"), e);
			}
		}
	}
	private class SelectionHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Other property names update neither panel but still call validateActions, since any
			// selection change can change what the actions allow.
			if (evt.getPropertyName().equals("selected-source")) {
				excelValuesP.setSelectedInstance(importModel.getSelectionModel().getSelectedSource());
			} else if (evt.getPropertyName().equals("selected-target")) {
				dbValuesP.setSelectedInstance(importModel.getSelectionModel().getSelectedTarget());
			}
			validateActions();
		}
	}
	public class DatabaseHandler implements DatabaseListener {
		@Override
		public void databaseChanged(DatabaseEvent event) {
			// Only a project selection clears the model; other database events leave the current
			// match in place.
			if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED) {
				setImportModel(null);
				validateActions();
			}
		}
	}
	

}

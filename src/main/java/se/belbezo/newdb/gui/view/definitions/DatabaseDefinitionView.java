/*
 * Shows the current database model's definitions in a single-selection table with New, Edit and
 * Delete toolbar actions, and keeps the table in step with the model. The rows are a copy of the
 * model's definition list. ParameterTableModel.init rebuilds that copy when the view is about to
 * show, when the model is swapped and when a project is selected or cleared. Single add, update
 * and remove events from the model patch the copy instead. After each finished selection change,
 * model swap and project event, validateActions recomputes which actions are enabled, using
 * DatabaseUtil checks against the current model.
 */
package se.belbezo.newdb.gui.view.definitions;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.BeanTableModelAdapter;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.AbstractWorkbenchView;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.domain.AbstractDatabaseModel;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.components.ListRenderer;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseDefinitionView extends AbstractWorkbenchView {
	public static final String ID = "Parameters";

	/**
	 * Keys into actionMap; createActions registers one action under each, and createView and
	 * validateActions fetch them by the same key.
	 */
	private static final String ACTION_NEW = "create-parameter";
	private static final String ACTION_EDIT = "edit-parameter";
	private static final String ACTION_DELETE = "delete-parameter";

	/**
	 * Rows may be sorted, so every selected view row goes through convertRowIndexToModel before
	 * its bean is read from parameterTableModel.
	 */
	JXTable parameterT;

	/**
	 * May be null, in which case the table is empty. Replace it only through setDatabaseModel, so
	 * the listener moves with it.
	 */
	private IDatabaseModel databaseModel;
	private ParameterTableModel parameterTableModel;
	private ActionMap actionMap;

	
	public IDatabaseModel getDatabaseModel() {
		return databaseModel;
	}

	/**
	 * A single listener instance, so setDatabaseModel can remove from the previous model exactly
	 * the object it added.
	 */
	private final DatabaseHandler databaseHandler = new DatabaseHandler();
	
	/**
	 * Attaches the view to the shared default model at construction, so the rows and action states
	 * follow that model from the start.
	 */
	public DatabaseDefinitionView() {
		super(Labels.DEFINITIONS, null);
		setDatabaseModel(DefaultDatabaseModel.getModel());
	}

	/**
	 * Detaches the listener from the old model first, so a model no longer shown cannot change the
	 * table. It then reloads the rows from the new model, or empties them for null, and
	 * re-evaluates the actions.
	 */
	public void setDatabaseModel(IDatabaseModel databaseModel) {
		if (this.databaseModel != null) {
			this.databaseModel.removeDatabaseListener(databaseHandler);
		}
		this.databaseModel = databaseModel;
		this.parameterTableModel.init();
		
		if (this.databaseModel != null) {
			this.databaseModel.addDatabaseListener(databaseHandler);
		}
		validateActions();
	}

	@Override
	protected void createActions() {
		actionMap = new ActionMap();
		actionMap.put(ACTION_NEW, new CreateParameterAction());
		actionMap.put(ACTION_EDIT, new EditParameterAction());
		actionMap.put(ACTION_DELETE, new DeleteParameterAction());
		super.createActions();
	}

	@Override
	protected void createComponents() {
		parameterTableModel = new ParameterTableModel();
		parameterT = ComponentFactory.createTable(parameterTableModel);
		// Single selection matches canEdit and canDelete, which look only at the first selected
		// row.
		parameterT.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		parameterT.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Skipping adjusting events recomputes the action states once per finished
						// selection change, not at each step of a mouse drag.
						if (!e.getValueIsAdjusting()) {
							validateActions();
						}
					}
				});
		parameterT.addMouseListener(new DoubleClickHandler());
		// A cell holding a DatabaseIndexList shows its name; a null cell gives null text instead
		// of failing the cast.
		parameterT.setDefaultRenderer(DatabaseIndexList.class,
				new DefaultTableRenderer(new StringValue() {
					public String getString(Object value) {
						return value != null ? ((DatabaseIndexList) value).getName() : null;
					}					
				}));
		parameterT.setDefaultRenderer(List.class, new ListRenderer());		
	}
	
	protected JComponent createView() {
		JToolBar toolBar = ComponentFactory.createToolBar();
		toolBar.add(ComponentFactory.createToolBarButton(actionMap.get(ACTION_NEW), Labels.dottify(Labels.NEW)));
		toolBar.add(ComponentFactory.createToolBarButton(actionMap.get(ACTION_EDIT), Labels.dottify(Labels.EDIT)));
		toolBar.add(ComponentFactory.createToolBarButton(actionMap.get(ACTION_DELETE), Labels.dottify(Labels.DELETE)));
		return DatabaseGUIUtil.createTitledPanel("Definitions",
				ComponentFactory.createScrollPane(parameterT), toolBar);
	}

	@Override
	public void notifyAboutToShow() {
		// The rows are rebuilt from the model every time the view is shown, and the columns are
		// then packed to fit the new content.
		parameterTableModel.init();
		parameterT.packAll();
		super.notifyAboutToShow();
	}

	@Override
	public void validateActions() {
		// Each action's enabled flag comes from the current selection and model, so call this
		// after either of them changes.
		actionMap.get(ACTION_NEW).setEnabled(canCreate());
		actionMap.get(ACTION_EDIT).setEnabled(canEdit());
		actionMap.get(ACTION_DELETE).setEnabled(canDelete());
	}

	private void edit() {
		if(canEdit()) {
			// Maps the selected view row to a model row, since sorting can make the two differ;
			// for example, view row 0 may hold model bean 3.
			int row = parameterT.convertRowIndexToModel(parameterT.getSelectedRow());
			DatabaseDefinition p = parameterTableModel.getBeanAt(row);
			// Nothing in the table changes here; rows change only when DatabaseHandler receives a
			// model event.
			Workbench.getEditorManager().editValue(null, p);
		}
	}
	
	/**
	 * Editing needs a selected row and approval from DatabaseUtil.canEdit; that check is given the
	 * model only, not the selected definition.
	 */
	private boolean canEdit() {
		if(!this.parameterT.getSelectionModel().isSelectionEmpty()) {
			int row = parameterT.convertRowIndexToModel(parameterT.getSelectedRow());
			DatabaseDefinition p = parameterTableModel.getBeanAt(row);
			if(DatabaseUtil.canEdit(databaseModel)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void delete() {
		// Before anything is removed, collects the bean of every selected row and a
		// newline-separated list of their toString values for the confirmation text.
		ArrayList<DatabaseDefinition> defs = new ArrayList<DatabaseDefinition>();
		int[] selectedRows = parameterT.getSelectedRows();
		StringBuffer bfDefs = new StringBuffer();
		for(int k = 0; k < selectedRows.length; k++) {
			int row = parameterT.convertRowIndexToModel(selectedRows[k]);
			DatabaseDefinition p = parameterTableModel.getBeanAt(row);
			defs.add(p);
			bfDefs.append(p.toString()+"\n");
		}

		// The message resource is a format string whose placeholder receives the list of
		// definitions.
		String warningString = String.format(BelbezoLibMessages.getString("DatabaseDefinitionView.ConfirmDeleteMessage"),bfDefs.toString());
		// The && means the confirmation dialog is not shown at all when canDelete refuses; removal
		// happens only if the user then confirms.
		if(canDelete() && Dialogs.confirm(Labels.DELETE,warningString)) {
			try {
				// The table is not touched here; rows go only when DatabaseHandler gets
				// TYPE_DEFINITION_REMOVED. A DatabaseException ends the loop, so later definitions
				// stay, and it is shown in a dialog.
				for(DatabaseDefinition p: defs) {
					((AbstractDatabaseModel)getDatabaseModel()).removeDefinition(p);	
				}
			} catch (DatabaseException e) {
				Dialogs.exception(e);
			}
		}
	}
	
	/**
	 * Deletion is allowed when a row is selected and DatabaseUtil.canDeleteDefinition approves
	 * that definition. A DatabaseException from the check is logged and counts as not allowed.
	 */
	private boolean canDelete() {
		if(!parameterT.getSelectionModel().isSelectionEmpty()) {
			int row = parameterT.convertRowIndexToModel(this.parameterT.getSelectedRow());
			DatabaseDefinition p = parameterTableModel.getBeanAt(row);
			try {
				if(DatabaseUtil.canDeleteDefinition(databaseModel, p)) {
					return true;
				}
			} catch (DatabaseException e) {
				Resources.log("Failed to call canDeleteDefinition()",e);
			}
		}
		return false;
	}
	
	/**
	 * Unlike edit and delete, creation needs no selection and depends only on the current model.
	 */
	private boolean canCreate() {
		return DatabaseUtil.canCreateDefinition(databaseModel);
	}
	
	/**
	 * Project-wide events rebuild the rows from the model; single-definition events patch the
	 * copied list in place.
	 */
	public class DatabaseHandler implements DatabaseListener {
		public void databaseChanged(DatabaseEvent event) {
			if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED) {
				validateActions();
				parameterTableModel.init();
					
			} else if (event.getType() == DatabaseEvent.TYPE_PROJECT_CLEARED) {
				validateActions();
				parameterTableModel.init();
			}
			else if(event.getType() == DatabaseEvent.TYPE_DEFINITION_ADDED) {
				parameterTableModel.add((DatabaseDefinition) event.getNewValue());
			}
			else if(event.getType() == DatabaseEvent.TYPE_DEFINITION_UPDATED) {
				// The new value replaces the row that held the old one, found by indexOf on the
				// old value.
				int index = parameterTableModel.indexOf(event.getOldValue());
				parameterTableModel.set(index,(DatabaseDefinition) event.getNewValue());
			}
			else if(event.getType() == DatabaseEvent.TYPE_DEFINITION_REMOVED) {
				parameterTableModel.remove((DatabaseDefinition) event.getOldValue());
			}
		}
	}

	
	private class DoubleClickHandler extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Only a left-button double click opens the editor, and edit() checks canEdit itself,
			// so nothing happens while editing is disallowed.
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				edit();
			}
		}
	}


	/***
	 * An Action that lets the user add a parameter to the database dictionary
	 * 
	 */
	public class CreateParameterAction extends AbstractAction {
		/**
		 * Left enabled at construction, unlike Edit and Delete, which start disabled until a row
		 * is selected.
		 */
		public CreateParameterAction() {
			ActionRepository.decorate(this, "CreateAction");
			putValue("Name", Labels.dottify(Labels.NEW));
		}

		public void actionPerformed(ActionEvent e) {
			if (canCreate()) {
				// canCreate is checked again when the action fires, not only through the enabled
				// state, before an empty definition goes to the editor manager.
				Workbench.getEditorManager().createValue(null,new DatabaseDefinition());
			}
		}
	}

	/***
	 * An Action that lets the user edit a parameter in the database dictionary
	 * 
	 */
	public class EditParameterAction extends AbstractAction {
		public EditParameterAction() {
			ActionRepository.decorate(this, "EditAction");
			putValue("Name", Labels.dottify(Labels.EDIT));
			// Starts disabled because no row is selected when the view is built; validateActions
			// enables it later.
			this.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			edit();
		}
	}

	/***
	 * An Action that lets the user delete a parameter from the database
	 * dictionary
	 * 
	 */
	public class DeleteParameterAction extends AbstractAction {
		public DeleteParameterAction() {
			ActionRepository.decorate(this, "DeleteAction");
			putValue("Name", Labels.dottify(Labels.DELETE));
			this.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			delete();
		}
	}

	/***
	 * The table model used when displaying the parameters in the database
	 * dictionary
	 * 
	 */
	private class ParameterTableModel extends
			BeanTableModelAdapter<DatabaseDefinition> {
		public ParameterTableModel() {
			// The columns come from DatabaseDefinitionBeanModel; this adapter only supplies the
			// list of beans.
			super(new DatabaseDefinitionBeanModel());
		}

		/**
		 * Takes a copy of the model's definition list, so the table never holds the model's own
		 * list object. Without a model the table is empty.
		 */
		public void init() {
			List<DatabaseDefinition> definitions = databaseModel != null ? databaseModel.getDefinitions() : new ArrayList<DatabaseDefinition>();
			this.setBeans(new ArrayList<DatabaseDefinition>(definitions));
		}
	}
}

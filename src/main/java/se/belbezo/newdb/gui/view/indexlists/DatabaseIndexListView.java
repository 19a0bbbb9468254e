/*
 * Shows the database model's index lists in a sortable single-selection table, with toolbar
 * actions to create, edit and delete them. The constructor binds the view to the shared default
 * model, and a DatabaseHandler listener keeps the table in step with that model. On project events
 * the listener reloads the whole list, while index-list events patch single rows. Each action's
 * enabled state is recomputed from the current model and selection whenever the selection, the
 * model or the project changes. The inner table model reads the view's current databaseModel
 * field.
 */
package se.belbezo.newdb.gui.view.indexlists;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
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
import se.belbezo.newdb.domain.AbstractDatabaseModel;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.components.ListRenderer;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseIndexListView extends AbstractWorkbenchView
{
	public static final String ID = "Dependencies";

	/**
	 * Keys under which the three actions are stored in actionMap by createActions and fetched
	 * again by createView and validateActions, so each key must be the same in all three places.
	 */
	private static final String ACTION_NEW = "create-dependency";
	private static final String ACTION_EDIT = "edit-dependency";
	private static final String ACTION_DELETE = "delete-dependency";

	JXTable dependencyT;
	DependencyTableModel dependencyTableModel;

	private ActionMap actionMap;

	/**
	 * One final instance, so the listener that setDatabaseModel removes from an old model is the
	 * same object that it added earlier.
	 */
	private final DatabaseHandler databaseHandler = new DatabaseHandler();
	private IDatabaseModel databaseModel;

	public DatabaseIndexListView()
	{
		super(Labels.DEPENDENCIES, null);
		// Going through setDatabaseModel rather than assigning the field fills the table,
		// registers the listener and sets the action states in one step.
		setDatabaseModel(DefaultDatabaseModel.getModel());
	}

	public IDatabaseModel getDatabaseModel()
	{
		return databaseModel;
	}

	/**
	 * Moves the listener from the old model to the new one, so events from a replaced model no
	 * longer reach this view. init() empties the table for a null model, and dependencyTableModel
	 * and actionMap must already exist when the constructor gets here.
	 */
	public void setDatabaseModel(IDatabaseModel databaseModel)
	{
		if (this.databaseModel != null)
		{
			this.databaseModel.removeDatabaseListener(databaseHandler);
		}
		this.databaseModel = databaseModel;
		// Reloads the rows from the new model before the listener is attached, so the table and
		// later events describe the same model.
		dependencyTableModel.init();
		if (this.databaseModel != null)
		{
			databaseModel.addDatabaseListener(databaseHandler);
		}
		// canCreate depends on the model, so the action states must be recomputed after a model
		// change even if the selection is unchanged.
		validateActions();
	}

	@Override
	protected void createActions()
	{
		// The map is filled before the superclass step runs, so it holds all three actions by the
		// time createView and validateActions look them up.
		actionMap = new ActionMap();
		actionMap.put(ACTION_NEW, new CreateDependencyAction());
		actionMap.put(ACTION_EDIT, new EditDependencyAction());
		actionMap.put(ACTION_DELETE, new DeleteDependencyAction());
		super.createActions();
	}

	@Override
	protected void createComponents()
	{
		dependencyTableModel = new DependencyTableModel();
		dependencyT = ComponentFactory.createTable(dependencyTableModel);
		dependencyT.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					@Override
					public void valueChanged(ListSelectionEvent e)
					{
						// Skips the intermediate events fired while a selection is still being
						// dragged, so the actions are recomputed once, when the selection settles.
						if (!e.getValueIsAdjusting())
						{
							validateActions();
						}
					}
				});
		// canEdit, canDelete and edit look only at getSelectedRow, so the table allows one row at
		// a time.
		dependencyT.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dependencyT.addMouseListener(new DoubleClickHandler());
		dependencyT.setDefaultRenderer(List.class, new ListRenderer());
		// Cells whose column class is DatabaseIndexList show the list's name, and a null cell
		// gives null instead of failing on the cast.
		dependencyT.setDefaultRenderer(DatabaseIndexList.class,
				new DefaultTableRenderer(new StringValue()
				{

					@Override
					public String getString(Object value)
					{
						return value != null ? ((DatabaseIndexList) value)
								.getName() : null;
					}

				}));
	}

	@Override
	protected JComponent createView()
	{
		JToolBar toolBar = ComponentFactory.createToolBar();
		toolBar.setBorderPainted(true);
		toolBar.setBorder(BorderFactory.createEtchedBorder());
		toolBar.add(ComponentFactory.createToolBarButton(
				actionMap.get(ACTION_NEW), Labels.dottify(Labels.NEW)));
		toolBar.add(ComponentFactory.createToolBarButton(
				actionMap.get(ACTION_EDIT), Labels.dottify(Labels.EDIT)));
		toolBar.add(ComponentFactory.createToolBarButton(
				actionMap.get(ACTION_DELETE), Labels.dottify(Labels.DELETE)));
		return DatabaseGUIUtil.createTitledPanel(Labels.DEPENDENCIES,
				ComponentFactory.createScrollPane(dependencyT), toolBar);
	}

	@Override
	public void notifyAboutToShow()
	{
		dependencyTableModel.init();
		// Data is reloaded first so that packAll sizes the columns to the rows that are actually
		// shown.
		dependencyT.packAll();
		super.notifyAboutToShow();
	}

	@Override
	public void validateActions()
	{
		// Each action takes its state from the matching can-method, so any change to those rules
		// shows up in the toolbar and in the double-click behaviour.
		actionMap.get(ACTION_NEW).setEnabled(canCreate());
		actionMap.get(ACTION_EDIT).setEnabled(canEdit());
		actionMap.get(ACTION_DELETE).setEnabled(canDelete());
	}

	/**
	 * Converts the view row to a model row because the table can be sorted, so view and model
	 * indices may differ. Does nothing when no row is selected or the user may not edit.
	 */
	private void edit()
	{
		if (canEdit())
		{
			int row = dependencyT.convertRowIndexToModel(dependencyT
					.getSelectedRow());
			DatabaseIndexList p = dependencyTableModel
					.getBeanAt(row);
			Workbench.getEditorManager().editValue(null, p);
		}
	}

	/**
	 * Selected view rows are converted to model rows before lookup. With one row selected, the
	 * confirmation text gets that list's toString followed by a newline, inserted through the
	 * message resource's format. Removal runs only if canDelete still holds and the user confirms.
	 * It goes through a cast, so the model must be an AbstractDatabaseModel at that point. The
	 * table is not changed here.
	 */
	private void delete() throws DatabaseException
	{
		ArrayList<DatabaseIndexList> indexLists = new ArrayList<DatabaseIndexList>();
		int[] selectedRows = dependencyT.getSelectedRows();
		StringBuffer bfIndexLists = new StringBuffer();
		for (int i = 0; i < selectedRows.length; i++)
		{
			int row = dependencyT.convertRowIndexToModel(selectedRows[i]);
			DatabaseIndexList indexList = dependencyTableModel
					.getBeanAt(row);
			indexLists.add(indexList);
			bfIndexLists.append(indexList.toString() + "\n");
		}
		String warningString = String
				.format(BelbezoLibMessages
						.getString("DatabaseIndexListView.ConfirmDeleteMessage"),
						bfIndexLists.toString());
		// Short-circuit order matters: the dialog is shown only when deletion is allowed for the
		// selected row.
		if (canDelete() && Dialogs.confirm(Labels.DELETE, warningString))
		{
			for (DatabaseIndexList indexList : indexLists)
			{
				((AbstractDatabaseModel) getDatabaseModel())
						.removeIndexList(indexList);
			}
		}
	}

	/**
	 * Depends only on the model and not on the selection, so New stays usable with an empty table.
	 */
	private boolean canCreate()
	{
		return DatabaseUtil.canCreateDefinition(databaseModel);
	}

	/**
	 * Needs both a selected row and permission from DatabaseUtil for the current model, and a null
	 * model is passed through as is.
	 */
	private boolean canEdit()
	{
		if (dependencyT.getSelectionModel().isSelectionEmpty())
		{
			return false;
		}
		if (DatabaseUtil.canEdit(databaseModel))
		{
			return true;
		}
		return false;
	}

	/**
	 * Permission is checked for the particular index list in the selected row, converted to a
	 * model row because the table can be sorted.
	 */
	private boolean canDelete()
	{
		if (!dependencyT.getSelectionModel().isSelectionEmpty())
		{
			int row = dependencyT.convertRowIndexToModel(dependencyT
					.getSelectedRow());
			DatabaseIndexList indexList = dependencyTableModel
					.getBeanAt(row);
			if (DatabaseUtil.canDeleteIndexList(databaseModel, indexList))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Selecting or clearing a project reloads the whole list and refreshes the actions. Added,
	 * updated and removed index lists patch only the affected row. Other event types are ignored.
	 */
	public class DatabaseHandler implements DatabaseListener
	{
		@Override
		public void databaseChanged(DatabaseEvent event)
		{
			if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED)
			{
				validateActions();
				dependencyTableModel.init();
			}
			else if (event.getType() == DatabaseEvent.TYPE_PROJECT_CLEARED)
			{
				validateActions();
				dependencyTableModel.init();
			}
			else if (event.getType() == DatabaseEvent.TYPE_INDEX_LIST_ADDED)
			{
				dependencyTableModel.add((DatabaseIndexList) event.getNewValue());
			}
			else if (event.getType() == DatabaseEvent.TYPE_INDEX_LIST_UPDATED)
			{
				// The old value must be found in the table to get the row that is replaced by the
				// new value.
				int index = dependencyTableModel.indexOf(event.getOldValue());
				dependencyTableModel.set(index,
						(DatabaseIndexList) event.getNewValue());
			}
			else if (event.getType() == DatabaseEvent.TYPE_INDEX_LIST_REMOVED)
			{
				dependencyTableModel.remove((DatabaseIndexList) event.getOldValue());
			}
		}
	}

	/**
	 * Double-clicking with the left button edits the selected row. edit() checks canEdit(), so a
	 * double-click does nothing where the edit action would be disabled.
	 */
	private class DoubleClickHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
			{
				edit();
			}
		}
	}

	/**
	 * Starts an editor on a new, empty index list. This action is not disabled in its constructor,
	 * so it stays enabled until validateActions runs.
	 */
	public class CreateDependencyAction extends AbstractAction
	{
		public CreateDependencyAction()
		{
			ActionRepository.decorate(this, "CreateAction");
			putValue(Action.NAME, Labels.dottify(Labels.NEW));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			Workbench.getEditorManager().createValue(null,
					new DatabaseIndexList());
		}
	}

	public class EditDependencyAction extends AbstractAction
	{
		public EditDependencyAction()
		{
			ActionRepository.decorate(this, "EditAction");
			putValue(Action.NAME, Labels.dottify(Labels.NAME));
			// Starts disabled because nothing is selected yet, and validateActions enables it once
			// a row is chosen.
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			edit();
		}
	}

	public class DeleteDependencyAction extends AbstractAction
	{
		public DeleteDependencyAction()
		{
			ActionRepository.decorate(this, "DeleteAction");
			putValue(Action.NAME, Labels.dottify(Labels.DELETE));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// A DatabaseException from removal is shown in a dialog rather than propagating out of
			// the Swing action.
			try
			{
				delete();
			}
			catch (DatabaseException ex)
			{
				Dialogs.exception(ex);
			}
		}
	}

	/**
	 * Non-static, so init reads whatever model the view holds at that moment, including null.
	 */
	private class DependencyTableModel extends
			BeanTableModelAdapter<DatabaseIndexList>
	{
		public DependencyTableModel()
		{
			// Columns, their names and their classes come from DatabaseIndexListBeanModel.
			super(new DatabaseIndexListBeanModel());
		}

		/**
		 * Gives the table a fresh copy of the model's list rather than the list itself; without a
		 * model the table is empty.
		 */
		public void init()
		{
			List<DatabaseIndexList> indexLists = databaseModel != null ? databaseModel
					.getIndexLists() : new ArrayList<DatabaseIndexList>();
			setBeans(new ArrayList<DatabaseIndexList>(indexLists));
		}
	}
}

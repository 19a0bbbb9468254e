/*
 * Shows database instances in a sortable, searchable Swing list and keeps the list's selection in
 * step with the workbench's shared "selected-instances" selection. A search panel gathers a name
 * text, filter selections and a hit limit into InstanceSearchCriteria. The model's
 * InstanceSearchListModel runs that search and is also installed as the list's data, so results
 * appear as the model changes. The search action is disabled when a search starts and re-enabled
 * when the search inputs or the stored instances change. Create, edit, delete and tag actions work
 * on the selected instances, and validateActions enables them from the model's permission checks.
 */
package se.belbezo.newdb.gui.view.values;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.BoundedIntegerTextField;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.MoreOptionPanel;
import se.belbezo.facilialib.gui.component.textfield.SearchTextField;
import se.belbezo.facilialib.gui.event.ChangeSupport;
import se.belbezo.facilialib.gui.util.AbstractStateAction;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.domain.InstanceSearchCriteria;
import se.belbezo.newdb.domain.InstanceSearchListModel;
import se.belbezo.newdb.gui.components.DatabaseReviewerPanel;
import se.belbezo.newdb.gui.components.DatabaseTagPanel;
import se.belbezo.newdb.gui.components.DatabaseUserPanel;
import se.belbezo.newdb.gui.components.DependenciesPanel;
import se.belbezo.newdb.gui.components.UsabilityPanel;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;
import se.belbezo.newdb.gui.view.imports.MatchSelectionModel;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseInstancePanel extends AbstractPanel
{
	/**
	 * Keys into this panel's ActionMap. createActions fills the map, and the toolbar, context
	 * menu, search button and validateActions look the actions up by these keys.
	 */
	private static final String ACTION_NEW_INSTANCE = "create-instance";
	private static final String ACTION_EDIT_INSTANCE = "edit-instance";
	private static final String ACTION_DELETE_INSTANCE = "delete-instance";
	private static final String ACTION_TAG_INSTANCE = "tag-selected-instances";
	private static final String ACTION_SEARCH = "search";
	private static final String ACTION_AUTO_SEARCH = "auto-search";
	private static final String ACTION_STOP_SEARCH = "stop-search";
	private static final String ACTION_KEEP_RESULTS = "keep-results";

	/**
	 * Built in createComponents with an empty placeholder model; setDatabaseModel swaps in the
	 * model's search result list.
	 */
	JXList instancesL;
	/**
	 * The model's search result list, shared with the search panel's hit-count label; it stays
	 * null until a non-null database model is set.
	 */
	InstanceSearchListModel instancesListModel;

	protected SearchPanel searchP;
	/**
	 * Subscribed to the current database model in setDatabaseModel and removed from the previous
	 * one, so only one model notifies this panel at a time.
	 */
	DatabaseHandler databaseHandler;
	protected ChangeSupport changeSupport;

	IDatabaseModel databaseModel;

	public enum ESearchPanelLocation
	{
		NONE, TOP, BOTTOM
	};

	/**
	 * Adds one tag to every selected instance. The tag is either picked from the existing tags or
	 * typed as a new name in the editable combo box.
	 */
	public class TagSelectedInstancesAction extends AbstractAction
	{
		public TagSelectedInstancesAction()
		{
			super("Add tag...");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The choices come from this panel's model, but name lookup and tag creation below go
			// through DefaultDatabaseModel.getModel().
			Set<DatabaseTag> tags = getDatabaseModel().getAllTags();
			JComboBox box = ComponentFactory.createComboBox(tags.toArray());
			box.setEditable(true);

			if (Dialogs.confirm(box))
			{
				try
				{
					// If updateInstance throws, the loop stops there: instances already handled
					// keep the new tag, later ones are left unchanged, and the error is shown in a
					// dialog.
					Object[] selected = instancesL.getSelectedValues();
					for (Object o : selected)
					{
						DatabaseInstance inst = (DatabaseInstance) o;
						Object selectedTag = box.getSelectedItem();
						DatabaseTag tag = null;
						// A typed name arrives from the editable combo box as a String and is
						// resolved to an existing tag of that name, or a new tag is created. A
						// picked entry is already a DatabaseTag.
						if (selectedTag instanceof String)
						{
							// See if tag already exists:

							tag = DefaultDatabaseModel.getModel().getTag((String) selectedTag);

							if (tag == null)
								tag = DefaultDatabaseModel.getModel().createTag((String) selectedTag);
						}
						else
							tag = (DatabaseTag) selectedTag;

						// The TreeSet merges the new tag into the instance's current tags without
						// duplicates and in sorted order. Adding a tag the instance already has
						// therefore leaves its list the same size, for example [a, b] plus b stays
						// [a, b].
						Set<DatabaseTag> allTags = new TreeSet<DatabaseTag>();
						allTags.addAll(inst.getTags());
						allTags.add(tag);
						List<DatabaseTag> allTagsList = new ArrayList<DatabaseTag>();
						allTagsList.addAll(allTags);
						inst.setTags(allTagsList);
						DefaultDatabaseModel.getModel().updateInstance(inst, allTagsList, inst.getOwner());
						instancesL.revalidate();
					}
				}
				catch (DatabaseException e1)
				{
					Dialogs.exception(e1);
				}
			}
		}
	}

	/**
	 * Default limit sent with each search. Integer.MAX_VALUE stands for no limit and is shown as
	 * an empty field in the search panel.
	 */
	int maxSearchHits = 100;
	private DatabaseInstanceCellRenderer renderer;
	/**
	 * Optional extra selection target, set through setSelectionModel. When present,
	 * setSelectedInstances passes it the first selected instance, or null.
	 */
	private MatchSelectionModel<?, DatabaseInstance> selectionModel;
	private JPopupMenu contextMenu;

	/**
	 * setDatabaseModel dereferences searchP, renderer and instancesL. Those are made in
	 * createComponents, so the components must already be built when it runs here.
	 */
	public DatabaseInstancePanel(IDatabaseModel databaseModel)
	{
		super();

		this.changeSupport = new ChangeSupport(this);

		// Controller:
		this.databaseHandler = new DatabaseHandler();

		setDatabaseModel(databaseModel);

		installListeners();

	}

	/**
	 * True while a selection is being pushed in either direction. Both valueChanged and
	 * setSelectedInstances return early when it is set, which keeps a list change from echoing
	 * back from the workbench and the reverse.
	 */
	private boolean selectionChanging;

	protected void setSelectionChanging(boolean selectionChanging)
	{
		this.selectionChanging = selectionChanging;
	}

	protected boolean isSelectionChanging()
	{
		return selectionChanging;
	}

	/**
	 * Two listeners are registered on the selection manager. The handler copies the shared
	 * selection into the list, and the second listener re-checks which actions are enabled
	 * whenever "selected-instances" changes.
	 */
	protected void installListeners()
	{
		SelectedObjectsHandler selectedObjectsHandler = new SelectedObjectsHandler();
		Workbench.getSelectionManager().addPropertyChangeListener(selectedObjectsHandler);
		instancesL.getSelectionModel().addListSelectionListener(selectedObjectsHandler);

		Workbench.getSelectionManager().addPropertyChangeListener("selected-instances", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				validateActions();
			}
		});
	}

	protected DatabaseInstanceCellRenderer getRenderer()
	{
		return renderer;
	}

	/**
	 * Bridges the two selection paths. propertyChange copies the workbench selection into the
	 * list, and valueChanged publishes the list selection to the workbench.
	 */
	protected class SelectedObjectsHandler implements PropertyChangeListener, ListSelectionListener
	{

		@SuppressWarnings("unchecked")
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// The handler is registered for all properties, so every property except
			// "selected-instances" is ignored here.
			if ("selected-instances".equals(evt.getPropertyName()))
			{
				if (DatabaseInstancePanel.this.databaseModel != null)
				{
					// The new value is cast without a check, so publishers of "selected-instances"
					// must supply a List of DatabaseInstance.
					List<DatabaseInstance> dataObjects = (List<DatabaseInstance>) evt.getNewValue();
					setSelectedInstances(dataObjects);
				}
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Intermediate events during a mouse drag are skipped, and so are events caused by
			// setSelectedInstances while it holds the flag.
			if (isSelectionChanging() || e.getValueIsAdjusting())
				return;

			try
			{
				setSelectionChanging(true);
				// The list is sorted, so the selected view rows are turned into items through
				// GUIUtil rather than read by position from the model.
				int[] indices = GUIUtil.getSelectedRows(instancesL);
				List<DatabaseInstance> instances = GUIUtil.getItems(instancesListModel, indices);
				Workbench.getSelectionManager().setSelection("selected-instances", instances);
			}
			catch (Exception curseThem)
			{
				// Failures are logged and swallowed, so a faulty selection listener cannot break
				// list interaction; the finally block still clears the flag.
				Resources.log("Selected instance", curseThem);
				curseThem.printStackTrace();
			}
			finally
			{
				setSelectionChanging(false);
			}
		}
	}

	public int getMaxSearchHits()
	{
		return maxSearchHits;
	}

	/**
	 * Updates both the limit used by createSearchCriteria and the hit-limit field in the search
	 * panel.
	 */
	public void setMaxSearchHits(int maxSearchHits)
	{
		this.maxSearchHits = maxSearchHits;
		searchP.setMaxHits(maxSearchHits);
	}

	public void setText(String text)
	{
		searchP.setText(text);
	}

	public void setIndexListsEditable(boolean editable)
	{
		searchP.setIndexListsEditable(editable);
	}

	public void setIndexLists(List<DatabaseIndexList> indexLists)
	{
		searchP.setIndexLists(indexLists);
	}

	public void setTags(List<DatabaseTag> tags)
	{
		searchP.setTags(tags);
	}

	public JXList getList()
	{
		return instancesL;
	}

	public void addChangeListener(ChangeListener listener)
	{
		changeSupport.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		changeSupport.removeChangeListener(listener);
	}

	/**
	 * Actions are put into the map before super.createActions(). createComponents later reads the
	 * tag action from this map for the context menu, so it relies on this having run first.
	 */
	@Override
	protected void createActions()
	{
		ActionMap actionMap = getActionMap();

		actionMap.put(ACTION_NEW_INSTANCE, new CreateInstanceAction());
		actionMap.put(ACTION_EDIT_INSTANCE, new EditInstanceAction());
		actionMap.put(ACTION_DELETE_INSTANCE, new DeleteInstanceAction());
		actionMap.put(ACTION_SEARCH, new SearchAction());
		actionMap.put(ACTION_AUTO_SEARCH, new AutoSearchAction());
		actionMap.put(ACTION_KEEP_RESULTS, new KeepResultsAction());
		actionMap.put(ACTION_TAG_INSTANCE, new TagSelectedInstancesAction());

		super.createActions();
	}

	@Override
	protected void createComponents()
	{
		// Rows are sorted ascending and re-sorted on every model update. From this point, view row
		// and model index can differ, so code that selects rows must convert between them.
		this.instancesL = createList(new DefaultListModel<DatabaseInstance>());
		this.instancesL.setAutoCreateRowSorter(true);
		this.instancesL.setSortsOnUpdates(true);
		this.instancesL.setSortOrder(SortOrder.ASCENDING);
		this.renderer = createRenderer();
		this.instancesL.setCellRenderer(renderer);
		// When cells are not fixed height, a cell height of -1 makes the list measure each row
		// from its renderer instead of using one height for all rows.
		if (isFixedHeight())
			GUIUtil.setFixedHeight(instancesL);
		else
			this.instancesL.setFixedCellHeight(-1);

		// Alternating row background
		instancesL.addHighlighter(new ColorHighlighter(new HighlightPredicate()
		{

			@Override
			public boolean isHighlighted(Component component, ComponentAdapter adapter)
			{
				// Even view rows (0, 2, 4...) get the light blue background; odd rows keep the
				// list's white. The text keeps its own colour.
				return adapter.row % 2 == 0;
			}
		}, new Color(236, 236, 255), null));
		// Several separate ranges can be selected at once, which the tag and delete actions rely
		// on to act on more than one instance.
		this.instancesL.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		this.instancesL.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A left double-click opens the editor for the first selected instance, subject to
				// canEdit.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
					editInstance();
				else if (SwingUtilities.isRightMouseButton(e))
				{
					// A right-click only selects the row under the pointer when nothing is
					// selected yet, so an existing multi-selection survives for the context menu.
					if (instancesL.getSelectedIndices().length == 0)
						instancesL.setSelectedIndex(instancesL.locationToIndex(e.getPoint()));

					contextMenu.show(instancesL, e.getX(), e.getY());
				}
			}
		});

		this.searchP = createSearchPanel();
		// The mouse listener above reads contextMenu only when a click happens, so creating the
		// menu after registering the listener is fine.
		contextMenu = ComponentFactory.createPopupMenu();
		contextMenu.add(getActionMap().get(ACTION_TAG_INSTANCE));

	}

	protected JXList createList(ListModel<DatabaseInstance> model)
	{
		return new InstanceList(model);
	}

	public boolean isFixedHeight()
	{
		return true;
	}

	public DatabaseInstanceCellRenderer createRenderer()
	{
		return new DatabaseInstanceCellRenderer();
	}

	protected SearchPanel createSearchPanel()
	{
		return new SearchPanel();
	}

	/**
	 * Toolbar buttons reuse the mapped actions, so they follow the enabled state that
	 * validateActions sets.
	 */
	protected JToolBar createToolBar()
	{
		JToolBar toolBar = ComponentFactory.createToolBar();
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_NEW_INSTANCE), BelbezoLibMessages.getString("DatabaseInstancePanel.CreateInstanceButton")));
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_EDIT_INSTANCE), BelbezoLibMessages.getString("DatabaseInstancePanel.EditSelectedInstanceButton")));
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_DELETE_INSTANCE), BelbezoLibMessages.getString("DatabaseInstancePanel.DeleteInstanceTitle")));
		return toolBar;
	}

	@Override
	protected JPanel createView()
	{
		JPanel view = ComponentFactory.createPanel(new BorderLayout());

		// The key binding applies while any descendant of the view, such as the search field, has
		// focus. Pressing Down there moves the list selection by calling the list's own
		// "selectNextRow" action.
		view.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), "down");
		view.getActionMap().put("down", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				instancesL.getActionMap().get("selectNextRow").actionPerformed(new ActionEvent(instancesL, 0, null));
			}
		});

		// Horizontal scrolling is turned off, so rows are laid out to the viewport width.
		view.add(ComponentFactory.createScrollPane(instancesL, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		view.add(searchP.getView(), BorderLayout.NORTH);
		return view;
	}

	/**
	 * Arrays.asList(null) is a one-element list holding null; indexOf then finds nothing, so the
	 * list ends with no selection.
	 */
	protected void setSelectedInstance(DatabaseInstance instance)
	{
		setSelectedInstances(Arrays.asList(instance));
	}

	/**
	 * Updates the view to select the given instances.
	 */
	public void setSelectedInstances(List<DatabaseInstance> instances)
	{
		// The return also happens when the call comes back through the workbench from
		// valueChanged, because valueChanged still holds the flag.
		if (isSelectionChanging())
			return;

		setSelectionChanging(true);

		try
		{
			changeSupport.fireStateChange();
			
			if(selectionModel!=null)
			{
				// The match selection model gets only the first instance, or null for a null or
				// empty list.
				selectionModel.setSelectedTarget((CollectionUtil.isEmpty(instances) ? null : instances.get(0)));	
			}

			// This local variable hides the selectionModel field of the same name; from here on it
			// means the list's own ListSelectionModel.
			ListSelectionModel selectionModel = instancesL.getSelectionModel();
			ListModel model = instancesL.getModel();
			selectionModel.clearSelection();

			if (instances != null)
			{
				int scrollTo = -1;
				// Each instance is found by model index and converted to its sorted view row.
				// Instances not in the current results are skipped. For example, model indices 3
				// and 7 that sort to view rows 1 and 4 select rows 1 and 4, and the list scrolls
				// to row 4, the last one found.
				for (DatabaseInstance o : instances)
				{
					int modelIndex = instancesListModel.indexOf(o);

					if (modelIndex != -1)
					{
						int viewIndex = instancesL.convertIndexToView(modelIndex);
						if (viewIndex != -1)
						{
							selectionModel.addSelectionInterval(viewIndex, viewIndex);
							scrollTo = viewIndex;
						}
					}
				}
				if (scrollTo != -1)
					instancesL.ensureIndexIsVisible(scrollTo);
			}
		}
		finally
		{
			setSelectionChanging(false);
		}
		validateActions();
	}

	public DatabaseInstance getSelectedInstance()
	{
		return (DatabaseInstance) instancesL.getSelectedValue();
	}

	/**
	 * Copies the selection into a typed array, in the order getSelectedValues returns it.
	 */
	public DatabaseInstance[] getSelectedInstances()
	{
		Object[] items = instancesL.getSelectedValues();
		if (items != null)
		{
			DatabaseInstance[] instances = new DatabaseInstance[items.length];
			for (int i = 0; i < items.length; i++)
				instances[i] = (DatabaseInstance) items[i];

			return instances;
		}
		return null;
	}

	public boolean hasSelectedInstances()
	{
		return !instancesL.isSelectionEmpty();
	}

	public boolean hasObjects()
	{
		return instancesListModel != null && instancesListModel.size() > 0;
	}

	/**
	 * Returns every instance in the search results in model order, not in sorted view order. It
	 * needs a database model to have been set, since instancesListModel is null before that.
	 */
	public DatabaseInstance[] getInstances()
	{
		DatabaseInstance[] instances = new DatabaseInstance[instancesListModel.size()];
		GUIUtil.copyFrom(instancesListModel, instances);
		return instances;
	}

	public void searchInstances()
	{
		searchInstances(false);
	}

	public void searchInstances(boolean force)
	{
		searchInstances(createSearchCriteria(), force);
	}

	/**
	 * Non-strict criteria carry every filter selection and the current hit limit, which is
	 * Integer.MAX_VALUE when the limit field is empty.
	 */
	protected InstanceSearchCriteria createSearchCriteria()
	{
		return new InstanceSearchCriteria().name(searchP.getText()).dependencies(searchP.getSelectedIndexLists()).tags(searchP.getSelectedTags()).usabilityTypes(searchP.getSelectedUsabilityTypes()).users(searchP.getSelectedUsers())
				.reviewers(searchP.getSelectedReviewers()).strict(false).maxHits(maxSearchHits);
	}

	/**
	 * Nothing happens without a model or a current project. Otherwise the search action is
	 * disabled until AutoSearchHandler or an instance add, update or delete event enables it
	 * again.
	 */
	public void searchInstances(InstanceSearchCriteria criteria, boolean force)
	{
		if ((databaseModel != null) && (databaseModel.getCurrentProject() != null))
		{
			setSearchEnabled(false);
			instancesListModel.searchInstances(criteria, force);
		}
	}

	/**
	 * AutoSearchAction overrides setSelected to write the same autoSearch field, so the field and
	 * the action's toggle are set together. If actions are not created yet, only the field
	 * changes.
	 */
	private void setAutoSearch(boolean auto)
	{
		this.autoSearch = auto;
		AbstractStateAction action = (AbstractStateAction) getActionMap().get(ACTION_AUTO_SEARCH);
		if (action != null)
			action.setSelected(auto);
	}

	public boolean isAutoSearch()
	{
		return autoSearch;
	}

	/**
	 * Requires createActions to have run; the toggle's selected state is the only value read.
	 */
	public boolean isKeepResults()
	{
		AbstractStateAction action = (AbstractStateAction) getActionMap().get(ACTION_KEEP_RESULTS);
		return action.isSelected();
	}

	/**
	 * The edit and delete checks look only at the first selected instance, through
	 * getSelectedValue.
	 */
	public void validateActions()
	{
		boolean canCreate = canCreate();
		boolean canEdit = canEdit();
		boolean canDelete = canDelete();

		getActionMap().get(ACTION_NEW_INSTANCE).setEnabled(canCreate);
		getActionMap().get(ACTION_EDIT_INSTANCE).setEnabled(canEdit);
		getActionMap().get(ACTION_DELETE_INSTANCE).setEnabled(canDelete);
	}

	private boolean canEdit()
	{
		return (instancesL.getSelectedValue() != null) && (DatabaseUtil.canEditInstance(databaseModel, (DatabaseInstance) instancesL.getSelectedValue()));
	}

	private boolean canCreate()
	{
		return DatabaseUtil.canCreateInstance(databaseModel);
	}

	protected void createInstance()
	{
		if (canCreate())
		{
			Workbench.getEditorManager().createValue(null, new DatabaseInstance());
		}
	}

	private boolean canDelete()
	{
		return instancesL.getSelectedValue() != null && DatabaseUtil.canDeleteInstance(databaseModel, (DatabaseInstance) instancesL.getSelectedValue());
	}

	/**
	 * Builds one entry per selected instance: its text, then its tag names in parentheses ending
	 * with a line break. An instance with tags x and y gives "A (x, y)\n", while one with no tags
	 * gives just "A" with nothing after it.
	 */
	protected void deleteInstance()
	{
		DatabaseInstance[] instances = getSelectedInstances();
		StringBuffer bf = new StringBuffer();
		for (int i = 0; i < instances.length; i++)
		{
			DatabaseInstance instance = instances[i];
			bf.append(instance.toString());

			List<DatabaseTag> tags = instance.getTags();
			for (int k = 0; k < tags.size(); k++)
			{
				if (k == 0)
					bf.append(" (");

				bf.append(tags.get(k).getName());

				if (k < tags.size() - 1)
					bf.append(", ");
				else if (k == tags.size() - 1)
					bf.append(")\n");
			}
		}

		String warningString = String.format(BelbezoLibMessages.getString("DatabaseInstancePanel.ConfirmDeleteMessage"), bf.toString());

		// canDelete is evaluated after the message is built and checks the first selected
		// instance. Only when it passes and the user confirms are the instances removed.
		if (canDelete() && Dialogs.confirm(BelbezoLibMessages.getString("DatabaseInstancePanel.DeleteInstanceTitle"), warningString))
		{
			try
			{
				// The model is cast to DefaultDatabaseModel for removal, so this path needs that
				// model type. The first DatabaseException stops the loop and is shown, leaving the
				// remaining instances in place.
				for (DatabaseInstance instance : instances)
				{
					((DefaultDatabaseModel) getDatabaseModel()).removeInstance(instance);
				}
			}
			catch (DatabaseException e)
			{
				Dialogs.exception(e);
			}
		}
	}

	protected void editInstance()
	{
		if (canEdit())
		{
			DatabaseInstance instance = (DatabaseInstance) instancesL.getSelectedValue();
			Workbench.getEditorManager().editValue(databaseModel, instance);
		}
	}

	public IDatabaseModel getDatabaseModel()
	{
		return databaseModel;
	}

	/**
	 * Moves the database listener from the old model to the new one, then rebinds the search
	 * filters, the renderer and the list data. A null model detaches everything and leaves an
	 * empty list, which is how release clears the panel.
	 */
	public void setDatabaseModel(IDatabaseModel databaseModel)
	{
		if (this.databaseModel != null)
		{
			this.databaseModel.removeDatabaseListener(this.databaseHandler);
		}

		this.databaseModel = databaseModel;
		searchP.setDatabaseModel(databaseModel);
		this.renderer.setDatabaseModel(databaseModel);

		if (this.databaseModel != null)
		{
			this.databaseModel.addDatabaseListener(this.databaseHandler);

			instancesListModel = databaseModel.getInstanceSearchResults();
			instancesL.setModel(instancesListModel);
			// A hit-count listener is added to the new result model on each call with a non-null
			// model.
			searchP.setInstanceSearchListModel(instancesListModel);
		}
		else
		{
			instancesL.setModel(new DefaultListModel<DatabaseInstance>());
			searchP.setInstanceSearchListModel(null);
		}

		validateActions();

	}

	@Override
	public void release()
	{
		setDatabaseModel(null);
	}

	/**
	 * Registering with the shared ToolTipManager makes the list ask for tooltips as the pointer
	 * moves over it.
	 */
	private class InstanceList extends JXList
	{
		public InstanceList(ListModel<DatabaseInstance> model)
		{
			super(model);
			ToolTipManager.sharedInstance().registerComponent(this);
		}
	}

	/**
	 * Any change to the search text, a filter selection or the hit-limit field re-enables the
	 * search action. It does not start a search itself.
	 */
	private class AutoSearchHandler implements ChangeHandler
	{
		@Override
		public void changeOccured()
		{
			setSearchEnabled(true);
		}
	}

	/**
	 * The filter part of the panel. The inherited lessP, toggleB and moreP hold the always-visible
	 * search row, the expand toggle and the extra filter options.
	 */
	protected class SearchPanel extends MoreOptionPanel
	{
		SearchTextField searchTF;
		JLabel noHitsL;
		DependenciesPanel dependenciesP;
		DatabaseTagPanel tagP;
		UsabilityPanel usabilityP;
		DatabaseUserPanel userP;
		DatabaseReviewerPanel reviewerP;
		BoundedIntegerTextField tfMaxHits;
		/**
		 * Created in createLessPanel and registered in createMorePanel, so the less panel must be
		 * built first or the filter panels would get a null listener.
		 */
		protected AutoSearchHandler handler;

		/**
		 * Integer.MAX_VALUE, meaning no limit, is shown as an empty field; any smaller value is
		 * shown as it is.
		 */
		public void setMaxHits(int maxSearchHits)
		{
			tfMaxHits.setValue(maxSearchHits < Integer.MAX_VALUE ? maxSearchHits : null);
		}

		@Override
		protected JComponent createView()
		{
			CellConstraints cc = new CellConstraints();
			// The search row and the toggle share the first row, and the extra options span both
			// columns in the third row.
			PanelBuilder builder = new PanelBuilder(new FormLayout("pref:grow,3dlu,pref", "pref:grow,3dlu,pref:grow"));

			builder.add(lessP, cc.xy(1, 1, "f,f"));
			builder.add(toggleB, cc.xy(3, 1, "f,f"));
			builder.add(moreP, cc.xyw(1, 3, 3, "f,f"));

			return builder.getPanel();
		}

		public JPanel createLessPanel()
		{
			handler = new AutoSearchHandler();
			searchTF = ComponentFactory.createSearchTextField();
			searchTF.setColumns(20);
			searchTF.setMaximumSize(searchTF.getPreferredSize());
			// Pressing Enter in the search field forces a search right away.
			searchTF.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					searchInstances(true);
				}
			});
			searchTF.getDocument().addDocumentListener(handler);

			noHitsL = ComponentFactory.createLabel();

			PanelBuilder builder = new PanelBuilder(new FormLayout("min(30dlu;pref),3dlu,0dlu:grow,3dlu,pref", "pref"));
			CellConstraints cc = new CellConstraints();
			builder.add(searchTF, cc.xyw(1, 1, 3, "f,c"));
			AbstractButton searchButton = createSearchButton();
			builder.add(searchButton, cc.xy(5, 1, "f,f"));

			return builder.getPanel();
		}

		private AbstractButton createSearchButton()
		{
			ActionMap actionMap = DatabaseInstancePanel.this.getActionMap();
			return ComponentFactory.createCompactButton(actionMap.get(ACTION_SEARCH));
		}

		public JPanel createMorePanel()
		{
			tagP = new DatabaseTagPanel(null);
			tagP.addListSelectionListener(handler);
			dependenciesP = new DependenciesPanel(null);
			dependenciesP.addListSelectionListener(handler);
			usabilityP = new UsabilityPanel(null);
			usabilityP.addListSelectionListener(handler);
			userP = new DatabaseUserPanel(null);
			userP.addListSelectionListener(handler);
			reviewerP = new DatabaseReviewerPanel(null);
			reviewerP.addListSelectionListener(handler);

			// The limit listener is registered before the auto-search handler, so maxSearchHits is
			// already updated when the search action is re-enabled for the same edit.
			tfMaxHits = ComponentFactory.createBoundedIntegerTextField(0, 5000);
			tfMaxHits.getDocument().addDocumentListener(new ChangeHandler()
			{
				@Override
				public void changeOccured()
				{
					Integer val = tfMaxHits.getValue();
					// The field bounds input to 0..5000. An empty field means no limit, as setMaxHits
					// shows it; 0 is stored as 1, so a search always asks for at least one hit: "0"
					// gives 1 and "250" gives 250.
					if (val == null)
						maxSearchHits = Integer.MAX_VALUE;
					else if (val >= 1)
						maxSearchHits = val;
					else
						maxSearchHits = 1;
				}
			});

			tfMaxHits.getDocument().addDocumentListener(handler);

			PanelBuilder builder = new PanelBuilder(new FormLayout("min(65dlu;pref),3dlu,30dlu,3dlu,0dlu:grow", "pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref"));

			CellConstraints cc = new CellConstraints();
			builder.add(tagP.getComboBox(), cc.xy(1, 1, "f,c"));
			builder.add(tagP.getButtonPanel(), cc.xyw(3, 1, 3, "f,c"));
			builder.add(dependenciesP.getComboBox(), cc.xy(1, 3, "f,c"));
			builder.add(dependenciesP.getButtonPanel(), cc.xyw(3, 3, 3, "f,c"));
			builder.add(usabilityP.getComboBox(), cc.xy(1, 5, "f,c"));
			builder.add(usabilityP.getButtonPanel(), cc.xyw(3, 5, 3, "f,c"));
			builder.add(userP.getComboBox(), cc.xy(1, 7, "f,c"));
			builder.add(userP.getButtonPanel(), cc.xyw(3, 7, 3, "f,c"));
			builder.add(reviewerP.getComboBox(), cc.xy(1, 9, "f,c"));
			builder.add(reviewerP.getButtonPanel(), cc.xyw(3, 9, 3, "f,c"));

			builder.addLabel(BelbezoLibMessages.getString("DatabaseInstancePanel.MaxNumberOfHitsLabel"), cc.xy(1, 11));
			builder.add(tfMaxHits, cc.xyw(3, 11, 3, "f,c"));

			return builder.getPanel();
		}

		/**
		 * With a model that has more than one user and a current user, the reviewer, user and
		 * usability filters are pre-filled from DatabaseGUIUtil defaults and shown. With one user
		 * or no current user they are hidden. With a null model their visibility is left as it
		 * was.
		 */
		public void setDatabaseModel(IDatabaseModel model)
		{
			tagP.setDatabaseModel(model);
			dependenciesP.setDatabaseModel(model);
			usabilityP.setDatabaseModel(model);
			userP.setDatabaseModel(model);
			reviewerP.setDatabaseModel(model);
			if (model != null)
			{
				DatabaseUser currentUser = model.getCurrentUser();
				if (model.getUsers().size() > 1 && currentUser != null)
				{
					// Auto search is turned off while the default filter items are added, and the
					// finally block restores the previous setting even if one of the lookups
					// throws.
					boolean wasAutoSearch = isAutoSearch();

					try
					{
						setAutoSearch(false);

						DatabaseUser reviewer = DatabaseGUIUtil.getSearchReviewer(model);
						DatabaseUser user = DatabaseGUIUtil.getSearchUser(model);
						DatabaseUsabilityType usabilityType = DatabaseGUIUtil.getSearchUsabilityType(model);

						if (reviewer != null)
							reviewerP.addItem(reviewer);
						if (user != null)
							userP.addItem(user);
						if (usabilityType != null)
							usabilityP.addItem(usabilityType);

						reviewerP.getView().setVisible(true);
						userP.getView().setVisible(true);
						usabilityP.getView().setVisible(true);
					}
					finally
					{
						setAutoSearch(wasAutoSearch);
					}
				}
				else
				{
					reviewerP.getView().setVisible(false);
					userP.getView().setVisible(false);
					usabilityP.getView().setVisible(false);
				}
			}

		}

		public void setInstanceSearchListModel(InstanceSearchListModel listModel)
		{
			if (listModel != null)
			{
				// The label shows the hit count while the results are below the limit, and flashes
				// a limit message once they reach it. With a limit of 100, 42 results show the
				// count and stop any flashing, while exactly 100 results start it.
				listModel.addListDataListener(new ChangeHandler()
				{
					FlashingAnimator animator;

					@Override
					public void changeOccured()
					{
						int maxHits = getMaxSearchHits();
						int n = listModel.getSize();
						// Each registered listener creates its own animator on the first change,
						// all driving the shared noHitsL label.
						if (animator == null)
						{
							animator = new FlashingAnimator(noHitsL);
						}
						if (n < maxHits)
						{
							noHitsL.setText(String.format(BelbezoLibMessages.getString("DatabaseInstancePanel.NoHitsLabel"), n));
							animator.stop();
						}
						else
						{
							noHitsL.setText(String.format(BelbezoLibMessages.getString("DatabaseInstancePanel.MaxHitsLabel"), maxHits));
							animator.start();
						}
					}
				});
			}
		}

		/**
		 * Clears the current dependency selection before adding the new lists; a null list just
		 * clears it.
		 */
		public void setIndexLists(List<DatabaseIndexList> indexLists)
		{
			dependenciesP.clearSelection();
			if (indexLists != null)
				for (DatabaseIndexList list : indexLists)
					dependenciesP.addItem(list);
		}

		/**
		 * Clears the current tag selection before adding the new tags. Unlike setIndexLists, a
		 * null list is not accepted here.
		 */
		public void setTags(List<DatabaseTag> tags)
		{
			tagP.clearSelection();
			for (DatabaseTag tag : tags)
				tagP.addItem(tag);
		}

		public void setText(String text)
		{
			searchTF.setText(text);
		}

		public void setIndexListsEditable(boolean editable)
		{
			dependenciesP.setEnabled(editable);
		}

		public void refreshIndexLists()
		{
			dependenciesP.refreshModel();
		}

		public void refreshTags()
		{
			tagP.refreshModel();
		}

		public Set<DatabaseIndexList> getSelectedIndexLists()
		{
			return dependenciesP.getSelectedItems();
		}

		public Set<DatabaseUsabilityType> getSelectedUsabilityTypes()
		{
			return usabilityP.getSelectedItems();
		}

		public Set<DatabaseUser> getSelectedUsers()
		{
			return userP.getSelectedItems();
		}

		public Set<DatabaseUser> getSelectedReviewers()
		{
			return reviewerP.getSelectedItems();
		}

		public Set<DatabaseTag> getSelectedTags()
		{
			return tagP.getSelectedItems();
		}

		public String getText()
		{
			return searchTF.getText();
		}

	}

	/**
	 * Reacts to model events only while the view is on screen, so changes made while it is hidden
	 * are not reflected until a later event.
	 */
	public class DatabaseHandler implements DatabaseListener
	{
		@Override
		public void databaseChanged(DatabaseEvent event)
		{
			if (getView().isShowing())
			{
				// A new tag only refreshes the tag filter, a new definition may change whether
				// instances can be created, and instance changes re-enable the search so the
				// results can be refreshed.
				if (event.getType() == DatabaseEvent.TYPE_TAG_ADDED)
					searchP.refreshTags();
				else if (event.getType() == DatabaseEvent.TYPE_DEFINITION_ADDED)
					validateActions();
				else if (event.getType() == DatabaseEvent.TYPE_INSTANCE_ADDED || event.getType() == DatabaseEvent.TYPE_INSTANCE_DELETED || event.getType() == DatabaseEvent.TYPE_INSTANCE_UPDATED)
				{
					setSearchEnabled(true);
					validateActions();
				}
				else if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED)
				{
					searchP.refreshTags();
					searchP.refreshIndexLists();
					validateActions();
				}
			}
		}
	}

	public class CreateInstanceAction extends AbstractAction
	{
		public CreateInstanceAction()
		{
			ActionRepository.decorate(this, "CreateAction");
			putValue(NAME, BelbezoLibMessages.getString("DatabaseInstancePanel.NewParameterButton"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			createInstance();
		}
	}

	public class DeleteInstanceAction extends AbstractAction
	{
		public DeleteInstanceAction()
		{
			ActionRepository.decorate(this, "DeleteAction");
			putValue(NAME, "Delete instance");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			deleteInstance();
		}
	}

	/**
	 * Starts disabled because nothing is selected yet; validateActions turns it on once canEdit
	 * passes.
	 */
	public class EditInstanceAction extends AbstractAction
	{
		public EditInstanceAction()
		{
			ActionRepository.decorate(this, "EditAction");
			putValue(NAME, Labels.dottify(Labels.EDIT));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			editInstance();
		}
	}

	public class SearchAction extends AbstractAction
	{
		public SearchAction()
		{
			ActionRepository.decorate(this, "SearchAction");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			searchInstances(true);
		}
	}

	/**
	 * Defaults to true, and AutoSearchAction's constructor sets it to true again when actions are
	 * created.
	 */
	private boolean autoSearch = true;

	/**
	 * Its selected state is kept in the panel's autoSearch field rather than in the action, so
	 * isAutoSearch reads the field directly.
	 */
	public class AutoSearchAction extends AbstractStateAction
	{
		@Override
		public void setSelected(boolean selected)
		{
			autoSearch = selected;
		}

		public AutoSearchAction()
		{
			super("AutoSearchAction");
			setSelected(true);
		}
	}

	/**
	 * A toggle with no behaviour of its own; its state is read only through isKeepResults.
	 */
	public class KeepResultsAction extends AbstractStateAction
	{
		public KeepResultsAction()
		{
			super("KeepResultsAction");
		}
	}

	/**
	 * Requires createActions to have run, as the search action is fetched from the map.
	 */
	public void setSearchEnabled(boolean enabled)
	{
		getActionMap().get(ACTION_SEARCH).setEnabled(enabled);
	}

	public void setSelectionModel(MatchSelectionModel<?, DatabaseInstance> selectionModel)
	{
		this.selectionModel = selectionModel;
		
	}

	/**
	 * Flashes a label between light gray and black every 500 ms for ten ticks, about five seconds.
	 * Tick 0 sets gray, tick 1 black, and so on; after tick 9 the counter reaches 10 and stop
	 * leaves the label black.
	 */
	private class FlashingAnimator implements ActionListener
	{
		JLabel label;
		private Timer timer;
		private int counter;

		public FlashingAnimator(JLabel label)
		{
			this.label = label;
		}

		/**
		 * The timer is created once and reused. Each start resets the counter, so a restart plays
		 * the full ten-tick cycle again.
		 */
		public void start()
		{
			if (this.timer == null)
			{
				this.timer = new Timer(500, this);
				this.timer.setRepeats(true);
			}
			this.counter = 0;
			this.timer.start();
		}

		/**
		 * Always sets the label back to black, even if the timer was never started.
		 */
		public void stop()
		{
			label.setForeground(Color.black);
			if (this.timer != null)
				this.timer.stop();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (this.counter % 2 == 0)
				label.setForeground(Color.lightGray);
			else
				label.setForeground(Color.black);

			this.counter++;

			if (this.counter == 10)
			{
				stop();
			}
		}

	}
}

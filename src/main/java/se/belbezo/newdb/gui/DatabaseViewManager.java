/*
 * Holds the database workbench views as tabs in one tabbed pane, each keyed by and titled with its
 * view id, and registers a show action for each of them except the history view. openView hides
 * the previous view, notifies the new one and selects its tab. A change listener on the pane calls
 * openView when a different tab is picked, and currentView keeps those two paths from re-entering
 * each other.
 */
package se.belbezo.newdb.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.workbench.AbstractWorkbenchView;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.IViewManager;
import se.belbezo.facilialib.gui.workbench.IViewManagerListener;
import se.belbezo.facilialib.gui.workbench.ShowViewAction;
import se.belbezo.newdb.gui.view.definitions.DatabaseDefinitionView;
import se.belbezo.newdb.gui.view.exports.DatabaseExportView;
import se.belbezo.newdb.gui.view.history.DatabaseHistoryView;
import se.belbezo.newdb.gui.view.imports.DatabaseImportView;
import se.belbezo.newdb.gui.view.indexlists.DatabaseIndexListView;
import se.belbezo.newdb.gui.view.references.DatabaseReferenceView;
import se.belbezo.newdb.gui.view.review.DatabaseReviewView;
import se.belbezo.newdb.gui.view.values.DatabaseValuesView;

public class DatabaseViewManager implements IViewManager<AbstractWorkbenchView> {
	
	public static final String ACTION_SHOW_DEFINITIONS = "show-definitions";
	public static final String ACTION_SHOW_VALUES = "show-values";
	public static final String ACTION_SHOW_DEPENDENCIES = "show-dependencies";
	public static final String ACTION_SHOW_EXPORT = "show-export";
	public static final String ACTION_SHOW_IMPORT = "show-import";
	public static final String ACTION_SHOW_REVIEW = "show-review";
	public static final String ACTION_SHOW_REFERENCES = "show-references";

	private final JTabbedPane viewport = ComponentFactory.createTabbedPane();
    /**
     * Maps view id to view; the same id is the tab title, which is how the change listener finds
     * the view for a selected tab.
     */
    private final Map<String,AbstractWorkbenchView> views;
    /**
     * Id of the view last opened, null until the first openView.
     */
    private String currentView;
	    
	public DatabaseViewManager() {
		viewport.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int index = viewport.getSelectedIndex();
				String title = viewport.getTitleAt(index);
				// openView sets currentView before it selects the tab, so a selection it causes
				// itself matches here and is not handled again.
				if(!title.equals(currentView)) {
					openView(title);
				}
			}
		});
		// The map must exist before createViews, since adding the first tab selects it and fires
		// the listener above, which opens that view.
		views = new HashMap<String,AbstractWorkbenchView>();
		createViews();
	}
	
	protected void createViews() {
		String id = addView(new DatabaseValuesView());
        // Only the values action passes the extra true argument; note that the dependencies action
        // opens the index list view.
        ActionRepository.registerAction(ACTION_SHOW_VALUES,new ShowViewAction("ShowDatabaseValuesAction",id,true));

        id = addView(new DatabaseDefinitionView());
        ActionRepository.registerAction(ACTION_SHOW_DEFINITIONS,new ShowViewAction("ShowDatabaseDefinitionsAction",id));

        id = addView(new DatabaseIndexListView());
        ActionRepository.registerAction(ACTION_SHOW_DEPENDENCIES,new ShowViewAction("ShowDatabaseDependenciesAction",id));      

        id = addView(new DatabaseExportView());
        ActionRepository.registerAction(ACTION_SHOW_EXPORT,new ShowViewAction("ShowDatabaseExportAction",id));

        id = addView(new DatabaseImportView());
        ActionRepository.registerAction(ACTION_SHOW_IMPORT,new ShowViewAction("ShowDatabaseImportAction",id));

        id = addView(new DatabaseReviewView());
        ActionRepository.registerAction(ACTION_SHOW_REVIEW,new ShowViewAction("ShowDatabaseReviewAction",id));

        id = addView(new DatabaseReferenceView());
        ActionRepository.registerAction(ACTION_SHOW_REFERENCES,new ShowViewAction("ShowDatabaseReferencesAction",id));

        addView(new DatabaseHistoryView());
	}

	/**
	 * The view goes into the map before its tab is added because JTabbedPane selects the first tab
	 * added, and the resulting change event already looks the view up by id.
	 */
	private String addView(AbstractWorkbenchView view) {
		views.put(view.getId(),view);
		viewport.addTab(view.getId(), view.getViewComponent());
		return view.getId();
	}

	public JComponent getViewport() {
		return viewport;
	}

	public AbstractWorkbenchView openView(String id) {
		if(currentView!=null) {
			closeView(currentView);
		}
		currentView = id;
		AbstractWorkbenchView view = views.get(id);
		view.notifyAboutToShow();
		GUIUtil.selectTab(viewport,id);
		return view;
	}

	public void openViewFor(Object o) {
		
	}

	/**
	 * Only notifies the view; its tab stays in the pane.
	 */
	public void closeView(String name) {
		AbstractWorkbenchView view = views.get(name);
		view.notifyAboutToHide();
	}

	public AbstractWorkbenchView getView(String name) {
		return null;
	}

	public AbstractWorkbenchView getSelectedView() {
		return null;
	}

	public void addViewManagerListener(IViewManagerListener listener) {
		
	}

	public void removeViewManagerListener(IViewManagerListener listener) {
		
	}

}

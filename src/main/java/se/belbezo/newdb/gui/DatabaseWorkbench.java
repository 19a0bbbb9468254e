/*
 * Configures the application's main window on top of the generic Workbench: it supplies the
 * database view and editor managers, sets the title and frame icon, returns no toolbar and fills
 * the status bar with a search indicator, the login panel's project controls and a preferences
 * button. Its exit handler disconnects from the database and stores it before letting the
 * application exit.
 */
package se.belbezo.newdb.gui;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToolBar;

import org.jdesktop.swingx.JXStatusBar;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.IEditorManager;
import se.belbezo.facilialib.gui.workbench.IViewManager;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;
import se.belbezo.newdb.gui.actions.ShowDatabasePreferencesDialogAction;

public class DatabaseWorkbench extends Workbench {

	public static String ACTION_EDIT_PREFERENCES = "edit-preferences";

	/**
	 * On first call a DatabaseWorkbench is put in the inherited static workbench field; the base
	 * getWorkbench result is then cast to this type.
	 */
	public static DatabaseWorkbench getWorkbench() {
		if (workbench == null) {
			workbench = new DatabaseWorkbench();
		}
		return (DatabaseWorkbench) Workbench.getWorkbench();
	}

	
	protected IViewManager createViewManager() {
		return new DatabaseViewManager();
	}

	@Override
	protected IEditorManager createEditorManager() {
		return new DatabaseEditorManager();
	}

	@Override
	protected void configureViews() {
		super.configureViews();
	}

	@Override
	protected JToolBar createToolBar() {
		return null;
	}

	@Override
	protected void configureFrame() {
		super.configureFrame();
		getFrame().setIconImage(Resources.getImage("se/belbezo/facilialib/resources/images/db/Icon.png"));
		
	}

	@Override
	protected void configureStatusBar() {
		super.configureStatusBar();
		statusBar.add(new DatabaseActivityLabel());
		DatabaseLoginPanel panel = new DatabaseLoginPanel();
		statusBar.add(panel.getProjectComboBox(),JXStatusBar.Constraint.ResizeBehavior.FIXED);
		statusBar.add(panel.getRefreshButton(),JXStatusBar.Constraint.ResizeBehavior.FIXED);
		statusBar.add(panel.getLoginLabel(),JXStatusBar.Constraint.ResizeBehavior.FIXED);		
		// The button takes the action registered in createActions, so that registration has to
		// happen before the status bar is configured.
		statusBar.add(ComponentFactory.createButton(ActionRepository.get(ACTION_EDIT_PREFERENCES)));
	}
	
	@Override
	public String createTitle() {
		return Labels.DATABASE;
	}

	@Override
	public IExitHandler createExitHandler() {
		return new IExitHandler() { 
			public boolean exit() { 
				try {
					BelbezoDatabase.getDatabase().disconnect();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				BelbezoDatabase.getDatabase().store();
				return true;
			}
		};
	}
	
	@Override
	protected void createActions() {
        ActionRepository.registerAction(ACTION_EDIT_PREFERENCES,new ShowDatabasePreferencesDialogAction());

        super.createActions();

	}

	/**
	 * Status bar icon shown while the shared database model reports it is searching; the fixed
	 * 24x24 size keeps its space constant whether or not the icon is set.
	 */
	private static class DatabaseActivityLabel extends JLabel implements PropertyChangeListener { 
		
		private static final Icon icon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/SearchDatabase24.png");
		
	    public DatabaseActivityLabel() {
	        super();
	        setSize(24,24);
	        setPreferredSize(new Dimension(24,24));
	        DefaultDatabaseModel.getModel().addPropertyChangeListener("searching",this);
	    }
	    
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Reads the model's current state rather than the event's new value.
			if(DefaultDatabaseModel.getModel().isSearching()) {
				setIcon(icon);
			}
			else {
				setIcon(null);
			}
		}
		
		
	}
}

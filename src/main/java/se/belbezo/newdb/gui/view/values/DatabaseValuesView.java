/*
 * Workbench view that places an instance panel and a values panel side by side, both built on the
 * shared default database model. When the workbench's instance selection changes, it starts an
 * entry search for the first selected instance on that model. The values panel shows the results
 * because its table model is the model's entry search results.
 */
package se.belbezo.newdb.gui.view.values;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.workbench.AbstractWorkbenchView;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;

public class DatabaseValuesView extends AbstractWorkbenchView {

	public static final String ID = "Values";
	private DatabaseInstancePanel instanceP;
	private DatabaseValuesPanel valueP;
	
	public DatabaseValuesView() {
		super(Labels.VALUES, null);
		Workbench.getSelectionManager().addPropertyChangeListener("selected-instances", evt -> {
			List<DatabaseInstance> instances = (List<DatabaseInstance>) 
					Workbench.getSelectionManager().getSelection("selected-instances");
			// An empty or missing selection starts no search, so the previous results stay on
			// screen.
			if (!CollectionUtil.isEmpty(instances)) {
				DatabaseInstance instance = instances.get(0);
				DefaultDatabaseModel.getModel().getEntrySearchResults().searchEntries(instance);
			}
		});
	}
	
	protected void createComponents() {
		instanceP = new DatabaseInstancePanel(DefaultDatabaseModel.getModel());
		valueP = new DatabaseValuesPanel(DefaultDatabaseModel.getModel());
	}
	
	protected JComponent createView() {
		JSplitPane pane = ComponentFactory.createSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
				DatabaseGUIUtil.createTitledPanel("Instances", instanceP), 
				DatabaseGUIUtil.createTitledPanel("Values", valueP));
		pane.setDividerLocation(300);
		return pane;
	}
	
	@Override
	public void notifyAboutToShow() {
		// Refreshes both panels' action states each time the view is about to show.
		instanceP.validateActions();
		valueP.validateActions();
	}
	
	
}

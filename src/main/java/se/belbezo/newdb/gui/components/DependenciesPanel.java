/*
 * Offers the database model's index lists as dependencies to pick. refreshModel empties the combo
 * box and refills it with each index list not yet selected. Both the constructor and
 * setDatabaseModel run that refill, so the choices follow whichever model was set last.
 */
package se.belbezo.newdb.gui.components;

import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.IDatabaseModel;

public class DependenciesPanel extends AbstractItemPanel<DatabaseIndexList> {
	private IDatabaseModel databaseModel;

	public DependenciesPanel(IDatabaseModel databaseModel) {
		super(Labels.DEPENDENCIES);
		setDatabaseModel(databaseModel);
	}

	public IDatabaseModel getDatabaseModel() {
		return databaseModel;
	}

	public void setDatabaseModel(IDatabaseModel databaseModel) {
		this.databaseModel = databaseModel;
		refreshModel();
	}

	public void refreshModel() {
		DefaultComboBoxModel model = (DefaultComboBoxModel) getComboBox().getModel();
		model.removeAllElements();
		if (databaseModel != null) {
			Set<DatabaseIndexList> selected = getSelectedItems();
			for (DatabaseIndexList dep : databaseModel.getIndexLists()) {
				if (!selected.contains(dep)) {
					model.addElement(dep);
				}
			}
		}
	}

	@Override
	public Set<DatabaseIndexList> getSelectedItems() {
		// The selection is the key set of the inherited buttons map. This is that map's live view,
		// so refreshModel leaves out whatever currently has a button.
		return buttons.keySet();
	}

}

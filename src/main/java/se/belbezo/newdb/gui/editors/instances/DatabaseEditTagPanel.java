/*
 * Fills the editable tag box with the names of every tag in the database model, leaving out names
 * the panel already has selected, and refreshes those choices whenever a model is set.
 */
package se.belbezo.newdb.gui.editors.instances;

import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.IDatabaseModel;

public class DatabaseEditTagPanel extends AbstractEditTagPanel {
	private IDatabaseModel databaseModel;
	/**
	 * @param databaseModel
	 */
	public DatabaseEditTagPanel(IDatabaseModel databaseModel) {
		setDatabaseModel(databaseModel);
	}
	/**
	 * @return Returns the databaseModel.
	 */
	public IDatabaseModel getDatabaseModel() {
		return databaseModel;
	}
	/**
	 * @param databaseModel
	 *            The databaseModel to set.
	 */
	public void setDatabaseModel(IDatabaseModel databaseModel) {
		this.databaseModel = databaseModel;
		refreshModel();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void refreshModel() {
		if (databaseModel != null) {
			Set<DatabaseTag> tags = databaseModel.getAllTags();
			DefaultComboBoxModel model = (DefaultComboBoxModel) getComboBox().getModel();
			for (DatabaseTag t : tags) {
				String tag = t.getName();
				// A listed name that is now selected is dropped, and an unlisted one is added only
				// if it is not selected. Names absent from the model are never removed here.
				if (model.getIndexOf(tag) != -1) {
					if (isSelectedItem(tag)) {
						model.removeElement(tag);
					}
				} else {
					if (!isSelectedItem(tag)) {
						model.addElement(tag);
					}
				}
			}
		}
	}
}

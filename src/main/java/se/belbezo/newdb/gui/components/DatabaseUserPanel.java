/*
 * Picker panel for database users. It fills the inherited item panel's combo box from the database
 * model's user list and leaves out users that are already picked. Rows are drawn with a user
 * renderer. Setting the model, including from either constructor, refills the combo box right
 * away.
 */
package se.belbezo.newdb.gui.components;

import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import org.jdesktop.swingx.renderer.DefaultListRenderer;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.IDatabaseModel;

public class DatabaseUserPanel extends AbstractItemPanel<DatabaseUser> {
	protected IDatabaseModel databaseModel;

	public DatabaseUserPanel(IDatabaseModel databaseModel) {
		this(databaseModel, Labels.USERS);
	}

	public DatabaseUserPanel(IDatabaseModel databaseModel, String emptyString) {
		super(emptyString);
		setDatabaseModel(databaseModel);
	}

	@Override
	protected DefaultListRenderer createRenderer() {
		// The renderer is built on first request and then reused, so repeated calls share one
		// instance.
		if (cellRenderer==null) cellRenderer=new UserCellRenderer();
		return cellRenderer;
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
			// Users already in the selected set are skipped, so a chosen user is never offered
			// again. With a null model the combo box is left empty.
			Set<DatabaseUser> selected = getSelectedItems();
			for (DatabaseUser user : databaseModel.getUsers(null)) {
				if (!selected.contains(user)) {
					model.addElement(user);
				}
			}
		}
	}

}

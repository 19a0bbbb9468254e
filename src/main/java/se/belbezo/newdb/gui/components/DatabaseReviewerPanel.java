/*
 * Offers the users who hold the reviewer role and are not yet selected in a combo box;
 * refreshModel empties the box and refills it, leaving it empty when no database model is set.
 */
package se.belbezo.newdb.gui.components;

import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.IDatabaseModel;

public class DatabaseReviewerPanel extends DatabaseUserPanel {

	public DatabaseReviewerPanel(IDatabaseModel databaseModel) {
		super(databaseModel, "Reviewers");
	}

	@Override
	public void refreshModel() {
		@SuppressWarnings("unchecked")
		DefaultComboBoxModel<DatabaseUser> model = (DefaultComboBoxModel<DatabaseUser>) getComboBox()
				.getModel();
		model.removeAllElements();
		if (databaseModel != null) {
			Set<DatabaseUser> selected = getSelectedItems();
			// users holding the reviewer role
			List<DatabaseUser> users = databaseModel.getUsers(databaseModel
					.getRole(DatabaseRole.ROLE_REVIEWER));
			for (DatabaseUser user : users) {
				// Selected users are skipped, so the same reviewer cannot be picked twice.
				if (!selected.contains(user))
					model.addElement(user);
			}
		}
	}

}

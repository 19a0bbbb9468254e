/*
 * Picker panel for usability types. It fills the inherited combo box from the types the database
 * model returns for the current user and leaves out any already selected. Rows are drawn with a
 * usability renderer. The constructor and setDatabaseModel both refill the choices right away.
 */
package se.belbezo.newdb.gui.components;

import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import org.jdesktop.swingx.renderer.DefaultListRenderer;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.IDatabaseModel;

public class UsabilityPanel extends AbstractItemPanel<DatabaseUsabilityType> {
	private IDatabaseModel	databaseModel;

	public UsabilityPanel(IDatabaseModel databaseModel) {
		super(Labels.USABILITY);
		setDatabaseModel(databaseModel);
	}

	@Override
	protected DefaultListRenderer createRenderer() {
		// The renderer is created lazily on first request and reused afterwards.
		if (cellRenderer==null) cellRenderer=new UsabilityCellRenderer();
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
			// Selected types are skipped so the same type is never offered twice. A null model
			// leaves the combo box empty.
			Set<DatabaseUsabilityType> selected = getSelectedItems();
			for (DatabaseUsabilityType dep : databaseModel.getUsabilityTypesForCurrentUser()) {
				if (!selected.contains(dep)) {
					model.addElement(dep);
				}
			}
		}
	}

}

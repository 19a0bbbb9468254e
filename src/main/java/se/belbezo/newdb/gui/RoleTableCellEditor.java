/*
 * Cell editor choosing a role from a combo box: a leading null entry for no role, then the shared
 * model's roles, each drawn with name and icon.
 */
package se.belbezo.newdb.gui;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.jdesktop.swingx.renderer.DefaultListRenderer;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class RoleTableCellEditor extends DefaultCellEditor {

	public RoleTableCellEditor() {
		super(ComponentFactory.createComboBox(new Object[0]));
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		model.addElement(null);
		// The roles are read once here, so roles added later do not appear in this editor.
		for(DatabaseRole role:DefaultDatabaseModel.getModel().getRoles()) {
			model.addElement(role);
		}
		JComboBox box = (JComboBox)getComponent();
		box.setRenderer(new DefaultListRenderer(new RoleStringValue(),new RoleIconValue()));
		box.setModel(model);
	}

	
	
}

/*
 * Shows an ordered list of DatabaseReference items in a scrollable JList backed by a
 * DefaultListModel. setReferences replaces the contents and addReference appends one item.
 * getReferences copies the model into a new ArrayList, so changing the returned list does not
 * change the display.
 */
package se.belbezo.newdb.gui.components;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.newdb.domain.DatabaseReference;

public class ReferencesPanel extends AbstractPanel {
	JList								referencesL;

	private DefaultListModel				referencesModel;

	public void setReferences(List<DatabaseReference> refs) {
		// Clearing first makes this a full replacement instead of appending to what was shown
		// before.
		referencesModel.clear();
		GUIUtil.copyInto(referencesModel, refs);
	}

	public List<DatabaseReference> getReferences() {
		List<DatabaseReference> refs=new ArrayList<DatabaseReference>();
		GUIUtil.copyFrom(referencesModel, refs);
		return refs;
	}

	public void addReference(DatabaseReference ref) {
		referencesModel.addElement(ref);
	}

	protected void createComponents() {
		referencesModel=new DefaultListModel<DatabaseReference>();
		referencesL=ComponentFactory.createList(referencesModel);
		referencesL.setCellRenderer(new ReferenceCellRenderer(false));
		// A fixed cell height of -1 makes the list size each row from its renderer, so the longer
		// full HTML text gets the height it needs.
		referencesL.setFixedCellHeight(-1);
	}

	protected JComponent createView() {
		JPanel panel=ComponentFactory.createPanel(new BorderLayout());
		panel.add(ComponentFactory.createScrollPane(referencesL));
		return panel;
	}

}

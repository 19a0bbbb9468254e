/*
 * Reference editor that puts an add panel above a references list. Each item event from the add
 * panel appends that reference to the list, and getReferences reads the list back. readValues
 * replaces the list and hands the model's references to the add panel, so the model must not be
 * null there. setEditable only shows or hides the add panel.
 */
package se.belbezo.newdb.gui.components;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.IDatabaseModel;

public class EditReferencesPanel extends AbstractPanel {
	JPanel								mainView;

	AddReferencePanel						addReferenceP;
	ReferencesPanel							referencesP;

	public void readValues(IDatabaseModel model, List<DatabaseReference> refs) {
		referencesP.setReferences(refs);
		addReferenceP.init(model.getReferences());
	}
	
	public void setEditable(boolean editable) {
		addReferenceP.getView().setVisible(editable);
	}

	public List<DatabaseReference> getReferences() {
		return referencesP.getReferences();
	}

	public void release() {
	}

	protected void createActions() {
		super.createActions();
	}

	protected JComponent createView() {
		// One stretching column. Row 1 fits the add panel, then a 3dlu gap, and row 3 grows to
		// fill the rest with the list.
		PanelBuilder b = new PanelBuilder(new FormLayout("0dlu:grow", "pref,3dlu,0dlu:grow"));
		CellConstraints cc = new CellConstraints();
		b.add(addReferenceP.getView(), cc.xy(1, 1, "f,f"));
		b.add(referencesP.getView(), cc.xy(1, 3, "f,f"));
		return b.getPanel();
	}

	/**
	 * createView uses both sub-panels, so they are created here before any view is asked for. The
	 * listener is attached before any reference can be added.
	 */
	protected void createComponents() {
		addReferenceP = new AddReferencePanel();
		addReferenceP.addItemListener(new ReferenceAddedHandler());
		referencesP = new ReferencesPanel();
	}

	private class ReferenceAddedHandler implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// The event item is cast to DatabaseReference, so the add panel's events must carry
			// references.
			referencesP.addReference((DatabaseReference) e.getItem());
		}

	}

	public static void main(String[] args) {
		GUIUtil.showPanel(new EditReferencesPanel().getView());
	}

}

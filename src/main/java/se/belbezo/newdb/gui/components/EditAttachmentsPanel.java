/*
 * Attachment editor that puts an add panel above an attachments list. Each item event from the add
 * panel appends its attachment to the list, and getAttachments reads the list back. readValues
 * replaces the list and clears the add panel without using its model argument. setEditable only
 * shows or hides the add panel, so the list stays visible either way.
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
import se.belbezo.newdb.domain.DatabaseAttachment;
import se.belbezo.newdb.domain.IDatabaseModel;

public class EditAttachmentsPanel extends AbstractPanel {
	JPanel								mainView;

	AddAttachmentPanel						addAttachmentP;
	AttachmentsPanel							attachmentsP;

	public void readValues(IDatabaseModel model, List<DatabaseAttachment> refs) {
		attachmentsP.setAttachments(refs);
		addAttachmentP.clear();
	}
	
	public void setEditable(boolean editable) {
		addAttachmentP.getView().setVisible(editable);
	}

	public List<DatabaseAttachment> getAttachments() {
		return attachmentsP.getAttachments();
	}

	public void release() {
	}

	protected void createActions() {
		super.createActions();
	}

	protected JComponent createView() {
		// One stretching column. Row 1 takes the add panel's preferred height, then comes a 3dlu
		// gap, and row 3 gives all remaining height to the list.
		PanelBuilder b = new PanelBuilder(new FormLayout("0dlu:grow", "pref,3dlu,0dlu:grow"));
		CellConstraints cc = new CellConstraints();
		b.add(addAttachmentP.getView(), cc.xy(1, 1, "f,f"));
		b.add(attachmentsP.getView(), cc.xy(1, 3, "f,f"));
		return b.getPanel();
	}

	/**
	 * createView places both sub-panels' views, so they have to be created here before the view is
	 * built.
	 */
	protected void createComponents() {
		addAttachmentP = new AddAttachmentPanel();
		addAttachmentP.addItemListener(new AttachmentAddedHandler());
		attachmentsP = new AttachmentsPanel();
	}

	private class AttachmentAddedHandler implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// The event item is cast to DatabaseAttachment, so the add panel has to deliver
			// attachments as its items.
			attachmentsP.addAttachment((DatabaseAttachment) e.getItem());
		}

	}

	public static void main(String[] args) {
		GUIUtil.showPanel(new EditAttachmentsPanel().getView());
	}

}

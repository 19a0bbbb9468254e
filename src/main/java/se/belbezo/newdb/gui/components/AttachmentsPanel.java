/*
 * Lists database attachments and lets the user save the selected one to disk and open it. The read
 * action, from the popup menu or a double click, runs readAttachment. That method asks for a
 * target directory, writes the attachment there through the shared database model and then opens
 * the written file on the desktop.
 */
package se.belbezo.newdb.gui.components;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.util.FileChooserUtil;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseAttachment;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class AttachmentsPanel extends AbstractPanel {

	protected static final String ACTION_READ = "read-attachment";

	JList attachmentsL;

	DefaultListModel attachmentsModel;

	@Override
	protected void createActions() {
		getActionMap().put(ACTION_READ, new ReadAttachmentAction());
	}

	/**
	 * Replaces the whole list content; clearing first keeps earlier entries from surviving next to
	 * the new ones.
	 */
	public void setAttachments(List<DatabaseAttachment> refs) {
		attachmentsModel.clear();
		GUIUtil.copyInto(attachmentsModel, refs);
	}

	/**
	 * Returns a fresh list of the shown entries in display order, so adding, removing or replacing
	 * items in it does not change the list model.
	 */
	public List<DatabaseAttachment> getAttachments() {
		List<DatabaseAttachment> refs = new ArrayList<DatabaseAttachment>();
		GUIUtil.copyFrom(attachmentsModel, refs);
		return refs;
	}

	public void addAttachment(DatabaseAttachment ref) {
		attachmentsModel.addElement(ref);
	}

	@Override
	protected void createComponents() {
		attachmentsModel = new DefaultListModel();

		attachmentsL = ComponentFactory.createList(attachmentsModel);
		attachmentsL.setCellRenderer(new AttachmentCellRenderer());
		attachmentsL.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// The enabled state follows the selection: index -1 means nothing is selected, so
				// the action map's read action is turned off.
				getActionMap().get(ACTION_READ).setEnabled(
						attachmentsL.getSelectedIndex() != -1);

			}
		});
		JPopupMenu menu = ComponentFactory.createPopupMenu();
		// The popup gets its own action instance, not the one in the action map, so its enabled
		// state does not follow the selection; readAttachment's null check covers an empty
		// selection.
		menu.add(new ReadAttachmentAction());
		attachmentsL.setComponentPopupMenu(menu);
		attachmentsL.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount()==2) {
					readAttachment();
				}
			}
		});
	}

	@Override
	protected JComponent createView() {
		JPanel panel = ComponentFactory.createPanel(new BorderLayout());
		panel.add(ComponentFactory.createScrollPane(attachmentsL));
		return panel;
	}

	private class ReadAttachmentAction extends AbstractAction {
		public ReadAttachmentAction() {
			super(
					BelbezoLibMessages
							.getString("AttachmentsPanel.FetchFileButton"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			readAttachment();
		}
	}

	private void readAttachment() {
		DatabaseAttachment attachment = (DatabaseAttachment) attachmentsL
				.getSelectedValue();
		if (attachment == null)
			return;
		// The chosen entry is used as the directory the attachment is written into; a null result
		// means the user cancelled, and nothing is written.
		File dir = FileChooserUtil.showOpenFileChooserDialog(getView(), null,
				true, (FileFilter[])null);
		if (dir != null) {
			// Only the last path element of the stored name is kept, so a stored name such as
			// "docs/report.pdf" becomes "report.pdf" inside the chosen directory.
			File file = new File(dir,
					new File(attachment.getFileName()).getName());
			
			try {
				FileOutputStream fos = new FileOutputStream(file);
				DefaultDatabaseModel.getModel().readAttachment(attachment, fos);
				fos.close();
			} catch (Exception ex) {
				Dialogs.exception(
						getView(),
						String.format(
								BelbezoLibMessages
										.getString("AttachmentsPanel.FailedToReadAttachmentErrorMessage"),
								attachment.getFileName()), ex);
			}
			// Opening with the desktop's default application is tried next; if that throws, the
			// containing directory is opened instead, and a failure there is only printed.
			try {
				Desktop.getDesktop().open(file);
			} catch (Exception ex) {
				try {
					Desktop.getDesktop().open(file.getParentFile());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}

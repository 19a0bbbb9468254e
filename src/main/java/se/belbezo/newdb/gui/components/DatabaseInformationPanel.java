/*
 * Groups comment, reference and attachment editors in bottom tabs for one database object.
 * readValues loads the object's comments, references and attachments from the shared database
 * model by their ids and hands them to the sub-panels. storeValues writes the edited comments
 * back. It then creates in the database any references and attachments still marked with id -1, so
 * that only stored entries are linked, and assigns both lists to the object.
 */
package se.belbezo.newdb.gui.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseAttachment;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.components.comments.DatabaseCommentPanel;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseInformationPanel extends AbstractPanel {

	DatabaseCommentPanel commentsP;

	EditReferencesPanel referencesP;

	EditAttachmentsPanel attachmentsP;

	@Override
	protected JComponent createView() {
		JTabbedPane pane = ComponentFactory.createTabbedPane();
		pane.setTabPlacement(SwingConstants.BOTTOM);
		pane.addTab(Labels.COMMENTS, commentsP.getView());
		pane.addTab(Labels.REFERENCES, referencesP.getView());
		pane.addTab(Labels.ATTACHMENTS, attachmentsP.getView());
		return pane;
	}

	@Override
	protected void createComponents() {
		// The sub-panels are created before the base call, and they must exist before createView
		// reads their views.
		commentsP = new DatabaseCommentPanel();
		referencesP = new EditReferencesPanel();
		attachmentsP = new EditAttachmentsPanel();
		super.createComponents();
	}

	public void storeValues(AbstractDatabaseObject editedObject)
			throws DatabaseException {
		List<DatabaseComment> comments = commentsP.getCommentModel()
				.getComments();
		DatabaseUtil.setComments(DefaultDatabaseModel.getModel(), editedObject,
				comments);

		List<DatabaseReference> references = referencesP.getReferences();

		for (int i = 0; i < references.size(); i++) {
			DatabaseReference ref = references.get(i);
			// An id of -1 marks an entry not yet in the database; it is created there, and the
			// returned entry replaces it at the same index, so the list order is kept.
			if (ref.getId() == -1) {
				DatabaseReference newRef = DefaultDatabaseModel.getModel()
						.createReference(ref.getName(), ref.getDescription());
				references.set(i, newRef);
			}
		}
		DefaultDatabaseModel.getModel().setReferences(editedObject, references);

		List<DatabaseAttachment> attachments = attachmentsP.getAttachments();
		for (int i = 0; i < attachments.size(); i++) {
			DatabaseAttachment ref = attachments.get(i);
			// The same rule applies to attachments; the new one is created from the entry's file
			// name, description and file.
			if (ref.getId() == -1) {
				DatabaseAttachment newRef = DefaultDatabaseModel.getModel()
						.createAttachment(ref.getFileName(),
								ref.getDescription(), ref.getFile());
				attachments.set(i, newRef);
			}
		}
		DefaultDatabaseModel.getModel().setAttachments(editedObject,
				attachments);
	}

	public void readValues(AbstractDatabaseObject editedObject)
			throws DatabaseException {
		List<DatabaseReference> dbRefs = new ArrayList<DatabaseReference>();
		List<DatabaseAttachment> dbAttachments = new ArrayList<DatabaseAttachment>();
		List<DatabaseComment> dbComments = new ArrayList<DatabaseComment>();
		// A null object leaves all three lists empty, so the editors receive empty lists.
		if (editedObject != null) {

			dbComments = DefaultDatabaseModel.getModel().getComments(
					editedObject.getCommentIds());
			dbRefs = DefaultDatabaseModel.getModel().getReferences(
					editedObject.getReferenceIds());
			dbAttachments = DefaultDatabaseModel.getModel().getAttachments(
					editedObject.getAttachmentIds());
		}
		// The comment model gets the database model before init hands it the comments.
		commentsP.getCommentModel().setDatabaseModel(
				DefaultDatabaseModel.getModel());
		commentsP.getCommentModel().init(dbComments);

		referencesP.readValues(DefaultDatabaseModel.getModel(), dbRefs);
		attachmentsP.readValues(DefaultDatabaseModel.getModel(), dbAttachments);

	}

}

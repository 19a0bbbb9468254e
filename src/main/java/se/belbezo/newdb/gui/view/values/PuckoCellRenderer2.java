/*
 * Table renderer that reuses one PuckoComponent for every PuckoRef cell, setting colors from the
 * selection state, then an icon, a text preview and the count. The preview comes from the database
 * model set through setDatabaseModel: the first comment's text or the first reference's name.
 */
package se.belbezo.newdb.gui.view.values;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.IDatabaseModel;

public class PuckoCellRenderer2 extends PuckoComponent implements
		TableCellRenderer {
	static Icon commentIcon = Resources
			.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Comment16.png");
	static Icon referenceIcon = Resources
			.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Reference16.png");
	static Icon attachmentIcon = Resources
			.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Attachment16.png");

	private IDatabaseModel databaseModel;

	PuckoCellRenderer2() {
	}

	/**
	 * Colors are set before the content, so a cleared cell still follows the selection. Values
	 * other than the three ref classes, nulls and zero counts all lead to clear().
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		PuckoRef r = (PuckoRef) value;
		if (isSelected) {
			setBackground(table.getSelectionBackground());
			setForeground(table.getSelectionForeground());
		} else {
			setBackground(table.getBackground());
			setForeground(table.getForeground());
		}

		if (r instanceof CommentsRef) {
			if (value != null && r.getCount() > 0) {
				setIcon(commentIcon);
				setText(getRefText(r));
				setCount(r.getCount());
			} else {
				clear();
			}
		} else if (r instanceof ReferencesRef) {
			if (value != null && r.getCount() > 0) {
				setIcon(referenceIcon);
				setText(getRefText(r));
				setCount(r.getCount());
			} else {
				clear();
			}
		} else if (r instanceof AttachmentsRef) {
			if (value != null && r.getCount() > 0) {
				setIcon(attachmentIcon);
				setText(getRefText(r));
				setCount(r.getCount());
			} else {
				clear();
			}
		} else {
			clear();
		}

		return this;
	}
	
	/**
	 * Queries the model on each call, and databaseModel is dereferenced here, so setDatabaseModel
	 * must come before a comments or references cell with a positive count is drawn. Attachments,
	 * empty results and DatabaseExceptions, which are printed, all give empty text.
	 */
	private String getRefText(PuckoRef r) {
		StringBuilder b = new StringBuilder();
		if (r instanceof CommentsRef) {
			try {
				List<DatabaseComment> refs = databaseModel.getComments(r
						.getRefs());
				if (!CollectionUtil.isEmpty(refs)) {
					return refs.get(0).getComment();
				}
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
		} else if (r instanceof ReferencesRef) {
			try {
				List<DatabaseReference> refs = databaseModel
						.getReferences(r.getRefs());
				if (!CollectionUtil.isEmpty(refs)) {
					return refs.get(0).getName();
				}
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
		}
		return b.toString();
	}

	public void setDatabaseModel(IDatabaseModel databaseModel) {
		this.databaseModel = databaseModel;
	}
}

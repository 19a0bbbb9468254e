/*
 * Stacks the comment list above the comment editor, with both built on one DatabaseCommentModel
 * that this panel creates, so submits and removals in one view show up in the other.
 * setCommentModel moves both sub-panels onto another model.
 */
package se.belbezo.newdb.gui.components.comments;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.JComponent;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.util.BelbezoPanelBuilder;

public class DatabaseCommentPanel extends AbstractPanel {
	
	
	private DatabaseCommentEditPanel editP;
	private DatabaseCommentListPanel listP;
	DatabaseCommentModel commentModel;
	
	

	@Override
	protected JComponent createView() {
		// One column and two rows: the list's row grows to fill the space, and the editor's row
		// keeps its preferred height.
		PanelBuilder builder = new BelbezoPanelBuilder("0dlu:grow", "0dlu:grow,pref");
		CellConstraints cc = new CellConstraints();
		builder.add(listP.getView(), cc.xy(1,1,"f,f"));
		builder.add(editP.getView(), cc.xy(1, 2, "f,f"));
		return builder.getPanel();
	}

	@Override
	protected void createComponents() {
		commentModel = new DatabaseCommentModel();
		editP = new DatabaseCommentEditPanel(commentModel);
		listP = new DatabaseCommentListPanel(commentModel);
	}

	/**
	 * @return un valore di commentModel
	 */
	public DatabaseCommentModel getCommentModel() {
		return commentModel;
	}

	/**
	 * @param commentModel il commentModel da impostare
	 */
	public void setCommentModel(DatabaseCommentModel commentModel) {
		this.commentModel = commentModel;
		// Both sub-panels are moved to the new model so that the list and the editor keep sharing
		// one document and one list model.
		editP.setModel(commentModel);
		listP.setModel(commentModel);
	}

}

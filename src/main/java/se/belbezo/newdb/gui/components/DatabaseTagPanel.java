/*
 * Lets the user pick tags from a combo box whose choices depend on the tags already selected.
 * refreshModel cancels any running refresh. With nothing selected, it loads every tag directly.
 * Otherwise a background worker streams the unselected tags that the database model returns for
 * the selected set into the box on the event thread. setDatabaseModel, which the constructor also
 * calls, triggers a refresh.
 */
package se.belbezo.newdb.gui.components;

import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingWorker;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.domain.sql.ClosableIterator;

public class DatabaseTagPanel extends AbstractItemPanel<DatabaseTag> {

	SwingWorker<Void, DatabaseTag> tagRefreshWorker;

	private IDatabaseModel databaseModel;

	public DatabaseTagPanel(IDatabaseModel databaseModel) {
		super(Labels.TAGS);
		setDatabaseModel(databaseModel);
	}

	@Override
	public void refreshModel() {
		// Cancelling first stops an earlier worker before a new refresh starts.
		GUIUtil.cancel(tagRefreshWorker);
		if (databaseModel == null)
			return;

		@SuppressWarnings("unchecked")
		DefaultComboBoxModel<DatabaseTag> model = (DefaultComboBoxModel<DatabaseTag>) getComboBox()
				.getModel();
		Set<DatabaseTag> tags = getSelectedItems();
		if (tags.size() == 0) {
			model.removeAllElements();
			GUIUtil.copyInto(model, getDatabaseModel().getAllTags());
			configure();
		} else {
			tagRefreshWorker = new TagRefreshWorker(getDatabaseModel(), tags, model);
			tagRefreshWorker.execute();
		}
	}

	public IDatabaseModel getDatabaseModel() {
		return databaseModel;
	}

	public void setDatabaseModel(IDatabaseModel databaseModel) {
		this.databaseModel = databaseModel;
		refreshModel();
	}

	private class TagRefreshWorker extends
			ReportingSwingWorker<Void, DatabaseTag> {
		IDatabaseModel databaseModel;

		Set<DatabaseTag> tags;

		DefaultComboBoxModel<DatabaseTag> model;

		public TagRefreshWorker(IDatabaseModel databaseModel,
				Set<DatabaseTag> tags, DefaultComboBoxModel<DatabaseTag> model) {
			this.tags = tags;
			this.model = model;
			this.databaseModel=databaseModel;
			// Runs in the constructor on the calling thread, so the box is emptied before the
			// background query starts.
			this.model.removeAllElements();
		}

		@Override
		protected Void doInBackground() throws Exception {
			ClosableIterator<DatabaseTag> i = null;
			try {
				i = databaseModel.getTags(tags);
				while (i.hasNext()) {
					DatabaseTag tag = i.next();
					if (!isSelectedItem(tag))
						publish(tag);
				}
			} finally {
				// The iterator is closed even when the query or the iteration throws.
				if (i != null) {
					i.close();
				}
			}
			return null;
		}

		@Override
		protected void process(List<DatabaseTag> chunks) {
			for (DatabaseTag tag : chunks) {
				model.addElement(tag);
			}
			// configure is called after each published batch, as it is after the direct load of
			// all tags.
			configure();
		}
	}

}

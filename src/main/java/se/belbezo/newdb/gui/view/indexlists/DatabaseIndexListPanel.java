/*
 * Shows the index lists of a database model in a single-selection list with striped rows. Callers
 * can hide and re-show individual lists without removing them. Hidden lists are kept in a set that
 * a row filter checks by model index, and each change to the set installs a fresh filter so the
 * view is filtered again. createComponents must have built the set, the list model and the list
 * before setDatabaseModel runs, since setDatabaseModel clears them directly.
 */
package se.belbezo.newdb.gui.view.indexlists;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.IDatabaseModel;

public class DatabaseIndexListPanel extends AbstractPanel {
	JXList indexListL;
	DefaultListModel indexListListModel;
	DatabaseIndexList indexList;
	private Set<DatabaseIndexList> hidden;
	
	private class VisibleFilter extends RowFilter {
		@Override
		public boolean include(Entry entry) {
			// For a list filter the entry identifier is the row's model index, so the element is
			// read from the list model, not from the view.
			int row = (Integer) entry.getIdentifier();
			
			DatabaseIndexList r = (DatabaseIndexList) indexListListModel.getElementAt(row);
			return !hidden.contains(r);
		}
	};
	
	public DatabaseIndexListPanel(IDatabaseModel databaseModel) {
		setDatabaseModel(databaseModel);
	}
	
	public void setDatabaseModel(IDatabaseModel databaseModel) {
		// The hidden set is emptied along with the entries, so a new model starts with every list
		// visible. A null model leaves the list empty.
		hidden.clear();
		indexListListModel.clear();
		
		refreshFilters();
		if (databaseModel != null) {
			GUIUtil.copyInto(indexListListModel, databaseModel.getIndexLists());
		}
		refreshFilters();
	}
	
	@Override
	protected void createActions() {}

	@Override
	protected void createComponents() {
		hidden				= new HashSet<DatabaseIndexList>();
		indexListListModel	= new DefaultListModel();
		indexListL			= ComponentFactory.createList(indexListListModel);
		indexListL.setCellRenderer(new DatabaseIndexListCellRenderer());
		indexListL.addHighlighter(new ColorHighlighter(new HighlightPredicate() {
			@Override
			public boolean isHighlighted(Component component, ComponentAdapter adapter) {
				// adapter.row is a view row, so the tint alternates over visible rows after
				// filtering, starting with row 0. The text keeps its own colour.
				return adapter.row % 2 == 0;
			}
		}, new Color(236, 236, 255), null));
		indexListL.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	
	protected void refreshFilters() {
		// A new filter instance is installed each time so the list runs it again against the
		// current hidden set.
		indexListL.setRowFilter(new VisibleFilter());
	}

	@Override
	protected JPanel createView() {
		JPanel view = ComponentFactory.createPanel(new BorderLayout());
		
		view.add(ComponentFactory.createScrollPane(indexListL), BorderLayout.CENTER);
		
		return view;
	}
	
	public DatabaseIndexList[] getSelectedObjects() {
		// Returns null when the helper reports no selected rows; otherwise it returns one element
		// per selected row, in the order the helper gives them.
		int[] rows = GUIUtil.getSelectedRows(indexListL);
		
		if (rows != null) {
			DatabaseIndexList[] lists = new DatabaseIndexList[rows.length];
			
			for (int i = 0; i < lists.length; i++) {
				lists[i] = (DatabaseIndexList) indexListL.getModel().getElementAt(rows[i]);
			}
			return lists;
		}
		return null;
	}

	
	public boolean hasObjects() {
		// Counts every entry in the list model, hidden ones included.
		return indexListListModel.getSize() > 0;
	}

	public boolean hasSelectedObjects() {
		return !indexListL.isSelectionEmpty();
	}


	public DatabaseIndexList[] getIndexLists() {
		List<DatabaseIndexList> lists = new ArrayList<DatabaseIndexList>();
		
		// On a JXList, getElementCount and getElementAt work in view coordinates, so lists hidden
		// by the filter are left out of the result.
		for (int i = 0; i < indexListL.getElementCount(); i++) {
			DatabaseIndexList list = (DatabaseIndexList) indexListL.getElementAt(i);

			lists.add(list);	
		}
		
		return lists.toArray(new DatabaseIndexList[lists.size()]);
	}
	
	
	public void hideObjects(DatabaseIndexList[] objects) {
		// Lists absent from the list model can still be added to the hidden set; they never match
		// a row.
		for (DatabaseIndexList list : objects) {
			hidden.add(list);
		}
		refreshFilters();
	}
	
	public void setVisibleObjects(DatabaseIndexList[] objects) {
		// Removes the given lists from the hidden set so they show again; lists not named keep
		// their current state.
		for (DatabaseIndexList list : objects) {
			hidden.remove(list);
		}
		refreshFilters();
	}

	public void showObjects(DatabaseIndexList[] objects) {
		for (DatabaseIndexList list : objects) {
			hidden.remove(list);
		}
		refreshFilters();
	}

}

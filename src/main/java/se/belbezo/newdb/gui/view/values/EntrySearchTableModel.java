/*
 * Swing table model that lists every index combination of one database instance as a row and fills
 * each row with the stored entry for that combination. setInstance builds empty rows and a map
 * from index key to row position. Entries then arrive through updateRow, either from a background
 * ReadEntriesTask started by searchEntries or from the DatabaseHandler listening to the database
 * model. init rebuilds the column names from the instance's index lists and the model's value
 * types, and the column tests and getValueAt all depend on the dimension it sets.
 */
package se.belbezo.newdb.gui.view.values;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.valuecontainer.DefaultValueContainer;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.BelbezoPropertyChangeSupport;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.domain.sql.ClosableIterator;
import se.belbezo.newdb.util.DatabaseUtil;

public class EntrySearchTableModel extends AbstractTableModel {
	/**
	 * Property name fired by setSearching; listeners can register for it alone through the named
	 * overload of addPropertyChangeListener.
	 */
	final static String PROPERTY_SEARCHING = "searching";

	BelbezoPropertyChangeSupport support = new BelbezoPropertyChangeSupport(this);

	List<String> columnNames;

	/**
	 * Value types shown as trailing columns, sorted, without the type named by Labels.VALUE, which
	 * valueType holds for its own column.
	 */
	DatabaseValueType[] types;
	DatabaseValueType valueType;

	List<Row> rows;
	/**
	 * Maps the index combination of a row to its position in the row list.
	 */
	Map<DefaultValueContainer.IndexKey, Integer> indexToRow;

	DatabaseInstance databaseInstance;

	/**
	 * Number of index columns for the current instance, 0 when there is none; every column test
	 * below counts from it.
	 */
	int dimension;

	private IDatabaseModel databaseModel;

	private ReadEntriesTask readEntriesTask;
	private DatabaseHandler databaseHandler;

	/**
	 * Starts with the single notification column; setDatabaseModel then calls init, which rebuilds
	 * the full list.
	 */
	public EntrySearchTableModel(IDatabaseModel databaseModel) {
		columnNames = new ArrayList<String>();
		columnNames.add(" ");

		indexToRow = new HashMap<DefaultValueContainer.IndexKey, Integer>();
		rows = new ArrayList<Row>();

		setDatabaseModel(databaseModel);
	}

	/**
	 * Moves the one reused DatabaseHandler from the old model to the new one, so events from a
	 * replaced model stop reaching this table. A null model detaches the listener and leaves the
	 * columns as they were.
	 */
	private void setDatabaseModel(IDatabaseModel databaseModel) {
		if (this.databaseModel != null) {
			this.databaseModel.removeDatabaseListener(databaseHandler);
		}
		this.databaseModel = databaseModel;
		if (this.databaseModel != null) {
			if (databaseHandler == null) {
				databaseHandler = new DatabaseHandler();
			}
			this.databaseModel.addDatabaseListener(databaseHandler);

			init(null);
		}
	}

	/**
	 * With a null instance the columns come from all of the model's value types and no index
	 * columns are made; with an instance only its types are used. A DatabaseException while
	 * reading them is printed, and the table is built with no extra type columns.
	 */
	public void init(DatabaseInstance instance) {
		List<DatabaseValueType> allTypes = new ArrayList<DatabaseValueType>();
		if (databaseModel != null) {
			if (instance == null) {
				allTypes.addAll(databaseModel.getValueTypes());
			} else {
				try {
					allTypes.addAll(databaseModel.getValueTypes(instance));
				} catch (DatabaseException e1) {
					e1.printStackTrace();
				}
			}
		}

		// The type named Labels.VALUE gets the fixed value column, so it is taken out of the list
		// before the rest are sorted into the trailing columns.
		valueType = null;
		for (DatabaseValueType t : allTypes) {
			if (t.getName().equals(Labels.VALUE)) {
				valueType = t;
				break;
			}
		}
		if (valueType != null) {
			allTypes.remove(valueType);
		}

		this.types = allTypes.toArray(new DatabaseValueType[allTypes.size()]);
		Arrays.sort(types, DatabaseValueType.COMPARATOR);

		List<String> oldColumnNames = new ArrayList<String>(columnNames);

		// Column order: 0 notification, then dimension index columns, then value, distribution,
		// comments, references, attachments, then one per type. With dimension 2 the value is
		// column 3, attachments column 7 and the first type column 8.
		dimension = 0;
		columnNames.clear();
		columnNames.add(" ");
		if (instance != null) {
			DatabaseDefinition def = instance.getDefinition();
			dimension = def.getDimension();
			for (int i = 0; i < dimension; i++) {
				columnNames.add(def.getIndexList(i).getName());
			}
		}
		columnNames.add(Labels.VALUE);
		columnNames.add(Labels.DISTRIBUTION);
		columnNames.add("Comments");
		columnNames.add("Refrences");
		columnNames.add("Attachments");
		for (int i = 0; i < types.length; i++) {
			columnNames.add(types[i].getName());
		}

		// The structure event fires only when the names change, so the table keeps its column
		// setup when the same layout is rebuilt.
		if (!oldColumnNames.equals(columnNames)) {
			fireTableStructureChanged();
		}
	}

	public IDatabaseModel getDatabaseModel() {
		return databaseModel;
	}

	@Override
	public int getRowCount() {
		// Rows are shown only while an instance is set.
		return databaseInstance != null ? rows.size() : 0;
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int col) {
		return columnNames.get(col);
	}

	public boolean isNotification(int col) {
		return col == 0;
	}

	public boolean isIndex(int col) {
		// True for columns 1 through dimension; with dimension 0 no column is an index.
		return col > 0 && col - 1 < dimension;
	}

	public boolean isValue(int col) {
		return col == dimension + 1;
	}

	public boolean isDistribution(int col) {
		return (col - 1) == dimension + 1;
	}

	public boolean isComments(int col) {
		return (col - 2) == dimension + 1;
	}

	public boolean isReferences(int col) {
		return (col - 3) == dimension + 1;
	}

	public boolean isDocuments(int col) {
		return (col - 4) == dimension + 1;
	}

	public DatabaseValueType getValueType(int col) {
		if (isValue(col)) {
			return valueType;
		} else if (col >= dimension + 6) {
			int t = col - dimension - 6;
			if (t < types.length) {
				return types[t];
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Counts the comment ids on the value of the column's type in that row. Returns 0 when the
	 * column has no type, the row is beyond the list, the row has no entry yet, or the entry has
	 * no value of that type.
	 */
	public int getNumberOfComments(int r, int c) {
		DatabaseValueType type = getValueType(c);
		if (type != null) {
			if (CollectionUtil.size(rows) <= r) {
				return 0;
			}
			Row row = rows.get(r);
			DatabaseEntry entry = row.entry;
			if (entry != null) {
				DatabaseValue value = entry.getValue(type);
				if (value != null) {
					List<Integer> commentIds = value.getCommentIds();
					return CollectionUtil.size(commentIds);
				}
			}
		}

		return 0;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		if (isNotification(col)) {
			return String.class;
		} else if (isIndex(col)) {
			return DatabaseIndex.class;
		} else if (isValue(col)) {
			// Without a value type the value column falls back to Object.
			return valueType != null ? valueType.getType() : Object.class;
		} else if (isDistribution(col)) {
			return String.class;
		} else if (isComments(col) || isReferences(col)
				|| isDocuments(col)) {
			// These three columns carry PuckoRef objects, which the Pucko renderers draw as an
			// icon with a count.
			return PuckoRef.class;
		} else {
			int t = col - dimension - 6;
			if (t < types.length) {
				return types[t].getType();
			} else {
				return null;
			}
		}
	}

	@Override
	public Object getValueAt(int r, int c) {
		// A row past the end yields null instead of an exception. Index cells come from the row
		// itself, so they show before the entry arrives; every other cell stays null until
		// updateRow sets the entry.
		if (CollectionUtil.size(rows) > r) {
			Row row = rows.get(r);
			if (isNotification(c)) {
				return null;
			} else if (isIndex(c)) {
				int ind = c - 1;
				return row.getIndex(ind);
			}

			DatabaseEntry entry = row.entry;
			if (entry != null) {
				if (isValue(c)) {
					return entry.getValue(valueType);
				} else if (isDistribution(c)) {
					return row.pdf;
				} else if (isComments(c)) {
					return new CommentsRef(entry.getCommentIds());
				} else if (isReferences(c)) {
					return new ReferencesRef(entry.getReferenceIds());
				} else if (isDocuments(c)) {
					return new AttachmentsRef(entry.getAttachmentIds());
				} else {
					// Type columns map into types by subtracting dimension + 6, as in
					// getValueType.
					return entry.getValue(types[c - dimension - 6]);
				}
			}
		}

		return null;
	}

	@Override
	public boolean isCellEditable(int r, int c) {
		return false;
	}

	public DatabaseInstance getDatabaseInstance() {
		return this.databaseInstance;
	}
	
	/**
	 * Always returns three indices, and positions beyond the row's own index count are null, so a
	 * one-dimensional row gives its index followed by two nulls.
	 */
	public DatabaseIndex[] getIndicesAt(int r) {
		Row row = rows.get(r);
		return new DatabaseIndex[]{row.getIndex(0), row.getIndex(1), row.getIndex(2)};
	}

	/**
	 * The same instance, compared by reference, keeps its rows untouched. Otherwise one empty row
	 * is made per index combination and indexToRow records its position; updateRow fills in the
	 * entries later. The table is told of the new rows even when the columns stay the same.
	 */
	public void setInstance(DatabaseInstance instance) {
		if (databaseInstance != instance) {
			databaseInstance = instance;
			rows.clear();
			indexToRow.clear();
			if (instance != null) {
				DatabaseDefinition def = instance.getDefinition();
				Iterator<DatabaseIndex[]> i = DatabaseUtil.iterateIndices(def,
						true);
				while (i.hasNext()) {
					DatabaseIndex[] indices = i.next();
					indexToRow.put(
							new DefaultValueContainer.IndexKey(
									(Object[]) indices), rows.size());
					rows.add(new Row(indices));
				}
			}
			// init runs after the rows are rebuilt, so dimension and columns match the new
			// instance before the data-changed event goes out.
			init(instance);
			fireTableDataChanged();
		}
	}

	private final DefaultValueContainer.IndexKey lookup = new DefaultValueContainer.IndexKey(new Object[0]);

	/**
	 * Places an entry in the row for its index combination. Entries of another instance, compared
	 * by reference, and entries whose indices have no row are ignored; only the updated row is
	 * repainted.
	 */
	public void updateRow(DatabaseEntry entry) {
		if (entry.getInstance() == databaseInstance) {
			Object[] indices = entry.getIndices().toArray();
			Integer r = indexToRow.get(lookup.setIndices(indices));
			if (r != null) {
				Row row = rows.get(r);
				row.setEntry(entry);
				fireTableRowsUpdated(r, r);
			}
		}
	}

	/**
	 * Start searching for all values associated with the instance.
	 * 
	 * @param instance
	 *            the instance to get values for, or null
	 */
	public void searchEntries(DatabaseInstance instance) {
		// A repeated request for the same instance does nothing, so a running read is not
		// restarted. Otherwise searching is reset before setInstance clears the rows, and a new
		// task starts only for a non-null instance.
		if (instance != databaseInstance) {
			GUIUtil.assertFinished(readEntriesTask);
			setSearching(false);

			setInstance(instance);
			if (instance != null) {
				readEntriesTask = new ReadEntriesTask(instance);
				readEntriesTask.execute();
			}
		}
	}

	private boolean searching;

	public boolean isSearching() {
		return searching;
	}

	private void setSearching(boolean b) {
		boolean wasSearching = searching;
		searching = b;
		support.firePropertyChange(PROPERTY_SEARCHING, wasSearching, searching);
	}

	/**
	 * Reads all entries of one instance off the event thread and passes them to updateRow.
	 */
	private class ReadEntriesTask extends
			ReportingSwingWorker<Void, DatabaseEntry> {
		private final DatabaseInstance instance;

		public ReadEntriesTask(DatabaseInstance instance) {
			this.instance = instance;
			// Searching turns true as soon as the task is created, before execute is called.
			setSearching(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			ClosableIterator<List<DatabaseEntry>> i = null;
			try {
				i = databaseModel.iterateEntries(instance);
				while (i.hasNext() && !isAborted()) {
					List<DatabaseEntry> chunk = i.next();
					for (DatabaseEntry e : chunk) {
						publish(e);
					}
				}
			} catch (Exception e) {
				Dialogs.exception(e);
			} finally {
				if (i != null) {
					i.close();
				}
			}
			return null;
		}

		@Override
		protected void process(List<DatabaseEntry> chunks) {
			for (DatabaseEntry entry : chunks) {
				if (!isAborted()) {
					updateRow(entry);
				}
			}
		}

		@Override
		public void done() {
			setSearching(false);
		}
	}

	/**
	 * One table row: its fixed index combination and, once loaded, the entry and its distribution
	 * text.
	 */
	public class Row {
		private DatabaseEntry entry;
		private DatabaseIndex[] indices;
		private String pdf;

		public Row(DatabaseIndex... indices) {
			this.indices = indices;
		}

		public DatabaseIndex getIndex(int c) {
			return indices.length > c ? indices[c] : null;
		}

		public void setEntry(DatabaseEntry entry) {
			this.entry = entry;
			// The distribution string is derived here, so getValueAt can return it without
			// recomputing it.
			pdf = DatabaseUtil.createDistributionString(entry);
		}

		public DatabaseEntry getEntry() {
			return entry;
		}

		public DatabaseIndex[] getIndices() {
			return indices;
		}

		public String getPdf() {
			return pdf;
		}
	}

	/**
	 * Rows past the end count as unset.
	 */
	public boolean isEntrySet(int row) {
		return row < rows.size() && rows.get(row).entry != null;
	}
	
	/**
	 * Returns the Row, not the DatabaseEntry; its getEntry gives the entry or null.
	 */
	public Row getEntry(int row) {
		return rows.get(row);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		support.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		support.removePropertyChangeListener(propertyName, listener);
	}

	public class DatabaseHandler implements DatabaseListener {

		@Override
		public void databaseChanged(DatabaseEvent event) {
			// Added and updated values are handled the same way, by replacing the row's entry.
			if (event.getType() == DatabaseEvent.TYPE_VALUE_ADDED) {
				updateRow((DatabaseEntry) event.getNewValue());
			} else if (event.getType() == DatabaseEvent.TYPE_VALUE_UPDATED) {
				updateRow((DatabaseEntry) event.getNewValue());
			} else if (event.getType() == DatabaseEvent.TYPE_VALUE_TYPE_ADDED) {
				// Rebuilds the columns for the shown instance, keeping its index columns; the rows
				// stay.
				init(databaseInstance);
			} else if (event.getType() == DatabaseEvent.TYPE_INSTANCE_DELETED) {
				// The shown instance was removed, so clear the table.
				if (event.getOldValue() == databaseInstance) {
					setInstance(null);
				}
			}
		}
	}

}

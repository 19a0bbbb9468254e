/*
 * Edits one database entry in a dialog. A table lists its values: a plain value row, a
 * distribution row, then one row for each other value type, each with its own comments. Further
 * tabs hold the entry's comments, references and attachments. editValue sets the entry and the
 * title, then readValues fills the table model and panels from the shared DefaultDatabaseModel and
 * sets what can be edited from the entry's permission. Selecting a cell in the value or comments
 * column binds one of three side editors to that cell, and that editor writes its changes back
 * into the table model until updateEditor releases it. confirm runs store, which writes everything
 * back to the database model, and closes the dialog only when no DatabaseException is thrown.
 */
package se.belbezo.newdb.gui.editors.entries;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.IconValue;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.DomainUtil;
import se.belbezo.facilialib.gui.component.AbstractDelegatingTableCellEditor;
import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.pdfeditor.DistributionChartView;
import se.belbezo.facilialib.gui.component.pdfeditor.DistributionFieldView;
import se.belbezo.facilialib.gui.component.pdfeditor.DistributionModel;
import se.belbezo.facilialib.gui.component.table.BelbezoTable;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.IEditor;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.newdb.domain.DatabaseAttachment;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseCollectionType;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseInterpolationType;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.EEditPermission;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.components.EditAttachmentsPanel;
import se.belbezo.newdb.gui.components.EditReferencesPanel;
import se.belbezo.newdb.gui.components.comments.DatabaseCommentPanel;
import se.belbezo.newdb.gui.dialogs.EditCommentsDialog;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * Dialog for one DatabaseEntry that plugs into the workbench through IEditor; opening an existing
 * entry goes through editValue.
 */
public class DatabaseEntryEditor extends AbstractDialog implements IEditor<DefaultDatabaseModel, DatabaseEntry> {
	public enum Mode {
		CREATE, EDIT
	}

	/**
	 * Key under which createActions puts the EditValueCommentsAction into the dialog's action map.
	 */
	public static final String ACTION_EDIT_VALUE_COMMENTS = "edit-value-comments";

	private Mode mode = Mode.EDIT;
	JPanel statP;

	/**
	 * Entry being edited; editValue sets it before readValues and store read from it.
	 */
	DatabaseEntry editedObject;

	DatabaseCommentPanel commentsP;
	EditReferencesPanel referencesP;
	EditAttachmentsPanel attachmentsP;

	private DatabaseEntryTableModel tableModel;
	private BelbezoTable table;

	private DistributionEditor distributionEditor;
	private CollectionEditor collectionEditor;
	private CommentEditor commentEditor;

	private static final String EDITOR_DISTRIBUTION = "pdf-editor";
	private static final String EDITOR_COLLECTION = "collection-editor";
	private static final String EDITOR_COMMENT = "comment-editor";

	/**
	 * Side editor bound to the selected cell, or null. updateEditor releases it before binding
	 * another, so only one editor writes back to the table model at a time.
	 */
	private AbstractPanel currentEditor;

	private JSplitPane splitPane;
	private JScrollPane tableP;
	private JPanel tableAndEditorP;
	/**
	 * Divider position kept between editor switches; 0 means not yet set, and updateEditor then
	 * derives one from the panel height.
	 */
	private int dividerLocation;

	public DatabaseEntryEditor() {
		super();

		getDialog().setSize(800, 600);
	}

	protected void createActions() {
		getActionMap().put(ACTION_EDIT_VALUE_COMMENTS, new EditValueCommentsAction());
	}

	/**
	 * Needs the table and the three panels from createComponents to exist already. The table
	 * starts alone in tableAndEditorP, and updateEditor later swaps it in and out of the split
	 * pane.
	 */
	protected JComponent createView() {
		tableP = ComponentFactory.createScrollPane(table);

		// Built with both halves empty; updateEditor fills them once a side editor has to be
		// shown.
		splitPane = ComponentFactory.createVerticalSplitPane(null, null);

		tableAndEditorP = new JPanel(new BorderLayout());
		tableAndEditorP.add(tableP);

		JTabbedPane pane = ComponentFactory.createTabbedPane();

		pane.addTab(Labels.DATA, tableAndEditorP);
		pane.addTab(Labels.COMMENTS, commentsP.getView());
		pane.addTab(Labels.REFERENCES, referencesP.getView());
		pane.addTab(Labels.ATTACHMENTS, attachmentsP.getView());

		return pane;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void createComponents() {
		tableModel = new DatabaseEntryTableModel();
		table = ComponentFactory.createTable(tableModel);

		// Distributions in the table show as the text form produced by DistributionParser; the
		// intersection cast keeps the renderer's lambda serializable.
		table.setDefaultRenderer(IDistribution.class,
				new DefaultTableRenderer((StringValue & Serializable) o -> DistributionParser.createStringNewStyle((IDistribution) o)));
		// Collections show at most their first five points: bare x values separated by spaces when
		// there is no y list, otherwise "x,y" pairs. "..." is added when there are five or more x
		// values, so x = [1,2,3,4,5,6] with no y gives "1.0 2.0 3.0 4.0 5.0 ...".
		table.setDefaultRenderer(DatabaseCollection.class, new DefaultTableRenderer((StringValue & Serializable) o -> {
			if (o != null) {
				StringBuilder builder = new StringBuilder();

				List<Double> x = ((DatabaseCollection) o).getXValues();
				List<Double> y = ((DatabaseCollection) o).getYValues();

				if (y == null) {
					for (int i = 0; i < 5; i++) {
						if (x != null && x.size() > i) {
							builder.append(x.get(i)).append(" ");
						}
					}

					if (x.size() >= 5) {
						builder.append("...");
					}
				} else {
					for (int i = 0; i < 5; i++) {
						if (x != null && x.size() > i) {
							builder.append(x.get(i)).append(",");
						}
						if (y != null && y.size() > i) {
							builder.append(y.get(i));
						}
						builder.append(" ");
					}

					if (x.size() >= 5) {
						builder.append("...");
					}
				}

				return builder.toString();
			}

			return null;
		}));

		// Both row and column selection are watched, so moving to another column on the same row
		// also switches the side editor.
		table.getSelectionModel().addListSelectionListener(evt -> updateEditor());
		table.getColumnModel().getSelectionModel().addListSelectionListener(evt -> updateEditor());

		// Looks up the model row's class, takes the table's default renderer for it, and passes
		// model indices to that renderer.
		table.getColumn(1).setCellRenderer((table, value, isSelected, hasFocus, rowIndex, columnIndex) -> {
			Class<?> type = tableModel.getClassAt(table.convertRowIndexToModel(rowIndex), columnIndex);
			TableCellRenderer delegate = table.getDefaultRenderer(type);

			int row = table.convertRowIndexToModel(rowIndex);
			int col = table.convertColumnIndexToModel(columnIndex);

			return delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		});

		// Column 1 holds a different type on each row, so the cell editor is chosen from the model
		// row's class rather than from the column's class.
		table.getColumn(1).setCellEditor(new AbstractDelegatingTableCellEditor() {
			@Override
			public Class<?> getType(JTable table, Object value, boolean isSelected, int row, int column) {
				int r = table.convertRowIndexToModel(row);
				int c = table.convertColumnIndexToModel(column);
				return tableModel.getClassAt(r, c);
			}
		});

		// The comments column shows only the first comment's text. The "<html>" prefix makes Swing
		// render that text as HTML.
		StringValue commentsToString = (StringValue & Serializable) value -> {
			@SuppressWarnings("unchecked")
			List<DatabaseComment> comments = (List<DatabaseComment>) value;
			if (!CollectionUtil.isEmpty(comments)) {
				DatabaseComment first = comments.get(0);

				return "<html>" + first.getComment();
			}

			return null;
		};

		// The icon reflects the database role of the first comment's author.
		IconValue commentsToIcon = (IconValue & Serializable) value -> {
			@SuppressWarnings("unchecked")
			List<DatabaseComment> comments = (List<DatabaseComment>) value;
			if (!CollectionUtil.isEmpty(comments)) {
				DatabaseComment first = comments.get(0);
				DatabaseUser user = first.getUser();
				return DatabaseGUIUtil.getSmallIcon(DefaultDatabaseModel.getModel().getRole(user));
			}

			return null;
		};

		table.getColumn(2).setCellRenderer(new DefaultTableRenderer(commentsToString, commentsToIcon));

		// Single-cell selection gives updateEditor exactly one row and one column to bind.
		table.setCellSelectionEnabled(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		this.commentsP = new DatabaseCommentPanel();
		this.referencesP = new EditReferencesPanel();
		this.attachmentsP = new EditAttachmentsPanel();

		// One instance of each side editor is reused for every selected cell; bind and release
		// attach it to a cell and detach it again.
		this.distributionEditor = new DistributionEditor();
		this.collectionEditor = new CollectionEditor();
		this.commentEditor = new CommentEditor();
	}

	@Override
	public void confirm() {
		// store runs before super.confirm. On a DatabaseException the error is shown and the
		// dialog stays open, because super.confirm is skipped.
		try {
			store();

			super.confirm();
		} catch (DatabaseException e) {
			Dialogs.exception(e);
		}
	}

	/**
	 * Writes, in order, the entry comments, references, attachments, values and distribution, and
	 * then the per-value comments. The per-value comments come last because they attach to the
	 * values that updateEntry has just stored.
	 */
	public void store() throws DatabaseException {
		List<DatabaseComment> comments = commentsP.getCommentModel().getComments();

		DatabaseUtil.setComments(DefaultDatabaseModel.getModel(), editedObject, comments);

		List<DatabaseReference> references = referencesP.getReferences();
		for (int i = 0; i < references.size(); i++) {
			DatabaseReference ref = references.get(i);

			// Id -1 marks a reference not yet in the database. It is created there and replaced in
			// place, so setReferences receives only stored references.
			if (ref.getId() == -1) {
				DatabaseReference newRef = DefaultDatabaseModel.getModel().createReference(ref.getName(),
						ref.getDescription());
				references.set(i, newRef);
			}
		}

		DefaultDatabaseModel.getModel().setReferences(editedObject, references);

		List<DatabaseAttachment> attachments = attachmentsP.getAttachments();
		for (int i = 0; i < attachments.size(); i++) {
			DatabaseAttachment attachment = attachments.get(i);

			// Same treatment as references: unsaved attachments (id -1) are created with their
			// file and swapped into the list before setAttachments.
			if (attachment.getId() == -1) {
				DatabaseAttachment newAttachment = DefaultDatabaseModel.getModel().createAttachment(attachment.getFileName(),
						attachment.getDescription(), attachment.getFile());
				attachments.set(i, newAttachment);
			}
		}

		DefaultDatabaseModel.getModel().setAttachments(editedObject, attachments);

		Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();

		// Collects a new, unsaved (id -1) value for each row whose name maps to a value type and
		// whose value cell is not null. Rows with no matching type and empty cells are left out of
		// the map.
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			String name = (String) tableModel.getValueAt(r, 0);
			DatabaseValueType type = DefaultDatabaseModel.getModel().getValueType(name);

			if (type != null) {
				Object value = tableModel.getValueAt(r, 1);

				if (value != null) {
					values.put(type, new DatabaseValue(-1, type, value));
				}
			}
		}

		// The distribution lives in row 1 of the table and is handed to updateEntry separately
		// from the typed values.
		IDistribution dist = tableModel.getDistribution();

		DefaultDatabaseModel.getModel().updateEntry(editedObject, dist, values);

		// Runs after updateEntry, so editedObject.getValue returns the stored values. A row that
		// has comments but no value gets an empty value through addValue, so the comments have
		// something to attach to.
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			String name = (String) tableModel.getValueAt(r, 0);
			DatabaseValueType type = DefaultDatabaseModel.getModel().getValueType(name);

			DatabaseValue value = editedObject.getValue(type);

			@SuppressWarnings("unchecked")
			List<DatabaseComment> valueComments = (List<DatabaseComment>) tableModel.getValueAt(r, 2);

			if (!CollectionUtil.isEmpty(valueComments)) {
				if (value == null) {
					value = DefaultDatabaseModel.getModel().addValue(editedObject, type, null);
				}

				DatabaseUtil.setComments(DefaultDatabaseModel.getModel(), value, valueComments);
			}
		}
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	/**
	 * The title is the instance definition followed directly by the non-null indices separated by
	 * commas. For example, definition "D" with indices [a, b] gives "Da,b".
	 */
	@Override
	public void editValue(DefaultDatabaseModel parent, DatabaseEntry value) {
		this.mode = Mode.EDIT;

		this.editedObject = value;

		StringBuilder title = new StringBuilder();
		title.append(value.getInstance().getDefinition());

		for (int i = 0; i < value.getIndices().size(); i++) {
			Object index = value.getIndex(i);

			if (index != null) {
				title.append(index);
				if (i < value.getIndices().size() - 1) {
					title.append(",");
				}
			}
		}

		setTitle(title.toString());

		try {
			// readValues runs before showDialog so the dialog opens filled; if loading fails, the
			// error is shown and the dialog is never opened.
			readValues();

			showDialog();
		} catch (DatabaseException e) {
			Dialogs.exception(e);
		}
	}

	/**
	 * With a null entry, the comment, reference and attachment lists stay empty. LOCKED disables
	 * all editing, OPEN enables all of it, and any other permission leaves only the entry comments
	 * and the value comments editable.
	 */
	private void readValues() throws DatabaseException {
		tableModel.readValues(DefaultDatabaseModel.getModel(), editedObject);

		List<DatabaseReference> dbRefs = new ArrayList<>();
		List<DatabaseAttachment> dbAttachments = new ArrayList<>();

		List<DatabaseComment> dbComments = new ArrayList<>();

		if (editedObject != null) {
			dbComments = DefaultDatabaseModel.getModel().getComments(editedObject.getCommentIds());

			dbRefs = DefaultDatabaseModel.getModel().getReferences(editedObject.getReferenceIds());
			dbAttachments = DefaultDatabaseModel.getModel().getAttachments(editedObject.getAttachmentIds());
		}

		commentsP.getCommentModel().setDatabaseModel(DefaultDatabaseModel.getModel());
		commentsP.getCommentModel().init(dbComments);

		referencesP.readValues(DefaultDatabaseModel.getModel(), dbRefs);
		attachmentsP.readValues(DefaultDatabaseModel.getModel(), dbAttachments);

		EEditPermission permission = DefaultDatabaseModel.getModel().getPermissions(editedObject);

		commentsP.getCommentModel().setEditable(permission != EEditPermission.LOCKED);
		referencesP.setEditable(permission == EEditPermission.OPEN);
		attachmentsP.setEditable(permission == EEditPermission.OPEN);

		commentEditor.setEditable(permission != EEditPermission.LOCKED);
		distributionEditor.setEditable(permission == EEditPermission.OPEN);
		collectionEditor.setEditable(permission == EEditPermission.OPEN);
	}

	@Override
	public void createValue(DefaultDatabaseModel parent, DatabaseEntry value) {

	}

	/**
	 * Rows are keyed by name: row 0 is the VALUE label, row 1 the DISTRIBUTION label, and the rest
	 * are value type names. Column 0 shows the name, while columns 1 and 2 look up the values and
	 * comments maps by that name.
	 */
	private static class DatabaseEntryTableModel extends AbstractTableModel {
		private static String VALUE = Labels.VALUE;
		private static String DISTRIBUTION = Labels.DISTRIBUTION;

		// 1. Value
		// 2. Distribution
		// 3+. Values

		private Map<String, Object> values;
		private Map<String, List<DatabaseComment>> comments;
		private List<String> valueTypes;

		private IDatabaseModel model;

		private EEditPermission permission;

		@Override
		public int getRowCount() {
			// Until readValues has run there are no rows, so the table is empty.
			return valueTypes != null ? valueTypes.size() : 0;
		}

		/**
		 * Relies on readValues always placing the distribution at row 1.
		 */
		public IDistribution getDistribution() {
			return (IDistribution) getValueAt(1, 1);
		}

		@Override
		public int getColumnCount() {
			return 3; // name,value,comments
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			String type = valueTypes.get(rowIndex);

			switch (columnIndex) {
			case 0:
				return type;
			case 1:
				return values.get(type);
			case 2:
				return comments.get(type);
			}

			return null;
		}

		/**
		 * Depends on the row only; the column is ignored. Row 0 is Double and row 1 is
		 * IDistribution; any other row takes its value type's class, or null when the name matches
		 * no type.
		 */
		public Class<?> getClassAt(int row, int column) {
			if (row == 0) {
				return Double.class;
			}

			if (row == 1) {
				return IDistribution.class;
			}

			String type = valueTypes.get(row);
			DatabaseValueType valueType = model.getValueType(type);
			if (valueType != null) {
				return valueType.getType();
			}
			return null;
		}

		/**
		 * Only column 1 can be edited in place, only under OPEN permission, and only for numbers
		 * and strings. Distributions and collections are edited in the side editors instead.
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			// Legal to edit?
			if (permission != EEditPermission.OPEN) {
				return false;
			}

			// Is it interesting to edit?
			if (col == 1) {
				Class<?> clazz = getClassAt(row, col);
				if (clazz != null) {
					return Number.class.isAssignableFrom(clazz) || clazz == String.class;
				}
			}

			return false;
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return Labels.TYPE;
			case 1:
				return Labels.VALUE;
			case 2:
				return Labels.COMMENTS;
			}

			return null;
		}

		/**
		 * The permission is read from DefaultDatabaseModel rather than the model passed in. The
		 * type named TYPE_VALUE is removed from the list and replaced by the VALUE label at the
		 * front, with DISTRIBUTION inserted at index 1.
		 */
		public void readValues(IDatabaseModel model, DatabaseEntry entry) throws DatabaseException {
			this.permission = DefaultDatabaseModel.getModel().getPermissions(entry);

			this.model = model;

			this.valueTypes = DomainUtil.getNames(model.getValueTypes());
			this.valueTypes.remove(DatabaseValueType.TYPE_VALUE.getName());
			this.valueTypes.add(0, VALUE);
			this.valueTypes.add(1, DISTRIBUTION);

			this.values = new HashMap<>();
			this.comments = new HashMap<>();

			for (String name : valueTypes) {
				// Distribution has no type
				if (DISTRIBUTION.equals(name)) {
					// The distribution row gets no comments entry, so column 2 returns null for
					// it.
					IDistribution d = model.createDistribution(entry);
					values.put(name, d);
				} else {
					DatabaseValueType type = model.getValueType(name);
					DatabaseValue value = entry.getValue(type);

					values.put(name, value != null ? value.getValue() : null);

					// A missing value leaves both the value and its comments as null, so the
					// comments renderer shows nothing.
					List<DatabaseComment> c = value != null ? model.getComments(value.getCommentIds()) : null;

					comments.put(name, c);
				}
			}

			fireTableDataChanged();
		}

		@Override
		@SuppressWarnings("unchecked")
		public void setValueAt(Object value, int row, int col) {
			if (col == 1) {
				String name = valueTypes.get(row);
				DatabaseValueType type = model.getValueType(name);

				// Do a number conversion if needed
				if (type != null && value != null && value.getClass() != type.getType()) {
					if (type.getType() == Double.class) {
						value = new Double(value.toString());
					} else if (type.getType() == Integer.class) {
						value = new Integer(value.toString());
					} else if (type.getType() == Long.class) {
						value = new Long(value.toString());
					}
				}

				values.put(name, value);
			} else if (col == 2) {
				// 1. Get value type name
				String name = valueTypes.get(row);
				comments.put(name, (List<DatabaseComment>) value);
			}

			// Firing the cell update lets renderers and table listeners pick up changes made by
			// the side editors as well as direct edits.
			fireTableCellUpdated(row, col);
		}
	}

	/**
	 * Column 1 opens the distribution or collection editor when the row holds that type, and
	 * column 2 always opens the comment editor. Anything else, including no selection, leaves the
	 * table shown alone.
	 */
	public void updateEditor() {
		int row = GUIUtil.getSelectedRow(table);
		int col = GUIUtil.getSelectedColumn(table);

		// Release old editor
		if (currentEditor != null) {
			currentEditor.release();
			currentEditor = null;
		}

		String editor = null;

		if (row > -1 && col > -1) {
			// Param column
			if (col == 1) {
				Class<?> type = tableModel.getClassAt(row, 0);

				if (type == IDistribution.class) {
					editor = EDITOR_DISTRIBUTION;

					distributionEditor.bind(tableModel, row, col);
					currentEditor = distributionEditor;
				} else if (type == DatabaseCollection.class) {
					editor = EDITOR_COLLECTION;

					collectionEditor.bind(tableModel, row, col);
					currentEditor = collectionEditor;
				}
			} // Comments column
			else if (col == 2) {
				editor = EDITOR_COMMENT;

				commentEditor.bind(tableModel, row, col);
				currentEditor = commentEditor;
			}
		}

		if (editor == null) {
			// Checking the panel's single child first makes the swap happen only once, however
			// often the selection changes.
			if (tableAndEditorP.getComponent(0) == splitPane) {
				tableAndEditorP.remove(splitPane);
				tableAndEditorP.add(tableP);
			}
		} else {
			// Change view
			if (tableAndEditorP.getComponent(0) == tableP) {
				tableAndEditorP.remove(tableP);
				tableAndEditorP.add(splitPane);

				// The table becomes the top half of the vertical split, and the side editor goes
				// below it.
				splitPane.setLeftComponent(tableP);
			}

			// Remember divide location if there's an editor
			if (splitPane.getRightComponent() != null) {
				// Old editor still here
				dividerLocation = splitPane.getDividerLocation();
			} else {
				if (dividerLocation == 0) {
					//Dirty way to divide components
					dividerLocation = tableAndEditorP.getHeight() - 200;
				}
			}

			// currentEditor is non-null here, because editor is only set together with it.
			splitPane.setRightComponent(currentEditor.getView());
			splitPane.setDividerLocation(dividerLocation);
			splitPane.revalidate();
		}

		tableAndEditorP.revalidate();
		tableAndEditorP.repaint();
	}

	/**
	 * Shows a chart above a field view, both over one DistributionModel. bind loads the cell's
	 * distribution into that model, and each property change writes the model's distribution back
	 * into the table cell.
	 */
	private static class DistributionEditor extends AbstractPanel {
		DistributionFieldView distributionV;
		DistributionChartView chartV;
		DistributionModel distributionModel;

		PropertyChangeListener tableUpdateHandler;

		@Override
		protected JComponent createView() {
			FormLayout layout = new FormLayout("0dlu:grow", "100dlu:grow,pref");
			CellConstraints cc = new CellConstraints();

			PanelBuilder builder = new PanelBuilder(layout);

			builder.add(chartV.getView(), cc.xy(1, 1, "fill, fill"));
			builder.add(distributionV.getView(), cc.xy(1, 2, "fill, top"));

			return builder.getPanel();
		}

		public void setEditable(boolean b) {
			distributionModel.setEditable(b);
		}

		@Override
		protected void createComponents() {
			this.distributionModel = new DistributionModel();
			this.distributionV = new DistributionFieldView(distributionModel);
			this.chartV = new DistributionChartView(distributionModel);
		}

		public void bind(DatabaseEntryTableModel tableModel, int row, int col) {
			IDistribution d = (IDistribution) tableModel.getValueAt(row, col);
			this.distributionModel.setDistribution(d);

			// Save upcoming changes until released
			if (tableUpdateHandler == null) {
				tableUpdateHandler = evt -> tableModel.setValueAt(distributionModel.getDistribution(), row, col);
			}

			distributionModel.addPropertyChangeListener(tableUpdateHandler);
		}

		public void release() {
			distributionModel.removePropertyChangeListener(tableUpdateHandler);
		}
	}

	/**
	 * Edits a collection as a table of x/y points with a cyclic flag and an interpolation type. A
	 * null cell starts with empty lists, not cyclic, using end values for interpolation.
	 */
	private static class CollectionEditor extends AbstractPanel {
		private JCheckBox cyclicCB;
		private JComboBox<DatabaseInterpolationType> interpolationCB;

		private TimeSeriesModel timeSeriesModel;
		private JXTable timeSeriesT;

		private ChangeHandler handler;

		@Override
		protected JComponent createView() {
			FormLayout layout = new FormLayout("0dlu:grow, 3dlu, max(pref;50dlu), 3dlu, 100dlu", "pref,3dlu,pref,0dlu:grow");
			CellConstraints cc = new CellConstraints();

			PanelBuilder builder = new PanelBuilder(layout);

			builder.add(ComponentFactory.createScrollPane(timeSeriesT), cc.xywh(1, 1, 1, 4, "fill, fill"));

			builder.addLabel(Labels.CYCLIC, cc.xy(3, 1));
			builder.add(cyclicCB, cc.xy(5, 1));

			builder.addLabel(Labels.INTERPOLATION, cc.xy(3, 3));
			builder.add(interpolationCB, cc.xy(5, 3));

			return builder.getPanel();
		}

		public void setEditable(boolean b) {
			timeSeriesT.setEditable(b);
		}

		public void bind(DatabaseEntryTableModel tableModel, int row, int col) {
			DatabaseCollection collection = (DatabaseCollection) tableModel.getValueAt(row, col);

			if (collection != null) {
				timeSeriesModel.init(collection.getXValues(), collection.getYValues());
				cyclicCB.setSelected(collection.isCyclic());
				interpolationCB.setSelectedItem(collection.getInterpolationType());
			} else {
				timeSeriesModel.init(new ArrayList<>(), new ArrayList<>());
				cyclicCB.setSelected(false);
				interpolationCB.setSelectedItem(DatabaseInterpolationType.INTERPOLATION_USE_END_VALUES);
			}

			// Save upcoming changes until released
			handler = () -> {
				DatabaseCollection old = (DatabaseCollection) tableModel.getValueAt(row, col);
				// Each edit builds a new unsaved collection (id -1) from the edited x and y values:
				// a changed collection keeping its stored id would equal the stored one, and
				// updateEntry would skip it.
				DatabaseCollection c = new DatabaseCollection(-1, timeSeriesModel.getX(), timeSeriesModel.getY(),
						old != null ? old.getCollectionType() : DatabaseCollectionType.MAP, null, false,
						old != null ? old.getKeyPattern() : null);

				c.setCyclic(cyclicCB.isSelected());
				c.setInterpolationType((DatabaseInterpolationType) interpolationCB.getSelectedItem());

				tableModel.setValueAt(c, row, col);
			};

			timeSeriesModel.addTableModelListener(handler);
			cyclicCB.addActionListener(handler);
			interpolationCB.addActionListener(handler);
		}

		@Override
		public void release() {
			// Removes the handler from the latest bind; updateEditor calls this before binding
			// another cell.
			timeSeriesModel.removeTableModelListener(handler);
			cyclicCB.removeActionListener(handler);
			interpolationCB.removeActionListener(handler);
		}

		@Override
		public void createComponents() {
			this.cyclicCB = ComponentFactory.createCheckBox();
			this.interpolationCB = ComponentFactory.createComboBox(DatabaseInterpolationType.values());

			this.timeSeriesModel = new TimeSeriesModel();
			this.timeSeriesT = ComponentFactory.createTable(timeSeriesModel);
		}
	}

	/**
	 * Edits a single value's comment list. Each change to the panel's list model copies the
	 * comments into the table's comment cell.
	 */
	private static class CommentEditor extends AbstractPanel {
		private DatabaseCommentPanel commentP;

		private ChangeHandler handler;

		@Override
		protected JComponent createView() {
			return commentP.getView();
		}

		@SuppressWarnings("unchecked")
		public void bind(DatabaseEntryTableModel tableModel, int row, int col) {
			List<DatabaseComment> comments = (List<DatabaseComment>) tableModel.getValueAt(row, col);

			commentP.getCommentModel().init(comments);
			commentP.getCommentModel().setDatabaseModel(DefaultDatabaseModel.getModel());

			// Save upcoming changes until released
			handler = () -> {
				// A copy is stored so the table cell does not share the panel's live list, which
				// the next bind reinitialises.
				List<DatabaseComment> c = new ArrayList<>(commentP.getCommentModel().getComments());

				tableModel.setValueAt(c, row, col);
			};

			commentP.getCommentModel().getListModel().addListDataListener(handler);
		}

		public void setEditable(boolean editable) {
			commentP.getCommentModel().setEditable(editable);
		}

		@Override
		public void release() {
			commentP.getCommentModel().getListModel().removeListDataListener(handler);
		}

		@Override
		public void createComponents() {
			this.commentP = new DatabaseCommentPanel();
		}

	}

	/**
	 * Gets its display properties from ActionRepository under "EditValueCommentsAction";
	 * createActions puts it into the dialog's action map.
	 */
	public class EditValueCommentsAction extends AbstractAction {
		private EditCommentsDialog dialog;

		public EditValueCommentsAction() {
			ActionRepository.decorate(this, "EditValueCommentsAction");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
		}
	}

	/**
	 * Decorated through ActionRepository in the same way, under "EditValueReferencesAction".
	 */
	public class EditValueReferencesAction extends AbstractAction {
		public EditValueReferencesAction() {
			ActionRepository.decorate(this, "EditValueReferencesAction");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
		}
	}

	/**
	 * Decorated through ActionRepository in the same way, under "EditValueAttachmentsAction".
	 */
	public class EditValueAttachmentsAction extends AbstractAction {
		public EditValueAttachmentsAction() {
			ActionRepository.decorate(this, "EditValueAttachmentsAction");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
		}
	}
}

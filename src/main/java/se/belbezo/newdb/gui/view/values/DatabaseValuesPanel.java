/*
 * Shows a database model's entry search results in a table. The user can open the selected entry
 * in an editor and can hide empty or default rows. setDatabaseModel takes the table model from the
 * database model and moves the searching listener to it. That listener runs a timer that animates
 * a busy painter in the first column while a search runs. Toolbar toggles set flags that
 * updateFilters turns into one combined row filter, and selection changes re-enable the edit
 * action through validateActions.
 */
package se.belbezo.newdb.gui.view.values;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.PainterHighlighter;
import org.jdesktop.swingx.painter.BusyPainter;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.ITableTooltipGenerator;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.BelbezoTable;
import se.belbezo.facilialib.gui.util.AbstractStateAction;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.components.ListRenderer;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseValuesPanel extends AbstractPanel {

	/**
	 * Action map keys shared by createActions, createToolBar and validateActions.
	 */
	private static final String ACTION_EDIT_VALUE = "edit-value";
	private static final String ACTION_HIDE_EMPTY_ROWS = "hide-empty-rows";
	private static final String ACTION_HIDE_DEFAULT_ROWS = "hide-default-rows";
	
	private BelbezoTable valuesT;
	private EntrySearchTableModel valuesTableModel;
	private BusyPainter painter;
	private Timer searchNotificationTimer;
	private IDatabaseModel databaseModel;
	private PuckoCellRenderer2 cellRenderer;
	
	/**
	 * Set by the toolbar toggle actions and read only by updateFilters to rebuild the row filter.
	 */
	private boolean hideDefaultRows = false;
	private boolean hideEmptyRows = false;
	
	// Kept as a single instance so it can be removed from the table model again
	private final PropertyChangeListener searchingListener = evt -> updateSearchNotification();
	
	/**
	 * setDatabaseModel uses cellRenderer and valuesT, so those components must already exist when
	 * it runs here.
	 */
	public DatabaseValuesPanel(IDatabaseModel databaseModel) {
		setDatabaseModel(databaseModel);
	}
	
	@Override
	protected void createActions() {
		getActionMap().put(ACTION_EDIT_VALUE, new EditValueAction());
		getActionMap().put(ACTION_HIDE_EMPTY_ROWS, new HideEmptyRowsAction());
		getActionMap().put(ACTION_HIDE_DEFAULT_ROWS, new HideDefaultRowsAction());
		
		super.createActions();
	}
	
	@Override
	protected void createComponents() {
		valuesT = ComponentFactory.createTable();
		valuesT.setHorizontalScrollEnabled(true);
		valuesT.setTooltipGenerator(new ValueTooltipGenerator());
	
		valuesT.setDefaultRenderer(List.class, new ListRenderer());
		
		// Single selection lets canEdit and editValue work on exactly one row.
		valuesT.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		valuesT.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Waits until the selection settles, so actions are validated once per change
				// instead of on every drag step.
				if (!e.getValueIsAdjusting()) {
					validateActions();
				}
			}
		});
		
		cellRenderer = new PuckoCellRenderer2();
		valuesT.setDefaultRenderer(PuckoRef.class, cellRenderer);
		valuesT.addHighlighter(new ValueCommentHighlighter());
		
		valuesT.setDefaultRenderer(DatabaseCollection.class, new CollectionCellRenderer());
		
		valuesT.addHighlighter(new DefaultHighlighter());
		
		// A left double click does the same as the edit action.
		valuesT.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					editValue();
				}
			}
		});
		
		// The constructor sets both the initial and the repeat delay to 0, and setDelay below
		// changes only the repeat delay. The first tick therefore fires as soon as the timer
		// starts, and later ticks every 500 ms, each moving the busy painter one frame on.
		searchNotificationTimer = new Timer(0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				painter.setFrame(painter.getFrame() + 1);
				// Repaints only a strip as wide as the first view column, where the busy painter
				// is drawn.
				valuesT.repaint(0, 0, valuesT.getColumn(0).getWidth(), valuesT.getHeight());
			}
		});
		searchNotificationTimer.setDelay(500);
		
		painter = new BusyPainter(15);
		HighlightPredicate predicate = new HighlightPredicate() {
			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter) {
				// Only model column 0 gets the painter, and only for rows whose entry is not yet
				// set while a search runs. View indices are converted because sorting and
				// filtering change row order.
				int col = adapter.convertColumnIndexToModel(adapter.column);
				if (col == 0) {
					int row = adapter.convertRowIndexToModel(adapter.row);
					return valuesTableModel.isSearching() && !valuesTableModel.isEntrySet(row);
				} 
				return false;
			}
		};
		valuesT.addHighlighter(new PainterHighlighter(predicate, painter));
	
		valuesT.setPreferredScrollableViewportSize(new Dimension(200, 200));
	}
	
	private void setHideEmptyRows(boolean hide) {
		this.hideEmptyRows = hide;
		
		updateFilters();
	}
	
	private void setHideDefaultRows(boolean hide) {
		this.hideDefaultRows = hide;
		
		updateFilters();
	}
	
	/**
	 * Rebuilds the row filter from both flags on every toggle, so the table always matches the
	 * current pair of settings.
	 */
	private void updateFilters() {
		List filters = new ArrayList();
		if (hideEmptyRows) {
			filters.add(new HideEmptyRowFilter());
		}
		if (hideDefaultRows) {
			filters.add(new HideDefaultRowsFilter());
		}
		// With both flags set, a row must pass both filters. With neither set, null removes row
		// filtering altogether.
		valuesT.setRowFilter(filters.size() > 0 ? RowFilter.andFilter(filters) : null);
	}
	
	@Override
	protected JPanel createView() {
		JPanel view = ComponentFactory.createPanel(new BorderLayout());
		view.add(ComponentFactory.createScrollPane(valuesT), BorderLayout.CENTER);
		return view;
	}
	
	protected JToolBar createToolBar() {
		JToolBar toolBar = ComponentFactory.createToolBar();
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_EDIT_VALUE), BelbezoLibMessages.getString("DatabaseValuesPanel.EditSelectedValueButton")));
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_HIDE_EMPTY_ROWS), BelbezoLibMessages.getString("DatabaseValuesPanel.HideEmptyRowsButton")));
		toolBar.add(ComponentFactory.createToolBarButton(getActionMap().get(ACTION_HIDE_DEFAULT_ROWS), BelbezoLibMessages.getString("DatabaseValuesPanel.HideDefaultRowsButton")));
		
		return toolBar;
	}
	
	public void validateActions() {
		Action editAction = getActionMap().get(ACTION_EDIT_VALUE);
		if (editAction != null) {
			editAction.setEnabled(canEdit());
		}
	}
	
	/**
	 * True whenever some row is selected, since -1 means no selection.
	 */
	private boolean canEdit() {
		return valuesT.getSelectedRow() != -1;
	}
	
	/**
	 * Opens the editor for the selected row's entry, first creating the entry if none exists and
	 * the instance may be edited; otherwise it shows an error. After the editor call, the table
	 * model is re-initialised with the instance to show the result. Database failures show an
	 * exception dialog.
	 */
	protected void editValue() {
		if (canEdit()) {
			// The selected index is a view index, so it is converted before the model is queried.
			int row = valuesT.convertRowIndexToModel(valuesT.getSelectedRow());
			
			DatabaseInstance instance = this.valuesTableModel.getDatabaseInstance();
			
			DatabaseIndex[] indices = valuesTableModel.getIndicesAt(row);
			try {
				DatabaseEntry entry = databaseModel.getEntry(instance, indices);
				if (entry == null) {
					if (!DatabaseUtil.canEditInstance(databaseModel, instance)) {
						Dialogs.error(BelbezoLibMessages.getString("DatabaseValuesPanel.OnlyDraftCanBeEditedErrorMessage"));
					} else {
						entry = databaseModel.createEntryFor(instance, indices);
					}
				}
				
				if (entry != null) {
					Workbench.getEditorManager().editValue(null, entry);
				
					// Reloads the instance's rows so the table reflects the edit or the newly
					// created entry.
					valuesTableModel.init(instance);
				}
			} catch (DatabaseException e) {
				Dialogs.exception(e);
			}
		}
	}
	
	/**
	 * Selecting the toggle hides empty rows and unselecting shows them again; each change goes
	 * through updateFilters.
	 */
	public class HideEmptyRowsAction extends AbstractStateAction {
		public HideEmptyRowsAction() {
			super("HideEmptyRowsAction");
		}
		public void actionSelected(ItemEvent e) {
			setHideEmptyRows(true);
		}
		public void actionUnselected(ItemEvent e) {
			setHideEmptyRows(false);
		}
	}
	
	public class HideDefaultRowsAction extends AbstractStateAction {
		public HideDefaultRowsAction() {
			super("HideDefaultRowsAction");
		}
		public void actionSelected(ItemEvent e) {
			setHideDefaultRows(true);
		}
		public void actionUnselected(ItemEvent e) {
			setHideDefaultRows(false);
		}
		
	}
	
	/**
	 * Starts disabled; validateActions enables it once a row is selected.
	 */
	public class EditValueAction extends AbstractAction {
		
		public EditValueAction() {
			ActionRepository.decorate(this, "EditAction");
			putValue(NAME, Labels.dottify(Labels.EDIT));
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent e) {
			editValue();
		}
	}
	
	/**
	 * Keeps a row only if its entry exists and has at least one value or a distribution; rows with
	 * no entry are always hidden.
	 */
	public class HideEmptyRowFilter extends RowFilter {
		@Override
		public boolean include(RowFilter.Entry entry) {
			// The identifier is cast to the model row index, which is why it can index
			// valuesTableModel directly.
			int row = (Integer) entry.getIdentifier();
			EntrySearchTableModel.Row r = valuesTableModel.getEntry(row);
			if (r == null || r.getEntry() == null) {
				return false;
			}
			
			DatabaseEntry e = r.getEntry();
			
			boolean hasValues = e.getValues().values().size() > 0;
			boolean hasDistribution = e.getDistribution() != null;
			
			return (hasValues || hasDistribution);
		}
	}
	
	/**
	 * Hides rows with no entry and rows whose entry has any null index.
	 */
	public class HideDefaultRowsFilter extends RowFilter {

		@Override
		public boolean include(RowFilter.Entry entry) {
			// A table of zero or one row is never filtered, so a lone row stays visible even if it
			// has a null index.
			if (valuesTableModel.getRowCount() <= 1) {
				return true;
			}
			
			int row = (Integer) entry.getIdentifier();
			EntrySearchTableModel.Row r = valuesTableModel.getEntry(row);
			if (r == null || r.getEntry() == null) {
				return false;
			}
			
			DatabaseEntry e = r.getEntry();
			
			for (Object o : e.getIndices()) {
				if (o == null) {
					return false;
				}
			}
			return true;
		}
		
	}
	
	/**
	 * Builds HTML tooltips: formatted comments or references for those columns, the value plus its
	 * comments for value-type columns, and plain text otherwise.
	 */
	public class ValueTooltipGenerator implements ITableTooltipGenerator {

		public String getTooltipText(int row, int col) {
			if (row != -1 && col != -1) {
				// Rows without an entry get no tooltip.
				DatabaseEntry entry = valuesTableModel.getEntry(row).getEntry();
				if (entry == null) {
					return null; 
				}
				
				// If reading comments or references fails, the trace is printed and the tooltip is
				// an empty HTML body. Without a database model these branches fall through to a
				// null tooltip.
				if (valuesTableModel.isComments(col)) {
					if (DatabaseValuesPanel.this.databaseModel != null) {
						StringBuilder buffer = new StringBuilder("<HTML>");
						try {
							List<DatabaseComment> comments = DatabaseValuesPanel.this.databaseModel.getComments(entry.getCommentIds());
							if (!CollectionUtil.isEmpty(comments)) {
								buffer.append(DatabaseUtil.getFormattedCommentText(comments));
							}
						} catch (DatabaseException e) {
							e.printStackTrace();
						}
						buffer.append("</HTML>");
						return buffer.toString();
					}
				} else if (valuesTableModel.isReferences(col)) {
					if (DatabaseValuesPanel.this.databaseModel != null) {
						StringBuilder buffer = new StringBuilder("<HTML>");
						try {
							List<DatabaseReference> references = DatabaseValuesPanel.this.databaseModel.getReferences(entry.getReferenceIds());
							if (!CollectionUtil.isEmpty(references)) {
								buffer.append(DatabaseUtil.getFormattedReferenceText(references));
							}
						} catch (DatabaseException e) {
							e.printStackTrace();
						}
						buffer.append("</HTML>");
						return buffer.toString();
					}
				} else if (entry != null && valuesTableModel.getValueType(col) != null) {
					DatabaseValueType type = valuesTableModel.getValueType(col);
					DatabaseValue value = entry.getValue(type);
					if (value != null) {
						StringBuilder buffer = new StringBuilder("<HTML>");
						
						if (value.getValue() instanceof DatabaseCollection) {
							DatabaseCollection data = (DatabaseCollection)value.getValue();
							List<Double> x = data.getXValues();
							List<Double> y = data.getYValues();
							
							buffer.append("<table>");
							if (data.isCyclic()) {
								buffer.append("<tr><th>Cyclic</th><td>Yes</td></tr>");
							}
							if (data.getInterpolationType() != null) {
								buffer.append("<tr><th>Interpolation</th><td>").append(data.getInterpolationType()).append("</td></tr>");
							}
							
							// A collection with Y values is shown as an X/Y table; otherwise only
							// the X values are listed, each in one spanning cell.
							boolean xy = !CollectionUtil.isEmpty(y);
							if (xy) {
								buffer.append("<tr>");
								buffer.append("<th>X</th>");
								buffer.append("<th>Y</th>");
								buffer.append("</tr>");
								
								
								// At most 20 rows are written. With 25 X values, rows 0 to 19
								// appear, followed by one ellipsis row. Missing or null Y values
								// leave their cell blank.
								for (int i = 0; i < Math.min(20, x.size()); i++) {
									buffer.append("<tr>");
									buffer.append("<td>").append(x.get(i)).append("</td>");
									buffer.append("<td>");
									if (i < y.size() && y.get(i) != null) {
										buffer.append(y.get(i));
									}
									buffer.append("</td>");
									buffer.append("</tr>");
								}
								if (x.size() > 20) {
									buffer.append("<tr><td>...</td><td>...</td></tr>");
								}
								
							} else {
								
								buffer.append("<tr>");
								buffer.append("<th colspan=\"2\"></th>");
								buffer.append("</tr>");
								
								
								for (int i = 0; i < Math.min(20, x.size()); i++) {
									buffer.append("<tr>");
									buffer.append("<td colspan=\"2\">").append(x.get(i)).append("</td>");
									buffer.append("</tr>");
								}
								if (x.size() > 20) {
									buffer.append("<tr><td colspan=\"2\">...</td></tr>");
								}
								
							}
							
							buffer.append("</table>");
							
						} else { 						
							buffer.append("<b>").append(value.getValue()).append("</b>");
						}
						
						// Value comments follow after blank lines. A read failure appends a notice
						// and logs it, so the value part of the tooltip is still shown.
						if (DatabaseValuesPanel.this.databaseModel != null) {
							try {
								List<DatabaseComment> comments = DatabaseValuesPanel.this.databaseModel.getComments(value.getCommentIds());
								if (!CollectionUtil.isEmpty(comments)) {
									buffer.append("<br></br><br></br>");
									buffer.append(DatabaseUtil.getFormattedCommentText(comments));
								}
							} catch (DatabaseException e) {
								buffer.append("Could not read comments from database.");
								Resources.log("Could not read comments from database.", e);
							}
						}
						buffer.append("</HTML>");
						return buffer.toString();
					}
				} else {
					// Columns of no known kind show the cell value's text, or no tooltip when the
					// value is null.
					Object value = valuesTableModel.getValueAt(row, col);
					if (value != null) {
						return value.toString();
					}
				}
			}
			return null;
		}
	};
	
	/**
	 * Called through the searching listener. It runs the painter timer while the table model
	 * searches; when the search ends it stops the timer and repaints the whole table so no painter
	 * frame is left behind.
	 */
	public void updateSearchNotification() {
		if (valuesTableModel != null) {
			if (valuesTableModel.isSearching()) {
				searchNotificationTimer.start();
			} else {
				searchNotificationTimer.stop();
				valuesT.repaint();
			}
		}
	}
	
	public IDatabaseModel getDatabaseModel() {
		return databaseModel;
	}
	
	/**
	 * Removes the searching listener from the current table model before switching, so the old
	 * model no longer drives this panel's timer. A null model clears the renderer's model and
	 * shows an empty DefaultTableModel.
	 */
	public void setDatabaseModel(IDatabaseModel databaseModel) {
		if (this.databaseModel != null) {
			valuesTableModel.removePropertyChangeListener("searching", searchingListener);
		}
		this.databaseModel = databaseModel;
		
		if (databaseModel != null) {
			cellRenderer.setDatabaseModel(databaseModel);
			valuesTableModel = databaseModel.getEntrySearchResults();
			valuesT.setModel(valuesTableModel);
			
			valuesTableModel.addPropertyChangeListener("searching", searchingListener);
		} else {
			cellRenderer.setDatabaseModel(null);
			valuesTableModel = null;
			valuesT.setModel(new DefaultTableModel());
		}
	}
	
	@Override
	public void release() {
		// Detaches from the database model through the same path as setting it to null.
		setDatabaseModel(null);
	}
	
	/**
	 * Starts an entry search for the instance; results reach the table through the search results
	 * model and its searching property.
	 */
	public void setSelectedInstance(DatabaseInstance instance) {
		if (databaseModel != null) {
			databaseModel.getEntrySearchResults().searchEntries(instance);
		}
	}
	
	public BelbezoTable getTable() {
		return valuesT;
	}
	
	/**
	 * Null while no database model is set.
	 */
	public EntrySearchTableModel getTableModel() {
		return valuesTableModel;
	}
}

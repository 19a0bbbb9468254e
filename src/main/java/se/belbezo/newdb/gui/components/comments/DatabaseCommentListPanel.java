/*
 * Shows the comments as a vertically scrolling JXList whose cells are drawn by one shared renderer
 * panel. Each cell has a header with the author's role icon, name and short date, icon-only edit
 * and delete buttons, and the comment text rendered as HTML. The renderer only paints, so buttons
 * and links inside a cell get no real mouse input. A mouse listener on the list works around this:
 * it turns each left press into a row index and a point relative to that cell. It hands both to
 * the renderer, which re-renders that row, hit-tests the buttons and the text, and clicks the
 * button or opens the link under the point. Edit and delete then call the model with the row of
 * the last press.
 */
package se.belbezo.newdb.gui.components.comments;

import com.jidesoft.swing.TitledSeparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.renderer.PainterAware;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;

public class DatabaseCommentListPanel extends AbstractPanel {

	JXList list;

	private static final Object ACTION_RESOLVE_COMMENT = "resolve-comment";
	private static final Object ACTION_EDIT_COMMENT = "edit-comment";
	private static final Object ACTION_DELETE_COMMENT = "delete-comment";

	public DatabaseCommentListPanel(DatabaseCommentModel model) {
		super(model);
	}

	@Override
	public DatabaseCommentModel getModel() {
		return (DatabaseCommentModel) super.getModel();
	}

	public void setModel(DatabaseCommentModel commentModel) {
		// The list is switched to the new model's list model before the panel's own model
		// reference changes.
		list.setModel(commentModel.getListModel());
		super.setModel(commentModel);
	}

	@Override
	protected JComponent createView() {
		// With no horizontal scrollbar, and the list tracking the viewport width, comment text has
		// to wrap to the visible width.
		JScrollPane pane = new JScrollPane(
				list,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		return pane;
	}

	@Override
	protected void createComponents() {
		DatabaseCommentModel commentModel = getModel();
		list = new JXList(commentModel.getListModel()) {
			
			@Override
			public boolean getScrollableTracksViewportWidth() {
				// Makes the list as wide as the viewport, so the width the renderer reads from the
				// list is the width that is actually visible.
				return true;
			}
		};
		final CommentCellRenderer renderer = new CommentCellRenderer();
		list.setCellRenderer(renderer);
		ComponentListener l = new ComponentAdapter() {
			
			@Override
			public void componentResized(ComponentEvent e) {
				// Cell heights depend on the list width, because the renderer wraps text at that
				// many pixels; the cached heights are dropped so rows are measured again after a
				// resize.
				list.invalidateCellSizeCache();
			}
		};
		list.addComponentListener(l);
		MouseInputListener ml = new MouseInputAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (SwingUtilities.isLeftMouseButton(me)) {
				
					// locationToIndex gives -1 only for an empty list; otherwise it returns the
					// nearest row, even for a press below the last row.
					int index = list.locationToIndex(me.getPoint());
					Point locationInCell = null;
					if (index != -1) {
						Rectangle bounds = list.getCellBounds(index, index);
						Point l = bounds.getLocation();
						// Subtracting the cell's top-left corner makes the point relative to the
						// renderer panel, which is laid out as if it stood at the origin of the
						// cell; a press at (120, 260) in a cell starting at (0, 240) becomes (120,
						// 20).
						locationInCell = new Point(me.getX() - l.x, me.getY() - l.y);
						renderer.notifyMousePressed(index, locationInCell);
					}
				}
			}
		};
		list.addMouseListener(ml);
	}
	
	/**
	 * A rubber-stamp renderer: a single panel is refilled for every row and then painted. Its
	 * mouseIndex and mouseLocation fields remember the last press, which the edit and delete
	 * actions and the button arming read later.
	 */
	public class CommentCellRenderer extends AbstractPanel implements
			ListCellRenderer, PainterAware {

		private Painter painter;
		private JEditorPane textTA;
		private final Border noFocusBorder = UIManager.getBorder("List.noFocusBorder");
		private final Border selectedFocusBorder = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
		private final Border focusBorder= UIManager.getBorder("List.focusCellHighlightBorder");
		private JLabel headerL;
		private boolean added;
		private MouseEvent currentEvent;
		private AbstractButton editB;
		private AbstractButton removeB;
		private int mouseIndex;
		private Point mouseLocation;

		public void notifyMousePressed(int index, Point location) {
			mouseIndex = index;
			mouseLocation = location;
			// Re-rendering the pressed row as selected and focused loads that row's text and the
			// edit and delete enabled state into the shared panel before any hit test uses them.
			Object value = list.getModel().getElementAt(index);
			getListCellRendererComponent(list, value, index, true, true);
			checkPressed(editB);
			checkPressed(removeB);
			checkLinkPressed(textTA);
		}

		private void checkPressed(AbstractButton button) {
			// Finds the button's origin in the renderer view's coordinates and shifts the press
			// point by it; a button at (300, 2) and a press at (305, 8) give the local point (5,
			// 6), which the button contains.
			Point pos = SwingUtilities.convertPoint(button, new Point(0, 0), getView());
			Point local = new Point(mouseLocation.x - pos.x, mouseLocation.y - pos.y);
			boolean contains = button.contains(local);
			if (contains) {
				// doClick runs the button's action, which reads mouseIndex, so the model is handed
				// the row that was just pressed.
				button.doClick();
			}
		}

		private void checkLinkPressed(JEditorPane label) {
			// HTML hyperlinks are activated only while the editor pane is not editable.
			label.setEditable(false);
			Point pos = SwingUtilities.convertPoint(label, new Point(0, 0), getView());
			Point local = new Point(mouseLocation.x - pos.x, mouseLocation.y - pos.y);
			boolean contains = label.contains(local);
			if (contains) {
				// Maps the press to a character offset in the text and puts the caret there,
				// because the editor kit's activate-link-action acts on the link at the caret; it
				// then reaches the hyperlink listener registered in createComponents.
				int m = label.viewToModel(local);
				label.setCaretPosition(m);
				label.getActionMap().get("activate-link-action").actionPerformed(new ActionEvent(label, 0, null));
			}
		}


		public void notifyMouseEvent(MouseEvent me) {
			currentEvent = me;
		}

		public void setPainter(Painter painter) {
			this.painter = painter;
		}

		public Painter<?> getPainter() {
			return this.painter;
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			updateComponent(list.getForeground(), list.getBackground(), list
					.getSelectionForeground(), list.getSelectionBackground(),
					list.getFont(), value, isSelected, cellHasFocus);

			// Only the row of the last press can show the edit button armed, and only while the
			// stored point lies inside the button; every other row resets it, so the shared
			// button's state is not carried from one row to the next.
			if (index == mouseIndex && mouseLocation != null) {
				checkButton(this.editB, mouseLocation);
			} else {
				editB.getModel().setPressed(false);
				editB.getModel().setArmed(false);
			}
			return getView();
		}

		private void checkButton(AbstractButton button, Point m) {
			Point pos = SwingUtilities.convertPoint(button, new Point(0, 0), getView());
			Point local = new Point(m.x - pos.x, m.y - pos.y);
			boolean contains = button.contains(local);
			button.getModel().setArmed(contains);
		}



		protected void updateComponent(Color fg, Color bg, Color sfg,
				Color sbg, Font font, Object value, boolean isSelected,
				boolean cellHasFocus) {

			// Comment text is always drawn in an 11pt plain version of the list font, whatever the
			// list's own size is.
			textTA.setFont(font.deriveFont(Font.PLAIN, 11));
			if (isSelected) {
				getView().setBackground(sbg);
				textTA.setForeground(sfg);
				textTA.setBackground(sbg);
				if (cellHasFocus) {
					getView().setBorder(selectedFocusBorder);
				} else {
					getView().setBorder(noFocusBorder);
				}
			} else {
				getView().setBackground(bg);
				textTA.setBackground(bg);
				textTA.setForeground(fg);

				if (cellHasFocus) {
					getView().setBorder(focusBorder);
				} else {
					getView().setBorder(noFocusBorder);
				}
			}
			DatabaseComment comment = (DatabaseComment) value;
			String text = comment.getComment();
			DatabaseCommentModel commentModel = DatabaseCommentListPanel.this
					.getModel();
			AbstractDatabaseObject target = null;
			DatabaseUser user = comment.getUser();
			int width = list.getWidth();
			StringBuilder headerText = new StringBuilder();
			if (user != null) {
				// The author's role id in the current database model picks the small icon shown
				// before the author's name.
				int role = commentModel.getDatabaseModel().getRole(user).getId();
				headerL.setIcon(DatabaseGUIUtil.getSmallIcon(role));
				headerText.append(user.getName()).append(" ");
			}
			if (comment.getDate() != null) {
				String date = DateFormat.getDateInstance(DateFormat.SHORT).format(comment.getDate());
				headerText.append(date);
			}
			headerL.setText(headerText.toString());
			// The body's CSS width is the list width in pixels, so the HTML text wraps inside the
			// cell; with a 400px list the body is 400px wide and long comments break into several
			// lines.
			textTA.setText("<html><body style='width: " + width + "px; '>" + text);
			textTA.setToolTipText("<html>" + text);
			

			if (commentModel != null) {
				// This compares object identity, so edit and delete are enabled only when the
				// comment's user is the very instance the database model returns as the current
				// user.
				boolean canEdit = commentModel.getDatabaseModel().getCurrentUser() == comment.getUser();
				editB.setEnabled(canEdit);
				removeB.setEnabled(canEdit);
			}
			
		}

		@Override
		public void createActions() {
			getActionMap().put(ACTION_EDIT_COMMENT, new EditCommentAction());
			getActionMap().put(ACTION_DELETE_COMMENT, new DeleteCommentAction());
		}

		@Override
		protected JComponent createView() {
			JPanel panel = new JPanel(new BorderLayout());
			JPanel top = new JPanel(new BorderLayout());
			
			// The header label is embedded in the separator line, with the edit and delete buttons
			// placed to its right.
			TitledSeparator separator = new TitledSeparator(headerL, 2, 2);
			separator.setOpaque(false);
			top.add(separator);
			Box buttonP = Box.createHorizontalBox();
			
			editB = createButton(getActionMap().get(ACTION_EDIT_COMMENT));
			removeB = createButton(getActionMap().get(ACTION_DELETE_COMMENT));
			buttonP.add(editB);
			buttonP.add(removeB);
			top.add(buttonP, BorderLayout.EAST);
			

			
			panel.add(top, BorderLayout.NORTH);
			panel.add(textTA, BorderLayout.CENTER);
			
			return panel;
		}

		private AbstractButton createButton(Action action) {
			AbstractButton button = ComponentFactory.createButton(action);
			// Buttons show only their icon, with no border or filled background, so they blend
			// into the cell header.
			button.setText(""); //$NON-NLS-1$
			button.setBorder(BorderFactory.createEmptyBorder());
			button.setContentAreaFilled(false);
			return button;
		}

		@Override
		protected void createComponents() {
			textTA = ComponentFactory.createEditorPane();
			textTA.addHyperlinkListener(new HyperlinkListener() {
				
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
						URL url = e.getURL();
						if (url!=null) {
							try {
								// The multi-argument URI constructor quotes characters that are
								// not legal in a URI, so a decoded path containing a space, as the
								// SVN link inserts it, comes out with %20 in its place.
								URI uri = new URI(
										url.getProtocol(), 
										url.getAuthority(), 
										url.getPath(), 
										url.getQuery(), 
										url.getRef());
								// Opens the link in the platform's default browser instead of
								// following it inside the pane.
								Desktop.getDesktop().browse(uri);
							} catch (IOException |  URISyntaxException e1) {
								e1.printStackTrace();
							}
						}
					}
					
				}
			});
			headerL = new JLabel();
		}

		
		
		private class EditCommentAction extends AbstractAction {

			public EditCommentAction() {
				ActionRepository.decorate(this, "EditAction"); //$NON-NLS-1$
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// mouseIndex holds the row of the press that clicked this button, because
				// notifyMousePressed stores it before doClick runs.
				DatabaseCommentListPanel.this.getModel().edit(mouseIndex);
			}

		}

		
		private class DeleteCommentAction extends AbstractAction {

			public DeleteCommentAction() {
				ActionRepository.decorate(this, "DeleteAction"); //$NON-NLS-1$
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// The model ignores -1 but removes any other index straight from the list model.
				DatabaseCommentListPanel.this.getModel().remove(mouseIndex);
			}

		}
		
		

	}

}

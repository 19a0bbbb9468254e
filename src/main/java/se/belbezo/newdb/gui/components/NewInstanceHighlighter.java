/*
 * Highlights new database instances in one table column with an icon in the cell's bottom-right
 * corner. doHighlight maps the view row and column to model indices, reads the instance only when
 * the column matches, and sets a flag on the single painter. The flag is rewritten for every cell,
 * so one cell's state never carries over to the next.
 */
package se.belbezo.newdb.gui.components;

import java.awt.Component;
import java.awt.Graphics2D;

import javax.swing.Icon;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.PainterHighlighter;
import org.jdesktop.swingx.painter.Painter;

import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.domain.DatabaseInstance;

public class NewInstanceHighlighter extends PainterHighlighter {
	int	column;

	public NewInstanceHighlighter(int column) {
		super(new IconPainter());
		this.column=column;
	}

	protected Component doHighlight(Component component, ComponentAdapter adapter) {
		int row = adapter.convertRowIndexToModel(adapter.row);
		int col = adapter.convertColumnIndexToModel(adapter.column);
		boolean isNew=false;
		if (col == column) {
			DatabaseInstance instance = (DatabaseInstance) adapter.getValueAt(row, col);
			isNew = isNew(instance);
		}
		((IconPainter)getPainter()).setIsNew(isNew);
		return super.doHighlight(component, adapter);
	}

	public boolean isNew(DatabaseInstance instance) {
		// Only a non-null instance whose id equals -1 counts as new.
		return instance != null && instance.getId() == -1;
	}
	
	private static class IconPainter implements Painter {
		private boolean isNew;
		private final Icon	icon	= Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/NewInstance24.png");

		public void paint(Graphics2D g, Object object, int width, int height) {
			if (isNew) {
				// The icon's bottom-right corner meets the cell's. For example, a 24-pixel icon in
				// a 100x30 cell is drawn from x=76, y=6.
				icon.paintIcon(null, g, width - icon.getIconWidth(), height-icon.getIconHeight());
			}
		}

		public void setIsNew(boolean isNew) {
			this.isNew=isNew;
		}
		
	}
}

/*
 * Highlighter that marks index cells holding null. It replaces their text with a default label and
 * sets it in italics. Its predicate converts view indices to model indices and asks the table's
 * model whether the column is an index column and the cell is empty.
 */
package se.belbezo.newdb.gui.view.values;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import se.belbezo.facilialib.gui.component.Labels;

class DefaultHighlighter extends AbstractHighlighter {
	
	public DefaultHighlighter() {
		super(new Predicate());
	}
	
	@Override
	public Component doHighlight(Component renderer, ComponentAdapter adapter) {
		((JLabel)renderer).setText("- " + Labels.DEFAULT + "-");
		renderer.setFont(renderer.getFont().deriveFont(Font.ITALIC));
		
		return renderer;
	}
	
	private static class Predicate implements HighlightPredicate {
		public boolean isHighlighted(Component renderer,
				ComponentAdapter adapter) {
			int row = adapter.convertRowIndexToModel(adapter.row);
			int column = adapter.convertColumnIndexToModel(adapter.column);
				
			// Requires the table's model to be an EntrySearchTableModel, since it is cast without
			// a check.
			EntrySearchTableModel model = (EntrySearchTableModel) ((JTable)adapter.getComponent()).getModel();
			
			return model.isIndex(column) && model.getValueAt(row, column) == null; 
		}
	}
}

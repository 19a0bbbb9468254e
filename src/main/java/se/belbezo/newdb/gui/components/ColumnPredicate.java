/*
 * Highlights only the cells of one model column, converting the view column first, so that
 * reordered columns still match the same data column.
 */
package se.belbezo.newdb.gui.components;

import java.awt.Component;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public class ColumnPredicate implements HighlightPredicate {

	private final int column;

	public ColumnPredicate(int column) {
		this.column = column;
	}

	@Override
	public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
		return adapter.convertColumnIndexToModel(adapter.column) == column;
	}

}

/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

/**
 * Gives the tool tip of a table cell, by model row and model column.
 */
public interface ITableTooltipGenerator
{
  String getTooltipText(int row, int column);
}

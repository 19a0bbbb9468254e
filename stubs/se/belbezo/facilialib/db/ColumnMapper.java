/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;

/**
 * Maps the column names found on a header row to their column numbers. Empty cells are skipped;
 * of two cells with the same name the left one counts.
 */
public class ColumnMapper
{
  private final Map<String, Integer> columns = new LinkedHashMap<String, Integer>();

  /** Maps every cell of the row; a null row gives no columns. */
  public ColumnMapper(Row row)
  {
    this(row, 0, row != null ? row.getLastCellNum() - 1 : -1);
  }

  /**
   * Maps the cells from column first to column last, both included; a null row gives no columns.
   */
  public ColumnMapper(Row row, int first, int last)
  {
    if (row == null)
      return;
    WorkbookWrapper reader = new WorkbookWrapper(row.getSheet().getWorkbook());
    for (int c = Math.max(first, 0); c <= last; ++c)
    {
      String name = reader.getString(row.getCell(c));
      if (name != null && !columns.containsKey(name))
        columns.put(name, c);
    }
  }

  /** The column of the name, or null when the row has no such column. */
  public Integer getColumn(String name)
  {
    return columns.get(name);
  }

  public boolean contains(String name)
  {
    return columns.containsKey(name);
  }

  /** The names, from left to right. */
  public Set<String> getColumnNames()
  {
    return Collections.unmodifiableSet(columns.keySet());
  }

  /** The names, from left to right, as a list. */
  public List<String> getColumnOrder()
  {
    return new ArrayList<String>(columns.keySet());
  }
}

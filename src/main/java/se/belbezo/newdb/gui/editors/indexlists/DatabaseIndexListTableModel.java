/*
 * Table model behind the index-list editor, holding a working copy of the list's indices. In
 * SUBSET mode each row is one of the parent list's indices with a checkbox telling whether it is
 * picked. In every other mode each row is one of the list's own indices with its 0-based row
 * number. setIndexList loads a list, setType and setParent switch the mode or the row source, and
 * getIndices hands the live working list back to the editor to save.
 */
package se.belbezo.newdb.gui.editors.indexlists;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import se.belbezo.facilialib.domain.common.DomainUtil;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseIndexList.IndexListType;

public class DatabaseIndexListTableModel extends AbstractTableModel {

    /**
     * Null until setIndexList runs; until then the table has no rows and no column names.
     */
    List<DatabaseIndex> indices;
    IndexListType type;
    DatabaseIndexList parent;

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        if (indices == null) {
            return 0;
        }
        // Subset rows mirror all of the parent's indices, not just the picked ones; with no parent
        // there are none.
        if (type == IndexListType.SUBSET) {
            return parent != null ? parent.getIndices().size() : 0;
        } else {
            return indices.size();
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (type == IndexListType.SUBSET && parent != null) {
            switch (columnIndex) {
            case 0:
                // Checked when the parent's index at this row is among the picked indices.
                return indices.contains(parent.getIndices().get(rowIndex));
            case 1:
                return parent.getIndices().get(rowIndex);
            }
        } else {
            switch (columnIndex) {
            case 0:
                return rowIndex;
            case 1:
                return indices.get(rowIndex);
            }
        }
        return null;
    }

    public void setIndexList(DatabaseIndexList list) {
        if (list != null) {
            setType(list.getType());
            setParent(list.getParent());
            // Copied, so adding or removing rows here leaves the list's own collection as it was.
            indices = new ArrayList<DatabaseIndex>(list.getIndices());

        } else {
            setType(IndexListType.NONE);
            setParent(null);
            indices = new ArrayList<DatabaseIndex>();
        }

        fireTableStructureChanged();

    }

    public void setParent(DatabaseIndexList parent) {
        // Reselecting the same parent changes nothing, so existing picks survive.
        if (this.parent != parent) {
            this.parent = parent;
            if (type == IndexListType.SUBSET) {
                // Picks from the old parent do not belong to the new one, so a subset starts
                // empty.
                indices = new ArrayList<DatabaseIndex>();
                fireTableStructureChanged();
            }
        }
    }

    public void setType(IndexListType type) {
        if (this.type != type) {
            this.type = type;
            // Column classes and names depend on the type, hence a structure change rather than a
            // data change.
            fireTableStructureChanged();
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (type == IndexListType.SUBSET) {
            return columnIndex == 0;
        } else {
            return columnIndex == 1;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (type == IndexListType.SUBSET) {
            switch (columnIndex) {
            case 0:
                return Boolean.class;
            case 1:
                return Object.class;
            }
        } else {
            switch (columnIndex) {
            case 0:
                return Integer.class;
            case 1:
                return Object.class;
            }
        }

        return null;
    }

    @Override
    public String getColumnName(int column) {
        if (indices != null) {
            if (type == IndexListType.SUBSET) {
                switch (column) {
                case 0:
                    return "";
                case 1:
                    return Labels.INDEX;
                }
            } else {
                switch (column) {
                case 0:
                    return Labels.NUMBER;
                case 1:
                    return Labels.NAME;
                }
            }
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Only a subset's checkbox column changes data: checking adds the parent's index at that
        // row to the picks, unchecking removes it.
        if (type == IndexListType.SUBSET) {
            Boolean b = (Boolean) value;
            DatabaseIndex index = parent.getIndices().get(rowIndex);
            if (b) {
                indices.add(index);
            } else {
                indices.remove(index);
            }
        }

        fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void addIndex(DatabaseIndex superSetIndex) {
        int superCursor = 0;
        int subCursor = 0;
        // Counts the picked ones among the parent's leading indices up to superSetIndex's position
        // and inserts at that count, without firing a table event.
        while (superCursor < parent.indexOf(superSetIndex) - 1) {
            if (indices.contains(parent.getIndices().get(superCursor))) {
                subCursor++;
            }
            superCursor++;
        }
        indices.add(subCursor, superSetIndex);

    }

    public void refresh() {
        fireTableDataChanged();

    }

    public boolean contains(String text) {
        // Matches by each index's text form, since the lookup compares toString values.
        return DomainUtil.getByToString(text, indices) != null;
    }

    public void add(DatabaseIndex index) {
        indices.add(index);
        // Appended at the end; a data change is enough because the columns stay the same.
        fireTableDataChanged();
    }

    public List<DatabaseIndex> getIndices() {
        // The live list, not a copy: the editor's confirm replaces entries in it directly.
        return indices;
    }

}

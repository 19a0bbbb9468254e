package se.belbezo.newdb.gui.editors.entries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import se.belbezo.facilialib.gui.component.Labels;

/**
 * 
 * A model for storing timedata. 
 * 
 */
public class TimeSeriesModel extends AbstractTableModel {

    /**
     * Either list may hold null for blank cells. After init y may be shorter than x; the methods
     * below allow for that.
     */
    private List<Double> xData;
    private List<Double> yData;

    /**
     * Used for feeding model the initial data series
     * @param xValues
     * @param yValues
     */
    public void init(List<Double> xValues, List<Double> yValues) {
        // Copies, so later edits never change the caller's lists.
        xData = new ArrayList<Double>(xValues);
        yData = new ArrayList<Double>(yValues);
        fireTableDataChanged();  
    }

    /**
     * Returns the xdata
     * @return
     */
    public List<Double> getX() {
        // Returns the live list, not a copy.
        return xData;
    }

    /**
     * Returns the Y data
     * @return
     */
    public List<Double> getY() {
        return yData;
    }
    
    public int getRowCount() {
    	// We always reserve one extra row for input. :)
        return xData != null ? xData.size()+1 : 0;
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            if (rowIndex < xData.size()) {
                return xData.get(rowIndex);
            }
            return null;
        } 

        if (rowIndex < yData.size()) {
            return yData.get(rowIndex);
        }
        return null;
    }
    
    /*
     * Values to be deleted so we fire a modeldata changed since 
     * this event affects more then one cell.
     */
    public void delete(int[] rows) {
    	// Sorts the caller's array in place. Removing from the highest index down keeps lower
    	// indices valid: for {1,3}, row 3 goes first, then row 1.
    	Arrays.sort(rows);
    	for (int i=rows.length-1;i>=0;i--) {
    		// The extra input row has index size() and is skipped.
    		if (rows[i] < xData.size()) {
    			xData.remove(rows[i]);
    		}
    		if (rows[i] < yData.size()) {
    			yData.remove(rows[i]);
    		}
    	}
    	fireTableDataChanged();
    }
    
    /*
     * Inserts blank lines in table. We know it will always be a new row
     * since model conistantly is 1 row higher then size of List.
     */
    public void insert(int[] rows) {
    	// In ascending order each insert shifts later rows, so indices refer to the list after the
    	// earlier inserts. An index above size() throws IndexOutOfBoundsException. A row past the end
    	// of a shorter y already has no y, so y is left as it is there.
    	Arrays.sort(rows);
    	for (int i = 0;i < rows.length;i++) {
    		xData.add(rows[i],null);
    		if (rows[i] <= yData.size()) {
    			yData.add(rows[i],null);
    		}
    	}
    	fireTableDataChanged();
    }

    /**
     * Stores current values in the 2 x and y arraylists submitted. 
     * 
     * @param xValues
     * @param yValues
     */
	public void storeValues(List<Double> xValues, List<Double> yValues) {
		xValues.clear();
		yValues.clear();
		
		// Rows with a null x are dropped. y is paired by index and is null where y is shorter.
		for (int i=0;i<xData.size();i++) {
			Double d = xData.get(i);
			if (d != null) {
				xValues.add(d);
				if (i < yData.size()) {
					yValues.add(yData.get(i));
				} else {
					yValues.add(null);
				}
			}
		}
	}
	
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Double.class;
    }
    
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	return true;
    }
    
    public String getColumnName(int col) {
    	if (col == 0)
    		return Labels.TIME;
    	else
    		return Labels.DATA;
    }
    
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    	// get correct row index
    	int insertedCount = 0;
    	// Editing the extra input row appends blank rows until the index exists. For example, with
    	// size 3, editing row 3 adds one row.
    	while (rowIndex >= xData.size()) {
    		xData.add(null);
    		yData.add(null);
    		insertedCount++;
    	}
    	if (columnIndex == 0)
    		xData.set(rowIndex, (Double)aValue);
    	else {
    		// A shorter y is filled with blanks up to the edited row.
    		while (rowIndex >= yData.size()) {
    			yData.add(null);
    		}
    		yData.set(rowIndex, (Double)aValue);
    	}
        if (insertedCount > 0 ) {
        	fireTableRowsInserted(xData.size()-insertedCount, xData.size()-1);
        } else {
        	// No row was added, so only this cell changed.
        	fireTableCellUpdated(rowIndex, columnIndex);
        }
    }
}

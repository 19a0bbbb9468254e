/*
 * Walks every combination of one entry from each of several DatabaseIndex lists. A running counter
 * is read as a mixed-radix number whose first digit is the position in the first list. The
 * constructor fixes the lists and the total count, next decodes the counter with getIndices, and
 * getOffset and getPosition encode a combination back into that counter.
 */
package se.belbezo.newdb.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;

public class DatabaseListIterator implements Iterator<DatabaseIndex[]> {

    int index, indexMax;
    List<DatabaseIndex>[] indexLists;
    DatabaseIndex[] currentIndex;

    /**
     * With includeDefault, each list becomes a new ArrayList that starts with null as an extra
     * entry, so 2 indices give 3 choices and no list is empty; otherwise the lists returned by
     * getIndices() are used as they are.
     */
    public DatabaseListIterator(List<DatabaseIndexList> dbIndexLists, boolean includeDefault) {
        indexLists = new List[dbIndexLists.size()];
        List<DatabaseIndex> list = null;
        for (int i = 0; i < indexLists.length; i++) {
            if (includeDefault) {
                list = new ArrayList<DatabaseIndex>();
                list.add(null);
                list.addAll(dbIndexLists.get(i).getIndices());
            } else {
                list = dbIndexLists.get(i).getIndices();
            }
            indexLists[i] = list;
        }
        indexMax = getSize();
        currentIndex = new DatabaseIndex[indexLists.length];
    }

    /**
     * Product of the list sizes, or 0 when any list is null or empty: sizes 2 and 3 give 6, and
     * with no lists the product stays 1.
     */
    public int getSize() {
        boolean notEmpty = true;
        int i = 0;
        for (; i < indexLists.length && notEmpty; notEmpty &= (indexLists[i] != null && indexLists[i].size() > 0), i++);
        if (notEmpty) {
            int size = 1;
            for (int i1 = 0; i1 < indexLists.length; i1++) {
                if (indexLists[i1].size() > 0) {
                    size *= indexLists[i1].size();
                }
            }
            return size;
        } else {
            return 0;
        }
    }

    public static DatabaseIndex[] getIndices(int index,
            List<DatabaseIndex>[] indexLists) {
        return getIndices(index, indexLists, new DatabaseIndex[indexLists.length]);
    }

    /**
     * Digit i is (index / product of earlier sizes) % size i. For sizes 2 and 3, index 4 gives
     * (4/1)%2 = 0 and (4/2)%3 = 2, so entries 0 and 2. An empty list ends the loop and leaves
     * later slots null.
     */
    private static DatabaseIndex[] getIndices(int index,
            List<DatabaseIndex>[] indexLists, DatabaseIndex[] currentIndex) {
        if (indexLists.length == 0) {
            if (index == 0) {
                return new DatabaseIndex[0];
            } else {
                return null;
            }
        }
        int divider = 1;
        int pos = 0;
        for (int i = 0; i < indexLists.length; i++) {
            int modulator = indexLists[i].size();
            if (modulator == 0) {
                break;
            }
            int s = (index / divider) % modulator;
            divider *= modulator;
            currentIndex[pos++] = indexLists[i].get(s);
        }
        return currentIndex;
    }

    /**
     * Inverse of getIndices: sums each entry's indexOf times the product of earlier sizes, so
     * entries 0 and 2 with sizes 2 and 3 give 0 + 2*2 = 4. An entry not found by equals gives -1.
     */
    public static int getOffset(Object[] indices, List<?>[] indexLists) {
        int index = 0;
        int position = 0;
        int multiplier = 1;
        for (int i = 0; i < indices.length; i++) {
            index = indexLists[i].indexOf(indices[i]);
            if (index == -1) {
                return -1;
            }
            position += multiplier * index;
            multiplier *= indexLists[i].size();
        }
        return position;
    }

    /**
     * Same encoding as getOffset, except that with no lists an empty combination gives 0 and any
     * other gives -1.
     */
    public static int getPosition(Object[] indices, List<?>[] indexLists) {
        if (indexLists.length == 0) {
            if (indices.length == 0) {
                return 0;
            } else {
                return -1;
            }
        }
        int index = 0;
        int position = 0;
        int multiplier = 1;
        for (int i = 0; i < indices.length; i++) {
            index = indexLists[i].indexOf(indices[i]);

            if (index == -1) {
                return -1;
            }
            position += multiplier * index;
            multiplier *= indexLists[i].size();
        }
        return position;
    }

    @Override
    public DatabaseIndex[] next() {
        currentIndex = getIndices(index++, indexLists, new DatabaseIndex[indexLists.length]);
        return currentIndex;
    }

    @Override
    public boolean hasNext() {
        return index < indexMax;
    }

    @Override
    public void remove() {
    }
}

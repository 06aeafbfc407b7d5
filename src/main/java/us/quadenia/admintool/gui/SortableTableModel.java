package us.quadenia.admintool.gui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a data vector (one entry per row) that can reorder its rows: sort() orders
 * them by the columns given to setSortPriority, the first deciding first, ascending or
 * descending as set by setAscendingOrder. Values of one Comparable class compare by their
 * natural order, others by their text; nulls come first. Subclasses say how a row's values are
 * read (getValueAt) from the entries of getDataVector.
 */
public abstract class SortableTableModel extends AbstractTableModel
{
    public SortableTableModel(Vector dataVector)
    {
        // The vector is shared, not copied, so sort() reorders the caller's vector itself.
        _dataVector = dataVector;
    }

    public Vector getDataVector()
    {
        return _dataVector;
    }

    public void setAscendingOrder(boolean ascending)
    {
        _ascending = ascending;
    }

    public boolean isAscendingOrder()
    {
        return _ascending;
    }

    /** Columns to sort by, the first deciding first. */
    public void setSortPriority(int[] columns)
    {
        // The array is kept as given, so later changes to it affect the next sort.
        _sortPriority = columns;
    }

    public int[] getSortPriority()
    {
        return _sortPriority;
    }

    /** Reorders the rows of the data vector and tells the listeners. */
    public void sort()
    {
        // Without sort columns the row order is left alone and no event fires.
        if (_sortPriority == null || _sortPriority.length == 0) {
            return;
        }
        int rowCount = getRowCount();
        // Values are read once before sorting, so getValueAt is not called on every comparison,
        // and no row moves until the order is known.
        final Object[][] keys = new Object[rowCount][];
        Integer[] rows = new Integer[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = Integer.valueOf(i);
            keys[i] = new Object[_sortPriority.length];
            for (int k = 0; k < _sortPriority.length; k++) {
                keys[i][k] = getValueAt(i, _sortPriority[k]);
            }
        }

        // Arrays.sort on objects is stable, so rows equal in every sort column keep their relative
        // order.
        Arrays.sort(rows, new Comparator<Integer>() {
            public int compare(Integer r1, Integer r2)
            {
                Object[] k1 = keys[r1.intValue()];
                Object[] k2 = keys[r2.intValue()];
                for (int k = 0; k < k1.length; k++) {
                    int c = compareValues(k1[k], k2[k]);
                    if (c != 0) {
                        // Descending inverts each column's result, so nulls then come last.
                        return _ascending ? c : -c;
                    }
                }
                return 0;
            }
        });

        // Copied out first, because writing in place while reading the old positions would
        // overwrite rows not yet moved.
        Vector sorted = new Vector(rowCount);
        for (int i = 0; i < rowCount; i++) {
            sorted.add(_dataVector.get(rows[i].intValue()));
        }
        for (int i = 0; i < rowCount; i++) {
            _dataVector.set(i, sorted.get(i));
        }

        fireTableDataChanged();
    }

    private static int compareValues(Object o1, Object o2)
    {
        if (o1 == null || o2 == null) {
            return (o1 == null) ? ((o2 == null) ? 0 : -1) : 1;
        }
        // Only values of the same class use natural order, so an Integer and a Long fall back to
        // comparing text.
        if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
            return ((Comparable)o1).compareTo(o2);
        }
        // Text order is character order, so "10" sorts before "9".
        return o1.toString().compareTo(o2.toString());
    }

    private final Vector _dataVector;
    private boolean _ascending = true;
    private int[] _sortPriority = null;
}

package nlk.util.resourceChoosers;

import java.util.Collection;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The entries of a thumbnail view (ViewEntry, or a ThumbnailEntry such as the "Loading..."
 * entry), laid out row by row in a grid of a given number of columns. The cells after the last
 * entry of the last row are empty (null).
 */
public class ThumbTableModel
    extends AbstractTableModel
{
    public ThumbTableModel()
    {
    }

    public int getRowCount()
    {
        // Rounds up, so a partly filled last row counts. Example: 7 entries in 3 columns give (7 +
        // 2) / 3 = 3 rows; no entries give 0 rows. _columnCount is never below 1, so the division
        // is always defined.
        return (_entries.size() + _columnCount - 1) / _columnCount;
    }

    public int getColumnCount()
    {
        return _columnCount;
    }

    /**
     * The entry shown in the cell, or null for an empty cell.
     */
    public Object getValueAt(int row, int col)
    {
        int index = getIndex(row, col);

        return (index < 0) ? null : _entries.elementAt(index);
    }

    /**
     * Cells holding an entry of the view can be edited (renamed); empty cells and stand-in
     * entries (ThumbnailEntry, such as "Loading...") cannot.
     */
    @Override
    public boolean isCellEditable(int row, int col)
    {
        Object value = getValueAt(row, col);

        return value != null && ! (value instanceof ThumbnailEntry);
    }

    /**
     * Lays the entries out over the given number of columns (at least one).
     */
    public void setColumnCount(int columnCount)
    {
        // Keeps the divisor in getRowCount at least 1.
        columnCount = Math.max(1, columnCount);

        if ( columnCount != _columnCount ) {
            _columnCount = columnCount;
            // A structure change makes the table rebuild its columns; a data change alone would
            // keep the old count.
            fireTableStructureChanged();
        }
    }

    /**
     * The position of the cell in the list of entries; -1 for a cell outside the grid or after
     * the last entry.
     */
    public int getIndex(int row, int col)
    {
        if ( row < 0 || col < 0 || col >= _columnCount ) {
            return -1;
        }

        // Entries are laid out row by row. With 3 columns, cell (2, 1) holds entry 7.
        int index = row * _columnCount + col;

        return (index < _entries.size()) ? index : -1;
    }

    /**
     * Appends the entries, in the order given.
     */
    public void addViewEntries(Collection entries)
    {
        if ( entries.isEmpty() ) {
            return;
        }
        _entries.addAll(entries);
        // The row count can change, so the whole table is reported as changed.
        fireTableDataChanged();
    }

    public void clearViewEntries()
    {
        if ( ! _entries.isEmpty() ) {
            _entries.clear();
            fireTableDataChanged();
        }
    }

    private final Vector _entries = new Vector();
    private int _columnCount = 1;
}

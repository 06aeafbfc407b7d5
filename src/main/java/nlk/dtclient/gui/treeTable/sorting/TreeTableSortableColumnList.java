package nlk.dtclient.gui.treeTable.sorting;

/**
 * The sort state of a tree table's columns: which column (model index) the rows are sorted by and
 * in which direction. Clicking a column sorts it ascending; clicking the sorted column again turns
 * the direction round. Shared by the header's mouse handler and renderer.
 */
public class TreeTableSortableColumnList {

    private int _sortedColumn = -1;

    private boolean _ascending = true;

    public TreeTableSortableColumnList() { }

    /** The column sorted by, or -1 when the rows keep their own order. */
    public int getSortedColumn() {
        return _sortedColumn;
    }

    public boolean isAscending() {
        return _ascending;
    }

    public boolean isSorted(int column) {
        return column >= 0 && column == _sortedColumn;
    }

    /** A click on the column: it becomes the sorted one, or changes direction if it already was. */
    public void columnClicked(int column) {
        if (column == _sortedColumn) {
            _ascending = !_ascending;
        } else {
            _sortedColumn = column;
            _ascending = true;
        }
    }

    public void setSortedColumn(int column, boolean ascending) {
        _sortedColumn = column;
        _ascending = ascending;
    }
}

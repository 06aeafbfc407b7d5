package us.quadenia.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted, leaving that model untouched.
 * Columns are sorted ASCENDING, DESCENDING or NOT_SORTED; with several sorted columns the one
 * sorted first decides first. View rows map to the wrapped model's rows through modelIndex.
 *
 * Given a table header, a click on a column's header sorts by that column alone, cycling
 * ascending, descending, not sorted; a click with CTRL adds the column to the current sort. The
 * header then shows an arrow on sorted columns.
 *
 * Values are compared with getComparator(column): by default values of one Comparable class by
 * their natural order, any others by their text. Subclasses override it per column. Rows that
 * compare equal keep the wrapped model's order.
 */
public class TableSorter extends AbstractTableModel
{
    /**
     * The values are used as signs: compareRows negates a comparison only for DESCENDING, so any
     * other non-zero status sorts ascending.
     */
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    public TableSorter()
    {
        _mouseListener = new HeaderMouseListener();
        _modelListener = new ModelListener();
    }

    public TableSorter(TableModel tableModel)
    {
        this();
        setTableModel(tableModel);
    }

    /**
     * The header is given before the model, so the header's renderer is already wrapped when the
     * structure change below is fired.
     */
    public TableSorter(TableModel tableModel, JTableHeader tableHeader)
    {
        this();
        setTableHeader(tableHeader);
        setTableModel(tableModel);
    }

    public TableModel getTableModel()
    {
        return _tableModel;
    }

    /** Wraps tableModel instead of the current model; any sorting is dropped. */
    public void setTableModel(TableModel tableModel)
    {
        if (_tableModel != null) {
            _tableModel.removeTableModelListener(_modelListener);
        }
        _tableModel = tableModel;
        if (_tableModel != null) {
            _tableModel.addTableModelListener(_modelListener);
        }
        _sortingColumns.clear();
        clearMapping();
        fireTableStructureChanged();
    }

    public JTableHeader getTableHeader()
    {
        return _tableHeader;
    }

    /** Makes clicks on tableHeader sort this model and shows the sort arrows on it. */
    public void setTableHeader(JTableHeader tableHeader)
    {
        if (_tableHeader != null) {
            _tableHeader.removeMouseListener(_mouseListener);
            TableCellRenderer renderer = _tableHeader.getDefaultRenderer();
            if (renderer instanceof SortableHeaderRenderer) {
                _tableHeader.setDefaultRenderer(((SortableHeaderRenderer)renderer)._renderer);
            }
        }
        _tableHeader = tableHeader;
        if (_tableHeader != null) {
            _tableHeader.addMouseListener(_mouseListener);
            _tableHeader.setDefaultRenderer(new SortableHeaderRenderer(_tableHeader.getDefaultRenderer()));
        }
    }

    public boolean isSorting()
    {
        return !_sortingColumns.isEmpty();
    }

    public int getSortingStatus(int column)
    {
        Directive d = getDirective(column);
        return (d == null) ? NOT_SORTED : d._direction;
    }

    /**
     * Sorts by column in the given direction (ASCENDING or DESCENDING), after the columns
     * already sorted; NOT_SORTED takes the column out of the sort.
     */
    public void setSortingStatus(int column, int status)
    {
        Directive d = getDirective(column);
        if (d != null) {
            _sortingColumns.remove(d);
        }
        if (status != NOT_SORTED) {
            _sortingColumns.add(new Directive(column, status));
        }
        sortingStatusChanged();
    }

    /** Shows the rows in the wrapped model's order again. */
    public void cancelSorting()
    {
        _sortingColumns.clear();
        sortingStatusChanged();
    }

    /** The wrapped model's row shown at viewIndex. */
    public int modelIndex(int viewIndex)
    {
        return getViewToModel()[viewIndex];
    }

    /** The view row showing the wrapped model's row modelIndex. */
    public int viewIndex(int modelIndex)
    {
        if (_modelToView == null) {
            int[] viewToModel = getViewToModel();
            _modelToView = new int[viewToModel.length];
            for (int i = 0; i < viewToModel.length; i++) {
                _modelToView[viewToModel[i]] = i;
            }
        }
        return _modelToView[modelIndex];
    }

    /** Orders the values of column; see the class comment for the default. */
    protected Comparator getComparator(int column)
    {
        return DEFAULT_COMPARATOR;
    }

    // TableModel

    public int getRowCount()
    {
        return (_tableModel == null) ? 0 : _tableModel.getRowCount();
    }

    public int getColumnCount()
    {
        return (_tableModel == null) ? 0 : _tableModel.getColumnCount();
    }

    /**
     * These three need a wrapped model; with none they throw NullPointerException, unlike the row
     * and column counts.
     */
    public String getColumnName(int column)
    {
        return _tableModel.getColumnName(column);
    }

    public Class getColumnClass(int column)
    {
        return _tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column)
    {
        return _tableModel.isCellEditable(modelIndex(row), column);
    }

    /**
     * The row is a view row; it is translated to the model's row before the model is read or
     * written.
     */
    public Object getValueAt(int row, int column)
    {
        return _tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        _tableModel.setValueAt(value, modelIndex(row), column);
    }

    // Private

    private Directive getDirective(int column)
    {
        for (Directive d : _sortingColumns) {
            if (d._column == column) {
                return d;
            }
        }
        return null;
    }

    private void sortingStatusChanged()
    {
        // Every row may move, so the whole table is reported changed. The header is repainted
        // because its arrows show the sort.
        clearMapping();
        fireTableDataChanged();
        if (_tableHeader != null) {
            _tableHeader.repaint();
        }
    }

    private void clearMapping()
    {
        _viewToModel = null;
        _modelToView = null;
    }

    private int[] getViewToModel()
    {
        if (_viewToModel == null) {
            int rowCount = getRowCount();
            // The rows are boxed because Arrays.sort only takes a Comparator for object arrays.
            Integer[] rows = new Integer[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rows[i] = Integer.valueOf(i);
            }
            if (isSorting()) {
                // Arrays.sort on objects is stable, so equal rows keep the model's order.
                Arrays.sort(rows, new Comparator<Integer>() {
                    public int compare(Integer row1, Integer row2)
                    {
                        return compareRows(row1.intValue(), row2.intValue());
                    }
                });
            }
            _viewToModel = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                _viewToModel[i] = rows[i].intValue();
            }
        }
        return _viewToModel;
    }

    private int compareRows(int row1, int row2)
    {
        for (Directive d : _sortingColumns) {
            Object o1 = _tableModel.getValueAt(row1, d._column);
            Object o2 = _tableModel.getValueAt(row2, d._column);
            int comparison;
            // Nulls count as smallest whatever the comparator says, so they come first ascending
            // and last descending.
            if (o1 == null && o2 == null) {
                comparison = 0;
            }
            else if (o1 == null) {
                comparison = -1;
            }
            else if (o2 == null) {
                comparison = 1;
            }
            else {
                comparison = getComparator(d._column).compare(o1, o2);
            }
            if (comparison != 0) {
                return (d._direction == DESCENDING) ? -comparison : comparison;
            }
        }
        return 0;
    }

    /**
     * A value of one Comparable class is compared by its natural order, e.g. Integer 9 < Integer
     * 10. With mixed classes the text decides, so Integer 10 < Long 9 because "10" < "9".
     */
    private static final Comparator DEFAULT_COMPARATOR = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
                return ((Comparable)o1).compareTo(o2);
            }
            return o1.toString().compareTo(o2.toString());
        }
    };

    /**
     * _column is a model column index, not a view index.
     */
    private static class Directive
    {
        Directive(int column, int direction)
        {
            _column = column;
            _direction = direction;
        }

        final int _column;
        final int _direction;
    }

    private class ModelListener implements TableModelListener
    {
        public void tableChanged(TableModelEvent e)
        {
            // A new structure drops the sort; any other change with a sort in force reorders
            // every row, and without one the event is passed on as it is.
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                _sortingColumns.clear();
                clearMapping();
                fireTableStructureChanged();
                return;
            }
            clearMapping();
            if (isSorting()) {
                fireTableDataChanged();
            }
            else {
                // The event is re-issued with this model as its source. With no sort, view rows
                // equal model rows, so its row range stays valid.
                fireTableChanged(new TableModelEvent(TableSorter.this, e.getFirstRow(), e.getLastRow(),
                                                     e.getColumn(), e.getType()));
            }
        }
    }

    private class HeaderMouseListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            JTableHeader h = (JTableHeader)e.getSource();
            TableColumnModel columnModel = h.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            if (viewColumn < 0) {
                return;
            }
            // The view column is turned into a model index because the user may have reordered the
            // columns.
            int column = columnModel.getColumn(viewColumn).getModelIndex();
            if (column < 0) {
                return;
            }
            // The status is read before a plain click clears the sort, so the cycle goes on from
            // the column's own state.
            int status = getSortingStatus(column);
            if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) {
                _sortingColumns.clear();
            }
            // ascending -> descending -> not sorted -> ascending
            int next = (status == NOT_SORTED) ? ASCENDING : (status == ASCENDING) ? DESCENDING : NOT_SORTED;
            setSortingStatus(column, next);
        }
    }

    private class SortableHeaderRenderer implements TableCellRenderer
    {
        SortableHeaderRenderer(TableCellRenderer renderer)
        {
            _renderer = renderer;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column)
        {
            Component c = _renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Only a JLabel renderer can show the arrow; other renderers are returned unchanged.
            // The text goes left of the icon.
            if (c instanceof JLabel) {
                JLabel l = (JLabel)c;
                l.setHorizontalTextPosition(JLabel.LEFT);
                int modelColumn = table.convertColumnIndexToModel(column);
                int status = getSortingStatus(modelColumn);
                l.setIcon(status == NOT_SORTED ? null : new Arrow(status == DESCENDING));
            }
            return c;
        }

        final TableCellRenderer _renderer;
    }

    private static class Arrow implements Icon
    {
        Arrow(boolean descending)
        {
            _descending = descending;
        }

        /**
         * This is an 8 by 8 triangle. Descending puts its point at the bottom (y + 8) and
         * ascending puts it at the top.
         */
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            int size = getIconHeight();
            int[] xs = {x, x + size, x + size / 2};
            int[] ys = _descending ? new int[] {y, y, y + size} : new int[] {y + size, y + size, y};
            g.setColor(c == null ? Color.GRAY : c.getForeground().brighter());
            g.fillPolygon(xs, ys, 3);
        }

        public int getIconWidth()
        {
            return 8;
        }

        public int getIconHeight()
        {
            return 8;
        }

        private final boolean _descending;
    }

    private TableModel _tableModel;
    private JTableHeader _tableHeader;
    private final MouseAdapter _mouseListener;
    private final TableModelListener _modelListener;
    private final List<Directive> _sortingColumns = new ArrayList<Directive>();
    private int[] _viewToModel;
    private int[] _modelToView;
}

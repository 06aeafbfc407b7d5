package nlk.dtclient.gui.treeTable.sorting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a tree table's column headers with the table's own header renderer and adds an arrow to
 * the sorted column: pointing up for ascending, down for descending.
 */
public class TreeTableSortableHeaderRenderer implements TableCellRenderer {

    private final TableCellRenderer _renderer;

    private final TreeTableSortableColumnList _sortList;

    private static final Icon ASCENDING = new Arrow(true);

    private static final Icon DESCENDING = new Arrow(false);

    public TreeTableSortableHeaderRenderer(TableCellRenderer renderer, TreeTableSortableColumnList sortList) {
        _renderer = renderer;
        _sortList = sortList;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        Component c = _renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (c instanceof JLabel) {
            JLabel label = (JLabel) c;
            int modelColumn = (table == null) ? column : table.convertColumnIndexToModel(column);
            Icon icon = null;
            if (_sortList.isSorted(modelColumn))
                icon = _sortList.isAscending() ? ASCENDING : DESCENDING;
            label.setIcon(icon);
            label.setHorizontalTextPosition(SwingConstants.LEADING);
        }
        return c;
    }

    /** A small filled triangle. */
    private static class Arrow implements Icon {
        private static final int SIZE = 8;

        private final boolean _up;

        Arrow(boolean up) {
            _up = up;
        }

        public int getIconWidth() {
            return SIZE;
        }

        public int getIconHeight() {
            return SIZE;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color color = (c == null) ? Color.GRAY : c.getForeground();
            g.setColor(color == null ? Color.GRAY : color);
            Polygon p = new Polygon();
            int top = y + 1, bottom = y + SIZE - 2;
            if (_up) {
                p.addPoint(x, bottom);
                p.addPoint(x + SIZE, bottom);
                p.addPoint(x + SIZE / 2, top);
            } else {
                p.addPoint(x, top);
                p.addPoint(x + SIZE, top);
                p.addPoint(x + SIZE / 2, bottom);
            }
            g.fillPolygon(p);
        }
    }
}

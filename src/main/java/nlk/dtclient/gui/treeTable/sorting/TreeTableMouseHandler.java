package nlk.dtclient.gui.treeTable.sorting;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

import nlk.dtclient.gui.treeTable.JTreeTable;

/**
 * Listens to clicks on a tree table's header and sorts the rows by the clicked column (again to turn
 * the order round). The expanded nodes and the selection stay as they were.
 */
public class TreeTableMouseHandler extends MouseAdapter {

    private final JTreeTable _treeTable;

    private final TreeTableSortableColumnList _sortList;

    public TreeTableMouseHandler(JTreeTable treeTable, TreeTableSortableColumnList sortList) {
        _treeTable = treeTable;
        _sortList = sortList;
    }

    public void mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e))
            return;
        JTableHeader header = _treeTable.getTableHeader();
        int viewColumn = header.columnAtPoint(e.getPoint());
        if (viewColumn < 0)
            return;
        // ignore clicks on the edge between two columns, which resize them
        if (header.getCursor().getType() == java.awt.Cursor.E_RESIZE_CURSOR)
            return;
        int column = _treeTable.convertColumnIndexToModel(viewColumn);
        _sortList.columnClicked(column);
        sort();
        header.repaint();
    }

    /** Sorts the tree table as the column list says. */
    public void sort() {
        if (!(_treeTable.getTreeTableModel() instanceof SortableTreeTableModel))
            return;
        SortableTreeTableModel model = (SortableTreeTableModel) _treeTable.getTreeTableModel();
        JTree tree = _treeTable.getTree();

        List expanded = new ArrayList();
        Enumeration e = _treeTable.getExpandedPaths();
        while (e != null && e.hasMoreElements())
            expanded.add(e.nextElement());
        TreePath[] selected = tree.getSelectionPaths();

        model.sortByColumn(_sortList.getSortedColumn(), _sortList.isAscending());

        for (int i = 0; i < expanded.size(); i++)
            tree.expandPath((TreePath) expanded.get(i));
        if (selected != null)
            tree.setSelectionPaths(selected);
    }
}

package nlk.dtclient.gui.treeTable;

import java.util.Vector;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Listens to the selection of a tree table's tree and passes it on to SelectionListeners as the
 * selected node's user object, or as "all unselected".
 */
public class JTreeTableSelectionNotifier implements TreeSelectionListener {

    private final JTreeTable _treeTable;

    private final Vector _listeners = new Vector();

    public JTreeTableSelectionNotifier(JTreeTable treeTable) {
        _treeTable = treeTable;
    }

    public void addSelectionListener(SelectionListener l) {
        if (l != null && !_listeners.contains(l))
            _listeners.addElement(l);
    }

    public void removeSelectionListener(SelectionListener l) {
        _listeners.removeElement(l);
    }

    public void valueChanged(TreeSelectionEvent e) {
        TreePath path = _treeTable.getTree().getSelectionPath();
        Object selected = null;
        if (path != null) {
            Object node = path.getLastPathComponent();
            selected = (node instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) node).getUserObject() : node;
        }
        Object[] listeners = _listeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            SelectionListener l = (SelectionListener) listeners[i];
            if (selected == null)
                l.allUnselected();
            else
                l.selectionChanged(selected);
        }
    }
}

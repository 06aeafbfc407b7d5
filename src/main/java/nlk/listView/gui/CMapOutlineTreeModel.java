package nlk.listView.gui;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Node;

/**
 * ConceptMap tree model for operating over a ConceptMap (set of concepts, links, ...).
 * <p/>
 * It will instantiate a whole tree structure, and is notified of ConceptMap changes in order to
 * keep itself up to date.
 */
public class CMapOutlineTreeModel implements TreeModel {

    // Vector of registered listeners
    private Vector _listeners;
    // We'll have the root's children here
    private Vector _rootChildren;
    // The concept map
    private ConceptMap _cmap;
    // The root shown in the tree.
    private Object _treeRoot;

    //--------------------------------------------------------------------------------
    /**
     * Constructor for the CMapOutlineTreeModel object
     * <p/>
     * Builds the whole structure
     *
     * @param cmap The concept map shown by this model
     */
    public CMapOutlineTreeModel(ConceptMap cmap) {
        // The map must be stored before line 49, because getCMapRootNodes reads it.
        _cmap = cmap;
        _listeners = new Vector();
        _rootChildren = new Vector();
        // The root is a fresh String that every method compares by identity (==). Only this
        // instance counts as the root; any other object is cast to CMapTreeNode, so an equal
        // "root" string throws ClassCastException.
        _treeRoot = new String("root");

        // Each CMapTreeNode constructor builds its own subtree recursively, so the whole outline
        // exists once this returns.
        _rootChildren.addAll(getCMapRootNodes());
    }


    //--------------------------------------------------------------------------------
    /**
     * Registers a tree model listener, unless it is already registered.
     *
     * @param listener The listener to be added
     */
    public void addTreeModelListener(TreeModelListener listener) {
        log("addTreeModelListener()");
        // A duplicate registration is ignored, so each listener receives each event once.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }


    //--------------------------------------------------------------------------------
    /**
     * Unregisters a tree model listener.
     *
     * @param listener The listener to be removed
     */
    public void removeTreeModelListener(TreeModelListener listener) {
        log("removeTreeModelListener()");
        _listeners.remove(listener);
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the child attribute of the CMapOutlineTreeModel object
     *
     * @param parent The parent of the desired child.
     * @param index  The index of the required child.
     * @return The child value
     */
    public Object getChild(Object parent, int index) {
        if (parent == _treeRoot) {
            // elementAt throws for an index outside 0..size-1.
            return _rootChildren.elementAt(index);
        }
        CMapTreeNode tn = (CMapTreeNode) parent;
        return tn.getChild(index);
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the childCount attribute of the CMapOutlineTreeModel object
     *
     * @param parent The parent whose children are counted
     * @return The childCount value
     */
    public int getChildCount(Object parent) {
        if (parent == _treeRoot) {
            return _rootChildren.size();
        }
        CMapTreeNode tn = (CMapTreeNode) parent;
        return tn.getChildCount();
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the indexOfChild attribute of the CMapOutlineTreeModel object
     *
     * @param parent The parent of the child
     * @param child  The child to look for
     * @return The indexOfChild value
     */
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == _treeRoot) {
            // This is -1 when the child is not at root level.
            return _rootChildren.indexOf(child);
        }
        CMapTreeNode tn = (CMapTreeNode) parent;
        return tn.getIndexOfChild(child);
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the root attribute of the CMapOutlineTreeModel object
     *
     * @return The root value
     */
    public Object getRoot() {
        return _treeRoot;
    }


    //--------------------------------------------------------------------------------
    /**
     * Not implemented: only logs a warning.
     *
     * @param path     The path of the changed item
     * @param newValue The new value
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        // An edit made through the tree leaves the wrapped node's label unchanged.
        log("valueForPathChanged [WARNING: NOT IMPLEMENTED!!!!]");
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the leaf attribute of the CMapOutlineTreeModel object
     *
     * @param treeNode The tree node to check
     * @return The leaf value
     */
    public boolean isLeaf(Object treeNode) {
        if (treeNode == _treeRoot) {
            // the root is not leaf.
            return false;
        }
        CMapTreeNode cmTreeNode = (CMapTreeNode) treeNode;
        Node node = cmTreeNode.getNode();

        // The test uses the node's outgoing connections, not the built children. If every target
        // is an ancestor (skipped by reset), this is false while getChildCount is 0.
        return (!node.getOutgoingConnectionRefs().hasMoreElements());
    }


    //--------------------------------------------------------------------------------
    /**
     * Keeps the tree consistent with a node added to the CMap: a new root node is inserted at the
     * root level, otherwise the tree nodes of its parents are rebuilt.
     */

    public void nodeAdded(Node node) {
        log("nodeAdded:" + node.getLabel());
        // A root node is one with no incoming connections, the same rule used at construction.
        if (isRootNode(node)) {
            // we must insert this node into the rootChildren...
            CMapTreeNode cmTreeNode = new CMapTreeNode(node, null);
            // The node is appended without sorting, unlike children inside a CMapTreeNode, so its
            // index is the last position.
            _rootChildren.add(cmTreeNode);
            // ... and report this new node
            Object[] arrPath = {_treeRoot};
            // With 3 root children before the add, the new one is reported at index 3.
            int[] childIndices = {_rootChildren.size() - 1};
            Object[] childrenObj = {cmTreeNode};
            TreeModelEvent evt = new TreeModelEvent(this, arrPath, childIndices, childrenObj);

            Enumeration en = _listeners.elements();
            while (en.hasMoreElements()) {
                TreeModelListener list = (TreeModelListener) en.nextElement();
                list.treeNodesInserted(evt);
            }
        } else {
            // Every tree node of each source node gets the new node as a child through reset.
            // reset only adds missing children and keeps the existing ones.
            Enumeration en = node.getIncomingConnectionRefs();
            while (en.hasMoreElements()) {
                Connection conn = (Connection) en.nextElement();
                Node parentNode = conn.getFirstNodeRef();
                // Every CMapTreeNode wrapping parentNode is rebuilt and reported; a node never
                // placed in any tree has none.
                updateTree(parentNode);
            }
        }
    }


    //--------------------------------------------------------------------------------
    /**
     * Reports a change of the text of a node to the listeners.
     *
     * @param node    The changed node
     * @param oldText The previous text of the node
     */
    public void nodeTextChanged(Node node, String oldText) {
        // we have a changed node.
        Vector vAux = (Vector) node.getTrans(CMapTreeNode._KEY);
        // null means the node never appeared in any tree, so there is nothing to report.
        if (vAux != null) {
            for (int i = 0; i < vAux.size(); i++) {
                CMapTreeNode treeNode = (CMapTreeNode) vAux.elementAt(i);
                // we have the treeNode...now we must report the change
                Vector path = getPathToRoot(treeNode);
                // getPathToRoot ends at the changed tree node itself. Dropping it makes the event
                // carry the path to its parent.
                path.remove(path.size() - 1);
                Object[] arrPath = path.toArray();
                Object parent = treeNode.getParent();
                if (parent == null)
                    parent = _treeRoot;
                int[] childIndices = {getIndexOfChild(parent, treeNode)};
                Object[] childrenObj = {treeNode};

                // One event is sent per tree node, because the same node can appear in several
                // places.
                TreeModelEvent evt = new TreeModelEvent(this, arrPath, childIndices, childrenObj);
                Enumeration listeners = _listeners.elements();
                while (listeners.hasMoreElements()) {
                    TreeModelListener lst = (TreeModelListener) listeners.nextElement();
                    lst.treeNodesChanged(evt);
                }
            }
        }
    }


    //--------------------------------------------------------------------------------
    /**
     * Updates the tree after a connection has been added to the CMap.
     *
     * @param conn The added connection
     */
    public void connectionAdded(Connection conn) {
        // Order matters. makeRootConsistent deletes the target's root-level copy, and that drops
        // its entry from the target's list before the list is read at line 256, so the removed
        // copy is not reset.
        System.out.println("Connection ADDED :::: " +
                conn.getFirstNodeRef().getLabel() + "-->" +
                conn.getSecondNodeRef().getLabel());
        // updating the old root, if any, which is no longer a root
        makeRootConsistent();
        // updating trees which contain the source node.
        updateTree(conn.getFirstNodeRef());
        // let's update the trees which contain the second node in the conn
        Vector vAux = (Vector) conn.getSecondNodeRef().getTrans(CMapTreeNode._KEY);
        // This list includes only the copies still in the tree after makeRootConsistent.
        if (vAux == null)
            return;
        Enumeration en = vAux.elements();
        while (en.hasMoreElements()) {
            CMapTreeNode treeNode = (CMapTreeNode) en.nextElement();
            treeNode.reset();
        }
    }


    //--------------------------------------------------------------------------------
    /**
     * Does nothing.
     *
     * @param conn The removed connection
     */
    public void connectionRemoved(Connection conn) {
    }


    //--------------------------------------------------------------------------------
    /**
     * Removes every tree node representing the given node and reports it to the listeners.
     *
     * @param node The removed node
     */
    public void nodeRemoved(Node node) {
        // try to remove the node from the tree
        Vector vAux = (Vector) node.getTrans(CMapTreeNode._KEY);
        if (vAux == null)
            return;
        // The loop walks a clone because treeNode.delete() removes entries from this same vector
        // through deleteRef. Removing from the live vector while enumerating it would skip
        // elements.
        Enumeration en = ((Vector) vAux.clone()).elements();
        while (en.hasMoreElements()) {
            CMapTreeNode treeNode = (CMapTreeNode) en.nextElement();
            Vector path = getPathToRoot(treeNode);
            // getPathToRoot always returns at least two elements, so this always drops the node
            // and leaves its parent's path.
            if (path.size() > 1)
                path.remove(path.size() - 1);

            Object[] arrPath = path.toArray();
            // a tree node without parent hangs from the tree root
            Object parent = treeNode.getParent();
            if (parent == null)
                parent = _treeRoot;
            System.out.println("getting the index:: " + treeNode.getParent() + " -- " + treeNode.toString());
            // The index is read while the tree node is still in its parent's children (or in the
            // root children).
            int index[] = {getIndexOfChild(parent, treeNode)};
            // Only the index is sent; the children array is null.
            TreeModelEvent evt = new TreeModelEvent(this, arrPath,
                    index, null);
            Enumeration listeners = _listeners.elements();
            while (listeners.hasMoreElements()) {
                TreeModelListener lst = (TreeModelListener) listeners.nextElement();
                lst.treeNodesRemoved(evt);
            }
            if (parent == _treeRoot)
                _rootChildren.remove(treeNode);
            // Listeners are notified first, then the tree node and its whole subtree are
            // unregistered from their wrapped nodes.
            treeNode.delete();
        }
    }


    //--------------------------------------------------------------------------------
    /**
     * Rebuilds every tree node representing the given node and reports the structure change.
     *
     * @param node The node whose tree nodes are rebuilt
     */
    private void updateTree(Node node) {
        // Each copy is rebuilt, then reported with a path that ends at the copy itself, since its
        // subtree may have gained children.
        Vector vAux = (Vector) node.getTrans(CMapTreeNode._KEY);
        if (vAux == null)
            return;
        Enumeration en = vAux.elements();
        while (en.hasMoreElements()) {
            CMapTreeNode treeNode = (CMapTreeNode) en.nextElement();
            treeNode.reset();
            Vector path = getPathToRoot(treeNode);
            Object[] arrPath = path.toArray();

            TreeModelEvent evt = new TreeModelEvent(this, arrPath);
            Enumeration listeners = _listeners.elements();
            while (listeners.hasMoreElements()) {
                TreeModelListener lst = (TreeModelListener) listeners.nextElement();
                lst.treeStructureChanged(evt);
            }
        }
    }


    //--------------------------------------------------------------------------------
    /**
     * Removes from the root children every node which now has incoming connections.
     */
    private void makeRootConsistent() {
        // index counts positions in the vector before removal, and it advances for removed entries
        // too. The indices therefore come out ascending and refer to the old positions. Example:
        // with children A, B, C where A and C gained incoming links, the indices are {0, 2}.
        int index = 0;
        Vector indexList = new Vector();
        Iterator it = _rootChildren.iterator();
        while (it.hasNext()) {
            CMapTreeNode treeNode = (CMapTreeNode) it.next();
            if (!isRootNode(treeNode.getNode())) {
                it.remove();
                indexList.add(Integer.valueOf(index));
                // This unregisters the whole removed subtree, so later getTrans lookups no longer
                // find these copies.
                treeNode.delete();
            }
            index++;
        }
        int[] indices = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            indices[i] = ((Integer) indexList.elementAt(i)).intValue();
        }
        // reporting the change in the root level
        Object[] arrPath = {_treeRoot};
        // The event is fired even when no child was removed, and then indices is empty.
        TreeModelEvent evt = new TreeModelEvent(this, arrPath,
                indices, null);
        Enumeration listeners = _listeners.elements();
        while (listeners.hasMoreElements()) {
            TreeModelListener list = (TreeModelListener) listeners.nextElement();
            list.treeNodesRemoved(evt);
        }
    }


    //--------------------------------------------------------------------------------
    /**
     * Builds the path to the treeNode, including the rootTree.
     *
     * @param treeNode The last element of the path
     * @return The pathToRoot value
     */
    protected Vector getPathToRoot(CMapTreeNode treeNode) {
        // Recursion stops at a tree node with no parent, which hangs from _treeRoot. Example: for
        // root child A with child B the path is [root, A, B]. The depth is bounded because reset
        // never adds an ancestor as a child.
        if (treeNode.getParent() == null) {
            Vector ret = new Vector();
            ret.add(_treeRoot);
            ret.add(treeNode);
            return ret;
        }
        Vector ret = getPathToRoot((CMapTreeNode) treeNode.getParent());
        ret.add(treeNode);
        return ret;
    }


    //--------------------------------------------------------------------------------
    /**
     * A node is a root node when it has no incoming connections.
     *
     * @param node The node to check
     * @return true if the node has no incoming connections
     */
    protected boolean isRootNode(Node node) {
        // This is true when the node has no incoming connection at all.
        return (!node.getIncomingConnectionRefs().hasMoreElements());
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the cMapRootNodes attribute of the CMapOutlineTreeModel object
     *
     * @return The cMapRootNodes value
     */
    private Vector getCMapRootNodes() {
        Vector vAux = new Vector();
        Enumeration en = _cmap.getConceptRefs();
        while (en.hasMoreElements()) {
            Concept conc = (Concept) en.nextElement();
            // Only concepts from getConceptRefs can start a tree. The test is the same as
            // isRootNode.
            if (!conc.getIncomingConnectionRefs().hasMoreElements()) {
                vAux.add(new CMapTreeNode(conc, null));
            }
        }
        return vAux;
    }

    /**
     * Log messages go to standard output.
     */
    private void log(String msg) {
        System.out.println("[CMapOutlineTreeModel] " + msg);
    }

}

package nlk.listView.gui;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Connection;
import nlk.base.Node;

/**
 * ConceptMap tree node for operating over a map of concepts.
 * <p/>
 * Every CMapTreeNode will wrap a single Node, and the list of children will be built after the
 * outgoing connections of that node. As a note, if two nodes point at each other, they must belong
 * to different trees, so CMapTreeNodes don't contain reference to the root node, rather they
 * contain reference to the CMapTreeNode which points at them.
 */
public class CMapTreeNode {
    // cached for using it in sort operations
    private static Comparator _comp = new CMapTreeNodeComparator();
    /**
     * Key under which each Node stores the Vector of all CMapTreeNodes wrapping it. The model
     * reads the same key.
     */
    public static final String _KEY = "_LOI_KEY_";
    // the node this instance contains
    private Node _node;
    // the parent, if any
    private CMapTreeNode _parent;
    // the children
    private Vector _children;


    //--------------------------------------------------------------------------------
    /**
     * Constructor for the CMapTreeNode object
     *
     * @param node   The wrapped node
     * @param parent The parent tree node, or null
     */
    public CMapTreeNode(Node node, CMapTreeNode parent) {
        System.out.println("!!!!!!!!>>>> NEW CMapTreeNode. PArent: " + parent +
                "  .... " + node.getLabel());
        _node = node;
        // The parent must be set before reset runs in the constructor, because isAncestor walks
        // _parent to stop cycles. Without it, A->B->A would recurse forever.
        _parent = parent;
        _children = new Vector();
        // One entry is added per tree-node instance, so a node shown in several places has several
        // entries.
        addRef();
        // make the children structure consistent with the pointed node.
        reset();
    }


    //--------------------------------------------------------------------------------
    /**
     * Stores itself into the pointed node. We can reference from the node to every tree where it
     * has been added (same node can belong to different trees).
     */

    private void addRef() {
        Vector vAux = (Vector) _node.getTrans(_KEY);
        if (vAux == null) {
            vAux = new Vector();
            _node.putTrans(_KEY, vAux);
        }
        vAux.add(this);
    }


    //--------------------------------------------------------------------------------
    /**
     * Disconnects this tree node and, recursively, its whole subtree from the wrapped nodes.
     */
    protected void delete() {
        // Only the registrations are dropped. This node stays in its parent's children, and its
        // own children vector is left unchanged.
        deleteRef();
        // delete the subtrees in cascade
        Enumeration en = _children.elements();
        while (en.hasMoreElements()) {
            CMapTreeNode tn = (CMapTreeNode) en.nextElement();
            tn.delete();
        }
    }


    //--------------------------------------------------------------------------------
    /**
     * Removes any self reference added to its own node.
     */
    private void deleteRef() {
        Vector vAux = (Vector) _node.getTrans(_KEY);
        // null means this node was never registered, so there is nothing to remove.
        if (vAux == null) {
            // error: a treeNode never included itself into the pointed node
            return;
        }
        vAux.remove(this);
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the node attribute of the CMapTreeNode object
     *
     * @return The node value
     */
    public Node getNode() {
        return _node;
    }


    //--------------------------------------------------------------------------------
    /**
     * Returns the text of its pointed node
     *
     * @return The label with whitespace runs collapsed to single spaces
     */
    public String toString() {
        // For example, "big\n  dog" is shown as "big dog".
        return _node.getLabel().replaceAll("\\s+", " ");
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the parent attribute of the CMapTreeNode object
     *
     * @return The parent value
     */
    public Object getParent() {
        return _parent;
    }


    //--------------------------------------------------------------------------------
    /**
     * this method is protected because the model is responsible for keeping the
     * parent-children relation in sync.
     *
     * @param parent The new parent
     */
    protected void setParent(CMapTreeNode parent) {
        // parent must not be null, because it is dereferenced for the log line.
        System.out.println("calling set parent [" + toString() + "]: " + parent.toString() + " ((" + _parent);
        _parent = parent;
    }


    //--------------------------------------------------------------------------------
    /**
     * recreates the whole structure according to the connections of the represented node
     * takes in account that every node should be represented just once as a child into the children
     * list. Each node in the tree points at the actual parent of the node (in order to visualize
     * paths to the root), and no cycle is followed.
     */
    public void reset() {
        // walk through the pointed node...for each outgoing connection, add a child if:
        //   1) the node which the connection points at is not already a child
        //   2) the node which the connection points at is not an ancestor (closed cycle prevention.
        //       If not, one path to the root could never been constructed)
        Enumeration en = _node.getOutgoingConnectionRefs();
        while (en.hasMoreElements()) {
            Connection conn = (Connection) en.nextElement();
            // The candidate child is the connection's target.
            Node node = conn.getSecondNodeRef();

            // filtering the candidates to be added into the children vector
            if (isAncestor(node)) continue;

            // Duplicates are judged by the identity of the wrapped node, so two connections to the
            // same target give one child. Existing children are never removed here, even if their
            // connection no longer exists.
            boolean alreadyChild = false;
            for (int i = 0; !alreadyChild && i < _children.size(); i++) {
                CMapTreeNode tn = (CMapTreeNode) _children.elementAt(i);
                if (tn.getNode() == node) {
                    alreadyChild = true;
                }
            }
            if (!alreadyChild) {
                // The new child builds its own subtree in its constructor.
                CMapTreeNode tn = new CMapTreeNode(node, this);
                _children.add(tn);
            }
        }

        // update the parents of all the children
        en = _children.elements();
        while (en.hasMoreElements()) {
            CMapTreeNode child = (CMapTreeNode) en.nextElement();
            // This also resets the parent of children created by earlier calls.
            child.setParent(this);
        }
        // sort the children according to their label
        Collections.sort(_children, _comp);
    }


    //--------------------------------------------------------------------------------
    /**
     * Check recursively the ancestors to find "node"
     *
     * @param node The node to look for
     * @return true if an ancestor wraps the node
     */
    public boolean isAncestor(Node node) {
        // The walk starts at the parent, not at this node. A connection from a node to itself
        // therefore yields one child wrapping the same node, and that child's reset then finds it
        // as an ancestor and stops.
        CMapTreeNode parent = _parent;
        while (parent != null) {
            if (parent.getNode() == node)
                return true;
            parent = (CMapTreeNode) parent.getParent();
        }
        return false;
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the child attribute of the CMapTreeNode object
     *
     * @param index The index of the child
     * @return The child value
     */
    public CMapTreeNode getChild(int index) {
        // This throws for an index out of range.
        return (CMapTreeNode) _children.get(index);
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the childCount attribute of the CMapTreeNode object
     *
     * @return The childCount value
     */
    public int getChildCount() {
        return _children.size();
    }


    //--------------------------------------------------------------------------------
    /**
     * Gets the indexOfChild attribute of the CMapTreeNode object
     *
     * @param child The child to look for
     * @return The indexOfChild value
     */
    public int getIndexOfChild(Object child) {
        // This is -1 when the object is not a child.
        return _children.indexOf(child);
    }

    //--------------------------------------------------------------------------------
    /**
     * Concept map outline tree node comparator.
     */
    private static class CMapTreeNodeComparator implements Comparator {

        //--------------------------------------------------------------------------------
        /**
         * Compares two tree nodes by their labels, ignoring case.
         *
         * @param obj1 The first object
         * @param obj2 The second object
         * @return The comparison result, 0 if either is not a CMapTreeNode
         */
        public int compare(Object obj1, Object obj2) {
            // Objects that are not tree nodes compare as equal.
            int ret = 0;
            if (obj1 instanceof CMapTreeNode &&
                    obj2 instanceof CMapTreeNode) {
                CMapTreeNode node1 = (CMapTreeNode) obj1;
                CMapTreeNode node2 = (CMapTreeNode) obj2;
                // Labels are compared after whitespace collapsing, ignoring case, so "apple" sorts
                // before "Banana". Collections.sort is stable, so equal labels keep their
                // insertion order.
                ret = String.CASE_INSENSITIVE_ORDER.compare(node1.toString(),
                        node2.toString());
            }
            return ret;
        }

    }
}

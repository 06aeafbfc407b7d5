/*
 * Keeps a DefaultTreeModel's nodes but reports each parent's children in the order of a
 * ViewNodeCollator, caching one sorted Vector per parent in _sortedNodes. getChildCount, getChild
 * and getIndexOfChild all read that cached order. The cache is cleared when the sort key or
 * direction changes, and a parent's entry is dropped whenever an event for it is fired. Each fired
 * event is sent twice over: listeners that are PeerTreeModelListener get the original unsorted
 * indices, while all others get indices translated into sorted positions through fixIndices.
 * setRoot raises a flag so that the resulting structure change reaches only the non-peer
 * listeners.
 */
package nlk.folderBrowser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A DefaultTreeModel with sorted entries.
 */
public class SortableTreeModel extends DefaultTreeModel
{
    /**
     * Sort keys, stored in _sortBy and passed on to ViewNodeCollator, which decides what each one
     * compares.
     */
    public final static int NAME     = 0;
    public final static int MIMETYPE = 1;
    public final static int MODIFIED = 2;

    public void toggleSortDirection()
    {
	_collator.toggleSortDirection();
	// Clearing the cache makes the next child query sort again in the new direction; no event is
	// fired here.
	_sortedNodes.clear();
    }

    public void setRoot(TreeNode root)
    {
	// DefaultTreeModel.setRoot fires a structure-changed event, and fireTreeStructureChanged reads
	// this flag while that happens.
	_setRoot = true;
	super.setRoot(root);
	_setRoot = false;
    }

    public void sortBy(int sortBy)
    {
	_sortBy = sortBy;
	_collator.sortBy(sortBy);
	_sortedNodes.clear();
    }

    /**
     * Counts come from the sorted copy, so they match the indices used by getChild and
     * getIndexOfChild.
     */
    public int getChildCount(Object parent)
    {
	return getSortedChildren(parent).size();
    }

    public Object getChild(Object parent, int index)
    {
	return getSortedChildren(parent).elementAt(index);
    }

    public int getIndexOfChild(Object parent, Object child)
    {
	// Returns -1 when the child is not in the parent's sorted list, as Vector.indexOf does.
	return getSortedChildren(parent).indexOf(child);
    }

    public int getSortBy() { return _sortBy; }

    protected void fireTreeNodesInserted(Object source, Object[] path, 
					 int[] childIndices, Object[] children)
    {
	if(path == null) {
	    return;
	}
	Object parent = path[path.length - 1];
	int[] childIndicesSorted = null;
	Object[] childrenSorted = null;

	// Dropping the cached order first makes getSortedChildren re-sort with the inserted nodes
	// included.
	_sortedNodes.remove(parent);

	if(childIndices != null) {
	    Vector childrenV = getSortedChildren(parent);
	    Object[] retVal = fixIndices(childrenV, childIndices, children);
	    childIndicesSorted = (int[]) retVal[0];
	    childrenSorted = (Object[]) retVal[1];
	}

	Object[] listeners = listenerList.getListenerList();
	TreeModelEvent e = null;
	TreeModelEvent eSorted = null;
	// The listener list stores class/listener pairs, so stepping back by two from the end visits
	// each listener, last added first; each event is built lazily and then shared.
	for(int i = listeners.length - 2; i >= 0; i -= 2) {
	    if(listeners[i] == TreeModelListener.class) {
		TreeModelListener listener = 
		    (TreeModelListener) listeners[i+1];
		if(listener instanceof PeerTreeModelListener) {
		    if(e == null) {
			e = new TreeModelEvent(source, path, 
					       childIndices, children);
		    }
		    listener.treeNodesInserted(e);
		} else {
		    if(eSorted == null) {
			eSorted = new TreeModelEvent(source, path, 
						     childIndicesSorted,
						     childrenSorted);
		    }
		    listener.treeNodesInserted(eSorted);
		}
	    }
	}
    }

    /**
     * Reports changed thumbnails using the parent's current sorted order without invalidating it;
     * for example, with sorted children [a,b,c,d] and changed {b,d}, non-peer listeners get
     * indices [1,3].
     */
    public void thumbnailsChanged(ViewNode parent, Collection changedNodes)
    {
	Vector childrenV = getSortedChildren(parent);
	int i = 0;
	int count = 0;
	int[] sortedIndices = new int[changedNodes.size()];
	Object[] sortedChildren = new Object[changedNodes.size()];
	Iterator iter = childrenV.iterator();
	while(iter.hasNext()) {
	    Object node = iter.next();
	    if(changedNodes.contains(node)) {
		sortedIndices[i] = count;
		sortedChildren[i] = node;
		i++;
	    }
	    count++;
	}
	TreeModelEvent e = null;
	TreeModelEvent eSorted = null;
	Object[] listeners = listenerList.getListenerList();
	for(i = listeners.length - 2; i >= 0; i -= 2) {
	    if(listeners[i] == TreeModelListener.class) {
		TreeModelListener listener = 
		    (TreeModelListener) listeners[i+1];
		// Peer listeners get the unsorted collection through their own callback, not a
		// TreeModelEvent.
		if(listener instanceof PeerTreeModelListener) {
		    ((PeerTreeModelListener) listener).
			thumbnailsChanged(this, parent, changedNodes);
		} else {
		    if(eSorted == null && sortedIndices != null) {
			eSorted = new TreeModelEvent(this, parent.getPath(), 
						     sortedIndices,
						     sortedChildren);
		    }
		    if(eSorted != null)
			listener.treeNodesChanged(eSorted);
		}
	    }
	}
    }
    
    protected void fireTreeNodesChanged(Object source, Object[] path, 
					int[] childIndices, Object[] children)
    {
	if(children != null && children.length == 1 &&
	   children[0] instanceof LoadingNode) {
	    // Optimized case: send a regular TreeModelEvent if the only
	    // node that is being changed is a "Loading..." node.
	    // This will avoid a relatively expensive call to getSortedChildren()
	    // later on.
	    super.fireTreeNodesChanged(source, path, childIndices, children);
	    return;
	}
	if(path == null) {
	    return;
	}
	Object parent = path[path.length - 1];
	int[] childIndicesSorted = null;
	Object[] childrenSorted = null;

	// The old sorted list is kept so it can be compared with a fresh sort, to find children that
	// appeared or vanished since the last sort.
	Vector oldChildrenV = (Vector) _sortedNodes.remove(parent);

	if(childIndices != null) {
	    Vector childrenV = getSortedChildren(parent);
	    int[] changedIndices = new int[childIndices.length];
	    Object[] changedChildren = new Object[children.length];
	    // Copies are compacted in place by removeChildrenFromArrays, which keeps the caller's
	    // arrays unchanged.
	    System.arraycopy(childIndices, 0, changedIndices, 0, 
			     childIndices.length);
	    System.arraycopy(children, 0, changedChildren, 0, 
			     children.length);

	    //
	    // Remove the children that were removed since the last time
	    // we sorted together with the indices before we calculate
	    // the sort order indices.  Otherwise the indices of the 
	    // removed children would be invalid.
	    //

	    if(oldChildrenV != null) {
		// Starts with every old child and strikes off each one still present; what remains was
		// removed, and unmatched new entries were added. Example: old [a,b,c] and new [a,c,d] give
		// removed [b] and new [d], which leads to a structure change.
		ArrayList removedChildren = new ArrayList(oldChildrenV);
		ArrayList newChildren = new ArrayList();
		Iterator iter = childrenV.iterator();
		while(iter.hasNext()) {
		    TreeNode child = (TreeNode) iter.next();
		    if(!removedChildren.remove(child)) {
			newChildren.add(child);
		    }
		}

		if(!newChildren.isEmpty() && !removedChildren.isEmpty()) {
		    // At least one children were added to the parent,
		    // and at least one children were removed from the parent.
		    // Resort to the expensive tree structure changed event
		    // because it's too tricky to figure out what to do
		    // with both adds and removes.
		    fireTreeStructureChanged(source, path, null, null);
		    return;
		} else if(!newChildren.isEmpty()) {
		    removeChildrenFromArrays(newChildren, changedIndices, 
					     changedChildren);
		    int[] insertedIndices = new int[newChildren.size()];
		    for(int i = 0; i < newChildren.size(); i++) {
			TreeNode child = (TreeNode) newChildren.get(i);
			// Insert positions come from the fresh sorted list, where the new children now are.
			insertedIndices[i] = childrenV.indexOf(child);
		    }
		    Object[] listeners = listenerList.getListenerList();
		    TreeModelEvent e = 
			new TreeModelEvent(source, path, insertedIndices,
					   newChildren.toArray());
		    for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == TreeModelListener.class) {
			    TreeModelListener listener = 
				(TreeModelListener) listeners[i+1];
			    if(!(listener instanceof PeerTreeModelListener)) {
				// Only non-peer listeners learn of the inserts, because peers see the unsorted
				// change event below.
				listener.treeNodesInserted(e);
			    }
			}
		    }
		} else if(!removedChildren.isEmpty()) {
		    removeChildrenFromArrays(removedChildren, changedIndices, 
					     changedChildren);
		    int[] removedIndices = new int[removedChildren.size()];
		    for(int i = 0; i < removedChildren.size(); i++) {
			TreeNode child = (TreeNode) removedChildren.get(i);
			// Removed children no longer exist in the new list, so their positions are taken from
			// the old sorted list.
			removedIndices[i] = oldChildrenV.indexOf(child);
		    }
		    Object[] listeners = listenerList.getListenerList();
		    TreeModelEvent e = 
			new TreeModelEvent(source, path, removedIndices,
					   removedChildren.toArray());
		    for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == TreeModelListener.class) {
			    TreeModelListener listener = 
				(TreeModelListener) listeners[i+1];
			    if(!(listener instanceof PeerTreeModelListener)) {
				listener.treeNodesRemoved(e);
			    }
			}
		    }
		}
	    }

            // Translates the remaining changed children into their positions in the sorted list.
            Object[] retVal = fixIndices(childrenV, changedIndices, 
                changedChildren);
            childIndicesSorted = (int[]) retVal[0];
            childrenSorted = (Object[]) retVal[1];
        }

        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        TreeModelEvent eSorted = null;
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] == TreeModelListener.class) {
                TreeModelListener listener = 
                    (TreeModelListener) listeners[i+1];
                if(listener instanceof PeerTreeModelListener) {
                    if(e == null) {
                        e = new TreeModelEvent(source, path, 
                            childIndices, children);
                    }
                    listener.treeNodesChanged(e);
                } else {
                    // fixIndices returns null arrays when none of the changed children are in the
                    // sorted list, and then non-peer listeners get no change event.
                    if(eSorted == null && childIndicesSorted != null) {
                        eSorted = new TreeModelEvent(source, path, 
                            childIndicesSorted, childrenSorted);
                    }
                    if(eSorted != null)
                        listener.treeNodesChanged(eSorted);
                }
            }
        }
    }

    /**
     * Moves the entries whose child is not in childrenToRemove to the front, keeping each index
     * beside its child; for example, children [a,b,c] with b removed become [a,c,c] with the
     * indices shifted the same way.
     */
    private void removeChildrenFromArrays(List childrenToRemove,
	int[] childIndices, Object[] children)
    {
	int j = 0;
	for(int i = 0; i < children.length; i++) {
	    if(!childrenToRemove.contains(children[i])) {
		children[j] = children[i];
		childIndices[j] = childIndices[i];
		j++;
	    }
	}
	Object[] tempChildren = new Object[j];
	int[] tempIndices = new int[j];
	System.arraycopy(children, 0, tempChildren, 0, j);
	System.arraycopy(childIndices, 0, tempIndices, 0, j);
	children = tempChildren;
	childIndices = tempIndices;
    }

    protected void fireTreeNodesRemoved(Object source, Object[] path, 
					int[] childIndices, Object[] children)
    {
	//
	// Optimized case: send a TreeModelEvent if the only node that is
	// being removed is a "Loading..." node.  This avoids a relatively
	// expensive call to getSortedChildren() later.
	//

	if(children != null && children.length == 1 && 
	   children[0] instanceof LoadingNode) {
	    // the parent's sorted children, which held the "Loading..." node, are sorted again
	    _sortedNodes.remove(path[path.length - 1]);
	    super.fireTreeNodesRemoved(source, path, childIndices, children);
	    return;
	}
	if(path == null) {
	    return;
	}
	Object parent = path[path.length - 1];
	int[] childIndicesSorted = null;
	Object[] childrenSorted = null;

	// Dropping the entry means the next query sorts the parent's remaining children again.
	_sortedNodes.remove(parent);

	// The removed children are gone from the parent, so they are put back where they were and
	// sorted to get the positions they held before removal (a relisted folder holds an old and a
	// new node of one resource, which sort alike, for a moment). This list is not cached.
	if(childIndices != null) {
	    TreeNode node = (TreeNode) parent;
	    Enumeration childrenE = node.children();
	    Vector childrenV = new Vector();
	    while(childrenE.hasMoreElements()) {
		childrenV.addElement(childrenE.nextElement());
	    }
	    for(int i = 0; i < children.length; i++) {
		// Each insert shifts later elements, so this rebuilds the old list only when indices
		// ascend; example: [x,z] with y at 1 becomes [x,y,z].
		childrenV.insertElementAt(children[i], childIndices[i]);
	    }
	    // Sorted like a cached list, so the positions match what non-peer listeners last saw.
	    sortNodes(childrenV);

	    Object[] retVal = fixIndices(childrenV, childIndices, children);
	    childIndicesSorted = (int[]) retVal[0];
	    childrenSorted = (Object[]) retVal[1];
	}

	Object[] listeners = listenerList.getListenerList();
	TreeModelEvent e = null;
	TreeModelEvent eSorted = null;
	for(int i = listeners.length - 2; i >= 0; i -= 2) {
	    if(listeners[i] == TreeModelListener.class) {
		TreeModelListener listener = 
		    (TreeModelListener) listeners[i+1];
		if(listener instanceof PeerTreeModelListener) {
		    if(e == null) {
			e = new TreeModelEvent(source, path, 
					       childIndices, children);
		    }
		    listener.treeNodesRemoved(e);
		} else {
		    if(eSorted == null) {
			eSorted = new TreeModelEvent(source, path, 
						     childIndicesSorted,
						     childrenSorted);
		    }
		    listener.treeNodesRemoved(eSorted);
		}
	    }
	}
    }

    protected void fireTreeStructureChanged(Object source, Object[] path, 
					    int[] childIndices, 
					    Object[] children)
    {
	if(path == null) {
	    return;
	}
	Object parent = path[path.length - 1];

	// Only the parent's own cached order is dropped here.
	_sortedNodes.remove(parent);

	//
	// If the new tree structure was set via setRoot(), don't send a tree
	// structure changed event to the peer tree model.
	//
	if(_setRoot) {
	    Object[] listeners = listenerList.getListenerList();
	    TreeModelEvent e = null;
	    for(int i = listeners.length - 2; i >= 0; i -= 2) {
		if(listeners[i] == TreeModelListener.class) {
		    TreeModelListener listener = 
			(TreeModelListener) listeners[i+1];
		    if(!(listener instanceof PeerTreeModelListener)) {
			if(e == null) {
			    e = new TreeModelEvent(source, path, null, null);
			}
			listener.treeStructureChanged(e);
		    }
		}
	    }
	} else {
	    // For any other structure change, every listener, peers included, gets the event without
	    // child arrays.
	    super.fireTreeStructureChanged(source, path, null, null);
	}
    }

    /**
     * Collections.sort is stable, so nodes the collator ranks equal keep the node's own child
     * order; subclasses may override this to change the order.
     */
    protected void sortNodes(Vector nodes)
    { 
	Collections.sort(nodes, _collator); 
    }

    /**
     * Builds and caches a sorted copy of the parent's children on first use; parent must be a
     * TreeNode, or the cast throws ClassCastException.
     */
    private Vector getSortedChildren(Object parent)
    {
	TreeNode node = (TreeNode) parent;
	Vector childrenV = (Vector) _sortedNodes.get(parent);
	if(childrenV == null) {
	    Enumeration children = node.children();
	    childrenV = new Vector();
	    while(children.hasMoreElements()) {
		childrenV.addElement(children.nextElement());
	    }
	    sortNodes(childrenV);
	    // The entry stays until an event for this parent, sortBy or toggleSortDirection removes
	    // it.
	    _sortedNodes.put(node, childrenV);
	}
	return childrenV;
    }

    /**
     * Maps given children to their positions in childrenV, in sorted order rather than input
     * order: with childrenV [a,b,c,d] and children {d,b} it returns indices [1,3] and children
     * [b,d]. Children not in childrenV are dropped, and both arrays are null when none match.
     */
    private Object[] fixIndices(Vector childrenV, int[] childIndices, 
				Object[] children)
    {
	int[] childIndicesSorted = null;
	Object[] childrenSorted = null;
	int[] tempChildIndicesSorted = new int[childIndices.length];
	Object[] tempChildrenSorted = new Object[children.length];
	HashSet newSet = new HashSet(children.length);
	for(int i = 0; i < children.length; i++)
	    newSet.add(children[i]);
	Iterator iter = childrenV.iterator();
	int i = 0;
	int j = 0;
	while(iter.hasNext()) {
	    Object o = iter.next();
	    if(newSet.contains(o)) {
		tempChildIndicesSorted[j] = i;
		tempChildrenSorted[j] = o;
		j++;
	    }
	    i++;
	}
	if(j > 0) {
	    // When every child was found, the full-size arrays are returned as they are, without
	    // copying.
	    if(tempChildIndicesSorted.length == j) {
		childIndicesSorted = tempChildIndicesSorted;
		childrenSorted = tempChildrenSorted;
	    } else {
		childIndicesSorted = new int[j];
		childrenSorted = new Object[j];
		System.arraycopy(tempChildIndicesSorted, 0, childIndicesSorted, 
		    0, j);
		System.arraycopy(tempChildrenSorted, 0, childrenSorted, 0, j);
	    }
	}
	// Returned as a pair: element 0 is the int[] of indices and element 1 is the Object[] of
	// children.
	Object[] retVal = new Object[2];
	retVal[0] = childIndicesSorted;
	retVal[1] = childrenSorted;
	return retVal;
    }

    public SortableTreeModel(TreeNode root, int sortBy)
    {
	super(root);
	_sortBy = sortBy;
	// The collator starts with the same key as _sortBy, so getSortBy matches the order used.
	_collator = new ViewNodeCollator(sortBy);
    }

    /**
     * True only while setRoot's call to the superclass runs.
     */
    private boolean _setRoot = false;
    private ViewNodeCollator _collator;
    private int _sortBy;
    /**
     * Maps each parent node to the Vector of its children in sorted order.
     */
    private Hashtable _sortedNodes = new Hashtable();
}

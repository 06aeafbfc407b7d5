package nlk.folderBrowser;

import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Mirrors a change made in one tree model into every other model in the shared list, so several
 * trees showing the same data stay in step.
 */
public class PeerTreeModelListener implements TreeModelListener
{
	/**
	 * The vector is held by reference, not copied, so models added to or removed from it later
	 * take part in mirroring.
	 */
	public PeerTreeModelListener(Vector treeModels) {
		_treeModels = treeModels;
	}
	
	public void thumbnailsChanged(TreeModel source, ViewNode parent, Collection changedNodes) {
		if (_enabled) {
			Iterator it = _treeModels.iterator();
			while (it.hasNext()) {
				SortableTreeModel tm = (SortableTreeModel)it.next();
				// The source model already has the change; replaying it there would fire the same
				// event twice.
				if (tm != source) {
					// Each peer model carries its own PeerTreeModelListener. Those are switched
					// off while the change is replayed, or each replay would echo back to every
					// other model without end.
					EventListener[] listeners = tm.getListeners(TreeModelListener.class);
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(false);
						}
					}
					// Only SortableTreeModel instances may be in the list here, or the cast above
					// throws ClassCastException.
					tm.thumbnailsChanged(parent, changedNodes);
					// Listeners are switched back on from the same array taken before the replay,
					// so a listener added during the replay stays as it was.
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * We have to do this because events fired because the call below 
	 * cause even more events to be fired which causes a stack overflow.
	 * This is because we have a PeerTreeModelListener registered for each 
	 * model.
	 */
	public void treeNodesChanged(TreeModelEvent e)
	{
		// This is false only while another peer is replaying a change into this model; ignoring
		// the event then is what ends the echo.
		if (_enabled) {
			// Every model in the list and the event source must be DefaultTreeModel instances, or
			// the casts throw ClassCastException.
			DefaultTreeModel src = (DefaultTreeModel)e.getSource();
			Iterator it = _treeModels.iterator();
			while (it.hasNext()) {
				DefaultTreeModel tm = (DefaultTreeModel)it.next();
				if (tm != src) {
					EventListener[] listeners = tm.getListeners(TreeModelListener.class);
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(false);
						}
					}
					// The path's last component is the parent whose children changed; the same
					// child indices are reused, so the peer trees must have the same shape.
					tm.nodesChanged((TreeNode)e.getTreePath().getLastPathComponent(), e.getChildIndices());
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * We have to do this because events fired because the call below 
	 * cause even more events to be fired which causes a stack overflow.
	 * This is because we have a PeerTreeModelListener registered for each 
	 * model.
	 */
	public void treeNodesInserted(TreeModelEvent e)
	{
		if (_enabled) {
			DefaultTreeModel src = (DefaultTreeModel)e.getSource();
			Iterator it = _treeModels.iterator();
			while (it.hasNext()) {
				DefaultTreeModel tm = (DefaultTreeModel)it.next();
				if (tm != src) {
					EventListener[] listeners = tm.getListeners(TreeModelListener.class);
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(false);
						}
					}
					// Indices are passed unchanged, so each peer model must already hold the new
					// children at the same positions under the same parent.
					tm.nodesWereInserted((TreeNode)e.getTreePath().getLastPathComponent(), e.getChildIndices());
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * We have to do this because events fired because the call below 
	 * cause even more events to be fired which causes a stack overflow.
	 * This is because we have a PeerTreeModelListener registered for each 
	 * model.
	 */
	public void treeNodesRemoved(TreeModelEvent e)
	{
		if (_enabled) {
			DefaultTreeModel src = (DefaultTreeModel)e.getSource();
			Iterator it = _treeModels.iterator();
			while (it.hasNext()) {
				DefaultTreeModel tm = (DefaultTreeModel)it.next();
				if (tm != src) {
					EventListener[] listeners = tm.getListeners(TreeModelListener.class);
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(false);
						}
					}
					// The removed children from the event are handed on with their old indices,
					// which peers need once the nodes are gone.
					tm.nodesWereRemoved((TreeNode)e.getTreePath().getLastPathComponent(), e.getChildIndices(), e.getChildren());
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * We have to do this because events fired because the call below 
	 * cause even more events to be fired which causes a stack overflow.
	 * This is because we have a PeerTreeModelListener registered for each 
	 * model.
	 */
	public void treeStructureChanged(TreeModelEvent e)
	{
		if (_enabled) {
			DefaultTreeModel src = (DefaultTreeModel)e.getSource();
			Iterator it = _treeModels.iterator();
			while (it.hasNext()) {
				DefaultTreeModel tm = (DefaultTreeModel)it.next();
				if (tm != src) {
					EventListener[] listeners = tm.getListeners(TreeModelListener.class);
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(false);
						}
					}
					// Only the parent node is passed; peers then rebuild everything below it.
					tm.nodeStructureChanged((TreeNode)e.getTreePath().getLastPathComponent());
					for (int i = 0; i < listeners.length; i++) {
						if (listeners[i] instanceof PeerTreeModelListener) {
							((PeerTreeModelListener)listeners[i]).setEnabled(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Left unsynchronized; these handlers rely on all events arriving on one thread.
	 */
	protected void setEnabled(boolean enabled) {
		_enabled = enabled;
	}
	
	private boolean _enabled = true;
	private Vector _treeModels = null;
}

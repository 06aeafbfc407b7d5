package nlk.folderBrowser;

import java.util.ArrayList;

import javax.swing.tree.TreeNode;

import nlk.util.resourceChoosers.HomeFoldersHelper;

/** TreeModel for the HomeFolders tree
  * The only reason to override SortableTreeModel is because of HomeFolders
  * which are treated as a custom FolderNode. Since HomeFolder represent one
  * of the children FolderNodes of the userNode, the entire model must be
  * mindful of this so that when it operates on events received from down in
  * the folderNode hierarchy, it can translate this FolderNode to the
  * HomeFolderNode 
  */
public class HomeFoldersTreeModel extends SortableTreeModel {

	/**
	 * The helper is static and fetched once, by the first model constructed.
	 */
	public HomeFoldersTreeModel(javax.swing.tree.TreeNode root, int sortBy) {
		super(root, sortBy);
		if (_helper == null) _helper = HomeFoldersHelper.getInstance();
	}
	/** Determines if node and this TreeModel are on speaking terms
	  * This model may have different nodes than the FolderNode tree model
	  */
	public boolean isNodeInModel(javax.swing.tree.TreeNode node) {
		// A peer of a HomeFolderNode root counts as in the model, even though the peer is not that
		// root.
		if (node == null) return false;
		// this situation is true when model is showing a root
		if (node == root) return true; 

		// trying to get the peer of the root to find a match
		if (root instanceof HomeFolderNode && ((HomeFolderNode)root).getFolderNodePeer() == node) 
			return true;

		// normal case
		return (getPathToRoot(node) != null);
	}

	/** Get HomeFolderNode. If folder represents a home folder and this model is rooted at
	  * the HomeFolderNode then the child IS a HomeFolderNode
	  */
	private HomeFolderNode resolveHomeFolderNode(FolderNode folder) {
		// Tries the model root first, as the same peer or as equal resource info. Otherwise it
		// asks the helper whether this is a home folder and looks up its HomeFolderNode. Returns
		// null for folders without resource info.
		if (folder == null) return null;
		// see if the child node represents the homeFolderPeer
		if (root instanceof HomeFolderNode) {
			HomeFolderNode rootHome = (HomeFolderNode)root;
			// address both cases of child == home peer
			if (rootHome.getFolderNodePeer() == folder ||
			(rootHome.getResourceInfo() != null && folder.getResourceInfo() != null && rootHome.getResourceInfo().equals(folder.getResourceInfo())))
				return rootHome;
		}
		if (folder.getResourceInfo() != null && _helper.isHomeFolder(
				folder.getResourceInfo().getCachedServerId(), folder.getResourceInfo().getResourceId())) {
			HomeFolderNode homeNode = _folderBrowserMod.getHomeFolderNode(
					folder.getResourceInfo().getCachedServerId(), folder.getResourceInfo().getResourceId());
			if (homeNode != null)
				return homeNode;
		}
		return null;
	}
	/** Children were inserted under node.
	  * If FolderNode represents a homefolder and self is in model then fire this event
	  * with representation of HomeFolderNode
	  */
	public void nodesWereInserted(javax.swing.tree.TreeNode node, int[] childIndices) {
		/* 1. Is node is not homeFolder or is not in model 
		 * then this model will do nothing (same as parent class)
		 */
		if (node instanceof FolderNode && !(node instanceof HomeFolderNode)) {
			// Events on a FolderNode that stands for a home folder are re-fired on its
			// HomeFolderNode. Other events fire only if the node belongs to this model and are
			// dropped otherwise.
			FolderNode folder = (FolderNode)node;
			HomeFolderNode homeNode = resolveHomeFolderNode(folder);
			if (homeNode != null) {
				super.nodesWereInserted(homeNode, childIndices);
				return;
			}
		}
		if (isNodeInModel(node))
			super.nodesWereInserted(node, childIndices);
	}
	/** Children were removed from node.
	  * If FolderNode represents a homefolder and self is in model then fire this event
	  * with representation of HomeFolderNode
	  */
	public void nodesWereRemoved(javax.swing.tree.TreeNode node, int[] childIndices, Object[] removedChildren) { 
		/* 1. Is node is not homeFolder or is not in model 
		 * then this model will do nothing (same as parent class)
		 */
		if (node instanceof FolderNode && !(node instanceof HomeFolderNode)) {
			FolderNode folder = (FolderNode)node;
			HomeFolderNode homeNode = resolveHomeFolderNode(folder);
			if (homeNode != null) {
				super.nodesWereRemoved(homeNode, childIndices, removedChildren);
				return;
			}
		}
		if (isNodeInModel(node))
			super.nodesWereRemoved(node, childIndices, removedChildren);
	}
	/** Called when a vector of nodes changes in model
	  * Events originate from the FolderNode side of things, so we must act as 
	  * a translator to HomeFolderNode that this model will understand
	  * If FolderNode represents a homefolder and self is in model then fire this event
	  * with representation of HomeFolderNode
	  */
	public void nodesChanged(javax.swing.tree.TreeNode node, int[] childIndices) {
		// Null or empty input fires no event at all.
		if (node == null || childIndices == null || childIndices.length == 0) return;   // invalid input

		// determine childs in child indices that are homefolders and save them
		// for use later in making a new array of childIndices with the homefolder children
		ArrayList list = new ArrayList();
		int childCount = node.getChildCount();
		for (int i=0; i<childIndices.length; i++) {
			// check for errant child indices
			if (childIndices[i] < 0 || childIndices[i] >= childCount) continue;
			javax.swing.tree.TreeNode child = node.getChildAt(childIndices[i]);
			if (child instanceof FolderNode && !(child instanceof HomeFolderNode)) {
				FolderNode folder = (FolderNode)child;
				HomeFolderNode homeNode = resolveHomeFolderNode(folder);
				// Since we use nodesChanged to pick up home folders the resourceInfo
				// of the homefolder is changed by proxy
				if (homeNode != null) {
					// Reference check. Passing the folder's resource info on makes the home node
					// rebuild its label.
					if (homeNode.getResourceInfo() != folder.getResourceInfo())
						homeNode.setResourceInfo(folder.getResourceInfo());
					list.add(homeNode);
				}
			}
		} 
		// 1. Do homefolders exist in list. If no then fall through
		if (!list.isEmpty()) {
			// this model contains an array of nodes so we should find nodes matching
			// homefolders and then change them
			int[] newChildIndices = new int[list.size()];
			// Finds each collected home node among the root's children. With root children [A, H1,
			// B, H2] and list {H1, H2}, the indexes become [1, 3].
			int i=0;
			javax.swing.tree.TreeNode rootNode = (javax.swing.tree.TreeNode)getRoot();
			int length = (rootNode != null)?rootNode.getChildCount():0;
			for (int j=0; j<length; j++) {
				if (list.contains(rootNode.getChildAt(j))) {
					newChildIndices[i] = j;
					i++;
				}
			}
			// If some home node is not a direct child of the root, the counts differ and the
			// original event is used instead.
			if (i == newChildIndices.length) {
				super.nodesChanged(rootNode, newChildIndices);
				return;
			}
			else   // should never happen
				System.err.println("HomeFoldersTreeModel: changeNodes has newIndices mismatch");
		}
		// Reached when no home folders were found or the indexes did not match up.
		if (isNodeInModel(node))
			super.nodesChanged(node, childIndices);
	}
	/** FolderNode changes and it represents home folder
	  * If FolderNode represents a homefolder and self is in model then fire this event
	  * with representation of HomeFolderNode
	  */
	public void nodeChanged(javax.swing.tree.TreeNode node) {
		/* 1. Is node is not homeFolder or is not in model 
		 * then this model will do nothing (same as parent class)
		 */
		if (node instanceof FolderNode && !(node instanceof HomeFolderNode)) {
			FolderNode folder = (FolderNode)node;
			HomeFolderNode homeNode = resolveHomeFolderNode(folder);

			if (homeNode != null) {
				// Same resource-info refresh as in nodesChanged, so the home label stays current.
				if (homeNode.getResourceInfo() != folder.getResourceInfo())
					homeNode.setResourceInfo(folder.getResourceInfo());
				super.nodeChanged(homeNode);
				return;
			}
		}
		if (isNodeInModel(node))
			super.nodeChanged(node);
	}
	/** FolderNode structure changes. If it represents home folder and rooted tree
	  * represents this homefolder then fire event on homefolder
	  * If FolderNode represents a homefolder and self is in model then fire this event
	  */
	public void nodeStructureChanged(javax.swing.tree.TreeNode node) {
		/* 1. Is node is not homeFolder or is not in model 
		 * then this model will do nothing (same as parent class)
		 */
		if (node instanceof FolderNode && !(node instanceof HomeFolderNode)) {
			FolderNode folder = (FolderNode)node;
			HomeFolderNode homeNode = resolveHomeFolderNode(folder);
			if (homeNode != null) {
				super.nodeStructureChanged(homeNode);
				return;
			}
		}
		if (isNodeInModel(node))
			super.nodeStructureChanged(node);
	}

	/**
	 * Stops at the first home folder above aNode and ignores the model root. The path starts at
	 * that HomeFolderNode.
	 */
	public TreeNode[] getPathToHomeFolder(TreeNode aNode) {
		return getPathToRoot(aNode, false, true);
	}

	/** Builds the parents of node up to and including the root node (where the original node is the maximum
	  * depth in the tree)
	  * Peeks at the parent node to see if that node is a FolderNode of a home folder and subsitutes it
	  * for the HomeFolderNode
	  * @param aNode the TreeNode to get the path for
	  * @return an array of TreeNodes giving a full path from the root to the node. The first element 
	  * of the array is the root node supplied to the constructor and the last element is the parameter
	  * node. Returns null if the root of this model is not reached
	  */ 
	public TreeNode[] getPathToRoot(TreeNode aNode) {
		// Stops at this model's root and returns null if the walk never reaches it.
		return getPathToRoot(aNode, true, false);
	}

	/** Builds the parents of TreeNode up to the root.
	  * Swaps nodes that are home folder saved as a FolderNode with it home folder HomeFolderNode
	  * @param aNode the TreeNode to get the path for
	  * @param stopAtModelRoot stop when reaching the root of this models data
	  * @param stopAtHomeFolder stop when reaching the representation which is a home folder and swap
	  * in the proper HomeFolderNode for that
	  * @return TreeNode[] Array of TreeNode from the topmost node down to node, or null if no stop point is reached
	  */
	public TreeNode[] getPathToRoot(TreeNode aNode, boolean stopAtModelRoot, boolean stopAtHomeFolder) {
		// Builds the path by prepending, so index 0 is the topmost node reached.
		ArrayList list = new ArrayList();
		TreeNode tn = aNode;
		while (tn != null) {
			// get the node's FolderNode, if it is folder and it is a home folder.
			// substitute HomeFolderNode for that node
			if (tn instanceof FolderNode && !(tn instanceof HomeFolderNode)) {
				FolderNode folder = (FolderNode)tn;
				if (folder.getResourceInfo() != null && _helper.isHomeFolder(folder.getResourceInfo().getCachedServerId(), 
							folder.getResourceInfo().getResourceId())) {
						HomeFolderNode homeNode = _folderBrowserMod.getHomeFolderNode(
								folder.getResourceInfo().getCachedServerId(), 
								folder.getResourceInfo().getResourceId());
						if (homeNode != null) {
							// The walk goes on from the HomeFolderNode's parent, not from the
							// plain folder's parent.
							tn = homeNode;
							if (stopAtHomeFolder) {
								list.add(0, tn);
								return (TreeNode[])list.toArray(new TreeNode[0]);
							}
						}
				}	
			}
			list.add(0, tn);

			// reached the root of this model, stop here
			if (stopAtModelRoot && tn == root)
				return (TreeNode[])list.toArray(new TreeNode[0]);

			// get next parent
			tn = tn.getParent();
		}
		// The top of the tree was reached without hitting a stop point.
		return null;
	}

	protected static FolderBrowserMod _folderBrowserMod;
	protected static HomeFoldersHelper _helper;
}

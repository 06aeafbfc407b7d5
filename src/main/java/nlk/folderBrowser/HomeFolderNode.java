package nlk.folderBrowser;

/** Represents the User's Home folder node in FolderNode. Represents a folder that is
  *  saved in the Home Folder list <p>.
  * @see FolderNode
*/
public class HomeFolderNode extends FolderNode {

	/**
	 * When set, child queries, expansion and loading state go to this peer, so the home node shows
	 * the peer's children.
	 */
	private FolderNode _peer;

	/** Creates a home folder node holding a placeholder child that is shown
	  * while the folder is not reachable.
	*/
	public HomeFolderNode(nlk.base.ObjectId id, nlk.base.ObjectId parentId, 
			String label, nlk.base.ObjectId serverId, nlk.base.ObjectId folderId, String notReachableLabel) {

		super (id, parentId);
		_label = label;
		_serverId = serverId;
		_folderId = folderId;

		// homefolders are different. They use homefolder icons all the time
		_nodeIcon = _homeFolderIcon;
		_openIcon = _homeFolderOpenIcon;

		// Placeholder child is added at index 0. It is marked by NOT_REACHABLE_USER_OBJ so
		// getUnreachableNode can find it again.
		ViewNode vn = new ViewNode(nlk.util.IconMapper.getHomeFolderIcon(), notReachableLabel);
		vn.setUserObject((Object)NOT_REACHABLE_USER_OBJ);
		vn.setValid(false);
		this.add(vn);

	}

	public void setEnabled(boolean enable) { _enabled = enable; }
	public boolean isEnabled() { return _enabled; }

	public ViewNode getUnreachableNode() {
		// getChildCount and getChildAt are delegated to the peer once it is set. From then on this
		// looks at the peer's first child, and returns null unless that child carries the marker.
		if (this.getChildCount() > 0 && this.getChildAt(0) instanceof ViewNode) {
			ViewNode child = (ViewNode)this.getChildAt(0);
			if (NOT_REACHABLE_USER_OBJ.equals(child.getUserObject()))
				return child;
		}
		return null;
   }

   public void setUnreachableReason(String reason) {
      ViewNode vn = getUnreachableNode();
		// A null reason leaves the current label unchanged.
		if (vn != null && reason != null) vn.setLabel(reason);
   }

	/** Set resourceInfo for object. Reset label to proper label for home folder node.
	  */
	public void setResourceInfo(nlk.base.ResourceInfo ri) {
		super.setResourceInfo(ri);
		// reset the label with proper homefolder resource info
		if (_i18N != null) {
			// Fallback used when the server lookup throws or finds no server. Exceptions are only
			// printed.
			String placeName = "Unknown";
			// get the server name of the home folder
			try {
				nlk.cmapSrvLoc.ServerInfo si = nlk.serverManager.ServerManager.getInstance().getServerInfoById(ri.getCachedServerId().toString());
				if (si != null)
					placeName = si.getServerName();
			}
			catch (Exception xcp) { xcp.printStackTrace(); }

			_label = _i18N.getString("homeFolderNodeLabel", new String[] {ri.getResourceName(), placeName});
		}
	}

	/**
	 * Updates both peer and own state so isExpanded agrees whichever one answers.
	 */
	public void setExpanded(boolean flag) {
		if (_peer != null)
			_peer.setExpanded(flag);

		super.setExpanded(flag);
	}

	/* methods below are delegated to the peer FolderNode when one is set
	 */
	public FolderNode getFolderNodePeer() {
		return _peer;
	}
	public void setFolderNodePeer(FolderNode node) {
		_peer = node;
	}

	public java.util.Enumeration children() {
		if (_peer != null)
			return _peer.children();
		return super.children();
	}
	public javax.swing.tree.TreeNode getChildAt(int param) {
		if (_peer != null)
			return _peer.getChildAt(param);
		return super.getChildAt(param);
	}
	public int getChildCount() {
		if (_peer != null)
			return _peer.getChildCount();
		return super.getChildCount();
	}
	public int getIndex(javax.swing.tree.TreeNode param) {
		if (_peer != null)
			return _peer.getIndex(param);
		return super.getIndex(param);
	}
	public boolean isExpanded() {
		if (_peer != null)
			return _peer.isExpanded();
		return super.isExpanded();
	}
	public boolean isLoading() {
		if (_peer != null)
			return _peer.isLoading();
		return super.isLoading();
	}
	public void setLoading(boolean flag) {
		if (_peer != null)
			_peer.setLoading(flag);
		super.setLoading(flag);
	}
	public void remove(javax.swing.tree.MutableTreeNode aChild) {
		if (_peer != null)
			_peer.remove(aChild);
		super.remove(aChild);
	}
	public java.util.Vector getChildRIs() {
		if (_peer != null)
			return _peer.getChildRIs();
		return super.getChildRIs();
	}

	private boolean _enabled = true;
	public nlk.base.ObjectId _serverId;
	public nlk.base.ObjectId _folderId;

	/**
	 * Compared with equals against the child's user object, not by reference.
	 */
	public static String NOT_REACHABLE_USER_OBJ = "notReachableUserObj";

	protected static core.util.I18N _i18N;
}

package nlk.folderBrowser;

import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;

public class SelectedNodeInfo {
	public ResourceInfo _resourceInfo;
	public ServerInfo _serverInfo;
	public boolean _isLocal;
	public boolean _isFolder;
	/**
	* Output parameter: The ID of the view node that was selected. If the
	* selected node is a home folder node with a FolderNode peer, this value
	* will be the ID of that peer. Otherwise, this value is set to the
	* selected view node's ID.
	*/
	public ObjectId _viewNodeId;
	/**
	* Output parameter: The ID of the view node actually selected.
	*/
	public ObjectId _actualViewNodeId;

	/**
	 * Collects what the browser needs about the selected view node. Without resource info,
	 * _isLocal and _isFolder stay false, except for place nodes.
	 */
	public SelectedNodeInfo(ViewNode vn, ObjectId localServerId) {
		_viewNodeId = vn.getId();
		_actualViewNodeId = _viewNodeId;
		// For a HomeFolderNode with a FolderNode peer, _viewNodeId becomes the peer's id while
		// _actualViewNodeId keeps the selected node's id.
		if(vn instanceof HomeFolderNode) {
			FolderNode folderNode = ((HomeFolderNode) vn).getFolderNodePeer();
			if(folderNode != null) {
				_viewNodeId = folderNode.getId();
			}
		}
		if(vn instanceof PlaceNode) {
			PlaceNode pn = (PlaceNode) vn;
			_serverInfo = pn.getServerInfo();
			PlaceInfo pi = pn.getPlaceInfo();
			if(pi != null) {
				_resourceInfo = pi.getRootFolderInfo();
			}
			// These defaults hold only while the place has no root folder info, because the block
			// below overwrites them.
			_isLocal = false;
			_isFolder = true;
		} else if(vn instanceof FolderNode) {
			_resourceInfo = ((FolderNode) vn).getResourceInfo();
		} else if(vn instanceof ResourceNode) {
				_resourceInfo = ((ResourceNode) vn).getResourceInfo();
		} else {
			Object userObj = vn.getUserObject();
			if(userObj instanceof ResourceInfo) {
				_resourceInfo = (ResourceInfo) userObj;
			} else {
				_resourceInfo = null;
			}
		}
		if(_resourceInfo != null) {
			_isLocal = 
				_resourceInfo.getCachedServerId().equals(localServerId);
			// Folder status comes from the MIME major type, not from the node class.
			_isFolder = 
				_resourceInfo.getResourceMIMETypeRef().getMajorType().equals(
					"x-nlk-project");
		}
	}
}

/*
 * Pairs a server description with a root folder's resource info. Both must be non-null, neither
 * can be replaced after construction, and getRootFolderInfo returns the second constructor
 * argument.
 */
package nlk.base;

import java.io.Serializable;

/**
 * A place: a server together with one of its root folders.
 **/
public class PlaceInfo implements Serializable {

	public PlaceInfo(nlk.cmapSrvLoc.ServerInfo serverInfo, ResourceInfo rootDirInfo) {

		if (serverInfo == null) {
			throw new NullPointerException("serverInfo");
		}

		if (rootDirInfo == null) {
			throw new NullPointerException("resourceInfo");
		}

		_serverInfo = serverInfo;
		_resourceInfo = rootDirInfo;
	}

	public nlk.cmapSrvLoc.ServerInfo getServerInfoRef() {
		return _serverInfo;
	}

	public ResourceInfo getRootFolderInfo() {
		return _resourceInfo;
	}

	private nlk.cmapSrvLoc.ServerInfo _serverInfo;
	private ResourceInfo _resourceInfo;
}

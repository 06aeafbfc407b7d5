package nlk.folderBrowser;

import java.io.Serializable;
import java.text.Collator;
import java.util.Enumeration;

import javax.swing.Icon;

import nlk.base.PlaceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.IconMapper;

/**
 * A Favorites Browser place.  This is a leaf node implemented as a
 * ServerInfo wrapped in a TreeNode
 */
public class FavoritesPlaceNode extends FavoritesNode implements Serializable {
	public FavoritesPlaceNode(ServerInfo serverInfo) {
		super(serverInfo.getServerName());
		
		setAllowsChildren(false);
		_serverInfo = serverInfo;
	}
	
	@Override
	public Icon getIcon() {
		if (_icon == null) {
			// The icon is static, so it is built once and shared by all place nodes.
			_icon = IconMapper.addShortcutSymbolToIcon(IconMapper.getPlacesIcon());
		}
		
		return _icon;
	}

	@Override
	public Object clone() {
		// Uses getServerInfo so a clone still gets server info when _serverInfo is only reachable
		// through _placeInfo.
		return new FavoritesPlaceNode(getServerInfo());
	}

	public ServerInfo getServerInfo() {
		if (_serverInfo == null) {
			// fall back to the server info referenced by the place info
			_serverInfo = _placeInfo.getServerInfoRef();
		}
		
		return _serverInfo;
	}
	
	/**
	 * Return the index where we should insert a new entry.
	 */
	@Override
	public int getInsertionIndex(FavoritesNode parent) {
		Enumeration siblings = parent.children();
		int index = -1;

		// the user-created favorites folders go first...then the favorites
		// place nodes in the list...alphabetically sorted...finally, the
		// favorites entry nodes
		int i = 0;
		while (siblings.hasMoreElements()) {
			FavoritesNode sibling = (FavoritesNode) siblings.nextElement();

			// favorites places are sorted by name, so if we get to alphabetic
			// location, stop here
			if (sibling instanceof FavoritesPlaceNode) {
				if (_collator.compare(sibling.getName(), _name) > 0) {
					index = i;
					break;
				}
			}
			// favorites entry nodes always come last
			else if (sibling instanceof FavoritesEntryNode) {
				index = i;
				break;
			}
			++i;
		}

		if (index == -1) {
			index = parent.getChildCount();
		}

		return index;
	}

	private static Collator _collator = Collator.getInstance();

	private static final long serialVersionUID = -2570679756036415623L;
	
	static private Icon _icon;
	
	private ServerInfo _serverInfo;
	private PlaceInfo _placeInfo;
}

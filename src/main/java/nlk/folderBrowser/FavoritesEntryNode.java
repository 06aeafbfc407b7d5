package nlk.folderBrowser;

import java.io.File;
import java.io.Serializable;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;

import nlk.base.MIMEType;
import nlk.base.ResourceReference;
import nlk.util.IconMapper;

/**
 * A Favorites Browser entry.  This is a leaf node implemented as a
 * ResourceReference wrapped in a TreeNode
 */
public class FavoritesEntryNode extends FavoritesNode implements Serializable {
	public FavoritesEntryNode(String name, MIMEType mimeType, ResourceReference ref, Vector cachedPathToResource) {
		super(name);
		
		_mimeType = mimeType;
		_ref = ref;
		_cachedPathToResource = cachedPathToResource;
		
		setAllowsChildren(false);
	}
	
	@Override
	public Icon getIcon() {
		if (_icon == null) {
			_icon = IconMapper.getAssociatedAliasIcon(_mimeType);
		}
		
		return _icon;
	}

	@Override
	public Object clone() {
		// Creates a new node that shares the same MIME type, reference and path vector rather than
		// copying them.
		return new FavoritesEntryNode(_name, _mimeType, _ref, _cachedPathToResource);
	}
	
    public String getPathString() {
    	String pathStr = "";
    	// The vector is stored leaf first, so it is walked from the last element to the first. For
    	// ["c","b","a"] on a system with "/" as separator this gives "a//b/c".
    	for (int i = _cachedPathToResource.size() - 1; i >= 0; i--) {
    		pathStr += _cachedPathToResource.elementAt(i);
    		if (i - 1 >= 0) {
    			// A doubled separator follows only the first, outermost element.
    			if (i == _cachedPathToResource.size() - 1) {
    				pathStr += File.separator + File.separator;
    			}
    			else {
    				pathStr += File.separator;
    			}
    		}
    	}
    
    	return pathStr;
    }
	
    /**
	 * Return the index where we should insert a new entry.
	 */
	@Override
	public int getInsertionIndex(FavoritesNode parent) {
		Enumeration siblings = parent.children();
		int index = -1;

		int i = 0;
		while (siblings.hasMoreElements()) {
			FavoritesNode sibling = (FavoritesNode) siblings.nextElement();

			// favorites entries sorted by name, so if we get to alphabetic
			// location, stop here; all other items sort before favorites entries
			if (sibling instanceof FavoritesEntryNode) {
				if (_collator.compare(sibling.getName(), _name) > 0) {
					index = i;
					break;
				}
			}
			++i;
		}

		if (index == -1) {
			// When no entry sorts after this name, it is appended at the end.
			index = parent.getChildCount();
		}

		return index;
	}

	private static Collator _collator = Collator.getInstance();

	private static final long serialVersionUID = 7508976545655589945L;
	
	transient private Icon _icon;
	public Vector _cachedPathToResource;
	public MIMEType _mimeType;
	public ResourceReference _ref;
}

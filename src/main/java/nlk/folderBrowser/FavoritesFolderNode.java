package nlk.folderBrowser;

import java.io.Serializable;
import java.text.Collator;
import java.util.Enumeration;

import javax.swing.Icon;

import nlk.util.IconMapper;

/**
 * A Favorites Browser folder.  This is a non-leaf node implemented as a
 * folder node wrapped in a TreeNode
 */
public class FavoritesFolderNode extends FavoritesNode implements Serializable {
	public FavoritesFolderNode(String name) {
		super(name);
	}

	@Override
	public Icon getIcon() {
		if (_icon == null) {
			_icon = IconMapper.getAssociatedIcon("x-nlk-project",
												 "x-binary");
		}

		return _icon;
	}

	@Override
	public Object clone() {
		return new FavoritesFolderNode(_name);
	}

    /**
	 * Return the index where we should insert a new entry.
	 */
	@Override
	public int getInsertionIndex(FavoritesNode parent) {
		Enumeration siblings = parent.children();
		int index = -1;

		// the rule is that the user-created folders go first and are
		// alphabetically sorted...then the favorites entries are added
		// to the list...these are further sorted alphabetically (via
		// insertion index method of FavoritesEntryNode)
		int i = 0;
		while (siblings.hasMoreElements()) {
			FavoritesNode sibling = (FavoritesNode) siblings.nextElement();

			// favorites folders sorted by name, so if we get to alphabetic
			// location, stop here
			if (sibling instanceof FavoritesFolderNode) {
				// Names are compared with the default-locale Collator, so the order follows locale
				// rules rather than raw character codes.
				if (_collator.compare(sibling.getName(), _name) > 0) {
					index = i;
					break;
				}
			}
			// all other nodes sort after favorites folders
			else {
				index = i;
				break;
			}
			++i;
		}

		if (index == -1) {
			// Only reached when every sibling is a folder that sorts at or before this name.
			index = parent.getChildCount();
		}

		return index;
	}

	private static Collator _collator = Collator.getInstance();

	private static final long serialVersionUID = 6545955737400353146L;
	
	transient private Icon _icon;
}

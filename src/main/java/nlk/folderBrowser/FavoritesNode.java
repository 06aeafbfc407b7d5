package nlk.folderBrowser;

import java.io.Serializable;
import java.text.Collator;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the Favorites tree: a folder the user made, a place, or an entry pointing at a
 * resource. Each kind has its icon and its rule for where a new node goes among its siblings
 * (folders first, then places, then entries, each kind sorted by name with the default-locale
 * collator).
 */
public abstract class FavoritesNode extends DefaultMutableTreeNode implements Serializable
{
   public FavoritesNode(String name)
   {
      // The name is also the user object, so the tree's default rendering and editing see it.
      super(name);
      _name = name;
   }

   public String getName()
   {
      return _name;
   }

   public void setName(String name)
   {
      _name = name;
      // Keeps the name and the user object in step.
      setUserObject(name);
   }

   public String toString()
   {
      return _name;
   }

   /** The icon shown for the node. */
   public abstract Icon getIcon();

   /** A copy of the node, without parent or children. */
   public abstract Object clone();

   /** The index at which this node goes among parent's children (-1 for the end). */
   public abstract int getInsertionIndex(FavoritesNode parent);

   protected String _name;
   /**
    * Icons are not written when the node is serialized.
    */
   protected transient Icon _icon = null;
   /** Set while a drag hovers over the node. */
   public boolean _pseudoSelected = false;
   /**
    * One collator for all nodes, for the default locale when the class is loaded.
    */
   protected static final Collator _collator = Collator.getInstance();
}

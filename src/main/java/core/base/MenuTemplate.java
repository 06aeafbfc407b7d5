package core.base;

import java.util.StringTokenizer;

/**
 * The menu description of one window type, popup type or of the application menu, built by
 * the modules' addMenus through the Core. Paths name the nodes from the top: "Tools/BigNode"
 * is the BigNode menu in the Tools menu. A node may be added before its parent menu; the parent
 * is then made with its last path segment as text and takes its real description once added.
 */
class MenuTemplate
{
   /**
    * Adding an existing path replaces the node's params and owner, clears its placeholder mark and
    * re-sorts it; its children stay.
    */
   synchronized void addMenu(String path, MenuParams mp, Module owner)
   {
      MenuNode parent = ensureParent(path);
      String name = lastSegment(path);
      MenuNode node = parent.getChild(name);
      if (node == null)
         parent.insert(new MenuNode(name, mp, owner));
      else
      {
         node._params = mp;
         node._owner = owner;
         node._placeholder = false;
         parent.reinsert(node);
      }
   }

   /**
    * Follows the same rules as addMenu.
    */
   synchronized void addItem(String path, MenuItemParams mip, Module owner)
   {
      MenuNode parent = ensureParent(path);
      String name = lastSegment(path);
      MenuNode node = parent.getChild(name);
      if (node == null)
         parent.insert(new MenuNode(name, mip, owner));
      else
      {
         node._params = mip;
         node._owner = owner;
         node._placeholder = false;
         parent.reinsert(node);
      }
   }

   synchronized MenuNode find(String path)
   {
      MenuNode node = _root;
      StringTokenizer st = new StringTokenizer(path, "/");
      // Returns null as soon as a segment is missing; a path with no segments gives the root.
      while (node != null && st.hasMoreTokens())
         node = node.getChild(st.nextToken());
      return node;
   }

   synchronized MenuNode copyRoot(boolean app)
   {
      // A deep copy, so callers can merge into it without changing the template.
      return _root.copy(app);
   }

   private MenuNode ensureParent(String path)
   {
      MenuNode node = _root;
      StringTokenizer st = new StringTokenizer(path, "/");
      // All but the last segment are parents; a path without '/' has the root as parent.
      int n = st.countTokens();
      for (int i = 0; i < n - 1; i++)
      {
         String seg = st.nextToken();
         MenuNode child = node.getChild(seg);
         if (child == null)
         {
            // Placeholder text is the segment. Order MAX_VALUE/2 puts it after siblings with lower
            // orders until addMenu supplies the real one.
            child = new MenuNode(seg, new MenuParams(seg, Integer.MAX_VALUE / 2), null);
            child._placeholder = true;
            node.insert(child);
         }
         node = child;
      }
      return node;
   }

   static String lastSegment(String path)
   {
      int i = path.lastIndexOf('/');
      return (i < 0) ? path : path.substring(i + 1);
   }

   private final MenuNode _root = new MenuNode("", null, null);
}

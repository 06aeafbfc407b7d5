package core.base;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a menu description kept by the Core: a menu (MenuParams, or the nameless root),
 * a menu item (MenuItemParams, MenuCheckBoxParams) or a separator (MenuSeparatorParams).
 * Children are kept sorted by their order; equal orders keep the order they were added in.
 */
class MenuNode
{
   MenuNode(String name, Object params, Module owner)
   {
      _name = name;
      _params = params;
      _owner = owner;
   }

   boolean isMenu()
   {
      // Null params marks the nameless root, which counts as a menu.
      return _params == null || _params instanceof MenuParams;
   }

   boolean isSeparator()
   {
      return _params instanceof MenuSeparatorParams;
   }

   int getOrder()
   {
      if (_params instanceof MenuParams)
         return ((MenuParams)_params)._order;
      if (_params instanceof MenuItemParams)
         return ((MenuItemParams)_params)._order;
      // Only the root reaches this; separators are MenuItemParams and keep their own order.
      return Integer.MAX_VALUE;
   }

   String getText()
   {
      if (_params instanceof MenuParams)
         return ((MenuParams)_params)._text;
      if (_params instanceof MenuItemParams)
         return ((MenuItemParams)_params)._text;
      return _name;
   }

   MenuNode getChild(String name)
   {
      for (int i = 0; i < _children.size(); i++)
         if (_children.get(i)._name.equals(name))
            return _children.get(i);
      return null;
   }

   /** Inserts child after every sibling whose order is not greater than its own. */
   void insert(MenuNode child)
   {
      int i = 0;
      // Using <= keeps insertion stable: for orders 10, 20, 20, 30, a new 20 goes in at index 3,
      // after both existing 20s.
      while (i < _children.size() && _children.get(i).getOrder() <= child.getOrder())
         i++;
      _children.add(i, child);
   }

   /** Re-sorts this node among its siblings after its params changed. */
   void reinsert(MenuNode child)
   {
      // Removed first, or the node would be listed twice.
      _children.remove(child);
      insert(child);
   }

   /** A deep copy; the copy's nodes are marked as coming from the application menu if app. */
   MenuNode copy(boolean app)
   {
      // Params objects are shared with the copy, not cloned.
      MenuNode c = new MenuNode(_name, _params, _owner);
      c._app = app;
      c._placeholder = _placeholder;
      for (int i = 0; i < _children.size(); i++)
         c._children.add(_children.get(i).copy(app));
      return c;
   }

   /**
    * Adds the nodes of other (a copy of the application menu) into this tree: menus of the same
    * name are merged, other nodes are inserted by order unless a node of that name exists.
    */
   void merge(MenuNode other)
   {
      for (int i = 0; i < other._children.size(); i++)
      {
         MenuNode o = other._children.get(i);
         MenuNode mine = getChild(o._name);
         // o is linked in as it is, so it is then shared with other. On a name clash, unless both
         // nodes are menus, this tree's node is kept and o is dropped.
         if (mine == null)
            insert(o);
         else if (mine.isMenu() && o.isMenu())
         {
            // The placeholder takes the real description. It is reinserted because its order
            // changes from the placeholder's.
            if (mine._placeholder && !o._placeholder)
            {
               mine._params = o._params;
               mine._placeholder = false;
               reinsert(mine);
            }
            // Recurses even when both are real menus, so that their children are merged too.
            mine.merge(o);
         }
      }
   }

   final String _name;
   Object _params;
   Module _owner;
   /** A menu made only because an item was added below it before the menu itself. */
   boolean _placeholder = false;
   /** True for nodes that come from the application menu. */
   boolean _app = false;
   final List<MenuNode> _children = new ArrayList<MenuNode>();
}

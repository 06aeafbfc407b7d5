package core.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;

/**
 * Something that shows menus built from a Core menu description: a window (its menu bar) or a
 * popup. It keeps, per item path, the enable votes of the modules that registered for enable
 * voting on that item; the item is enabled only while every vote is true (an item nobody votes
 * on is always enabled). Choosing an item makes the Core post a MenuItemChosenEvt to the
 * handlers registered for that item of this container's type.
 */
public abstract class CoreMenuContainer
{
   protected CoreMenuContainer(Core core)
   {
      _core = core;
   }

   /** The window or popup type, as the modules name it when adding menus. */
   public abstract String getContainerType();

   public Core getCoreRef()
   {
      return _core;
   }

   /**
    * Records module's vote on the item at path and updates the item. A module that did not
    * register for voting on the item still has its vote counted.
    *
    * @throws InvalidModuleXcp if module is null
    * @throws InvalidMenuItemXcp if this container's menus hold no item at path
    */
   public void setMenuItemEnableVote(Module module, String path, boolean vote)
      throws InvalidModuleXcp, InvalidMenuItemXcp
   {
      if (module == null)
         throw new InvalidModuleXcp("null module voting on " + path);
      // fill creates a vote map for every item it builds, so only a path with no map yet needs the
      // item check. Where both locks are held, _votes is taken before _items; keep that order.
      synchronized (_votes)
      {
         Map<Module, Boolean> v = _votes.get(path);
         if (v == null)
         {
            if (getMenuItem(path) == null)
               throw new InvalidMenuItemXcp("no menu item " + path + " in " + getContainerType());
            v = new LinkedHashMap<Module, Boolean>();
            _votes.put(path, v);
         }
         v.put(module, Boolean.valueOf(vote));
      }
      // Runs outside the lock; isMenuItemEnabled takes _votes again for itself.
      updateItemEnabled(path);
   }

   /** The module's current vote on the item at path; true when it has none. */
   public boolean getMenuItemEnableVote(Module module, String path)
   {
      synchronized (_votes)
      {
         Map<Module, Boolean> v = _votes.get(path);
         Boolean b = (v == null) ? null : v.get(module);
         return (b == null) ? true : b.booleanValue();
      }
   }

   /** True when every vote cast on the item at path is true. */
   public boolean isMenuItemEnabled(String path)
   {
      synchronized (_votes)
      {
         Map<Module, Boolean> v = _votes.get(path);
         if (v == null)
            return true;
         for (Iterator<Boolean> it = v.values().iterator(); it.hasNext(); )
            if (!it.next().booleanValue())
               return false;
         return true;
      }
   }

   /** Sets the checked state of a check-box item. */
   public void setMenuItemState(Module module, String path, boolean state)
   {
      // The state is kept as well as set, so a rebuilt menu and an item not built yet both get it;
      // module is not used.
      _states.put(path, Boolean.valueOf(state));
      JMenuItem item = getMenuItem(path);
      if (item != null)
         item.setSelected(state);
   }

   /** The checked state of a check-box item (false for an unknown item). */
   public boolean getMenuItemState(Module module, String path)
   {
      // The live item comes first because a click changes it; _states answers for paths with no
      // item.
      JMenuItem item = getMenuItem(path);
      if (item != null)
         return item.isSelected();
      Boolean b = _states.get(path);
      return b != null && b.booleanValue();
   }

   /** The Swing item built for path, or null. */
   public JMenuItem getMenuItem(String path)
   {
      synchronized (_items)
      {
         return _items.get(path);
      }
   }

   protected void updateItemEnabled(String path)
   {
      JMenuItem item = getMenuItem(path);
      if (item != null)
         item.setEnabled(isMenuItemEnabled(path));
   }

   /** Fills menuBar (whose old content is removed) from the Core's description for this container. */
   protected void fillMenuBar(JMenuBar menuBar)
   {
      // _items is cleared, but _votes and _states are kept, so votes and check states survive a
      // rebuild.
      menuBar.removeAll();
      synchronized (_items)
      {
         _items.clear();
      }
      fill(menuBar, _core.buildMenuTree(this), "");
      menuBar.revalidate();
      menuBar.repaint();
   }

   /** Fills popup (whose old content is removed) from the Core's description for this container. */
   protected void fillPopupMenu(JPopupMenu popup)
   {
      popup.removeAll();
      synchronized (_items)
      {
         _items.clear();
      }
      fill(popup, _core.buildMenuTree(this), "");
   }

   private void fill(JComponent target, MenuNode node, String prefix)
   {
      // Starts true so that a leading separator is dropped, and consecutive separators collapse to
      // one.
      boolean lastWasSeparator = true;
      for (int i = 0; i < node._children.size(); i++)
      {
         MenuNode child = node._children.get(i);
         // Paths join names with "/": item "Open" under menu "File" gives "File/Open". Votes,
         // states and handlers are all keyed by this path.
         final String path = (prefix.length() == 0) ? child._name : prefix + "/" + child._name;
         if (child.isSeparator())
         {
            // A menu bar takes no separators.
            if (lastWasSeparator || target instanceof JMenuBar)
               continue;
            if (target instanceof JMenu)
               ((JMenu)target).addSeparator();
            else if (target instanceof JPopupMenu)
               ((JPopupMenu)target).addSeparator();
            lastWasSeparator = true;
            continue;
         }
         if (child.isMenu())
         {
            JMenu menu = new JMenu(child.getText());
            MenuParams mp = (MenuParams)child._params;
            if (mp != null && mp._mnemonic != 0)
               menu.setMnemonic(mp._mnemonic);
            fill(menu, child, path);
            target.add(menu);
         }
         else
         {
            MenuItemParams mip = (MenuItemParams)child._params;
            JMenuItem item;
            if (mip instanceof MenuCheckBoxParams)
            {
               // A remembered state, from setMenuItemState or an earlier click, wins over the
               // description's default.
               Boolean state = _states.get(path);
               item = new JCheckBoxMenuItem(mip._text, (state != null) ? state.booleanValue()
                                            : ((MenuCheckBoxParams)mip)._selected);
            }
            else
               item = new JMenuItem(mip._text);
            if (mip._mnemonic != 0)
               item.setMnemonic(mip._mnemonic);
            // short-cut keys belong to window menus; a popup only shows its items
            if (mip._accelerator != null && !(this instanceof CorePopup))
               item.setAccelerator(mip._accelerator);
            // The listener captures these final values, so each item reports its own path and app
            // flag.
            final boolean app = child._app;
            _appItems.put(path, Boolean.valueOf(app));
            item.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // A check-box item toggles itself before the listeners run, so isSelected is
                  // already the new state.
                  if (e.getSource() instanceof JCheckBoxMenuItem)
                     _states.put(path, Boolean.valueOf(((JCheckBoxMenuItem)e.getSource()).isSelected()));
                  _core.menuItemChosen(CoreMenuContainer.this, path, app);
               }
            });
            synchronized (_votes)
            {
               // Initial votes only fill in modules that have no vote yet, so a vote cast before a
               // rebuild is kept.
               Map<Module, Boolean> initial = _core.getInitialVotes(this, path, app);
               Map<Module, Boolean> v = _votes.get(path);
               if (v == null)
               {
                  v = new LinkedHashMap<Module, Boolean>();
                  _votes.put(path, v);
               }
               for (Iterator<Map.Entry<Module, Boolean>> it = initial.entrySet().iterator(); it.hasNext(); )
               {
                  Map.Entry<Module, Boolean> e = it.next();
                  if (!v.containsKey(e.getKey()))
                     v.put(e.getKey(), e.getValue());
               }
            }
            synchronized (_items)
            {
               _items.put(path, item);
            }
            // Applies the merged votes; an item with no votes stays enabled.
            item.setEnabled(isMenuItemEnabled(path));
            target.add(item);
         }
         lastWasSeparator = false;
      }
   }

   protected Core _core;
   private final Map<String, Map<Module, Boolean>> _votes = new HashMap<String, Map<Module, Boolean>>();
   private final Map<String, JMenuItem> _items = new HashMap<String, JMenuItem>();
   private final Map<String, Boolean> _states = new HashMap<String, Boolean>();
   private final Map<String, Boolean> _appItems = new HashMap<String, Boolean>();
}

package core.event;

import core.base.CoreMenuContainer;

/**
 * Base of the menu item events. menuSpec is the item's path ("File/Open", or "BigNode/Expand"
 * in a popup) and menuContainer is the window or popup whose menu holds the item.
 */
public class MenuItemEvt extends ModuleEvt
{
   private static final long serialVersionUID = 1L;

   public MenuItemEvt()
   {
      // Leaves menuSpec and menuContainer null and the owner module null.
      super(null);
   }

   public MenuItemEvt(String menuSpec, CoreMenuContainer menuContainer)
   {
      super(null);
      this.menuSpec = menuSpec;
      this.menuContainer = menuContainer;
   }

   public String menuSpec = null;
   /**
    * Transient: a serialized copy keeps only menuSpec.
    */
   public transient CoreMenuContainer menuContainer = null;
}

package core.event;

import core.base.CoreMenuContainer;

/** Posted by the Core when the user chooses a menu item of a window or popup. */
public class MenuItemChosenEvt extends MenuItemEvt
{
   private static final long serialVersionUID = 1L;

   public MenuItemChosenEvt()
   {
      // Leaves menuSpec and menuContainer null.
      super();
   }

   public MenuItemChosenEvt(String menuSpec, CoreMenuContainer menuContainer)
   {
      super(menuSpec, menuContainer);
   }
}

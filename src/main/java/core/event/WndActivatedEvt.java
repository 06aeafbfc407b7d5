package core.event;

import core.base.CoreWnd;

/** Posted when a window becomes the active window. */
public class WndActivatedEvt extends WndEvt
{
   private static final long serialVersionUID = 1L;

   public WndActivatedEvt()
   {
      // Leaves the window unset; there is no owner module.
      super();
   }

   public WndActivatedEvt(CoreWnd coreWnd)
   {
      super(coreWnd);
   }
}

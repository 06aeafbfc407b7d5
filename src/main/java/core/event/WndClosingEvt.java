package core.event;

import core.base.CoreWnd;

/** Posted when the user asks to close a window, before the Core destroys it. */
public class WndClosingEvt extends WndEvt
{
   private static final long serialVersionUID = 1L;

   public WndClosingEvt()
   {
      // Leaves the window unset; there is no owner module.
      super();
   }

   public WndClosingEvt(CoreWnd coreWnd)
   {
      super(coreWnd);
   }
}

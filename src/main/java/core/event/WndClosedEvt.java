package core.event;

import core.base.CoreWnd;

/** Posted after the Core has destroyed (closed and disposed) a window. */
public class WndClosedEvt extends WndEvt
{
   private static final long serialVersionUID = 1L;

   public WndClosedEvt()
   {
      // Leaves the window unset; there is no owner module.
      super();
   }

   public WndClosedEvt(CoreWnd coreWnd)
   {
      super(coreWnd);
   }
}

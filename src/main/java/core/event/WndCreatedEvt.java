package core.event;

import core.base.CoreWnd;

/** Posted by the Core once a window has been created and initialised (before it is shown). */
public class WndCreatedEvt extends WndEvt
{
   private static final long serialVersionUID = 1L;

   public WndCreatedEvt()
   {
      // Leaves the window unset; there is no owner module.
      super();
   }

   public WndCreatedEvt(CoreWnd coreWnd)
   {
      super(coreWnd);
   }
}

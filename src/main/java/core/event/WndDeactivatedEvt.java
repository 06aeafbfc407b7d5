package core.event;

import core.base.CoreWnd;

/** Posted when a window stops being the active window. */
public class WndDeactivatedEvt extends WndEvt
{
   private static final long serialVersionUID = 1L;

   /**
    * Without a window, _coreWnd stays null and only the class identifies the event.
    */
   public WndDeactivatedEvt()
   {
      super();
   }

   /**
    * coreWnd is the window that stopped being active.
    */
   public WndDeactivatedEvt(CoreWnd coreWnd)
   {
      super(coreWnd);
   }
}

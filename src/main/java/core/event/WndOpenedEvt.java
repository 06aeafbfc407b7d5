package core.event;

import core.base.CoreWnd;

/** Posted when a window is shown for the first time. */
public class WndOpenedEvt extends WndEvt
{
   private static final long serialVersionUID = 1L;

   /**
    * Without a window, _coreWnd stays null and only the class identifies the event.
    */
   public WndOpenedEvt()
   {
      super();
   }

   /**
    * coreWnd is the window just shown.
    */
   public WndOpenedEvt(CoreWnd coreWnd)
   {
      super(coreWnd);
   }
}

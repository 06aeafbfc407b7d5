package core.event;

import core.base.CoreWnd;

/** Posted when a window's title changes. */
public class WndTitleChangedEvt extends WndEvt
{
   private static final long serialVersionUID = 1L;

   /**
    * Without a window, _coreWnd stays null and only the class identifies the event.
    */
   public WndTitleChangedEvt()
   {
      super();
   }

   /**
    * coreWnd is the window whose title changed.
    */
   public WndTitleChangedEvt(CoreWnd coreWnd)
   {
      super(coreWnd);
   }
}

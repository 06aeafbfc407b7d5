package core.event;

import core.base.CorePopup;

/**
 * Posted (synchronously) just before a popup is shown, so that modules can cast their enable
 * votes for its items.
 */
public class PopupOpeningEvt extends PopupEvt
{
   private static final long serialVersionUID = 1L;

   public PopupOpeningEvt()
   {
      super();
   }

   public PopupOpeningEvt(CorePopup corePopup)
   {
      // Posted synchronously, so votes cast by handlers are in before the popup shows.
      super(corePopup);
   }
}

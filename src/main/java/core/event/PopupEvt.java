package core.event;

import core.base.CorePopup;

/** Base of the popup events; _corePopup is the popup concerned. */
public class PopupEvt extends ModuleEvt
{
   private static final long serialVersionUID = 1L;

   public PopupEvt()
   {
      // Leaves _corePopup null, and there is no owner module.
      super(null);
   }

   public PopupEvt(CorePopup corePopup)
   {
      super(null);
      _corePopup = corePopup;
   }

   /**
    * Transient: lost when the event is serialized.
    */
   public transient CorePopup _corePopup = null;
}

package core.event;

import core.base.CoreWnd;

/** Base of the window events; _coreWnd is the window concerned. */
public class WndEvt extends ModuleEvt
{
   private static final long serialVersionUID = 1L;

   public WndEvt()
   {
      super(null);
   }

   /**
    * The window is kept as given; null is accepted.
    */
   public WndEvt(CoreWnd coreWnd)
   {
      super(null);
      _coreWnd = coreWnd;
   }

   /**
    * Transient, so a serialized and restored event arrives with _coreWnd null.
    */
   public transient CoreWnd _coreWnd = null;
}

package core.exception;

import java.util.Vector;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown by Core.postModuleEvt when one or more synchronous handlers threw. getXcps holds every
 * exception the handlers threw, in delivery order.
 */
public class EvtHandlersFailedXcp extends GenericXcp
{
   public EvtHandlersFailedXcp(Vector xcps)
   {
      // The message always names the count and first element, but that element becomes the cause
      // only when it is a Throwable.
      super(xcps == null || xcps.isEmpty() ? "event handlers failed"
               : xcps.size() + " event handler(s) failed; first: " + xcps.firstElement(),
            (xcps == null || xcps.isEmpty() || !(xcps.firstElement() instanceof Throwable)) ? null
               : (Throwable)xcps.firstElement());
      // Null becomes an empty vector, so getXcps never returns null; a given vector is kept as is.
      _xcps = (xcps == null) ? new Vector() : xcps;
   }

   public Vector getXcps()
   {
      return _xcps;
   }

   protected Vector _xcps;
}

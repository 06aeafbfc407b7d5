package core.event;

/**
 * Broadcast by the Core once every module has been loaded and has had initCompleted called.
 */
public class CoreInitCompletedEvt extends ModuleEvt
{
   private static final long serialVersionUID = 1L;

   public CoreInitCompletedEvt()
   {
      // Has no owner module, so getOriginatingModule returns null.
      super(null);
   }
}

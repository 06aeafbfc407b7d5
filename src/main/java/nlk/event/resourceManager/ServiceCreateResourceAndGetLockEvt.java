package nlk.event.resourceManager;

import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;

/** The event to send to the ServiceManager to create a resource and get a lock on it. */
public class ServiceCreateResourceAndGetLockEvt extends ServiceRequestEvt
{
    /** Dummy constructor. */
    public ServiceCreateResourceAndGetLockEvt()
    {
        // No-argument form leaves the wrapped request null.
        super(null);
    }


    /**
     * Constructs a <code>ServiceCreateResourceAndGetLockEvt</code>.
     *
     * @param repEvt        when used remotely, caster will provide a reference
     *                      to the repEvt used to notify the service manager that a request has been completed.
     * @param evt the specific request to service.
     */
    public ServiceCreateResourceAndGetLockEvt(ServiceRequestRepEvt repEvt, CreateResourceAndGetLockEvt evt)
    {
      // Owner module, server id and progress reporter come from the wrapped request, so that
      // request must not be null.
      super(repEvt, evt.getOwnerModule(), evt._serverId, "Resource", "CreateResourceAndGetLock", evt._progressReporter);
      // The original request is kept whole so the service can read its creation details.
      _evtInfo = evt;
    }

    /** The object containing the creation and getlock request info . */
    public CreateResourceAndGetLockEvt _evtInfo;

}

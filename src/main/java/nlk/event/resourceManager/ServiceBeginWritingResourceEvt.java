package nlk.event.resourceManager;

import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.resio.LockToken;

/** The event to send to the ServiceManager to begin writing. */
public class ServiceBeginWritingResourceEvt extends ServiceRequestEvt
{
    /** Dummy constructor. */
    public ServiceBeginWritingResourceEvt()
    {
        // No-argument form leaves the lock token null.
        super(null);
    }


    /**
     * Constructs a <code>ServiceBeginWritingResourceEvt</code>.
     *
     * @param repEvt        when used remotely, caster will provide a reference
     *                      to the repEvt used to notify the service manager that a request has been completed.
     * @param requestingModule the module requesting that the resource's begin writing procedure start.
     * @param resourceManagerId id of the resource manager.
     * @param lockToken non-null LockToken to address a locked resource.
     * @param progressReporter the ProgressReporter or null. Required when called remotely; can be null when called locally.
     */
    public ServiceBeginWritingResourceEvt(ServiceRequestRepEvt repEvt, core.base.Module requestingModule, ObjectId resourceManagerId, LockToken lockToken, ProgressReporter progressReporter)
    {
      // The "Resource" and "BeginWritingResource" strings tell the service manager which operation
      // to run; they must match what it dispatches on.
      super(repEvt, requestingModule, resourceManagerId, "Resource", "BeginWritingResource", progressReporter);
      // Token stored unchecked; it names the locked resource that writing begins on.
      _lockToken = lockToken;
    }

    /** Non-null LockToken of resource to be written. */
    public LockToken _lockToken;
}

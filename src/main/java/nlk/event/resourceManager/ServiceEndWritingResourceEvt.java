package nlk.event.resourceManager;

import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.resio.LockToken;

/** The event to send to the ResourceManager to end writing. */
public class ServiceEndWritingResourceEvt extends ServiceRequestEvt
{
    /** Dummy constructor. */
    public ServiceEndWritingResourceEvt()
    {
        // No-argument form leaves the lock token null.
        super(null);
    }


    /**
     * Constructs a <code>ServiceEndWritingResourceEvt</code>.
     *
     * @param repEvt        when used remotely, caster will provide a reference
     *                      to the repEvt used to notify the service manager that a request has been completed.
     * @param requestingModule the module requesting that the resource's end writing procedure start.
     * @param resourceManagerId id of the resource manager.
     * @param lockToken non-null LockToken to address a locked resource.
     * @param progressReporter the ProgressReporter or null. Required when called remotely; can be null when called locally.
     */
    public ServiceEndWritingResourceEvt(ServiceRequestRepEvt repEvt, core.base.Module requestingModule, ObjectId resourceManagerId, LockToken lockToken,
                                        ProgressReporter progressReporter)
    {
        // The "Resource" and "EndWritingResource" strings select the operation; each begin-writing
        // call must be matched by this end so the lock is released.
        super(repEvt, requestingModule, resourceManagerId, "Resource", "EndWritingResource", progressReporter);
        // Token stored unchecked; it must be the token used when writing began.
        _lockToken = lockToken;
    }

    /** Non-null token addressing the resource for which to end writing. */
    public LockToken _lockToken;
}

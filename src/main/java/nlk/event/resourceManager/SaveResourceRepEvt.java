package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import edu.cyverix.exception.GenericXcp;

import nlk.base.ResourceInfo;

/** An event for informing the requester that their resource was successfully saved or that an exception occurred. */
public class SaveResourceRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public SaveResourceRepEvt()
    {
        // No-argument form leaves both the info and the exception null.
        super(null);
    }

    /**
     * Constructs a SaveResourceRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param resourceInfo information describing the new resource.
     */
    public SaveResourceRepEvt(Module responseModule, ResourceInfo resourceInfo)
    {
        super(responseModule);

        // Success form leaves the exception null.
        _resourceInfo = resourceInfo;
    }

    /**
     * Constructs a SaveResourceRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param exception contains information about a save resource failure.
     */
    public SaveResourceRepEvt(Module responseModule, GenericXcp exception)
    {
        super(responseModule);

        // Failure form takes the broader GenericXcp type, unlike the other replies, and leaves the
        // info null.
        _exception = exception;
    }

    /** The exception containing error information or null if no error occurred. */
    public GenericXcp _exception;

    /** Information describing the new resource, with all resource references resolved to names. */
    public ResourceInfo _resourceInfo;
}

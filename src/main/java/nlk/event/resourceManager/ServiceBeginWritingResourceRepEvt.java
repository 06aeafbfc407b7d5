package nlk.event.resourceManager;

import edu.cyverix.exception.GenericXcp;

import nlk.base.ResourceWriter;
import nlk.event.serviceRequest.ServiceRequestRepEvt;

/**
 * Extends the standard ServiceRequestRepEvt to include the ResourceWriter to
 * use to write data, or to include an exception to indicate if an error occurred.
 */
public class ServiceBeginWritingResourceRepEvt extends ServiceRequestRepEvt
{
    /** Dummy constructor. */
    public ServiceBeginWritingResourceRepEvt()
    {
        // No-argument form leaves the writer null and passes a null reply event to the base.
        super(null);
    }

    /** Constructor to be used when exception has been thrown. */
    public ServiceBeginWritingResourceRepEvt(GenericXcp exception)
    {
        // Failure form leaves the writer null, so a null writer signals that an exception is
        // present.
        super(null);
        _exception = exception;
    }

    /** Constructor to be used when all is well. */
    public ServiceBeginWritingResourceRepEvt(ResourceWriter resourceWriter)
    {
        // Success form sets only the writer; the base gets a null reply event.
        super(null);
        _resourceWriter = resourceWriter;
    }

    /** A non-null ResourceWriter if all is well. */
    public ResourceWriter _resourceWriter;

}

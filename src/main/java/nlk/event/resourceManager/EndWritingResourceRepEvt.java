/*
 * Reply to an end-writing request. Every constructor passes a null source, then sets at most one
 * of the inherited _exception or the _resourceWriter.
 */
package nlk.event.resourceManager;

import edu.cyverix.exception.GenericXcp;

import nlk.base.ResourceWriter;
import nlk.event.serviceRequest.ServiceRequestRepEvt;

public class EndWritingResourceRepEvt
    extends ServiceRequestRepEvt
{
    public EndWritingResourceRepEvt()
    {
        super( null );
    }

    public EndWritingResourceRepEvt( GenericXcp xcp )
    {
        super( null );
        // _exception is not declared in this class. It comes from ServiceRequestRepEvt.
        _exception = xcp;
    }

    public EndWritingResourceRepEvt( ResourceWriter resourceWriter )
    {
        super( null );
        _resourceWriter = resourceWriter;
    }

    /**
     * Null when the reply was built from an exception or with no arguments.
     */
    public ResourceWriter _resourceWriter;

}

/*
 * Service request that asks to end the writing of a resource on server serverId, identified by
 * _writeToken. It hands the reply event, source, server id, progress reporter and a fixed pair of
 * strings to ServiceRequestEvt.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.resio.WriteToken;

public class EndWritingResourceEvt
    extends ServiceRequestEvt
{
    public EndWritingResourceEvt()
    {
        super( null );
    }

    public EndWritingResourceEvt( ServiceRequestRepEvt repEvt,
                                  Module src,
                                  ObjectId serverId,
                                  WriteToken writeToken,
                                  ProgressReporter progressReporter)
    {
        // Every instance built here carries the same two literals, "Resource" and
        // "EndWritingResource". How they are used is left to ServiceRequestEvt.
        super( repEvt, src, serverId, "Resource", "EndWritingResource",
               progressReporter);
        _writeToken = writeToken;
    }

    /**
     * Null when built with the no-arg constructor.
     */
    public WriteToken _writeToken;
}

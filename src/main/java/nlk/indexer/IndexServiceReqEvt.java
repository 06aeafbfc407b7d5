/*
 * Request event sent to the service named "IndexChangeService", carrying a query string and an
 * optional `CMScore`. Both constructors that take arguments hand null for the reply event and the
 * progress reporter to `ServiceRequestEvt`.
 */
package nlk.indexer;

import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;

public class IndexServiceReqEvt extends ServiceRequestEvt {

    private static final long serialVersionUID = -7695580387723942296L;

    private String _queryStr;
    private CMScore _cms;
    
    /**
     * Passes null to `ServiceRequestEvt`, so the query and the score are both left null.
     */
    public IndexServiceReqEvt ()
    {
        super(null);
    }

    public IndexServiceReqEvt (ServiceRequestRepEvt serviceRequestRepEvt,
                               core.base.Module module, ObjectId serverId,
                               String serviceName, String serviceFunction,
                               ProgressReporter progressReporter,
                               String queryStr, CMScore cms)
    {
        super(null, module, serverId, "IndexChangeService", serviceFunction, null);
        _queryStr = queryStr;
        _cms = cms;
    }

    public IndexServiceReqEvt(ServiceRequestRepEvt serviceRequestRepEvt,
                              core.base.Module module, ObjectId serverId,
                              String serviceName, String serviceFunction,
                              ProgressReporter progressReporter, String queryStr)
    {
        // Delegates with a null score, so `getCms` returns null for events built this way.
        this(serviceRequestRepEvt, module, serverId, serviceName,
             serviceFunction, progressReporter, queryStr, null);
    }

    public String getQueryStr ()
    {
        return _queryStr;
    }

    public CMScore getCms ()
    {
        return _cms;
    }
}

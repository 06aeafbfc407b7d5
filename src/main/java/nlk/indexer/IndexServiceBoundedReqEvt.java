/*
 * Carries a query string and two paging counts, the last hit number and the maximum number of
 * hits, on top of an index request event. Both constructors pass "IndexChangeService" as the
 * service name, and null for the reply event and the progress reporter, to `IndexServiceReqEvt`.
 * The two counts are set at construction and can be changed later through the setters.
 */
package nlk.indexer;

import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestRepEvt;

public class IndexServiceBoundedReqEvt extends IndexServiceReqEvt {
    private int _lastHitNum;
    private int _maxHits;

    /**
     * A fixed `serialVersionUID` keeps the serialized form readable by instances built from this
     * same class definition.
     */
    private static final long serialVersionUID = 2127610839643484840L;

    public IndexServiceBoundedReqEvt ()
    {
        super();
    }

    public IndexServiceBoundedReqEvt(ServiceRequestRepEvt serviceRequestRepEvt,
                                     core.base.Module module, ObjectId serverId,
                                     String serviceName, String serviceFunction,
                                     ProgressReporter progressReporter,
                                     String queryStr, int lastHitNum,
                                     int maxHits)
    {
        // Goes through the constructor of `IndexServiceReqEvt` that has no score, which stores a
        // null `CMScore`.
        super(null, module, serverId, "IndexChangeService",
              serviceFunction, null, queryStr);
        _lastHitNum = lastHitNum;
        _maxHits = maxHits;
    }
    
    public IndexServiceBoundedReqEvt (
        ServiceRequestRepEvt serviceRequestRepEvt, core.base.Module module,
        ObjectId serverId, String serviceName,
        String serviceFunction, ProgressReporter progressReporter,
        String queryStr, int lastHitNum, int maxHits, CMScore cms)
    {
        // The same as the constructor above, but keeps the given `CMScore`, which `getCms` then
        // returns.
        super(null, module, serverId, "IndexChangeService",
              serviceFunction, null, queryStr, cms);
        _lastHitNum = lastHitNum;
        _maxHits = maxHits;
    }

    public int getLastHitNum ()
    {
        return _lastHitNum;
    }

    public void setLastHitNum (int _lastHitNum)
    {
        this._lastHitNum = _lastHitNum;
    }

    public int getMaxHits ()
    {
        return _maxHits;
    }

    public void setMaxHits (int _maxHits)
    {
        this._maxHits = _maxHits;
    }
}

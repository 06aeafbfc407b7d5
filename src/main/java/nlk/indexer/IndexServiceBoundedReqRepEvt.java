/*
 * Reply event for a bounded query. It adds three hit counters to the inherited function name and
 * hits Vector. The counters stay zero until their setters are called.
 */
package nlk.indexer;

public class IndexServiceBoundedReqRepEvt extends IndexServiceReqRepEvt
{

    private static final long serialVersionUID = 950904268086615825L;
    private int _lastHitNum;
    private int _noPermHits;
    private int _totalHitNum;

    public IndexServiceBoundedReqRepEvt ()
    {
        super();
    }

    public IndexServiceBoundedReqRepEvt (core.base.Module module)
    {
        super(module);
    }

    public IndexServiceBoundedReqRepEvt (String func)
    {
        super(func);
    }

    public int getLastHitNum ()
    {
        return _lastHitNum;
    }

    public void setLastHitNum (int _lastHitNum)
    {
        this._lastHitNum = _lastHitNum;
    }

    public int getNoPermHits ()
    {
        return _noPermHits;
    }

    public void setNoPermHits (int _noPermHits)
    {
        this._noPermHits = _noPermHits;
    }

    public int getTotalHitNum ()
    {
        return _totalHitNum;
    }

    public void setTotalHitNum (int _totalHitNum)
    {
        this._totalHitNum = _totalHitNum;
    }
}

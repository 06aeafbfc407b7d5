/*
 * Carries the reply to a CmapACLService request: a function name and a boolean result, both in
 * public fields. Every constructor starts the result at false.
 */
package nlk.acl.events;

import core.base.Module;

import nlk.event.serviceRequest.ServiceRequestRepEvt;

/**
 * Reply event for a CmapACLService request.
 */
public class CmapACLServiceReqRepEvt extends ServiceRequestRepEvt
{
    public String _func;
    public boolean _result;
    public CmapACLServiceReqRepEvt()
    {
        _result = false;
    }

    public CmapACLServiceReqRepEvt(Module respondent)
    {
        super(respondent);
        this._result = false;
    }

    public CmapACLServiceReqRepEvt(String func)
    {
        _func = func;
        _result = false;
    }

    public String getFuncName()
    { return _func; }
}

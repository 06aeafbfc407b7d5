/*
 * Reply that carries the local server's ServerId, an ServerId rather than an ObjectId, or the
 * ResioXcp raised while looking it up.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ServerId;
import nlk.exception.resio.ResioXcp;

public class GetLocalServerIdRepEvt extends ModuleEvt
{
    public GetLocalServerIdRepEvt()
    {
        super( null );
    }

    public GetLocalServerIdRepEvt( Module src,
                                   ServerId localServerId )
    {
        super( src );
        _localServerId = localServerId;
    }

    public GetLocalServerIdRepEvt( Module src,
                                   ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Only one field is set per constructor, so a non-null _exception signals failure.
     */
    public ServerId _localServerId = null;
    public ResioXcp _exception = null;
}

package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Request for the id of the local server. The reply is a GetLocalServerIdRepEvt.
 */
public class GetLocalServerIdEvt extends ModuleEvt
{
    public GetLocalServerIdEvt()
    {
        super( null );
    }

    /**
     * Carries no parameters; only the requesting module is recorded.
     */
    public GetLocalServerIdEvt( Module src )
    {
        super( src );
    }
}

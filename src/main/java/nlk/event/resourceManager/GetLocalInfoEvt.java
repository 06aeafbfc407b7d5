package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Request for the ResourceInfo of the local server's root folder ("My Cmaps"). The reply is a
 * GetLocalInfoRepEvt.
 */
public class GetLocalInfoEvt extends ModuleEvt
{
    public GetLocalInfoEvt()
    {
        super( null );
    }

    /**
     * The event carries no parameters; only the requesting module is recorded.
     */
    public GetLocalInfoEvt( Module src )
    {
        super( src );
    }
}

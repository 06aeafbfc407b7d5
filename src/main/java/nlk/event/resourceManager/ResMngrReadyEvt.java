package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Posted once by the resource manager when its local server is up and the root folder is known;
 * later root folder changes are announced with RootDirectoryChangedEvt instead.
 */
public class ResMngrReadyEvt extends ModuleEvt
{
    public ResMngrReadyEvt()
    {
        super( null );
    }

    /**
     * Carries no payload: the root folder is not in the event, so listeners must ask for it
     * separately.
     */
    public ResMngrReadyEvt( Module src )
    {
        super( src );
    }
}

package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Posted by the resource manager when the local root folder ("My Cmaps") has been set up again
 * after ResMngrReadyEvt, e.g. because its directory on disk changed.
 */
public class RootDirectoryChangedEvt extends ModuleEvt
{
    public RootDirectoryChangedEvt()
    {
        super( null );
    }

    /**
     * No payload: the new root folder is not carried, so it has to be requested again.
     */
    public RootDirectoryChangedEvt( Module src )
    {
        super( src );
    }
}

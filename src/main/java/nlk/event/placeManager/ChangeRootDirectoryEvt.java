package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Posted after the root folder of My Cmaps ("server.rootfolder" in the settings) was changed; the
 * place manager then sets up the local server again and posts a ChangeRootDirectoryRepEvt.
 */
public class ChangeRootDirectoryEvt extends ModuleEvt
{
    public ChangeRootDirectoryEvt()
    {
        super(null);
    }

    public ChangeRootDirectoryEvt(Module module)
    {
        // The event carries no data. The new root folder is the one already stored as
        // "server.rootfolder", so save that setting before posting.
        super(module);
    }
}

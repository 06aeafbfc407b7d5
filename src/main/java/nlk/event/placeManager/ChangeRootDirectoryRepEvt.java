package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;

/**
 * Posted by the place manager once it has set up the local server after a
 * ChangeRootDirectoryEvt. _exception is set when the new root folder could not be used.
 */
public class ChangeRootDirectoryRepEvt extends ModuleEvt
{
    public ChangeRootDirectoryRepEvt()
    {
        super(null);
    }

    public ChangeRootDirectoryRepEvt(Module module)
    {
        // _exception starts null, which means the new root folder is in use unless the place
        // manager assigns a failure.
        super(module);
    }

    /** Why the local server could not be set up on the new root folder, or null. */
    public ResioXcp _exception = null;
}

package nlk.event.importResource;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Reply to AddURLEvt, filled by the import module after construction: the ResourceInfo of the
 * saved URL, or the exception of the failure. Both stay null if the user cancelled the save.
 */
public class AddURLRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AddURLRepEvt()
    {
        // No sending module is recorded. Both fields stay null, which reads as a cancelled save.
        super(null);
    }

    /**
     * Constructs an empty reply; the sender assigns the fields.
     * @param module the <code>Module</code> sending this reply.
     */
    public AddURLRepEvt(Module module)
    {
        // Both fields start null. A receiver cannot tell a cancelled save apart from a reply the
        // sender never filled in.
        super(module);
    }

    /** The ResourceInfo of the saved URL, or null. */
    public ResourceInfo _resourceInfo = null;

    /** The failure, or null. */
    public ResioXcp _exception = null;
}

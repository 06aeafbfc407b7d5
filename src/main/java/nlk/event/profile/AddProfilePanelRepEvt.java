package nlk.event.profile;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Reply to AddProfilePanelEvt; _xcp carries a failure of the receiver, null when the panel was
 * added.
 */
public class AddProfilePanelRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AddProfilePanelRepEvt()
    {
        // Leaves _xcp at its null initializer, so a reply built this way reads as the panel having
        // been added.
        super(null);
    }

    /**
     * @param module the <code>Module</code> sending this reply.
     * @param xcp the failure, or null when the panel was added.
     */
    public AddProfilePanelRepEvt(Module module, Exception xcp)
    {
        super(module);
        // A null xcp makes this a success reply, exactly as the no-argument form does.
        _xcp = xcp;
    }

    /** The failure, or null. */
    public Exception _xcp = null;
}

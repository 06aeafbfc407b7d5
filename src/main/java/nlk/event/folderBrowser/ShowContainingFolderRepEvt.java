package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Reply to ShowContainingFolderEvt; _xcp is null when the folder is shown.
 */
public class ShowContainingFolderRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ShowContainingFolderRepEvt()
    {
        // No sending module is recorded. _xcp stays null, so this reply reads as a success.
        super(null);
    }

    /**
     * Success reply.
     * @param module the <code>Module</code> sending this reply.
     */
    public ShowContainingFolderRepEvt(Module module)
    {
        // Leaves _xcp null, which is how a receiver tells that the folder is shown.
        super(module);
    }

    /**
     * Failure reply.
     * @param module the <code>Module</code> sending this reply.
     * @param xcp the reason the folder could not be shown.
     */
    public ShowContainingFolderRepEvt(Module module, Exception xcp)
    {
        // A null xcp gives a reply that reads as a success, so pass a real exception for a
        // failure.
        super(module);
        _xcp = xcp;
    }

    /** The failure, or null on success. */
    public Exception _xcp = null;
}

package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Reply to NewFolderBrowserWndEvt; _xcp is null when the window was opened.
 */
public class NewFolderBrowserWndRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public NewFolderBrowserWndRepEvt()
    {
        // No sending module is recorded. _xcp stays null, so this reply reads as a success.
        super(null);
    }

    /**
     * Success reply.
     * @param module the <code>Module</code> sending this reply.
     */
    public NewFolderBrowserWndRepEvt(Module module)
    {
        // Leaves _xcp null, which is how a receiver tells that the window was opened.
        super(module);
    }

    /**
     * Failure reply.
     * @param module the <code>Module</code> sending this reply.
     * @param xcp the reason the window was not opened.
     */
    public NewFolderBrowserWndRepEvt(Module module, Exception xcp)
    {
        // A null xcp gives a reply that reads as a success, so pass a real exception for a
        // failure.
        super(module);
        _xcp = xcp;
    }

    /** The failure, or null on success. */
    public Exception _xcp = null;
}

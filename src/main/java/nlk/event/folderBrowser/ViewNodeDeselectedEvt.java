package nlk.event.folderBrowser;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;

/**
 * Posted by the folder browser when the user deselects all folders and resources in a view.
 */
public class ViewNodeDeselectedEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ViewNodeDeselectedEvt()
    {
        // No sending module is recorded, and the window stays null until it is assigned.
        super(null);
    }

    /**
     * Constructs a ViewNodeDeselectedEvt.
     * @param module the <code>Module</code> posting the event.
     * @param folderBrowserWnd the folder browser window whose selection was cleared.
     */
    public ViewNodeDeselectedEvt(Module module, CoreWnd folderBrowserWnd)
    {
        // The window lets a listener ignore deselections that come from other folder browser
        // windows.
        super(module);
        _folderBrowserWnd = folderBrowserWnd;
    }

    /** The folder browser window whose selection was cleared. */
    public CoreWnd _folderBrowserWnd = null;
}

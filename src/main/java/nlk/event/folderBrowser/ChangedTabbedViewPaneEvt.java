package nlk.event.folderBrowser;

import core.base.CoreWnd;
import core.event.WndEvt;

/**
 * Window event of a folder browser window: the view showing in its tabbed view pane changed.
 * _coreWnd is the folder browser window.
 */
public class ChangedTabbedViewPaneEvt extends WndEvt
{
    /**
     * Leaves the window unset; the other constructor names the folder browser window.
     */
    public ChangedTabbedViewPaneEvt()
    {
        super();
    }

    public ChangedTabbedViewPaneEvt(CoreWnd coreWnd)
    {
        super(coreWnd);
    }
}

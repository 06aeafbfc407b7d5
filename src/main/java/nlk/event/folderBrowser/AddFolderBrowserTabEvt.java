package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.folderBrowser.FolderBrowserTab;

/**
 * Asks the folder browser to show a module's tab in its windows.
 */
public class AddFolderBrowserTabEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AddFolderBrowserTabEvt()
    {
        // Leaves _tab null and _position 0.
        super(null);
    }

    /**
     * Constructs an AddFolderBrowserTabEvt.
     * @param module the <code>Module</code> sending this request.
     * @param tab the tab to add.
     * @param position where the tab goes among the folder browser's tabs.
     */
    public AddFolderBrowserTabEvt(Module module, FolderBrowserTab tab, int position)
    {
        super(module);
        _tab = tab;
        // The position is stored as given; nothing here checks it against the number of tabs.
        _position = position;
    }

    /** The tab to add. */
    public FolderBrowserTab _tab = null;

    /** Where the tab goes among the folder browser's tabs. */
    public int _position;
}

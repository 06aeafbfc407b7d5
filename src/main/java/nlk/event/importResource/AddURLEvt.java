package nlk.event.importResource;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

/**
 * Request to the import module to add a URL to a folder. The module shows the URL dialog filled
 * with the given URL, title and description, and adds the URL if the user confirms; the reply is
 * an AddURLRepEvt, sent only then.
 */
public class AddURLEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AddURLEvt()
    {
        // No sending module is recorded, and every field stays null until it is assigned.
        super(null);
    }

    /**
     * Constructs an AddURLEvt.
     * @param module the <code>Module</code> sending this request.
     * @param url the URL to add.
     * @param title the title proposed for it.
     * @param description the description proposed for it.
     * @param serverId the id of the destination server.
     * @param folderId the id of the destination folder.
     * @param coreWnd the window the dialogs belong to.
     */
    public AddURLEvt(Module module, String url, String title, String description, ObjectId serverId,
                     ObjectId folderId, CoreWnd coreWnd)
    {
        // All values are stored as given. title and description only prefill the dialog, and the
        // user may change them before the URL is saved.
        super(module);

        _url         = url;
        _title       = title;
        _description = description;
        _serverId    = serverId;
        _folderId    = folderId;
        _coreWnd     = coreWnd;
    }

    /** The URL to add. */
    public String _url = null;

    /** The title proposed for the URL. */
    public String _title = null;

    /** The description proposed for the URL. */
    public String _description = null;

    /** The id of the destination server. */
    public ObjectId _serverId = null;

    /** The id of the destination folder. */
    public ObjectId _folderId = null;

    /** The window the dialogs belong to. */
    public CoreWnd _coreWnd = null;
}

package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

/**
 * Asks the folder browser to open a new window showing a folder. The reply is a
 * NewFolderBrowserWndRepEvt.
 */
public class NewFolderBrowserWndEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public NewFolderBrowserWndEvt()
    {
        // No sending module is recorded, and the three ids stay null until they are assigned.
        super(null);
    }

    /**
     * Constructs a NewFolderBrowserWndEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server holding the folder.
     * @param projectId the id of the folder that contains the folder to show.
     * @param folderId the id of the folder to show.
     */
    public NewFolderBrowserWndEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId folderId)
    {
        // The ids are stored as given and not checked. projectId is the folder that holds
        // folderId, so both ids must belong to the same server.
        super(module);
        _serverId = serverId;
        _projectId = projectId;
        _folderId = folderId;
    }

    /** The id of the server holding the folder. */
    public ObjectId _serverId = null;

    /** The id of the folder that contains the folder to show. */
    public ObjectId _projectId = null;

    /** The id of the folder to show. */
    public ObjectId _folderId = null;
}

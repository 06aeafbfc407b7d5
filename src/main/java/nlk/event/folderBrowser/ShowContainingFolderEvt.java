package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

/**
 * Asks the folder browser to show the folder that contains a resource, with the resource
 * selected. The reply is a ShowContainingFolderRepEvt.
 */
public class ShowContainingFolderEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ShowContainingFolderEvt()
    {
        // No sending module is recorded, and the three ids stay null until they are assigned.
        super(null);
    }

    /**
     * Constructs a ShowContainingFolderEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server holding the resource.
     * @param folderId the id of the folder containing the resource.
     * @param resourceId the id of the resource.
     */
    public ShowContainingFolderEvt(Module module, ObjectId serverId, ObjectId folderId, ObjectId resourceId)
    {
        // The ids are stored as given and not checked. folderId must be the folder that holds
        // resourceId, on the server named by serverId, for the selection to land on the resource.
        super(module);
        _serverId = serverId;
        _folderId = folderId;
        _resourceId = resourceId;
    }

    /** The id of the server holding the resource. */
    public ObjectId _serverId = null;

    /** The id of the folder containing the resource. */
    public ObjectId _folderId = null;

    /** The id of the resource. */
    public ObjectId _resourceId = null;
}

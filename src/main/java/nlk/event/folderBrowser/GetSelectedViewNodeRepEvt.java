package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * Reply to GetSelectedViewNodeEvt describing the selected node: its ids, its ResourceInfo and
 * what kind of node it is. A requester that wants the folder to add into uses _resourceId when
 * _isFolder is set and _folderId otherwise.
 */
public class GetSelectedViewNodeRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public GetSelectedViewNodeRepEvt()
    {
        // No-argument form leaves the references null and the flags false.
        super(null);
    }

    /**
     * Constructs a GetSelectedViewNodeRepEvt.
     * @param module the <code>Module</code> sending this reply.
     * @param serverId the id of the server of the selected node.
     * @param folderId the id of the folder containing the selected node.
     * @param resourceId the id of the selected resource or folder.
     * @param resourceInfo the ResourceInfo of the selected node, or null.
     * @param isFolder whether the selected node is a folder.
     * @param isRootFolder whether the selected node is the root folder of a place.
     * @param isLocal whether the selected node is on the local server.
     */
    public GetSelectedViewNodeRepEvt(Module module, ObjectId serverId, ObjectId folderId, ObjectId resourceId,
                                     ResourceInfo resourceInfo, boolean isFolder, boolean isRootFolder,
                                     boolean isLocal)
    {
        // All seven values are stored as given; nothing here ties the flags to the ids.
        super(module);

        _serverId     = serverId;
        _folderId     = folderId;
        // For a folder this id is the folder to add into; for anything else the requester uses
        // _folderId.
        _resourceId   = resourceId;
        // May be null even when the ids are set, so a requester should rely on the ids.
        _resourceInfo = resourceInfo;
        _isFolder     = isFolder;
        // Stored apart from _isFolder; nothing here makes a root folder also count as a folder.
        _isRootFolder = isRootFolder;
        _isLocal      = isLocal;
    }

    /** The id of the server of the selected node. */
    public ObjectId _serverId = null;

    /** The id of the folder containing the selected node. */
    public ObjectId _folderId = null;

    /** The id of the selected resource or folder. */
    public ObjectId _resourceId = null;

    /** The ResourceInfo of the selected node, or null. */
    public ResourceInfo _resourceInfo = null;

    /** Whether the selected node is a folder. */
    public boolean _isFolder;

    /** Whether the selected node is the root folder of a place. */
    public boolean _isRootFolder;

    /** Whether the selected node is on the local server. */
    public boolean _isLocal;
}

package nlk.event.folderBrowser;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;

/**
 * Posted by the folder browser when the user selects a node in one of its views. It names the
 * window and describes the selected node: its ids and ResourceInfo, or, for a place whose root
 * folder is not known, the place's ServerInfo (then _resourceInfo is null).
 */
public class ViewNodeSelectedEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ViewNodeSelectedEvt()
    {
        // No-argument form leaves the references null and the flags false.
        super(null);
    }

    /**
     * Constructs a ViewNodeSelectedEvt.
     * @param module the <code>Module</code> posting the event.
     * @param folderBrowserWnd the folder browser window in which the node was selected.
     * @param serverId the id of the server of the selected node.
     * @param folderId the id of the folder containing the selected node.
     * @param resourceId the id of the selected resource or folder.
     * @param resourceInfo the ResourceInfo of the selected node, or null.
     * @param serverInfo the place of the selected node when it has no ResourceInfo, or null.
     * @param isFolder whether the selected node is a folder.
     * @param isRootFolder whether the selected node is the root folder of a place.
     * @param isLocal whether the selected node is on the local server.
     */
    public ViewNodeSelectedEvt(Module module, CoreWnd folderBrowserWnd, ObjectId serverId, ObjectId folderId,
                               ObjectId resourceId, ResourceInfo resourceInfo, ServerInfo serverInfo,
                               boolean isFolder, boolean isRootFolder, boolean isLocal)
    {
        // Nothing here checks that the arguments agree. The caller must keep the rules of the
        // class comment: when there is no ResourceInfo, serverInfo describes the place.
        super(module);

        _folderBrowserWnd = folderBrowserWnd;
        _serverId         = serverId;
        _folderId         = folderId;
        _resourceId       = resourceId;
        // This is null for a place whose root folder is not known. Receivers must test for null
        // before using it.
        _resourceInfo     = resourceInfo;
        // This is only needed when resourceInfo is null. A receiver should read the node from
        // resourceInfo first.
        _serverInfo       = serverInfo;
        // The three flags are taken as given. Nothing stops isRootFolder from being true while
        // isFolder is false, so the sender must keep them consistent.
        _isFolder         = isFolder;
        _isRootFolder     = isRootFolder;
        _isLocal          = isLocal;
    }

    /** The folder browser window in which the node was selected. */
    public CoreWnd _folderBrowserWnd = null;

    /** The id of the server of the selected node. */
    public ObjectId _serverId = null;

    /** The id of the folder containing the selected node. */
    public ObjectId _folderId = null;

    /** The id of the selected resource or folder. */
    public ObjectId _resourceId = null;

    /** The ResourceInfo of the selected node, or null. */
    public ResourceInfo _resourceInfo = null;

    /** The place of the selected node when it has no ResourceInfo, or null. */
    public ServerInfo _serverInfo = null;

    /** Whether the selected node is a folder. */
    public boolean _isFolder;

    /** Whether the selected node is the root folder of a place. */
    public boolean _isRootFolder;

    /** Whether the selected node is on the local server. */
    public boolean _isLocal;
}

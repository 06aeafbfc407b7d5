package nlk.event.importResource;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.base.ObjectId;

/**
 * Request to the import module to add resources to a folder. The entries (folder, link, view or
 * file system entries) are turned into resources and shown in the add dialog; with
 * _resourceLinkMode set only URLs and resources that have to be copied to another server are
 * added, and folders are refused. The reply is an AddResourcesRepEvt.
 */
public class AddResourcesEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AddResourcesEvt()
    {
        // No-argument form leaves the references null and every flag false.
        super(null);
    }

    /**
     * Constructs an AddResourcesEvt.
     * @param module the <code>Module</code> sending this request.
     * @param folderEntries the FolderEntry objects to add.
     * @param serverId the id of the destination server.
     * @param folderId the id of the destination folder.
     * @param showResourceChooser whether the add dialog offers a resource chooser.
     * @param resourceLinkMode whether the entries are added as resource links.
     * @param editMode passed on to the add dialog.
     * @param coreWnd the window the dialogs belong to.
     */
    public AddResourcesEvt(Module module, Vector folderEntries, ObjectId serverId, ObjectId folderId,
                           boolean showResourceChooser, boolean resourceLinkMode, boolean editMode,
                           CoreWnd coreWnd)
    {
        // _bBackgroundCapable and _title are not parameters. They stay false and null unless the
        // sender assigns them before posting.
        super(module);

        // The Vector is kept by reference. Changing it after posting changes what the import
        // module sees.
        _folderEntries       = folderEntries;
        _serverId            = serverId;
        _folderId            = folderId;
        _showResourceChooser = showResourceChooser;
        // With this set, folders in folderEntries are refused. Only URLs and resources that have
        // to be copied to another server are added.
        _resourceLinkMode    = resourceLinkMode;
        _editMode            = editMode;
        _coreWnd             = coreWnd;
    }

    /** The FolderEntry objects to add. */
    public Vector _folderEntries = null;

    /** The id of the destination server. */
    public ObjectId _serverId = null;

    /** The id of the destination folder. */
    public ObjectId _folderId = null;

    /** Whether the add dialog offers a resource chooser. */
    public boolean _showResourceChooser;

    /** Whether the entries are added as resource links. */
    public boolean _resourceLinkMode;

    /** Passed on to the add dialog. */
    public boolean _editMode;

    /** Whether the add dialog offers to use the resource as a background; set by the sender. */
    public boolean _bBackgroundCapable = false;

    /** A title for the add dialog, or null for its default; set by the sender. */
    public String _title = null;

    /** The window the dialogs belong to. */
    public CoreWnd _coreWnd = null;
}

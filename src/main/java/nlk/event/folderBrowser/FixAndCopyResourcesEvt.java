package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * Request to the folder browser to copy concept maps and shortcuts into a folder, fixing their
 * links to resources that were copied with them, and to update the folders recorded as copied.
 * idMap maps the id of each original resource to the id of its copy, so that references among
 * the copied resources can be rewritten. The reply is a FixAndCopyResourcesRepEvt.
 */
public class FixAndCopyResourcesEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public FixAndCopyResourcesEvt()
    {
        // Leaves every field null, _origSaveEvts included.
        super(null);
    }

    /**
     * Constructs a FixAndCopyResourcesEvt.
     * @param module the <code>Module</code> sending this request.
     * @param cmapsToCopy concept maps to copy: ResourceInfo of the original to destination path string.
     * @param shortcutsToCopy shortcuts to copy: ResourceInfo of the original to destination path string.
     * @param foldersToUpdate folders copied from a server whose contents are to be updated.
     * @param idMap id of each original resource to the id of its copy.
     * @param dstServerId the id of the destination server.
     * @param dstFolderId the id of the destination folder.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public FixAndCopyResourcesEvt(Module module, Hashtable cmapsToCopy, Hashtable shortcutsToCopy,
                                  Hashtable foldersToUpdate, Hashtable idMap, ObjectId dstServerId,
                                  ObjectId dstFolderId, ProgressReporter progressReporter)
    {
        super(module);

        // Each table is kept by reference, not copied, so changes the sender makes afterwards show
        // in the event. Hashtable takes no null keys or values, so every original listed in idMap
        // needs the id of a copy.
        _cmapsToCopy      = cmapsToCopy;
        _shortcutsToCopy  = shortcutsToCopy;
        _foldersToUpdate  = foldersToUpdate;
        _idMap            = idMap;
        _dstServerId      = dstServerId;
        _dstFolderId      = dstFolderId;
        // The constructor leaves _origSaveEvts null; only a sender that turned a save into this
        // request sets it afterwards.
        _progressReporter = progressReporter;
    }

    /** Concept maps to copy, keyed by the ResourceInfo of the original. */
    public Hashtable _cmapsToCopy = null;

    /** Shortcuts to copy, keyed by the ResourceInfo of the original. */
    public Hashtable _shortcutsToCopy = null;

    /** Folders copied from a server whose contents are to be updated. */
    public Hashtable _foldersToUpdate = null;

    /** Id of each original resource to the id of its copy. */
    public Hashtable _idMap = null;

    /** The id of the destination server. */
    public ObjectId _dstServerId = null;

    /** The id of the destination folder. */
    public ObjectId _dstFolderId = null;

    /** A local ProgressReporter used for this request, or null. */
    public ProgressReporter _progressReporter = null;

    /**
     * The save events this request stands in for, when a save of a map with links was turned
     * into this request; set by the sender after construction, otherwise null.
     */
    public Vector _origSaveEvts = null;
}

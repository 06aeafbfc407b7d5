package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;

/**
 * Request to copy a resource into a folder, on the same server or another one. The copy is
 * described by _dstResourceInfo; when _dstResource is set, that in-memory resource is written
 * instead of reading the source. With _logicalMove set the copy is recorded as a move. Empty
 * source and destination paths are worked out by the resource manager.
 */
public class CopyResourceEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CopyResourceEvt()
    {
        // No-argument form leaves the ids, info and paths null and both flags false.
        super(null);
    }

    /**
     * Constructs a CopyResourceEvt that copies the stored source resource.
     * @param requestingModule the <code>Module</code> sending this request.
     * @param srcServerId the id of the server holding the source resource.
     * @param srcFolderId the id of the folder holding the source resource.
     * @param srcResourceId the id of the source resource.
     * @param srcAccount the account used to read the source.
     * @param srcPassword the password used to read the source.
     * @param dstServerId the id of the destination server.
     * @param dstFolderId the id of the destination folder.
     * @param dstResourceInfo the ResourceInfo of the copy.
     * @param dstAccount the account used for the destination.
     * @param dstPassword the password used for the destination.
     * @param overwrite whether an existing resource of the same name is replaced.
     * @param logicalMove whether the copy is recorded as a move.
     * @param srcPath the folder path of the source, or null to have it looked up.
     * @param dstPath the folder path of the copy, or null to have it looked up.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public CopyResourceEvt(Module requestingModule, ObjectId srcServerId, ObjectId srcFolderId, ObjectId srcResourceId,
                           String srcAccount, String srcPassword, ObjectId dstServerId, ObjectId dstFolderId,
                           ResourceInfo dstResourceInfo, String dstAccount, String dstPassword, boolean overwrite,
                           boolean logicalMove, String srcPath, String dstPath, ProgressReporter progressReporter)
    {
        // Passes null for dstResource, placed between dstResourceInfo and dstAccount, so the
        // stored source is copied; apart from that slot both constructors take their arguments in
        // the same order.
        this(requestingModule, srcServerId, srcFolderId, srcResourceId, srcAccount, srcPassword, dstServerId,
             dstFolderId, dstResourceInfo, null, dstAccount, dstPassword, overwrite, logicalMove, srcPath, dstPath,
             progressReporter);
    }

    /**
     * Constructs a CopyResourceEvt that writes the given in-memory resource as the copy.
     * @param dstResource the resource to write at the destination; null copies the stored source.
     * See the other constructor for the remaining parameters.
     */
    public CopyResourceEvt(Module requestingModule, ObjectId srcServerId, ObjectId srcFolderId, ObjectId srcResourceId,
                           String srcAccount, String srcPassword, ObjectId dstServerId, ObjectId dstFolderId,
                           ResourceInfo dstResourceInfo, Resource dstResource, String dstAccount, String dstPassword,
                           boolean overwrite, boolean logicalMove, String srcPath, String dstPath,
                           ProgressReporter progressReporter)
    {
        // Fields are assigned as given with no check; the ResourceInfo and Resource objects are
        // shared with the caller, not copied.
        super(requestingModule);

        _srcServerId      = srcServerId;
        _srcFolderId      = srcFolderId;
        _srcResourceId    = srcResourceId;
        // The source and destination each carry their own account and password, so a copy between
        // two servers can use a different login on each side.
        _srcAccount       = srcAccount;
        _srcPassword      = srcPassword;
        _dstServerId      = dstServerId;
        _dstFolderId      = dstFolderId;
        _dstResourceInfo  = dstResourceInfo;
        // A non-null _dstResource replaces the source content, yet the source ids and credentials
        // are still carried on the event.
        _dstResource      = dstResource;
        _dstAccount       = dstAccount;
        _dstPassword      = dstPassword;
        // Only _overwrite is meant to change when the event is posted again; any paths the
        // resource manager already filled in stay on the event and are reused.
        _overwrite        = overwrite;
        _logicalMove      = logicalMove;
        // Both null and empty paths count as unset; the resource manager fills them in on this
        // event object.
        _srcPath          = srcPath;
        _dstPath          = dstPath;
        _progressReporter = progressReporter;
    }

    /** The id of the server holding the source resource. */
    public ObjectId _srcServerId;

    /** The id of the folder holding the source resource. */
    public ObjectId _srcFolderId;

    /** The id of the source resource. */
    public ObjectId _srcResourceId;

    /** The account used to read the source. */
    public String _srcAccount;

    /** The password used to read the source. */
    public String _srcPassword;

    /** The id of the destination server. */
    public ObjectId _dstServerId;

    /** The id of the destination folder. */
    public ObjectId _dstFolderId;

    /** The ResourceInfo of the copy. */
    public ResourceInfo _dstResourceInfo;

    /** The in-memory resource written as the copy, or null to copy the stored source. */
    public Resource _dstResource;

    /** The account used for the destination. */
    public String _dstAccount;

    /** The password used for the destination. */
    public String _dstPassword;

    /** Whether an existing resource of the same name is replaced; a requester may set it and post again. */
    public boolean _overwrite;

    /** Whether the copy is recorded as a move. */
    public boolean _logicalMove;

    /** The folder path of the source; filled in by the resource manager when empty. */
    public String _srcPath;

    /** The folder path of the copy; filled in by the resource manager when empty. */
    public String _dstPath;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

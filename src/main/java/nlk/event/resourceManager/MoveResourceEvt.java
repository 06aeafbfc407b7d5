package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/** An event for moving a resource from one folder to another. */
public class MoveResourceEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public MoveResourceEvt()
    {
        // No-argument form leaves the ids null and the overwrite flag false.
        super(null);
    }

    /**
     * Constructs a MoveResourceEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param srcServerId the id of the server containing the resource manager being operated on.
     * @param srcFolderId the id of current folder containing the resource.
     * @param srcResourceId the resource id of the resource.
     * @param srcAccount the account used to delete the resource.
     * @param srcPassword the password used to delete the resource.
     * @param dstFolderId the id of the destination folder that will contain the resource.
     * @param dstAccount the account used for destination.
     * @param dstPassword the password used for destination.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     */
    public MoveResourceEvt(Module requestingModule, ObjectId srcServerId, ObjectId srcFolderId, ObjectId srcResourceId,
                           String srcAccount, String srcPassword, ObjectId dstFolderId, String dstAccount, String dstPassword,
                           ProgressReporter progressReporter)
    {
        // Delegates with overwrite false, so by default an existing resource of the same name is
        // not replaced.
        this(requestingModule, srcServerId, srcFolderId, srcResourceId, srcAccount, srcPassword, dstFolderId, dstAccount, dstPassword, false,
                progressReporter);
    }
    /**
     * Constructs a MoveResourceEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param srcServerId the id of the server containing the resource manager being operated on.
     * @param srcFolderId the id of current folder containing the resource.
     * @param srcResourceId the resource id of the resource.
     * @param srcAccount the account used to delete the resource.
     * @param srcPassword the password used to delete the resource.
     * @param dstFolderId the id of the destination folder that will contain the resource.
     * @param dstAccount the account used for destination.
     * @param dstPassword the password used for destination.
     * @param overwrite set to true to overwrite an existing resource of the same name (if it exists).
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     */
    public MoveResourceEvt(Module requestingModule, ObjectId srcServerId, ObjectId srcFolderId, ObjectId srcResourceId, String srcAccount,
                           String srcPassword, ObjectId dstFolderId, String dstAccount, String dstPassword, boolean overwrite,
                           ProgressReporter progressReporter)
    {
        // Base class records the requesting module; the fields below are copied unchanged.
        super(requestingModule);

        _srcServerId      = srcServerId;
        _srcFolderId      = srcFolderId;
        _srcResourceId    = srcResourceId;
        // Source and destination carry separate credentials, so moving between folders can use a
        // different account at each end.
        _srcAccount       = srcAccount;
        _srcPassword      = srcPassword;
        // No destination server id is carried, so the destination folder is looked up on the
        // source server.
        _dstFolderId      = dstFolderId;
        _dstAccount       = dstAccount;
        _dstPassword      = dstPassword;
        _overwrite        = overwrite;
        _progressReporter = progressReporter;
    }


    /** The id of the server containing the resource manager being operated on. */
    public ObjectId _srcServerId;


    /** The id of the folder from where the resource will be moved. */
    public ObjectId _srcFolderId;


    /** The resource id of the resource being moved. */
    public ObjectId _srcResourceId;


    /** The account used to access the resource. */
    public String _srcAccount;


    /** The password used to access the resouce. */
    public String _srcPassword;


    /** The destination folder id, the folder that will contain the resource. */
    public ObjectId _dstFolderId;


    /** The account details used to access the destination folder. */
    public String _dstAccount;


    /** The password used to access the destination folder. */
    public String _dstPassword;


    /** The flag indicating whether to overwrite an existing resource of the same name. */
    public boolean _overwrite;


    /** A local ProgressReporter used for this request.  This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/** Request to create the cloud folder of a directory user, named by the user's DN. */
public class CreateCloudFolderEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CreateCloudFolderEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a CreateCloudFolderEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the cloud server.
     * @param userDN the distinguished name of the user who owns the new folder.
     * @param account the account used for the request.
     * @param password the password used for the request.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public CreateCloudFolderEvt(Module module, ObjectId serverId, String userDN, String account, String password,
                                ProgressReporter progressReporter)
    {
        // Arguments are stored as given with no check.
        super(module);

        _serverId         = serverId;
        // _userDN names the owner of the new folder, while _account and _password only authorise
        // the request; they are given separately and so may belong to different users.
        _userDN           = userDN;
        _account          = account;
        _password         = password;
        _progressReporter = progressReporter;
    }

    /** The id of the cloud server. */
    public ObjectId _serverId;

    /** The distinguished name of the user who owns the new folder. */
    public String _userDN;

    /** The account used for the request. */
    public String _account;

    /** The password used for the request. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

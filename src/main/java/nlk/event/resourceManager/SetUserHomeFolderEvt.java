package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/** Request to make an existing folder the home folder of a credential. */
public class SetUserHomeFolderEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public SetUserHomeFolderEvt()
    {
        // No-argument form leaves the ids and strings null and the override flag false.
        super(null);
    }

    /**
     * Constructs a SetUserHomeFolderEvt.
     * @param requestingModule the <code>Module</code> sending this request.
     * @param serverId the id of the server.
     * @param folderId the id of the folder that becomes the home folder.
     * @param credential the credential whose home folder is set.
     * @param overrideExisting whether an existing home folder of the credential may be replaced.
     * @param account the account used for the request.
     * @param password the password used for the request.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public SetUserHomeFolderEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, String credential,
                                boolean overrideExisting, String account, String password,
                                ProgressReporter progressReporter)
    {
        // Arguments are stored as given, with no null checks.
        super(requestingModule);

        _serverId         = serverId;
        _folderId         = folderId;
        // The credential names whose home folder changes; _account and _password only authenticate
        // the request, and nothing here ties the credential to _account.
        _credential       = credential;
        // False, which is also what the no-arg form leaves, forbids replacing a home folder the
        // credential already has.
        _overrideExisting = overrideExisting;
        _account          = account;
        _password         = password;
        // May be null.
        _progressReporter = progressReporter;
    }

    /** The id of the server. */
    public ObjectId _serverId;

    /** The id of the folder that becomes the home folder. */
    public ObjectId _folderId;

    /** The credential whose home folder is set. */
    public String _credential;

    /** Whether an existing home folder of the credential may be replaced. */
    public boolean _overrideExisting;

    /** The account used for the request. */
    public String _account;

    /** The password used for the request. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

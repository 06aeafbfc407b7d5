package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/** Request to remove the home folder setting of a credential; the folder itself is kept. */
public class UnsetUserHomeFolderEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public UnsetUserHomeFolderEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs an UnsetUserHomeFolderEvt.
     * @param requestingModule the <code>Module</code> sending this request.
     * @param serverId the id of the server.
     * @param credential the credential whose home folder is unset.
     * @param account the account used for the request.
     * @param password the password used for the request.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public UnsetUserHomeFolderEvt(Module requestingModule, ObjectId serverId, String credential, String account,
                                  String password, ProgressReporter progressReporter)
    {
        // Arguments are stored as given, with no null checks.
        super(requestingModule);

        _serverId         = serverId;
        // The credential whose setting is removed; _account and _password only authenticate the
        // request, and nothing here ties them to it.
        _credential       = credential;
        _account          = account;
        _password         = password;
        // May be null. There is no folder id or override flag: only the setting is removed, and
        // the folder stays.
        _progressReporter = progressReporter;
    }

    /** The id of the server. */
    public ObjectId _serverId;

    /** The credential whose home folder is unset. */
    public String _credential;

    /** The account used for the request. */
    public String _account;

    /** The password used for the request. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

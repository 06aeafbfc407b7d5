package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/** An event used for retrieving the path to the home folder for a given credential. */
public class GetUserHomeFolderPathEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public GetUserHomeFolderPathEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a GetUserHomeFolderPathEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param credential the credential for which you want to get the home folder.
     * @param account the account used to retrieve the home folder.
     * @param password the password used to retrieve the home folder.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     */
    public GetUserHomeFolderPathEvt(Module requestingModule, ObjectId serverId, String credential, String account, String password,
                                    ProgressReporter progressReporter)
    {
        // Base class records the requesting module; the fields below are copied unchanged and
        // nothing is checked for null.
        super(requestingModule);

        _serverId          = serverId;
        // The credential names the user whose home folder is wanted, while account and password
        // authorise the lookup, so the two may differ.
        _credential        = credential;
        _account           = account;
        _password          = password;
        _progressReporter  = progressReporter;
    }

    /** The id of the server containing the resource manager being operated on. */
    public ObjectId _serverId;

    /** The credential for which you want information about the home folder. */
    public String _credential;

    /** The account used to retrieve the home folder. */
    public String _account;

    /** The password used to retrieve the home folder. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/**
 * Request that a server send the confirmation message for a directory user's email address. The
 * account names the user (its email); the password authorises the request.
 */
public class ConfirmDirectoryUserEmailEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ConfirmDirectoryUserEmailEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a ConfirmDirectoryUserEmailEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server holding the user.
     * @param account the account (email) of the user to confirm.
     * @param password the password used for the request.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public ConfirmDirectoryUserEmailEvt(Module module, ObjectId serverId, String account, String password,
                                        ProgressReporter progressReporter)
    {
        // Arguments are stored as given with no check.
        super(module);

        _serverId         = serverId;
        // The account picks the user whose address is confirmed, while the password only
        // authorises the request.
        _account          = account;
        _password         = password;
        _progressReporter = progressReporter;
    }

    /** The id of the server holding the user. */
    public ObjectId _serverId;

    /** The account (email) of the user to confirm. */
    public String _account;

    /** The password used for the request. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

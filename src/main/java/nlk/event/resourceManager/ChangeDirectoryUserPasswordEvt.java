package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/** Request to change the password of a directory user on a server. */
public class ChangeDirectoryUserPasswordEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ChangeDirectoryUserPasswordEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a ChangeDirectoryUserPasswordEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server holding the user.
     * @param account the account whose password changes.
     * @param oldPassword the current password, which also authorises the request.
     * @param newPassword the password to set.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public ChangeDirectoryUserPasswordEvt(Module module, ObjectId serverId, String account, String oldPassword,
                                          String newPassword, ProgressReporter progressReporter)
    {
        // Arguments are stored as given, so an empty or null new password goes to the resource
        // manager unchanged.
        super(module);

        _serverId         = serverId;
        _account          = account;
        // The account and old password authorise the change; the new password is only the value
        // that is set.
        _oldPassword      = oldPassword;
        _newPassword      = newPassword;
        _progressReporter = progressReporter;
    }

    /** The id of the server holding the user. */
    public ObjectId _serverId;

    /** The account whose password changes. */
    public String _account;

    /** The current password. */
    public String _oldPassword;

    /** The new password. */
    public String _newPassword;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

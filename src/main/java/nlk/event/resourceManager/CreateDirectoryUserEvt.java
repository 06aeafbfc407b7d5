package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/**
 * Request to create a directory user on a server. _userPassword is the new user's password;
 * _account and _password are the credentials the request is made with.
 */
public class CreateDirectoryUserEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CreateDirectoryUserEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a CreateDirectoryUserEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server on which the user is created.
     * @param firstName the first name of the new user.
     * @param lastName the last name of the new user.
     * @param organization the organization of the new user.
     * @param email the email of the new user, which is also its account.
     * @param userPassword the password of the new user.
     * @param account the account used for the request.
     * @param password the password used for the request.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public CreateDirectoryUserEvt(Module module, ObjectId serverId, String firstName, String lastName,
                                  String organization, String email, String userPassword,
                                  String account, String password, ProgressReporter progressReporter)
    {
        // Arguments are stored as given, with no null checks.
        super(module);

        _serverId         = serverId;
        _firstName        = firstName;
        _lastName         = lastName;
        _organization     = organization;
        // The email doubles as the new user's account; the new user has no separate account field.
        _email            = email;
        // Two passwords travel: _userPassword is set for the new user, while _password only
        // authenticates _account for this request. Swapping them gives the new user the
        // requester's password.
        _userPassword     = userPassword;
        _account          = account;
        _password         = password;
        // May be null; nothing in this event reports progress.
        _progressReporter = progressReporter;
    }

    /** The id of the server on which the user is created. */
    public ObjectId _serverId;

    /** The first name of the new user. */
    public String _firstName;

    /** The last name of the new user. */
    public String _lastName;

    /** The organization of the new user. */
    public String _organization;

    /** The email of the new user. */
    public String _email;

    /** The password of the new user. */
    public String _userPassword;

    /** The account used for the request. */
    public String _account;

    /** The password used for the request. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/** An event for modifying a <code>DirectoryUser</code> that is returned by a find user event. */
public class ModifyDirectoryUserEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ModifyDirectoryUserEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a ModifyDirectoryUserEvt.
     * @param module the <code>Module</code> responding to this event.
     * @param serverId the <code>ObjectId</code> of the server to query. All users in this server are set to the values passed to this
     * event.
     * @param firstName the new first name. Set to null to indicate no change. Set to empty string to remove the current value.
     * @param lastName the new last name. Set to null to indicate no change. Set to empty string to remove the current value.
     * @param organization the new organization. Set to null to indicate no change. Set to empty string to remove the current value.
     * @param email the new email. Set to null to indicate no change. Set to empty string to remove the current value.
     * @param account the server account for this request.
     * @param password the server password for this request.
     * @param progReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     */
    public ModifyDirectoryUserEvt(Module module, ObjectId serverId, String firstName, String lastName, String organization,
                                  String email, String account, String password, ProgressReporter progReporter)
    {
        // Base class records the module; the fields below are copied unchanged.
        super(module);

        _serverId             = serverId;
        // For each name, email and organization field, null means leave it unchanged while an
        // empty string clears it, so the two must not be mixed up.
        _firstName            = firstName;
        _lastName             = lastName;
        _organization         = organization;
        _email                = email;
        _account              = account;
        _password             = password;
        _progressReporter     = progReporter;
    }

    /** The id of the server for this request. */
    public ObjectId _serverId;

    /** The first name of the <code>DirectoryUser</code> to modify. */
    public String _firstName;

    /** The last name of the <code>DirectoryUser</code> to modify. */
    public String _lastName;

    /** The organization of the <code>DirectoryUser</code> to modify. */
    public String _organization;

    /** The email of the <code>DirectoryUser</code> to modify. */
    public String _email;

    /** The server account for this request. */
    public String _account;

    /** The server password for this request. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

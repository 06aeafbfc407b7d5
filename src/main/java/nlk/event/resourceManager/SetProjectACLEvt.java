package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ProjectACL;

/**
 * Request to replace the ACL of a folder. _accountPasswords carries the folder's account/password
 * entries, which the server stores with the ACL.
 */
public class SetProjectACLEvt
    extends ModuleEvt
{
    public ObjectId _serverId;
    public ObjectId _folderId;
    public ProjectACL _projectACL;

    /**
     * These authenticate the request itself; they are not the folder's account/password entries,
     * which travel in _accountPasswords.
     */
    public String _account;
    public String _password;

    /**
     * The project's account/password entries, passed to the server as they are; may be null.
     */
    public Vector _accountPasswords;

    /**
     * May be null; stored as given.
     */
    public ProgressReporter _progressReporter;

    /**
     * No-arg constructor with no module. Every field stays null until assigned.
     */
    public SetProjectACLEvt()
    {
        super(null);
    }

    /**
     * Arguments are stored as given, with no null checks.
     */
    public SetProjectACLEvt(Module module,
                            ObjectId serverId,
                            ObjectId folderId,
                            ProjectACL projectACL,
                            Vector accountPasswords,
                            String account,
                            String password,
                            ProgressReporter prog)
    {
        super(module);
        _serverId = serverId;
        _folderId = folderId;
        _projectACL = projectACL;
        // The constructor takes accountPasswords before account and password, unlike the field
        // order, so watch the argument order.
        _accountPasswords = accountPasswords;
        _account = account;
        _password = password;
        _progressReporter = prog;
    }
}

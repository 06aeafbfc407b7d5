/*
 * Holds the arguments of a folder ACL change as public fields: the server and folder ids, the new
 * ProjectAclInfo, an account, a password and a ProgressReporter. The full constructor copies each
 * argument unchanged and unchecked, while the no-argument form passes a null module and leaves
 * every field null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;

/**
 * Request to replace the ProjectAclInfo (the editable form of a folder's ACL) of a folder.
 */
public class SetProjectAclInfoEvt
    extends ModuleEvt
{
    /**
     * The server id and the folder id together pick the folder whose ACL is replaced.
     */
    public ObjectId _serverId;
    public ObjectId _folderId;
    public ProjectAclInfo _projectAclInfo;

    public String _account;
    public String _password;

    public ProgressReporter _progressReporter;

    public SetProjectAclInfoEvt()
    {
        super(null);
    }

    public SetProjectAclInfoEvt(Module module,
                                ObjectId serverId,
                                ObjectId folderId,
                                ProjectAclInfo projectAclInfo,
                                String account,
                                String password,
                                ProgressReporter prog)
    {
        super(module);
        _serverId = serverId;
        _folderId = folderId;
        _projectAclInfo = projectAclInfo;
        _account = account;
        _password = password;
        _progressReporter = prog;
    }
}

/*
 * Request event for the ACL of a project folder, addressed by server and folder ObjectIds. It
 * carries the credentials and ProgressReporter for the call.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

public class GetProjectACLEvt
    extends ModuleEvt
{
    public ObjectId _serverId;
    public ObjectId _folderId;

    public String _account;
    public String _password;

    public ProgressReporter _progressReporter;

    public GetProjectACLEvt()
    {
        super(null);
    }

    /**
     * Assigns each argument to its same-named field; nothing is validated here.
     */
    public GetProjectACLEvt(Module module,
                            ObjectId serverId,
                            ObjectId folderId,
                            String account,
                            String password,
                            ProgressReporter progressReporter)
    {
        super(module);
        _serverId = serverId;
        _folderId = folderId;

        _account = account;
        _password = password;

        _progressReporter = progressReporter;

    }
}

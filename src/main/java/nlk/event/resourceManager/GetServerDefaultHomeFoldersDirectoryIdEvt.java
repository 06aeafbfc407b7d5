/*
 * Request event for the ObjectId of a server's default home folders directory. It carries the
 * server ObjectId, the account and password to use, and a ProgressReporter.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

public class GetServerDefaultHomeFoldersDirectoryIdEvt
    extends ModuleEvt
{
    public ObjectId _serverId;
    public String _account;
    public String _password;

    public ProgressReporter _progressReporter;

    public GetServerDefaultHomeFoldersDirectoryIdEvt()
    {
        super(null);
    }

    /**
     * Stores each argument as given in its public field.
     */
    public GetServerDefaultHomeFoldersDirectoryIdEvt(Module module,
                                                     ObjectId serverId,
                                                     String account,
                                                     String password,
                                                     ProgressReporter progressReporter)
    {
        super(module);
        _serverId = serverId;

        _account = account;
        _password = password;

        _progressReporter = progressReporter;
    }
}

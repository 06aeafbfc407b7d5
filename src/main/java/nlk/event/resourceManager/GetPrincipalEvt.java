/*
 * Request event naming one principal to resolve on a server, by server ObjectId and user-friendly
 * name. It also carries the account and password for the call and a ProgressReporter.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

public class GetPrincipalEvt
    extends ModuleEvt
{
    public ObjectId _serverId;
    public String _userFriendlyName;

    public String _account;
    public String _password;

    public ProgressReporter _progressReporter;

    public GetPrincipalEvt()
    {
        super(null);
    }

    /**
     * Stores every argument as given, with no null checks; the prog parameter goes to
     * _progressReporter.
     */
    public GetPrincipalEvt(Module module,
                           ObjectId serverId,
                           String userFriendlyName,
                           String account,
                           String password,
                           ProgressReporter prog)
    {
        super(module);
        _serverId = serverId;
        _userFriendlyName = userFriendlyName;
        _account = account;
        _password = password;
        _progressReporter = prog;
    }
}

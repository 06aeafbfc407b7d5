/*
 * Requests the home area folder id on server _serverId for the given account, with a progress
 * reporter. The class only holds fields.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

public class GetHomeAreaFolderIdEvt
    extends ModuleEvt
{
    public GetHomeAreaFolderIdEvt()
    {
        super( null );
    }

    public GetHomeAreaFolderIdEvt( Module src,
                                   ObjectId serverId,
                                   String account,
                                   String password,
                                   ProgressReporter progressReporter )
    {
        // Arguments are stored as given, with no null checks.
        super( src );
        _serverId = serverId;
        _account = account;
        _password = password;
        _progressReporter = progressReporter;
    }

    public ObjectId _serverId;
    public String _account;
    public String _password;
    public ProgressReporter _progressReporter;
}

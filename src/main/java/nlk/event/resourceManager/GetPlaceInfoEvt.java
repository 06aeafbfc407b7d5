/*
 * Requests place information for the server described by a ServerInfo, not an ObjectId as in the
 * other requests, with credentials and a progress reporter.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.cmapSrvLoc.ServerInfo;

public class GetPlaceInfoEvt extends ModuleEvt
{
    public GetPlaceInfoEvt()
    {
        super( null );
    }

    public GetPlaceInfoEvt( Module src,
                            ServerInfo serverInfo,
                            String account,
                            String password,
                            ProgressReporter progressReporter
                            )
    {
        // Arguments are stored as given. The no-arg constructor leaves all fields null.
        super( src );
        _serverInfo = serverInfo;
        _account = account;
        _password = password;
        _progressReporter = progressReporter;
    }

    public ServerInfo _serverInfo;
    public String _account;
    public String _password;
    public ProgressReporter _progressReporter;

}

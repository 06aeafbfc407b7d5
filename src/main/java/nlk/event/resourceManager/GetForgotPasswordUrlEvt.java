/*
 * Requests the forgot-password URL from server _serverId, with credentials and a progress
 * reporter. It takes no folder id.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

public class GetForgotPasswordUrlEvt
  extends ModuleEvt
{
    public GetForgotPasswordUrlEvt()
    {
        super( null );
    }

    public GetForgotPasswordUrlEvt( Module src,
                                    ObjectId serverId,
                                    String account,
                                    String password,
                                    ProgressReporter progressReporter
                                    )
    {
        // Fields are stored as given. The no-arg constructor leaves them all null.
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

/*
 * Requests the default project ACL info for folder _folderId on server _serverId, with credentials
 * and a progress reporter. The class only holds fields, and the no-arg constructor leaves all of
 * them null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

public class GetDefaultProjectAclInfoEvt
    extends ModuleEvt
{
    public GetDefaultProjectAclInfoEvt()
    {
        super( null );
    }

    public GetDefaultProjectAclInfoEvt( Module src,
                                        ObjectId serverId,
                                        ObjectId folderId,
                                        String account,
                                        String password,
                                        ProgressReporter progressReporter
                                        )
    {
        // Each argument is stored as given, with no null checks.
        super( src );
        _serverId = serverId;
        _folderId = folderId;
        _account = account;
        _password = password;
        _progressReporter = progressReporter;
    }

    public ObjectId _serverId;
    public ObjectId _folderId;
    public String _account;
    public String _password;
    public ProgressReporter _progressReporter;
}

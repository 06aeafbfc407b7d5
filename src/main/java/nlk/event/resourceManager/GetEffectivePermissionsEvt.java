/*
 * Requests the effective permissions for folder _folderId on server _serverId, given a
 * ProjectAclInfo, credentials and a progress reporter. Its fields match
 * GetEffectivePermissionsForNewFolderEvt exactly, so the class alone tells the two requests apart.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;

public class GetEffectivePermissionsEvt
  extends ModuleEvt
{
    public GetEffectivePermissionsEvt()
    {
        super( null );
    }

    public GetEffectivePermissionsEvt( Module src,
                                        ObjectId serverId,
                                        ObjectId folderId,
                                        ProjectAclInfo projectAclInfo,
                                        String account,
                                        String password,
                                        ProgressReporter progressReporter
                                        )
    {
        // Arguments are stored as given. The ProjectAclInfo is kept by reference, not copied here.
        super( src );
        _serverId = serverId;
        _folderId = folderId;
        _projectAclInfo = projectAclInfo;
        _account = account;
        _password = password;
        _progressReporter = progressReporter;
    }

    public ObjectId _serverId;
    public ObjectId _folderId;
    public ProjectAclInfo _projectAclInfo;
    public String _account;
    public String _password;
    public ProgressReporter _progressReporter;
}

/*
 * Requests effective permissions for a new folder under folder _folderId on server _serverId,
 * using the given ProjectAclInfo and credentials. The fields are the same as in
 * GetEffectivePermissionsEvt, so the class, not any field, separates this request from that one.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;

public class GetEffectivePermissionsForNewFolderEvt
  extends ModuleEvt
{
    public GetEffectivePermissionsForNewFolderEvt()
    {
        super( null );
    }

    public GetEffectivePermissionsForNewFolderEvt( Module src,
                                        ObjectId serverId,
                                        ObjectId folderId,
                                        ProjectAclInfo projectAclInfo,
                                        String account,
                                        String password,
                                        ProgressReporter progressReporter
                                        )
    {
        // Arguments are stored as given, with no null checks. The no-arg constructor instead
        // leaves every field null.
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

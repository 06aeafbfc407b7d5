/*
 * Request event for the folder path leading to a resource, addressed by server, folder and
 * resource ObjectIds, with account and password. Unlike the neighbouring requests, it has no
 * ProgressReporter field.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

public class GetResourceInfoPathToResourceEvt
    extends ModuleEvt
{
    public ObjectId _serverId;
    public ObjectId _folderId;
    public ObjectId _resourceId;

    public String _account;
    public String _password;

    public GetResourceInfoPathToResourceEvt()
    {
        super(null);
    }

    /**
     * Stores the arguments unchanged in their same-named fields.
     */
    public GetResourceInfoPathToResourceEvt(Module module,
                                            ObjectId serverId,
                                            ObjectId folderId,
                                            ObjectId resourceId,
                                            String account,
                                            String password)
    {
        super(module);
        _serverId = serverId;
        _folderId = folderId;
        _resourceId = resourceId;

        _account = account;
        _password = password;

    }
}

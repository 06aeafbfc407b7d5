/*
 * Holds the arguments of a resource info change as public fields: the server, folder and resource
 * ids that name the target, the new ResourceInfo, an account, a password and a ProgressReporter.
 * The full constructor copies each argument unchanged and unchecked; the no-argument form passes a
 * null module and leaves every field null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * Request to store a new ResourceInfo for a resource. The reply, SetResourceInfoRepEvt, carries
 * the ResourceInfo as read back from the server.
 */
public class SetResourceInfoEvt
    extends ModuleEvt
{
    /**
     * Three ids are needed to reach one resource: the server, the folder that holds it, and the
     * resource itself.
     */
    public ObjectId _serverId;
    public ObjectId _folderId;
    public ObjectId _resourceId;
    public ResourceInfo _resourceInfo;

    public String _account;
    public String _password;

    public ProgressReporter _progressReporter;

    public SetResourceInfoEvt()
    {
        super(null);
    }

    public SetResourceInfoEvt(Module module,
                              ObjectId serverId,
                              ObjectId folderId,
                              ObjectId resourceId,
                              ResourceInfo resourceInfo,
                              String account,
                              String password,
                              ProgressReporter prog)
    {
        super(module);
        _serverId = serverId;
        _folderId = folderId;
        _resourceId = resourceId;
        _resourceInfo = resourceInfo;
        _account = account;
        _password = password;
        _progressReporter = prog;
    }
}

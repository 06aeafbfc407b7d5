/*
 * Request event for a resource's info rather than the resource itself. It has the same id triple,
 * credentials and ProgressReporter as the resource request.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

public class GetResourceInfoEvt
    extends ModuleEvt
{
    public ObjectId _serverId;
    public ObjectId _folderId;
    public ObjectId _resourceId;

    public String _account;
    public String _password;

    public ProgressReporter _progressReporter;

    public GetResourceInfoEvt()
    {
        super(null);
    }

    /**
     * All three ids share the ObjectId type, so only position tells them apart; each value is
     * stored unchanged.
     */
    public GetResourceInfoEvt(Module module,
                              ObjectId serverId,
                              ObjectId folderId,
                              ObjectId resourceId,
                              String account,
                              String password,
                              ProgressReporter progressReporter)
    {
        super(module);
        _serverId = serverId;
        _folderId = folderId;
        _resourceId = resourceId;

        _account = account;
        _password = password;

        _progressReporter = progressReporter;

    }
}

/*
 * Request event for one server's search filter info, identified only by the server's ObjectId,
 * with no credentials or ProgressReporter.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

public class GetSearchFilterInfoEvt
    extends ModuleEvt
{
    public ObjectId _serverId;

    public GetSearchFilterInfoEvt()
    {
        super(null);
    }

    public GetSearchFilterInfoEvt(Module module, ObjectId serverId)
    {
        super(module);
        _serverId = serverId;
    }
}

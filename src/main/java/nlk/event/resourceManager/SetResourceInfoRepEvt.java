package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Reply to SetResourceInfoEvt: the ResourceInfo read back after the change, or the exception; the
 * other field stays null.
 */
public class SetResourceInfoRepEvt
    extends ModuleEvt
{
    public ResourceInfo _resourceInfo = null;

    public ResioXcp _exception = null;

    /**
     * No module; both fields are null.
     */
    public SetResourceInfoRepEvt()
    {
        super(null);
    }

    public SetResourceInfoRepEvt(Module module, ResourceInfo resourceInfo)
    {
        super(module);
        // This is the server's read-back info, not the object sent in the request.
        _resourceInfo = resourceInfo;
    }

    public SetResourceInfoRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

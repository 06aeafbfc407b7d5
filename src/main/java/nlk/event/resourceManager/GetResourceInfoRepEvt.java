/*
 * Reply for a resource-info request. One constructor sets the ResourceInfo and the other the
 * ResioXcp, so a reader tests which one is non-null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

public class GetResourceInfoRepEvt
    extends ModuleEvt
{
    public ResourceInfo _resourceInfo = null;

    public ResioXcp _exception = null;

    public GetResourceInfoRepEvt()
    {
        super(null);
    }

    public GetResourceInfoRepEvt(Module module, ResourceInfo resourceInfo)
    {
        super(module);
        _resourceInfo = resourceInfo;
    }

    public GetResourceInfoRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

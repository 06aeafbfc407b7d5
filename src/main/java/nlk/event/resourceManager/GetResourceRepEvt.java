/*
 * Reply to a resource request, holding the Resource on success or the ResioXcp on failure, with
 * the other field null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.Resource;
import nlk.exception.resio.ResioXcp;

public class GetResourceRepEvt
    extends ModuleEvt
{
    public Resource _resource = null;
    public ResioXcp _exception = null;

    public GetResourceRepEvt()
    {
        super(null);
    }

    public GetResourceRepEvt(Module module, Resource resource)
    {
        super(module);
        _resource = resource;
    }

    public GetResourceRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

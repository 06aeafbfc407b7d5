/*
 * Reply holding a ResourceReader on success or the ResioXcp on failure. The heuristic reply
 * extends it and adds a code for where the resource was found.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;

public class GetResourceReaderRepEvt
    extends ModuleEvt
{
    public ResourceReader _resourceReader;
    public ResioXcp _exception;

    public GetResourceReaderRepEvt()
    {
        super(null);
    }

    public GetResourceReaderRepEvt(Module module, ResourceReader resourceReader)
    {
        super(module);
        _resourceReader = resourceReader;
    }

    public GetResourceReaderRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

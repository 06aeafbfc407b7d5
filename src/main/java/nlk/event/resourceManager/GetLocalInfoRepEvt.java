/*
 * Reply that carries the ResourceInfo of a local resource or the ResioXcp raised while getting it.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

public class GetLocalInfoRepEvt extends ModuleEvt
{
    public GetLocalInfoRepEvt()
    {
        super( null );
    }

    public GetLocalInfoRepEvt( Module src,
                               ResourceInfo resourceInfo )
    {
        super( src );
        _resourceInfo = resourceInfo;
    }

    public GetLocalInfoRepEvt( Module src,
                               ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Each constructor fills one field, and the other keeps its null initializer.
     */
    public ResourceInfo _resourceInfo = null;
    public ResioXcp _exception = null;
}

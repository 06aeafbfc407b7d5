/*
 * Reply to a principal search, holding either the matches as a raw Enumeration or the ResioXcp
 * that stopped the search.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Enumeration;

import nlk.exception.resio.ResioXcp;

public class GetPrincipalsRepEvt
    extends ModuleEvt
{
    /**
     * An Enumeration can be walked only once, so whoever consumes it first exhausts it for any
     * later reader.
     */
    public Enumeration _enumeration = null;

    public ResioXcp _exception = null;

    public GetPrincipalsRepEvt()
    {
        super(null);
    }

    public GetPrincipalsRepEvt(Module module, Enumeration enumeration)
    {
        super(module);
        _enumeration = enumeration;
    }

    public GetPrincipalsRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

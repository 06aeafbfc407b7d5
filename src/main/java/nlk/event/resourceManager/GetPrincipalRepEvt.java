/*
 * Reply to a principal lookup. The chosen constructor sets either a java.security.Principal or a
 * ResioXcp, and the other field stays null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.security.Principal;

import nlk.exception.resio.ResioXcp;

public class GetPrincipalRepEvt
    extends ModuleEvt
{
    public Principal _principal = null;

    public ResioXcp _exception = null;

    /**
     * Both fields stay null here.
     */
    public GetPrincipalRepEvt()
    {
        super(null);
    }

    public GetPrincipalRepEvt(Module module, Principal principal)
    {
        super(module);
        _principal = principal;
    }

    public GetPrincipalRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

/*
 * Reply carrying a ProjectACL, optionally paired with the Principal it concerns, or a ResioXcp on
 * failure. Fields a constructor does not set stay null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.security.Principal;

import nlk.base.ProjectACL;
import nlk.exception.resio.ResioXcp;

public class GetProjectACLRepEvt
    extends ModuleEvt
{
    public ProjectACL _projectACL = null;
    public Principal _principal = null;

    public ResioXcp _exception = null;

    public GetProjectACLRepEvt()
    {
        super(null);
    }

    /**
     * Leaves _principal null; use the three-argument form to pair the ACL with a Principal.
     */
    public GetProjectACLRepEvt(Module module, ProjectACL projectACL)
    {
        super(module);
        _projectACL = projectACL;
    }

    public GetProjectACLRepEvt(Module module, ProjectACL projectACL, Principal principal)
    {
        super(module);
        _projectACL = projectACL;
        _principal = principal;
    }

    public GetProjectACLRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

/*
 * Reply holding either the ProjectAclInfo for a folder or the ResioXcp raised while fetching it;
 * the other field stays null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;

public class GetProjectAclInfoRepEvt
    extends ModuleEvt
{
    public ProjectAclInfo _projectAclInfo = null;

    public ResioXcp _exception = null;

    /**
     * Passes a null Module; both fields stay null.
     */
    public GetProjectAclInfoRepEvt()
    {
        super(null);
    }

    public GetProjectAclInfoRepEvt(Module module, ProjectAclInfo projectAclInfo)
    {
        super(module);
        _projectAclInfo = projectAclInfo;
    }

    public GetProjectAclInfoRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

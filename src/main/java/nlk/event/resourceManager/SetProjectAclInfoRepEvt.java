package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Reply to SetProjectAclInfoEvt: on success the ProjectAclInfo that was set, otherwise the
 * exception; the other field stays null.
 */
public class SetProjectAclInfoRepEvt
    extends ModuleEvt
{
    public ProjectAclInfo _projectAclInfo = null;

    public ResioXcp _exception = null;

    public SetProjectAclInfoRepEvt()
    {
        // No module; both fields null, so neither success nor failure can be read from it.
        super(null);
    }

    public SetProjectAclInfoRepEvt(Module module, ProjectAclInfo projectAclInfo)
    {
        super(module);
        // A null projectAclInfo leaves both fields null, just like the no-arg form.
        _projectAclInfo = projectAclInfo;
    }

    public SetProjectAclInfoRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

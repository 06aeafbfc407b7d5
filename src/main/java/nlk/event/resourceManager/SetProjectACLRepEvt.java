package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ProjectACL;
import nlk.exception.resio.ResioXcp;

/**
 * Reply to SetProjectACLEvt: on success the ACL that was set, otherwise the exception; the other
 * field stays null.
 */
public class SetProjectACLRepEvt
    extends ModuleEvt
{
    public ProjectACL _projectACL = null;

    public ResioXcp _exception = null;

    /**
     * No module; both fields null, so this form carries neither an ACL nor an exception.
     */
    public SetProjectACLRepEvt()
    {
        super(null);
    }

    public SetProjectACLRepEvt(Module module, ProjectACL projectACL)
    {
        super(module);
        // A null projectACL would leave both fields null, indistinguishable from the no-arg form.
        _projectACL = projectACL;
    }

    public SetProjectACLRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

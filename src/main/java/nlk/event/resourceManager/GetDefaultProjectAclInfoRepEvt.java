/*
 * Reply to a default ACL request. It holds either the ProjectAclInfo found or the ResioXcp raised.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;

public class GetDefaultProjectAclInfoRepEvt
  extends ModuleEvt
{
    public GetDefaultProjectAclInfoRepEvt()
    {
        super( null );
    }

    public GetDefaultProjectAclInfoRepEvt( Module src,
                                           ProjectAclInfo defaultProjectAclInfo )
    {
        super( src );
        _defaultProjectAclInfo = defaultProjectAclInfo;
    }

    public GetDefaultProjectAclInfoRepEvt( Module src,
                                           ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Both fields start null and each constructor sets one, so a non-null _exception marks a
     * failed request.
     */
    public ProjectAclInfo _defaultProjectAclInfo = null;
    public ResioXcp _exception = null;
}

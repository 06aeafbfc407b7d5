/*
 * Reply to an effective permissions request. It holds either the EffectivePermissions result or
 * the ResioXcp failure.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;
import nlk.resio.EffectivePermissions;

public class GetEffectivePermissionsRepEvt
  extends ModuleEvt
{
    public GetEffectivePermissionsRepEvt()
    {
        super( null );
    }

    public GetEffectivePermissionsRepEvt( Module src,
                                           EffectivePermissions effectivePermissions )
    {
        super( src );
        _effectivePermissions = effectivePermissions;
    }

    public GetEffectivePermissionsRepEvt( Module src,
                                           ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Only one of the two fields is set by each constructor. The other keeps its null initializer.
     */
    public EffectivePermissions _effectivePermissions = null;
    public ResioXcp _exception = null;
}

/*
 * Reply to a new-folder permissions request. It carries either the EffectivePermissions computed
 * or the ResioXcp raised, and mirrors GetEffectivePermissionsRepEvt.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;
import nlk.resio.EffectivePermissions;

public class GetEffectivePermissionsForNewFolderRepEvt
  extends ModuleEvt
{
    public GetEffectivePermissionsForNewFolderRepEvt()
    {
        super( null );
    }

    public GetEffectivePermissionsForNewFolderRepEvt( Module src,
                                           EffectivePermissions effectivePermissions )
    {
        super( src );
        _effectivePermissions = effectivePermissions;
    }

    public GetEffectivePermissionsForNewFolderRepEvt( Module src,
                                           ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Both fields start null and each constructor sets only one, so checking _exception for null
     * separates success from failure.
     */
    public EffectivePermissions _effectivePermissions = null;
    public ResioXcp _exception = null;
}

/*
 * Reply to a folder creation request. One constructor carries the created folder's ResourceInfo
 * and the other carries the ResioXcp failure.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

public class CreateFolderRepEvt extends ModuleEvt
{
    public CreateFolderRepEvt()
    {
        super( null );
    }

    public CreateFolderRepEvt( Module src,
                               ResourceInfo resourceInfo )
    {
        super( src );
        _resourceInfo = resourceInfo;
    }

    public CreateFolderRepEvt( Module src,
                               ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Both fields start null and each constructor sets only one. A receiver can therefore test
     * _exception for null to tell success from failure.
     */
    public ResourceInfo _resourceInfo = null;
    public ResioXcp _exception = null;
}

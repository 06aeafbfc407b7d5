/*
 * Reply to a home area folder id request. It holds either the folder's ObjectId or a ResioXcp.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

public class GetHomeAreaFolderIdRepEvt
    extends ModuleEvt
{
    public GetHomeAreaFolderIdRepEvt()
    {
        super( null );
    }

    public GetHomeAreaFolderIdRepEvt( Module src,
                                      ObjectId homeFolderAreaId )
    {
        super( src );
        _homeFolderAreaId = homeFolderAreaId;
    }

    public GetHomeAreaFolderIdRepEvt( Module src,
                                      ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    public ResioXcp _exception = null;
    /**
     * Has no explicit initializer, but as an object field it is still null until the success
     * constructor sets it.
     */
    public ObjectId _homeFolderAreaId;
}

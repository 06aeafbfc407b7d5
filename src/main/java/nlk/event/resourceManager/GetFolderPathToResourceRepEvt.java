/*
 * Reply to a folder path request. It carries either the path as a Vector or a ResioXcp.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.exception.resio.ResioXcp;

public class GetFolderPathToResourceRepEvt
    extends ModuleEvt
{
    public GetFolderPathToResourceRepEvt()
    {
        super( null );
    }

    public GetFolderPathToResourceRepEvt( Module src,
                                  Vector folderPath )
    {
        super( src );
        _folderPath = folderPath;
    }

    public GetFolderPathToResourceRepEvt( Module src,
                                  ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Raw Vector, so its element type is not fixed by this class. Both fields stay null until a
     * constructor sets one of them.
     */
    public Vector _folderPath = null;
    public ResioXcp _exception = null;
}

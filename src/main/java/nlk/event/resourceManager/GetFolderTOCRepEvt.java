/*
 * Reply to a folder table-of-contents request. It holds the contents Vector or a ResioXcp.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.exception.resio.ResioXcp;

public class GetFolderTOCRepEvt
  extends ModuleEvt
{
    public GetFolderTOCRepEvt()
    {
        super( null );
    }

    public GetFolderTOCRepEvt( Module src,
                               Vector folderTOC )
    {
        super( src );
        _folderTOC = folderTOC;
    }

    public GetFolderTOCRepEvt( Module src,
                               ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Each constructor sets one field, and the other keeps its null initializer.
     */
    public Vector _folderTOC = null;
    public ResioXcp _exception = null;
}

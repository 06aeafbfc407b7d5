/*
 * Reply to a knowledge model path request. It carries the path Vector or a ResioXcp.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.exception.resio.ResioXcp;

public class GetKnowledgeModelPathToResourceRepEvt
    extends ModuleEvt
{
    public GetKnowledgeModelPathToResourceRepEvt()
    {
        super( null );
    }

    public GetKnowledgeModelPathToResourceRepEvt( Module src,
                                  Vector kmPath )
    {
        super( src );
        _kmPath = kmPath;
    }

    public GetKnowledgeModelPathToResourceRepEvt( Module src,
                                  ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Raw Vector with an unchecked element type. Each constructor sets one of these two fields and
     * the other stays null.
     */
    public Vector _kmPath = null;
    public ResioXcp _exception = null;
}

package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesLocationModifiedEvt
  extends CMapEntityLocationModifiedEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesLocationModifiedEvt(){ super( null ); }

  public CMapVectorOfEntitiesLocationModifiedEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesLocationModifiedEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  /**
   * Returns only _vEntities; _vExtPointValues is not part of the vector interface and must be read
   * directly from its field.
   */
  public Vector getEntities(){ return _vEntities; }


  public Vector _vEntities = null;


  // Extended point information,
  // when needed. As managed by
  // this class, it holds no data.

  public Vector _vExtPointValues = null;
}

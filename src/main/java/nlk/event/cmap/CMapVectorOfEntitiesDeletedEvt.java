/*
 * Reports that a Vector of entities was deleted; it extends the single-entity deleted event and
 * exposes the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesDeletedEvt
  extends CMapEntityDeletedEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesDeletedEvt(){ super( null ); }

  public CMapVectorOfEntitiesDeletedEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesDeletedEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until set by the sender, and getEntities returns this reference unchanged.
   */
  public Vector _vEntities = null;
}

/*
 * Reports that a Vector of entities was added; it extends the single-entity added event and hands
 * back the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesAddedEvt
  extends CMapEntityAddedEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesAddedEvt(){ super( null ); }

  public CMapVectorOfEntitiesAddedEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesAddedEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until set by the sender, and getEntities returns this same reference.
   */
  public Vector _vEntities = null;
}

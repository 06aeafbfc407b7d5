/*
 * Reports that a Vector of entities was selected; it extends the single-entity selected event and
 * hands back the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesSelectedEvt
  extends CMapEntitySelectedEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesSelectedEvt(){ super( null ); }

  public CMapVectorOfEntitiesSelectedEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesSelectedEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until set by the sender, and getEntities returns this same reference.
   */
  public Vector _vEntities = null;
}

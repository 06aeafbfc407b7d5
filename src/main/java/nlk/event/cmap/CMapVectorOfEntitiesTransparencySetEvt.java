/*
 * Reports that transparency was set on a Vector of entities; it extends the single-entity
 * transparency-modified event and exposes the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesTransparencySetEvt
  extends CMapEntityTransparencyModifiedEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesTransparencySetEvt(){ super( null ); }

  public CMapVectorOfEntitiesTransparencySetEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesTransparencySetEvt 
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until the sender assigns a Vector, and getEntities returns this same reference.
   */
  public Vector _vEntities = null;
}

/*
 * Reports that a Vector of entities was deselected; it extends the single-entity deselected event
 * and returns the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesDeselectedEvt
  extends CMapEntityDeselectedEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesDeselectedEvt(){ super( null ); }

  public CMapVectorOfEntitiesDeselectedEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesDeselectedEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until the sender assigns a Vector, and getEntities returns this same reference.
   */
  public Vector _vEntities = null;
}

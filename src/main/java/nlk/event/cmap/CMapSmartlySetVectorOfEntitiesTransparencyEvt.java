/*
 * Event asking for the transparency of a whole Vector of entities to be set; its constructors come
 * from the single-entity transparency event, and the list is read through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapSmartlySetVectorOfEntitiesTransparencyEvt
  extends CMapSmartlySetEntityTransparencyEvt
  implements CMapVectorEvtInterface
{
  public CMapSmartlySetVectorOfEntitiesTransparencyEvt(){ super( null ); }

  public CMapSmartlySetVectorOfEntitiesTransparencyEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapSmartlySetVectorOfEntitiesTransparencyEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }

  public Vector getEntities(){ return _vEntities; }

  /**
   * Stays null until the sender assigns a Vector, and getEntities returns this same reference, so
   * a reader sees null if it was never set.
   */
  public Vector _vEntities = null;
}

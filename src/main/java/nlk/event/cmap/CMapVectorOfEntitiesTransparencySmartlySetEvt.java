/*
 * Reports that transparency was set in the smart way on a Vector of entities; it extends the
 * single-entity smart-set event and returns the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesTransparencySmartlySetEvt
  extends CMapEntityTransparencySmartlySetEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesTransparencySmartlySetEvt(){ super( null ); }

  public CMapVectorOfEntitiesTransparencySmartlySetEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesTransparencySmartlySetEvt 
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until assigned, and getEntities gives back this reference unchanged.
   */
  public Vector _vEntities = null;
}

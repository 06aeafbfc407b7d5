/*
 * Reports that the edit lock of a Vector of entities was modified; it extends the single-entity
 * edit-lock event and exposes the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesEditLockModifiedEvt
  extends CMapEntityEditLockModifiedEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesEditLockModifiedEvt(){ super( null ); }

  public CMapVectorOfEntitiesEditLockModifiedEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesEditLockModifiedEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until assigned, and getEntities gives back this same reference.
   */
  public Vector _vEntities = null;
}

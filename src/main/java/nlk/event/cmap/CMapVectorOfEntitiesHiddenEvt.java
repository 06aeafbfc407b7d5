/*
 * Reports that a Vector of entities was hidden; it extends the single-entity hidden event, fixes
 * _visible to false and exposes the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesHiddenEvt
  extends CMapEntityHiddenEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesHiddenEvt(){ super( null ); }

  public CMapVectorOfEntitiesHiddenEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesHiddenEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public final boolean _visible = false;


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until the sender assigns a Vector, and getEntities returns it unchanged.
   */
  public Vector _vEntities = null;
}

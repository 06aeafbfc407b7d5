/*
 * Reports that a Vector of entities was shown; it extends the single-entity shown event, fixes
 * _visible to true and returns the list through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfEntitiesShownEvt
  extends CMapEntityShownEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesShownEvt(){ super( null ); }

  public CMapVectorOfEntitiesShownEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesShownEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public final boolean _visible = true;


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null until assigned, and getEntities returns this reference as it is.
   */
  public Vector _vEntities = null;
}

/*
 * Event for showing several entities at once; it builds on the single-entity show event and
 * returns its Vector through getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapSmartlyShowVectorOfEntitiesEvt
  extends CMapSmartlyShowEntityEvt
  implements CMapVectorEvtInterface
{
  public CMapSmartlyShowVectorOfEntitiesEvt(){ super( null ); }

  public CMapSmartlyShowVectorOfEntitiesEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapSmartlyShowVectorOfEntitiesEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public final boolean _visible = true;


  public Vector getEntities(){ return _vEntities; }

  /**
   * Null by default; getEntities hands back this reference as it is, so the sender must fill it
   * before the event is read.
   */
  public Vector _vEntities = null;
}

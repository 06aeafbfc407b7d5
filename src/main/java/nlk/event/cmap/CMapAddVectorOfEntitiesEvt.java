/*
 * Add-entity request for several entities at once, exposing them through CMapVectorEvtInterface.
 */
package nlk.event.cmap;

import java.util.Vector;

public class CMapAddVectorOfEntitiesEvt extends CMapAddEntityEvt implements CMapVectorEvtInterface
{
  public CMapAddVectorOfEntitiesEvt()
  {
    super(null);
  }

  public CMapAddVectorOfEntitiesEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddVectorOfEntitiesEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }

  /**
   * Returns the Vector stored in _vEntities itself, so this is null when the sender never assigned
   * it.
   */
  @Override
  public Vector getEntities()
  {
    return _vEntities;
  }
  
  public Vector _vEntities = null;
}

package nlk.event.cmap;

import nlk.base.GraphicalEntity;

/** Requests that an entity be added, optionally to a given entity.
 */
public class CMapAddEntityEvt extends CMapEntityEvt
{
  public CMapAddEntityEvt()
  {
    super(null);
  }

  public CMapAddEntityEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddEntityEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
   
  /**
   * When null, the entity is added with no target entity.
   */
  public GraphicalEntity _geAddTo  = null;
  public boolean _bTransient = false;  // Tells listeners whether the entity is added only temporarily
}

/*
 * Request to add several nodes to a big node. The nodes go in _vNodes, which starts null and is
 * set by the sender after construction.
 */
package nlk.event.cmap;

import java.util.Vector;

public class CMapAddVectorOfNodesToBigNodeEvt extends CMapAddNodeToBigNodeEvt
{
  public CMapAddVectorOfNodesToBigNodeEvt()
  {
    super(null);
  }

  public CMapAddVectorOfNodesToBigNodeEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddVectorOfNodesToBigNodeEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }

  public Vector _vNodes = null;
}

/*
 * Notice that a big node's children changed. The affected node goes in _geBigNode, which the
 * sender assigns because no constructor sets it.
 */
package nlk.event.cmap;

import nlk.base.GraphicalNode;

public class CMapBigNodeChildrenModifiedEvt extends CMapEntityModifiedEvt
{

  public CMapBigNodeChildrenModifiedEvt()
  {
    super(null);
  }

  public CMapBigNodeChildrenModifiedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapBigNodeChildrenModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
  
  public GraphicalNode _geBigNode;

}

/*
 * Request to add a node to a big node. It adds nothing to CMapModifyBigNodeChildrenEvt and only
 * forwards its constructor arguments.
 */
package nlk.event.cmap;

public class CMapAddNodeToBigNodeEvt extends CMapModifyBigNodeChildrenEvt
{
  public CMapAddNodeToBigNodeEvt()
  {
    super(null);
  }

  public CMapAddNodeToBigNodeEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddNodeToBigNodeEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }

}

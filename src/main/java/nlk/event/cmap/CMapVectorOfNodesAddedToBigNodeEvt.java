/*
 * Reports that a Vector of nodes was added to a big node; getEntities returns that node list,
 * which is kept in _vNodes.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfNodesAddedToBigNodeEvt
  extends CMapNodeAddedToBigNodeEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfNodesAddedToBigNodeEvt(){ super( null ); }

  public CMapVectorOfNodesAddedToBigNodeEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfNodesAddedToBigNodeEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vNodes; }

  /**
   * The list getEntities returns; it is null until the sender sets it.
   */
  public Vector _vNodes = null;
}

/*
 * Reports that a Vector of nodes was removed from a big node; getEntities returns that node list,
 * which is kept in _vNodes rather than _vEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

public class CMapVectorOfNodesRemovedFromBigNodeEvt
  extends CMapNodeRemovedFromBigNodeEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfNodesRemovedFromBigNodeEvt(){ super( null ); }

  public CMapVectorOfNodesRemovedFromBigNodeEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfNodesRemovedFromBigNodeEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Vector getEntities(){ return _vNodes; }

  /**
   * Backs getEntities, and stays null until the sender assigns a Vector.
   */
  public Vector _vNodes = null;
}

package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

/**
 * Indicates that a vector of nodes should be removed from a big node.
 */
public class CMapRemoveVectorOfNodesFromBigNodeEvt extends CMapRemoveNodeFromBigNodeEvt
{
  public CMapRemoveVectorOfNodesFromBigNodeEvt() {
    super(null);
  }

  public CMapRemoveVectorOfNodesFromBigNodeEvt( Module mod ) {
    super(mod);
  }

  public CMapRemoveVectorOfNodesFromBigNodeEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * Nodes to remove from the big node; stays null unless the sender fills it.
   */
  public Vector _vNodes = null;
}

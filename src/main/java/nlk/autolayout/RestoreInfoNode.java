/*
 * Records one graphical node's position and expanded state, keeping a reference to the node.
 * Position comes from the node itself, from the centre of a laid-out vertex, or from the caller,
 * in which case the node is marked expanded.
 */
package nlk.autolayout;

import edu.cyverix.ds.graph.hvInfo;

import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;

/** To save the node positions and expanded state.
 */
public class RestoreInfoNode {

  private GraphicalNode _gn = null;
  private int _x = 0;
  private int _y = 0;
  private boolean _expanded = false;

  /**
   * gn must not be null; its values are read once here and not tracked afterwards.
   */
  public RestoreInfoNode( GraphicalNode gn ) {
    _gn = gn;
    _x = gn.getX();
    _y = gn.getY();
    _expanded = gn.isExpanded();
  }

  /** x,y are set to the middle of the laid out vertex.
   */
  public RestoreInfoNode( hvInfo hvi, ObjectId gcmapId ) throws Exception {
    Node vnode = (Node)hvi.getObject();
    GraphicalNode gn =
       (GraphicalNode) vnode.getGraphicalRepRef( gcmapId );
    _gn = gn;
    // Integer division: x 100 and width 41 give 100 + 20 = 120.
    _x = hvi.getX() + hvi.getWidth()/2;
    _y = hvi.getY() + hvi.getHeight()/2;
    _expanded = hvi.getExpanded();
  }

  public RestoreInfoNode( GraphicalNode gn, int x, int y ) {
    _gn = gn;
    _x = x;
    _y = y;
    _expanded = true;
  }

  public GraphicalNode getGNode() { return _gn; };

  public int getX() { return _x; }

  public int getY() { return _y; }

  public boolean getExpanded() { return _expanded; }

}

/*
 * Records one drawn connection for later restoring: the connection itself, an integer edge style
 * and its control points, held twice in parallel vectors, the ExtPoint objects and Point copies of
 * their coordinates. The methods that add, clear, move or swap points act on both vectors at once
 * to keep them the same length and order. Edges can be built from a connection, copied from a
 * RestoreInfoEdge held as a graph edge's object, left empty, or assembled from given parts.
 */
package nlk.autolayout;

import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.GraphEdge;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ExtPoint;
import nlk.base.GraphicalConnection;
import nlk.base.StyleSheet;

/** To save the painted edge info.
 */
public class RestoreInfoEdge implements GraphEdge {

 public static final String CONN_STYLE_KEY =
                               "nlk.base.graphicalconnection.line.style";
 public static final Integer DEFAULT_STYLE = 2;

  private GraphicalConnection _gconn = null;
  private Vector _vpts = null;
  private Vector _vptsxy = null;
  private Integer _style = DEFAULT_STYLE;

  /** Saves the line style and control points of the connection.
   */
  public RestoreInfoEdge( GraphicalConnection gc ) {
    _gconn = gc;
    StyleSheet ss = gc.getStyleSheet();
    int j=0;
    Integer style = null;
    int i;
    // A missing style sheet leaves j at 0 and a missing key sets it to 1; both end up as style 1
    // below. Sheet value 2 or 3 gives 3, 4 gives 2, 5 gives 4.
    if ( ss != null) {
      Integer ij = (Integer)ss.get(CONN_STYLE_KEY);
      if (ij != null) j = ij.intValue();
      else j = 1;
    }
    // map the style sheet line style to the edge type
    switch (j) {
      case 2 :
      case 3 :  i = 3; break;
      case 4 : i = 2; break;
      case 5 : i = 4; break;
      default: i = 1; break;
    }
    _style = new Integer(i);
    _vpts = new Vector();
    _vptsxy = new Vector();
    Enumeration e = gc.getControlPointRefs();
    while (e.hasMoreElements()) {
      ExtPoint p = (ExtPoint)e.nextElement();
      // The ExtPoint kept is the one the enumeration returned, not a copy; only the Point is new.
      _vpts.addElement( p );
      _vptsxy.addElement( new Point(p.x,p.y) );
    }
  }

  public RestoreInfoEdge(Edge e ) {
    if (e == null) {
      throw new IllegalArgumentException( "Trying to create RestoreInfoEdge "+
        "object using a null edge" );
    }
    if ( ! (e.getEdgeObject() instanceof RestoreInfoEdge) ) {
      throw new IllegalArgumentException( "Trying to create RestoreInfoEdge "+
        "object using an edge that doesn't contain a RestoreInfoEdge object" );
    }
    RestoreInfoEdge rie = (RestoreInfoEdge)(e.getEdgeObject());
    _style = rie._style;
    _gconn = rie._gconn;
    int ncp = rie._vpts.size();
    _vpts = new Vector( ncp+1 );
    _vptsxy = new Vector( ncp+1 );
    for (int i=0; i<ncp; i++) {
      // ExtPoints are shared with the source edge while Points are fresh, so translating the copy
      // also moves the source's ExtPoints but not its Points.
      _vpts.addElement( rie._vpts.elementAt(i) );
      Point p = (Point)rie._vptsxy.elementAt(i);
      _vptsxy.addElement( new Point(p.x,p.y) );
    }
  }

  public RestoreInfoEdge() {
    _gconn = null;
    _vpts = new Vector();
    _vptsxy = new Vector();
    _style = DEFAULT_STYLE;
  }

  /** Very specific and unsafe constructor: no parameter checking is done.
   */
  public RestoreInfoEdge( GraphicalConnection gc, Vector vPts, Vector vPtsXY, Integer style ) {
    _gconn = gc;
    _vpts = vPts;
    _vptsxy = vPtsXY;
    _style = style;
  }

  public void clearTrajectoryPoints() {
    _vpts.removeAllElements();
    _vptsxy.removeAllElements();
  }

  public int getNumTrajectoryPoints() {
    return _vpts.size();
  }

  /**
   * Stored as given; no style-sheet mapping is applied here.
   */
  public void setEdgeType(int edgeType ) {
    _style = edgeType;
  }

  public void addTrajectoryPoint( int x, int y ) {
    _vpts.add( new ExtPoint(x,y) );
    _vptsxy.add( new Point(x,y) );
  }

  public GraphicalConnection getGraphicalConnection() {
    return _gconn;
  }

  public Enumeration getPoints() {  // of kind ExtPoint
    return _vpts.elements();
  }

  public Enumeration getSavedCoordinates() {  // of kind Point
    return _vptsxy.elements();
  }

  public Integer getStyle() { return _style; }

  /**
   * Shifts both point sets; a delta of (10,-5) moves (30,40) to (40,35). If an exception is caught
   * midway, points before it stay moved.
   */
  public void translateEdge( int deltaX, int deltaY ) {
    try {
      int n = _vpts.size();
      for (int i=0; i<n; i++) {
        Point p = (Point)_vptsxy.elementAt(i);
        ExtPoint ep = (ExtPoint)_vpts.elementAt(i);
        p.x += deltaX;  p.y += deltaY;
        ep.x += deltaX;  ep.y += deltaY;
      }
    }
    catch( Exception xcp ) { xcp.printStackTrace(); }
  }

  /** Swap x and y coordinates in the whole saved points of the edge.
   */
  public void swapXYinEdge() {
    // Example: (3,7) becomes (7,3) in both vectors.
    int temp;
    try {
      int n = _vpts.size();
      for (int i=0; i<n; i++) {
        Point p = (Point)_vptsxy.elementAt(i);
        ExtPoint ep = (ExtPoint)_vpts.elementAt(i);
        temp = p.x;
        p.x = p.y;
        p.y = temp;
        temp = ep.x;
        ep.x = ep.y;
        ep.y = temp;
      }
    }
    catch( Exception xcp ) { xcp.printStackTrace(); }
  }

}

/*
 * Captures a concept map's layout so it can be put back later: a list of RestoreInfoNode entries,
 * a list of RestoreInfoEdge entries, the canvas size and a minimum x and y offset. Four
 * constructors fill these from different sources: the map's current drawing, a vector of nodes, a
 * laid-out graph, or ready-made vectors. Entries keep references to the graphical nodes and
 * connections and copy only coordinates, styles and expanded state. Callers read the result back
 * through the counts and the two enumerations.
 */
package nlk.autolayout;

import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;
import edu.cyverix.ds.graph.hvInfo;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;

/** To save info for restoring the previous layout.
 *  Not a deep copy: only references to the graphical elements are kept.
 */
public class RestoreInfoCMapLayout {

  private GraphicalConceptMap _gcmap;
  private Vector _nodes;
  private Vector _edges;
  private int _canvasW;
  private int _canvasH;
  /**
   * Stay 0 except in the constructor built from a Graph, which takes them from its caller.
   */
  private int _minX, _minY;

  /**
   * Walks every concept and then every linking phrase, saving one node entry for each and one edge
   * entry per outgoing connection. A failure on one element prints a trace and drops only that
   * entry, so a concept without a usable graphical form is left out while its connections are
   * still tried.
   */
  public RestoreInfoCMapLayout( GraphicalConceptMap gcmap ) {
    msg( "Creating restore info obj from GraphicalConceptMap" );
    if (gcmap == null) {
      throw new IllegalArgumentException( "Null parameter creating"+
                                          " RestoreInfoCMapLayout Object" );
    }
    ObjectId gCMapId = gcmap.getId();
    ConceptMap cmap = gcmap.getConceptMapRef();
    _gcmap = gcmap;
    _canvasH = gcmap.getCanvasHeight();
    _canvasW = gcmap.getCanvasWidth();
    _minX = _minY = 0;
    int nc = cmap.getNumConcepts();
    int nlp = cmap.getNumLinkingPhrases();
    // Initial capacities only; the vectors grow as needed. With 4 concepts and 3 linking phrases
    // the node vector starts at 8 slots and the edge vector at 13.
    _nodes = new Vector( nc + nlp + 1 );
    _edges = new Vector( nc + nlp*3 );
    Enumeration ec = cmap.getConceptRefs();

    while (ec.hasMoreElements()) {
      Concept c = (Concept)ec.nextElement();
      try {
        GraphicalConcept gc = (GraphicalConcept) c.getGraphicalRepRef( gCMapId );
        RestoreInfoNode rin = new RestoreInfoNode( gc );
        _nodes.addElement( rin );
        if (rin.getX() < _minX) ;
        if (rin.getY() < _minY) ;
      }
      catch (Exception xcp) { xcp.printStackTrace(); }
      // outgoing connections of the concept
      Enumeration outll = c.getOutgoingConnectionRefs();
      while ( outll.hasMoreElements() ) {
        Connection cn = (Connection)outll.nextElement();
        try {
          _edges.addElement( new RestoreInfoEdge(
                                (GraphicalConnection)cn.getGraphicalRepRef(gCMapId) )
                           );
        }
        catch (Exception xcp) { xcp.printStackTrace(); }
      }
    }
    Enumeration el = cmap.getLinkingPhraseRefs();
    while (el.hasMoreElements() ) {
      LinkingPhrase lp = (LinkingPhrase)el.nextElement();
      try {
        GraphicalLinkingPhrase glp =
         (GraphicalLinkingPhrase) lp.getGraphicalRepRef( gCMapId ) ;
        _nodes.addElement( new RestoreInfoNode( glp ) );
      }
      catch (Exception xcp) { xcp.printStackTrace(); }
      // outgoing connections of the linking phrase
      Enumeration outll = lp.getOutgoingConnectionRefs();
      while ( outll.hasMoreElements() ) {
        Connection cn = (Connection)outll.nextElement();
        try {
          _edges.addElement( new RestoreInfoEdge(
                                (GraphicalConnection)cn.getGraphicalRepRef(gCMapId) )
                           );
        }
        catch (Exception xcp) { xcp.printStackTrace(); }
      }
    }
  }

  /**
   * Saves only nodes, so the edge list stays empty. Each element may be a Node, whose
   * representation in this map is looked up, a GraphicalNode, or a ready RestoreInfoNode; anything
   * else is logged and skipped, and a null element throws inside the try and is skipped too.
   */
  public RestoreInfoCMapLayout( GraphicalConceptMap gcmap,
                                Vector nodes, int canvasw, int canvash ){
    msg( "Creating restore info obj from GraphicalConceptMap and Vector of nodes" );
    if (gcmap == null) {
      throw new IllegalArgumentException(
            "Null GraphicalConceptMap creating RestoreInfoCMapLayout" );
    }
    if (nodes == null) {
      throw new IllegalArgumentException(
           "Null vector of nodes creating RestoreInfoCMapLayout" );
    }
    ObjectId gCMapId = gcmap.getId();
    gcmap.getConceptMapRef();
    _gcmap = gcmap;
    _canvasW = canvasw;
    _canvasH = canvash;
    _minX = _minY = 0;
    int nn = nodes.size();
    _nodes = new Vector( nn + 1 );
    _edges = new Vector();
    for (int i = 0; i < nn; i++) {
      Object ob1 = nodes.elementAt(i);
      try {
        if (ob1 instanceof Node) {
           Node n = (Node)ob1;
           GraphicalNode gn = (GraphicalNode) n.getGraphicalRepRef( gCMapId );
           _nodes.addElement( new RestoreInfoNode( gn ) );
        }
        else  if (ob1 instanceof GraphicalNode) {
          GraphicalNode gn = (GraphicalNode) ob1;
          _nodes.addElement( new RestoreInfoNode( gn ) );
        }
        else if (ob1 instanceof RestoreInfoNode ) {
          // Stored as is, so this object shares the entry with the caller's vector.
          _nodes.addElement( ob1 );
        }
        else {
          msg( "Object of class "+ob1.getClass()+" (?) ignored" );
        }
      }
      catch (Exception xcp) { xcp.printStackTrace(); }
    }
  }

  /**
   * Converts a laid-out graph: dummy vertices are logged and left out, every other vertex's hvInfo
   * becomes a node entry positioned at the vertex centre, and each edge must carry a
   * RestoreInfoEdge as its object to be copied. Edges that do not are rejected by RestoreInfoEdge
   * and left out without a message.
   */
  public RestoreInfoCMapLayout( Graph g, GraphicalConceptMap gcmap,
                                int minX, int minY, int canvasWidth, int canvasHeight) {
    msg( "Creating restore info obj from Graph" );
    ObjectId gcmapId = gcmap.getId();
    _gcmap = gcmap;
    _minX = minX;
    _minY = minY;
    _canvasW = canvasWidth;
    _canvasH = canvasHeight;
    _nodes = new Vector( g.getNumVertices()+1 );
    _edges = new Vector( g.getNumEdges()+1 );
    Vertex v = g.getFirstVertex();
    while (v != null) {
      if (v.isDummy()) {
        msg( "Watch out! Dummy vertices in input graph creating "+
             "RestoreInfoCMapLayout object" );
      }
      else {
        hvInfo vinf = (hvInfo)v.getObject();
        try {
          _nodes.addElement( new RestoreInfoNode(vinf,gcmapId) );
        }
        catch (Exception xcp) {
          msg( "Xcp trying to create RestoreInfoNode:" );
          xcp.printStackTrace();
        }
      }
      v = v.getNextVertex();
    }
    Enumeration en = g.getEnumerationEdges();
    while (en.hasMoreElements() ) {
      Edge e = (Edge)en.nextElement();
      try {
        RestoreInfoEdge rie = new RestoreInfoEdge(e);
        _edges.addElement( rie );
      }
      catch (Exception xcp) {
      }
    }
  }

  /** Holds explicitly the info for restoring, and no other data.
   * No parameter checking is done!
   */
  public  RestoreInfoCMapLayout( GraphicalConceptMap gcmap,
                                 Vector vRestInfoNodes,
                                 Vector vRestInfoEdges,
                                 int canvasw, int canvash) {
    // The vectors are kept by reference, not copied, so later changes to them show in this object.
    _minX = _minY = 0;
    _canvasH = canvash;
    _canvasW = canvasw;
    _edges = vRestInfoEdges;
    _nodes = vRestInfoNodes;
    _gcmap = gcmap;
  }

  public GraphicalConceptMap getGraphicalCMap() {
    return _gcmap;
  }

  public int getCanvasHeight() { return _canvasH; }

  public int getCanvasWidth()  { return _canvasW; }

  public int getMinX() { return _minX; }

  public int getMinY() { return _minY; }

  /**
   * A null vector counts as 0; only the direct constructor can leave one null.
   */
  public int getNumNodes() {
    return (_nodes == null ? 0 : _nodes.size() );
  }

  public int getNumEdges() {
    return (_edges == null ? 0 : _edges.size() );
  }

  /**
   * Enumerates the live vector, so entries added to it later may appear.
   */
  public Enumeration getRestoreInfosNodes() {
    return _nodes.elements();
  }

  public Enumeration getRestoreInfosEdges() {
    return _edges.elements();
  }

  private static void msg( String m ) {
    System.out.println( "  RestInfCmapLayout: " + m );
  }

}

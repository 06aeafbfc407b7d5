package nlk.autolayout;

import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;

import java.util.Hashtable;

import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;

/**
 *  Vertices in Graph contain BigNodeInfo objects; vertex 0 holds
 *  the info of the root graph.
 *  Vertex ids are ints, generated in the order of addChildBigNode calls.
 */
public class TreeOfBigNodeInfos {
  private Graph _nestingsTree;
  private Hashtable _nodeToVertexIdTable;
  /**
   * Starts at 1, because id 0 is reserved for the root graph.
   */
  private int _idCounter; // generates ids for vertices in _nestingsTree

  private GraphicalConceptMap _gcm;
  private ObjectId _gcmId;

  public class BigNodeInfo {
    Node _bignode=null;
    Graph _graph=null;
    Hashtable _nodes=null;
    int _x = 0;
    int _y = 0;
    int _w = 0;
    int _h = 0;
    public String toString() {
      String nodestr = "<" + ( _bignode == null ? "_null_" : _bignode.getLabel() ) + ">";
      String graphstr = "<" + ( _graph == null ? "_null_" : _graph.toString() ) + ">";
      return "BigNodeInfo:\n\t"+nodestr+"\n\t "+graphstr+"\n\t xy=("+_x+","+_y+") wh=("+_w+","+_h+")";
    }
  }

  /** Creates the nestings tree and initializes it with one
   *  vertex, the root node.
   */
  public TreeOfBigNodeInfos( String graphName,
                             Graph cmapGraph,
                             GraphicalConceptMap gcm,
                             Hashtable nodesInCmapGraph) {
    initialize(graphName,cmapGraph,gcm,nodesInCmapGraph);
  }

  private synchronized void initialize( String name,
                                        Graph cmapGraph,
                                        GraphicalConceptMap gcm,
                                        Hashtable nodesInCmapGraph ) {
    _nestingsTree = new Graph(name,0);
    _nodeToVertexIdTable = new Hashtable();
    _idCounter = 1;
    _gcm = gcm;
    _gcmId = gcm.getId();
    BigNodeInfo bninf = new BigNodeInfo();
    bninf._graph = cmapGraph;
    bninf._nodes = nodesInCmapGraph;
    bninf._w = gcm.getCanvasWidth();
    bninf._h = gcm.getCanvasHeight();
    // vertex 0 stores the information of the root graph
    _nestingsTree.addVertex(0,bninf);
  }

  /** When child is found not to be an ordinary node and to contain
   *  a graph of its own, this method must be called to
   *  index it in the nestings tree and set its graph
   *  to childsGraph.
   *  May be called with a null (dummy) parent.
   *  Throws exception when child node already in the
   *  tree.
   */
  public synchronized void addChildBigNode( Node parent, Node child,
                                            Graph childsGraph, Hashtable nodesInGraph )
                                            throws Exception {
    // A null parent gives id 0, so the child hangs directly under the root.
    int parentId = getNodeId(parent);
    int childId = -1;
    Integer childObj =
      (Integer)_nodeToVertexIdTable.get( child );
    // This check comes before the counter is incremented, so a rejected child uses no id.
    if (childObj != null) { throw new IllegalArgumentException("ChildBigNode already in nesting tree: "+child); }
    childId = _idCounter;
    _idCounter ++;
    // The id is recorded before the vertex is added. If reading the graphical node fails, the node
    // stays in the table without a vertex, which getBigNodeInfo reports as IllegalStateException.
    _nodeToVertexIdTable.put( child, new Integer(childId));
    BigNodeInfo bninf = new BigNodeInfo();;
    GraphicalNode gn =
         (GraphicalNode)child.getGraphicalRepRef(_gcmId);
    bninf._bignode=child;
    bninf._graph = childsGraph;
    bninf._nodes = nodesInGraph;
    bninf._x = gn.getX();
    bninf._y = gn.getY();
    bninf._w = gn.getWidth();
    bninf._h = gn.getHeight();
    _nestingsTree.addVertex( childId, bninf );
    // The tree edge always points from parent to child.
    _nestingsTree.addEdge( parentId, childId, null );
  }

  /** Returns the info of the root graph, stored in vertex 0.
   */
  public synchronized BigNodeInfo getBigNodeInfoForRootGraph() {
    return (BigNodeInfo)_nestingsTree.getVertex(0).getObject();
  }

  /** Pre: the node must have been added to the tree.
   *  Throws IllegalArgumentException if the node is not in the tree,
   *  IllegalStateException if its vertex is missing.
   */
  public synchronized BigNodeInfo getBigNodeInfo(Node c) {
    BigNodeInfo r = null;
    int vid = getNodeId(c);
    Vertex v = _nestingsTree.getVertex(vid);
    if (v == null) {
      throw new IllegalStateException("Vertex "+vid+" not found in nestings tree");
    }
    r = (BigNodeInfo)v.getObject();
    return r;
  }

  public synchronized Graph getTreeGraph() {
    return _nestingsTree;
  }

  /** Returns 0 if argument is null.
      Throws IllegalArgumentException if the node is not in the tree.
   */
  public int getNodeId(Node c) {
    int r=0;
    // null stands for the root graph, vertex 0.
    if (c == null) return r;
    Integer pObj =
      (Integer)_nodeToVertexIdTable.get(c);
    if (pObj==null) { throw new IllegalArgumentException("Node not in nesting tree: "+c); }
    r = pObj.intValue();
    return r;
  }

  /** Assumes nodes are conceptboxes, and the presence of explicit
   *  parent refs in concepts (assumes non-circularity in graphical representation too).
   */
  static public boolean isDescendantOf( Node v, Node X){
	if ((v == null) || (X == null))
		return false;
	if (v==X) return false;
  if(!X.isBigNode())
    return false;
	if((X).isBigNode()) return ( v.getParentBigNodeRef() == X ||
      isDescendantOf(v.getParentBigNodeRef(), X) );
	else return false;
  }

  /**
   * Two nodes with the same parent ref count as brothers. That includes two top-level nodes whose
   * parents are both null, and a node compared with itself.
   */
  static public boolean isBrotherOf(Node v, Node w) {
    if ((v == null) || (w == null))
		return false;
    return (v.getParentBigNodeRef() == w.getParentBigNodeRef());
  }

  //debugging
  public void dump() {
    _nestingsTree.dump();
  }


}//class

package nlk.autolayout;

import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;
import edu.cyverix.ds.graph.hvInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;
import nlk.util.GeneralUtils;
import nlk.util.SortableVector;

/**
 *  This class is a helper for layouts that work on selections of nodes and links in the cmap.  
 *  GraphsFromCmap gets a cmap and its CMapComponent and creates a graph for the cmap, and a
 *  subgraph of selected GraphicalNodes in the cmap. It establishes the mapping from nodes in
 *  the cmap to vertices in the graph.
 */
public class GraphsFromCmap {
  /** pointer to cmap being processed */
  protected GraphicalConceptMap _GCMap;
  
  /** pointer to cmap being processed */
  protected ConceptMap _cmap;
  
  /** ObjectId of cmap being processed */  
  protected ObjectId _GCMapId;
  
  /** 
   *  cmap component that draws and stores graphical objects. Layout gets selection
   *  and publishes node movements through this pointer.
   */
  protected CMapComponent _CMComp;
  
  /** Mapper from node ids to vertex infos (vertex id and original position) */
  protected Hashtable _nodeIdMapper;
  
  /** Original (graphical) node positions */
  protected Hashtable _origXY;
  
  /** graph of the whole cmap */
  protected Graph _cmapGraph;
  
  /** subgraph of selection in original cmap */
  protected Graph _selGraph;

  /** Nested groups of big nodes */
  protected TreeOfBigNodeInfos _tree;
  
  /** layout canvas dims */
  protected int _canvasW, _canvasH;
  
  /** number of selected nodes in the cmap  */
  protected int _nselected = 0;
  
  /** vector of selected nodes in the cmap */
  protected Vector _selectedNodes;
  
  /** vector of big nodes in the cmap */
  protected Vector _inBigNodes;
  
  /** barycenter of selected nodes in original layout */
  protected double _baryX=0, _baryY=0;
  
  /** bounding box in original layout */
  protected Rectangle _origBounds;
  
  /** bounding box after the layout */
  protected Rectangle _afterLayoutBounds;
  
  /**
   * Wraps a GraphicalNode so that SortableVector can order it by its string form. The key is the
   * id, a tab, then the label, so nodes sort by id text first and by label only when id strings
   * tie.
   */
  private static class SortableGraphicalNode {
        GraphicalNode _gn;
        String  _s;
        
        public SortableGraphicalNode(GraphicalNode gn) {
          // Rejected here so that a concept without a graphical representation in this map fails
          // at once instead of during sorting.
          if(gn == null) throw new IllegalArgumentException("Cannot sort null GraphicalNode");

          _gn = gn;
          _s = gn.getId().toString() + "\t" + gn.getNodeLabel();
        }
        
        public String toString() {
          return _s;
        }
  }


  protected TreeOfBigNodeInfos getTreeOfGraphNestings() {
    return _tree;
  }
  
  /**
   * Holds a vertex id and a center position. Entries in _origXY start with nid -1, and
   * addNodeAsVertex sets the real id when the node becomes a vertex.
   */
  protected class NodeInfo {
        int nid;
        int x, y;
        
        public NodeInfo(int vid, int vx, int vy) {
            nid = vid;
            x = vx;
            y = vy;
        }
  }

   /**
    *  create a GraphsFromCmap object that's attached to a CMapComponent
    */
   public GraphsFromCmap(GraphicalConceptMap gcm, CMapComponent cmc) {
      // Everything must be assigned before createGraph runs, because it reads _GCMapId, _cmap,
      // _CMComp, _origXY and _inBigNodes.
      _GCMap = gcm;
      _cmap = _GCMap.getConceptMapRef();
      _CMComp = cmc;
      _cmapGraph = null;
      _GCMapId = gcm.getId();
      _selGraph = null;
      _nodeIdMapper = new Hashtable();
      _origXY = new Hashtable();
      _selectedNodes = new Vector();
      _inBigNodes = new Vector();
      _tree = null;
      createGraph();
   }
   

   /**
   * create a graph from a cmap, and create a subgraph of the selection in _CMComp.
   */
    private void createGraph()
    {
        int vid, nc;

        // The bounds start as sentinels, so the first updateBounds call replaces every field.
        _origBounds = new Rectangle();
        initializeBounds(_origBounds);
        try {
            _cmapGraph = new Graph(_GCMapId.toString(), 0);
            Concept root = _cmap.getRootConceptRef();
            _selGraph = null;
            _nodeIdMapper = new Hashtable();
            _selectedNodes = new Vector();
            
            // add the sorted concepts
            nc = 0;

            // Concepts nested in big nodes go into _inBigNodes and get no vertex here. Their original positions are
            // still recorded, because shiftNodesInBigNodes later places nodes relative to the
            // position of their top-most container.
            Enumeration ec = _cmap.getConceptRefs();
            // sorted so that vertex ids are assigned in a predictable order
            SortableVector concepts = new SortableVector(1+nc);
            SortableGraphicalNode sgn = null;
            while (ec.hasMoreElements())
            {
              Concept c = (Concept) ec.nextElement();
              GraphicalConcept gc = (GraphicalConcept) c.getGraphicalRepRef(_GCMapId);
              if(c.getParentBigNodeRef() != null) _inBigNodes.add(c);
              else {
                sgn = new SortableGraphicalNode(gc);
                concepts.add(sgn);
              }
              // This must run for every concept before addNodeAsVertex, which reads the entry from
              // _origXY and would fail on a missing one.
              rememberOriginalXY(c);
            }
            // Vertex ids are handed out in sorted order. Concepts take ids 0 to nc-1, and linking
            // phrases take the ids after them.
            concepts.sort();

            vid = 0;
            nc = concepts.size();
            while (vid < nc) {
                sgn = (SortableGraphicalNode) concepts.elementAt(vid);
                Concept vc = ((GraphicalConcept)sgn._gn).getConceptRef();
                addNodeAsVertex(vc, _GCMapId, vid, (byte) 0);
                if (root != null && vc == root && _selectedNodes==null)  {
                    _selectedNodes = new Vector();
                    _selectedNodes.addElement(_cmapGraph.getVertex(vid));
                }
                vid++;
            }

            concepts = null;

            // add the linking phrases
            Enumeration l = _cmap.getLinkingPhraseRefs();
            // Every linking phrase outside big nodes becomes a vertex of type 1, while concepts are type 0. Its
            // original position is recorded first, for the same reason as for concepts.
            while (l.hasMoreElements()) {
                LinkingPhrase lp = (LinkingPhrase) l.nextElement();
                rememberOriginalXY(lp);
                if(lp.getParentBigNodeRef() != null) { _inBigNodes.add(lp); continue; }
                addNodeAsVertex(lp, _GCMapId, vid, (byte) 1);
                vid++;
            }

            // Edges can only be added once all vertices exist, because both ends are looked up in
            // _nodeIdMapper.
            addEdgesFromEnumerationOfNodes(_cmap.getConceptRefs());
            addEdgesFromEnumerationOfNodes(_cmap.getLinkingPhraseRefs());
            // add edges across big nodes
            addEdgesAcrossBigNodes(_cmap.getConceptRefs());
            addEdgesAcrossBigNodes(_cmap.getLinkingPhraseRefs());
            _selGraph = null;
            _canvasW = _GCMap.getCanvasWidth();
            _canvasH = _GCMap.getCanvasHeight();

            // create a subgraph of the selection
            vid = 0;
            _baryX = 0.0;
            _baryY = 0.0;
            if (_CMComp != null) {
                Vector vSelectedVertices = new Vector();
                Enumeration en = _CMComp.getSelectedGraphicalEntitys();
                while (en.hasMoreElements()) {
                    GraphicalEntity ge = (GraphicalEntity)en.nextElement();
                    if (ge instanceof GraphicalNode) {
                        GraphicalNode vnode = (GraphicalNode)ge;
                        Node n = vnode.getNodeRef();
                        // A selected node with no vertex, such as one kept out as a big node,
                        // throws here. It is logged and left out of both the selection and the
                        // barycenter.
                        try {
                            vid = ((NodeInfo)_nodeIdMapper.get(n.getId())).nid;
                            Vertex v = _cmapGraph.getVertex(vid);
                            // Bit 0x04 marks the vertex as selected and leaves its other flag bits
                            // unchanged.
                            v.setFlags( (byte) ( v.getFlags() | 0x04 ) );
                            _selectedNodes.addElement(vnode);
                            vSelectedVertices.addElement(v);
                            _baryX += (double)vnode.getX();
                            _baryY += (double)vnode.getY();
                        } catch (Exception xcp) {
                            msg("Warning: exception handling selected node:\n  Node: [" +
                            GeneralUtils.noLongerThan(n.getLabel(), 40) + "]");
                        }
                    }
                }
                _selGraph = _cmapGraph.getSubgraph("SelectionSubGraph", vSelectedVertices);
            }
            _nselected = _selectedNodes.size();
            msg((_nselected>0? ""+_nselected: "No") + " vertices selected");
            // Dividing only when something is selected avoids 0/0. With no selection the
            // barycenter stays at 0,0.
            if (_nselected>0) {
                _baryX /= (double)_nselected;
                _baryY /= (double)_nselected;
            }

        } catch (Exception xcp) {
            msg("Exception creating graph:");
            xcp.printStackTrace();
        }
    }
    
    
    /**
     * Records the node's center once per node id, and later calls for the same id keep the first
     * value. An expanded big node is stored at the center of its children's bounds when a
     * component is available. If those bounds come back null, the node's own x and y are kept.
     */
    private void rememberOriginalXY(Node vnode) throws Exception {
        int x, y;
        GraphicalNode gn = (GraphicalNode)vnode.getGraphicalRepRef(_GCMapId);
        if (_origXY.get(vnode.getId()) != null)
            return;
        x = gn.getX();
        y = gn.getY();
        // an expanded big node is represented by the center of its children's bounds
        if (vnode.isBigNode() && gn.isExpanded() && (_CMComp != null)) {
            Rectangle2D.Float rMax = new Rectangle2D.Float((float)x,(float)y,0.0f,0.0f);
            Rectangle2D.Float rBigNodeRepaintBounds = new Rectangle2D.Float();
            Rectangle2D.Float rBigNodeBounds = gn.computeChildBounds(_CMComp.getDrawingContext(),
                                                                        rBigNodeRepaintBounds, rMax);
            if (rBigNodeBounds != null) {
                x = (int)rBigNodeBounds.getCenterX();
                y = (int)rBigNodeBounds.getCenterY();
            }
        }
        NodeInfo origxyninf = new NodeInfo(-1, x, y);
        _origXY.put(vnode.getId(), origxyninf);
    }
    
    
    /**
     * The vertex box is stored by its top-left corner, derived from the recorded center. For
     * example, a center of (100, 60) with size 40x20 gives a corner of (80, 50).
     */
    private void addNodeAsVertex(Node vnode, ObjectId _GCMapId, int nid, byte vType)
    throws Exception
    {
        GraphicalNode gn = (GraphicalNode)vnode.getGraphicalRepRef(_GCMapId);
        NodeInfo ninf = (NodeInfo)_origXY.get( vnode.getId() );
        ninf.nid = nid;
        _nodeIdMapper.put(vnode.getId(), ninf);
        int w = gn.getWidth();
        int h = gn.getHeight();
        int x = ninf.x - w/2;
        int y = ninf.y - h/2;
        hvInfo vinf = new hvInfo(vnode, x, y, w, h, gn.getNodeLabel());
        vinf.setExpanded(gn.isExpanded());
        _cmapGraph.addVertex(nid, vinf, vType);
    }

    // This one looks at outgoing edges
    private void addEdgesFromEnumerationOfNodes(Enumeration enumNodes)
    {
        int vid, wid;
        if (enumNodes == null) return;
        while (enumNodes.hasMoreElements()) {
            Node vn = (Node) enumNodes.nextElement();
            NodeInfo vninf = (NodeInfo)_nodeIdMapper.get(vn.getId());
            if (vninf == null)
                continue;
            vid = vninf.nid;
            Enumeration outll = vn.getOutgoingConnectionRefs();
            while (outll.hasMoreElements()) {
                Connection cn = (Connection) outll.nextElement();
                Node wn = cn.getSecondNodeRef();
                try {
		    GraphicalConnection gcn = (GraphicalConnection)cn.getGraphicalRepRef(_GCMapId);
                    NodeInfo winf = (NodeInfo)_nodeIdMapper.get(wn.getId());
                    // store the restore info in the edge
                    if(winf != null)
                    {
                      wid =  ((NodeInfo)_nodeIdMapper.get(wn.getId())).nid;
		      RestoreInfoEdge rie = new RestoreInfoEdge(gcn);
                      _cmapGraph.addEdge(vid, wid, rie);
                    }
                }
                catch (Exception x) {
                        msg("Warning: exception adding edge, maybe overlapping edges in the CMap\n"
                        + "  Edge: " + GeneralUtils.noLongerThan(vn.getLabel(), 30) + " -> "
                        + GeneralUtils.noLongerThan(wn.getLabel(), 30));
                        x.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Redirects each connection to the top-most big nodes that contain its two ends. A connection
     * inside one container is skipped. A connection whose two ends are their own top-most nodes is
     * also skipped, since the direct pass already covered it. These summary edges carry a null
     * edge object.
     */
    private void addEdgesAcrossBigNodes(Enumeration enumNodes) {
        int bigvid, bigwid;
        Node bignodev, bignodew;
        if (enumNodes == null) return;
        while (enumNodes.hasMoreElements()) {
            Node vn = (Node) enumNodes.nextElement();
            bignodev = getTopMostContainingBigNode(vn);
            try {
                NodeInfo bigvninf = (NodeInfo)_nodeIdMapper.get(bignodev.getId());
                if (bigvninf == null) continue;
                bigvid = bigvninf.nid;
                Enumeration outll = vn.getOutgoingConnectionRefs();
                while (outll.hasMoreElements()) {
                    Connection cn = (Connection) outll.nextElement();
                    Node wn = cn.getSecondNodeRef();
                    bignodew = getTopMostContainingBigNode(wn);
                    if (bignodew == bignodev)
                        continue;
                    if ( (bignodew == wn) && (bignodev == vn) )
                        continue;
                    // If the target's top-most node has no vertex, this throws. The catch then
                    // drops the rest of this node's connections.
                    bigwid =  ((NodeInfo)_nodeIdMapper.get(bignodew.getId())).nid;
                    if(_cmapGraph.getEdge(bigvid, bigwid) == null)
                        _cmapGraph.addEdge(bigvid, bigwid, null);
                }
            } catch (Exception xcp) {
                msg("Warning: exception adding edges across big nodes");
                xcp.printStackTrace();
            }
        }
    }

    
   /**
    * Find top-most parent bignode containing node 'x'
    * @param x The node to start from
    * @return The top-most containing bignode, or 'x' itself if it has no parent
    */
   public static Node getTopMostContainingBigNode (Node x) {
       Node y, r, last;
       
       if (x == null) return null;
       y = r = last = x;
       while ((y = y.getParentBigNodeRef()) != null )
           r = last = y;
       return r;
   }
   

    /**
    * Places the nodes inside big nodes relative to the new position of their
    * top-most containing big node, and adds their outgoing edges.
    */
    protected void shiftNodesInBigNodes() {
        // compute cmap bounds after the layout
        _afterLayoutBounds = new Rectangle();
        // Measures the laid-out vertices first. The nodes placed in the loop below then widen the
        // bounds as they are placed.
        initializeBounds(_afterLayoutBounds);
        for( Vertex v = _cmapGraph.getFirstVertex(); v != null; v = v.getNextVertex() ) {
            hvInfo inf = (hvInfo)v.getObject();
            updateBounds(_afterLayoutBounds, inf.getX(), inf.getY(), inf.getWidth(), inf.getHeight());
        }
        
        // shift nodes in big nodes
        int nid = _cmapGraph.getNumVertices();
        for (int i=0; i<_inBigNodes.size(); i++)
        {
                try {
                    Node nd = (Node)_inBigNodes.elementAt(i);
                    Node parent = getTopMostContainingBigNode(nd);
                    NodeInfo pninf = (NodeInfo)_nodeIdMapper.get(parent.getId());
                    // A node with no mapped top-most container is skipped. So is a node that is
                    // its own top-most node.
                    if ( (pninf == null) ||  (parent.getId().equals(nd.getId())) )
                        continue;
                    int parentVid = pninf.nid;
                    Vertex vparent = _cmapGraph.getVertex(parentVid);
                    hvInfo phvinf = (hvInfo)vparent.getObject();
                    int newpcx=phvinf.getX()+phvinf.getWidth()/2, newpcy=phvinf.getY()+phvinf.getHeight()/2;
                    NodeInfo porigninf = (NodeInfo)_origXY.get(parent.getId());
                    int oldpx=porigninf.x, oldpy=porigninf.y;
                    NodeInfo chninf = (NodeInfo)_origXY.get(nd.getId());
                    int oldchx=chninf.x, oldchy=chninf.y;
                    // The child keeps its original offset from the parent's center. For example, a
                    // parent that was at (200, 100) and is now centered at (300, 150), with a
                    // child originally at (220, 130), puts the child's center at (320, 180).
                    int deltax=oldchx-oldpx, deltay=oldchy-oldpy;

                    // This runs after the deltas are read from _origXY, and it fills in the
                    // child's mapper entry used by the edge loop below.
                    addNodeAsVertex(nd, _GCMapId, nid, (nd instanceof Concept)?(byte)0:(byte)1);

                    hvInfo vinf = (hvInfo)_cmapGraph.getVertex(nid).getObject();
                    nid++;
                    int newx = newpcx+deltax-vinf.getWidth()/2;
                    int newy = newpcy+deltay-vinf.getHeight()/2;
                    vinf.setX(newx);
                    vinf.setY(newy);
                    updateBounds(_afterLayoutBounds, newx, newy, vinf.getWidth(), vinf.getHeight());
                } catch (Exception xcp) {
                    msg("Exception shifting nodes in bignodes: ");
                    xcp.printStackTrace();
                }
            }
           
	    // Runs only after every nested node has its vertex, so edges between two nested nodes find
	    // both ends. Nodes that got no vertex above are skipped.
	    for (int i=0; i<_inBigNodes.size(); i++) {
		Node nd = (Node)_inBigNodes.elementAt(i);
                Enumeration outll = nd.getOutgoingConnectionRefs();
                NodeInfo ninf = (NodeInfo)_nodeIdMapper.get(nd.getId());
                if (ninf == null) continue;
                nid = ninf.nid;
                while (outll.hasMoreElements()) {
                    Connection cn = (Connection) outll.nextElement();
                    Node wn = cn.getSecondNodeRef();
                    try {
                        GraphicalConnection gcn = (GraphicalConnection)cn.getGraphicalRepRef(_GCMapId);
                        NodeInfo winf = (NodeInfo)_nodeIdMapper.get(wn.getId());
                        if (winf != null) {
                            int wid =  ((NodeInfo)_nodeIdMapper.get(wn.getId())).nid;
                            RestoreInfoEdge rie = new RestoreInfoEdge(gcn);
                            // These edges are marked type 1 and lose their stored trajectory. An
                            // existing edge between the same vertices gets this object instead of
                            // a second edge being added.
                            rie.setEdgeType(1);
                            rie.clearTrajectoryPoints();
                            Edge e = _cmapGraph.getEdge(nid, wid);
                            if (e!=null)
                                e.setEdgeObject(rie);
                            else
                                _cmapGraph.addEdge(nid, wid, rie);
                        }
                        else
                          msg("WATCH OUT! WINF IS NULL!!!!!");
		    }
		    catch (Exception x) {
                        msg("Warning: exception adding edge:\n"
                        + GeneralUtils.noLongerThan(nd.getLabel(), 30) + " -> "
                        + GeneralUtils.noLongerThan(wn.getLabel(), 30));
                        x.printStackTrace();
		    }
		}
        }
    }
    
    /**
     * Width and height start at Integer.MIN_VALUE because they track maximum coordinates. If
     * updateBounds is never called, the sentinels remain.
     */
    private void initializeBounds(Rectangle bounds) {
        bounds.x = Integer.MAX_VALUE;
        bounds.y = Integer.MAX_VALUE;
        bounds.width = Integer.MIN_VALUE;
        bounds.height = Integer.MIN_VALUE;
    }
    
    // width and height hold the maximum x and y reached, not the extent
    private void updateBounds(Rectangle bounds, int x, int y, int w, int h) {
        if (x < bounds.x) bounds.x = x;
        if (y < bounds.y) bounds.y = y;
        // This stores the right edge, x+w, not a width. For example, x=10 and w=30 give 40.
        if ((x+w) > bounds.width) bounds.width = (x+w);
        if ((y+h) > bounds.height) bounds.height = (y+h);
    }
    
    public int getMinX() { return (int)(_afterLayoutBounds.getX() + 1); }
    public int getMaxX() { return (int)(_afterLayoutBounds.getWidth() + 1); }
    public int getMinY() { return (int)(_afterLayoutBounds.getY()); }
    public int getMaxY() { return (int)(_afterLayoutBounds.getHeight()); }

    public Graph getGraph()
    {  return _cmapGraph; }

    private static void msg(String m)
    {  System.out.println("GraphFromCmap: " + m); }
    
    private static void msgnoh(String m)
    {  System.out.println(m); }
}

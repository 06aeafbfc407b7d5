/*
 * Builds a ConceptMap and its GraphicalConceptMap from a Graph, all inside the constructor, in
 * three passes. The first pass turns each vertex into a concept or linking phrase. The second
 * turns each out-edge into a connection. The third fills big nodes with their contained nodes and
 * marks them expanded. Two-way hashtables link vertices to nodes and edges to graphical
 * connections, and the getters query them. Static helpers create and remove concepts, linking
 * phrases and connections, updating the nodes, the ConceptMap and the graphical map together. A
 * failure on a single element is printed and skipped, so the build still completes.
 */
package nlk.cmapToGraph;

import core.base.Core;

import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;

import java.util.Enumeration;
import java.util.Hashtable;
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
import nlk.base.StyleSheet;
import nlk.util.CMapComponent;

public class CmapWrapper
{
  Graph _g;
  Core _core;
  core.base.Module _mod;
  ConceptMap _cmap;
  GraphicalConceptMap _gcmap;
  CMapComponent _cmapComp;

  //Mappings between nodes of the graph and nodes of the ConceptMap
  //Vertices map to Nodes
  //Edges map to GraphicalConnections
  Hashtable _vertexToNode;
  /**
   * Inverse of _vertexToNode. Its keys are the Concept or LinkingPhrase objects created in the
   * first pass.
   */
  Hashtable _nodeToVertex;
  /**
   * Maps each graph Edge to the GraphicalConnection built for it. _gconnectionToEdge holds the
   * reverse.
   */
  Hashtable _edgeToGConnection;
  Hashtable _gconnectionToEdge;
  /**
   * Holds only the CmapNodeInfos whose contained vector is non-empty, each mapped to its created
   * Node. It is filled in the first pass and read in the third.
   */
  Hashtable _bigNodeInfos;
  /**
   * Holds every CmapNodeInfo that produced a node, so the contained infos of a big node can be
   * resolved to Nodes.
   */
  Hashtable _allNodeInfos;

  public CmapWrapper(Graph g, Core core, core.base.Module mod)
  {
    // All three arguments are required. Null throws before any state is built.
    if (g == null) throw new IllegalArgumentException("Null graph");
    if (core == null) throw new IllegalArgumentException("Null core object");
    if (mod == null) throw new IllegalArgumentException("Null mod object");

    _mod = mod;
    _core = core;
    _g = g;
    _vertexToNode = new Hashtable();
    _nodeToVertex = new Hashtable();
    _edgeToGConnection = new Hashtable();
    _gconnectionToEdge = new Hashtable();
    _bigNodeInfos = new Hashtable();
    _allNodeInfos = new Hashtable();

    _cmap = new ConceptMap();
    _gcmap = new GraphicalConceptMap(_cmap);

    // The canvas is fixed at 500 by 500, and any exception from setting it is ignored.
    try
    {
      _gcmap.setCanvasHeight(500);
      _gcmap.setCanvasWidth(500);
    }
    catch(Exception e){}

    // Kept to look up each big node's graphical rep in the third pass.
    ObjectId gcmapid = _gcmap.getId();
    Vertex v; v = _g.getFirstVertex();

    // First pass: one map node per vertex, in the graph's vertex order.
    while (v != null)
    {
      Object o = v.getObject();
      String txt = null;
      StyleSheet ss = null;
      CmapNodeInfo cninf = null;
      if (o instanceof CmapNodeInfo)
      {
        cninf = (CmapNodeInfo)o;
        txt = cninf.getLabel();
        ss = cninf.getStyleSheet();
      }
      else
      {
        // A plain vertex object gives its label through toString, or the vertex id when the object
        // is null. It has no style sheet, so the element keeps its default one.
        txt = (o == null) ? ("" + v.getId()) : o.toString();
      }
      try
      {
        GraphicalNode gn = null;
        // The vertex's linking flag picks a LinkingPhrase over a Concept.
        if (v.isLinking())
        {
          GraphicalLinkingPhrase glp =
            addLinkingPhraseToGCmap(_gcmap, txt);
          if (ss != null) glp.setStyleSheet(ss);
          _vertexToNode.put(v, glp.getLinkingPhraseRef());
          _nodeToVertex.put(glp.getLinkingPhraseRef(), v);
          gn = glp;
        }
        else
        {
          GraphicalConcept gc = addConceptToGCmap(_gcmap, txt);
          if (ss != null) gc.setStyleSheet(ss);
          _vertexToNode.put(v, gc.getConceptRef());
          _nodeToVertex.put(gc.getConceptRef(), v);
          gn = gc;
        }

        Node n = gn.getNodeRef();
        if (cninf != null)
        {
          //Copy all the info from the CmapNodeInfo to the bag of the node
          // and set coordinates
          Node node = gn.getNodeRef();
          Enumeration e = cninf.getBagKeys();
          while (e.hasMoreElements())
          {
            Object k = e.nextElement();
            // A Hashtable cannot hold null values, so cninf.get(k) is never null here.
            node.put(k.toString(), cninf.get(k).toString());
          }
          // Only CmapNodeInfo vertices get coordinates. Other vertices keep whatever position the
          // graphical node starts with.
          gn.setX(cninf.getX());
          gn.setY(cninf.getY());

          _allNodeInfos.put(cninf, n);

          if (cninf.isBigNode()) _bigNodeInfos.put(cninf, n);
        }
      }
      catch(Exception xcp)
      {
        // A vertex that fails here gets no entry in _vertexToNode. An edge touching it later
        // passes a null Node to addConnectionToGCmap, which throws, and the second pass logs and
        // skips that edge.
        msg("Xcp adding node for Vertex " + v.getId() + ", label=" + txt);
        xcp.printStackTrace();
      }

      v = v.getNextVertex();
    }

    // Second pass: it runs only after every vertex has a node, so edge targets resolve whatever
    // the vertex order.
    v = _g.getFirstVertex();
    while (v != null)
    {
      // The source node is looked up once per vertex and shared by all of its out-edges.
      Node nv = (Node)_vertexToNode.get(v);
      Edge eo = v.getFirstEdgeOut();
      while (eo != null)
      {
        Object o = eo.getEdgeObject();
        StyleSheet ss = null;
        // Only a CmapConnInfo edge object supplies a style sheet. Any other edge object leaves the
        // connection's default.
        if (o instanceof CmapConnInfo)
        {
          CmapConnInfo ccinf = (CmapConnInfo)o;
          ss = ccinf.getStyleSheet();
        }

        Vertex w = eo.getTarget();
        Node nw = (Node)_vertexToNode.get(w);
        try
        {
          GraphicalConnection gc = addConnectionToGCmap(_gcmap, nv, nw);
          if (ss != null) gc.setStyleSheet(ss);
          _edgeToGConnection.put(eo, gc);
          _gconnectionToEdge.put(gc, eo);
        }
        catch(Exception xcp)
        {
          msg("Could not add Connection between " + v.getObject() +
                   " and " + w.getObject());
          xcp.printStackTrace();
        }

        eo = eo.getNextOutEdge();
      }
      v = v.getNextVertex();
    }

    //Ok - now add bigNodes (if any):
    Enumeration eBigNodes = _bigNodeInfos.keys();
    while (eBigNodes.hasMoreElements())
    {
      CmapNodeInfo cninf = (CmapNodeInfo)eBigNodes.nextElement();
      Node bign = (Node)_bigNodeInfos.get(cninf);

      Vector velems = cninf.getVContainedNodes();
      if (velems == null) continue;

      for (int i = 0; i < velems.size(); i++)
      {
        try
        {
          CmapNodeInfo eninf = (CmapNodeInfo)velems.elementAt(i);
          // A contained info that never came from a vertex has no node and is skipped. Exceptions
          // from addNodeToBigNode are ignored one child at a time.
          Node childNode = (Node)_allNodeInfos.get(eninf);
          if (childNode != null) bign.addNodeToBigNode(childNode);
        }
        catch(Exception e){}
      }

      try
      {
        // The big node is expanded through its graphical rep in this map, found by the id taken
        // before the first pass.
        GraphicalNode gbign = (GraphicalNode)bign.getGraphicalRepRef(gcmapid);
        gbign.setExpandedStatus(true);
      }
      catch(Exception xcp)
      {
        msg("Could not set big node's expanded status to true: ");
        xcp.printStackTrace();
      }
    }
  }

  /**
   * Creates the Concept and its GraphicalConcept, adds the concept to the map's ConceptMap, and
   * links the graphical side to the map both ways. The returned object can then be found later
   * through getGraphicalRepRef on the concept.
   */
  public static GraphicalConcept addConceptToGCmap(GraphicalConceptMap gcm,
                                                   String label) throws Exception
  {
    if ((gcm == null) || (label == null))
    {
      throw new IllegalArgumentException("Null parameter(s)");
    }
    ConceptMap cmap = gcm.getConceptMapRef();
    Concept concept = new Concept(label);
    GraphicalConcept gConcept = new GraphicalConcept(concept);
    cmap.addConceptRef(concept);
    gConcept.setGraphicalConceptMapRef(gcm);
    concept.addGraphicalRepRef(gcm, gConcept);

    return gConcept;
  }


  /**
   * Same steps as addConceptToGCmap for a LinkingPhrase. It throws IllegalStateException when the
   * graphical map has no ConceptMap.
   */
  public static GraphicalLinkingPhrase addLinkingPhraseToGCmap(GraphicalConceptMap gcm,
                                                               String label) throws Exception
  {
    if ((gcm == null) || (label == null))
    {
      throw new IllegalArgumentException("Null parameter(s)");
    }
    ConceptMap cmap = gcm.getConceptMapRef();
    if (cmap == null)
    {
      throw new IllegalStateException("Null cmap in the GraphicalConceptMap");
    }
    LinkingPhrase phrase = new LinkingPhrase(label);
    cmap.addLinkingPhraseRef(phrase);

    GraphicalLinkingPhrase gPhrase =
      new GraphicalLinkingPhrase(phrase);

    gPhrase.setGraphicalConceptMapRef(gcm);
    phrase.addGraphicalRepRef(gcm, gPhrase);

    return gPhrase;
  }


  /**
   * Both nodes must already have graphical reps registered under this map's id, as the two helpers
   * above register them. Otherwise it throws before creating anything. The new connection is added
   * as outgoing on the source, as incoming on the target, and to the ConceptMap. Its graphical
   * connection joins the two graphical nodes in source-to-target order.
   */
  public static GraphicalConnection addConnectionToGCmap(GraphicalConceptMap gcm,
                                                         Node sourceNode,
                                                         Node targetNode) throws Exception
  {
    if ((gcm == null) || (sourceNode == null) || (targetNode == null))
    {
      throw new IllegalArgumentException("Null parameter(s)");
    }

    ConceptMap cmap = gcm.getConceptMapRef();
    if (cmap == null)
    {
      throw new IllegalStateException("Null cmap in the GraphicalConceptMap");
    }
    GraphicalNode gSourceNode = (GraphicalNode)
      sourceNode.getGraphicalRepRef(gcm.getId());
    GraphicalNode gTargetNode = (GraphicalNode)
      targetNode.getGraphicalRepRef(gcm.getId());
    if ((gSourceNode == null) || (gTargetNode == null))
    {
      throw new IllegalStateException("Graphical node(s) not found in GraphicalConceptMap");
    }

    Connection conn = new Connection(sourceNode, targetNode);
    sourceNode.addOutgoingConnectionRef(conn);
    targetNode.addIncomingConnectionRef(conn);

    GraphicalConnection gconn = new GraphicalConnection(conn);
    conn.addGraphicalRepRef(gcm, gconn);
    gconn.setFirstGraphicalNodeRef(gSourceNode);
    gconn.setSecondGraphicalNodeRef(gTargetNode);
    cmap.addConnectionRef(conn);

    return gconn;
  }


  /**
   * Removes incoming and then outgoing connections first, so neither endpoint keeps a reference to
   * a removed connection. It then removes the node from the ConceptMap by its type, and finally
   * removes its graphical rep. The result is whatever gcm.remove returns.
   */
  public static Object removeNodeFromGCmap(GraphicalConceptMap gcm, Node n)
                                           throws Exception
  {
    ObjectId gcmid = gcm.getId();
    ConceptMap cmap = gcm.getConceptMapRef();
    removeInConnections(n, cmap, gcm);
    removeOutConnections(n, cmap, gcm);

    if (n instanceof LinkingPhrase)
    {  cmap.removeLinkingPhrase(n.getId());  }
    else if (n instanceof Concept)
    {  cmap.removeConcept(n.getId());  }

    return gcm.remove(n.getGraphicalRepRef(gcmid).getId());
  }

  /**
   * Detaches the connection from its source and sink, drops it from the ConceptMap, then removes
   * its graphical rep from the graphical map.
   */
  public static void removeConnectionFromGCmap(GraphicalConceptMap gcm, Connection con)
                                               throws Exception
  {
    ObjectId gcmid = gcm.getId();
    ObjectId conid = con.getId();

    Node source = con.getFirstNodeRef();
    source.removeOutgoingConnection(conid);
    Node sink = con.getSecondNodeRef();
    sink.removeIncomingConnection(conid);
    gcm.getConceptMapRef().removeConnection(conid);

    GraphicalConnection gcon = (GraphicalConnection)con.getGraphicalRepRef(gcmid);
    gcm.remove(gcon.getId());
  }


  /**
   * For each incoming connection of sink, this detaches it at both ends, drops it from the
   * ConceptMap, and removes its graphical rep.
   */
  private static void removeInConnections(Node sink, ConceptMap cmap,
                                          GraphicalConceptMap gcm)
                                          throws Exception
  {
    ObjectId gcmid = gcm.getId();
    Enumeration en = sink.getIncomingConnectionRefs();
    while (en.hasMoreElements())
    {
      Connection con = (Connection)en.nextElement();
      // The graphical rep is fetched before the connection is detached and removed.
      GraphicalConnection gcon =
        (GraphicalConnection)con.getGraphicalRepRef(gcmid);
      sink.removeIncomingConnection(con.getId());
      Node source = con.getFirstNodeRef();
      source.removeOutgoingConnection(con.getId());
      cmap.removeConnection(con.getId());
      gcm.remove(gcon.getId());
    }
  }

  /**
   * Mirror of removeInConnections for the outgoing connections of source.
   */
  private static void removeOutConnections(Node source, ConceptMap cmap,
                                           GraphicalConceptMap gcm)
                                           throws Exception
  {
    ObjectId gcmid = gcm.getId();
    Enumeration en = source.getOutgoingConnectionRefs();
    while (en.hasMoreElements())
    {
      Connection con = (Connection)en.nextElement();
      GraphicalConnection gcon =
        (GraphicalConnection)con.getGraphicalRepRef(gcmid);

      source.removeOutgoingConnection(con.getId());
      Node sink = con.getSecondNodeRef();
      sink.removeIncomingConnection(con.getId());
      cmap.removeConnection(con.getId());
      gcm.remove(gcon.getId());
    }
  }


  /**
   * Returns null for a vertex not mapped, such as one whose node creation failed. A null argument
   * throws.
   */
  public Node getNodeForVertex(Vertex v)
  {
    if (v == null) throw new IllegalArgumentException("Null vertex");
    return (Node)_vertexToNode.get(v);
  }

  public Vertex getVertexForNode(Node n)
  {
    if (n == null) throw new IllegalArgumentException("Null node");
    return (Vertex)_nodeToVertex.get(n);
  }

  /**
   * Returns null for an edge whose connection could not be added in the second pass.
   */
  public GraphicalConnection getGConnectionForEdge(Edge e)
  {
    if (e == null) throw new IllegalArgumentException("Null Edge");
    return (GraphicalConnection)_edgeToGConnection.get(e);
  }

  public Edge getEdgeForGConnection(GraphicalConnection gc)
  {
    if (gc == null) throw new IllegalArgumentException("Null GraphicalConnection");
    return (Edge)_gconnectionToEdge.get(gc);
  }

  public ConceptMap getCmap()
  {  return _cmap;  }

  public CMapComponent getCMapComponent()
  {  return _cmapComp;  }

  public Graph getGraph()
  {  return _g;  }

  /**
   * Messages are prefixed with the class name and written to standard output.
   */
  protected static void msg(String m)
  {
    System.out.println("nlk.cmapToGraph.CmapWrapper: " + m);
  }




}

package edu.cyverix.ds.graph;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Directed graph with integer vertex ids. Vertices sit in a doubly linked list in insertion order
 * and also in a hashtable keyed by the hex string of the id. Each edge is threaded into two doubly
 * linked lists: the out-edge list of its source and the in-edge list of its target.
 */
public class Graph
{
    protected String gname;  // graph name
    protected int    nNodes; // number of vertices
    protected int    nEdges; // number of edges

    protected Hashtable tnodes;     // hashtable for fast node lookup
    protected Vertex headVertices;  // head of the list of vertices in graph
    protected Vertex tailVertices;  // tail of the list of vertices in graph


    /**
     *  Constructor that creates a graph with <i>n</i> vertices.
     *  The id number of these vertices go from 0 to <i>n</i>-1 and
     *  they contain null data objects.
     */
    public Graph(String name, int n)
    {
        this.gname  = name;
        nEdges      = 0;
        nNodes      = 0;
        // nNodes is still 0 here, so the initial capacity is always 5 whatever n is; the table
        // grows as vertices are added.
        tnodes = new Hashtable( 5 + (int)(nNodes * 1.3) );
        int m = (n < 0) ? 0 : n;
        int i = 0;
        // Loops on nNodes, which addVertex increments, so ids 0..n-1 are created; a negative n
        // creates no vertices.
        while (nNodes < n) { addVertex(i , null); i++; }
    }


    /**
     *  Constructor that creates a graph with vertices taken from the
     *  <i>vnodes</i> vector.
     *  It is assumed here that <i>vnodes</i> contains <i>Vertex</i>
     *  objects.
     */
    public Graph(String name, Vector vnodes)
    {
        this.gname  = name;
        nEdges      = 0;
        nNodes      = 0;
        int n = (vnodes == null) ? 0 : vnodes.size();
        // nNodes is still 0 here, so the initial capacity is always 7.
        tnodes = new Hashtable( 7 + (int)(nNodes * 1.3) );
        for (int i = 0; i < n; i++ )
        {
           Object elem_i = vnodes.elementAt(i);
           if ( elem_i == null )
           {
               throw new IllegalArgumentException("Cannot add a null vertex to a graph");
           }
           else if( elem_i instanceof Vertex )
           {
               Vertex v = (Vertex) elem_i;
               // Only id, data object and flags are copied into a new Vertex; edges of the given
               // vertices are not carried over, and a repeated id throws from addVertex.
               addVertex(v.id, v.obj, v.flags);
           }
           else
           {
               throw new IllegalArgumentException("Element at " + i +
                                                  " in vector of nodes is not a Vertex, but an object of class " + elem_i.getClass().getName() );
           }
        }
    }


    /**
    *   Clones this graph.
    */
    public Object clone()
    {
       // return a copy of this graph: for each vertex in this graph
       // a new vertex with the same id, object and flags is added to
       // the copy (without any edges). After all vertices are
       // in place, another pass creates all the edges.
       Vector vv = new Vector( nNodes + 1 );
       // Collects the vertices in list order so the copy keeps the same vertex order and ids.
       for ( Vertex v = headVertices; v != null; v = v.next )
       {
           vv.addElement(v);
       }
       Graph c = null;
       //  create clone using the clone vector (need a Graph constructor)
       try
       {
           // Vertices go in first, because addEdge needs both endpoints to exist already.
           c = new Graph("CLONE_" + gname, vv);
           for ( Vertex v = headVertices; v != null; v = v.next )
           {
              int i = v.id;
              for ( Edge e = v.headOutEdges; e != null; e = e.nxtout )
              {
                 int    j  = e.target.id;
                 // Edge data objects are shared by reference, not copied.
                 c.addEdge( i, j, e.edgeObj );
              }
           }
       }
       catch(Exception e) { }
       return c;
    }


    /**
     *  Adds a vertex with default flags to this graph
     */
    public void addVertex(int vid, Object vobj)
    {
       addVertex(vid, vobj, Vertex.BYTE_ZERO);
    }


    /**
     *  Adds a vertex to this graph.  A vertex may not be added twice.
     *  If a vertex id is already in use within the vertices in this graph,
     *  adding another vertex with that id is not allowed, and it will throw
     *  an IllegalArgumentException.
     */
    public void addVertex(int vid, Object vobj, byte flags)
    {
        // create a new vertex
        Vertex v = new Vertex(vid, vobj, flags);

        // The hex string of the id is the lookup key; every lookup in this class must build the
        // key the same way, for example id 26 becomes "1a".
        String key = Integer.toHexString(vid);
        if (tnodes.containsKey(key))
        {
            throw new IllegalArgumentException("Adding vertex with key " + vid + " already in use");
        }
        // The vertex is registered in the table only after the duplicate check, so a rejected id
        // leaves the graph unchanged.
        tnodes.put(key, v);

        // update the list of vertices
        v.prev       = tailVertices;
        // With an empty list the new vertex becomes the head; otherwise it is appended after the
        // current tail.
        if (headVertices == null) headVertices = v; // first node on the list
        else                      tailVertices.next = v;
        tailVertices = v;
        nNodes++;
    }  // end of addVertex method


    /**
     *  Adds an edge from vertex <i>i</i> to vertex <i>j</i> to
     *  the graph. Vertices must have been previously added via
     *  addVertex method.  An Edge cannot be added twice.
     */
    public Edge addEdge(int i, int j, Object edgeObj)
    {
        // get the vertex object from hashtable
        Vertex v = (Vertex) tnodes.get(Integer.toHexString(i));
        Vertex w = (Vertex) tnodes.get(Integer.toHexString(j));

        // check if vertices exist
        if (v == null) throw new IllegalArgumentException("Adding edge using invalid source vertex id " + i);
        if (w == null) throw new IllegalArgumentException("Adding edge using invalid target vertex id " + j);
        // getEdge compares target ids, so a second edge with the same source and target is
        // rejected; a self edge is allowed once.
        Edge chk = getEdge(v, w);   // check if edge already exists
        if (chk != null) throw new IllegalArgumentException("Adding edge between (" + i + "," + j + ")" +
                                                            " already connected by an edge");
        // create new edge and add to out-edge list
        Edge  e  = new Edge(v, w, edgeObj, v.tailOutEdges, w.tailInEdges);
        if (v.headOutEdges == null)   v.headOutEdges = e; // first node on the list
        else                          v.tailOutEdges.nxtout = e;
        v.tailOutEdges = e;
        v.outDegree++;

        // add to in-edge list as well
        if (w.headInEdges == null)    w.headInEdges = e;  // first node on the list
        else                          w.tailInEdges.nxtin = e;
        w.tailInEdges = e;
        w.inDegree++;

        nEdges++;
        return e;
    }


    /**
     *  Gets the Edge object (if any) between vertices <i>i</i> and <i>j</i>
     */
    public Edge getEdge(int i, int j)
    {
        Vertex v = (Vertex) tnodes.get(Integer.toHexString(i));
        Vertex w = (Vertex) tnodes.get(Integer.toHexString(j));
        if ((v == null) || (w == null))
           throw new IllegalArgumentException("Looking for edge using invalid node id's (" + i + "," + j + ")");
        return getEdge(v, w);
    }


    /**
     *  Gets the Edge object (if any) between vertices <i>v</i> and <i>w</i>
     */
    protected Edge getEdge(Vertex v, Vertex w)
    {
        Edge e = null;
        // Scans whichever list is shorter. Either list gives the same answer because every edge is
        // in both.
        if ( v.outDegree <= w.inDegree )
        {
            // find edge using v's out-degree
            for ( e = v.headOutEdges; (e != null) && (e.target.id != w.id); e = e.nxtout ) { }
        }
        else
        {
            // find edge using w's in-degree
            for ( e = w.headInEdges; (e != null) && (e.source.id != v.id); e = e.nxtin ) { }
        }
        return e;
    }


    /**
     *  Removes the edge from vertex <i>i</i> to vertex <i>j</i>.
     *  Vertices must previously exist and be connected by an edge.
     */
    public void removeEdge(int i, int j)
    {
        // getEdge returns null when there is no edge, and removeEdge(Edge) then throws.
        removeEdge(getEdge(i, j));
    }


    /**
     *  Removes an existing edge from the graph
     */
    public void removeEdge(Edge e)
    {
        // Unlinks the edge from both lists in O(1) using its prev and next links. The edge must
        // belong to this graph; an edge that was already removed would drive the degree and edge
        // counts wrong.
        if ( e == null ) throw new IllegalArgumentException("Trying to remove null edge from graph");
        // remove edge refs from list of out-edges of source node
        if ( e.prvout != null )  e.prvout.nxtout = e.nxtout;
        else                     e.source.headOutEdges  = e.nxtout;
        if ( e.nxtout != null )  e.nxtout.prvout = e.prvout;
        else                     e.source.tailOutEdges  = e.prvout;
        e.source.outDegree--;
        // remove edge refs from list of in-edges of target node
        if ( e.prvin != null )   e.prvin.nxtin = e.nxtin;
        else                     e.target.headInEdges  = e.nxtin;
        if ( e.nxtin != null )   e.nxtin.prvin = e.prvin;
        else                     e.target.tailInEdges  = e.prvin;
        e.target.inDegree--;
        nEdges--;
    }


    /**
     *  Removes vertex <i>vid</i> (and hence edges leading to or from that vertex).
     */
    public void removeVertex(int vid)
    {
        // The vertex is taken out of the table first; if it does not exist, nothing else is
        // changed.
        Vertex v = (Vertex) tnodes.remove(Integer.toHexString(vid));
        if (v == null)
         throw new IllegalArgumentException("Trying to remove vertex " + vid + " that doesn't exist in graph");
        // remove all vertex edges, both in and out.
        while ( v.headInEdges  != null ) removeEdge(v.headInEdges);
        while ( v.headOutEdges != null ) removeEdge(v.headOutEdges);
        // unlink vertex from the list of vertices
        if ( v.prev != null ) v.prev.next = v.next; else headVertices = v.next;
        if ( v.next != null ) v.next.prev = v.prev; else tailVertices = v.prev;
        nNodes--;
    }  // end of method removeVertex


    /**
     *  Gets the name of this graph.
     */
    public String getName()
    {
         return gname;
    }


    /**
     * Changes the name of this graph.
     */
    public void setName(String newName)
    {
        gname = newName;
    }


    /**
     *  Gets the number of vertices in this graph.
     */
    public int getNumVertices()
    {
        return nNodes;
    }


    /**
     *  Gets the number of edges in this graph.
     */
    public int getNumEdges()
    {
        return nEdges;
    }


    /**
     * Gets the vertex with specified integer identifier <i>i</i>
     * (or null if no such vertex).
     */
    public Vertex getVertex(int i)
    {
       return (Vertex) tnodes.get(Integer.toHexString(i));
    }

    /**
     * Start of the vertex list in insertion order; walk it with Vertex.getNextVertex().
     */
    public Vertex getFirstVertex()
    {
       return headVertices;
    }

    /**
     * Gets an enumeration containing all the edges in the graph.
     */
    public Enumeration getEnumerationEdges()
    {
       // Edges are grouped by source vertex in vertex-list order, and within each vertex in
       // insertion order.
       Vector ve = new Vector( nEdges + 1 );
       for ( Vertex v = headVertices; v != null; v = v.next )
       {
           for ( Edge e = v.headOutEdges; e != null; e = e.nxtout )
              ve.addElement(e);
       }
       return ve.elements();
    }  // end of getEnumerationEdges method



    /**
     *   Gets a subgraph of this graph with the provided name
     *   and containing the vertices in the vector <i>vertices</i>.
     *   It is assumed here that the elements of <i>vertices</i>
     *   are <i>Vertex</i> objects.  The data object of the vertices
     *   are also set to be only references to the original vertex
     *   data object, so no copies are made.
     */
    public Graph getSubgraph(String sgname, Vector vertices)
    {
       // The new vertices copy only the id, data and flags of the given vertices.
       Graph subg = new Graph(sgname, vertices);
       if (vertices == null ) return subg;

       // set the adjacency list
       int n = vertices.size();
       for ( int i = 0; i < n; i++ )
       {
          Vertex v = (Vertex) vertices.elementAt(i);
          for ( Edge e = v.headOutEdges; e != null; e = e.nxtout )
          {
             Vertex w = e.target;
             // Edges whose target is not among the chosen vertices make addEdge throw; the empty
             // catch drops them on purpose so that only internal edges are kept.
             try { subg.addEdge( v.id, w.id, e.edgeObj ); }
             catch(Exception e1) { }
          }
       }

       return subg;
    }  // end of getSubgraph method



    /**
     *   Returns a reduced graph which may be derived by the original
     *   graph as follows:
     *   If there is a path from vertex A to B to C
     *   and there is also an edge from A to C, then
     *   the edge from A to C is redundant and can be
     *   removed. By removing all such edges a reduced graph is
     *   obtained.
     *
     *    The reduced graph is a graph with the same vertices and a possibly
     *    reduced set of edges.
     */
    public Graph getReduced()
    {
       // create full clone of graph and set the correct name
       Graph red = (Graph) clone();
       red.gname = "Reduced_" + gname;

       // remove redundant edges
       for ( Vertex a = red.headVertices; a != null; a = a.next )
       {
           // Edges are removed while the lists are being walked. Removing ac only unlinks its
           // neighbours and leaves ac's own nxtout intact, so an outer loop sitting on ac can
           // still advance.
           for ( Edge ab = a.headOutEdges; ab != null; ab = ab.nxtout )
           {
              Vertex b = ab.target;
              for ( Edge bc = b.headOutEdges; bc != null; bc = bc.nxtout )
              {
                  Vertex c = bc.target;
                  Edge  ac = red.getEdge(a, c);
                  // Self loops on a or b are skipped, since ac would then be ab or bc itself.
                  if ( ac != null && b != a && c != b )
                  try { red.removeEdge(ac); }
                  catch(Exception e) { }
              }
           }
       }

       return red;
    }  // end of getReduced method


    /**
     *   Constructs and returns a new graph that is the transitive closure
     *   of this graph.
     */
   public Graph getTransitiveClosure()
   {
      // create a clone of this graph since it is iself included
      // in the transitive closure
      Graph tcg = (Graph) clone();
      tcg.setName("Transitive_closure_of_" + getName());

      // select each node (say k) and for each pair (i,j) of
      // non-k nodes add a new edge if the node pair is connected
      // in the rest of the graph by a path passing through k
      for ( Vertex vk = tcg.getFirstVertex(); vk != null; vk = vk.getNextVertex() )
      {
          int k = vk.getId();
          for ( Vertex vi = tcg.getFirstVertex(); vi != null; vi = vi.getNextVertex() )
          {
              int i = vi.getId();
              // skip checking other vertices if no edge from i to k
              if ( i == k ) continue;
              // Edges are looked up by id on the clone being built, so the loop sees the edges it
              // has just added.
              if ( tcg.getEdge(i, k) == null ) continue;
              for ( Vertex vj = tcg.getFirstVertex(); vj != null; vj = vj.getNextVertex() )
              {
                  int j = vj.getId();
                  // No self loops are added, even where a cycle passes through i.
                  if ( (i==j) || (k==j) ) continue; // skip self edges
                  if ( tcg.getEdge(i,j) != null ) continue; // no need to add edge
                  // there is a path from i to k and from k to j, hence add edge i->j
                  if ( tcg.getEdge(k,j) != null ) tcg.addEdge(i,j,null);
              }
          }
      }

      return tcg;
    }  // end of getTransitiveClosure method



    /**
     *  Outputs all the information about <i>this</i> graph
     *  together with the data objects of each vertex, which in
     *  turn may contain references to other objects and their data.
     */
    public void dump()
    {
        System.out.println("GRAPH " + gname + ":  |V|=" + nNodes + ", |E|=" + nEdges);
        int i = 0;
        for ( Vertex v = headVertices; v != null; v = v.next, i++ )
        {
            System.out.print( "   " + v.id + " ->\t" );
            for ( Edge e = v.headOutEdges; e != null; e = e.nxtout )
            {
                // Edge.equals is assumed to be identity here, so only the first edge gets no
                // leading comma.
                System.out.print( (e.equals(v.headOutEdges) ? "" : ", ")  + e.target.id );
            }
            System.out.print( "\n" );
            if ( v.obj != null ) System.out.println(v.obj.toString());
        }  // end for-loop for each node
        System.out.println("\n");
    }

    /**
     * Builds the same text as dump() as a string, with the difference noted at the header line.
     */
    public String dumpToString()
    {
        String sdump = "";
        // Unlike dump, no newline follows the header, so the first vertex line continues on the
        // same line.
        sdump = "GRAPH " + gname + ":  |V|=" + nNodes + ", |E|=" + nEdges;
        int i = 0;
        for ( Vertex v = headVertices; v != null; v = v.next, i++ )
        {
            sdump += "   " + v.id + " ->\t";
            for ( Edge e = v.headOutEdges; e != null; e = e.nxtout )
            {
                sdump += ( e.equals(v.headOutEdges) ? "" : ", ") + e.target.id;
            }
            sdump += "\n";
            if ( v.obj != null ) sdump += v.obj.toString() + "\n";
        }  // end for-loop for each node
        sdump += "\n\n";
        return sdump;
    }


    /**
     *  Gets a (single-line) string that includes the values of the graph's
     *  |V| and |E| properties.
     */
    public String toString()
    {
        return "GRAPH:" + gname + " = (V,E);  |V|=" + nNodes + ";  |E|=" + nEdges;
    }

}

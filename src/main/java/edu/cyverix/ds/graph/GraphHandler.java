package edu.cyverix.ds.graph;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Extended Graph class which allows vertices to be added and connected
 * by String keys.  Integer vertex ids are assigned internally, which is
 * useful when the caller's vertex keys are not 0,1,2,3....
 *
 */
public class GraphHandler extends Graph {


    /**
     * Set only while removeVertex(String) runs; nothing shown reads it.
     */
    private boolean done = false;
    private Hashtable _indexFinder = new Hashtable();

    /**
     * Constructor identical to parent.
     *
     */
    public GraphHandler( String name, int n){

	super(name, n);
    }


   /**
    * Constructor identical to parent, using vectors to add Vertex nodes
    * of graph
    *
    */
    public GraphHandler( String name, Vector vnodes){

	super(name, vnodes);

    }

  /**
    * Adds a new vertex to an already existing graph.
    * @param id the key, unique reference to vertex
    * @param vobj the object to store in the data field.
    */
  public void addVertex( String id, Object vobj) {

    int vertexID = -1;

    if( !_indexFinder.containsKey(id) ) {
        // Starts from the current vertex count and moves up past ids that are taken. For example,
        // with ids 0, 1, 2 and id 1 removed, the count is 2 and id 2 is taken, so the new vertex
        // gets 3.
        vertexID = getNumVertices();
        // skip ids still in use after vertices were removed
        while( getVertex(vertexID) != null ) vertexID++;
        addVertex(vertexID, vobj);
        // The key is recorded only after the integer id was added successfully.
        _indexFinder.put(id, new Integer(vertexID));
    } else
	throw new IllegalArgumentException("Vertex: " + id + " already exists");
 
  }

  /** 
   * Connects String key nodes.
   * @param from key of first node
   * @param to key of second node.
   *
   * @return the Edge placed into graph. 
   */
  public Edge addEdge( String from, String to, Object edgeObj) {

    int out = -1;
    int in = -1;

    if( _indexFinder.containsKey(from) ) {

       out = ((Integer)_indexFinder.get(from)).intValue(); 

       if( _indexFinder.containsKey(to) ) {
         in = ((Integer)_indexFinder.get(to)).intValue();
         return addEdge(out, in, edgeObj);
       }
       else 
        throw new IllegalArgumentException("Adding edge using invalid node id " + to);
    } else 
	throw new IllegalArgumentException("Adding edge using invalid node id " + from);
  }

  /**
   * Returns edge specified by key nodes.
   *
   * @param from key of first node.
   * @param to key of second node.
   *
   * @return Edge result.
   */
  public Edge getEdge( String from, String to) {

    int out = -1;
    int in = -1;

    if( _indexFinder.containsKey(from) ) {

       out = ((Integer)_indexFinder.get(from)).intValue(); 

       if( _indexFinder.containsKey(to) ) {
         in = ((Integer)_indexFinder.get(to)).intValue();
         return getEdge(out, in);
       }
       else 
        throw new IllegalArgumentException("Looking for edge using invalid node id " + to);
    } else 
	throw new IllegalArgumentException("Looking for edge using invalid node id " + from);
  }

  public void removeEdge(String from, String to) {

    // Throws if either key is unknown or no edge connects the two vertices.
    removeEdge( getEdge(from, to) );

  }

  /**
   * Locates vertex under given key and removes it from hashtable
   * and graph.
   *
   * @param id the String key used to locate the vertex.
   */
  public void removeVertex( String id) {

      if( !_indexFinder.containsKey(id) ) 
  	throw new IllegalArgumentException("Trying to remove non-existent vertex " + id);
      else {
        // The key mapping is removed before the graph vertex; the integer id can then be reused by
        // a later addVertex.
        int vertexID = ((Integer)_indexFinder.remove(id)).intValue();
        done = true;
        removeVertex( vertexID );
        done = false;
      }
  }

  /**
   * Returns a reference to a vertex.
   *
   * @param id the string key used to find the vertex.
   *
   * @return Vertex obtained using the key.
   */
  public Vertex getVertex( String id) {

      Vertex v = null; 

      if( !_indexFinder.containsKey(id) ) 
  	throw new IllegalArgumentException("Trying to get non-existent vertex " + id);
      else { 
        int vertexID =  ((Integer)_indexFinder.get(id)).intValue();
        // May return null if the vertex was removed through the integer-id method while its key
        // remained.
        v = getVertex( vertexID );
      }

      return v;
  }

}

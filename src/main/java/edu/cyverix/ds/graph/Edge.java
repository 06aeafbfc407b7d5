package edu.cyverix.ds.graph;

/**
 * The operation of this class represents an edge element used
 * to connect two vertices in a directed graph. It contains the
 * source and target vertices connected by the edge, the object
 * associated with this edge and four reference variables that
 * refer to the incoming and outgoing edges that are deemed to
 * come before and following the current edge. This allows for creation
 * of an adjacency list to model the set of edges linked to a given vertex.
 * This class is a part of Graph class.
 *
 */
public class Edge {

	protected Vertex source;         // origin vertex of edge
	protected Vertex target;         // destination vertex of edge
	protected Object edgeObj;       // object associated with edge
	// the following 4 variables allow to construct a doubly-linked list
	protected Edge prvin;            // pointer to previous edge with same destination
	protected Edge nxtin;            // pointer to next edge with same destination
	protected Edge prvout;           // pointer to previous edge with same origin
	protected Edge nxtout;           // pointer to next edge with same origin

	/**
	 * Constructs the edge.
	 *
	 * @param vsource The source vertex
	 * @param vtarget The target vertex
	 * @param eobj The object associated with the edge
	 */
	public Edge(Vertex vsource, Vertex vtarget, Object eobj) {
		// Both endpoints must be non-null; the attached object may be null.
		if (vsource == null || vtarget == null) {
			throw new IllegalArgumentException("Trying to create edge using a null vertex");
		}
		source = vsource;
		target = vtarget;
		edgeObj = eobj;
		prvin = nxtin = prvout = nxtout = null;
	}

	// construct edge with vertices and edgeObject
	// and initialize back pointers for both vertices
	protected Edge(Vertex vsource, Vertex vtarget, Object eobj,
	               Edge prevOut, Edge prevIn) {
		if (vsource == null || vtarget == null) {
			throw new IllegalArgumentException("Trying to create edge using a null vertex");
		}
		source = vsource;
		target = vtarget;
		edgeObj = eobj;
		prvout = prevOut;
		prvin = prevIn;
		nxtin = nxtout = null;
	}

	/**
	 * Get the vertex connected by this edge.
	 * @return Source vertex of this edge.
	 */
	public Vertex getSource() {
		return source;
	}

	/**
	 * Get the vertex connected by this edge.
	 * @return Target vertex of this edge.
	 */
	public Vertex getTarget() {
		return target;
	}

	/**
	 * Get the object associated with this edge (e.g., drawable object).
	 * @return Object associated with this edge.
	 */
	public Object getEdgeObject() {
		return edgeObj;
	}

	/**
	 * Set the object associated with this edge (e.g., drawable object).
	 * @param vobj Object to associate with this edge.
	 */
	public void setEdgeObject(Object vobj) {
		edgeObj = vobj;
	}

	/**
	 * Get next outgoing edge of this edge's source vertex.
	 * This allows a simple way of iterating over source vertex edges:
	 * <li><code>
	 * for (Edge e = v.getHeadOutEdges(); e != null; e = e.getNextOutEdge()) { }
	 * </code>
	 *
	 * @return next out edge for this edge's source vertex.
	 */
	public Edge getNextOutEdge() {
		return nxtout;
	}

	/**
	 * Get next incoming edge of this edge's target vertex.
	 * This allows a simple way of iterating over target vertex incoming edges:
	 * <li><code>
	 * for (Edge e = v.getHeadInEdges(); e != null; e = e.getNextInEdge()) { }
	 * </code>
	 *
	 * @return next in edge for this edge's target vertex.
	 */
	public Edge getNextInEdge() {
		return nxtin;
	}

	/**
	 * Get previous outgoing edge of this edge's source vertex.
	 *
	 * @return previous out edge for this edge's source vertex.
	 */
	public Edge getPrevOutEdge() {
		return prvout;
	}

	/**
	 * Get previous incoming edge of this edge's target vertex.
	 *
	 * @return previous in edge for this edge's target vertex.
	 */
	public Edge getPrevInEdge() {
		return prvin;
	}
}

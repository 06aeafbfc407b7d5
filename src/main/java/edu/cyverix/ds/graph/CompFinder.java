package edu.cyverix.ds.graph;

import java.util.Vector;

/**
 * Connected component finder.
 */

public class CompFinder {
	public static final boolean STRONGLY_CONNECTED = true;
	public static final boolean WEAKLY_CONNECTED = false;

	private Graph g;                    // graph on which components are found
	private boolean strongly;           // flag: true = strongly-connected components
	private int nv;                     // number of vertices
	private int count;
	private boolean[] newv;             // flag: vertex not visited in search
	private boolean[] stacked;          // vertex is on search stack
	private int[] lowlink;              // low link values
	private int[] dfnumber;             // depth-first numbers (also by vertex index)
	private String label;               // label for components
	private Vector stack;               // search stack used by searchC()

	private VertexIDMapper vidmapper;  // to convert between vert index & ID
	private Vector components;        // list of partial graphs in this graph

	// constructor
	public CompFinder(Graph vgraph, boolean bstrongly) {
		if (vgraph == null) {
			throw new IllegalArgumentException("Input graph for CompFinder cannot be null");
		}
		g = vgraph;
		vidmapper = new VertexIDMapper(g);
		strongly = bstrongly;
		// Components are computed at construction, so later graph changes are not reflected.
		findConnectedComponents();
	}

	// constructor using an existing VertexIDMapper and its graph
	public CompFinder(VertexIDMapper vim, boolean bstrongly) {
		if (vim == null) {
			throw new IllegalArgumentException("Input VertexIDMapper for CompFinder cannot be null");
		}
		vidmapper = vim;
		g = vidmapper.g;
		strongly = bstrongly;
		findConnectedComponents();
	}

	/**
	 * get the number of components.
	 */
	public int getNumComponents() {
		return components.size();
	}

	// get the i-th component subgraph (i is 0-based)
	public Graph getComponent(int i) {
		// Returns null for an out-of-range index rather than throwing.
		return (i >= 0 && i < components.size() ? (Graph) components.elementAt(i) : null);
	}

	// get the VertexIDMapper used to map vertex IDs to their array index
	public VertexIDMapper getVertexIDMapper() {
		return vidmapper;
	}

	// compute components using depth-first search
	private void findConnectedComponents() {
		nv = g.getNumVertices();
		label = (strongly ? "Strong" : "Weak") + "_Component_";
		components = new Vector();
		// This walk through next only advances v and does not read it; the arrays are indexed
		// through the mapper.
		Vertex v = g.headVertices;

		lowlink = new int[nv];
		dfnumber = new int[nv];
		newv = new boolean[nv];
		stacked = new boolean[nv];

		// indicate all vertices as new (i.e., not visited in current search)
		for (int i = 0; i < nv; i++) {
			v = v.next;
			lowlink[i] = 0;
			dfnumber[i] = 0;
			newv[i] = true;
			stacked[i] = false;
		}
		stack = new Vector(nv);

		// main search algorithm begins here
		count = 1;
		// Each pass starts a search at the next unvisited index; the search marks everything it
		// reaches.
		for (int newix = 0; newix < nv; ) {
			while (newix < nv && newv[newix] == false) newix++;  // find unvisited vertex
			if (newix == nv) break;   // break is exit criterion
			searchC(newix);
		}

		// deallocate temp variables
		newv = null;
		stacked = null;
		lowlink = null;
		dfnumber = null;
		label = null;
		stack = null;
	}

	// build search tree using depth-first search
	private void searchC(int i) {
		int j;
		Edge e;
		Vertex v, w;
		newv[i] = false;
		// count starts at 1, so a dfnumber of 0 means the vertex has not been reached yet.
		dfnumber[i] = count++;
		lowlink[i] = dfnumber[i];
		stack.addElement(new Integer(i));
		stacked[i] = true;

		// find outgoing edges visit unvisited vertices
		v = g.getVertex(vidmapper.index2vid(i));
		for (e = v.headOutEdges; e != null; e = e.nxtout) {
			w = e.target;
			j = vidmapper.vid2index(w.id);
			if (newv[j]) {
				searchC(j);
				lowlink[i] = Math.min(lowlink[i], lowlink[j]);
			} else if (dfnumber[j] < dfnumber[i] && stacked[j] == true) {
				lowlink[i] = Math.min(lowlink[i], dfnumber[j]);
			}
		}

		// find incoming edges visit unvisited vertices
		if (!strongly)   // not needed if strongly connected
		{
			for (e = v.headInEdges; e != null; e = e.nxtin) {
				w = e.source;
				j = vidmapper.vid2index(w.id);

				if (newv[j]) {
					searchC(j);
					lowlink[i] = Math.min(lowlink[i], lowlink[j]);
				} else if (dfnumber[j] < dfnumber[i] && stacked[j] == true) {
					lowlink[i] = Math.min(lowlink[i], dfnumber[j]);
				}
			}
		}

		// if we are back at the root of a subtree. Extract
		// all vertices in the component and add them to the list.
		if (lowlink[i] == dfnumber[i]) {
			Vector vertices = new Vector(stack.size());
			j = -1;
			for (int spos = stack.size(); j != i; ) {
				j = ((Integer) stack.elementAt(--spos)).intValue();
				stack.removeElementAt(spos);
				stacked[j] = false;
				vertices.addElement(g.getVertex(vidmapper.index2vid(j)));
			}
			// create component subgraph and store it
			Graph sg = g.getSubgraph(label + components.size(), vertices);
			components.addElement(sg);
		}
	}

	private static void msg(String m) {
		System.out.println("  CompFnd: " + m);
	}

}

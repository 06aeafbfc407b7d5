package edu.cyverix.ds.graph;

/**
 * Orders the vertices of a graph so that an acyclic graph can be derived
 * from it, and remembers which vertices were placed on top as selected roots.
 * <br>
 * For each connected component, a list of vertices that have no incoming
 * arcs (Sources) is maintained as well as a list of vertices that have no
 * outgoing arcs (Sinks). A list containing the remaining vertices is also
 * maintained. Sinks are removed first and added to the right side of S,
 * then Sources are removed and added to the left side of S. Finally, an
 * element with the maximum value of (outDegree-inDegree) from the third
 * list is removed and added to the left side of S. This repeats until all
 * lists are empty.
 */
public class CycleRemover {
	/**
	 * Lists are kept as index-based doubly linked lists in next and prev, with one head and tail
	 * per type.
	 */
	private static final int NIL = -1;  // represents end sequence of linked list
	private static final int SOURCE = 0;  // vertices with indegree == 0
	private static final int OTHER = 1;  // other vertices (both in and out edges)
	private static final int SINK = 2;  // vertices with outdegree == 0

	private Graph G;          //  original graph
	private Graph G2;         //  copy of G (graph to be layered)
	private VertexIDMapper vidmapper;
	private CompFinder CF;    //  connected component finder

	private boolean rts[];
	private boolean lnk[];
	private int next[];
	private int prev[];
	private int type[];
	private int head[];
	private int tail[];

	private int S[];     //  ordered list of remaining vertices
	private int invS[];     //  inverse of S[]  invS[S[v]] = v
	private int nv;

	// Constructor
	public CycleRemover(Graph g, boolean SelOnTop) {
		if (g == null) {
			throw new IllegalArgumentException("Input Graph for CycleRemover cannot be null");
		}
		G = g;
		// S is allocated even when empty, so getVertexOrdering returns a zero-length array for an
		// empty graph.
		nv = G.nNodes;
		S = new int[nv];           //  ordered array of vertices to be layered
		if (nv == 0) {
			return;
		}

		// copy Graph to temp graph G2 to allow temporary removal of vertices/edges
		G2 = (Graph) G.clone();

		// use vidmapper to translate vertex ids to internal sequential numbers
		vidmapper = new VertexIDMapper(G);
		CF = new CompFinder(vidmapper, false);  // find connected components

		head = new int[3];
		tail = new int[3];
		next = new int[nv];
		prev = new int[nv];
		type = new int[nv];
		invS = new int[nv];
		rts = new boolean[nv];
		lnk = new boolean[nv];
		/**
		 rts mean "root/selected node, add to top", "lnk" means "link", add as bridge
		 **/

		// lnk[i] is true iff vertex index i is a link node
		// Link nodes with both predecessors and successors are
		// moved half way between their neighbors.
		for (int i = 0; i < nv; i++) {
			int id = vidmapper.index2vid(i);
			Vertex v = G2.getVertex(id);
			// Flag bit 1 marks a link node; bit 4 marks a selected node, used only when SelOnTop
			// is set.
			lnk[i] = ((v.flags & Vertex.LINKING_VERTEX) != 0);
			rts[i] = ((v.flags & Vertex.SELECTED_VERTEX) != 0 && SelOnTop);
		}

		// visited = tail of sequence built so far
		int ncomps = CF.getNumComponents();
		// Each component fills its own slice of S starting at visited, so components never
		// interleave.
		for (int nc = 0, visited = 0; nc < ncomps; nc++) {
			// get next component to be ordered
			Graph vg = CF.getComponent(nc);
			int nvc = vg.nNodes;        // number of vertices
			// Sources fill from the left of the slice and sinks from the right, e.g. visited 5 and
			// 3 vertices give SL 4 and SR 8.
			int SL = visited - 1;      // next pos to add Sources
			int SR = visited + nvc;    // next pos to add Sinks

			for (int i = 0; i < 3; i++) {
				head[i] = NIL;  // list head
				tail[i] = NIL;  // list tail
			}

			// classify vertices by outdegree; remove edge pairs in both directions
			Vertex a = vg.headVertices;
			while (a != null) {
				Edge ba, ab = a.headOutEdges;
				while (ab != null)   // check all out edges of a
				{
					Vertex b = ab.target;        // get target b of edge a->b
					// Each pair is checked once, from the endpoint with the smaller id.
					if (a.id > b.id) {
						ab = ab.nxtout;
						continue;
					}
					ba = G2.getEdge(b, a);    // check for edge b->a (reverse)
					if (ba == null) {
						ab = ab.nxtout;
						continue;
					}

					// Two-cycles a->b and b->a are deleted from G2 outright; the next out edge is
					// saved before ab is removed.
					G2.removeEdge(ba); // delete both edges of the pair
					ba = ab.nxtout;
					G2.removeEdge(ab);
					ab = ba;
				}
				int i = vidmapper.vid2index(a.id);
				// Degree tests follow the two-cycle removal, and a vertex with no edges counts as
				// a sink.
				if (a.outDegree == 0) {
					addToList(i, SINK);
				} else if (a.inDegree == 0) {
					addToList(i, SOURCE);
				} else {
					addToList(i, OTHER);
				}
				a = a.next;
			}

			// find best candidate for next layer
			while (head[SINK] != NIL || head[SOURCE] != NIL || head[OTHER] != NIL) {
				// place Sinks into S[] from the right side
				for (int i = head[SINK]; i != NIL; i = head[SINK]) {
					removeFromGraph(i);
					S[--SR] = i;
					invS[i] = SR;
				}

				// place Sources into S[] from the left side
				for (int i = head[SOURCE]; i != NIL; i = head[SOURCE]) {
					removeFromGraph(i);
					S[++SL] = i;
					invS[i] = SL;
				}

				// place next vertex from OTHER list onto *left* side of S[]
				if (head[OTHER] != NIL)  // find vertex with best excess of outdegree over indegree
				{

					int i = head[OTHER];
					Vertex v = G2.getVertex(vidmapper.index2vid(i));
					// Ties in out minus in degree go to the lower in degree, then to the earlier
					// entry in the list.
					int maxdif = v.outDegree - v.inDegree;
					int iind = v.inDegree;
					int maxi = i;
					for (int i1 = next[i]; i1 != NIL; i1 = next[i1]) {
						Vertex w = G2.getVertex(vidmapper.index2vid(i1));
						int dif = w.outDegree - w.inDegree;
						if (dif > maxdif) {
							maxdif = dif;
							maxi = i1;
							iind = w.inDegree;
						} else if (dif == maxdif && w.inDegree < iind) {
							maxi = i1;
							iind = w.inDegree;
						}
					}

					removeFromGraph(maxi);  // perform deletions
					S[++SL] = maxi;
					invS[maxi] = SL;
				}
			}
			// for each selected vertex, advance it to left if possible
			int p = visited, j = visited + nvc;
			// Selected vertices move to the front in their current order, shifting the rest right
			// by one.
			for (int i = visited, reduceHack = 0; i < j; i++) {
				int idx = S[i];
				if (rts[idx]) {           // selected node
					for (int e = i; e > p; e--) {
						S[e] = S[e - 1];
						invS[S[e]] = e;
					}
					S[p] = idx;
					invS[idx] = p;
					p++;
				} else if (lnk[idx]) {   // link node
					int id = vidmapper.index2vid(idx);
					Vertex v = G.getVertex(id);
					// Link nodes without predecessors or without successors stay where they are.
					if (v.headInEdges == null || v.headOutEdges == null) {
						continue;  // empty predecessor or successor set
					}
					int mina = nv + 1;
					int maxa = -1;
					int mind = mina;
					int maxd = maxa;
					Edge e = v.headInEdges;
					while (e != null)  // check all predecessors
					{
						int aid = e.source.id;
						int aidx = vidmapper.vid2index(aid);
						int pa = invS[aidx];
						if (mina > pa) {
							mina = pa;
						}
						if (maxa < pa) {
							maxa = pa;
						}
						e = e.nxtin;
					}
					e = v.headOutEdges;
					while (e != null)  // check all successors
					{
						int did = e.target.id;
						int didx = vidmapper.vid2index(did);
						int pd = invS[didx];
						if (mind > pd) {
							mind = pd;
						}
						if (maxd < pd) {
							maxd = pd;
						}
						e = e.nxtout;
					}
					// Moves a link node lying outside both neighbour ranges into the middle, e.g.
					// preds at 2 and succs at 8 give position 5.
					if ((i < mina && i < mind) || (i > maxa && i > maxd)) {
						int newp = (maxa < mind) ? (maxa + mind + 1) / 2 : (mina + maxd + 1) / 2;
						for (int x = i; x > newp; x--)  // close gap: shift entries up
						{
							S[x] = S[x - 1];
							invS[S[x]] = x;
						}
						for (int x = i; x < newp; x++) {
							S[x] = S[x + 1];
							invS[S[x]] = x;
						}
						S[newp] = idx;
						invS[S[newp]] = newp;
						// Revisiting position i after a move is capped at ten times per component
						// so the pass ends.
						if (newp != i && reduceHack < 10) {
							i--;
							reduceHack++;
						}
					}
				}
			}
			visited += vg.nNodes;  // update end of sequence
		}

		// deallocate temporary variables
		next = null;
		prev = null;
		type = null;
		head = null;
		tail = null;
		lnk = null;
		invS = null;
	}

	/**
	 * get the Vertex ordering that was generated by the algorithm
	 *
	 * @return int[] an array of vertex indices in their final ordering
	 */
	public int[] getVertexOrdering() {
		return S;
	}

	public Graph getAcyclicGraph() {
		// Edges keep direction when they point later in S and are reversed otherwise, so the
		// result has no cycles.
		Graph AG = new Graph(("ACYCLIC_" + G.gname), 0);
		int[] pos = new int[nv];

		// add nodes to new Graph
		for (int i = 0; i < nv; i++) {
			pos[S[i]] = i;
			Vertex v = G.getVertex(vidmapper.index2vid(S[i]));
			AG.addVertex(v.id, v.obj, v.flags);
		}
		Vertex v = G.headVertices;
		int ne = 0;        // number of edges
		while (v != null) {
			int pv = pos[vidmapper.vid2index(v.id)];
			Edge e = v.headOutEdges;
			while (e != null) {
				Vertex w = e.target;
				int pw = pos[vidmapper.vid2index(w.id)];

				try {
					if (pw > pv)   // edges that go down have same direction
					{
						AG.addEdge(v.id, w.id, e.edgeObj);
					} else         // edges that go up have reversed direction
					{
						AG.addEdge(w.id, v.id, e.edgeObj);
					}
				} catch (Exception e1) {
					;
				}
				e = e.nxtout;
				ne++;
			}
			v = v.next;
		}
		return AG;
	}

	protected VertexIDMapper getVIDMapper() {
		return vidmapper;
	}

	/**
	 * Throws IllegalArgumentException for an id the mapper does not know.
	 */
	protected boolean isRoot(int id) {
		try {
			return rts[vidmapper.vid2index(id)];
		} catch (Exception xcp) {
			throw new IllegalArgumentException("CycleRemover.isRoot(): " + xcp.toString());
		}
	}

	private void addToList(int v, int vtype)  // add v to end of list
	{
		type[v] = vtype;
		int t = tail[vtype];
		prev[v] = t;
		if (t != NIL) {
			next[t] = v;
		}
		tail[vtype] = v;
		if (head[vtype] == NIL) {
			head[vtype] = v;
		}
		next[v] = NIL;
	}

	private void removeFromList(int v)  // remove v from its current list
	{
		int vtype = type[v];
		if (head[vtype] == v) {
			head[vtype] = next[v];
		} else {
			// Relies on prev and next being consistent with head and tail for the list named by
			// type[v].
			next[prev[v]] = next[v];
		}
		if (tail[vtype] == v) {
			tail[vtype] = prev[v];
		} else {
			prev[next[v]] = prev[v];
		}
		next[v] = NIL;
		prev[v] = NIL;
		type[v] = NIL;
	}

	private void printLists()    // print the three label lists and current S[]
	{
		for (int i = 0; i < 3; i++) {
			System.out.print((i == 0 ? "Srces" : (i == 2 ? "Sinks" : "Othrs")) + ": ");
			int v = head[i];
			while (v != NIL) {
				System.out.print((v == head[i] ? "" : ",") + v);
				v = next[v];
			}
			System.out.println();
		}
		System.out.print("S[]= ");
		for (int i = 0; i < nv; i++) {
			System.out.print((i == 0 ? "" : ",") + S[i]);
		}
		System.out.println();
	}

	/**
	 * Before deleting, neighbours left with no other edge are moved to the SINK or SOURCE list.
	 */
	private void removeFromGraph(int i)  // remove node from graph, and update labels
	{
		int vtype = type[i];

		removeFromList(i);    // remove node i from its list

		Vertex v = G2.getVertex(vidmapper.index2vid(i));

		// check predecessors
		if (vtype != SOURCE) {
			Edge e = v.headInEdges;
			while (e != null) {
				Vertex w = e.source;
				// outDegree 1 means this edge is the last out edge of w, so w becomes a sink once
				// v goes.
				if (w.outDegree == 1) {
					int j = vidmapper.vid2index(w.id);
					removeFromList(j);
					addToList(j, SINK);
				}
				e = e.nxtin;
			}
		}

		// check successors
		if (vtype != SINK) {
			Edge e = v.headOutEdges;
			while (e != null) {
				Vertex w = e.target;
				if (w.inDegree == 1) {
					int j = vidmapper.vid2index(w.id);
					removeFromList(j);
					addToList(j, SOURCE);
				}
				e = e.nxtout;
			}
		}

		// remove vertex from graph
		G2.removeVertex(v.id);
	}

	private static void msg(String m) {
		if (AutoLayout.verbose) {
			System.out.println("  CycRemv: " + m);
		}
	}

}

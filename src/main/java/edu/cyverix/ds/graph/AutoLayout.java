package edu.cyverix.ds.graph;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Applies automatic layout on a graph, either hierarchically (layering,
 * crossing reduction, x-coordinate assignment and edge restoration) or with a
 * force-directed springs model. Connected components are laid out one by one
 * and arranged in rows; isolated nodes are placed below them.
 */
public class AutoLayout {

	// ALGORITHM IN USE
	public static final int METHOD_HIERARCHY = 1;
	public static final int METHOD_FDIRECTED = 2;

	// LAYERING ASSIGNMENT -- CREATING NORMAL HIERARCHY
	public static final int LAYERING_LPATH = 1;
	public static final int LAYERING_COFFG = 2;

	// TYPE OF EDGES
	public static final int EDGES_LINES = 1;
	public static final int EDGES_POLYLINES = 2;
	public static final int EDGES_BEZIERS = 3;
	public static final int EDGES_SPLINES = 4;

	// MISC CONSTANTS
	public static final int MAX_WIDTH_FOR_SIBLINGS = 500;
	public static final int MAX_WIDTH_FOR_ISOLATED = 500;
	public static final int MAX_SAME_LEVEL_SIBLINGS = 5;
	static final int NPOINTS = 4; // CONSTANTS FOR BEZIER ALGORITHM
	static final float DELTA = 1F / (NPOINTS - 1); // CONSTANTS FOR BEZIER
													// ALGORITHM
	static final int DEFAULT_RAD = 10;

	// AUTOLAYOUT PARAMETERS (DEFAULTS)
	protected static int method = METHOD_HIERARCHY;
	protected static int layering = LAYERING_LPATH;
	protected static int maxNxLev = 4;
	protected static boolean selOnTop = true;
	protected static boolean horizontal = false;
	protected static int edges = EDGES_POLYLINES;
	protected static int gapX = 25; // Distance between graph nodes -
									// user-configurable (25,25)
	protected static int gapY = 25;

	// SPRINGS MODEL PARAMETER (Natural Length of Springs)
	private static double LUV = 75;

	private static boolean XBARYC = true;

	// OTHER CONSTANTS
	private static final double QZERO = 0.01;
	private static final double SQRT2 = Math.sqrt(2.0);

	// AUTOLAYOUT INTERNAL DATA
	private static int nextDummyId;

	// AUTOLAYOUT PARAMETERS (INSTANTIATE NEW FOR USER DATA)
	protected static AutolayoutParameters alp = new AutolayoutParameters();

	protected int floatingNodes1stLevel;

	// FLAG CONTROLLING OUTPUT
	protected static boolean verbose = true;

	// AUTOLAYOUT SWITCHES
	protected static boolean rootRelocFlag = true;
	protected static boolean lnkNRelocFlag = true;
	protected static boolean disNRelocFlag = true;

	// INTERNAL DATA
	private Graph G; // The input graph
	private Graph AG; // The acyclic graph
	private Hierarchy NormalH; // Hierarchical representation without dummy
								// nodes
	private Hierarchy ProperH; // Hierarchical representation with dummy nodes

	// AUTOLAYOUT GENERAL-PURPOSE FIELDS
	private int nlevels; // n of layers
	private int minVid; // min node id
	private int maxVid; // max node id
	private int totDummyV;
	private int nIsoNodes;

	private Rectangle globalBounds;

	private long t0 = System.currentTimeMillis();

	/**
	 * Constructor for AutoLayout based on a graph
	 * 
	 * @param g
	 *            input graph (must contain GraphNode objects for all vertices)
	 * @param valp
	 *            parameters to apply upon construction
	 * @exception IllegalArgumentException
	 *                when graph is null or an object exists in node that is not
	 *                a GraphNode
	 */

	public AutoLayout(Graph g, AutolayoutParameters valp) {
		msg("Creating autolayout object");
		if (g == null) { throw new IllegalArgumentException(
				"Trying to create AutoLayout object with a null Graph"); }
		for (Vertex v = g.getFirstVertex(); v != null; v = v.next) {
			if (v.obj == null) { throw new IllegalArgumentException(
					"Null object in vertex with id " + v.id
							+ " in input graph " + g.getName()); }
			if (!(v.obj instanceof GraphNode)) { throw new IllegalArgumentException(
					"Object in vertex " + v.id + " is of class "
							+ v.obj.getClass().getName()
							+ " which doesn't implement GraphNode"); }
			GraphNode gn = (GraphNode) v.obj;
			if (!(v.obj instanceof hvInfo)) {
				v.obj = new hvInfo(gn, gn.getX(), gn.getY(), gn.getWidth(),
						gn.getHeight());
			}
			for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
				if (((e.edgeObj != null) && !(e.edgeObj instanceof GraphEdge))) { throw new IllegalArgumentException(
						"Object in Edge (" + e.source.id + "," + e.target.id
								+ ") is of class "
								+ e.edgeObj.getClass().getName()
								+ " which doesn't implement GraphEdge"); }
			}
		}
		if (valp != null) alp = valp;
		alp.validateParams();
		method = (alp._hierarchicalMethod ? METHOD_HIERARCHY : METHOD_FDIRECTED);
		horizontal = alp._horizHierarchy;
		layering = (alp._lpLayering ? LAYERING_LPATH : LAYERING_COFFG);
		maxNxLev = alp._maxNodesPerLevel;
		selOnTop = alp._selOnTop;
		edges = alp._lineShape;
		gapX = alp._minSpacingX;
		gapY = alp._minSpacingY;
		LUV = alp._forceSpacingParam;
		verbose = alp._verbose;
		Hierarchy.MIN_GAPX = gapX;
		Hierarchy.MIN_GAPY = gapY;
		globalBounds = new Rectangle(0, 0, 0, 0);
		G = g;
		CompFinder CF = new CompFinder(G, false);

		/*
		 * SORT NON-SINGLETON COMPONENTS BY SIZE (LARGEST FIRST); SINGLETONS
		 * ARE STORED FROM THE END OF THE ARRAY
		 */
		int NC = CF.getNumComponents();
		int totNN = G.getNumVertices();
		int sortedComps[][] = new int[NC + 1][2];
		int nNonSingletons = 0;
		nIsoNodes = 0;
		for (int icomp = 0; icomp < NC; icomp++) {
			int nn = CF.getComponent(icomp).getNumVertices();
			if (nn > 1) {
				// Key totNN - nn makes the ascending selection sort put the largest components
				// first. Example: with 20 nodes, a 7-node component gets key 13 and a 3-node one
				// gets 17.
				sortedComps[nNonSingletons][0] = (totNN - nn);
				sortedComps[nNonSingletons][1] = icomp;
				nNonSingletons++;
			} else {
				// Singletons fill the array from index NC downward, which is why the array has NC
				// + 1 rows; relocateIsolatedNodes reads them back through index nc - i.
				sortedComps[NC - nIsoNodes][1] = icomp;
				nIsoNodes++;
			}
		}
		sortSmallArrays(sortedComps, nNonSingletons);
		// max number of components in the first row: about the square root
		// of the number of non-singleton components, at least 3
		int maxCxRow = (int) Math.max(Math.round(Math.sqrt(nNonSingletons)), 3);
		if (verbose) msg("NComponents:" + NC + "  NonSingletons:"
				+ nNonSingletons + "  Isolated nodes:" + nIsoNodes);
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		int maxYinRow = 0;
		int CompsInRow = 0;
		int CompShiftX = gapX;
		int CompShiftY = gapY;
		int compRow = 0;
		int width1stRow = 0;
		Graph gc;
		for (int i = 0; i < nNonSingletons; i++) {
			int icomp = sortedComps[i][1];
			gc = CF.getComponent(icomp);
			if (verbose) msg("Processing component #" + i + " with "
					+ gc.getNumVertices() + " vertices");
			// Applies the autolayout operator to each connected component
			try {
				if (method == METHOD_HIERARCHY) {
					// HORIZONTAL GRAPHS MUST BE BUILT BACK TRANSPOSED
					if (horizontal) swapXY(gc);
					CycleRemover cr = new CycleRemover(gc, selOnTop);
					Graph agc = cr.getAcyclicGraph();
					hierarchicalInit(agc);
					createLayering(agc); // This also creates the NormalH object
					if (verbose) msg("Creating Proper Hierarchy");
					makeProperHierarchy(agc);
					if (verbose) msg("Step1 OK: CycleRemoval + Layering ("
							+ ((layering == LAYERING_COFFG) ? "COFFG" : "LPATH)")
							+ " Proper Hierarchy");
					ProperH.reduceCrossings();
					if (verbose) msg("Step2 OK: Edge Crossings Reduction");
					if (layering == LAYERING_LPATH) {
						// Level expansion reads ProperH, so it must run after crossing reduction
						// has ordered the levels and before x-coordinates are assigned.
						postXRedLayeringAdjustments(agc);
					}
					ProperH.xCoordinateAssignment();
					if (verbose) msg("Step3 OK: X-coordinate assignment");
					edgeRestoration(gc, agc);
					if (verbose) msg("Step4 OK: Edge Restoration");
					// TRANSPOSE GRAPH BACK
					if (horizontal) swapXY(gc);
					if (horizontal) {
						maxX = ProperH.getMaxY();
						maxY = ProperH.getMaxX();
					} else {
						maxX = ProperH.getMaxX();
						maxY = ProperH.getMaxY();
					}
				} else if (method == METHOD_FDIRECTED) {
					if (verbose) msg("ForceDirected about to run");
					Rectangle r = springsMethod(gc, 125);
					maxX = r.width;
					maxY = r.height;
				}
			} catch (Exception xcp) {
				msg("Exception running autolayout on connected component");
				xcp.printStackTrace();
			}

			// SHIFT NODES OF NC-TH AFFECTED COMPONENT RELATIVELY TO BASE
			translateGraph(gc, CompShiftX, CompShiftY);
			CompsInRow++;
			if (maxY > maxYinRow) maxYinRow = maxY;
			// A row breaks when a later row reaches about the width of the first row, when the
			// first row holds maxCxRow components, or always for horizontal hierarchies, which
			// stacks them one per row.
			if (((compRow != 0) && ((CompShiftX + maxX) >= width1stRow))
					|| ((compRow == 0) && (CompsInRow >= maxCxRow))
					|| (horizontal && (method == METHOD_HIERARCHY))) {
				if (compRow == 0)
				{
					// The first row's width, shortened by a quarter of its last component, becomes
					// the wrap width for all later rows.
					width1stRow = CompShiftX + (int) (maxX * 0.75);
				}
				if ((CompShiftX + maxX) > globalBounds.width)
				// row width
				{
					globalBounds.width = CompShiftX + maxX;
				}
				// go to a new row
				CompShiftY += (maxYinRow + 2 * gapY + 1);
				CompShiftX = gapX;
				CompsInRow = 0;
				maxYinRow = 0;
				compRow++;
			} else {
				// same row
				CompShiftX += (maxX + 2 * gapX + 1);
			}
		}
		globalBounds.width = Math.max(globalBounds.width, CompShiftX);
		// With no non-singleton components the height is just gapY so isolated nodes start near
		// the top.
		globalBounds.height = (nNonSingletons > 0 ? CompShiftY + 2 * gapY
				+ maxYinRow + 1 : gapY);
		relocateIsolatedNodes(CF, sortedComps);

	} // END CLASS CONSTRUCTOR

	/**
	 * translates all nodes of a Graph along the X and Y axes, by (deltaX,
	 * deltaY)
	 * 
	 * @param g
	 *            the affected graph
	 * @param deltaX
	 *            distance of translation along X-axis
	 * @param deltaY
	 *            distance of translation along Y-axis.
	 */
	private void translateGraph(Graph g, int deltaX, int deltaY) {
		if ((deltaX == 0 && deltaY == 0)) return;
		for (Vertex v = g.headVertices; v != null; v = v.next) {
			hvInfo vi = (hvInfo) v.obj;
			vi.x += deltaX;
			vi.y += deltaY;
			if ((vi.obj != null) && vi.obj instanceof GraphNode) {
				GraphNode gn = (GraphNode) vi.obj;
				gn.setX(vi.x);
				gn.setY(vi.y);
			}
			for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
				GraphEdge eobj = (GraphEdge) e.edgeObj;
				if (eobj != null) {
                    eobj.translateEdge(deltaX, deltaY);
                }
			}
		}
	}

	// END METHOD TRANSLATEGRAPH(GRAPH, INT, INT);

	/**
	 * HORIZONTAL GRAPHS MUST BE BUILT BACK TRANSPOSED . Note that all nodes in
	 * a hierarchical graph must be of type hvInfo
	 * 
	 */
	private void swapXY(Graph gc) {
		for (Vertex v = gc.getFirstVertex(); v != null; v = v.getNextVertex()) {
			hvInfo hvi = (hvInfo) v.getObject();
			int temp = hvi.x;
			hvi.x = hvi.y;
			hvi.y = temp;
			temp = hvi.width;
			hvi.width = hvi.height;
			hvi.height = temp;
			for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
				GraphEdge eobj = (GraphEdge) e.edgeObj;
				if (eobj != null) eobj.swapXYinEdge();
			}
		}
	}

	// END METHOD SWAPXY(GRAPH);

	/*****************************************************************************
 	/* FUNCTIONS & OPERATORS FOR HIERARCHICAL PROCESSING
 	/****************************************************************************/

	private void hierarchicalInit(Graph g) {
		// RESET HV-INFORMATION AND EDGE TRAJECTORIES, TRACK MIN AND MAX IDS
		Vertex v = g.headVertices;
		if (v != null) {
			minVid = v.id;
			maxVid = v.id;
		}
		for (; v != null; v = v.next) {
			hvInfo vi = (hvInfo) v.obj;
			vi.reinitialize();
			if (v.id < minVid) minVid = v.id;
			if (v.id > maxVid) maxVid = v.id;
			for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
				GraphEdge ei = (GraphEdge) e.edgeObj;
				if (ei != null) ei.clearTrajectoryPoints();
			}
		}
		// FIRST CANDIDATE ID FOR DUMMY VERTICES, BELOW ALL EXISTING IDS
		nextDummyId = ((minVid >= 0) ? -1 : minVid - 1);
	}

	// END METHOD HIERARCHICALINIT(GRAPH);

	private void createLayering(Graph ag) {
		nlevels = 0;
		switch (layering) {
			case LAYERING_COFFG:
				coffmanGrahamLayering(ag, maxNxLev);
				break;
			default:
				longestPathLayering(ag);
				preXRedLayeringAdjustments(ag);
				break;
		}

		/* Create Normal Hierarchy only upon Layering Assignment */
		floatingNodes1stLevel = nlevels;
		if (verbose) msg("Creating Normal Hierarchy");
		NormalH = new Hierarchy(ag, nlevels, floatingNodes1stLevel);
	}

	/*****************************************************************************
 	*
 	* Layering assignment operators. First, helpers returning the min/max
 	* levels of ancestors and descendants. Then, main layering functions:
 	* LPATH and COFFG
 	*
 	****************************************************************************/

	private int getMaxLevAncestor(Vertex v) {
		int levAncestor = -1;
		for (Edge e = v.headInEdges; e != null; e = e.nxtin) {
			int alevel = ((hvInfo) e.source.obj).lev;
			if (alevel > levAncestor) levAncestor = alevel;
		}
		return levAncestor;
	}

	private int getMinLevDescendant(Vertex v) {
		int levDescendant = nlevels;
		for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
			int dlevel = ((hvInfo) e.target.obj).lev;
			if (dlevel < levDescendant) levDescendant = dlevel;
		}
		return levDescendant;
	}

	private int getMinLevAncestor(Vertex v) {
		int levAncestor = nlevels;
		for (Edge e = v.headInEdges; e != null; e = e.nxtin) {
			int alevel = ((hvInfo) e.source.obj).lev;
			if (alevel < levAncestor) levAncestor = alevel;
		}
		return levAncestor;
	}

	private int getMaxLevDescendant(Vertex v) {
		int levDescendant = -1;
		for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
			int dlevel = ((hvInfo) e.target.obj).lev;
			if (dlevel > levDescendant) levDescendant = dlevel;
		}
		return levDescendant;
	}

	/*********************************************************************************************
	 ********************************* MAIN LAYERING ASSIGNMENT FUNCTIONS ********************************
	 ********************************************************************************************/

	private void longestPathLayering(Graph ag) {
		for (Vertex v = ag.headVertices; v != null; v = v.next) {
			lPLayering(v, 0);
		}
	}

	private void lPLayering(Vertex v, int depth) {
		hvInfo vi = (hvInfo) v.obj;
		// A vertex is only relayered when a deeper path reaches it, so each vertex ends on the
		// length of the longest path from any source; the input must be acyclic or this recursion
		// does not end.
		if (vi.lev >= depth) return;
		vi.lev = depth;
		int dp1 = depth + 1;
		if (dp1 > nlevels) nlevels = dp1;
		for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
			Vertex w = e.target;
			this.lPLayering(w, dp1);
		}
	}

	/****************************************************************************************
	 * Coffman-Graham layering: the vectors Ready1/Ready2 hold the ids (as strings) of the
	 * vertices ready to be labelled / placed; the one with the minimum label is picked each
	 * time, with at most W vertices per level.
	 ****************************************************************************************/

	private void coffmanGrahamLayering(Graph ag, int W) {
		Graph RAG = ag.getReduced(); // Reduced graph of the DAG ag
		Vector Ready1 = new Vector(RAG.nNodes + 1);
		Vector Ready2 = new Vector(RAG.nNodes + 1);
		Vertex v;
		int i;
		/*****************************************************************************/
		for (v = RAG.headVertices; v != null; v = v.next) {
			hvInfo vi = (hvInfo) v.obj;
			vi.priority = 0;
			// Isolated vertices are left out of labelling unless disNRelocFlag is off, so by
			// default they keep level 0 and never enter Ready2.
			if (v.inDegree == 0 && (v.outDegree > 0 || !disNRelocFlag))
			// Add Node Id (int) to vector
			{
				Ready1.addElement(Integer.toString(v.id));
			}
		}
		// Label nodes via lexicographic ordering
		int label = 0;
		while (Ready1.size() > 0) {
			int i1;
			int imin = 0;
			Vertex vmin = null;
			for (i1 = 0; i1 < Ready1.size(); i1++) {
				v = RAG.getVertex(Integer.parseInt(((String) Ready1
						.elementAt(i1))));
				if (vmin == null || checkLexicOrdering(vmin, v) > 0) {
					vmin = v;
					imin = i1;
				}
			}
			hvInfo vi = (hvInfo) vmin.obj;
			// Labels grow from 1, giving every processed vertex a distinct priority; the
			// children's priority field is reused as a counter of labelled parents until they are
			// labelled themselves.
			vi.priority = ++label;
			vi.col = 0;
			// Only sources go straight into Ready2; col is reset here and reused as a count of
			// placed parents.
			if (vmin.inDegree == 0)
			// Add Node Id (int) to vector
			{
				Ready2.addElement(Integer.toString(vmin.id));
			}
			Ready1.removeElementAt(imin);
			// Update root's children:
			for (Edge e = vmin.headOutEdges; e != null; e = e.nxtout) {
				v = e.target;
				vi = (hvInfo) v.obj;
				vi.priority++;
				// A child becomes ready for labelling only once all its parents are labelled,
				// counted through the reused priority field.
				if (vi.priority == v.inDegree)
				// Add element to vector as string
				{
					Ready1.addElement(Integer.toString(v.id));
				}
			}

		}
		/*****************************************************************************/
		// Create layering //
		int nv = 0;
		int nk = 0;
		int k = 0;
		while (Ready2.size() > 0) {
			// Pick the ready node with the lowest label whose ancestors all lie
			// on earlier levels
			int lmin = label + 1;
			int imin = 0;
			Vertex vmin = null;
			for (i = 0; i < Ready2.size(); i++) {
				v = RAG.getVertex(Integer.parseInt(((String) Ready2
						.elementAt(i))));
				hvInfo vi = (hvInfo) v.obj;
				int maxlev = getMaxLevAncestor(v);
				// A vertex qualifies only if every parent lies on a level strictly above k; among
				// those the lowest label wins.
				if ((vi.priority < lmin) && (maxlev < k)) {
					vmin = v;
					imin = i;
					lmin = vi.priority;
				}
			}
			// When no ready vertex qualifies, the current level is closed; k only grows, so the
			// loop ends once every reachable vertex is placed.
			if (lmin > label) {// No more nodes on current level. pass to next
				k++;
				nk = 0;
				continue; // while V²-ready>0
			}
			nk++;
			nv++;
			// At most W vertices go on one level; the W+1-th starts a new level as its first
			// member.
			if (nk > W) // Nodes at current level > W .. Pass to next level
			{
				k++;
				nk = 1;
			}
			hvInfo vi = (hvInfo) vmin.obj;
			vi.lev = k;
			Ready2.removeElementAt(imin);
			// Update root's children:
			for (Edge e = vmin.headOutEdges; e != null; e = e.nxtout) {
				v = e.target;
				vi = (hvInfo) v.obj;
				vi.col++;
				if (vi.col == v.inDegree)
				// Add element to vector as string
				{
					Ready2.addElement(Integer.toString(v.id));
				}
			}
		}
		this.nlevels = k + 1;
	}

	/**
	 * Lexicographic comparison of two nodes by the priorities of their
	 * ancestors
	 * 
	 * @param a
	 *            node to compare
	 * @param b
	 *            node to compare
	 * @return -1 if a comes before b, 1 otherwise
	 */
	private int checkLexicOrdering(Vertex a, Vertex b) {
		// First check Vertex indegree (not priority)
		if (a.inDegree == 0) return -1;
		if (b.inDegree == 0) return 1;
		int pa[] = new int[a.inDegree];
		int pb[] = new int[b.inDegree];
		int i = 0;
		int maxa = 0;
		for (Edge ea = a.headInEdges; ea != null; ea = ea.nxtin) {
			hvInfo vi = (hvInfo) ea.source.obj;
			pa[i++] = vi.priority;
			if (vi.priority > maxa) maxa = vi.priority;
		}
		i = 0;
		int maxb = 0;
		for (Edge eb = b.headInEdges; eb != null; eb = eb.nxtin) {
			hvInfo vi = (hvInfo) eb.source.obj;
			pb[i++] = vi.priority;
			if (vi.priority > maxb) maxb = vi.priority;
		}
		if (maxa < maxb) return -1;
		if (maxa > maxb) return 1;
		// If maxs are equal, get here and sort descending the 2 ancestor
		// priorities:
		pa = sortSmallArray(pa);
		pb = sortSmallArray(pb);
		int j = Math.min(a.inDegree, b.inDegree);
		// Index 0 is skipped because the largest labels were already found equal above.
		for (i = 1; i < j; i++) {
			if (pa[i] < pb[i]) return -1;
			if (pa[i] > pb[i]) return 1;
		}
		// When one list is a prefix of the other, the vertex with fewer parents comes first.
		if (j == a.inDegree) return -1;
		return 1;
	}

	/**
	 * Sorts in place in descending order and returns the same array.
	 */
	private int[] sortSmallArray(int[] a) {
		int n = a.length;
		for (int i = 0; i < n - 1; i++) {
			int imax = i;
			int amax = a[i];
			for (int j = i + 1; j < n; j++) {
				if (a[j] > amax) {
					amax = a[j];
					imax = j;
				}
			}
			if (imax != i) {
				int aux = a[i];
				a[i] = amax;
				a[imax] = aux;
			}
		}
		return a;
	}

	private void sortSmallArrays(int[][] a) {
		if (a != null) sortSmallArrays(a, a.length);
	}

	/**
	 * Sorts only the first n rows ascending by column 0, carrying column 1 along; rows past n are
	 * left untouched.
	 */
	private void sortSmallArrays(int[][] a, int n) {
		for (int i = 0; i < n - 1; i++) {
			int imin = i;
			int kmin = a[i][0];
			for (int j = i + 1; j < n; j++) {
				if (a[j][0] < kmin) {
					kmin = a[j][0];
					imin = j;
				}
			}
			if (imin != i) {
				int aux = a[i][0];
				a[i][0] = kmin;
				a[imin][0] = aux;
				aux = a[i][1];
				a[i][1] = a[imin][1];
				a[imin][1] = aux;
			}
		}
	}

	/********************************************************************************************
	 *
 	* Below are methods for the springs (force-directed) algorithm
 	*
	 *******************************************************************************************/

	/**
	 * Runs the spring-embedder algorithm
	 * 
	 * @param gc
	 *            the graph
	 * @param maxloops
	 *            maximum number of iterations
	 * @return a Rectangle with the size of the graphical area occupied by the
	 *         laid out nodes
	 */
	private java.awt.Rectangle springsMethod(Graph gc, int maxloops) {
		if ((gc == null) || (gc.headVertices == null))
		/* Also checks if empty graph */
		{
            return new Rectangle(0, 0, 0, 0);
        }
		Vertex v = gc.headVertices;
		double k1 = 5.0; // Spring force multiplier
		double k2 = 300.0; // Repulsive force multiplier
		double step = 00005.0;
		double kc = 00001.0; // Alignment force multiplier

		// Convergence tolerance grows with the size of the graph: 8 units of total movement per
		// node plus one.
		double tol = 1 + gc.nNodes * 8;
		hvInfo vi = (hvInfo) v.obj;
		// compute and init node-gravity parameters
		int visited = 0;
		for (; v != null; v = v.next) {
			vi = (hvInfo) v.obj;
			if ((v.inDegree + v.outDegree) == 0) {
				vi.x = 0;
				vi.y = 0;
			}

			vi.xc = vi.x + (vi.width / 2);
			vi.bctr = vi.y + (vi.height / 2);
			// Only chain-like vertices (at most one in and one out edge, not next to a branching
			// vertex) get the alignment force, and only after about 59% of the iterations.
			if ((v.inDegree <= 1) && (v.outDegree <= 1))
			{
				vi.canRoll = 1;
				if (v.inDegree == 1) {
					Vertex u = v.headInEdges.getSource();
					// sibling cluster!
					if ((u.inDegree + u.outDegree) > 2) vi.canRoll = 0;
				}
				if (v.outDegree == 1) {
					Vertex u = v.headOutEdges.getTarget();
					// sibling cluster!
					if ((u.inDegree + u.outDegree) > 2) vi.canRoll = 0;
				}
			} else {
				vi.canRoll = 0;
			}
			visited++;
		}
		boolean usekc = false;
		double fivetol = tol * 5;
		double changes = fivetol + 1;
		int minkcloops = (int) (maxloops / 1.7);
		int loops = 0;
		// run at least 5 times
		while ((loops < 5 || changes > tol) && (maxloops > (loops++)))
		{
            for (v = gc.headVertices; v != null; v = v.next) {
				vi = (hvInfo) v.obj;
				if ((v.inDegree + v.outDegree) == 0) continue;
				vi.fx = 0.0;
				vi.fy = 0.0;
				usekc = (vi.canRoll == 1)
						&& (loops > minkcloops);
				Edge e;
				/*
				 * Below loops to estimate spring forces if contiguous
				 */
				for (e = v.headInEdges; e != null; e = e.nxtin) {
					Vertex u = e.source;
					hvInfo ui = (hvInfo) u.obj;
					updateFSpring(vi, ui, k1, kc, usekc);
				}
				for (e = v.headOutEdges; e != null; e = e.nxtout) {
					Vertex u = e.target;
					hvInfo ui = (hvInfo) u.obj;
					updateFSpring(vi, ui, k1, kc, usekc);
				}
				for (Vertex u = gc.headVertices; u != null; u = u.next) {
					hvInfo ui = (hvInfo) u.obj;
					if ((u == v) || ((u.inDegree + u.outDegree) <= 0)) continue;
					Distances D = getDist(vi, ui);
					updateFRepulsion(vi, ui, k2, D);
				}
			}
			double denom = 5 * Math.sqrt(loops);
			changes = 0;
			for (v = gc.headVertices; v != null; v = v.next) {
				if ((v.inDegree + v.outDegree) <= 0) continue;
				vi = (hvInfo) v.obj;
				double norm = Math.sqrt(vi.fx * vi.fx + vi.fy * vi.fy);
				// Forces are capped at length 8 per iteration to keep the movement stable.
				if (norm > 8.0) {
					vi.fx = vi.fx * 8.0 / norm;
					vi.fy = vi.fy * 8.0 / norm;
				}
				changes += (Math.abs(vi.fx) + Math.abs(vi.fy));
				vi.xc += vi.fx;
				vi.bctr += vi.fy;
			}
		}
		if (verbose) msg("FDirected finished, nNodes=" + gc.nNodes + " chg="
				+ changes + " after " + loops + " loops");
		// compute bounds of the connected nodes
		v = gc.headVertices;
		// Bounds start from the first vertex even when it is isolated, so an isolated first node's
		// centre can widen the box.
		vi = (hvInfo) v.obj;
		int minX = (int) (vi.xc - vi.width / 2);
		int maxX = (int) (vi.xc + vi.width / 2);
		int minY = (int) (vi.bctr - vi.height / 2);
		int maxY = (int) (vi.bctr + vi.height / 2);
		for (; v != null; v = v.next) {
			vi = (hvInfo) v.obj;
			if ((v.inDegree + v.outDegree) > 0) {
				vi.x = (int) (vi.xc - vi.width / 2);
				vi.y = (int) (vi.bctr - vi.height / 2);
				if (vi.x < minX) minX = vi.x;
				if ((vi.x + vi.width) > maxX) maxX = vi.x + vi.width;
				if (vi.y < minY) minY = vi.y;
				if ((vi.y + vi.height) > maxY) maxY = vi.y + vi.height;
			}
		}
		// finalize positions of nodes
		int isoY = (maxY - minY) + gapY;
		int isoX = 0;
		int maxH = 0;
		int maxW = 0;
		// SECOND LOOP INITIALIZES NODES w/ correct x,y POSITIONS (i.e. left
		// upper + w,h
		for (v = gc.headVertices; v != null; v = v.next) {
			vi = (hvInfo) v.obj;
			if ((v.inDegree + v.outDegree) > 0) {
				vi.x -= minX;
				vi.y -= minY;
				for (Edge e = v.headOutEdges; e != null;) {
					GraphEdge eobj = (GraphEdge) e.edgeObj;
					if (eobj == null) {
						msg("Springs updating edges: Skipping null edgeObj in original graph");
						e = e.nxtout;
						continue;
					}

					Vertex u = e.target;
					hvInfo ui = (hvInfo) u.obj;
					eobj.setEdgeType(EDGES_LINES);
					eobj.clearTrajectoryPoints();
					e = e.nxtout;
				}
			} else {
				// ISOLATED NODE
				vi.x = isoX;
				vi.y = isoY;
				isoX += vi.width + gapX;
				if (vi.height > maxH) maxH = vi.height;
				if (isoX > maxW) maxW = isoX;
				if (isoX > MAX_WIDTH_FOR_ISOLATED) {
					isoY += (maxH + gapY);
					isoX = 0;
					maxH = 0;
				}
			}
		}
		return new Rectangle(0, 0, Math.max(maxX - minX, maxW), isoY + maxH);
	}

	/**
	 * updates Spring force... only referenced within {@link #springsMethod}
	 */
	private static void updateFSpring(hvInfo vi, hvInfo ui, double k1,
			double kc, boolean usekc) {
		Distances D = getDist(vi, ui);
		double k = k1 * (LUV - D.d) / D.d;
		// The test is true only for NaN, which arises when D.d is zero.
		if (!((k > 0) || (k < 0)) && !(Math.abs(k) < QZERO))
		// k is NaN: fall back to a unit spring force
		{
            k = ((LUV < D.d) ? -1 : 1) * k1;
        }
		vi.fy += (k) * D.dy;
		vi.fx += (k) * D.dx;
		if (usekc)
		{
            vi.fx += kc * (ui.xc - vi.xc);
        }

	}

	/**
	 * called by {@link #springsMethod}
	 */
	private static void updateFRepulsion(hvInfo vi, hvInfo ui, double k2,
			Distances D) {
		double k = 0.0;
		// Repulsion falls off as d to the power 1.85 and is capped at k2 once nodes are closer
		// than QZERO.
		k = ((D.d < QZERO) ? k2 : (k2 / Math.exp(1.85 * Math.log(D.d))));
		vi.fx += k * D.dx;
		vi.fy += k * D.dy;

	}

	/*********************************************************************************************
	 * Below class Distances holds the gap between two nodes. Other methods are
	 * static methods serving the spring algorithm.
	 ********************************************************************************************/

	public static class Distances {
		// Deltas along x- and y- axes:
		double dx, dy, // and norm:
		d;

		Distances(double vdx, double vdy, double vd) {
			dx = vdx;
			dy = vdy;
			d = vd;
		}
	}

	// End Distances class

	private static Distances getDist(hvInfo vi, hvInfo ui) {
		double dx = vi.xc - ui.xc;
		double dy = vi.bctr - ui.bctr;
		// Distances are measured between node borders; overlapping or touching nodes get ±QZERO so
		// the sign of the direction is kept and divisions stay finite.
		if (dx >= 0) {
			dx -= (ui.width + vi.width) / 2;
			// while nodes touch, distance is computed as QZERO
			if (dx <= 0) dx = QZERO;
		} else {
			dx += (ui.width + vi.width) / 2;
			// while nodes touch, distance is computed as QZERO
			if (dx >= 0) dx = -QZERO;
		}
		if (dy >= 0) {
			dy -= (ui.height + vi.height) / 2;
			if (dy <= 0) dy = QZERO;
		} else {
			dy += (ui.height + vi.height) / 2;
			if (dy >= 0) dy = -QZERO;
		}
		return new Distances(dx, dy, Math.sqrt(dx * dx + dy * dy));
	}

	/*****************************************************************************************
	 *
 	* End Methods for Springs algorithm...
 	*
 	*****************************************************************************************/

	/*****************************************************************************************
	 * Below are methods used by the layering adjustments to evaluate how far a
	 * node can be pushed/pulled down.
	 *******************************************************************************************/

	/*****************************************************************************************
	 * computes (once, memoized through priority == -5) how many levels the node
	 * can move down without passing any of its descendants
	 *******************************************************************************************/
	private int howMuchCanRollDown(Vertex v) {
		hvInfo vi = (hvInfo) v.obj;
		// priority -5 marks a vertex whose canRoll is already computed in this pass, so each
		// vertex is evaluated once even when reached from several parents.
		if (vi.priority == -5) return vi.canRoll;
		if (selOnTop && (v.flags & Vertex.SELECTED_VERTEX) != 0)
		// flag 4 => selected vertex, kept in place
		{
			vi.canRoll = 0;
		} else if (v.outDegree == 0) {
			// A sink may drop to the last level: nlevels - lev - 1 levels.
			vi.canRoll = nlevels - vi.lev - 1;
		} else {
			int pRoll = nlevels;
			for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
				Vertex ch = e.target;
				hvInfo chi = (hvInfo) ch.obj;
				int childsRoll = howMuchCanRollDown(ch);
				// The child can drop childsRoll levels, and the gap between them allows lev
				// differences beyond 1; the parent can go no further than the smallest such sum.
				int gap = childsRoll + chi.lev - vi.lev - 1;
				if (gap < pRoll) pRoll = gap;
			}
			vi.canRoll = pRoll;
		}
		vi.priority = -5;
		return vi.canRoll;
	}

	// Works on how much children can get pushed down
	private void updateChildren(Vertex p) {
		hvInfo pi = (hvInfo) p.obj;
		for (Edge e = p.headOutEdges; e != null; e = e.nxtout) {
			Vertex ch = e.target;
			hvInfo chi = (hvInfo) ch.obj;
			if (chi.canRoll == 0) continue;
			// Only children on the very next level are pushed, since a further child leaves room
			// between them.
			if (chi.lev == pi.lev + 1) {
				chi.pushed = Math.max((Math.max(chi.pushed, pi.pulled - 1)),
						pi.pushed);
				if ((chi.pulled - 1 + chi.pushed) <= 0) continue;
				updateChildren(ch);
			}
		}
	}

	private void updateParents(Vertex ch) {
		for (Edge e = ch.headInEdges; e != null; e = e.nxtin) {
			Vertex p = e.source;
			hvInfo pi = (hvInfo) p.obj;
			if (pi.canRoll == 0) continue;
			int prevpull = pi.pulled;
			// A parent is pulled toward its deepest child, limited by how far it may roll.
			pi.pulled = Math.min(pi.canRoll, getMaxLevDescendant(p) - pi.lev
					- 1);
			if (pi.pulled != prevpull) updateChildren(p);
		}
	}

	/******************************************************************************************
	 ************************** LAYERING ADJUSTMENTS BEFORE CROSSING REDUCTION ****************
	 ******************************************************************************************/

	private void preXRedLayeringAdjustments(Graph ag) {
		Vector Set = new Vector();
		Vertex v;
		for (v = ag.headVertices; v != null; v = v.next) {
			if ((v.inDegree + v.outDegree) <= 0) continue;
			hvInfo vi = (hvInfo) v.obj;
			// Estimate how much can roll down ONLY once, on first visit
			howMuchCanRollDown(v);
			vi.pulled = (v.outDegree == 0) ? 0 : Math.min(vi.canRoll,
					getMaxLevDescendant(v) - vi.lev - 1);
			Set.addElement(v);
			if (vi.pulled > 0) updateChildren(v);
		}
		Enumeration E = Set.elements();
		while (E.hasMoreElements()) {
			v = (Vertex) E.nextElement();
			updateParents(v);
		}
		int moves = 1;
		int loop = 0;
		while (moves > 0) {
			moves = 0;
			E = Set.elements();
			// i advances only when the current vertex is kept
			for (int i = 0; i < Set.size();)
			{
				v = (Vertex) Set.elementAt(i);
				hvInfo vi = (hvInfo) v.obj;
				if (vi.canRoll == 0) {
					Set.removeElementAt(i);
					continue;
				}
				int mld = getMinLevDescendant(v);
				// A move never exceeds the room above the nearest child, so edges always keep
				// pointing to a lower level.
				int move = Math.min(Math.max(vi.pulled, vi.pushed), mld - vi.lev
						- 1);
				if (move > 0) {
					moves++;
					vi.lev += move;
					vi.canRoll -= move;
					vi.pulled = Math.max(0, vi.pulled - move);
					vi.pushed = Math.max(0, vi.pushed - move);
					updateChildren(v);
					updateParents(v);
				}
				i++;
			}
			loop++;
		}
		for (v = ag.headVertices; v != null; v = v.next) {
			// Vertices with flag 1 are recentred between their parents and children: nearer the
			// side with more edges, or at the rounded midpoint when degrees are equal.
			if ((v.flags & Vertex.LINKING_VERTEX) == 0) continue;
			hvInfo vi = (hvInfo) v.obj;
			int prlev = vi.lev;
			int ub = (v.inDegree == 0) ? prlev : (getMaxLevAncestor(v) + 1);
			int lb = (v.outDegree == 0) ? prlev : (getMinLevDescendant(v) - 1);
			if (v.inDegree > v.outDegree) vi.lev = ub;
			else if (v.inDegree < v.outDegree) vi.lev = lb;
			else vi.lev = (ub + lb + 1) / 2;
		}
	}

	/**
	 * Expands levels holding large groups of sibling leaves, so that the
	 * siblings of one parent are spread over several levels.
	 */
	private void postXRedLayeringAdjustments(Graph ag) {
		if ((nlevels < 1)) return; // no levels to expand
		int expansions[] = new int[nlevels];
		Hashtable toRelocate = new Hashtable();
		int nexp = 0;
		for (Vertex v = ag.headVertices; v != null; v = v.next) {
			hvInfo vinf = (hvInfo) v.getObject();
			int countOthP = 0;
			int countGrCh = 0;
			int nxtlev = vinf.lev + 1;
			int count = 0;
			int cwidth = 0;
			Edge e;
			for (e = v.headOutEdges; e != null; e = e.nxtout) {
				hvInfo winf = (hvInfo) e.target.getObject();
				if (winf.lev != nxtlev) continue;
				cwidth += winf.width;
				count++;
				if (e.target.inDegree > 1) countOthP++;
				if (e.target.outDegree > 0) countGrCh++;
			}
			// Expansion only applies when at most half the children share other parents and none
			// have children of their own.
			boolean okCase = ((countOthP < count / 2) && (countGrCh == 0));
			if (okCase && alp._levelExpansionEnabled
					&& (count > MAX_SAME_LEVEL_SIBLINGS
					|| (count > 1 && (cwidth > MAX_WIDTH_FOR_SIBLINGS))))
			{
				if (verbose) msg("Node [" + vinf.name.trim() + "] has " + count
						+ " children at same level taking width=" + cwidth);
				int half = (count / 2);
				int offset = 0;
				int nedge = 0;
				int maxOffset = 0;
				Vector lev = (Vector) ProperH.H.elementAt(nxtlev);
				for (int i = 0; i < lev.size(); i++) {
					Vertex w = (Vertex) lev.elementAt(i);
					for (e = w.headInEdges; e != null; e = e.nxtin) {
						if (e.source != v) continue;
						nedge++;
						if (offset > 0)
						// move node w down by offset levels
						{
							String so = (String) toRelocate.get("" + e.target.id);
							// A child reached through several parents keeps the largest offset
							// requested.
							if (so == null
									|| Integer.parseInt(so) < (offset)) toRelocate
									.put("" + e.target.id, ""
											+ (offset));
						}
						// Offsets rise by one for the first half of the children and fall for the
						// second, forming a step pattern so that siblings spread over several
						// levels; the value before each increment is the move recorded for that
						// child.
						offset += ((nedge < half) ? 1 : ((nedge > half) ? -1
								: (nedge != half || count % 2 != 0 || count <= 2) ? 1
										: 0));
						if (offset > maxOffset) maxOffset = offset;
					}
				}
				expansions[nxtlev] = Math.max(expansions[nxtlev], maxOffset);
				if (verbose) msg("Level " + nxtlev + " will be expanded by "
						+ expansions[nxtlev]);
				nexp++;
			}
		}
		if (nexp > 0) {
			ProperH = new Hierarchy(ProperH, expansions, toRelocate);
			this.nlevels = ProperH.nlevels;
		}
	}

	/*****************************************************************************************
	 *
 	* Methods for Proper Hierarchy creation and Edge Restoration following edge
 	* Reduction (all called by this class constructor): makeProperHierarchy
 	* edgeRestoration generateDummyId
 	*
	 ****************************************************************************************/
	/*****************************************************************************************
	 ********************************* METHOD NAME: MAKEPROPERHIERARCHY *********************************
	 *****************************************************************************************/

	private void makeProperHierarchy(Graph ag) {
		totDummyV = 0;
		int vl1 = 0;
		Vertex w, v;
		Edge e;
		for (v = ag.headVertices; v != null; v = v.next) {
			hvInfo vi = (hvInfo) v.obj;
			vl1 = vi.lev + 1;
			for (e = v.headOutEdges; e != null; e = e.nxtout) {
				w = e.target;
				hvInfo wi = (hvInfo) w.obj;
				int wl = wi.lev;
				// Edges between adjacent levels are kept; longer ones get a dummy vertex on the
				// next level, and the loop over the source's out-edges later reaches the new edge
				// to continue the chain down to w.
				if (wl <= vl1)
				// edge spans adjacent levels
				{
					continue;
				}
				int dummyId = generateDummyId(ag);
				hvInfo vinf = new hvInfo(vl1, 0);
				vinf.width = 1;
				vinf.height = 1;
				// flag 2 marks dummy vertices
				ag.addVertex(dummyId, vinf, Vertex.DUMMY_VERTEX);
				ag.removeEdge(v.id, w.id);
				ag.addEdge(v.id, dummyId, null);
				ag.addEdge(dummyId, w.id, null);
				totDummyV++;
			}
		}
		ProperH = new Hierarchy(ag, nlevels, floatingNodes1stLevel);
	}

	/*****************************************************************************************
	 ******************************* METHOD NAME: GENERATEDUMMYID *******************************
	 *****************************************************************************************/

	protected static int generateDummyId(Graph g) {
		// Tries at most nNodes + 1 candidates; since the graph has nNodes vertices one of them
		// must be free. The fallback return is not checked against the graph.
		for (int tries = 0; tries <= g.nNodes; tries++) {
			int aux = nextDummyId--;
			Vertex v = g.getVertex(aux);
			if (v == null) return aux;
		}
		return nextDummyId;
	}

	/*****************************************************************************************
	 ********************************** METHOD NAME: EDGERESTORATION **********************************
	 *****************************************************************************************/

	// g: original graph, ag: acyclic graph with dummy vertices
	private void edgeRestoration(Graph g, Graph ag) {
		Vertex v, w;
		for (v = ag.headVertices; v != null; v = v.next) {
			if ((v.flags & Vertex.DUMMY_VERTEX) != 0) continue;
			for (Edge e = v.headOutEdges; e != null; e = e.nxtout) {
				w = e.target;
				hvInfo winf = (hvInfo) w.obj;
				if ((w.flags & Vertex.DUMMY_VERTEX) != 0) {
					Edge f;
					// Follows the chain of dummy vertices until the first non-dummy target; the id
					// of that real endpoint is stored in the first dummy's priority so the
					// trajectory builder can find which dummy chain belongs to which original
					// edge.
					for (f = w.headOutEdges; (f.target.flags & Vertex.DUMMY_VERTEX) != 0;) {
						f = f.target.headOutEdges;
					}
					// A later non-dummy edge into the same first dummy would overwrite this, but
					// makeProperHierarchy creates a fresh dummy per long edge, so each first dummy
					// has a single real endpoint.
					winf.priority = f.target.id;
				} else winf.priority = -1; // -1: target is not a dummy vertex
			}
		}
		// upper bound on the number of points of a path
		int maxp = ((nlevels + 1) * 2) + 2;
		// Shared scratch buffers reused for every edge; nothing from a previous edge is read
		// because np restarts at 1.
		int ax[] = new int[4 * maxp];
		int ay[] = new int[4 * maxp];
		int lh[] = new int[maxp];
		int auxx[] = new int[maxp];
		int auxy[] = new int[maxp];
		// dummy vertices of an upward edge, collected in reverse order
		v = g.headVertices;
		hvInfo vinfi, agvinf, agwinf;
		hvInfo revSeq[] = new hvInfo[nlevels + 1];
		Vertex agv, agw;
		for (; v != null; v = v.next) {
			Edge e = v.headOutEdges;
			while (e != null) {
				GraphEdge eobj = (GraphEdge) e.edgeObj;
				if (eobj == null) {
					msg("edgeRestoration: Skipping null edgeObj in original graph");
					e = e.nxtout;
					continue;
				}
				w = e.target;
				agv = ag.getVertex(v.id);
				agw = ag.getVertex(w.id);
				agvinf = (hvInfo) agv.obj;
				agwinf = (hvInfo) agw.obj;
				int np = 0;
				eobj.clearTrajectoryPoints();
				eobj.setEdgeType(edges);

				// first pass of trajectory points generation
				int vx = (int) agvinf.xc;
				int vy = agvinf.y + agvinf.height / 2;
				int wx = (int) agwinf.xc;
				int wy = agwinf.y + agwinf.height / 2;
				lh[0] = ProperH.levelHeight[agvinf.lev];
				ax[0] = vx;
				ay[0] = vy;
				np = 1;
				/*
				 * edge goes down the hierarchy
				 */
				if (agvinf.lev < agwinf.lev)
				/* Create dense bends at termini */{
					switch (edges) {
						case EDGES_POLYLINES:
						case EDGES_SPLINES:
							ax[np] = vx;
							ay[np] = vy + 1 + lh[0] / 2;
							lh[np] = lh[0];
							np++;
							break;
						default:
							break;
					}
					Edge f;
					for (f = agv.headOutEdges; f != null; f = f.nxtout) {
						// Locates the out-edge of the source whose dummy chain ends at w, using
						// the endpoint id stored in priority during the first pass; if none
						// matches, f is null and no intermediate points are added.
						if (((hvInfo) f.target.obj).priority == w.id) break;
					}
					while (f != null && f.target.id != w.id) {
						hvInfo dummyInf = (hvInfo) f.target.obj;
						lh[np] = ProperH.levelHeight[dummyInf.lev];
						int x = (int) dummyInf.xc;
						int y0 = ProperH.levelY[dummyInf.lev];
						int y1 = y0 + lh[np];
						if (edges == EDGES_POLYLINES) {
							ax[np] = x;
							ay[np++] = y0;
							lh[np] = lh[np - 1];
							ax[np] = x;
							ay[np++] = y1;
						} else {
							ax[np] = x;
							ay[np++] = dummyInf.y;
						}
						f = f.target.headOutEdges;
					}
				} else if (agvinf.lev > agwinf.lev + 1)
				{
					// Reversed edges were stored from w downward, so the dummy chain is walked
					// from w and collected into revSeq, then emitted in reverse to run from v to
					// w.
					Edge f = agw.headOutEdges;
					int i = -1;
					for (; f != null; f = f.nxtout) {
						if (((hvInfo) f.target.obj).priority == v.id) break;
					}
					while (f != null && f.target.id != v.id) {
						i++;
						revSeq[i] = (hvInfo) f.target.obj;
						f = f.target.headOutEdges;
					}
					for (; i >= 0; i--) {
						vinfi = revSeq[i];
						lh[np] = ProperH.levelHeight[vinfi.lev];
						int y0 = ProperH.levelY[vinfi.lev];
						int y1 = y0 + lh[np];
						int x = (int) vinfi.xc;
						if (edges == EDGES_POLYLINES) {
							ax[np] = x;
							ay[np++] = y1;
							lh[np] = lh[np - 1];
							ax[np] = x;
							ay[np++] = y0;
						} else {
							ax[np] = x;
							ay[np++] = vinfi.y;
						}
					}
				} else {
					// Regular edge
					int ribbonH = gapY;
					lh[np] = ribbonH;
					ax[np] = vx;
					ay[np++] = (vy + wy) / 2;
				}
				lh[np] = ProperH.levelHeight[agwinf.lev];
				ax[np] = wx;
				ay[np++] = wy;
				// Add trajectory points as stored along the previous vector
				if (edges == EDGES_BEZIERS) {
					// Bezier edges get only two control points placed 2 pixels either side of the
					// vertical midpoint between the source level's bottom and the target level's
					// top; direction decides which end each control point is aligned with.
					int midy = (ProperH.levelY[agvinf.lev]
							+ ProperH.levelHeight[agvinf.lev] + ProperH.levelY[agwinf.lev]) / 2;
					if (agvinf.lev < agwinf.lev) {
						eobj.addTrajectoryPoint(vx, midy - 2);
						eobj.addTrajectoryPoint(wx, midy + 2);
					} else {
						eobj.addTrajectoryPoint(wx, midy - 2);
						eobj.addTrajectoryPoint(vx, midy + 2);
					}
				} else if ((edges == EDGES_SPLINES)) {
					int loops = 1;
					for (loops = 1; loops <= 2; loops++) {
						for (int i = 1; i < np - 1; i++) {
							// Two relaxation passes move each interior point 20% of the way toward
							// the midpoint of its neighbours. Example: neighbours at x=0 and x=20
							// with a point at x=0 give a shift of round((10 - 0) * 0.2) = 2.
							ax[i] += (int) Math.round((((ax[i - 1] + ax[i + 1]) / 2.0) - ax[i]) * 0.2);
							ay[i] += (int) Math.round((((ay[i - 1] + ay[i + 1]) / 2.0) - ay[i]) * 0.2);
						}
					}
				} else if ((edges == EDGES_POLYLINES))
				// SMOOTHEN OUT SHARP EDGES
				{
					auxx[0] = ax[0];
					auxy[0] = ay[0];
					int newnp = 1;
					int elim = 0;
					int last = np - 1;
					// Keeps only interior points where the path changes x by more than 2 pixels on
					// either side, dropping points of vertical runs so bends are rounded only
					// where the edge actually turns.
					for (int i = 1; i < last; i++) {
						if ((Math.abs(ax[i - 1] - ax[i]) > 2)
								|| (Math.abs(ax[i] - ax[i + 1]) > 2)) {
							lh[newnp] = lh[i];
							auxx[newnp] = ax[i];
							auxy[newnp++] = ay[i];
						}
					}
					lh[newnp] = lh[last];
					auxx[newnp] = ax[last];
					auxy[newnp] = ay[last];
					for (int i = 0; i <= newnp; i++) {
						ax[i] = auxx[i];
						ay[i] = auxy[i];
					}
					np = newnp + 1;
					// np is reset to index the rebuilt arrays from the start; the previous value
					// only marks how many filtered points were copied back into ax and ay.
					np = 0;
					float t = 0;
					for (int i = 1; i < newnp; i++) {
						int xmid = auxx[i];
						int ymid = auxy[i];
						float dx = ax[np] - xmid;
						float dy = ay[np] - ymid;
						float dist = (float) Math.sqrt(dx * dx + dy * dy);
						// bend radius from the level height, between 5 and 10
						float locrad = Math.min(10, Math.max((float) 5, 1.0f * lh[i] / 2.1f));
						float frac = locrad / dist;
						float xbeg = xmid + frac * dx;
						float ybeg = ymid + frac * dy;
						dx = xbeg - xmid;
						dy = ybeg - ymid;
						dx = auxx[i + 1] - xmid;
						dy = auxy[i + 1] - ymid;
						dist = (float) Math.sqrt(dx * dx + dy * dy);
						frac = locrad / dist;
						float xend = xmid + frac * dx;
						float yend = ymid + frac * dy;
						dx = xend - xmid;
						dy = yend - ymid;
						// cubic Bezier points rounding the bend at (xmid, ymid)
						t = 0;
						for (int j = 0; j < NPOINTS; j++) {
							float t2 = t * t;
							float t3 = t2 * t;
							float ct = 1 - t;
							float ct2 = ct * ct;
							float ct3 = ct2 * ct;
							// Both inner control points are placed at the bend, so the curve runs
							// from xbeg to xend pulled toward (xmid, ymid); t steps 0, 1/3, 2/3, 1
							// for NPOINTS = 4.
							float cf = 3 * (t * ct2 + t2 * ct);
							np++;
							ax[np] = Math.round(xbeg * ct3 + cf * xmid + xend * t3);
							ay[np] = Math.round(ybeg * ct3 + cf * ymid + yend * t3);
							t += DELTA;
						}
					}
					np++;
					ax[np] = auxx[newnp];
					ay[np++] = auxy[newnp];
				}
				for (int i = 1; i < np - 1; i++)
				{
					// Consecutive duplicate points are skipped; the first and last points are the
					// node centres and are never added as trajectory points.
					if (ax[i] == ax[i - 1] && ay[i] == ay[i - 1]) continue;
					try {
						eobj.addTrajectoryPoint(ax[i], ay[i]);
					} catch (Exception e1) {
					}
				}
				if (edges == EDGES_POLYLINES) {
					int n = eobj.getNumTrajectoryPoints();
					// A polyline edge with no surviving interior points still gets one midpoint,
					// so its trajectory is never empty.
					if (n == 0) {
						int npx = (vx + wx) / 2;
						int npy = (vy + wy) / 2;
						eobj.addTrajectoryPoint(npx, npy);
					}
				}
				e = e.nxtout;
			}
		}
	}

	/*****************************************************************************************
	 **************************** METHOD NAME: REPOSITION ISOLATED NODES *****************************
	 *****************************************************************************************/
	private void relocateIsolatedNodes(CompFinder cf, int[][] sortedComps) {
		if (verbose) msg("Relocating " + nIsoNodes + " isolated nodes");
		if (nIsoNodes > 0) {
			if (verbose) msg("Relocating " + nIsoNodes
					+ " Isolated components");
		}
		int nc = cf.getNumComponents();
		int maxH = 0;
		int maxW = 0;
		int shiftX = gapX;
		// Isolated nodes start one gapY below the components when there are any non-singletons.
		int shiftY = globalBounds.height
				+ (nc > nIsoNodes ? gapY : 0);
		for (int i = 0; i < nIsoNodes; i++) {
			Graph gc = cf.getComponent(sortedComps[nc - i][1]);
			Vertex v = gc.getFirstVertex();
			hvInfo vi = (hvInfo) v.obj;
			vi.x = shiftX;
			vi.y = shiftY;
			if ((vi.obj != null) && vi.obj instanceof GraphNode) {
				GraphNode gn = (GraphNode) vi.obj;
				gn.setX(vi.x);
				gn.setY(vi.y);
			}
			if (verbose) msg("Isolated node relocated to (" + vi.x + "," + vi.y
					+ ")  node w,h == " + vi.width + "," + vi.height);
			if (vi.height > maxH) maxH = vi.height;
			shiftX += vi.width + gapX;
			if (shiftX > maxW) maxW = shiftX;
			if (shiftX > MAX_WIDTH_FOR_ISOLATED) {
				shiftY += maxH + gapY;
				shiftX = gapX;
				maxH = 0;
			}
		}
		globalBounds.height = shiftY + maxH + gapY;
		globalBounds.width = Math.max(globalBounds.width, maxW);
		if (verbose) msg("Global bounds: " + globalBounds);
	}

	/*****************************************************************************************
	 ********************************* CLASS UTILITY METHODS *********************************
	 *****************************************************************************************/
	public static void printArrays(String m, int ax[], int ay[], int n) {
		msg(m);
		for (int i = 0; i < n; i++) {
			msg(ax[i] + (ay != null ? ", " + ay[i] : ""));
		}
	}

	/**
	 * setVerbose - set whether algorithm boolean in verb. mode
	 * 
	 * @param b
	 *            mode of operation
	 */
	public static void setVerbose(boolean b) {
		AutoLayout.verbose = b;
	}

	public static boolean getVerbose() {
		return AutoLayout.verbose;
	}

	public int getMinX() {
		return globalBounds.x;
	}

	public int getMinY() {
		return globalBounds.y;
	}

	public int getMaxX() {
		return globalBounds.width;
	}

	public int getMaxY() {
		return globalBounds.height;
	}

	public static int getGapX() {
		return gapX;
	}

	public static int getGapY() {
		return gapY;
	}

	public static int getEdgesType() {
		return edges;
	}

	public static boolean getSelOnTop() {
		return selOnTop;
	}

	public static int getMaxNxLev() {
		return maxNxLev;
	}

	public static int getLayering() {
		return layering;
	}

	public static int getMethod() {
		return method;
	}

	protected static void msg(String m) {
		if (AutoLayout.verbose) System.out.println("  ALayout: " + m);
	}

}

/*****************************************************************************************
 ****************************** END CLASS AUTOLAYOUT *************************************
 *****************************************************************************************/

package edu.cyverix.ds.graph;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * This class represents a layered arrangement of a directed graph header. The
 * data structure consist of a vector of levels, where each level is a vector
 * holding graph vertices.
 * </p>
 * <p>
 * This class implements the Sugiyama algorithm for minimizing edge crossings,
 * followed by a priority based assignment of X coordinates.
 * </p>
 */
public class Hierarchy
{
	// Constants used to specify reduction mode
	/** Reduction mode is "SPLIT" */
	public final static int METHOD_SPLIT = 1;
	/** Reduction mode is "MEDIAN Rule" */
	public final static int METHOD_MEDIAN = 2;
	/** Reduction mode is "BARYCENTER" */
	public final static int METHOD_BARYCENTER = 3;
	/** Reduction mode is the priority based placement (step 3) */
	public final static int METHOD_PRSTEP3 = 4;

	/** Minimum horizontal gap between any two nodes */
	public static int MIN_GAPX = 25;
	/** Minimum vertical gap between levels */
	public static int MIN_GAPY = 25;

	/*
	 * Maximum priority for nodes to order themselves against each other when
	 * they compete for lateral placement in the level
	 */
	private static int MAX_PRIORITY;

	private final static int SWEEPING_UP = -1;
	private final static int SWEEPING_BOTH = 0;
	private final static int SWEEPING_DOWN = +1;

	// result of the constructor:

	Graph G; // The graph
	Vector H; // This will include the levels along with vertices and dummy nodes
	int nlevels; // Number of levels (or layers) in the hierarchy
	int maxLevWidth;
	int minX; // Leftmost column of vertices in the hierarchy
	int maxX; // Rightmost used column
	int maxY;

	/* Height (in pixels) of each level */
	int[] levelHeight;

	/* Vertical coordinate of each level */
	int[] levelY;

	// temporary data structures to hold crossing number info:
	int[][] CD; // holds the DOWN crossing numbers
	int[][] CU; // holds the UP crossing numbers

	// temp data structure to hold the MEDIAN number:
	int[] MED;

	// temp data structure used to hold the MEDIAN X coordinate:
	int[] MEDx;

	/**
	 * Array to store the best achieved order of all elements, so it can be
	 * retrieved at the end
	 */
	Vertex[] bestOrder;

	/*
	 * Holds the number of crossing in the original graph, before the ordering
	 * reduction
	 */
	int initialCrossings;

	/*
	 * Holds the number of crossing in the graph after the ordering reduction
	 */
	int reducedCrossings;

	/*
	 * This is an int that holds the first level with vertices that do not qualify
	 * as floating. Used for differentiate floating levels from non floating ones
	 * (for example, for knowing which levels have to be re-ordered and which ones
	 * don't)
	 */
	int floating1stLevel;

	/**
	 * The hierarchy constructor. Divide graph into levels, assigning each by its
	 * level field of vertices and compute height of each level, compute the
	 * initial vertical offsets.
	 * 
	 * @param g
	 *          the source graph.
	 * @param vNLevels
	 *          number of levels (computed before by the calling method).
	 * @param vFloatingNodes1stLevel
	 *          first level with non-floating vertices.
	 */
	public Hierarchy(Graph g, int vNLevels, int vFloatingNodes1stLevel)
	{
		G = g;
		nlevels = vNLevels;
		floating1stLevel = vFloatingNodes1stLevel;
		H = new Vector(nlevels);
		levelHeight = new int[nlevels];
		levelY = new int[nlevels];

		// Create the Hierarchy adding empty levels
		for (int i = 0; i < nlevels; i++)
		{
			H.addElement(new Vector());
			levelHeight[i] = MIN_GAPY; // Initializing the height of each level
		}

		// Adding vertices to the level vectors
		hvInfo vi;

		maxLevWidth = 0; // width of the widest level in the hierarchy.

		Vertex v;
		for (v = g.headVertices; v != null; v = v.next)
		{
			vi = (hvInfo) v.obj;
			Vector HL = (Vector) H.elementAt(vi.lev);
			// col is the vertex's index within its level vector. The crossing matrices and MED are
			// indexed by it, so it must be kept in sync after every reorder.
			vi.col = HL.size(); // preliminary x position
			HL.addElement(v);

			if (HL.size() > maxLevWidth)
				maxLevWidth = HL.size();

			int vh = vi.height;
			if (levelHeight[vi.lev] < vh)
			{
				// Find the Highest node in this level
				levelHeight[vi.lev] = vh;
			}
		}

		// Calculate the Maximum Priority of a node in a given level.
		// = maximum possible degree (either in or out) within the
		// bi-partite subgraph making the current level and another level.
		MAX_PRIORITY = 1 + maxLevWidth * 2;
		int y = 0; // current vertical offset in graphic
		for (int l = 0; l < nlevels; l++)
		{
			levelY[l] = y;
			int yc = y + (levelHeight[l] / 2); // vertical level line

			// Figure out offsets for each element of Hierarchy...
			// and ...set y around yc:
			Vector HL = (Vector) H.elementAt(l);
			int nv = HL.size();
			for (int i = 0; i < nv; i++)
			{
				v = (Vertex) HL.elementAt(i);
				vi = (hvInfo) v.obj;
				vi.setY(yc - (vi.height / 2));
			}

			y += levelHeight[l] + MIN_GAPY;
		}

		// The final gap is removed so that maxY is the bottom of the last level; an empty
		// hierarchy gives 0.
		maxY = y == 0 ? 0 : y - MIN_GAPY;
	}

	/** 
	 * Constructor used only in case of having to expand a Hierarchy.
	 *  
	 * This constructor takes as a parameter values about how the hierarchy must be
	 * expanded (how much space does each level needs) and returns a copy of the
	 * original hierarchy with the new adjusted space. 
	 * 
	 * @param sourceh the original Hierarchy; X coordinates are not calculated here.
	 *@param expansions an array containing, for every level, the number of times
	 *each level must be added. <br>Zero means no expansion.
	 *@param toRelocate a Hashtable with entries <b> nodeID-levelOriginalShouldGo </b><br>
	 *This entries are built when nodes (coloured nodes) are relocated by other rules. <br>
	 *Example: If the colour of node with ID = 6 will relocate it to level 3, the entry will be: <b> 6-3 </b> 
	*/
	public Hierarchy(Hierarchy sourceh, int[] expansions, Hashtable toRelocate)
	{
		msg("Creating a expanded hierarchy ");
		if (sourceh == null || expansions == null || toRelocate == null)
			throw new IllegalArgumentException("Hierarchy: Null parameter");

		int snlevels = sourceh.nlevels;
		if (expansions.length != snlevels)
			throw new IllegalArgumentException(
					"Invalid size in array of expansions");

		// Calculating the new number of levels:
		int[] accumExpan = new int[snlevels];
		for (int i = 0; i < snlevels; i++)
		{
			// accumExpan[i] is the number of extra levels inserted above source level i. For
			// example, expansions {1,0,2} gives accumExpan {0,1,1} and newNLevels = 3+1+2 = 6.
			accumExpan[i] = (i == 0 ? 0 : expansions[i - 1] + accumExpan[i - 1]);
		}
		int newNLevels = snlevels + accumExpan[snlevels - 1]
				+ expansions[snlevels - 1];
		nlevels = newNLevels;
		levelHeight = new int[newNLevels];
		levelY = new int[newNLevels];
		G = sourceh.G; // same graph
		H = new Vector(newNLevels);
		bestOrder = new Vertex[G.nNodes];

		int k = 0; // k is the current level in this expanded Hierarchy
		for (int i = 0; i < snlevels; i++)
		{
			Vector sourceLev = (Vector) sourceh.H.elementAt(i);
			int slevSize = sourceLev.size();
			// Each source level i becomes expansions[i]+1 consecutive levels, so the loop bound is
			// inclusive.
			for (int loop = 0; loop <= expansions[i]; loop++)
			{
				Vector targetLev = new Vector(slevSize); // the biggest possible, in a new capacity fashion
				H.add(targetLev);
				for (int j = 0; j < sourceLev.size(); j++)
				{
					Vertex v = (Vertex) sourceLev.elementAt(j);
					hvInfo vi = (hvInfo) v.obj;
					int rilev; // the level in which the node must go in this loop	
					/* If this is the coloured node causing the expansion of the levels then
					 * must go in the last level for the current sourcelevel (i). If it was relocated
					 * because it's the target of a propagation of the colour, then the 
					 * level of relocation is obtained from the table and is relative to its level 
					 * in the source Hierarchy.
					 */

					if ((v.flags & Vertex.DUMMY_VERTEX) != 0)
					{
						// A vertex with flag bit 2 is placed in the last of the copies of its
						// source level.
						rilev = expansions[i]; // Always fills the last level for the current source level.		
					}
					else
					{
						String rslev = (String) toRelocate.get("" + v.id);
						// The table stores levels as strings keyed by the decimal id, and an
						// absent entry means copy 0. A stored value above expansions[i] means the
						// vertex is never added at all.
						rilev = rslev == null ? 0 : Integer.parseInt(rslev);
					}
					if (loop == rilev)
					{ // The current loop must hold this node, as it has to be relocated TO the current level
						targetLev.add(v);
						int vh = vi.height;
						if (levelHeight[k] < vh) // Might have different height
							levelHeight[k] = vh;
						if (loop < expansions[i] && v.outDegree > 0)
						{ // bad thing to happen
							msg("Node " + vi.name + " relocated before end of expansion has "
									+ v.outDegree + " child(ren)");
						}
					}
					else if (loop < rilev && v.inDegree > 0)
					{
						/* Here we need to break the current edge that's incident on v.
						 * For building the break-point dummy vertex we need to obtain:
						 *    a) the level (notice that the level of the dummy
						 *       will be the same level of the current node).  
						 *    b) both edges IDs that are incident on v. 
						 */
						int ip = -1; // to count the incoming edges
						// The edges are removed while the in-edge list is being walked. This
						// relies on removeEdge leaving e.nxtin usable.
						int parents[] = new int[v.inDegree]; // saving the Parents IDs
						for (Edge e = v.headInEdges; e != null; e = e.nxtin)
						{
							parents[++ip] = e.source.id;
							G.removeEdge(e.source.id, v.id);
						}
						while (ip >= 0)
						{
							// Creating a new dummy
							int dummyId = AutoLayout.generateDummyId(G);

							hvInfo vinf = new hvInfo(k, 0);
							vinf.width = 1;
							vinf.height = 1;
							G.addVertex(dummyId, vinf, Vertex.DUMMY_VERTEX);
							targetLev.add(G.getVertex(dummyId));

							// Reconnecting nodes
							G.addEdge(parents[ip--], dummyId, null);
							G.addEdge(dummyId, v.id, null);
						}
					}
				}
				k += 1; // going for the next level in the expanded Hierarchy.
				// This line has no effect on the copy loop, since the next copy's capacity is
				// taken from the same size.
				slevSize = sourceLev.size();
			}
		}
		// Now giving the y values according to levelHeight
		// and setting extra info in each hvInfo
		int y = 0;
		for (k = 0; k < newNLevels; k++)
		{
			levelY[k] = y;
			int yc = y + (levelHeight[k] / 2); // vertical level line

			// Figure out offsets for each element of Hierarchy...
			// and ...set y around yc:
			Vector HL = (Vector) H.elementAt(k);
			int nv = HL.size();
			if (nv > maxLevWidth)
				maxLevWidth = nv;
			for (int i = 0; i < nv; i++)
			{
				Vertex v = (Vertex) HL.elementAt(i);
				hvInfo vi = (hvInfo) v.obj;
				vi.lev = k;
				vi.col = i;
				vi.setY(yc - (vi.height / 2));
			}
			y += levelHeight[k] + MIN_GAPY;
		}

		/* The size assigned to the container Hierarchy was just an aproximation
		 * now that we know the total number of nodes, it can be accurate.
		 */
		bestOrder = new Vertex[G.getNumVertices()];
		// Save and restore the order so that the neighbour links get set:
		saveOrder();
		restoreOrder();
		maxY = y == 0 ? 0 : y - MIN_GAPY;
		// Every level of an expanded hierarchy is treated as floating, so all levels are reordered
		// and placed.
		floating1stLevel = nlevels; // Used in the finer allocation step
	}

	/** Just dumps the hierarchy to standard output using <tt>printLevel()</tt> */
	public void dump()
	{
		msg("Dumping Hierarchy object");
		for (int l = 0; l < nlevels; l++)
			printLevel((Vector) H.elementAt(l));
	}

	/**
	 * Prints all vertices in a level. For each vertex, prints the sources of its
	 * incoming edges after the delimiter "&lt;&lt;", then the targets of its
	 * outgoing edges after the delimiter "&gt;&gt;".
	 * 
	 * @param L
	 *          the vector with nodes in a specific level
	 */
	public void printLevel(Vector L)
	{
		System.out.println("==========");
		for (int i = 0; i < L.size(); i++)
		{
			Vertex u = (Vertex) L.elementAt(i);
			hvInfo ui = (hvInfo) u.obj;
			System.out.print("  [" + u.id + "]\t");
			ui.dump();
			System.out.print("\t<<");
			Edge ei = u.headInEdges;
			while (ei != null)
			{
				System.out.print(ei.source.id);
				ei = ei.nxtin;
				System.out.print(ei != null ? "," : "");
			}
			System.out.print(" >>");
			for (Edge eo = u.headOutEdges; eo != null; eo = eo.nxtout)
				System.out.print((eo != u.headOutEdges ? "," : "") + eo.target.id);
			System.out.println();
		}
	}

	/** The height of a level, or 0 if the level does not exist */
	public int getLevelHeight(int nlevel)
	{
		if (nlevel < 0 || nlevel >= nlevels)
			return 0;
		else
			return levelHeight[nlevel];
	}

	/**
	 * Returns the number of crossings in the initial (unsorted) graph.
	 */
	public int getIniCrossings()
	{
		return initialCrossings;
	}

	/**
	 * Returns the number of crossings after every graph level has been sorted.
	 */
	public int getRedCrossings()
	{
		return reducedCrossings;
	}

	/**
	 * Returns the first level with non-floating vertices.
	 */
	public int getFloating1stLevel()
	{
		return floating1stLevel;
	}

	/**
	 * <p>
	 * Apply techniques for permutating nodes in each level, so that edge crossings
	 * are removed from the graph.
	 * </p>
	 * 
	 * This method calls <tt>layerByLayerSweep()</tt>.
	 */
	public void reduceCrossings()
	{
		// For using the same trick as for the reduce-crossings method
		// on edges in this method, I need to calculate the current Crossings on
		// vertices. This is because a permutation may not only return a
		// quasi-optimal solution but also a worse solution than the existing one.

		bestOrder = new Vertex[G.nNodes]; // the largest possible, in a new capacity
																			// fashion.
		CD = new int[maxLevWidth][maxLevWidth];
		CU = new int[maxLevWidth][maxLevWidth];
		// All per-level scratch arrays are sized by the widest level, since they are indexed by
		// col.
		MED = new int[maxLevWidth];
		MEDx = new int[maxLevWidth];
		saveOrder();
		initialCrossings = totalCrossings(); // for information purposes
		msg(initialCrossings + " Edge-Xings in original graph.");
		reducedCrossings = initialCrossings;

		/*
		 * Several sweeps up, with randomly shuffled initial ordering in the first
		 * level, will probably end up in a graph with a very low crossing number.
		 * The optimization is not guaranteed, just a high probability. Obviously,
		 * it depends on the graph topology.
		 */

		int nLoops = 2;
		int nMedianSweeps = 31, nSplitSweeps = 23;

		// If the graph has a large number of nodes, perform
		// only one loop:

		if (G.nNodes > 700)
		{
			nLoops = 1;
			nMedianSweeps = 25;
			nSplitSweeps = 19;
		}
		int prc = reducedCrossings;

		// This is the loop of exploring "terrain" for a lower-crossing number:
		for (int i = 0; i < nLoops; i++)
		{
			randomShuffle();
			layerByLayerSweep(METHOD_MEDIAN, nMedianSweeps);
			if (prc > reducedCrossings)
				msg(reducedCrossings + " Edge-Xings achieved with Median method");
			prc = reducedCrossings;

			layerByLayerSweep(METHOD_SPLIT, nSplitSweeps);
			if (prc > reducedCrossings)
			{
				msg(reducedCrossings + " Edge-Xings achieved with SPLIT method");
			}
			prc = reducedCrossings;
		}
		G.gname = "XingsReduced_" + G.gname;
	}

	/**
	 * Applies where either the 'split' or the 'median' method for permutating
	 * vertices are applied, in an alternating up/down sweeping scheme until the
	 * best result has not been modified in a number of iterations (value of
	 * <tt>maxNoImprovIters</tt>).
	 * 
	 * @param method
	 *          can be either '<tt>METHOD_SPLIT</tt>' or '<tt>METHOD_MEDIAN</tt>'.
	 * @param maxNoImprovIters
	 *          maximum number of iterations that can be excecuted before the loop
	 *          ends without modifying the best achieved ordering (Its the best
	 *          result from the crossing-number minimization intention point of
	 *          view).
	 */
	protected void layerByLayerSweep(int method, int maxNoImprovIters)
	{
		int nec;
		int minec = reducedCrossings; // the input value is the best known
		int count = 0; // global count for all loops
		int lastMin = 0, lastRest = 0;
		boolean up = false; // no sweep up initially
		// the stop condition is checked only before UP iterations
		for (int loops = 1; loops % 2 != 0 || loops - lastMin <= maxNoImprovIters; loops++)
		{

			if (loops % 2 == 0)
				nec = ScanUp(method);
			else
				nec = ScanDown(method);

			if (nec < minec)
			{
				count++;
				lastMin = loops;
				lastRest = loops;
				minec = nec;
				saveOrder();
			}
			else if (nec == minec)
			{
				saveOrder();
			}
		}

		// The level vectors are left holding the last sweep's order, so the best saved order must
		// be put back before returning.
		restoreOrder();
		reducedCrossings = minec;
	} // layerByLayerSweep

	/** Saves current order in <tt>bestOrder</tt> array. */
	private void saveOrder()
	{
		Vector V;
		int i = 0, nv;
		for (int lev = 0; lev < nlevels; lev++)
		{
			V = (Vector) H.elementAt(lev);
			nv = V.size();
			for (int v1 = 0; v1 < nv; v1++)
			{
				bestOrder[i++] = (Vertex) V.elementAt(v1);
			}
		}
	}

	/**
	 * Applies a random exchange procedure for vertices in each floating level of
	 * the hierarchy.
	 */
	private void randomShuffle()
	{
		Vector V;
		int nv, i, j;
		Vertex vi, vj;
		for (int lev = 0; lev < nlevels && lev < floating1stLevel; lev++)
		{
			V = (Vector) H.elementAt(lev);
			nv = V.size();
			for (i = 0; i < nv; i++)
			{
				// The swap updates col together with the vector positions, so the two stay
				// consistent.
				j = (int) (Math.random() * nv);
				vj = (Vertex) V.elementAt(j);
				vi = (Vertex) V.elementAt(i);
				((hvInfo) vj.obj).col = i;
				((hvInfo) vi.obj).col = j;
				V.setElementAt(vi, j);
				V.setElementAt(vj, i);
			}
		}
	}

	/**
	 * Replaces the current order for the best order saved in the
	 * <tt>bestOrder</tt> array. Also recalculates two vars,
	 * the <tt>leftNeighbor</tt> and <tt>rightNeighbor</tt> for each vertex in any
	 * level. Both vars. holds references to the right and left neighbor of each
	 * vertex and are used inside the X coordinate calculation.
	 */
	private void restoreOrder()
	{
		Vector V;
		hvInfo vinf;
		int i = 0;
		int nv, j;
		for (int lev = 0; lev < nlevels; lev++)
		{
			V = (Vector) H.elementAt(lev);
			nv = V.size();
			j = 0;
			for (int v1 = 0; v1 < nv; v1++)
			{
				V.setElementAt(bestOrder[i], v1);
				vinf = (hvInfo) bestOrder[i].obj;
				vinf.col = j;
				vinf.leftNeighbor = ((v1 == 0) ? null : bestOrder[i - 1]);
				// bestOrder is flat across levels; the v1 checks keep neighbour links from
				// reaching into adjacent levels.
				vinf.rightNeighbor = ((v1 == (nv - 1)) ? null : bestOrder[i + 1]);
				j++;
				i++;
			}
		}
	}

	/**
	 * Applies successive 3-layer crossing minimizations from the top to the
	 * bottom.
	 * 
	 * @param method
	 *          specification of algorithm to be used in crossing minimization. <br>
	 *          Can be one of {<tt>METHOD_MEDIAN</tt>, <tt>METHOD_SPLIT</tt>,
	 *          <tt>METHOD_BARYCENTER</tt>,<tt> METHOD_PRSTEP3</tt> }.
	 * @return total crossing number in whole graph for the ordering scheme
	 *         applied to each 3-layer
	 */
	private int ScanDown(int method) // method is median or split
	{
		int level;
		int crossings = 0; // current total edge Xings
		for (level = 1; level < nlevels && level < floating1stLevel; level++)
		{
			crossings += threeLayerCrossings(level, method, SWEEPING_DOWN);
		}

		return crossings;
	} // ScanDown

	/**
	 * Applies successive 3-layer crossing minimizations from the bottom to
	 * the top.
	 * 
	 * @param method
	 *          specification of algorithm to be used in crossing minimization. <br>
	 *          Can be one of {<tt>METHOD_MEDIAN</tt>, <tt>METHOD_SPLIT</tt>,
	 *          <tt>METHOD_BARYCENTER</tt>,<tt> METHOD_PRSTEP3</tt> }.
	 * @return total crossing number in whole graph for the ordering scheme
	 *         applied to each 3-layer subgraph
	 */
	private int ScanUp(int method) // method is median or split
	{
		int level;
		int crossings = 0; // current total edge Xings

		// The bottom level is skipped because it is ordered against the level below it. Levels
		// from floating1stLevel on are never reordered.
		for (level = Math.min(nlevels, floating1stLevel) - 2; level >= 0 && level < floating1stLevel; level--)
		{
			crossings += threeLayerCrossings(level, method, SWEEPING_UP);
		}

		return crossings;
	}

	/**
	 * Orders the given level relative to its fixed adjacent level.
	 * 
	 * @param level
	 *          the level to be reordered.
	 * @param method
	 *          specification of algorithm to be used in crossing minimization <br>
	 *          Can be one of {<tt> METHOD_MEDIAN</tt>, <tt> METHOD_SPLIT</tt>,
	 *          <tt>METHOD_BARYCENTER</tt>,<tt> METHOD_PRSTEP3</tt> }.
	 * @param sweepDir
	 *          can be '1' or '-1' just for changing the edge endpoint of each
	 *          edge, that is source or target, thus, their adjacent level.
	 * @return the total crossing number between the level and its adjacent
	 *         level.
	 */
	private int threeLayerCrossings(int level, int method, int sweepDir)
	{
		Vector L = (Vector) H.elementAt(level);
		calcCrossingNumbers(L);

		/* the MEDIAN values are calculated only once per level */
		if (method == METHOD_MEDIAN)
			calcMedians(L, sweepDir);

		L = SORT_LEVEL(L, method, sweepDir);

		int crossings = addCrossings(L, sweepDir);

		// refresh vertex positions in L:
		int nv = L.size();
		Vertex v;
		for (int c = 0; c < nv; c++)
		{
			v = (Vertex) L.elementAt(c);
			((hvInfo) v.obj).col = c;
		}

		H.setElementAt(L, level);
		return crossings;
	}

	/**
	 * Step 1. This method calculates both CU (count pairs of edges
	 * <i>upcrossed</i>) and CD (count pairs of edges <i>downcrossed</i>) Xing
	 * numbers for pairs of nodes at a given level. The two scalars are stored in
	 * CU and CD arrays, respectively. The Xing numbers are simply the count of
	 * pairs of edges between level N and level M going in different directions.
	 * <p>
	 * 
	 * <pre>
	 * i  j                           (up crossing from U to D) 
	 * |  |                           CU[i][j] = 1 
	 * D  U                           CD[i][j] = 1 
	 * j  i                           (dn crossing from U to D) 
	 * |  |                           CU[j][i] = 0 
	 * D  U                           CD[j][i] = 0
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param L
	 *          the vector with nodes in a given level.
	 */
	private void calcCrossingNumbers(Vector L)
	{
		int nv = L.size();
		Vertex u, v;

		int i, j;

		for (i = 0; i < nv; i++)
		{
			u = (Vertex) L.elementAt(i);
			for (j = 0; j < nv; j++)
			{
				if (i == j)
					continue;
				v = (Vertex) L.elementAt(j);
				// CU[i][j] counts pairs in which the parent of j lies left of a parent of i,
				// meaning crossings when i is placed left of j. CD is defined the same way for
				// children.
				CU[i][j] = UPCrossingNumber(u, v);
			}
		}
		for (i = 0; i < nv; i++)
		{
			u = (Vertex) L.elementAt(i);
			for (j = 0; j < nv; j++)
			{
				if (i == j)
					continue;
				v = (Vertex) L.elementAt(j);
				CD[i][j] = DOWNCrossingNumber(u, v);
			}
		}
	}

	/** Counts the crossings between the incoming edges of u and v. */
	private int UPCrossingNumber(Vertex u, Vertex v)
	{
		// returns the cross count in up direction for
		// this arrangement only (does not look up or down)
		Edge iu, iv;
		int cn = 0;
		int xau, xav;
		for (iu = u.headInEdges; iu != null; iu = iu.nxtin)
		{
			xau = ((hvInfo) iu.source.obj).col;
			for (iv = v.headInEdges; iv != null; iv = iv.nxtin)
			{
				xav = ((hvInfo) iv.source.obj).col;
				if (xav < xau)
					cn++;
			}
		}
		return cn;
	}

	/** Counts the crossings between the outgoing edges of u and v. */
	private int DOWNCrossingNumber(Vertex u, Vertex v)
	{
		Edge iu, iv;
		int cn = 0;
		int xau, xav;
		for (iu = u.headOutEdges; iu != null; iu = iu.nxtout)
		{
			xau = ((hvInfo) iu.target.obj).col;
			for (iv = v.headOutEdges; iv != null; iv = iv.nxtout)
			{
				xav = ((hvInfo) iv.target.obj).col;
				if (xav < xau)
					cn++;
			}
		}
		return cn;
	}

	/**
	 * Returns the total edge crossing numbers as scheduled in the Hierarchy.
	 */
	public int totalCrossings()
	{
		int lc, tc = 0;
		for (int lev = 0; lev < nlevels; lev++)
		{
			Vector L = (Vector) H.elementAt(lev);
			calcCrossingNumbers(L);
			// Only the UP matrix is summed here, so each crossing between a level and the one
			// above it is counted exactly once.
			lc = addCrossings(L, SWEEPING_DOWN);
			tc += lc;
		}
		return tc;
	}

	/**
	 * Total number of edge-crossings for the given ordering of a level. Uses the
	 * <tt>CD</tt> array when sweeping up and the <tt>CU</tt> array otherwise;
	 * both must have been built before executing this method.
	 * 
	 * @param L
	 *          vector with vertices in a specific level.
	 * @param sweepDir
	 *          direction of sweep of the whole Hierarchy.
	 */
	private int addCrossings(Vector L, int sweepDir)
	{
		int crossings = 0;
		int xv, xw; // collums for vertices v and w in ordering L
		Vertex v, w;
		int nv = L.size(); // number of vertices in level
		for (int i = 0; i < nv; i++)
		{
			v = (Vertex) L.elementAt(i);
			xv = ((hvInfo) v.obj).col;
			for (int j = i + 1; j < nv; j++)
			{
				w = (Vertex) L.elementAt(j);
				xw = ((hvInfo) w.obj).col;
				// This relies on col equalling the index in L, because addCrossings runs after
				// SORT_LEVEL but before col is refreshed. The cols here are still the pre-sort
				// ones, so the matrices are read in their original indexing.
				crossings += (sweepDir == SWEEPING_UP ? CD[xv][xw] : CU[xv][xw]);
			}
		}
		return crossings;
	}

	// CALCULATES THE BARYCENTER FOR U IN RELATION TO THE NEIGHBORS
	// THAT DIRECT TOWARDS THE DIRECTION OF SWEEPING DIRECTION IN WHICH
	// THE REORDERING IS PERFORMED
	private double calcLevBarycenter(Vertex u, int dir)
	{
		// direction of sweep (DIR can be '-1' for sweeping up;
		// '0' for sweeping in both directions;, or '+1' for sweeping down)
		Edge e = u.headInEdges;
		int i = 0;
		double sum = 0.0;
		if (dir != SWEEPING_UP)
		{
			while (e != null)
			{
				sum += ((hvInfo) e.source.obj).col;
				e = e.nxtin;
				i++;
			}
		}
		if (dir != SWEEPING_DOWN)
		{
			for (e = u.headOutEdges; e != null; e = e.nxtout)
			{
				sum += ((hvInfo) e.target.obj).col;
				i++;
			}
		}
		if (i == 0)
			return ((hvInfo) u.obj).col; // it is its own barycenter!
		else
			return (sum / i);
	}

	/**
	 * This method is similar to calcLevBarycenter but in the barycenter is
	 * calculated not in relation with the level, with the real X coordinates,
	 * which don't exist yet in the level.
	 */
	private double calcRealBarycenter(Vertex u, int dir)
	{
		Edge e = u.headInEdges;
		int i = 0;
		double sum = 0.0;
		hvInfo uinf = (hvInfo) u.obj;
		// A vertex with no children still uses its parents on an up sweep, and the reverse for a
		// vertex with no parents, so only true isolates fall back to their own X.
		if (dir != SWEEPING_UP || u.headOutEdges == null)
		{
			while (e != null)
			{
				hvInfo vinf = (hvInfo) e.source.obj;
				sum += vinf.xc;
				e = e.nxtin;
				i++;
			}
		}
		if (dir != SWEEPING_DOWN || u.headInEdges == null)
		{
			for (e = u.headOutEdges; e != null; e = e.nxtout)
			{
				hvInfo vinf = (hvInfo) e.target.obj;
				sum += vinf.xc;
				i++;
			}
		}
		if (i == 0)
			sum = ((hvInfo) u.obj).xc;
		else
			sum = sum / (double) i;
		return sum;
	}

	/**
	 * Calculates the median value for a given node connected to the up/downlevel.
	 * Based on the direction of <tt>sweepDir</tt>.
	 * 
	 * @param L
	 *          vector with nodes in a given level.
	 * @param sweepDir
	 *          direction of sweep
	 */
	private void calcMedians(Vector L, int sweepDir)
	{
		int nv = L.size();
		Vertex u;

		if (sweepDir == SWEEPING_DOWN)
		{
			for (int i = 0; i < nv; i++)
			{
				u = (Vertex) L.elementAt(i);
				MED[i] = IN_MEDIAN(u);
			}
		}
		else
		{
			// sweep up ...
			for (int i = 0; i < nv; i++)
			{
				u = (Vertex) L.elementAt(i);
				MED[i] = OUT_MEDIAN(u);
			}
		}
	}

	/**
	 * Calculates the median of the positions of the sources of the incoming
	 * edges of a node.
	 * 
	 * @return the median of the incoming nodes, or its own position if it has no
	 *         incoming edge.
	 */
	private int IN_MEDIAN(Vertex u)
	{
		if (u.inDegree == 0)
			return ((hvInfo) u.obj).col; // it is its own median
		else
		{
			Edge e = u.headInEdges;
			int n = -1;
			while (e != null)
			{
				// MEDx is sized to maxLevWidth, so a vertex with more neighbours than that would
				// overflow it.
				MEDx[++n] = ((hvInfo) e.source.obj).col;
				e = e.nxtin;
			}
			sortMEDx(n);
			// With an even count, n/2 picks the lower of the two middle values. For example,
			// sorted {2,5,7,9} gives n = 3 and MEDx[1] = 5.
			return MEDx[n / 2];
		}
	}

	/**
	 * Calculates the median of the positions of the targets of the outgoing
	 * edges of a node.
	 * 
	 * @return the median of the outgoing edges, or its own position if it has no
	 *         outgoing edge.
	 */
	private int OUT_MEDIAN(Vertex u)
	{
		if (u.outDegree == 0)
			return ((hvInfo) u.obj).col; // its own median ...
		else
		{
			Edge e = u.headOutEdges;
			int n = -1;
			while (e != null)
			{
				MEDx[++n] = ((hvInfo) e.target.obj).col;
				e = e.nxtout;
			}
			sortMEDx(n);
			return MEDx[n / 2];
		}
	}

	// SIMPLE SORT FOR MEDIAN X-VALUES
	private void sortMEDx(int n)
	{
		int imin, vmin;
		for (int i = 0; i < n; i++)
		{
			imin = i;
			vmin = MEDx[imin];
			for (int j = i + 1; j <= n; j++)
				if (MEDx[j] < vmin)
				{
					imin = j;
					vmin = MEDx[imin];
				} // if
			if (imin != i)
			{ // swap values i with imin
				MEDx[imin] = MEDx[i];
				MEDx[i] = vmin;
			} // if
		} // for-i
	} // sortMEDx

	/**
	 * Sorts the nodes of a level. This is a recursive quicksort-like method: a
	 * random pivot is chosen, the other nodes are split into a left and a right
	 * part according to the given method, and both parts are sorted recursively
	 * and concatenated around the pivot.
	 * 
	 * @param dirSweep
	 *          is the direction of sweep (-1 (up) or +1(down), similar to the
	 *          dirSweep variable in other methods).
	 * @param method
	 *          used to control the splitting method.
	 * @param L
	 *          Vector of nodes in a given level.
	 * @return Ordered vector of the elements that were passed in the param L.
	 */
	private Vector SORT_LEVEL(Vector L, int method, int dirSweep)
	{
		Vertex u, vp;
		Vector vleft, vright, newVLeft, newVRight;
		int pivot, xp, xu;
		int lsize = L.size();

		if (lsize == 0)
			return L; // nothing to do

		// nodes placed to the left and to the right of the pivot
		vleft = new Vector(lsize);
		vright = new Vector(lsize);

		pivot = (int) (Math.random() * lsize);
		vp = (Vertex) L.elementAt(pivot);
		hvInfo pinf = (hvInfo) vp.obj;
		xp = pinf.col;

		int xuCDup, xuCDpu;
		int xuCUup, xuCUpu;
		int cup, cpu;
		int pwidth;
		boolean pOdd;

		switch (method)
		{
			case METHOD_PRSTEP3:
			{
				// Assign barycentric X coord and priority to the pivot
				pinf.bctr = calcRealBarycenter(vp, dirSweep);
				pinf.priority = getStep3Priority(vp, dirSweep);
				pwidth = pinf.width;
				if (lsize == 1)
					return L; // Single vertex is by definition already sorted!

				// Place each node relative to pivot
				for (int u1 = 0; u1 < lsize; u1++)
					if (u1 != pivot)
					{
						u = (Vertex) L.elementAt(u1);
						hvInfo vinf1 = (hvInfo) u.obj;
						vinf1.priority = getStep3Priority(u, dirSweep);
						vinf1.bctr = calcRealBarycenter(u, dirSweep);
						// Higher priority goes to the left, so higher-priority vertices are placed
						// first by xCoordByPriority. Equal priorities keep their current column
						// order.
						if (vinf1.priority > pinf.priority)
						{
							vleft.addElement(u);
						}
						else if (vinf1.priority == pinf.priority && vinf1.col < pinf.col)
						{
							vleft.addElement(u);
						}
						else
						{
							vright.addElement(u);
						}
					}
				break;
			}
			case METHOD_SPLIT:
				// compare each node with the pivot using the crossing numbers
				for (int u1 = 0; u1 < lsize; u1++)
					if (u1 != pivot)
					{
						u = (Vertex) L.elementAt(u1);
						xu = ((hvInfo) u.obj).col;
						// use the crossing count matrices ...
						xuCDup = CD[xu][xp];
						xuCDpu = CD[xp][xu];
						xuCUup = CU[xu][xp];
						xuCUpu = CU[xp][xu];
						cup = xuCDup + xuCUup;
						cpu = xuCDpu + xuCUpu;
						// u goes left of the pivot when the crossings with u first (cup) are fewer
						// than with the pivot first. Ties are broken on down-crossings and then at
						// random.
						if (cup < cpu)
							vleft.addElement(u); // if u is less than the pivot
						// (put pivot to the left (right most)
						else if (cpu < cup)
							vright.addElement(u);
						// (put pivot to the right in reordered list)
						else if (xuCDup < xuCDpu)
							vright.addElement(u);
						else if (xuCDpu < xuCDup)
							vleft.addElement(u);
						else if (Math.random() < 0.5)
							vleft.addElement(u);
						else
							vright.addElement(u);
					}
				break;
			case METHOD_MEDIAN:
			{
				// sort by MEDIAN times ...
				pinf.bctr = calcLevBarycenter(vp, dirSweep);
				if (lsize == 1)
					return L; // nothing to do

				// On equal median and barycenter, an odd-degree vertex is moved to the left of an
				// even-degree pivot. Otherwise the side is chosen at random.
				pOdd = (dirSweep == SWEEPING_DOWN ? vp.inDegree : vp.outDegree) % 2 == 1;
				// MED is indexed by the col that calcMedians saw, which still matches because col
				// is not refreshed until after sorting.
				int MEDp = MED[xp], MEDu;
				for (int u1 = 0; u1 < lsize; u1++)
					if (u1 != pivot)
					{
						u = (Vertex) L.elementAt(u1);
						hvInfo ui = (hvInfo) u.obj;

						xu = ui.col;
						MEDu = MED[xu];
						if (MEDu < MEDp)
							vleft.addElement(u);
						else if (MEDu > MEDp)
							vright.addElement(u);
						else
						{
							// equal medians
							ui.bctr = calcLevBarycenter(u, dirSweep);
							if (ui.bctr < pinf.bctr)
								vleft.addElement(u);
							else if (ui.bctr > pinf.bctr)
								vright.addElement(u);
							else
							{
								// equal barycenters ... put odd degree vertex innermost
								boolean uOdd = (dirSweep == SWEEPING_DOWN ? u.inDegree : u.outDegree) % 2 == 1;
								if (uOdd && !pOdd)
								{
									vleft.addElement(u);
								}
								else if (Math.random() < 0.5)
									vleft.addElement(u);
								else
									vright.addElement(u);
							} // end odd degree test
						} // end equal barycenters
					} // end equal MED values
				break;
			} // method MEDIAN
		} // end switch (method)

		// Recurse on the new left and right hand arrays.
		newVLeft = SORT_LEVEL(vleft, method, dirSweep);
		newVRight = SORT_LEVEL(vright, method, dirSweep);
		newVLeft.addElement(vp); // vp is assembled back in the list
		lsize = newVRight.size();
		for (int i = 0; i < lsize; i++)
			newVLeft.addElement((Vertex) newVRight.elementAt(i));
		return newVLeft;
	} // SORT_LEVEL()

	// Fine - Grained Global Level Allocation.
	// This is the procedure that fixes the X-coordinate values for each
	// node in the hierarchy. This procedure is to run after the sorting of the
	// nodes that puts them in a "pleasant" and compact order. The
	// fine-grained rescheduling now uses the actual graph drawing
	// dimensions in a global view. When we are done
	// the actual graphic coordinates will be available for those
	// nodes in any of the levels.

	protected void xCoordinateAssignment()
	{
		int level, nv, i;

		Vertex v;
		Vector HL, L;
		hvInfo vinf;

		int lmaxW = 0, maxW = 0;
		for (level = 0; level < nlevels; level++)
		{
			HL = (Vector) H.elementAt(level);
			nv = HL.size();

			int nextX = 0;
			for (i = 0; i < nv; i++)
			{
				v = (Vertex) HL.elementAt(i);
				vinf = (hvInfo) v.obj;
				vinf.setX(nextX);
				nextX += vinf.width + MIN_GAPX;
			}
			// nextX now holds the width of the level
			if (nextX > 0)
				nextX -= MIN_GAPX; // correction for rightmost element

			if (maxW < nextX)
			{
				maxW = nextX;
				lmaxW = level;
			}
		}
		/* Step 2 */
		for (level = 1; level < floating1stLevel; level++)
			doubleSweepDown(level);

		lmaxW = 0;
		maxW = 0;
		// Levels are placed upward from the second-to-last floating level. The level with the
		// widest span then anchors a second downward pass below it.
		for (level = floating1stLevel - 2; level >= 0; level--)
		{
			HL = (Vector) H.elementAt(level);
			L = SORT_LEVEL(HL, METHOD_PRSTEP3, SWEEPING_UP); // Step 3, composed of Step 3a
			xCoordByPriority(L, true); // Step 3a.
			xCoordByPriority(L, false); // again if more space is available due nodes moved

			// Calculating the max level width
			int HLw = getLevelWidth(HL);

			if (maxW < HLw)
			{
				maxW = HLw;
				lmaxW = level;
			}
		}

		for (level = lmaxW + 1; level < floating1stLevel; level++)
		{
			HL = (Vector) H.elementAt(level);
			L = SORT_LEVEL(HL, METHOD_PRSTEP3, SWEEPING_DOWN); // Step 3
			xCoordByPriority(L, true);
			xCoordByPriority(L, false);
		}
		// Barycenters are recomputed from the final coordinates. Sources use children and sinks
		// use parents, and all other vertices keep their current X so they stay put in the last
		// pass.
		for (Vertex vv = G.headVertices; vv != null; vv = vv.next)
		{
			vinf = (hvInfo) vv.obj;
			if (vv.inDegree == 0 && vv.outDegree != 0)
				vinf.bctr = calcRealBarycenter(vv, SWEEPING_UP);
			else if (vv.inDegree != 0 && vv.outDegree == 0)
				vinf.bctr = calcRealBarycenter(vv, SWEEPING_DOWN);
			else
				vinf.bctr = vinf.xc;
		}
		for (level = 0; level < floating1stLevel; level++)
		{
			HL = (Vector) H.elementAt(level);
			xCoordByPriority(HL, false);
		}

		minX = maxW;
		maxX = 0;

		for (level = 0; level < floating1stLevel; level++)
		{
			HL = (Vector) H.elementAt(level);
			if (HL.size() == 0)
				continue;
			vinf = (hvInfo) ((Vertex) HL.elementAt(0)).obj;
			// minX becomes the leftmost first-vertex X over all non-empty floating levels.
			if (vinf.x < minX || level == 0)
				minX = vinf.x;
		}

		// Now remove all the gaps (put nodes in close-up positions)
		// but keeping the left and right layers parallax up to
		// a greater extent.
		// 1st) find smallest X coordinate value in any level
		// finding the level that has the left-most pixel.
		int levl;

		int scanningX = minX;
		int[] nxtVinLevel = new int[nlevels];
		int delta = -minX;
		while (true)
		{
			Vector finalHL;
			boolean noneLeft = true;
			int minXl = 0, minXr = 0;
			levl = 0;
			for (level = 0; level < floating1stLevel; level++)
			{
				finalHL = (Vector) H.elementAt(level);
				int sizeHL = finalHL.size();
				if (nxtVinLevel[level] >= sizeHL)
					continue;
				vinf = (hvInfo) ((Vertex) finalHL.elementAt(nxtVinLevel[level])).obj;
				int vxl = vinf.getX();
				int vxr = vxl + vinf.width;
				// noneLeft forces the first non-exhausted level to seed minXl, since minXl starts
				// at 0 and could otherwise never be beaten by positive coordinates.
				if (vxl < minXl || noneLeft)
				{
					minXl = vxl;
					levl = level;
				}
				noneLeft = false;
			}
			if (noneLeft)
				break;

			// A gap column exists when the leftmost pending vertex starts beyond the right edge
			// (plus MIN_GAPX) of everything already placed. For example, with scanningX = 100 and
			// minXl = 140, 40 pixels are removed from delta.
			if (minXl > scanningX)
			{
				msg("Gap column (width=" + (minXl - scanningX)
						+ ") removed from layout");
				delta -= (minXl - scanningX);
			}
			finalHL = (Vector) H.elementAt(levl);
			vinf = (hvInfo) ((Vertex) finalHL.elementAt(nxtVinLevel[levl])).obj;
			int vw = vinf.width;
			int vxr = vinf.getX() + vw + MIN_GAPX;
			if (vxr > scanningX)
				scanningX = vxr;
			// Every level's cursor advances past one vertex per pass, so vertices are placed in
			// global left-to-right order of their old X; delta accumulates the width of every
			// empty column found so far and shifts all later vertices left by it.
			int vxl = minXl + delta;
			vinf.setX(vxl);
			if (vxl + vw > maxX)
			{
				maxX = vxl + vw;
			}
			nxtVinLevel[levl]++;
		}
	}

	/**
	 * Done to get nodes roughly in the center between neighbors on down and up
	 * levels.
	 */
	private void doubleSweepUp(int level)
	{ // level is decreasing toward 0
		Vector HL = (Vector) H.elementAt(level);
		Vector L = SORT_LEVEL(HL, METHOD_PRSTEP3, SWEEPING_UP);
		xCoordByPriority(L, true);
		xCoordByPriority(L, false);
		L = SORT_LEVEL((Vector) H.elementAt(level + 1), METHOD_PRSTEP3, SWEEPING_DOWN);
		xCoordByPriority(L, false);
		L = SORT_LEVEL(HL, METHOD_PRSTEP3, SWEEPING_UP);
		xCoordByPriority(L, true);
		xCoordByPriority(L, false);
	}

	/**
	 * Done to get nodes roughly in the center between neighbors on down and up
	 * levels. Called by the <tt>xCoordinateAssignment()</tt> method.
	 */
	private void doubleSweepDown(int level)
	{ // level is increasing toward the bottom
		Vector HL = (Vector) H.elementAt(level);
		Vector L = SORT_LEVEL(HL, METHOD_PRSTEP3, SWEEPING_DOWN);
		xCoordByPriority(L, true);
		xCoordByPriority(L, false);
		L = SORT_LEVEL((Vector) H.elementAt(level - 1), METHOD_PRSTEP3, SWEEPING_UP);
		xCoordByPriority(L, false);
		L = SORT_LEVEL(HL, METHOD_PRSTEP3, SWEEPING_DOWN);
		xCoordByPriority(L, true);
		xCoordByPriority(L, false);
	}

	/**
	 * Step 3. Assign x coordinates to each vertex in a given level, based on a
	 * sorted vector. Move vertices left or right towards their barycenter.
	 * 
	 * @param L
	 *          vector holding nodes in a given level.
	 * @param recursive
	 *          true allows neighbours of equal or lower priority to be pushed
	 *          aside.
	 */
	private void xCoordByPriority(Vector L, boolean recursive)
	{
		int nv = L.size();
		int tries = nv;
		int moves;

		// The loop allows at most nv+2 passes, and it stops early once a pass moves nothing.
		while (tries-- >= 0)
		{
			moves = 0;
			for (int i = 0; i < nv; i++)
			{
				Vertex v = (Vertex) L.elementAt(i);
				hvInfo vinf = (hvInfo) v.obj;
				int vx = vinf.x;
				int vw = vinf.width;
				// The target offset is the barycenter of the real neighbour coordinates minus the
				// current X.
				int d2bc = (int) Math.round(vinf.bctr - vinf.xc);
				if (d2bc == 0)
					continue;

				int displ;
				if (d2bc > 0)
				{ // try to move right ...
					displ = howMuchCanIMoveRightUpTo(vinf.rightNeighbor, d2bc,
							vx + vw, vinf.priority, recursive);
					vinf.setX(vx + displ);
				}
				else
				{
					// leftNeighbor and rightNeighbor follow the restored order, not L's priority
					// order, so the pushes respect actual adjacency.
					displ = howMuchCanIMoveLeftUpTo(vinf.leftNeighbor, -d2bc, vx,
							vinf.priority, recursive);
					vinf.setX(vx - displ);
				}
				moves += displ;
			} // for nodes index i
			if (moves == 0)
				break;
		} // while (tries-- >= 0)
	} // xCoordByPriority

	// Determines the X width of the level that the vector L represents,
	// from the left side of its first node to the right side of its last node.
	private int getLevelWidth(Vector L)
	{
		if (L.size() == 0)
			return 0;
		Vertex v;
		hvInfo vinf;
		// first get vleft from 1st node:
		v = (Vertex) L.elementAt(0);
		vinf = (hvInfo) v.obj;
		int vx = vinf.x;

		// now get vright from last node:
		v = (Vertex) L.elementAt(L.size() - 1);
		vinf = (hvInfo) v.obj;
		int wx = vinf.x + vinf.width;

		// The width is inclusive of both end pixels.
		return wx - vx + 1;
	}

	// returns the actual amount moved:
	private int howMuchCanIMoveRightUpTo(Vertex v, int dist, int LNeighborRX,
			int origp, boolean recursive)
	{ // LNeighbor has priority origp
		if (v == null)
			return dist; // TOP!

		hvInfo vinf = (hvInfo) v.obj;
		int vx = vinf.x;

		// 1st find out if gap > necessary to move + gap
		// so that all space needed is available without help
		int availgap = vx - (LNeighborRX + MIN_GAPX);
		if (availgap < 0)
			availgap = 0;

		if (availgap >= dist)
			return dist; // fits within gap ...

		int vw = vinf.width;
		int newdist = dist - availgap;

		// A neighbour of equal or lower priority may be pushed along. With equal priority, the
		// push is halved against that neighbour's own pull. For example, needing 10 while it wants
		// -4 pushes (10-4)/2 = 3.
		if (vinf.priority <= origp && recursive)
		{
			if (vinf.priority == origp)
			{
				int thisd2bc = (int) Math.round(vinf.bctr - vinf.xc);
				// signed distance to move
				newdist = (newdist + thisd2bc) / 2;
				// newdist is an average of different barycenter distances
				if (newdist <= 0)
					return availgap; // no n-priority moves
			}
			int n = howMuchCanIMoveRightUpTo(vinf.rightNeighbor, newdist, vx + vw,
					origp, recursive);
			vinf.setX(vx + n);
			// The result is capped at dist, so a vertex never moves past its own barycenter
			// target.
			return Math.min(dist, n + availgap);
		}

		// neighbor could be higher priority or blocked because at the top
		return availgap;
	} // howMuchCanIMoveRightUpTo

	// returns the displacement (worst case zero) !!!
	private int howMuchCanIMoveLeftUpTo(Vertex v, int dist, int RNeighborLX,
			int origp, boolean recursive)
	{
		if (v == null)
		{
			return dist;
		} // TOP!

		hvInfo vinf = (hvInfo) v.obj;
		int vw = vinf.width;
		int vx = vinf.x;

		// 1st find out if gap > necessary to move + gap
		// so that all space needed is available without help
		int availgap = (RNeighborLX - ((vx + vw) + MIN_GAPX));
		if (availgap < 0)
			availgap = 0;
		if (availgap >= dist)
			return dist; // fits within gap ...

		// otherwise, check if priority of the neighbor is higher
		if (vinf.priority <= origp && recursive)
		{
			int newdist = dist - availgap;
			if (vinf.priority == origp)
			{
				// signed distance to move
				int thisd2bc = (int) Math.round(vinf.xc - vinf.bctr);
				// thisd2bc = distance to barycenter
				newdist = (newdist + thisd2bc) / 2;
				if (newdist <= 0)
					return availgap; // no n-priority moves
			}
			int n = howMuchCanIMoveLeftUpTo(vinf.leftNeighbor, newdist, vx, origp,
					recursive); // n > 0 since newdist > 0
			vinf.setX(vx - n);
			return Math.min(dist, n + availgap);
		}

		// neighbor could be higher priority or blocked because at the left
		return availgap;
	} // howMuchCanIMoveLeftUpTo

	/**
	 * Step 3. Get step3 priority level for a node. Dummy nodes get
	 * <tt>MAX_PRIORITY</tt>; other nodes get their degree towards the adjacent
	 * level given by <tt>dirSweep</tt>.
	 * 
	 * @return priority level for use in Step 3.
	 */
	private int getStep3Priority(Vertex v, int dirSweep)
	{
		// Dummies take the highest priority.
		if ((v.flags & Vertex.DUMMY_VERTEX) != 0)
		{
			// Dummies get the top priority, so long edges stay straight and real vertices yield to
			// them.
			return MAX_PRIORITY;
		}

		// The priority is the degree toward the fixed adjacent level: parents when sweeping down,
		// children otherwise.
		return (dirSweep == SWEEPING_DOWN ? v.inDegree : v.outDegree);
	}

	/** Rightmost X coordinate used by the layout */
	public int getMaxX()
	{
		return maxX;
	}

	/** Bottom Y coordinate used by the layout */
	public int getMaxY()
	{
		return maxY;
	}

	/**
	 * Prints messages with standard left margin for messages about the
	 * <tt>Hierarchy</tt> object.
	 */
	private static void msg(String m)
	{
		if (AutoLayout.verbose)
			System.out.println("  Hierarc: " + m);
	}
}

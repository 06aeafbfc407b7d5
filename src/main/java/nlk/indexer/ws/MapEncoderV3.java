/*
 * Turns a concept map into a compact text encoding. Concepts get indexes in enumeration order, and
 * links that pass through linking phrases become direct concept-to-concept upstream and downstream
 * index lists. Construction encodes first, filling _cInfos, _htConcepts and _concKeys, and then
 * finds root concepts by pruning copies of those index lists. The order matters, since
 * findRootConcepts returns null if _cInfos does not exist yet. The root concepts then anchor the
 * path search, which walks upstream from a concept and keeps only the shortest routes to any root.
 */
package nlk.indexer.ws;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.util.CMapComponent;

public class MapEncoderV3 {

	/**
	 * Builds the encoder from the component's concept map and keeps the
	 * component so that its selected concepts can be encoded.
	 */
	public MapEncoderV3(CMapComponent cmc) {
		this(cmc.getGraphicalConceptMapRef().getConceptMapRef());
		// Assigned only after the delegated constructor has already encoded the map and found its
		// roots; none of that work reads _cmc.
		_cmc = cmc;
	}
	
	public MapEncoderV3(ConceptMap cMap) {
		_conceptMap = cMap;
		encode();
		updateRoots();
	}

	/**
	 * Gets the encoded map: the cleaned concept labels followed by the
	 * upstream:index:downstream entry of each concept.
	 **/
	public String getEncodedMap() {
		// The encoding is computed once and cached, so later edits to the concept map are not
		// reflected. An empty map encodes to "" and is therefore recomputed on each call.
		encode();
		return _encodedMap;
	}

	/**
	 * Results keep duplicates: a concept reached through two linking phrases appears twice.
	 */
	public Concept[] getUpstreamConcepts(Concept conc) {
		Vector vAux = getUpstreamConceptsV(conc);
		Concept[] res = new Concept[vAux.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = (Concept) vAux.get(i);
		}
		return res;
	}

	public Concept[] getDownstreamConcepts(Concept conc) {
		Vector vAux = getDownstreamConceptsV(conc);
		Concept[] res = new Concept[vAux.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = (Concept) vAux.get(i);
		}
		return res;
	}

	/**
	 * Two passes are needed because neighbour indexes are looked up by key in _htConcepts. Every
	 * concept must therefore be registered before any neighbour list is built.
	 */
	public void calculateIndexes(ConceptMap cm) {
		Enumeration en = cm.getConceptRefs();
		ConceptInfo[] cInfos = new ConceptInfo[cm.getNumConcepts()];
		int index = 0;
		while (en.hasMoreElements()) {
			Concept conc = (Concept) en.nextElement();
			ConceptInfo ciAux = new ConceptInfo(conc, index);
			cInfos[index++] = ciAux;
			// Keys differ for concepts that share a label, so each concept gets its own entry in
			// _htConcepts.
			String key = getConceptKey(conc);
			_htConcepts.put(key, ciAux);
		}
		for (int i = 0; i < cInfos.length; i++) {
			ConceptInfo ci = cInfos[i];
			Concept c = ci.getConceptRef();
			ci.setDownstreamIndexes(getDownstreamConceptsIndexes(c));
			ci.setUpstreamIndexes(getUpstreamConceptsIndexes(c));
		}
		_cInfos = cInfos;
	}

	/**
	 * For {3,0,5} this returns "3,0,5"; an empty array gives "".
	 */
	public String getEncodingForIndexes(int[] indexes) {
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < indexes.length; i++) {
			sb.append(indexes[i]);
			if (i != indexes.length - 1)
				sb.append(",");
		}
		return sb.toString();
	}

	public int[] getUpstreamConceptsIndexes(Concept conc) {
		Concept[] ups = getUpstreamConcepts(conc);
		int[] indexes = new int[ups.length];
		for (int i = 0; i < ups.length; i++) {
			String key = getConceptKey(ups[i]);
			ConceptInfo ci = (ConceptInfo) _htConcepts.get(key);
			indexes[i] = ci.getIndex();
		}
		return indexes;
	}

	public int[] getDownstreamConceptsIndexes(Concept conc) {
		Concept[] dwn = getDownstreamConcepts(conc);
		int[] indexes = new int[dwn.length];
		for (int i = 0; i < dwn.length; i++) {
			String key = getConceptKey(dwn[i]);
			ConceptInfo ci = (ConceptInfo) _htConcepts.get(key);
			indexes[i] = ci.getIndex();
		}
		return indexes;
	}

	/**
	 * Each element is one path's vector of concepts, starting at conc and ending at a root.
	 */
	public Vector getShortestPaths(Concept conc) {
		Vector shortestPaths = findMinPaths(conc);
		Vector aux = new Vector(shortestPaths.size());
		for (int i = 0; i < shortestPaths.size(); i++) {
			Path path = (Path) shortestPaths.get(i);
			aux.add(path.getInternalVector());
		}
		return aux;
	}

	/*
	 * Replaces #, ;, : and line breaks with spaces.
	 */
	public String cleanUpConcept(String cLabel) {
		// Replacing rather than removing keeps the label length and stops labels from breaking the
		// separators used in the encodings.
		char[] aux = cLabel.toCharArray();
		for (int i = 0; i < aux.length; i++) {
			if (MapEncoderV3.INVALID_CHARS.indexOf(String.valueOf(aux[i])) >= 0)
				aux[i] = ' ';
		}
		return new String(aux);
	}

	public int getConceptCount() {
		return _cInfos.length;
	}

	/**
	 * Position i holds the concept whose ConceptInfo index is i, matching the indexes in the
	 * encoded propositions.
	 */
	public Concept[] getConceptList(int n) {
		Concept[] res = new Concept[_cInfos.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = _cInfos[i].getConceptRef();
		}
		return res;
	}

	/**
	 * A concept at index 1 with upstream concepts 0 and 2 and downstream concept 3 encodes as
	 * "0,2:1:3". A concept at index 4 with no neighbours gives ":4:".
	 */
	public String[] getEncodedPropositions(int n, Concept[] cl) {
		int length = _cInfos.length;
		String[] res = new String[length];
		ConceptInfo cInfo;
		for (int i = 0; i < length; i++) {
			cInfo = _cInfos[i];
			String aux = getEncodingForIndexes(cInfo.getUpstreamIndexes());
			aux += ":" + i + ":";
			aux += getEncodingForIndexes(cInfo.getDownstreamIndexes());
			res[i] = aux;
		}
		return res;
	}

	// does nothing
	public void addSelectedLinks(Object obj) {}

	/**
	 * The constructor already computes roots, so this lazy path only runs when that step produced
	 * null.
	 */
	public Concept[] getRootConcepts() {
		if (_rootConcepts == null)
			_rootConcepts = findRootConcepts();
		return _rootConcepts;
	}

	private void encode() {
		if ("".equals(_encodedMap)) {
			_encodedMap = getEncodedMap(_conceptMap);
		}
	}

	/**
	 * Before roots are known this returns false for every concept, so path searches find nothing.
	 */
	private boolean isRootNode(Concept c) {
		boolean match = false;
		if (_rootConcepts != null) {
			int i = 0;
			while (!match && i < _rootConcepts.length) {
				match = _rootConcepts[i].equals(c);
				i++;
			}
		}
		return match;
	}

	private void updateRoots() {
		_rootConcepts = findRootConcepts();
	}

	/**
	 * For A linked to B this gives "A;B;:0:1;0:1:;". Every label and every entry is followed by
	 * ';', unlike the '#'-separated enhanced form.
	 */
	private String getEncodedMap(ConceptMap cm) {

		calculateIndexes(cm);
		StringBuffer encMap = new StringBuffer("");

		for (int i = 0; i < _cInfos.length; i++) {
			ConceptInfo ci = _cInfos[i];
			String lbl = cleanUpConcept(ci.getConceptRef().getLabel());
			//If the concept is empty, we replace it with an special token
			if(lbl.trim().equals(""))
				lbl = CONCEPT_EMPTY_TEXT;
			encMap.append(lbl);
			encMap.append(";");
		}

		for (int i = 0; i < _cInfos.length; i++) {
			ConceptInfo ci = _cInfos[i];
			int index = ci.getIndex();
			String up = getEncodingForIndexes(ci.getUpstreamIndexes());
			String dwn = getEncodingForIndexes(ci.getDownstreamIndexes());
			encMap.append(up + ":" + index + ":" + dwn + ";");
		}

		return encMap.toString();
	}

	/**
	 * Returns every path of minimum length from conc up to a root. The result is empty when no
	 * root can be reached.
	 */
	private Vector findMinPaths(Concept conc) {
		// Sizes count the concepts on a path, both ends included, so a concept that is itself a
		// root yields one path of size 1.
		int minPathSize = Integer.MAX_VALUE;
		Vector allPaths = findAllPaths(conc);
		Vector minPaths = new Vector();

		for (int i = 0; i < allPaths.size(); i++) {
			Path path = (Path) allPaths.get(i);
			int size = path.getSize();
			if (size < minPathSize)
				minPathSize = size;
		}
		for (int i = 0; i < allPaths.size(); i++) {
			Path path = (Path) allPaths.get(i);
			int size = path.getSize();
			if (size == minPathSize)
				minPaths.add(path);
		}

		return minPaths;
	}

	private Vector findAllPaths(Concept c) {
		Vector v = new Vector();
		return findAllPaths(c, v);
	}

	private Vector findAllPaths(Concept c, Vector visitedNodes) {

		// The recursion stops at roots, so each returned path ends at a root.
		if (isRootNode(c)) {
			Path p = new Path();
			p.add(c);
			Vector v = new Vector();
			v.add(p);
			return v;
		}

		Vector pathsToReturn = new Vector();

		// do a depth search from this node to the roots, navigating from each
		// node to its parents
		Vector upstreamConcs = getUpstreamConceptsV(c);
		Enumeration en = upstreamConcs.elements();

		while (en.hasMoreElements()) {
			Concept conc = (Concept) en.nextElement();
			// visitedNodes holds only the concepts already on the current path below c, which
			// stops cycles. Each branch gets its own copy, so a concept can be explored again
			// through another branch.
			if (!visitedNodes.contains(conc)) {
				Vector visitedNodesAux = (Vector) visitedNodes.clone();
				visitedNodesAux.add(c);

				Vector upPaths = findAllPaths(conc, visitedNodesAux);
				for (int i = 0; i < upPaths.size(); i++) {
					Path p = (Path) upPaths.elementAt(i);
					// add() prepends, so after recursion unwinds the path runs from the original
					// concept up to the root.
					p.add(c);
					pathsToReturn.add(p);
				}
			}
		}
		return pathsToReturn;
	}

	/**
	 * Returns the set of concepts which are the upstream-neighbours to this
	 * node. This is a recursive function but it only goes up one level at a
	 * time (and keeps calling itself recursively again until a concept node is
	 * found).
	 */
	private Vector getUpstreamConceptsV(Node node) {
		// Incoming connections are followed back through any chain of linking phrases to the first
		// concept on each. Other node types are ignored, and nothing is de-duplicated.
		Vector res = new Vector(7, 3);
		Connection conn;
		Node nAux;
		Enumeration en = node.getIncomingConnectionRefs();
		while (en.hasMoreElements()) {
			conn = (Connection) en.nextElement();
			nAux = conn.getFirstNodeRef();
			if (nAux instanceof Concept) {
				res.add(nAux);
			}
			else if (nAux instanceof LinkingPhrase) {
				Vector vAux = getUpstreamConceptsV(nAux);
				res.addAll(vAux);
			}
		}
		return res;
	}

	/**
	 * Returns the set of concepts which are the downstream-neighbours to this
	 * node. This is a recursive function but it only goes down one level at a
	 * time (and keeps calling itself recursively again until a concept node is
	 * found).
	 */
	private Vector getDownstreamConceptsV(Node node) {
		Vector res = new Vector(7, 3);
		Connection conn;
		Node nAux;
		Enumeration en = node.getOutgoingConnectionRefs();
		while (en.hasMoreElements()) {
			conn = (Connection) en.nextElement();
			nAux = conn.getSecondNodeRef();
			if (nAux instanceof Concept) {
				res.add(nAux);
			}
			else if (nAux instanceof LinkingPhrase) {
				Vector vAux = getDownstreamConceptsV(nAux);
				res.addAll(vAux);
			}
		}
		return res;
	}

	/**
	 * Roots are found by pruning clones, so _cInfos keeps its full index lists. For A→B→C, leaf
	 * removal drops C and then B, while A is kept because it has no upstream concept; the result
	 * is [A].
	 */
	private Concept[] findRootConcepts() {
		Concept[] rootConcs;
		if (_cInfos == null)
			return null;
		int length = _cInfos.length;
		ConceptInfo conceptInfos[] = new ConceptInfo[length];
		for (int i = 0; i < length; i++) {
			conceptInfos[i] = (ConceptInfo) _cInfos[i].clone();
		}
		// Leaf concepts that have an upstream neighbour are dropped repeatedly, so chains hanging
		// below other concepts vanish. Concepts with no upstream neighbour survive every pruning
		// step, because removeConcept refuses them.
		removeLeaves(conceptInfos);

		boolean removedSomething = true;

		// Concepts reachable downstream from a concept with no upstream neighbours are removed.
		// What remains is the sources plus concepts no source reaches, such as members of isolated
		// cycles.
		while (removedSomething) {
			removedSomething = false;
			for (int i = 0; i < conceptInfos.length; i++) {
				ConceptInfo ci = conceptInfos[i];
				if (ci != null) {
					int[] upIndexes = ci.getUpstreamIndexes();
					if (upIndexes == null || upIndexes.length == 0) {
						int idx = ci.getIndex();
						int[] exceptions = new int[1];
						exceptions[0] = idx;
						removedSomething = removeReachableConcepts(
								conceptInfos, idx);
					}
				}
			}
		}

		removedSomething = true;

		// Any remaining concept with both upstream and downstream neighbours is removed. The scan
		// restarts from index 0 after each removal, because the loop condition stops at the first
		// success.
		while (removedSomething) {
			removedSomething = false;
			for (int i = 0; i < length && !removedSomething; i++) {
				ConceptInfo ci = conceptInfos[i];
				if (ci != null) {
					int[] downIndexes = ci.getDownstreamIndexes();
					int[] upIndexes = ci.getUpstreamIndexes();
					if ((downIndexes != null && downIndexes.length > 0) &&
							(upIndexes != null && upIndexes.length > 0)) {
						ci.setDownstreamIndexes(null);
						removedSomething = removeConcept(conceptInfos,
								ci.getIndex());
					}
				}
			}
		}

		Vector v = new Vector();
		for (int i = 0; i < conceptInfos.length; i++) {
			ConceptInfo ciAux = conceptInfos[i];
			if (ciAux != null) {
				// The survivor is mapped back to its original ConceptInfo, so ranking uses its
				// full downstream list rather than the pruned one.
				ConceptInfo ci = _cInfos[ciAux.getIndex()];
				if (ci != null)
					v.add(ci);
			}
		}

		// Orders by downstream count, largest first, with null lists last; Collections.sort is
		// stable, so ties keep index order.
		Comparator comp = new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				final int FIRST_BIGGER = -1;
				final int SECOND_BIGGER = 1;
				final int BOTH_EQUAL = 0;

				int[] down1 = ((ConceptInfo) obj1).getDownstreamIndexes();
				int[] down2 = ((ConceptInfo) obj2).getDownstreamIndexes();
				if (down1 == null || down2 == null) {
					if (down1 == null && down2 == null)
						return BOTH_EQUAL;
					if (down1 == null)
						return SECOND_BIGGER;
					else if (down2 == null)
						return FIRST_BIGGER;
				}
				else {
					if (down1.length > down2.length)
						return FIRST_BIGGER;
					else if (down1.length < down2.length)
						return SECOND_BIGGER;
					else
						return BOTH_EQUAL;
				}
				return BOTH_EQUAL;
			}
		};
		Collections.sort(v, comp);

		rootConcs = new Concept[v.size()];
		for (int i = 0; i < rootConcs.length; i++) {
			ConceptInfo ci = (ConceptInfo) v.get(i);
			rootConcs[i] = ci.getConceptRef();
		}

		v = null;

		return rootConcs;
	}

	private void removeLeaves(ConceptInfo[] cInfos) {
		int length = cInfos.length;
		boolean continueRemoving = true;
		while (continueRemoving) {
			continueRemoving = false;
			for (int i = 0; i < length; i++) {
				ConceptInfo ciAux = cInfos[i];
				if (ciAux != null) {
					if (isLeafConcept(ciAux)) {
						continueRemoving = removeConcept(cInfos, ciAux
								.getIndex());
					}
				}
			}
		}
	}

	/** returns true if this concept has no downstream concepts */
	private boolean isLeafConcept(ConceptInfo ci) {
		int[] aux = ci.getDownstreamIndexes();
		return (aux == null || aux.length == 0);
	}

	private boolean removeReachableConcepts(ConceptInfo[] cInfos, int index) {
		Vector v = new Vector();
		int[] exceptions = new int[1];
		exceptions[0] = index;
		return removeReachableConcepts(cInfos, index, exceptions, v);
	}

	/**
	 * Walks depth-first down from index, clearing each reachable concept after its own
	 * descendants. visitedNodes, copied per branch, holds the concepts on the current path so that
	 * cycles end.
	 */
	private boolean removeReachableConcepts(ConceptInfo[] cInfos, int index,
			int exceptions[], Vector visitedNodes) {

		if (cInfos == null)
			return false;
		ConceptInfo ci = cInfos[index];
		if (ci == null)
			return false;
		if (visitedNodes.contains(ci))
			return false;

		int[] downIndexes = ci.getDownstreamIndexes();
		if (downIndexes == null)
			return false;
		boolean removedSomething = false;
		for (int i = 0; i < downIndexes.length; i++) {
			ConceptInfo ciAux = cInfos[downIndexes[i]];
			if (ciAux != null) {
				int ciIndex = ciAux.getIndex();
				Vector vAux = (Vector) visitedNodes.clone();
				vAux.add(ci);
				removedSomething = removeReachableConcepts(cInfos, ciIndex,
						exceptions, vAux);
				removedSomething |= removeConcept(cInfos, ciIndex);
			}
		}
		return removedSomething;
	}

	/**
	 * The concept always loses its downstream list and is cut from each upstream neighbour's
	 * downstream list. Its slot is nulled, and true returned, only when it has at least one
	 * upstream neighbour.
	 */
	private boolean removeConcept(ConceptInfo[] cInfos, int index) {
		ConceptInfo ci = cInfos[index];
		if (ci == null)
			return false;
		//first, set to null its downstream concepts
		ci.setDownstreamIndexes(null);
		//next, update the upstream concepts
		int[] upIndexes = ci.getUpstreamIndexes();
		if (upIndexes != null) {
			for (int i = 0; i < upIndexes.length; i++) {
				ConceptInfo ciAux = cInfos[upIndexes[i]];
				if (ciAux != null) {
					int[] arrAux = ciAux.getDownstreamIndexes();
					if (arrAux != null) {
						arrAux = removeElement(arrAux, index);
						ciAux.setDownstreamIndexes(arrAux);
					}
				}
			}
			if (upIndexes.length > 0) {
				cInfos[index] = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops every occurrence: removing 1 from {1,3,1} gives {3}. The input array is left
	 * unchanged.
	 */
	private int[] removeElement(int[] arr, int elem) {
		if (arr == null)
			return null;
		int newSize = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != elem)
				newSize++;
		}
		int[] arrAux = new int[newSize];
		int j = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != elem)
				arrAux[j++] = arr[i];
		}
		return arrAux;
	}

	private static boolean containsElement(int[] arr, int elem) {
		boolean contained = false;
		if (arr == null)
			return false;
		int i = 0;
		while (i < arr.length && !contained) {
			contained = arr[i] == elem;
			i++;
		}
		return contained;
	}

	/**
	 * This class keeps the current reference to a Concept in the graph as well
	 * as the indexes of all Concept's neighbors.
	 */
	private class ConceptInfo {

		ConceptInfo(Concept conc, int index) {
			_conceptRef = conc;
			_conceptIndex = index;
		}

		/**
		 * Sets the flag indicating that the label of this concept appears twice
		 * in the map.
		 */
		void setDuplicated(boolean b) {
			_duplicatedLabel = b;
		}

		/**
		 * Returns true if the label of this concept appears twice in the map.
		 */
		boolean isDuplicated() {
			return _duplicatedLabel;
		}

		int getIndex() {
			return _conceptIndex;
		}

		void setUpstreamIndexes(int[] indexes) {
			_upstreamIndexes = indexes;
		}

		void setDownstreamIndexes(int[] indexes) {
			_downstreamIndexes = indexes;
		}

		Concept getConceptRef() {
			return _conceptRef;
		}

		int[] getUpstreamIndexes() {
			return _upstreamIndexes;
		}

		int[] getDownstreamIndexes() {
			return _downstreamIndexes;
		}

		/**
		 * Copies both index arrays, so pruning a clone in findRootConcepts leaves the original
		 * lists intact; a null array stays null.
		 */
		@Override
		protected Object clone() {
			ConceptInfo ci = new ConceptInfo(_conceptRef, _conceptIndex);
			if (_downstreamIndexes != null) {
				int size = _downstreamIndexes.length;
				int[] arrAux = new int[size];
				System.arraycopy(_downstreamIndexes, 0, arrAux, 0, size);
				ci.setDownstreamIndexes(arrAux);
			}
			if (_upstreamIndexes != null) {
				int size = _upstreamIndexes.length;
				int[] arrAux = new int[size];
				System.arraycopy(_upstreamIndexes, 0, arrAux, 0, size);
				ci.setUpstreamIndexes(arrAux);
			}
			return ci;
		}

		Concept _conceptRef;
		/**
		 * Position of this concept in _cInfos and in every encoded index list.
		 */
		int _conceptIndex;
		int[] _downstreamIndexes = null;
		int[] _upstreamIndexes = null;
		boolean _duplicatedLabel = false;

	}

	/*
	 * Returns the unique key used to identify a concept. If the label
	 * appears more than once in the map this method returns the label
	 * followed by "_" and a sequential number that is >= 1.
	 * */
	private String getConceptKey(Concept conc) {
		// Concepts are matched by identity, so the same object always gets the same key. The first
		// concept with a label gets the bare label, and later ones get "_1", "_2" in first-seen
		// order; three concepts labelled "x" get "x", "x_1", "x_2".
		String lbl = conc.getLabel();
		Vector vAux = (Vector) _concKeys.get(lbl);
		if (vAux == null) {
			vAux = new Vector(3);
			vAux.add(conc);
			_concKeys.put(lbl, vAux);
			return lbl;
		}

		for (int i = 0; i < vAux.size(); i++) {
			if (vAux.get(i) == conc) {
				if (i == 0) {
					return lbl;
				}
				else {
					return lbl + "_" + i;
				}
			}
		}

		vAux.add(conc);
		return lbl + "_" + (vAux.size() - 1);

	}

	/*
	 * This class represents a path to a node
	 */
	private class Path {

		void add(Concept conc) {
			_pathVector.add(0, conc);
		}

		int getSize() {
			return _pathVector.size();
		}

		/**
		 * Returns the live vector, so changes to the result change the path.
		 */
		Vector getInternalVector() {
			return _pathVector;
		}

		Vector _pathVector = new Vector();

	}

	/**
	 * Set only by the component constructor; null otherwise.
	 */
	protected CMapComponent _cmc = null;
	private Concept[] _rootConcepts = null;
	private String _encodedMap = "";
	private ConceptMap _conceptMap;
	/**
	 * Concept key to ConceptInfo, filled by calculateIndexes.
	 */
	private Hashtable _htConcepts = new Hashtable(50);
	/**
	 * Label to the concepts carrying it, in first-seen order; a concept's position gives its key
	 * suffix.
	 */
	private Hashtable _concKeys = new Hashtable(50);
	/**
	 * Entry i describes the concept with index i.
	 */
	private ConceptInfo[] _cInfos;

	/**
	 * The separator characters of the encodings.
	 */
	private final static String INVALID_CHARS = "#;:\n";
	/**
	 * Written in place of labels that are blank after cleaning.
	 */
	protected static final String CONCEPT_EMPTY_TEXT = "????";

}

/*
 * Serializes a concept map into flat text made of named sections, each written as
 * "#Name[content]". Concepts and linking phrases are referred to by their position in arrays that
 * encodeMap gathers once into _concepts and _lphrases. The listing methods that follow resolve
 * nodes to indices against those arrays through findNodeIndex, so they must run after that step.
 * Concept and linking phrase labels pass through cleanLabel so the separator characters can't
 * appear inside them, and the finished text is cached in _encodedMap. Root concepts and shortest
 * paths come from the MapEncoderV3 superclass, and selected concepts come from the optional
 * CMapComponent.
 */
package nlk.wsServer.util;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.indexer.ws.MapEncoderV3;
import nlk.util.CMapComponent;

public class EnhancedMapEncoder extends MapEncoderV3
{
	// Useful chars to use
	public static final String	SECTION_SEP = "#";
	public static final String	SECTION_BEGIN = "[";
	public static final String	SECTION_END = "]";
	public static final String	CONCEPT_SEP = ";";
	public static final String	CONC_REL_SEP = "^";
	public static final String	CONC_LP_IDX_SEP = ",";
	public static final String	CONC_IDX_REL_SEP = "|"; // as in "rel|1"
	public static final String	LP_LP_IDX_SEP = ":"; // as in "rel:1"
	public static final String	PATH_INDEX_SEP = ",";
	public static final String	PATH_SEP = "|";
	// This string containts 
	// carriage return, tab, line feed and all the cool chars I've used above
	public static final String	INVALID_CHARS = "\r\t\n^,;:#[]";
	// Section names
	public static final String SECTION_NAME_MAP_NAME = "MapName";
	public static final String SECTION_NAME_CONCEPTS = "Concepts";
	public static final String SECTION_NAME_LPHRASES = "LinkingPhrases";
	public static final String SECTION_NAME_ROOT_CONCS = "RootConcepts";
	public static final String SECTION_NAME_RELATIONS = "Relations";
	public static final String SECTION_NAME_SHORT_PATHS = "ShortestPaths";
	public static final String SECTION_NAME_SEL_CONCS = "SelectedConcepts";
	public static final String SECTION_NAME_VERSION = "Version";
	
	public static final String	EMPTY_LABEL_TEXT = "<empty>";
	public static final String	ENCODER_VERSION = "1.1";
	
    public EnhancedMapEncoder(ConceptMap cMap)
    {
    	super (cMap);
    	_cMapRef = cMap;
    }
    
    public EnhancedMapEncoder(CMapComponent cmc)
    {
    	// The component's underlying concept map is passed to the other constructor and _cmc is
    	// set afterwards. With the ConceptMap constructor _cmc stays null, which leaves the
    	// SelectedConcepts section empty.
    	this (cmc.getGraphicalConceptMapRef().getConceptMapRef());
		_cmc = cmc;
    }

    @Override
    public String getEncodedMap()
    {
		// Encoding runs only on the first call; later calls return the same string even if the map
		// has changed since.
		if (_encodedMap == null)
		    _encodedMap = encodeMap();
		
		return _encodedMap;
    }

    /*
    encoding schema:
    #MapName[+mapTitle+]
    #Concepts[+conceptListing+]
    #LinkingPhrases[+linkingPhraseListing+]
    #RootConcepts[+rootConceptsList+]
    #Relations[+relationsList+]
    #ShortestPaths[+shortestPathsListing+]
    #SelectedConcepts[+selectedConceptList+]
    #Version[+encoderVersion+]
    */
    private String encodeMap()
    {
		// These two arrays fix the index of every concept and linking phrase for the rest of the
		// encoding; once _concepts is set, getConcepts returns this cached array on every later
		// call.
		_concepts = getConcepts();
		_lphrases = getLinkingPhrases();
		
		// Section framing characters in the title are replaced with spaces so the sections read
		// back intact.
		String title    = String.valueOf(_cMapRef.getResourceInfoRef().getResourceName())
			.replace(SECTION_SEP.charAt(0), ' ').replace(SECTION_BEGIN.charAt(0), ' ')
			.replace(SECTION_END.charAt(0), ' ');
		// Most of these methods resolve node indices against the arrays set above, so they must
		// not run before them; the section order in the output is set by the addSection calls
		// below, not by this order.
		String concs    = getConceptListing();
	    String lphrases = getLinkingPhraseListing();
	    String rootConcs = getRootConceptsList();
	    String shortestPaths = getShortestPathsListing();
	    String relations = getRelationsList();
	    String selConcepts = getSelectedConceptList();
	    String version = getEncoderVersion();
	    
	    StringBuffer sb = new StringBuffer();
	    addSection(SECTION_NAME_MAP_NAME, title, sb);
	    addSection(SECTION_NAME_CONCEPTS, concs, sb);
	    addSection(SECTION_NAME_LPHRASES, lphrases, sb);
	    addSection(SECTION_NAME_ROOT_CONCS, rootConcs, sb);
	    addSection(SECTION_NAME_RELATIONS, relations, sb);
	    addSection(SECTION_NAME_SHORT_PATHS, shortestPaths, sb);
	    addSection(SECTION_NAME_SEL_CONCS, selConcepts, sb);
	    addSection(SECTION_NAME_VERSION, version, sb);
	    
	    return sb.toString();
    }
    
    private void addSection(String title, String content, StringBuffer sb)
    {
    	// For example, section "Version" with content "1.1" appends "#Version[1.1]".
    	sb.append(SECTION_SEP).append(title);
    	sb.append(SECTION_BEGIN).append(content);
    	sb.append(SECTION_END);
    }
    
    protected String getSelectedConceptList()
    {
    	String result = "";

    	if (_cmc != null)
	    {
	    	// Get the selected concepts
			Enumeration en = _cmc.getSelectedGraphicalEntitys();
			// Selected entities are filtered to concepts first, so that hasMoreElements in the
			// second loop sees only concepts and a comma lands only between indices; e.g. selected
			// concepts at positions 3 and 5 give "3,5".
			Vector vAux = new Vector();
			while (en.hasMoreElements())
			{
				Object obj = en.nextElement();
				if (obj instanceof GraphicalConcept)
					vAux.add(obj);
			}
			// Prepare the output
			StringBuffer sb = new StringBuffer();
			en = vAux.elements();
			while (en.hasMoreElements())
			{
				GraphicalConcept gc = (GraphicalConcept)en.nextElement();
				Concept conc = gc.getConceptRef();
				int concIndex = findNodeIndex(conc, _concepts);
				sb.append(concIndex);
				if (en.hasMoreElements())
					sb.append(PATH_INDEX_SEP);
			}
			// done
			result = sb.toString();
	    }
	    
	    return result;
    }
    
    protected String getEncoderVersion()
    {
    	return ENCODER_VERSION;
    }
    
    protected String getRelationsList()
    {
    	StringBuffer sb = new StringBuffer();
    	// One relation group is written per concept, in concept array order, joined by ";", so the
    	// group at position i belongs to concept i.
    	for (int i=0; i<_concepts.length; i++)
    	{
    		// append a separator if applicable
    		if (i != 0)
    			sb.append(CONCEPT_SEP);
    		
    		Concept c = _concepts[i];
    		String aux = relationsForConcept(c);
    		
    		sb.append(aux);
    		
    	}
    	return sb.toString();
    }
    
    protected String relationsForConcept(Concept c)
    {
    	StringBuffer sb = new StringBuffer();
    	// Each group has the shape "incoming|index|outgoing". Example: concept 2 with an incoming
    	// link from concept 0, an incoming link from concept 1 through linking phrase 3, and an
    	// outgoing link through linking phrase 0 to concept 4 gives "0^1,3|2|4,0". Linked
    	// relations are written concept index first, then linking phrase index, in both
    	// directions, and entries are joined by "^".
    	int cIndex = findNodeIndex(c, _concepts);
    	// Process the incoming connections
    	Enumeration en = c.getIncomingConnectionRefs();
    	while (en.hasMoreElements())
    	{
    		Connection conn = (Connection)en.nextElement();
    		Node node = conn.getFirstNodeRef();
    		// A direct concept-to-concept connection is written as the bare concept index.
    		if (node instanceof Concept)
    		{
    			int concIndex = findNodeIndex(node, _concepts);
    			sb.append(concIndex);
    		}
    		else if (node instanceof LinkingPhrase)
    		{
    			LinkingPhrase lp = (LinkingPhrase)node;
    			int lpIndex = findNodeIndex(lp, _lphrases);
    			// find the concept on the left hand side of the linking phrase, if any
    			Enumeration lpEnum = lp.getIncomingConnectionRefs();
    			// Each concept feeding into the linking phrase yields its own "concept,phrase"
    			// pair, so a phrase with two sources gives two entries.
    			while (lpEnum.hasMoreElements())
    			{
    				conn = (Connection)lpEnum.nextElement();
    				node = conn.getFirstNodeRef();
    				if (node instanceof Concept)
    				{
    					int concIndex = findNodeIndex(node, _concepts);
    					sb.append(concIndex);
    					sb.append(CONC_LP_IDX_SEP);
    					sb.append(lpIndex);
    				}
    				else if (node instanceof LinkingPhrase)
    				{
    					// Do nothing for the moment
    				}
    				if (lpEnum.hasMoreElements())
    					sb.append(CONC_REL_SEP);
    			}
    		}
    		if (en.hasMoreElements())
    			sb.append(CONC_REL_SEP);
    	}
    	// Append the current concept index to the result
    	sb.append(CONC_IDX_REL_SEP).append(cIndex).append(CONC_IDX_REL_SEP);
    	// Process the outgoing connections
    	en = c.getOutgoingConnectionRefs();
    	while (en.hasMoreElements())
    	{
    		Connection conn = (Connection)en.nextElement();
    		Node node = conn.getSecondNodeRef();
    		if (node instanceof Concept)
    		{
    			int concIndex = findNodeIndex(node, _concepts);
    			sb.append(concIndex);
    		}
    		else if (node instanceof LinkingPhrase)
    		{
    			LinkingPhrase lp = (LinkingPhrase)node;
    			int lpIndex = findNodeIndex(lp, _lphrases);
    			// find the concept on the right hand side of the linking phrase, if any
    			Enumeration lpEnum = lp.getOutgoingConnectionRefs();
    			// Mirrors the incoming case, taking the concepts on the phrase's outgoing side.
    			while (lpEnum.hasMoreElements())
    			{
    				conn = (Connection)lpEnum.nextElement();
    				node = conn.getSecondNodeRef();
    				if (node instanceof Concept)
    				{
    					int concIndex = findNodeIndex(node, _concepts);
    					sb.append(concIndex);
    					sb.append(CONC_LP_IDX_SEP);
    					sb.append(lpIndex);
    				}
    				else if (node instanceof LinkingPhrase)
    				{
    					// Do nothing for the moment
    				}
    				if (lpEnum.hasMoreElements())
    					sb.append(CONC_REL_SEP);
    			}
    		}
    		// As in the incoming loop, this separator is written after every outgoing connection.
    		if (en.hasMoreElements())
    			sb.append(CONC_REL_SEP);
    	}
    	return sb.toString();
    }
    
    protected String getConceptListing()
    {
		Concept[] concepts = getConcepts();		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<concepts.length; i++)
		{
			// cleanLabel keeps separators out of labels, so ";" only ever divides entries here;
			// the position in this list is the index the other sections use for the concept.
			String aux = concepts[i].getLabel();
			aux = cleanLabel(aux);
			if (i != 0) 
				sb.append(CONCEPT_SEP);
		    sb.append(aux);
		}
		
		return sb.toString();
    }
    
    protected String getLinkingPhraseListing()
    {
		LinkingPhrase[] lps = getLinkingPhrases();		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<lps.length; i++)
		{
			String aux = lps[i].getLabel();
			aux = cleanLabel(aux);
			if (i != 0) 
				sb.append(CONCEPT_SEP);
		    sb.append(aux);
		}
		return sb.toString();	    	
    }
    
    protected String getRootConceptsList()
    {
    	// Indices are resolved against _concepts and joined by ","; a null result from the
    	// superclass gives an empty section.
    	Concept[] roots = super.getRootConcepts();
    	if (roots == null) 
    		return "";
    	
    	StringBuffer sb = new StringBuffer();    	
    	for (int i=0; i<roots.length; i++)
    	{
    		int index = findNodeIndex(roots[i], _concepts);
    		if (i != 0) 
    			sb.append(PATH_INDEX_SEP);
    		sb.append(index);
    	}
    	
    	return sb.toString();
    }
    
    protected String getShortestPathsListing()
    {
		Concept[] allConcepts = getConcepts();
		
		if (allConcepts == null) 
			return "";
		
		StringBuffer sb = new StringBuffer();
		// One entry per concept is joined by ";", paths within an entry by "|", and concept
		// indices within a path by ","; e.g. concept 0 with paths 0→1 and 0→2 and concept 1 with
		// none gives "0,1|0,2;". Concepts without paths still get their empty slot, so positions
		// stay aligned with concept indices.
		for (int i=0; i<allConcepts.length; i++)
		{
			Concept conc = allConcepts[i];
			Vector shortPaths = getShortestPaths(conc);
			if (i != 0) 
				sb.append(CONCEPT_SEP);
			for (int j=0; j<shortPaths.size(); j++)
			{
				Vector path = (Vector)shortPaths.get(j);
				if (j != 0) 
					sb.append(PATH_SEP);
				for (int k=0; k<path.size(); k++)
				{
					conc = (Concept)path.get(k);
					int index = findNodeIndex(conc, allConcepts);
					if (k != 0) 
						sb.append(PATH_INDEX_SEP);
					sb.append(index);
				}
			}
		}
		
		return sb.toString();    	
    }
    
    /*
     * Gets the concepts from the composed ConceptMap
     */
    protected Concept[] getConcepts()
    {
    	if (_concepts != null) {
    		return _concepts;
    	}
    	
    	ConceptMap cm = _cMapRef;
		
		// The array is sized from the map's concept count and filled in enumeration order; that
		// order is the index each concept carries in every section.
		int size = cm.getNumConcepts();
		int i = 0;
		Concept[] concepts = new Concept[size];
		
		Enumeration en = cm.getConceptRefs();
		while (en.hasMoreElements()) {
			concepts[i++] = (Concept)en.nextElement();
		}
    	
		return concepts;
    }

    /**
     * Finds the index of the node in an array of nodes.
     * By equality, we compare Concepts and LinkingPhrases
     */
    protected int findNodeIndex(Node node, Node[] nodeArr)
    {
    	// Comparison uses equals, and -1 is returned when the node is not in the array; that value
    	// then appears as "-1" in the output.
    	int idx = -1;
    	for (int i=0; i<nodeArr.length; i++)
    	{
    		if ( nodeArr[i].equals(node) )
    		{
    			idx = i;
    			break;
    		}
    	}
    	return idx;
    }
    
    protected LinkingPhrase[] getLinkingPhrases()
    {
		ConceptMap cm = _cMapRef;
		
		// Not cached: each call builds a fresh array, again in the map's enumeration order.
		int size = cm.getNumLinkingPhrases();
		int i = 0;
		LinkingPhrase[] lphrases = new LinkingPhrase[size];
		
		Enumeration en = cm.getLinkingPhraseRefs();
		while (en.hasMoreElements()) {
			lphrases[i++] = (LinkingPhrase)en.nextElement();
		}    	
    	
		return lphrases;
    }
    
	protected String cleanLabel(String lbl)
	{
		// Each invalid character becomes a space before trimming, so "a;b" becomes "a b". A label
		// left blank after trimming is written as EMPTY_LABEL_TEXT.
		for (int i=0; i<INVALID_CHARS.length(); i++)
			lbl = lbl.replace(INVALID_CHARS.charAt(i), ' ');
	
		lbl = lbl.trim();
		if (isEmptyLabel(lbl))
			lbl = EMPTY_LABEL_TEXT;
		return lbl;
	}
	
	// Labels wrapped in '??' (like '?? phrase ??') count as empty,
	// as do blank labels
	public static boolean isEmptyLabel(String lbl)
	{
		// The length check needs more than three characters, so "????" counts as empty but "???"
		// does not.
		boolean is = (lbl.startsWith("??") && lbl.endsWith("??") && lbl.length() > 3) ||
		                lbl.trim().equals("");
		return is;
	}


    /* Instance variables */
	private CMapComponent	_cmc = null;
	/**
	 * Set by both constructors; all map data is read through this reference.
	 */
	private ConceptMap		_cMapRef;
	/**
	 * Filled by encodeMap and kept for the object's life; the positions in this array are the ids
	 * used throughout the output.
	 */
	private Concept[] 		_concepts = null;
	private LinkingPhrase[]	_lphrases = null;
	/**
	 * Cache for getEncodedMap, which stays null until the first call.
	 */
	private String 			_encodedMap = null;
}

package nlk.wsServer.metasearch;

import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import us.quadenia.cmapsearch.util.parsers.CXLMapParser;

public class MetasearchQueryBuilder 
{  
    // Invalid chars, replaced by spaces in concept labels
    public final static String INVALID_CHARS = "#*+-/=@%&?!|\\.,;:'\"()[]{}<>\n\r" ;
    
    public MetasearchQueryBuilder(String encodedMap)
    {
        _encodedMap = encodedMap ;
        _mapParser = new CXLMapParser(_encodedMap);
    }
    
    public String getMetasearchQuery()
    {
        _msQuery = getMetasearchQuery(0, true) ;
        return _msQuery ;
    }
    
    public String getMetasearchQuery(int ignoreN, boolean addSelected)
    {
        _msQuery = buildQuery(ignoreN, addSelected);
        return (_msQuery) ;
    }
    
    /**
     * Returns the number of concepts with downstream concepts that remain
     * when 'ignoreN' of them are left out (0 if 'ignoreN' exceeds them),
     * plus one if there is a root concept.
     * 
     * @param ignoreN - how many of the non-terminal concepts not to be used
     * @return number of elements in the query
     */
    public int numElementsInQuery(int ignoreN)
    {    	
        String[] aux = _mapParser.getConceptsWithMoreDownstreamConcepts();
        int num = 0 ;
        if (aux != null)
        { 
            // Clamping keeps the count from going negative. With 4 such concepts, ignoreN 6 gives
            // 0, or 1 when a root exists.
            if (ignoreN >= aux.length)
                ignoreN = aux.length ; // turn auto safe-mode on
            num = aux.length - ignoreN ;
        }
        if (_mapParser.getRootConcept() != null)
            num++ ;
        return num ;
    }
    
    /**
     * The returned value tells how many elements can be removed
     * with a subsequent call to getMetasearchQuery(numToRemove, addSelected)
     * 
     * @return number of concepts with downstream concepts
     */
    public int numRemovableElements()
    {
    	String[] arrAux = _mapParser.getConceptsWithMoreDownstreamConcepts() ;
        return (arrAux != null? arrAux.length : 0) ; 
    }
    
    public boolean canRemove(int n)
    {
        // Negative n also passes. removeRandomly treats it as removing nothing.
        return (n <= numRemovableElements()) ;
    }
    
    /**
     * Builds the metasearch query string. The root concept is quoted if it is
     * short enough or the map has fewer than two concepts; then 'ignoreN'
     * randomly chosen concepts with downstream concepts are left out and the
     * short remaining ones are quoted. If 'addSelected' is set, the selected
     * concepts are added in any case.
     * 
     * @param ignoreN - how many non-terminal concepts to remove
     * @param addSelected - indicates if selected concepts should be added
     * @return - metasearch query
     */
    private String buildQuery(int ignoreN, boolean addSelected)
    {
        String encMap = _encodedMap ;
        String squery = null ;
        String sAuxConcepts[] ;
        String sConcepts[] = _mapParser.getConcepts() ;
        String sroot = _mapParser.getRootConcept() ;
        String aux ;
        
        /* first try if root is short enough to qualify */
        if (getWordCount(sroot) < 3 || sConcepts.length < 2)
        {
            // After this line sroot is the cleaned label, not the raw one, so the duplicate check
            // below compares cleaned text against raw labels. The root can then be added twice
            // when its raw label held any of INVALID_CHARS.
            sroot = cleanUpConcept(sroot) ;
            // Labels of two characters or fewer after cleanup are dropped. For example "A." cleans
            // to "A" and is skipped.
            if (sroot.length() > 2)
                squery = "\"" + sroot + "\" " ;
        }
        if (squery == null)
            squery = "" ;
        sAuxConcepts = _mapParser.getConceptsWithMoreDownstreamConcepts() ;
        _mapParser.getHighlightedConcepts() ;
        sAuxConcepts = removeRandomly(sAuxConcepts, ignoreN) ; 
        for (int i=0; i< sAuxConcepts.length; i++)
        {
            // If sroot is null here, this call throws. That happens when the map has no root, the
            // concept count is 2 or more, and the null word count of 0 passes the first test. A
            // null array from the parser also throws at the length check above.
            if (sroot.compareTo(sAuxConcepts[i]) != 0) // avoid duplicate!
            {
                aux = sAuxConcepts[i] ;
                if (getWordCount(aux) < 3)
                {
                    aux = cleanUpConcept(aux) ;
                    if (aux.length() > 2)
                        squery += "\"" + aux + "\" " ;
                }
            }
        }       

        if (addSelected)
        {
	        sAuxConcepts = _mapParser.getHighlightedConcepts() ;
	        if (sAuxConcepts != null)
	        {
		        // Selected concepts skip the word-count and length filters and the duplicate
		        // check, so a highlighted root or concept may appear twice in the query.
		        for (int i=0; i< sAuxConcepts.length; i++)
		        {
		            aux = cleanUpConcept(sAuxConcepts[i]) ;
		            squery += "\"" + aux + "\" " ;
		        }
	        }
        }
        return squery ;
    }
    
    
    /**
     * Returns the input array itself when it is null or numRemove is zero or negative, and a new
     * empty array when numRemove reaches its length. Otherwise it returns a new array that keeps
     * the survivors in their original order.
     */
    private static String[] removeRandomly(String strArr[], int numRemove)
    {
        if (strArr == null || numRemove <= 0)
            return (strArr) ;
        
        // check if all will be removed
        if (numRemove >= strArr.length)
            return (new String[0]) ;

        Vector indexesToRemove = new Vector(numRemove) ;
        int size = strArr.length ;
        Random rand = new Random() ;
        // Draws random indexes until numRemove distinct ones are collected. This always ends
        // because numRemove is below size at this point, but with many collisions it can take
        // several draws per index.
        while (indexesToRemove.size() < numRemove)
        {
            // The int is autoboxed so that Vector.contains compares by Integer.equals and not by
            // identity.
            Integer idx = rand.nextInt(size) ;
            if (!indexesToRemove.contains(idx))
                indexesToRemove.add(idx) ;
        }

        // build new array
        String arrRes[] = new String[(size-numRemove)] ;
        for (int i=0, j=0; i < strArr.length; i++)
        {
            Integer idxAux = i ;
            if (!indexesToRemove.contains(idxAux))
                arrRes[j++] = strArr[i] ;
        }
        return (arrRes) ;
    }
    
    private int getWordCount(String word)
    {
        if (word == null)
            return (0) ;
        
        int counter = 0 ;
        StringTokenizer st = 
            new StringTokenizer(word, " ") ;

        counter = st.countTokens();
        
        return (counter) ;
    }
    
    public String cleanUpConcept(String cLabel)
    {
        if (cLabel == null)
            return ("") ;
        char aux[] = cLabel.toCharArray();
        for (int i=0; i<aux.length; i++)
            if (INVALID_CHARS.indexOf(String.valueOf(aux[i])) >= 0)
               aux[i] = ' ' ;
        return ((new String(aux)).trim()) ;
    }
    
    private String _encodedMap, _msQuery ;
    private CXLMapParser _mapParser ;
}

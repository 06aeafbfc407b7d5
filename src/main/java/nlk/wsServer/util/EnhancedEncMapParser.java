/*
 * Parses an encoded concept map string in the constructor into arrays of concept labels, linking
 * phrases, root and selected concept indexes, and one ConceptRelationInfo per concept that holds
 * its upstream and downstream Relation entries and its paths to the root. The string is cut on '#'
 * into Name[body] sections, which parseSection handles in the order they appear. A ShortestPaths
 * section therefore needs the Relations section before it, because its paths are stored in the
 * ConceptRelationInfo objects that Relations creates. Later queries only read these fields: index
 * lookups become labels through getConcepts, and the ranking methods sort concepts by relation
 * count in a SmallLinkedList and keep those with the highest distinct counts. Concept indexes in
 * every section are zero-based positions in the Concepts list.
 */
package nlk.wsServer.util;

import java.util.StringTokenizer;
import java.util.Vector;

public class EnhancedEncMapParser 
{
    /**
     * Holds one section cut from the encoded map: the text before its first '[' as the name, and
     * the text between that '[' and the section's last character as the body.
     */
    class SectionDescriptor
    {
        public SectionDescriptor(String sectName, String sectBody)
        {
            _sectionName = sectName ;
            _sectionBody = sectBody ;
        }
        
        public String getName()
        {
            return (_sectionName) ;
        }
        
        public String getBody()
        {
            return (_sectionBody) ;
        }
        
        private String _sectionName = "" ;
        private String _sectionBody = "" ;
    }

    /**
     * Relations of one concept, built from its entry in the Relations section; its position in
     * _concRelations is the concept's index, and its path Vector is filled later by
     * processShortestPaths.
     */
    class ConceptRelationInfo
    {
        ConceptRelationInfo(String encodedRel) 
        {
            parseRelationInfo(encodedRel);
            _shortestPathsToRoot = new Vector(); // holds int arrays
        }
            
        protected void parseRelationInfo(String encRel)
        {
            // Text before the first '|' lists upstream relations and text after the last '|' lists
            // downstream ones; a '|' at the very start or end skips that side and leaves its array
            // null, so the count methods return 0. For example "2,0|4,1^5,2" gives one upstream
            // and two downstream relations.
            int index ;
            if ((index = encRel.indexOf("|")) != 0)
            {
                String aux = encRel.substring(0, index) ;
                parseUpstreamRelations(aux) ;
            }    
            
            if ((index = encRel.lastIndexOf("|")) != (encRel.length()-1))
            {
                String aux = encRel.substring(index+1) ;
                parseDownstreamRelations(aux) ;
            }
        }
        
        protected void parseUpstreamRelations(String encRelations)
        {
            _upstreamRelations = parseRelations(encRelations) ;
        }
        
        protected void parseDownstreamRelations(String encRelations)
        {
            _downstreamRelations = parseRelations(encRelations) ;
        }

        protected Relation[] parseRelations(String encRelations)
        {
            // Each '^'-separated token is "conceptIndex,linkingPhraseIndex"; a missing part stays
            // -1, so "3,1^5" yields (3,1) and (5,-1). A non-numeric part throws
            // NumberFormatException, and a string with no tokens gives an empty array.
            StringTokenizer st = 
                new StringTokenizer(encRelations, "^") ;
            String aux ;
            StringTokenizer st2 ;
            int concIndex, lpIndex ;
            Relation[] results ; 
            Relation rel ;
            Vector v = new Vector(5) ;
            
            while (st.hasMoreTokens())
            {
                aux = st.nextToken() ;
                st2 = new StringTokenizer(aux, ",") ;
                concIndex = lpIndex = -1 ;
                if (st2.hasMoreTokens())
                    concIndex = Integer.parseInt(st2.nextToken()) ;
                if (st2.hasMoreTokens())
                    lpIndex = Integer.parseInt(st2.nextToken()) ;
                rel = new Relation(concIndex, lpIndex) ;
                v.add(rel) ;                
            }
            results = new Relation[v.size()] ;
            v.toArray(results) ;
            return (results) ;
        }
      
        protected Vector getShortestPaths()
        {
            return (_shortestPathsToRoot) ;
        }
        
        public int getNumUpstreamConcepts()
        {
            // A side absent from the encoding counts as 0, which is the value the ranking methods
            // sort on.
            if (_upstreamRelations == null)
                return (0) ;
            return (_upstreamRelations.length) ;
        }
        
        public int getNumDownstreamConcepts()
        {
            if (_downstreamRelations == null)
                return (0) ;
            return (_downstreamRelations.length) ;
        }
               
        public int[] getDownstreamConceptsIndexes()
        {
            // Null rather than an empty array when the downstream side was absent; getConcepts
            // passes that null on to its caller.
            if (_downstreamRelations == null)
                return (null) ;
            int size = _downstreamRelations.length ;
            int indexes[] = new int[size] ;
            for (int i=0; i<size; i++)
                indexes[i] = _downstreamRelations[i].getConceptIndex() ;
            return (indexes) ;
        }

        public int[] getUpstreamConceptsIndexes()
        {
            if (_upstreamRelations == null)
                return (null) ;
            int size = _upstreamRelations.length ;
            int indexes[] = new int[size] ;
            for (int i=0; i<size; i++)
                indexes[i] = _upstreamRelations[i].getConceptIndex() ;
            return (indexes) ;
        }
        
        
        public boolean isIndexInUpstreamIndexes(int index)
        {
            // Linear scan that stops at the first relation pointing to the index; false when the
            // upstream side was absent.
            int i = 0 ;
            boolean match = false ;
            
            if (_upstreamRelations != null)
            {
                while (i < _upstreamRelations.length && !match)
                {
                    match = (_upstreamRelations[i].getConceptIndex() == index) ;
                    i++ ;
                }
            }
            return (match) ;
        }
        
        public boolean isIndexInDownstreamIndexes(int index)
        {
            int i = 0 ;
            boolean match = false ;
            
            if (_downstreamRelations != null)
            {
                while (i < _downstreamRelations.length && !match)
                {
                    match = (_downstreamRelations[i].getConceptIndex() == index) ;
                    i++ ;
                }
            }
            return (match) ;
        }
        
        private Relation[] _downstreamRelations, _upstreamRelations ;
        private int _conceptIndex = 0 ;
        private Vector _shortestPathsToRoot ;
    }

    /**
     * One edge of a concept: the other concept's index and the linking phrase index, either being
     * -1 when the encoding left it out.
     */
    class Relation
    {
        Relation(int conceptIndex, int lPhraseIndex)
        {
            _conceptIndex = conceptIndex ;
            _lPhraseIndex = lPhraseIndex ;
        }

        int getConceptIndex()
        {
            return (_conceptIndex) ;
        }

        int getLinkingPhraseIndex()
        {
            return (_lPhraseIndex) ;
        }

        int _conceptIndex, _lPhraseIndex ;
    }
    
    
    /**
     * All parsing happens here, so malformed input surfaces as an exception from the constructor,
     * such as NumberFormatException on a non-numeric index, and the getters afterwards only read
     * the parsed fields.
     */
    public EnhancedEncMapParser(String encodedMap)
    {
        _encodedMap = encodedMap ; 
        parse() ;
    }

    /**
     * @param concept
     * @return int - index of passed concept
     */    
    public int getConceptIndex(String concept)
    {
        // Exact, case-sensitive match through equals; the first of duplicate labels wins, and -1
        // means no Concepts section or no match.
        if (_concepts == null)
            return (-1) ;
        int i = 0 ;
        int index = -1 ;
        
        while (i<_concepts.length && index == -1)
        {
            if(_concepts[i].equals(concept))
                index = i ;
            i++ ;
        }
        return (index) ;
    }
    

    /**
     * 
     * @return String[] - array with highlighted concepts (focus concepts)
     */
    public String[] getHighlightedConcepts()
    {    
        // Null when the map has no SelectedConcepts section, since getConcepts returns null for a
        // null index array; a selected index past the concept list throws.
        String result[] = 
            getConcepts(_selectedConceptsIndexes) ;
        return (result) ;
    }
            
     /**
     * 
     * @return String[] - the non-root concepts with the most downstream concepts
     */
    public String[] getConceptsWithMoreDownstreamConcepts()
    {
        String result[] ;
        // Uses a count of one, so only the non-root concepts sharing the single highest downstream
        // count come back, with higher indexes first among them.
        int indexes[] = getConceptsWithMoreDownstreamConceptsIndexes() ;
        
        result = getConcepts(indexes) ;
        return (result) ;
    }
    
    /**
     * 
     * @return String[]
     */
    public String[] getConceptsWithMoreUpstreamConcepts()
    {
        String result[] ;
        // Unlike the downstream ranking, concepts listed as roots are not left out here.
        int indexes[] = getConceptsWithMoreUpstreamConceptsIndexes() ;
        
        result = getConcepts(indexes) ;
        return (result) ;
    }
    
    /**
     * 
     * @return int[]
     */
    public int[] getConceptsWithMoreUpstreamConceptsIndexes()
    {
        return (getConceptsWithMoreUpstreamConceptsIndexes(1)) ;
    }
    
    /**
     * 
     * @return int[]
     */
    public int[] getConceptsWithMoreDownstreamConceptsIndexes()
    {
        return (getConceptsWithMoreDownstreamConceptsIndexes(1)) ;
    }
    
    
    
    public String[] getUpstreamConcepts(int index)
    {
        String result[] ;
        int indexes[] = getUpstreamConceptsIndexes(index) ;
        
        result = getConcepts(indexes) ;
        return (result) ;        
    }
    
    public String[] getDownstreamConcepts(int index)
    {
        String result[] ;
        int indexes[] = getDownstreamConceptsIndexes(index) ;
        
        result = getConcepts( indexes) ;
        return (result) ;        
        
    }
        
    public int[] getUpstreamConceptsIndexes(int index)
    {
        // Bounds are checked against the concept list while the lookup uses _concRelations, so
        // both need one entry per concept; null also comes back when the concept has no upstream
        // side.
        if (index < 0 || _concepts == null || index > (_concepts.length-1))     
            return (null) ;

        ConceptRelationInfo cInfo = _concRelations[index] ;
        return (cInfo.getUpstreamConceptsIndexes()) ;
    }
    
    public int[] getDownstreamConceptsIndexes(int index)
    {
        // Same checks as the upstream variant; null for an out-of-range index or an absent
        // downstream side.
        if (index < 0 || _concepts == null || index > (_concepts.length-1))     
            return (null) ;

        ConceptRelationInfo cInfo = _concRelations[index] ;
        return (cInfo.getDownstreamConceptsIndexes()) ;
    }
    
    
    /**
     * 
     * @return int - a concept index
     */
    public int getRootConceptIndex()
    {
        // The first listed root counts as the map's root; -1 when the RootConcepts section is
        // missing or its body is empty.
        if (_rootConceptsIndexes == null || _rootConceptsIndexes.length <= 0)
            return (-1) ;
        return (_rootConceptsIndexes[0]) ;
    }
    
    public String getRootConcept()
    {
        int index = getRootConceptIndex() ;
        // No root gives null rather than an exception.
        if (index < 0)
            return (null) ;
        return (_concepts[index]) ;
    }
        
    /**
     * 
     * @return int[] - an array of indexes to concepts 
     */
    public int[] getRootConceptsIndexes()
    {
        // Returns the parsed array itself, so a caller's changes alter the parser's roots; null
        // when there is no RootConcepts section.
        return (_rootConceptsIndexes) ;
    }
    
    public String[] getRootConcepts()
    {
        String result[] ;
        int indexes[] = getRootConceptsIndexes() ;
        
        result = getConcepts(indexes) ;
        return (result) ;        
    }
        
    /**
     * Returns the first stored path to root for the given index (target 
     * concept), as concept labels.
     * 
     * @param index
     * @return concept labels of the path, or null
     */
    public String[] getShortestPathToRoot(int index)
    {
        String[] result ;
        // Null when the index is out of range or the concept has no stored path; otherwise the
        // labels of the first path in the order the encoding lists them.
        int[] indexes = getShortestIndexesToRoot(index) ;
        
        result = getConcepts(indexes) ;
        return (result) ;
    }
    
    /**
     * Returns the first of the stored paths from the passed concept index
     * to the root of the map.
     *      
     * If you need to access all paths to root, use getShortestPathsToRoot() 
     * instead.
     * 
     * @param index - index of concept to get shortest path to root
     * @return int[] - array of concept indexes
     */
    public int[] getShortestIndexesToRoot(int index)
    {
        Vector paths = getShortestPathsToRoot(index) ;
        if (paths == null)
            return (null) ;
        
        // A concept with an empty path list gives null, because every ConceptRelationInfo starts
        // with an empty Vector.
        if (paths.isEmpty())
            return (null) ;
        return (int[]) paths.get(0) ;
    }
    
    /**
     * Returns the paths from the passed concept to the root, as read from
     * the ShortestPaths section.
     * 
     * @param index - concept index
     * @return Vector - a collection of int[]
     */
    public Vector getShortestPathsToRoot(int index)
    {
        // Returns the Vector held by the concept's ConceptRelationInfo, not a copy, so adding or
        // removing paths through it changes what later calls see.
        if (index < 0 || index >= _concepts.length)
            return (null) ;
        return (_concRelations[index].getShortestPaths()) ;
    }
    
    public String[] getConceptsWithMoreUpstreamConcepts(int number)
    {
        String result[] ;
        int indexes[] = getConceptsWithMoreUpstreamConceptsIndexes(number) ;
        
        result = getConcepts(indexes) ;
        return (result) ;
    }
    
    public String[] getConceptsWithMoreDownstreamConcepts(int number)
    {
        String result[] ;
        int indexes[] = getConceptsWithMoreDownstreamConceptsIndexes(number) ;
        
        result = getConcepts(indexes) ;
        return (result) ;
    }
    
    
    /**
     * Returns indexes of the non-root concepts, sorted descending by number
     * of downstream concepts, keeping only those whose count is among the
     * 'number' highest distinct counts.
     * 
     * @param number - how many distinct counts to include
     * @return int[] - an array of concept indexes
     */
    public int[] getConceptsWithMoreDownstreamConceptsIndexes(int number)
    {
        int i, value, index, lastValueUsed ;
        // Since this stays false, concepts listed as roots are never inserted, whatever their
        // count.
        boolean includeRoots = false ;
        SmallLinkedList list = new SmallLinkedList() ;
        SmallLinkedList.SmallNode nodeAux ;

        // Reads _concRelations directly, so the Relations section must have been parsed; the list
        // ends up ordered by downstream count from high to low, higher indexes first among equal
        // counts.
        for (i=0; i<_concRelations.length; i++)
        {
            value = _concRelations[i].getNumDownstreamConcepts() ;
            if (contains(_rootConceptsIndexes, i))
            { 
                if (includeRoots)
                    list.insert(i, value) ;
            }
            else
                list.insert(i, value) ;
        }
        // A negative number makes this constructor throw IllegalArgumentException; zero gives an
        // empty result because the first node already raises counter to 1.
        Vector vector = new Vector(number, number) ;
        nodeAux = list._head ;
        // No count can equal -1, so the first node always opens the first group.
        lastValueUsed = -1;
        int counter = 0 ;
        // Walks groups of equal counts: counter is the current group's number, and the walk stops
        // on the first node of group number+1, which is neither added nor passed. For counts 3, 2,
        // 2, 0 and number 2, the result holds the node with 3 and both nodes with 2.
        while (counter <= number && nodeAux != null)
        {
            index = nodeAux._index ;
            value = nodeAux._value ;
            if (value != lastValueUsed)
            {
                lastValueUsed = value ;
                counter++ ;
            }
            if (counter <= number) 
            {
                vector.add(index) ;
                nodeAux = nodeAux._next ;
            }
        }
 
        int result[] = new int[vector.size()] ;
        if (result != null)
        for (i=0 ;i<result.length ;i++)
            result[i] = ((Integer)vector.elementAt(i)).intValue() ;

        return (result) ;    
    }

    /**
     * Returns an array of concept indexes, sorted descending by number of 
     * upstream concepts, keeping only those whose count is among the 
     * 'number' highest distinct counts.
     * 
     * @return int[] - sorted index
     */
    public int[] getConceptsWithMoreUpstreamConceptsIndexes(int number)
    {
        int i, value, index, lastValueUsed ;
        SmallLinkedList list = new SmallLinkedList() ;
        SmallLinkedList.SmallNode nodeAux ;

        // Every concept, roots included, is ranked here by upstream count; the walk below then
        // groups equal counts exactly as the downstream method does, so number 1 returns all
        // concepts sharing the highest upstream count.
        for (i=0; i<_concRelations.length; i++)
        {
            value = _concRelations[i].getNumUpstreamConcepts() ;
            list.insert(i, value) ;
        }
        Vector vector = new Vector(number, number) ;
        nodeAux = list._head ;
        lastValueUsed = -1;
        int counter = 0 ;
        while (counter <= number && nodeAux != null)
        {
            index = nodeAux._index ;
            value = nodeAux._value ;
            if (value != lastValueUsed)
            {
                lastValueUsed = value ;
                counter++ ;
            }
            if (counter <= number) 
            {
                vector.add(index) ;
                nodeAux = nodeAux._next ;
            }
                
        }
 
        int result[] = new int[vector.size()] ;
        if (result != null)
        for (i=0 ;i<result.length ;i++)
            result[i] = ((Integer)vector.elementAt(i)).intValue() ;

        return (result) ;    
    }

    

    /**
     * Maps each index to its label in order; a null array gives null, and an index outside the
     * concept list throws ArrayIndexOutOfBoundsException.
     */
    public String[] getConcepts(int indexes[])
    {
        String result[] = null ;
        
        if (indexes != null)
        {
            result = new String[indexes.length] ;        
            for (int i=0; i<result.length; i++)
                result[i] = _concepts[indexes[i]] ;
        }
        return (result) ;
    }
    
    public String[] getConcepts()
    {
        // Returns the parsed array itself; null when no Concepts section appeared.
        return (_concepts) ;
    }
        
    public String getConcept(int index)
    {
        if (index < 0 || _concepts == null || index > (_concepts.length-1))     
            return (null) ;
        return (_concepts[index]) ;
    }
    
    /**
     * 
     * @return String[]
     */
    public String[] getLinkingPhrases()
    {
        return (_lPhrases) ;
    }
    
    public String getLinkingPhrase(int index)
    {
        // Null for an out-of-range index or when no LinkingPhrases section appeared.
        if (index < 0 || _lPhrases == null || index > (_lPhrases.length-1))     
            return (null) ;
        return (_lPhrases[index]) ;
    }

    
    private void parse()
    {
       Vector sects ;
       SectionDescriptor sd ;
        
       // Sections are handled in the order they appear; a name seen twice is processed twice, and
       // for every section but ShortestPaths the later one replaces the earlier.
       sects = getSections() ;
       for (int i=0 ; i<sects.size(); i++)
       {
           sd = (SectionDescriptor) sects.get(i) ;
           parseSection(sd) ;
       }
       return ;
    }
    
    private Vector getSections()
    {
        String sect ;
        int idx ;
        StringTokenizer st ;
        Vector sections = new Vector(7) ; 
        SectionDescriptor sd ;
        
        // For "#Concepts[a;b]#RootConcepts[0]" this yields bodies "a;b" and "0"; tokens without
        // '[' are dropped, and the body always loses the section's last character, expected to be
        // ']'.
        st = new StringTokenizer(_encodedMap, "#") ;
        while (st.hasMoreTokens())
        {
            sect = st.nextToken() ;
            if ((idx = sect.indexOf("[")) >= 0)
            {
                String name = sect.substring(0, idx) ;
                String body = sect.substring(idx+1, sect.length()-1) ;
                sd = new SectionDescriptor(name, body) ;
                sections.add(sd) ;
            }
        }    
        return (sections) ;
    }
    
    private void parseSection(SectionDescriptor sd)
    {
        String sName, sBody ;
                
        sName = sd.getName() ;
        sBody = sd.getBody() ;
                
        // Names are matched exactly and case-sensitively; a section with any other name is
        // ignored.
        if (sName.equals("MapName"))
            processMapName(sBody) ;
        else if (sName.equals("Concepts"))
            processConcepts(sBody) ;
        else if (sName.equals("LinkingPhrases"))
            processLinkingPhrases(sBody) ;
        else if (sName.equals("Relations"))
            processRelations(sBody) ;
        else if (sName.equals("RootConcepts"))
            processRoots(sBody) ;
        else if (sName.equals("ShortestPaths"))
            processShortestPaths(sBody) ;
        else if (sName.equals("SelectedConcepts"))
            processSelectedConcepts(sBody) ;
    }
    
    private void processSelectedConcepts(String selConcs)
    {
        int index ;
        StringTokenizer st ;
        int[] indexes ;
        int size ;
        
        
        // Tokens go straight to Integer.parseInt, so a space around a comma throws
        // NumberFormatException; an empty body gives an empty array rather than null.
        st = new StringTokenizer(selConcs, ",") ;
        size = st.countTokens() ;
        indexes = new int[size] ;
        index = 0 ;
        while (st.hasMoreTokens())
            indexes[index++] = Integer.parseInt(st.nextToken()) ;
        
        _selectedConceptsIndexes = indexes ; 
    }
    
    private void processMapName(String name)
    {                
        if (name == null)
            name = "" ;
        _mapName = name ;
    }
    
    private void processConcepts(String concs)
    {
        int index ;
        StringTokenizer st ;
        String[] concArr ;
        int size ;
        
        // StringTokenizer drops empty tokens, so "a;;b" gives two labels and "b" gets index 1, not
        // 2; labels keep any surrounding spaces.
        st = new StringTokenizer(concs, ";") ;
        size = st.countTokens() ;
        concArr = new String[size] ;
        index = 0 ;
        while (st.hasMoreTokens())
            concArr[index++] = st.nextToken() ;
        
        _concepts = concArr ; 
    }
    
    private void processLinkingPhrases(String lphrases)
    {
        int index ;
        StringTokenizer st ;
        String[] lpArr ;
        int size ;
        
        // Split the same way as concepts, so an empty phrase takes up no index.
        st = new StringTokenizer(lphrases, ";") ;
        size = st.countTokens() ;
        lpArr = new String[size] ;
        index = 0 ;
        while (st.hasMoreTokens())
            lpArr[index++] = st.nextToken() ;
        
        _lPhrases = lpArr ; 
    }
    
    
    
    /**
     * Receives comma delimited ints (index position reference)
     * @param roots - comma delimited ints (int1,int2,int3, ...)
     */
    private void processRoots(String roots)
    {
        int index ;
        StringTokenizer st ;
        int[] rootIndexes ;
        int size ;
        
        // Order is kept, and getRootConceptIndex uses only the first entry as the map's root.
        st = new StringTokenizer(roots, ",") ;
        size = st.countTokens() ;
        rootIndexes = new int[size] ;
        index = 0 ;
        while (st.hasMoreTokens())
            rootIndexes[index++] = Integer.parseInt(st.nextToken()) ;
        
        _rootConceptsIndexes  = rootIndexes ; 
        return ;
    }
    
    private void processRelations(String relations)
    {
        int index ;
        StringTokenizer st ;
        ConceptRelationInfo[] relationsArr ;
        int size ;
        
        // The nth entry describes concept n, so entries follow the order of the Concepts section,
        // and an empty entry is skipped like an empty label. Each new ConceptRelationInfo starts
        // with no paths, dropping any that an earlier ShortestPaths section stored.
        st = new StringTokenizer(relations, ";") ;
        size = st.countTokens() ;
        index = 0 ;
        relationsArr = new ConceptRelationInfo[size] ;
        while (st.hasMoreTokens())
            relationsArr[index++] = new ConceptRelationInfo(st.nextToken()) ;
        _concRelations = relationsArr ;
    }
    
    private void processShortestPaths(String sPaths)
    {
        if (sPaths == null)
            return ;
        
        String concPaths ;
        // Delimiters come back as tokens so that consecutive ';' can be counted; without this,
        // empty groups would vanish and later paths would land on the wrong concepts.
        StringTokenizer st = 
            new StringTokenizer(sPaths, ";", true) ;
        int index = 0 ;
        // The nth ';'-separated group belongs to concept n, and '|' separates that concept's
        // alternative paths. More groups than relations throws, and an empty group leaves its
        // concept with no paths.
        while (st.hasMoreTokens())
        {
            // For "1,0|2,0;;3,1,0" concept 0 gets paths [1,0] and [2,0], concept 1 gets none, and
            // concept 2 gets [3,1,0].
            concPaths = st.nextToken() ;
            if (concPaths.equals(";"))
            {
                index++ ;
                continue ;
            }
                        
            // one path or more?
            StringTokenizer currPathST = 
                new StringTokenizer(concPaths, "|") ;  
            String currPath ;

            while (currPathST.hasMoreTokens())
            {
                currPath = currPathST.nextToken() ;
                StringTokenizer pathST = 
                    new StringTokenizer(currPath, ",") ;
                // Paths are stored as written; nothing here checks that they end at a root or that
                // their indexes exist.
                int[] indexes = new int[pathST.countTokens()] ;
                int i = 0 ;
                while(pathST.hasMoreTokens())
                    indexes[i++] = 
                        Integer.parseInt(pathST.nextToken()) ;
                        
                // set the path
                _concRelations[index].getShortestPaths().add(indexes) ;
            }
        }
    }
    
    /**
     * Linear scan; a null array contains nothing, so the ranking also runs on maps without a
     * RootConcepts section.
     */
    private boolean contains(int arr[], int elem)
    {
        if (arr == null)
            return (false) ;
        boolean contained = false ;
        int i = 0 ;
        while (i<arr.length && !contained)
        {
            contained = (arr[i] == elem) ;
            i++ ;
        }
        return (contained) ;
    }

    
    // List kept sorted descending by value
    private class SmallLinkedList
    {
       /**
        * Doubly linked node pairing a concept index with the count it is ranked by.
        */
       class SmallNode
       {
           SmallNode(int index, int value)
           {
               _index = index ;
               _value = value ;
               _next  = _prev = null ;
           }
           int _index ;
           int _value ;
           SmallNode _next, _prev ;
       }
       
       /**
        * Places the node before the first node whose value is less than or equal to its own, so
        * among equal values the latest insert comes first; inserting index 0 with 2, then 1 with
        * 3, then 2 with 2 gives 1, 2, 0.
        */
       void insert(int index, int value)
       {
           SmallNode node = new SmallNode(index, value) ;

           // if first node, as easy as that!
           if (_head == null)
           {
               _head = node ;
               return ;
           }
           
           // else search for the spot
           SmallNode nodeAux = _head ;
           while (nodeAux != null)
           {
               if (nodeAux._value <= node._value)
               { // insert here!
                   node._prev = nodeAux._prev ;
                   node._next = nodeAux ;
                   nodeAux._prev = node ;
                   if (node._prev != null)
                       node._prev._next = node ;
                   // Keeps _head on the largest value when the new node goes in front.
                   if (nodeAux == _head)
                       _head = node ;
                   return ;
               }
               else if (nodeAux._next == null)
               { // insert at the end
                   // Reached only when every node holds a larger value, so the new node becomes
                   // the tail.
                   nodeAux._next = node ;
                   node._prev = nodeAux ;
                   return ;                   
               }
               nodeAux = nodeAux._next ;
           }
       }
       
       /**
        * Unlinks every node in both directions and empties the list, leaving it ready for new
        * inserts.
        */
       void destroy()
       {
           SmallNode aux = _head ;
           while (aux != null)
           {
               SmallNode next = aux._next ;
               aux._next = aux._prev = null ;
               aux = next ;
           }
           aux = null ;
           _head = null ;
       }
       SmallNode _head = null ;
    }
    

    private String _encodedMap ;
    /**
     * Each stays null until its section is parsed, which the getters report as null or -1.
     */
    private String _mapName      = null, 
                   _concepts[]   = null,
                   _lPhrases[]   = null ;
    private int[] _rootConceptsIndexes    = null ;
    private int[] _selectedConceptsIndexes = null ;
    
    /**
     * One entry per concept, by index, created from the Relations section; the ranking methods and
     * processShortestPaths dereference it directly, so they require that section to have been
     * parsed.
     */
    private ConceptRelationInfo _concRelations[] = null ;
    
}

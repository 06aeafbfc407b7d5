package nlk.indexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Class CMTopoScore - returns a cmapdoc's score that is based on its cmap's topo map 
 * terms/values.
 *
 */
public class CMTopoScore extends CMScore {

	private Document _doc = null;
	private Hashtable<String, ArrayList<String>> _fieldQueryTerms;
	private float _maxScore;
    
    //set up the document / other searching context for the impl class
    public Document getDoc() {return _doc;}
    public void setDoc(Document doc) {_doc = doc;}
    
	public CMTopoScore() 
	{
		_query = null;
		_fieldQueryTerms = new Hashtable<String, ArrayList<String>>();
	}

    public CMTopoScore(Document d, String query) 
    {
    	this();
    	_doc = d;
    	_query = query;
    	getQueryTerms();
    	_maxScore = getMaxScore();
    }
    
    //the following functions allow re-use of the score functionality
    @Override
    public void reset(Document d,  String query)
    {
    	_doc = d;
    	_query = query;
        _score = -1;
    	_fieldQueryTerms.clear();
    	getQueryTerms();
    	_maxScore = getMaxScore();
    }

 
    /**
     * Helper function to match the query terms in a field of the cmapdoc
     * @param field the document field to search
     * @param queryTerms the terms to look for
     * @return how many times the terms match the field values.
     */
    protected int getFieldMatches(String field, ArrayList<String> queryTerms)
    {
    	int numMatches = 0;

		// Every stored value of the field is checked and matches across values add up.
		String[] wordFields = _doc.getValues(field);
		for (int i = 0 ; i < wordFields.length; i++) {
			for (int j=0; j < queryTerms.size(); j++) {
				// Substring match ignoring case, so a term counts once per field value that
				// contains it anywhere, even inside a longer word.
				if (wordFields[i].toLowerCase().indexOf(queryTerms.get(j).toLowerCase()) >= 0) {
					numMatches++;
				}
    		}
		}	
    	return numMatches;
    }

    private float getMaxScore() {
		float res = 0;
    	
		// Only "words" terms count toward the maximum; a query with no unprefixed and no "words:"
		// term leaves this null, and score then keeps the search engine's score.
		ArrayList<String> terms = _fieldQueryTerms.get("words");
		if (terms == null) return res;
		
		//maxScore is term1 + maxIDmatches
		float len = terms.size();
		// With n query words this is (n+1)/n, e.g. 4 words give 1.25, so the maximum with the topo
		// bound of 7 is 8.25. Zero words gives Infinity, which drives every score to 0.
		float term1 = (len + 1) / (len);
		float maxIDmatches = 7; //topo map literal is 7
    	res = (term1 + maxIDmatches);
		
		return res;
    }

    private void getQueryTerms()
    {
    	// Space and both parentheses are delimiters, so "+(words:a" yields "+" and "words:a" as
    	// separate tokens.
    	StringTokenizer st = new StringTokenizer(_query, " ()");
 
    	while (st.hasMoreTokens()) {
    		String field = "words";
    		String tok = st.nextToken();

    		//parse out the querystring field & terms
    		if (tok.indexOf(":") > 0)  {
				field = tok.substring(0, tok.indexOf(":"));				
				tok = tok.substring(tok.indexOf(":")+1);		    				    			
    		}

    		//querystring penalties are uninteresting
			if ((tok.indexOf("-") >= 0) ||
					tok.equals("+") ||
					tok.toLowerCase().equals("or") ||
					tok.toLowerCase().equals("and")) {//clean up tokens
				continue;
			}
	    		
    		//remove any boosters, but don't do anything with them for now
    		if (tok.indexOf("^") > 0) {
				tok = tok.substring(0, tok.indexOf("^"));
    		}
			
    		//store the term based on its field
			ArrayList<String> fieldterms = _fieldQueryTerms.get(field);
			if (fieldterms == null) fieldterms = new ArrayList<String>();
			fieldterms.add(tok);
			_fieldQueryTerms.put(field, fieldterms);
    	}
    }
    
    //returns a score for the cmapdoc based on the query
    /**
     * score the document
     * @return score of the document
     */
    @Override
    public float score(float oldScore)
    {
    	float thisScore = 0;


    	ArrayList<String> wordsTerms = _fieldQueryTerms.get("words"); 
    	// A query with no "words" terms has nothing to weigh the document by, so the search
    	// engine's score stands.
    	if (wordsTerms == null) return _score = oldScore;
    	float numTerms = wordsTerms.size();
    	
    	//score = ((overlap + title/numTerms) / numTerms
    	//         + (overlap/numTerms) * topoVal) / maxScore
    	
    	float titleMatches = getFieldMatches("title", wordsTerms);
    	float overlapMatches = getFieldMatches("words", wordsTerms);
    	float topoVal = 0;
    	// Only the first stored topo value is used; a non-numeric value throws
    	// NumberFormatException.
    	String topo[] = _doc.getValues("topological.taxonomy.level.value");
    	if (topo.length > 0) {
    		topoVal = Float.parseFloat(topo[0]);
    		//clamp negative topo values
			if (topoVal < 0) topoVal = 0; 
    	}
    	
    	// Example: 4 terms, 4 word matches, 4 title matches, topo 7: ((4 + 1) / 4 + 1 * 7) / 8.25
    	// = 1.0, the top of the range.
    	thisScore = (
    			(overlapMatches + (titleMatches/numTerms)) / numTerms
    			+ (overlapMatches/numTerms)* topoVal)
    			/ _maxScore;
    	
    	// Caches the result in the shared field that reset sets back to -1.
    	_score = thisScore;
    	
        return thisScore;
    }
    
    
    @Override
    protected String getAllValues(String field)
    {
    	return null;
    }
    
    public static void main(String[] args)
    {
    	String queryString = "+(words:carmen words:collado words:pregunta words:enfoque) +(ttl:6^36 ttl:5^20 ttl:4^13 cmap:x))";
    	// Six groups of eight documents: two, three or four matching words, each without and then
    	// with a matching title, and topo levels 0 to 7 in each group.
    	Document[] docs = new Document[48];
    	
    	for (int i=0; i < 8; i++) {
        	docs[i] = new Document();
            docs[i].add(new Field("words", "carmen pregunta", Field.Store.YES, Field.Index.ANALYZED));
            docs[i].add(new Field("cmap", "x", Field.Store.YES, Field.Index.ANALYZED));
            docs[i].add(new Field("topological.taxonomy.level.value", 
            		"" + (i), Field.Store.YES, Field.Index.ANALYZED));
    	}
    	for (int i=0; i < 8; i++) {
        	docs[i+8] = new Document();
            docs[i+8].add(new Field("words", "carmen pregunta collado", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+8].add(new Field("cmap", "x", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+8].add(new Field("topological.taxonomy.level.value",  
            		"" + (i), Field.Store.YES, Field.Index.ANALYZED));
    	}
    	for (int i=0; i < 8; i++) {
        	docs[i+16] = new Document();
            docs[i+16].add(new Field("words", "carmen pregunta collado enfoque", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+16].add(new Field("cmap", "x", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+16].add(new Field("topological.taxonomy.level.value",  
            		"" + (i), Field.Store.YES, Field.Index.ANALYZED));
    	}


    	for (int i=0; i < 8; i++) {
        	docs[i+24] = new Document();
            docs[i+24].add(new Field("words", "carmen pregunta", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+24].add(new Field("title", "carmen pregunta", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+24].add(new Field("cmap", "x", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+24].add(new Field("topological.taxonomy.level.value", 
            		"" + (i), Field.Store.YES, Field.Index.ANALYZED));
    	}
    	for (int i=0; i < 8; i++) {
        	docs[i+32] = new Document();
            docs[i+32].add(new Field("words", "carmen pregunta collado", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+32].add(new Field("title", "carmen pregunta collado", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+32].add(new Field("cmap", "x", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+32].add(new Field("topological.taxonomy.level.value", 
            		"" + (i), Field.Store.YES, Field.Index.ANALYZED));
    	}
    	for (int i=0; i < 8; i++) {
        	docs[i+40] = new Document();
            docs[i+40].add(new Field("words", "carmen pregunta collado enfoque", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+40].add(new Field("title", "carmen pregunta collado enfoque", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+40].add(new Field("cmap", "x", Field.Store.YES, Field.Index.ANALYZED));
            docs[i+40].add(new Field("topological.taxonomy.level.value",  
            		"" + (i), Field.Store.YES, Field.Index.ANALYZED));
    	}

    	
    	// The scorer is built once and only the document is swapped, so the query terms and
    	// maximum parsed here apply to every document.
    	CMTopoScore cmts = new CMTopoScore(docs[0],  queryString);
    	System.out.println("Max score is " + cmts._maxScore);

        for (int i=0; i < docs.length; i++) {
        	cmts.setDoc(docs[i]);
            // The score is stored as a text field so the comparator below can read it back and
            // sort by it.
            docs[i].add(new Field("score", "" + cmts.score(0), Field.Store.YES, Field.Index.ANALYZED));
        }
        
        // Sorts in ascending order, so the highest score prints last.
        Collections.sort(Arrays.asList(docs),  new Comparator<Document>() {

			@Override
			public int compare(Document o1, Document o2) {
				String sc1 = o1.getValues("score")[0];
				String sc2 = o2.getValues("score")[0];
				Float f1 = Float.valueOf(sc1);
				Float f2 = Float.valueOf(sc2);
				return (f1.compareTo(f2));
			}
       });
        
        for (int i=0; i < docs.length; i++) {
        	System.out.println("Doc " + i + " " + docs[i].getValues("words")[0] + " " + 
        			docs[i].getValues("topological.taxonomy.level.value")[0] + " score is " + docs[i].getValues("score")[0]);
        }
        
    }
}

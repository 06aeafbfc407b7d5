/*
 * Extracts searchable text and counts from an HTML page string. CleanupTAGS blanks any "[QUERY
 * :...]" block, every tag and a fixed set of punctuation, and getWordList puts the meta keywords
 * in front of the tokens of that cleaned text while counting the body tokens. Title and keyword
 * extraction, like getDistance, find their markers in an uppercased copy, so matching ignores
 * case. The page buffer itself is never changed; each method works on a copy.
 */
package nlk.indexer;

import java.util.StringTokenizer;

public class PageParser
{

	public PageParser(String spage) {
		_sbuf = new StringBuffer(spage);
	}

	public long getCharCount()
	{
		return _sbuf.length();
	}

	/**
	 * Keywords come from the raw meta tag because CleanupTAGS blanks the tag that holds them; they
	 * are prepended untokenized and not counted. Each call rebuilds the list and resets the count,
	 * and every word, the last included, is followed by a space.
	 */
	public String getWordList()
	{
		
		String wlist = "";
		String saux = this.getMetaKeyWords();
	
		if(saux != null)
			wlist = saux + ' ';
		_wcount = 0;
		StringBuffer stmp = this.CleanupTAGS();
	
		for(StringTokenizer st = new StringTokenizer(stmp.toString()); st.hasMoreTokens();)
		{
			wlist =  wlist + st.nextToken() + ' ';
			_wcount += 1;
		}
	
		return wlist;
	}

	/**
	 * Builds the word list only while the count is still -1, so only the first call pays for the
	 * parse.
	 */
	public int getWordCount()
    {
        if(_wcount < 0)
            getWordList();
        
        return _wcount;
    }

    /**
     * Replaces the same punctuation CleanupTAGS removes with spaces and counts whitespace tokens;
     * for a title "Maps: an intro" the colon goes and the count is 3. Returns 0 when there is no
     * title.
     */
    public int getTitleCount()
    {
        int stcount = 0;
        StringTokenizer st;
        if(getTitle() == null)
            return 0;
        StringBuffer stmp = new StringBuffer(getTitle());
        for(int si = 0; si < stmp.length(); si++)
        {
            if(stmp.charAt(si) == '"')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == ',')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == ':')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '#')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == ';')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '=')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '\\')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '/')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '\'')
        		stmp.setCharAt(si, ' ');
        }

        for(st = new StringTokenizer(stmp.toString()); st.hasMoreTokens(); stcount++)
            st.nextToken();

        return stcount;
    }

    /**
     * Same counting as getTitleCount, over the meta keywords; "maps, ideas, links" gives 3.
     */
    public int getMetaKeyCount()
    {
        StringTokenizer st;
        int stcount = 0;
        if(getMetaKeyWords() == null)
            return 0;
        StringBuffer stmp = new StringBuffer(getMetaKeyWords());
        for(int si = 0; si < stmp.length(); si++)
        {
            if(stmp.charAt(si) == '"')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == ',')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == ':')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '#')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == ';')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '=')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '\\')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '/')
                stmp.setCharAt(si, ' ');
            if(stmp.charAt(si) == '\'')
        		stmp.setCharAt(si, ' ');
        }

        for(st = new StringTokenizer(stmp.toString()); st.hasMoreTokens(); stcount++)
            st.nextToken();

        return stcount;
    }
    
	public StringBuffer CleanupTAGS()
	{
		int ctr = 0;

		int hd1 = 0;
		int hd2 = -1;
	
		StringBuffer stmp = new StringBuffer(this._sbuf.toString());
	
		// if there is a query in the source code, remove it

		hd1 = stmp.toString().indexOf("[QUERY :");
		// Blanks the text from "[QUERY :" through the first "]" after it; nothing is blanked
		// when either marker is missing.
		if (hd1 >= 0)
		{
			hd2 = stmp.toString().indexOf("]",hd1);
		}
		// hd2 stays -1 unless both markers are found, which makes this loop run zero times.
		for (int i=Math.max(hd1,0); i<=hd2;i++)
		{
			stmp.setCharAt(i, ' ');
		}

		// Now do the rest...
		for(int si = 0; si < stmp.length(); si++)
		{
			// ctr is 1 inside a tag; '<' is blanked in the same pass that sets it, and the closing
			// '>' resets ctr and is blanked too. A '<' that never closes blanks everything after
			// it.
			if(stmp.charAt(si) == '<') 
				ctr = 1;                              
                         if(stmp.charAt(si)== '>')
                         {                       
                                 ctr = 0; 
                                 stmp.setCharAt(si, ' ');
                         }
                         if (ctr ==1)                     
                            stmp.setCharAt(si,' ');        
			if(stmp.charAt(si) == '"')
				stmp.setCharAt(si, ' ');
			if(stmp.charAt(si) == ',')
				stmp.setCharAt(si, ' ');
                                                  
			if(stmp.charAt(si) == ':')
				stmp.setCharAt(si, ' ');
			if(stmp.charAt(si) == '#')
				stmp.setCharAt(si, ' ');
			if(stmp.charAt(si) == ';')
				stmp.setCharAt(si, ' ');
			if(stmp.charAt(si) == '=')
				stmp.setCharAt(si, ' ');
			if(stmp.charAt(si) == '\\')
				stmp.setCharAt(si, ' ');
			if(stmp.charAt(si) == '/')
				stmp.setCharAt(si, ' ');
			if(stmp.charAt(si) == '\'')
				stmp.setCharAt(si, ' ');
		}

		return stmp;
	}	
        
	/**
	 * Needs the exact spacing and double quotes of the start marker, though not its case, and
	 * returns the text up to the first closing quote and bracket after it; a tag with name
	 * keywords and content "maps, ideas" gives "maps, ideas". Null when either marker is missing.
	 */
	public String getMetaKeyWords()
    {
		int i1 = -1;
		int i2 = -1;
		String start = "<meta name=\"keywords\" content=\"";
		String stop = "\">";

		String saux = _sbuf.toString().toUpperCase();
		i1 = saux.indexOf(start.toUpperCase());
		i2 = saux.indexOf(stop.toUpperCase(),i1);

		if((i1 >= 0) && (i2 >= 0) && (i2 > i1))
		{
			return _sbuf.toString().substring((i1 + start.length()), i2);
		}
		return null;
	}  

	/**
	 * Returns the text between the first title tag and the closing title tag after it, matched
	 * without regard to case, or null.
	 */
	public String getTitle()
	{
		int i1 = -1;
		int i2 = -1;
		String start = "<title>";
		String stop = "</title>";

		String saux = _sbuf.toString().toUpperCase();
		i1 = saux.indexOf(start.toUpperCase());
		i2 = saux.indexOf(stop.toUpperCase(),i1);

		if((i1 >= 0) && (i2 >= 0) && (i2 > i1))
		{
			return _sbuf.toString().substring((i1 + start.length()), i2);
		}
		return null; 
	}

	/**
	 * Character offset from the first occurrence of sw1 to the first sw2 at or after it, ignoring
	 * case; in "cat and dog", "cat" to "dog" is 8. Equal words give 1, and a missing word or a
	 * match at the same position gives 0.
	 */
	public int getDistance(String sw1, String sw2)
	{
		if(sw1.equalsIgnoreCase(sw2))
			return 1;

		int i1 = -1;
		int i2 = -1;
		String start = sw1;
		String stop = sw2;

		String saux = _sbuf.toString().toUpperCase();
		i1 = saux.indexOf(start.toUpperCase());
		i2 = saux.indexOf(stop.toUpperCase(),i1);

		if((i1 >= 0) && (i2 >= 0) && (i2 > i1))
		{
			return (i2 - i1);
		}
		return 0;
	}


	///////////////////////////////////////////////////////////////////////////////
	//  Private attributes
	///////////////////////////////////////////////////////////////////////////////
	private StringBuffer _sbuf = null;
	/**
	 * -1 means the word list has not been built yet.
	 */
	private int _wcount = -1;
}

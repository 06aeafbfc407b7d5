package us.quadenia.text.stemming;

import java.util.Hashtable;
import java.util.Vector;

public class SnowballStemmer implements Stemmer
{

	/**
	 * Use StemmerFactory to get an instance of a stemmer
	 */
	protected SnowballStemmer( org.tartarus.snowball.SnowballStemmer stemmer )
	{ 
		_stemmer = stemmer;
	}

	/**
	 * Synchronized because the wrapped program holds the current word as shared state and the map
	 * is updated in the same call.
	 */
	public synchronized String getStem( String aWord )
	{
		_stemmer.setCurrent( aWord );
		_stemmer.stem();
		String stem = _stemmer.getCurrent();
		
		// add this stemmed word to the list so we
		// can recover it later during getWord()
		Vector words = (Vector)_stemmedWords.get( stem );
		if( words == null )
        {
			words = new Vector();
			_stemmedWords.put( stem, words );
		}
		
		if( ! words.contains( aWord ) )
			words.add( aWord );
		
		return stem;
	}
	
	public synchronized String getWord( String aStem )
	{
		// returns the longest word seen for this stem, or the stem itself
		Vector words = (Vector)_stemmedWords.get( aStem );
		if( words == null || words.isEmpty() )
			return aStem;
		
		// Ties keep the earliest word, since only a strictly longer word replaces it: "runs" then
		// "walk" stays "runs".
		String longestWord = (String)words.elementAt( 0 );
		for( int i=1; i<words.size(); i++ )
		{
			String currWord = (String)words.elementAt( i );
			if( currWord.length() > longestWord.length() )
				longestWord = currWord;
		}
		return longestWord;
	}
	
	//--- PRIVATE STUFF ---
	
	private org.tartarus.snowball.SnowballStemmer _stemmer = null;
	private Hashtable _stemmedWords = new Hashtable();
	
}

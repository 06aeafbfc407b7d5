/*
 * Keeps a locale and, on first request, builds and caches its stemmer and stop word list;
 * synchronized getters ensure each is built once per instance.
 */
package us.quadenia.text;

import java.util.Locale;

import us.quadenia.text.stemming.Stemmer;
import us.quadenia.text.stemming.StemmerFactory;
import us.quadenia.text.stopwords.StopWordList;
import us.quadenia.text.stopwords.StopWordListManager;

public class LangUtils
{
	private Locale _locale;
	private Stemmer _stemmer;
	private StopWordList _stopWords;


	public LangUtils( Locale locale )
	{
		_locale = locale;
	}

	public LangUtils( String lang )
	{
		// The string becomes the language part only, with empty country and variant.
		_locale = new Locale( lang );
	}

	/**
	 * Get the stemmer for this object's language.
	 */
	public synchronized Stemmer getStemmer()
	{
		if( _stemmer == null ) {
			_stemmer = StemmerFactory.getStemmer( _locale );
		}
		return _stemmer;
	}
	
	public synchronized StopWordList getStopWordList()
	{
		if( _stopWords == null ) {
			_stopWords = StopWordListManager.getStopWordList( _locale );
		}
		return _stopWords;
	}

	public Locale getLocale()
	{ return _locale; }

}

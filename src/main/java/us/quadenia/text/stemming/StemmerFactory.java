/*
 * Maps a locale's language code to a Snowball stemmer for twelve languages, wrapping it in a
 * SnowballStemmer; any other code gets an EmptyStemmer that passes words through unchanged. Each
 * call builds a new instance, so callers such as LangUtils cache it themselves.
 */
package us.quadenia.text.stemming;

import java.util.Locale;

import org.tartarus.snowball.ext.danishStemmer;
import org.tartarus.snowball.ext.dutchStemmer;
import org.tartarus.snowball.ext.finnishStemmer;
import org.tartarus.snowball.ext.frenchStemmer;
import org.tartarus.snowball.ext.germanStemmer;
import org.tartarus.snowball.ext.italianStemmer;
import org.tartarus.snowball.ext.norwegianStemmer;
import org.tartarus.snowball.ext.porterStemmer;
import org.tartarus.snowball.ext.portugueseStemmer;
import org.tartarus.snowball.ext.russianStemmer;
import org.tartarus.snowball.ext.spanishStemmer;
import org.tartarus.snowball.ext.swedishStemmer;

public class StemmerFactory
{
	private StemmerFactory()
	{ }
    
	public static Stemmer getStemmer( Locale locale )
	{
		// Only the language part is compared, so a locale such as en_GB still gets the English
		// Porter stemmer.
		String lang = locale.getLanguage();
		org.tartarus.snowball.SnowballStemmer sp = null;
		if( lang.equals("en") )
			sp = new porterStemmer();
		else if( lang.equals("da") )
			sp = new danishStemmer();
		else if( lang.equals("nl") )
			sp = new dutchStemmer();
		else if( lang.equals("fi") )
			sp = new finnishStemmer();
		else if( lang.equals("fr") )
			sp = new frenchStemmer();
		else if( lang.equals("de") )
			sp = new germanStemmer();
		else if( lang.equals("it") )
			sp = new italianStemmer();
		else if( lang.equals("no") )
			sp = new norwegianStemmer();
		else if( lang.equals("ru") )
			sp = new russianStemmer();
		else if( lang.equals("es") )
			sp = new spanishStemmer();
		else if( lang.equals("sv") )
			sp = new swedishStemmer();
		else if( lang.equals("pt") )
			sp = new portugueseStemmer();

		// A null here means no branch matched, which is the only path to the fallback.
		if( sp != null )
		{
			return new SnowballStemmer( sp );
		}
		else
		{
			System.out.println( "StemmerFactory.getStemmer() :: could not find a stemmer for ["+lang+"]. Returning the Default Stemmer." );
			return new EmptyStemmer();			
		}
	}
	
	private static void log( String msg )
	{
		System.out.println( "[StemmerFactory] "+msg );
	}
    

    /**
     * Identity stemmer: getStem and getWord return their argument, so stemming and recovery
     * round-trip without changing text.
     */
    public static class EmptyStemmer implements Stemmer
    {
        public String getStem( String aWord )
        {
            return aWord;
        }

        public String getWord( String aStem )
        {
            return aStem;
        }
    }
	
}

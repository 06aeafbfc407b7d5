/*
 * Hands out one stop-word list per language code. On first request the list is loaded from a
 * class-path resource, resolved relative to this class's package as data/stopwords_<lang>.txt, and
 * cached for later calls. The method is synchronized so concurrent first requests load a resource
 * only once.
 */
package us.quadenia.text.stopwords;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;

public class StopWordListManager {
	private StopWordListManager() {
		
	}
	
	public synchronized static StopWordList getStopWordList(Locale locale) {
		if(_debug) log("getWordList :: Locale = " + locale);
		
		String lang = locale.getLanguage();
		if(lang.indexOf('-') > 0) {
			lang = lang.substring(0, lang.indexOf('-'));
		}

		StopWordList swl = (StopWordList)_cache.get(lang);
		if(swl != null) return swl;
		
		Class c = StopWordListManager.class;
		String resName = "data/stopwords_" + lang + ".txt";
		InputStream is = c.getResourceAsStream(resName);
		if(is == null) {
			log("could not load resource [" + resName + "]");
			// A missing resource is not cached, so every later call for that language tries again
			// and returns null.
			return null;
		}
		swl = new StopWordList(is);
		_cache.put(lang, swl);
		return swl;
	}
	
	private static void log(String msg) {
		System.out.println("[StopWordListManager] " + msg);
	}
	
	
	private static Hashtable _cache = new Hashtable();
	private static boolean _debug = true;
}

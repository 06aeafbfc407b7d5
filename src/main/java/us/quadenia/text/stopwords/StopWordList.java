/*
 * Keeps a set of lowercased words read from a stream, one per line, and answers case-insensitive
 * membership checks against it. The constructor reads the whole stream before any lookup can
 * happen.
 */
package us.quadenia.text.stopwords;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

public class StopWordList {
	protected StopWordList(InputStream stream) {
		_wordList = new HashSet(); 
		initFromStream(stream);
	}
	
	public boolean isStopWord(String word) {
		// Lowercasing here matches how lines were stored, so "The" and "the" both match.
		word = word.toLowerCase();
		return _wordList.contains(word);
	}
	
	private void initFromStream(InputStream is) {
		 InputStreamReader isr = new InputStreamReader(is);
         BufferedReader br = new BufferedReader(isr);
         try {
        	 String line;
        	 while ((line = br.readLine()) != null) {
        		 line = line.trim().toLowerCase();
        		 if(!"".equals(line) && !line.startsWith("#") && !_wordList.contains(line))
        			 _wordList.add(line);
        	 }
        	 
		 } catch (Exception ex) {
			 ex.printStackTrace();
		 }
	}
	
	
	private HashSet _wordList = null;
}

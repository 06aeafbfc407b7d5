/*
 * Answers whether a word is a stop word by a case-insensitive lookup in a shared table, which the
 * static block fills once, at class load, from a text resource read one word per line.
 */
package nlk.stopwords;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

public abstract class StopWords {


  public static boolean isStopWord(String word) {
    word = word.toLowerCase();
    if (_stopList != null) {
      return (_stopList.containsKey(word));
    }
    return false;
  }


  static public Hashtable _stopList = new Hashtable();


  /**
   * Static constructor
   */

  static {

    try {

      /* -- Get stop list from Jar file -- */
      Class cl = Class.forName("nlk.stopwords.StopWords");
      // The relative name resolves beside this class in the nlk/stopwords package. If the resource
      // is missing or unreadable, the error is printed and the table stays empty or partly filled.
      URL u = cl.getResource("data/StopWords.txt");
      InputStreamReader isr = new InputStreamReader(u
					    .openStream());
      BufferedReader reader = new BufferedReader(isr);
      String line = null;
      while ((line = reader.readLine()) != null) {
	line = line.toLowerCase();
	_stopList.put(line,line);
      }
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}

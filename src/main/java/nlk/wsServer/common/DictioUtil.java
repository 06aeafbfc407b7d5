package nlk.wsServer.common;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;

import nlk.spchker.AffixTable;
import nlk.spchker.Dictio;
import nlk.spchker.DictioEntry;
import nlk.spchker.Dictio_StrBufferTurbo;
import nlk.spchker.DigramTable;
import nlk.spchker.WordSetHT;

/**
 *
 *  Project:			NLK-WebSearch
 *  Application:		nlk.wsServer.common
 *
 *  Description:Utility class for the Spell Checker and related
 *								classes and methods.
 *
 *  The dictionary file is looked up through the classpath first and,
 *  if not found there, in the directory the program is running from.
 */

public class DictioUtil implements Serializable
{
  public DictioUtil(){
    super();
    // The dictionary is static, so only the first instance in the JVM loads it; later instances
    // reuse it.
    loadDictio(); // load the Dictio only on creation time.
  }

  /** will load the dictionary only if it has not been loaded yet. */
  protected void loadDictio(){
    // Skips loading when any earlier instance, or deserialization, already loaded the shared
    // dictionary.
    if (this._dictio != null)
      return;

    this._dictioFileName= findDictioPath();
    try{
      // On failure _dictio stays null, and every lookup method below will then throw a
      // NullPointerException.
      _dictio = new Dictio_StrBufferTurbo(_dictioFileName, 4, 1, false);
    }catch (Exception ex){
      System.out.println("DictioUtil : Error >> Could not load the dictionary.");
      ex.printStackTrace();
    } // try
  }

  /**
   * Will return the absolute path to the ihmc dictionary file.
   */
  protected String findDictioPath(){
    String result= "";
    try{
      Class dictioClass= Class.forName("nlk.spchker.Dictio");
      URL url= dictioClass.getResource("dict/ihmc_dictio.txt");
      // A classpath resource is usable as a path only when it is a plain file; a resource inside a
      // jar leaves result empty and falls through to the working directory.
      if (url.getProtocol().equals("file")){
        result= url.getFile();
      }
    }catch (Exception ex){
      System.out.println("DictioUtil :: findDictioPath >> error finding the dictio file through the Class.getResource method, "
                           + "but will try to get it from the user's directory");
    }

    // With an empty result this File does not exist, which triggers the user.dir fallback.
    File dictioFile= new File(result);
    if (! dictioFile.exists()){
      String dir= System.getProperty("user.dir");
      dictioFile= new File(dir + "/dict/ihmc_dictio.txt");
      // The fallback path is returned even if that file does not exist either; the load then fails
      // and is reported above.
      result= dictioFile.getAbsolutePath();
    }

    if (_debug){
      System.out.println("---------------------");
      System.out.println("DictioUtil :: findDictioPath >> path = '" + result + "'");
      System.out.println("---------------------");
    }

    return result;
  }

  //--------

  /**
   * check if a 'word' is a valid word within the Dictionary.
   */
  public boolean isValidWord(String word)
  {
    //returns true if the Dictio contains the string 'word'.
    return (_dictio.containsKey(word));
  }

	//---------------

  /**
   * returns an array of Strings containing the roots for the given word.
   * it uses the dictio function 'getWordRoots'
   */
  public String[] getWordRoots(String word)
  {
    WordSetHT ws = _dictio.getWordRoots(word);
    // The array size comes from the set's size before enumerating, so it holds exactly its keys in
    // enumeration order.
    String[] result = new String[ws.size()];

    Enumeration en = ws.keys();
    int i = 0;
    while (en.hasMoreElements()) {
      result[i] = (String)en.nextElement();
      i++;
    }

    return result;
  }

  //---------------

  /** will return the shortest root of this word's roots.
   *  if the word has no roots or is not valid, will return the word itself.
   */
  public String getMainRoot(String word)
  {
    String[] wroots= getWordRoots(word);
    String res= word;

    // Ties on length keep the earliest root in enumeration order, so the result may vary with hash
    // order.
    if (wroots !=null && wroots.length > 0){
      int shortestSize= wroots[0].length();
      int shortestIndex= 0;

      for (int i=1; i< wroots.length; i++){
        int aux= wroots[i].length();
        if    (aux < shortestSize){
          shortestIndex= i;
          shortestSize= aux;
        }
      }
      res= wroots[shortestIndex];
    }

    return res;
  }

  //----

  /**
   * Will check 'word' within the Dictionary and, if it is not valid,
   * suggest an alternative built from the DigramTable candidate generators
   * (genCandidates_1Extra, genCandidates_1Missing, genCandidates_1Wrong
   * and genCandidates_2Transposed).
   * If no alternative is found, the word itself is returned.
   */
  public String checkWordAndSuggest(String word)
  {
    String result= word;

    if (! isValidWord(word)){
      DigramTable dt= _dictio.getDigramTable();
      WordSetHT ws = new WordSetHT();

      // All four generators add candidates into the same set, so duplicates across them collapse.
      dt.genCandidates_1Extra  (word, '_', ws);
      dt.genCandidates_1Missing(word, '_', ws);
      dt.genCandidates_1Wrong  (word, '_', ws);
      dt.genCandidates_2Transposed(word, '_', ws);

      result= selectBestMatchingWord(word, ws);
      if (_debug && word != null && ! word.equals(result)){
        System.out.println("DictioUtil :: word replaced >> [ '" + word + "' -> '" + result +"' ]");
      }
    }

    return result;
  }

  //---------------

  /** retrieves the word from the set with the lowest compareTo() difference
  * against 'word', or 'word' itself if the set is empty.
  */
  public String selectBestMatchingWord(String word, WordSetHT ws)
  {
    //retrieve the element that best matches that word.
    String bestwd = word;
    // compareTo returns a signed value, so the lowest value wins, not the closest; candidates
    // ordering after word give negative values and are preferred.
    int bestDiff = 100000;
    Enumeration en = ws.keys();
    while(en.hasMoreElements()) {
      String aux = (String)en.nextElement();
      int diffAux = word.compareTo(aux);
      if (diffAux < bestDiff) {
        bestDiff = diffAux;
        bestwd = aux;
      }
    }
    return bestwd;
  }

  //---------------

  /**
  * Will get the roots of the 'word' and then suggest
  * all the other words that can be generated from those roots.
  * It uses getWordRoots from this object
  * and getEntry from the Dictio and getWords from its entries.
  */
  public String[] getWordSuggestions(String word){
    String[] wroots= getWordRoots(word);
    WordSetHT ws= new WordSetHT();
    AffixTable at= _dictio.getAffixTable();

    for (int i=0; i< wroots.length; i++){
      DictioEntry de= _dictio.getEntry(wroots[i]);
      // getEntry is assumed to return an entry for every root getWordRoots produced.
      de.getWords('A',' ',' ', at, ws);
    }

    String[] result = new String[ws.size()];
    Enumeration en = ws.keys();
    int i = 0;
    while (en.hasMoreElements()) {
      result[i] = (String)en.nextElement();
      i++;
    }

    return result;
  }

	//---------------------

  /**
   * Returns the index where the word 'word' was found in the list.
   * If it wasn't found will return "-1".
   */
  public static int getWordIndex(String word, String[] arr)
  {
    int res = -1;
    boolean match = false;

    if (arr == null)
      return res;

    // Stops at the first match; a null element in arr throws.
    for (int i=0; !match && (i < arr.length); i++){
      match= arr[i].equals(word);
      if (match)
        res= i;
    }
    return res;
  }

  //-----------------
  //-----------------

  private void readObject(ObjectInputStream in)
  throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The dictionary is transient, so it must be reloaded after deserialization before any lookup.
    loadDictio(); // read the Dictio after the object has been read.
  }

  //-----------------
  //-----------------

  //FIELDS

  static transient Dictio _dictio= null;
  public static transient String _dictioFileName= "ihmc_dictio.txt";
  private transient boolean _debug= true;


}

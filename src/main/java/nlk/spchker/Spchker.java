package nlk.spchker;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nlk.util.i18nWrapper;

/**
* Spell checker
*/
public class Spchker {

  /**
   * Single-character status codes passed to Spchkable.checked to report what happened to each
   * element of the words vector.
   */
  public static final char DELIMITER     = 'd';
  public static final char FOUND         = 'f';
  public static final char NOTFOUND      = 'n';  
  public static final char AUTOCORRECTED = 'a';
  public static final char CHANGED       = 'c';
  public static final char CHANGED_ALL   = 'g';
  public static final char IGNORED       = 'i';
  public static final char IGNORED_ALL   = 'y';
  public static final char ADDED         = 'p';
  public static final char CANCELLED     = 'x';

  protected String  _mainDPath          = ""; // main dictionary path
  protected String  _userDPath          = ""; // localdictio path
  protected String  _fname              = "ihmc_dictio.txt";
  protected char    _dtype              = 's';

  protected Dictio  _D                  = null;
  protected int     _dictioSize         = 4;

  protected Hashtable _Autocorrections; // words to be autocorrected
  protected Vector  _objectsToCheck;  // these are the objects which we need to check
  protected Spchkable _currentObj;    // this is the object that we are checking at the moment.
  protected String  _currentStr;      // current string being checked in _currObj
  protected String  _currentWord;     // current word being checked in _currStr
  protected int     _nCurrentObj;     // current object index
  protected int     _nObjStrings;     // current object strings number
  protected int     _nCurrentStr;     // current string index
  protected int     _nCurrentWord;    // current word index
  protected int     _index1stWord;

  protected int     _stringsCounter;
  protected int     _wordsCounter;
  protected int     _changesCounter;
  protected int     _notFoundCounter;

  /**
   * Holds alternating word and delimiter elements of the current string; concatenating them
   * reproduces the string.
   */
  protected Vector  _words;
  protected WordSetHT _vcandidates; // suggestions vector
  protected Hashtable _changeAlls = new Hashtable(); // changed all words
  protected Hashtable _ignoreAlls = new Hashtable(); // ignore all words
  protected Hashtable _foundOnes  = new Hashtable(); // words found in dict
  protected SpchkDialog _dialog;
  protected OptionsDialog _opDialog;

  // Options ...
  protected boolean _flagAutocorr     = true; // activate automatic correction of common mistakes?
  protected boolean _flagCaseSens     = true;
  protected boolean _flagIgWnums      = true;
  protected boolean _flagIgUpperc     = false;
  protected boolean _flagLStartUp     = false;

  public  boolean   _checking         = false;
  protected boolean _currentStrChanged;

  protected boolean[] _isDelim        = new boolean[256]; // flag delimiters
  protected static final String _delimiters
                                      = " \t\n\r!\"#$%&()*+,-/:;<=>?@[\\]^_`{|}~";
  protected Vector  _localDictio; // this is the dictio to which words may be added during checking
  protected String  _localDictioFName = "";
  protected String  _optionsFName = "";
  protected int     _nWordsAdded = 0;

  protected boolean _dictioLoading = false;
  protected boolean _dictioLoaded = false; // if true a call to check(s) will not trigger the loader
  protected boolean _dictioLoadErr = false;
  protected MsgDialog _outOfMemErrDlg;
  protected MsgDialog _loaderDlg;
  protected long _dictioLoadTime;
  protected SpchkerCaller _caller = null;
  protected boolean _checkPending = false; // if true a check(s) should be carried out right after dictio is loaded.
  protected JFrame  _parentFrame  = null;


  protected static i18nWrapper _i18n = new i18nWrapper("nlk.spchker.encodings.Spchker");
  final static String EOL = "\n";


  /**
  * @param mainDictioPath: path of the main dictionary and autocorrections files
  * @param userDictioPath: path of the local dictionary and options files
  * @param caller: client notified of the checking progress
  */
  public Spchker(String mainDictioPath, String userDictioPath, SpchkerCaller caller)
                                                  throws FileNotFoundException, IOException, Exception {

    _dictioLoading = false;
    _dictioLoaded = false;
    _dictioLoadErr = false;
    _mainDPath = mainDictioPath;
    _userDPath = userDictioPath;
    _caller = caller;
    _parentFrame = caller.getParentFrame();
    _loaderDlg = new MsgDialog(_parentFrame, i18n("spelling_checker"), i18n("loading"), false);
    _loaderDlg.setModal(false);
    _outOfMemErrDlg = new MsgDialog(_parentFrame,
        i18n("outofmem_err1"),
        i18n("outofmem_err2"),
        i18n("outofmem_err3"), true);
    // Lookup table for single-character tokens; masking with 255 keeps every char index within the
    // 256 entries.
    for (int i=0; i<256; ++i) _isDelim[i] = false; // No delimiters
    for (int i=0, l=_delimiters.length(); i<l; ++i)
      _isDelim[((int) _delimiters.charAt(i)) & 255] = true;

    _words = new Vector(20); // words of current string being checked
    _dialog = null;
    // Options are loaded first because _flagLStartUp and _dictioSize decide whether and how the
    // dictionary loads below.
    loadOptions();
    loadAutoCorrections();

    // Load the dictionaries: if options require it, or even check if they exist
    // otherwise a call to check() will take care of that later.
    if (_flagLStartUp) loadDictionary(false); // do not show the loader dialog
    else checkDictioExistsInPath();  // just check if dictionary is in path: if not throw exception

  } // End: Spchker


  /**
  * Checks if the path of the main dictionary file is valid
  */
  public void checkDictioExistsInPath() throws FileNotFoundException {
    // Path and file name are joined as they are, so _mainDPath must end with a separator or be
    // empty.
    File f = new File(_mainDPath + _fname);
    boolean ok = f.exists();
    if (!ok) throw new FileNotFoundException(_mainDPath + _fname);

  } // checkDictioExistsInPath


  /**
  * Loads dictionary and local dictionary
  */
  public void loadDictionary(boolean showDlg) {

    // Flags are reset before the loader thread starts, so check() sees a load in progress.
    _dictioLoaded = false;
    _dictioLoading = true;
    _dictioLoadErr = false;
    DShow ds = new DShow();
    ds.start();
    // Now, accordingly present the loader dialog
    if (showDlg) do {
      // Returns as soon as the loader reports success or failure. Without showDlg, the method
      // returns right after starting the thread.
      if (_dictioLoaded || _dictioLoadErr) return;
      else _loaderDlg.setVisible(true);
    } while (_checkPending);

  } // loadDictionary


  /**
  * Class for asynchronous loader.
  */
  private class DShow extends Thread {
    @Override
    public void run() {

      try {
        System.out.println("SPCHKER: about to start loading dictionary of size " + _dictioSize);
        _dictioLoadTime = System.currentTimeMillis();
        _D = new Dictio_StrBufferTurbo(_mainDPath + _fname, _dictioSize, 0, false);

        _dictioLoadTime = System.currentTimeMillis() - _dictioLoadTime;
        String row = "========================================================================";
        System.out.println(row);
        System.out.println("SPCHKER: Dictionary of size " + _dictioSize + " successfully loaded in " + _dictioLoadTime/1000.0 + " secs.");
        System.out.println(row);
        // Local words are added to _D before _dictioLoaded is set, so a check never starts without
        // them.
        loadLocalDictio();
        _dictioLoading = false;
        _dictioLoaded = true;
        // A visible loader dialog means the user was waiting; only a load that ran without it gets
        // the "loaded" notice.
        boolean wasVis = _loaderDlg.isVisible();
        _loaderDlg.setVisible(false);
        // Resumes the check deferred by check(), on this loader thread. _dictioLoaded is now true,
        // so it runs instead of deferring again.
        if (_checkPending) check(_objectsToCheck); // we have suspended our duties waiting for dictio to be loaded
        else if (!wasVis) {
          MsgDialog m = new MsgDialog(_parentFrame, i18n("spelling_checker"), i18n("loaded"), true);
          m.setModal(false); // loaded, but we may be busy working with the thread
          m.setVisible(true);
        }

      } // try
      catch (Exception xcp) {
        _checking = false;
        _dictioLoading = false;
        _dictioLoadErr = true;
        _loaderDlg.setVisible(false);
        _caller.SpchkerXcp(xcp);

      } // catch
      catch (OutOfMemoryError err) {
        _checking = false;
        _dictioLoadErr = true;
        _dictioLoading = false;
        // Drops the partial dictionary. _dictioLoadErr makes check() refuse until loadDictionary
        // runs again.
        _D = null;
        System.gc(); // go for destruction!
        System.out.println("SPCHKER: OutOfMem error properly caught while loading dictio");
        _outOfMemErrDlg.setVisible(true);
        // The options dialog lets the user pick another dictionary size.
        options(); // let the user select other dict options

      } // catch

    } // run()
  } // class DShow


  /**
  * Load autocorrections
  */
  public void loadAutoCorrections() {

    // Capacity is a prime above 750, with load factor 0.9.
    _Autocorrections = new Hashtable(Utils.findLargerPrime(750), 0.9f);
    // Read errors end loading silently, keeping the entries read so far.
    try {
      File f = new File(_mainDPath + "autocorrections.txt");
      BufferedReader in = new BufferedReader(new FileReader(f));
      String l = in.readLine();
      while (l != null) {
        // Each line is "wrong<TAB>right". Lines with no tab or a leading tab are skipped, and the
        // right side keeps any further tabs.
        int p = l.indexOf("\t");
        if (p > 0) {
          String wrong = l.substring(0,p);
          String right = l.substring(p+1);
          _Autocorrections.put(wrong, right);
        } // if
        l = in.readLine();
      } // while
      in.close();
    } // try
    catch (Exception e) {
    }

  } // loadAutoCorrections



  /**
  * Saves added word to local user dictionary
  */
  public void saveLocalDictio() {

    // Rewrites the whole file from _localDictio, one word per line, which is the format
    // loadLocalDictio reads.
    try {
      File f = new File(_userDPath + "localdictio.txt");
      BufferedWriter out = new BufferedWriter(new FileWriter(f));
      for (Enumeration k = _localDictio.elements(); k.hasMoreElements();) {
        String w = (String) k.nextElement();
        out.write(w);
        out.newLine();
      } // for k
      out.close();
    } // try
    catch (Exception xcp) {
      msg(i18n("xcp_saving_loc") + ": " + _userDPath + _localDictioFName, xcp.toString());
    }

    // re-set flag
    _nWordsAdded = 0;

  } // saveLocalDictio


  /**
  * This is the local dictionary !
  */
  public void loadLocalDictio() {

    // Called from the loader thread once _D exists. Each line is one word, added both to the list
    // kept for saving and to _D; a missing file leaves the list empty.
    _localDictio = new Vector();
    try {
      File f = new File(_userDPath + "localdictio.txt");
      BufferedReader in = new BufferedReader(new FileReader(f));
      String l = in.readLine();
      while (l != null) {
        _localDictio.addElement(l);
        _D.addWord(l); // add also to the dictio
        l = in.readLine();
      } // while
      in.close();
    } // try
    catch (Exception e) {
    }

  } // loadLocalDictio


  /**
  * Save options ...
  */
  public void saveOptions() {

    try {
      File f = new File(_userDPath + "spchk_options.txt");
      BufferedWriter out = new BufferedWriter(new FileWriter(f));
      // Each line is "Key<TAB>= value"; loadOptions matches the key prefix and reads the value
      // after "= ".
      out.write("Spell Checker Options:");
      out.newLine();
      out.write("ReadSize\t= " + _dictioSize);
      out.newLine();
      out.write("Autocorr\t= " + (_flagAutocorr ? "yes" : "no"));
      out.newLine();
      out.write("CaseSens\t= " + (_flagCaseSens ? "yes" : "no"));
      out.newLine();
      out.write("IgWnums\t= " + (_flagIgWnums ? "yes" : "no"));
      out.newLine();
      out.write("IgUpperc\t= " + (_flagIgUpperc ? "yes" : "no"));
      out.newLine();
      out.write("LStartUp\t= " + (_flagLStartUp ? "yes" : "no"));
      out.newLine();
      out.close();
      System.out.println("SPCHKER: Options saved to spchk_options.txt");
    } // try
    catch (Exception xcp) {
      msg("Could not save Spelling options to: " + _userDPath + _optionsFName, xcp.toString());
    }

  } // saveOptions


  /**
  * Load options from file, or set defaults.
  */
  public void loadOptions() {
    // Default values
    _flagAutocorr = true;
    _flagCaseSens = true;
    _flagIgWnums  = true;
    _flagIgUpperc = false;
    _flagLStartUp = false;
    // This default replaces the field initializer's 4, since the constructor always calls
    // loadOptions.
    _dictioSize   = 3;
    try {
      File f = new File(_userDPath + "spchk_options.txt");
      BufferedReader in = new BufferedReader(new FileReader(f));
      String s;
      while ((s=in.readLine()) != null) {
        if (s.startsWith("ReadSize")) {
          // A non-numeric size throws and ends the loop silently, so keys on later lines keep
          // their defaults.
          _dictioSize = Integer.parseInt(s.substring(s.indexOf("= ")+2));
        }
        else if (s.startsWith("Autocorr")) {
          // indexOf("=")+2 skips the "= " written by saveOptions.
          _flagAutocorr = s.substring(s.indexOf("=")+2).startsWith("yes");
        }
        else if (s.startsWith("CaseSens")) {
          _flagCaseSens = s.substring(s.indexOf("=")+2).startsWith("yes");
        }
        else if (s.startsWith("IgWnums")) {
          _flagIgWnums = s.substring(s.indexOf("=")+2).startsWith("yes");
        }
        else if (s.startsWith("IgUpperc")) {
          _flagIgUpperc = s.substring(s.indexOf("=")+2).startsWith("yes");
        }
        else if (s.startsWith("LStartUp")) {
          _flagLStartUp = s.substring(s.indexOf("=")+2).startsWith("yes");
        }
      } // while
      in.close();
    }
    catch (Exception xcp) {
    }

  } // loadOptions


  /**
  * To be used by clients.
  */
  public Dictio getDictionary() {
    return _D;
  }


  /**
  * Main spelling starter. Use _caller.SpchkDone() to notify end.
  * @param Objects: Vector of spchkable objects which we need to check.
  * Even if this is a vector of size 1 method still works.
  */
  public void check(Vector Objects) throws Exception {

    // A null vector returns without notifying the caller.
    if (Objects == null) return; // nothing to do

    if (_checking) // called check() while a checking was already running
      _caller.SpchkerCannotRun(i18n("already_running"));

    else if (_dictioLoadErr) // could not load because of some error
      _caller.SpchkerCannotRun(i18n("could_not_load"));
      
    else if (!_dictioLoaded) { // dictionary is not loaded
      if (_dictioLoading) // still trying to load?
        _caller.SpchkerCannotRun(i18n("still_loading"));
      else {
        // Deferred: the loader thread calls check again with these objects once the dictionary is
        // ready.
        _objectsToCheck = Objects;
        _checkPending = true; // continue from exactly here once dictio has been loaded
        loadDictionary(true);
      }
    }

    else {
      // A load/check/load/check/load drama may cause to put a dictio in checking state without having a parent frame
      // Not an easy win: safe workaround is to set it again on each check
      _parentFrame = _caller.getParentFrame();

      // Per-run state: the change-all, ignore-all and found-word caches start empty for every
      // check.
      _checkPending = false;
      _words = new Vector(20);
      _changeAlls = new Hashtable();
      _ignoreAlls = new Hashtable();
      _foundOnes = new Hashtable(113);
      _objectsToCheck = Objects;
      _nWordsAdded = 0;
      _changesCounter = 0;
      _stringsCounter = 0;
      _wordsCounter = 0;
      _nCurrentObj = -1;
      _notFoundCounter = 0;
      _dialog = new SpchkDialog(_parentFrame, this);
      _caller.centerSpchkDialog(_dialog);
      _dialog.initProgress(_objectsToCheck.size() * 100);

      // Must be true before checkNextObject, so a concurrent check() is refused.
      _checking = true; // Set this any way before beginning checking
      checkNextObject(true);

      // We must do it here (not in done()) since check() might be called asynchronously by new text processing
      // and get lost in dictio loading procedure
      _objectsToCheck = null;
    } // else

  } // check


  /**
  * Parses a string and produces the words vector for the current string.
  * @param s: string to be checked / to be set to the current object
  */
  public void parseStr(String s) {

    // nw is the index of the last element added, -1 while _words is empty. lastWasDelim tells
    // whether that element is a delimiter run that a following delimiter should extend.
    boolean lastWasDelim = false;
    int nw = -1;

    _words.removeAllElements();
    _index1stWord = 0; // first word is at index 0
    // With returnDelims true, every delimiter character comes back as its own token, so no input
    // character is lost.
    StringTokenizer st = new StringTokenizer(s, _delimiters, true);
    while (st.hasMoreElements()) {

      String w = (String) st.nextElement();
      // A token counts as a word if it is longer than one character or is a single non-delimiter
      // character.
      int l = w.length();
      // This part deals with words; delimiters must make up
      // only a single element in the Vector.
      if ((l > 1) || ((l == 1) && !_isDelim[((int)w.charAt(0)) & 255])) {
        // This part deals with trailing dots.
        if (w.charAt(l-1) == '.') {
          // Determine the position of the last character before trailing dots.
          // This is because the Dictio might contain words like "..."
          int p;
          // Only a final "..." is split off as a whole; otherwise just the last dot is. "end."
          // gives "end" + ".", "wait..." gives "wait" + "...", and "so.." gives "so." + ".".
          if ((l >= 3) && (w.charAt(l-2) == '.') && (w.charAt(l-3) == '.')) p = l-3;
          else p = l-1;

          // This part splits the trailing dots off the word,
          // but be sure that it is not only a bunch of dots: between spaces.
          if (p == 0) {
            // The token is only dots, so it is treated as a delimiter and joined to a preceding
            // delimiter run.
            if (lastWasDelim) _words.setElementAt(_words.elementAt(nw) + w, nw);
            else {
              _words.addElement(w);
              lastWasDelim = true;
              if (++nw == 0) _index1stWord = 1;
            }
          }
          else {
            // The dot part is recorded as a delimiter so that following delimiters join it: "Hi.
            // there" yields "Hi", ". ", "there".
            _words.addElement(w.substring(0,p));
            ++nw;
            _words.addElement(w.substring(p));
            ++nw;
          }
          lastWasDelim = true;
        } // if last char is '.'
        // Word is still a word
        else {
          _words.addElement(w);
          lastWasDelim = false;
          ++nw;
        } // else
      } // if word
      // Element extracted from the Enumeration of the StringTokenizer is a delimiter
      // It may be a multiple character delimiter, as in "\r\n"
      // then, stick these characters together in the same Vector element.
      else {
        // Consecutive delimiter characters, such as "\r\n", merge into one element so that words
        // and delimiters keep alternating.
        if (lastWasDelim) _words.setElementAt(_words.elementAt(nw) + w, nw);
        else {
          _words.addElement(w);
          lastWasDelim = true;
          // A leading delimiter shifts the first word to index 1.
          if (++nw == 0) _index1stWord = 1;
        }
      } // else

    } // while st hasMoreElements

  } // parseStr


  /**
  * Does the word w contain digits?
  */
  public boolean wordContainsDigits(String w) {

    for (int i=0, l=w.length(); i<l; ++i) {
      char c = w.charAt(i);
      if ((c >= '0') && (c <= '9')) return true;
    } // for k
    return false;

  } // wordContainsDigits


  /**
  * Number or not?
  */
  public boolean wordIsNumber(String w) {

    // Double.valueOf accepts forms such as "1e5" and "-2.5". In checkNextWord this is reached only
    // for words that contain digits.
    try {
      @SuppressWarnings("unused")
      Double n = Double.valueOf(w);
      return true;
    }
    catch (Exception exc) {
      return false;
    }

  } // wordIsNumber


  /**
  * Parses a string and estimates how many words in the given
  * string are not existing in the dictionary.
  * @param s: string to be checked
  * @return: Single comma-separated string of non-existing words
  */
  public String parseNonExisting(String s) {

    // Delimiters are dropped here and unknown words are joined with ", ". For example, "teh cat
    // xq" gives "teh, xq" when only "cat" is in the dictionary. An empty result means every word
    // was found.
    StringTokenizer st = new StringTokenizer(s, _delimiters, false);
    StringBuffer out = new StringBuffer("");
    while (st.hasMoreElements()) {
      String w = (String) st.nextElement();
      WordSetHT validCases = _D.getValidCases(w);
      if (!Dictio.checkExistence(validCases, w, _flagCaseSens)) {
        out.append((out.length() == 0 ? "" : ", ") + w);
      }
    } // while st
    return out.toString();

  } // parseNonExisting


  /**
  * Loads next object
  * @param callCheckStr: [true] calls checkNextStr
  * @return true if another object has been loaded
  */
  protected boolean checkNextObject(boolean callCheckStr) {

    _nCurrentObj++;
    // Past the last object: finish the run and tell callers to stop.
    if (_nCurrentObj >= _objectsToCheck.size()) {
      done();
      return false;
    }
    else {
      _currentObj = (Spchkable) _objectsToCheck.elementAt(_nCurrentObj);
      // -1 so that the first increment in checkNextStr selects string 0.
      _nCurrentStr = -1; // default
      _nObjStrings = _currentObj.getNumStrings();
      if (callCheckStr) checkNextStr(true);
      return true;
    }

  } // checkNextObject


  /**
  * Loads next string and parses it. If an object has terminated we
  * load another object.
  * @param callCheckWord: [true] calls checkNextWord
  * @return true if another string has been loaded
  */
  protected boolean checkNextStr(boolean callCheckWord) {

    _nCurrentStr++;
    while (_nCurrentStr >= _nObjStrings) { // Done with the strings of this object
      // Try to load another object
      if (checkNextObject(false)) _nCurrentStr++;
      else return false;
    }
    _currentStr = _currentObj.getString(_nCurrentStr);
    ++_stringsCounter;
    parseStr(_currentStr);
    _currentStrChanged = false;
    // Words sit at every second index starting at _index1stWord, so starting two below it lets the
    // first += 2 in checkNextWord land on the first word: 0 gives -2, 1 gives -1.
    _nCurrentWord = _index1stWord-2; // = -2 + index1stWord, so that +2 =_index1stWord at first call of next!
    if (callCheckWord) checkNextWord();
    return true;

  } // checkNextStr


  /**
  * Takes care for checking another word of the current string.
  * when it is finished it calls checkNextStr().
  */
  protected void checkNextWord() {

    String w;
    // Loops instead of recursing per word. A break stops at an unknown word and shows the dialog;
    // the dialog actions (ignore, change, add) resume by calling checkNextWord again from the same
    // indices.
    while (true ) { // to avoid recursion: unfortunately deep recursion leads to stack overflow

      // Steps over the delimiter between two words, since _words alternates word and delimiter
      // elements.
      _nCurrentWord += 2; // this is to deal with words AND delimiters ...
      // Percent of all objects done. For example, object 1 of 4, string 2 of 5 and word index 3 of
      // 10 give (1 + 2.3/5) / 4 * 100 = 36.5. Math.max(1, ...) keeps empty vectors from dividing
      // by zero.
      float progress = (_nCurrentObj + (_nCurrentStr + ((float) _nCurrentWord / Math.max(1, _words.size())) ) / Math.max(1, _nObjStrings))
                        / Math.max(1, _objectsToCheck.size())
                        * 100f;
      _dialog.setCurrentProgress((int)progress);
      // Reports the delimiter element just before the current index; at index 0 there is none.
      if (_nCurrentWord > 0) _currentObj.checked(_nCurrentStr, _words, _nCurrentWord-1, DELIMITER, "");

      // done with current string
      if (_nCurrentWord >= _words.size()) {
        // set the string of the spchkable object to be the changed one
        if (_currentStrChanged) {
          // Joining every element, words and delimiters alike, rebuilds the whole string with the
          // replacements in place.
          StringBuffer sb = new StringBuffer();
          for (int i=0; i<_words.size(); ++i) sb.append( (String) _words.elementAt(i) );
          _currentObj.setString(_nCurrentStr, sb.toString());
        } // if
        // Moves on to the next string or object; false means done() has already run.
        if (!checkNextStr(false)) return;
        else continue;
      } // done with current string
      w = (String) _words.elementAt(_nCurrentWord);
      
      _currentWord = w;
      ++_wordsCounter;
      // If the word has already been found in the dictionary
      if (_foundOnes.containsKey(w)) _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, FOUND, w);
      // Check if word has to be ignored
      else if (_ignoreAlls.containsKey(w)) {
        ++_notFoundCounter;
        _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, IGNORED_ALL, w);
      }
      // Check if word has to be modified
      else {
        String changedTo = (String) _changeAlls.get(w);
        // The lookup uses the exact token, so case variants need their own lines in the
        // autocorrections file.
        String correct = _flagAutocorr ? (String) _Autocorrections.get(w) : null;
        if (changedTo != null) {
          ++_notFoundCounter;
          _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, CHANGED_ALL, changedTo);
          changeCurrentWord(changedTo);
        }
        else if (correct != null) {
          ++_notFoundCounter;
          _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, AUTOCORRECTED, correct);
          changeCurrentWord(correct);
        } // Autocorrect
        // NO Autocorrection => Check spelling
        // If word is all capitals and flag IgnoreUpperCase is set,
        // then ignore the word.
        else if (_flagIgUpperc && w.equals(w.toUpperCase())) {
          // When the flag is set, tokens without letters also pass the all-capitals test and are
          // ignored here.
          _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, IGNORED, w);
        }
        // Check if word needs to be ignored because it is a number or it contains digits
        else if (wordContainsDigits(w) && (_flagIgWnums || wordIsNumber(w))) {
          // Reached when the word has digits and either the flag is set or the whole word parses
          // as a number. With the flag off, "abc1" is still checked but "3.5" is ignored.
          _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, IGNORED, w);
        }
        else { // Word needs to be checked
          _vcandidates = _D.getValidCases(w);
          // parseStr splits trailing dots off words. When the bare word is unknown and the next
          // delimiter starts with a single dot (not "..."), the word is retried with the dot
          // attached, so "etc" followed by ". " becomes "etc." followed by " ".
          if ((_vcandidates.size() == 0) && ((_nCurrentWord + 1) < _words.size())) {
            // Checks for EOL "single_word."
            String nxtDelim = (String) _words.elementAt(_nCurrentWord + 1);
            if (nxtDelim.charAt(0) == '.' && !nxtDelim.startsWith("...")) {
              _vcandidates = _D.getValidCases(w + ".");
              if (_vcandidates.size() > 0) {
                // The dot moves from the delimiter into the word, so the rebuilt string keeps the
                // same characters.
                w += ".";
                _words.setElementAt(nxtDelim.substring(1), _nCurrentWord + 1);
              }
            }
          }
          if (Dictio.checkExistence(_vcandidates, w, _flagCaseSens)) {
            // Cached so later occurrences of the same token skip the dictionary lookup.
            _foundOnes.put(w, ""); // word found in the dictionary
            _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, FOUND, w);
          } // if existing
          else if (w.endsWith("s'")) { // check for possessive of words that end in s
            String w2 = w.substring(0, w.length()-1);
            WordSetHT _w2candidates = _D.getValidCases(w2);
            if (Dictio.checkExistence(_w2candidates, w2, _flagCaseSens)) {
              _foundOnes.put(w, ""); // word found in the dictionary
              _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, FOUND, w);
            }
            else break; // does not exist ...
          }
          else break; // does not exist ...
        } // else - Word needs to be checked
        
      } // else - not found or ignored before
    } // while (true: to avoid recursion
    
    // The following code is only executed after a break from the while loop
    
    ++_notFoundCounter;
    // Suggestions are appended to the case variants already looked up for w.
    _vcandidates = addSuggestions(w, _vcandidates);
    _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, NOTFOUND, w);
    _dialog.setData(this); // set the dialog data according to the spchker data
    if (!_dialog.isShowing()) {
      System.out.println("SPCHKER: Opening Spelling Dialog ---------------");
      _dialog.toFront();
      _dialog.setVisible(true);
    }

  } // checkNextWord


  /**
  * Add suggetions to the passed-in wordsetht.
  * No checking/filtering whatsoever is done.
  */
  public WordSetHT addSuggestions(String w, WordSetHT ws) {

    // Candidates are generated from the lowercase form, with vc derived from the lowercase and
    // original forms.
    String wlc = w.toLowerCase();
    char vc = DictioEntry.determineCaseFlag(wlc, w);
    ws = _D._digramT.genCandidates_2Transposed(wlc, vc, ws);
    ws = _D._digramT.genCandidates_1Wrong(wlc, vc, ws);
    ws = _D._digramT.genCandidates_1Extra(wlc, vc, ws);
    ws = _D._digramT.genCandidates_1Missing(wlc, vc, ws);
    ws = _D._digramT.genCandidates_Split(wlc, vc, ws);
    return ws;

  } // addSuggestions


  /**
  * Ignore button
  */
  protected void ignore() {

      _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, IGNORED, _currentWord);
      checkNextWord();

  } // ignore



  /**
  * Ignore All button
  */
  protected void ignoreAll() {

    _ignoreAlls.put(_currentWord, "");
    _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, IGNORED_ALL, _currentWord);
    checkNextWord();

  } // ignoreAll


  /**
  * Looks up the dictionary for words contained in the text field
  * ideally there should be no problems, otherwise notify the user
  * and avoid inserting the words into the dictionary.
  * @param adding: Decides to assess the real condition of the dictionary.
  *                if a string has words already added then
  *                return true if adding = false
  *                return false if adding = true
  * @return success / failure
  */
  protected boolean lookUpOk(boolean adding) {

    // A suggestion picked by click and not edited skips the lookup: a change proceeds and an add
    // is refused.
    if (_dialog._clicked && !_dialog._edited) {
      if (adding) {
        msg(i18n("all_sugg_in_dict"));
        return false;
      }
      else return true;
    } // if clicked and not edited
    String w = _dialog.getWord();
    String nonExisting = parseNonExisting(w);
    if (nonExisting.equals("")) { // all words found !
      if (adding) {
        msg(i18n("word") + "  '" + w + "'  " + i18n("already_in_dict"));
        return false;
      }
      else return true;
    } // all words found !

    else { // NOT all words found ...
      // Adding needs at least one word not yet in the dictionary. Changing to unknown words asks
      // the user first, with option 0 being "yes".
      if (adding) return true;
      else { // do not add
	      Object[] options = {i18n("yes"), i18n("no")};
	      int n = JOptionPane.showOptionDialog(_dialog, "'" + nonExisting + "' " + i18n("not_found") + ".\n" + i18n("proceed_q"),
	          i18n("words_not_found"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
	          null,  options,  options[0] );
	      if (n == 0) return true; else return false;
      }
    } // NOT all words found ...

  } // lookUpOk


  /**
  * Change button: replaces the current word with the word
  * in the dialog once the lookup has been confirmed.
  */
  protected void changeButton() {
    
    if (lookUpOk(false)) {
      _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, CHANGED, _dialog.getWord());
      change();
      
    } // if lookUpOk(adding=false)
    
  } // changeButton


  /**
  * Replace word: we will change the element of the words vector
  * called "_currentWord"!
  */
  protected void change() {
    
      changeCurrentWord(_dialog.getWord());
      checkNextWord();

  } // change


  /**
  * Just change the current word in the vector, not moving to next word.
  */
  protected void changeCurrentWord(String w) {
    
    _words.setElementAt(w, _nCurrentWord);
    int wl = w.length();
    // Only when autocorrection is on, a replacement ending in a dot takes one dot from the next
    // delimiter, so "etc." before ". " leaves " ".
    if ( (wl > 0) && (w.charAt(wl-1) == '.') && _flagAutocorr && ((_nCurrentWord + 1) < _words.size())) {
      // Eliminates double-dots like "word." "."
      String nxtDelim = (String) _words.elementAt(_nCurrentWord + 1);
      if (nxtDelim.startsWith(".")) {
        _words.setElementAt(nxtDelim.substring(1), _nCurrentWord + 1);
      }
    }
    // Makes checkNextWord rebuild and store the string when it finishes with it.
    _currentStrChanged = true;
    ++_changesCounter;

  } // changeCurrentWord


  /**
  * Change every occurrency of _currentWord to
  * the new word.
  */
  protected void changeAll() {
    
    if (lookUpOk(false)) { // similar to changeButton for the first time
      String newWord = _dialog.getWord();
      // Keyed by the original word, so later identical tokens are replaced without asking.
      _changeAlls.put(_currentWord, newWord);
      _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, CHANGED_ALL, newWord);
      change();
      
    } // if lookUpOk(adding=false)
    
  } // changeAll


  /**
  * Add word to local dictionary.
  * First check if word is ok from the dictionary alphabet point of view.
  */
  protected void add() {
    
    String w = _dialog.getWord();
    // The alphabet check uses the lowercase form.
    if (_D.charsInAlphabet(w.toLowerCase())) {
      if (lookUpOk(true)) {
        _localDictio.addElement(w);
        _D.addWord(w);
        ++_nWordsAdded;
        _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, ADDED, w);
        // An edited word also replaces the token in the text.
        if (!w.equals(_currentWord)) {
          // Change the word in the string
          changeCurrentWord(w);
        }
        String m = i18n("word") + "  '" + w + "'  " + i18n("has_been_added") + ".";
        System.out.println("SPCHKER: " + m);
        msg(m); // user needs to read advice!
        checkNextWord(); // go to next word
      }
    } // if w lowercase is OK
    else msg(i18n("word") + "  '" + w + "'  " + i18n("contains_invalid"), i18n("cannot_be_added"));
    
  } // add


  /**
  * Open options dialog
  */
  protected void options() {
    
    _opDialog = new OptionsDialog(_parentFrame, this);
    System.out.println("SPCHKER: Opening Options dialog");
    _opDialog.setVisible(true);
    
  } // options


  /**
  * Handle key pressed on the SpchkDialog textField.
  * @param kev: Key event description
  */
  protected void handleKey(KeyEvent kev) {
    
    if (kev.getKeyCode() == KeyEvent.VK_ESCAPE) cancel();
    else if (kev.getKeyCode() == KeyEvent.VK_ENTER) {
      if (lookUpOk(false)) { // similar to changeButton
        _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, CHANGED, _dialog.getWord());
        change();
      }
    }
    else if (_dialog.wordHasChanged()) {
      // Typing invalidates a clicked suggestion, so lookUpOk checks the typed text.
      _dialog._edited = true;
      _dialog._clicked = false;
      if (!_dialog._undoSet) _dialog.activateUndo();
    }
    
  } // handleKey


  /**
  * Handle mouse click: suggestions may be selected either with single
  * or double click.
  */
  protected void handleMouseClicked(MouseEvent e) {
    
    String s = _dialog.getSuggestionClicked();
    if ((s == null) || s.equals("")) return;
    // Double click means: "change & proceed ..."
    if (e.getClickCount() == 2) {
      // A double click changes the word at once, without lookUpOk.
      _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, CHANGED, s);
      change();
    }
    else { // Single Click
      _dialog.setWord(s);
      // Marks the text as a clicked suggestion, which lookUpOk accepts without a lookup.
      _dialog._edited  = false;
      _dialog._clicked = true;
      if (!_dialog._undoSet) _dialog.activateUndo();
    }
    
  } // handleMouseClicked


  /**
  * Cancel button / Esc
  */
  protected void cancel() {
    
    _currentObj.checked(_nCurrentStr, _words, _nCurrentWord, CANCELLED, _dialog.getWord());
    // Allows the next check() call; words added so far are still saved.
    _checking = false;
    if (_nWordsAdded > 0) saveLocalDictio();
    System.out.println("SPCHKER: Closing Spelling Dialog ---------------");
    _dialog.setVisible(false);
    _objectsToCheck = null;
    _caller.SpchkerDone();
    
  } // cancel


  /**
  * To be called by checkNextWord whenever the object list is empty.
  */
  protected void done() {
    
    // Prepare messages ...
    String msg1 = _wordsCounter + " " + (_wordsCounter != 1 ? i18n("words") : i18n("word"))
                + " " + i18n("checked_in")
                + " " + _stringsCounter + " " + (_stringsCounter != 1 ? i18n("strings") : i18n("string")) + ".";
    // _notFoundCounter also counts ignored-all, changed-all and autocorrected words.
    String msg2 = ((_notFoundCounter == 0) ? i18n("all_found")
                          : _notFoundCounter + " " + (_notFoundCounter != 1 ? i18n("words") : i18n("word"))
                          + " " + i18n("not_found") + ".");
    String msg3 = (_changesCounter == 0 ? i18n("no_changes_made")
                          : _changesCounter + " " + (_changesCounter != 1 ? i18n("changes_made") : i18n("change_made")));
    String msg4 = (_nWordsAdded == 0 ? ""
                          : _nWordsAdded + " " + (_nWordsAdded != 1 ? i18n("words") : i18n("word"))
                          + " " + i18n("added_to_dict"));

    MsgDialog md = new MsgDialog(_parentFrame, i18n("summary"), msg1, msg2, msg3, msg4, true);
    md.setModal(false); // so we can proceed & continue while summary is showing
    md.setVisible(true);
    _checking = false; // same here ... check() calls made available
    if (_nWordsAdded > 0) {
      saveLocalDictio();
    }
    // It may have been called out of the SpchkDialog
    if (_dialog.isVisible()) {
      System.out.println("SPCHKER: Closing Spelling Dialog ---------------");
      _dialog.setVisible(false);
    }
    else System.out.println("SPCHKER found all words in the dictionary.");

    _objectsToCheck = null;
    _caller.SpchkerDone();

  } // done


  // Misc. methods -------------------------------------------------------------------------------------------------


  protected int numChanges() {
    return _changesCounter;
  }

  protected long dictioLoadTime() {
    return _dictioLoadTime;
  }


  /**
  * Similar to caller message method
  * @param msg: the message
  */
  protected void msg(String msg) {
    MsgDialog md = new MsgDialog(_parentFrame, i18n("spelling_checker"), msg, true);
    md.setVisible(true);
  }
  protected void msg(String msg1, String msg2) {
    MsgDialog md = new MsgDialog(_parentFrame, i18n("spelling_checker"), msg1, msg2, true);
    md.setVisible(true);
  }
  // i18n message
  protected static String i18n(String x) { return _i18n.getstr(x); }


} // class Spchker

package nlk.spchker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Base for dictionary implementations: subclasses supply the entry storage and lookups, and this
 * class loads the digram and affix tables and answers case-aware and affix-aware word queries.
 */
public abstract class Dictio
{
    protected static final char tab = Utils.CHAR_TAB;

    /** Reading buffer for dictionary file */
    protected File _fhandle;
    protected BufferedReader _brin;

    /** Size index (0..4) used to pick a size-specific digram table */
    protected int _sizeToRead;

    // Dictionary features
    protected long _fsize;
    protected String _dictFName;
    protected String _dictType;
    protected int _dscapacity;
    protected int _dscapacUsed;
    protected int _intendedEntries;
    protected int _numEntries;
    protected int _intendedWords;
    protected int _effectiveWords;
    protected int _repeatedWords;
    protected int _nonDerivRoots;
    protected int _derivatingRoots;
    protected int _derivatives;
    protected float _avgWordSize;
    protected float _stdevWordSize;
    protected String _longestWord;
    protected String _mostCommonCode;

	/** The digram table associated with this dictionary. */
	protected DigramTable _digramT;

    /** The associated affix table */
    protected AffixTable _vATA;
    protected boolean _ATALoaded;
    protected String _allFlags;
    protected int _nTotalFlags;
    protected String _ATARemvblChrs;
    protected int _nATARemvbls;  
    protected int _ATALenLongestSuffix;
    protected int _ATALenLongestPrefix;
    protected int _ATALenShortestPrefix;

    /** Track of words added to this dictionary */
    protected Set _addedWords;

    // ========================================================

    public abstract Enumeration getEntryKeys();

    /**
     * Partitions are looked up by the Z form of a key, so callers that hold a plain key or word go
     * through getPartFromWKey or getPartFromWord.
     */
    public abstract WordSetHT getPartFromZKey(String zkey);

    public abstract DictioEntry getEntry(String word);
    /**
     * Callers must pass an already lowercased word; every lookup in this class lowercases its
     * argument before calling this.
     */
    protected abstract DictioEntry getEntry_lcaseArg(String lcword);

    // ========================================================

    /** General initialization for a Dictionary: fields are set, and the
     *  digram table and the affix table are loaded.
     */
    public Dictio(String fname, String dictioType, int sizeToRead,
                             boolean loadDigramExamples, int trace)
                             throws FileNotFoundException, IOException, Exception
    {
		if (trace > Utils.NO_TRACE) System.out.println("Loading Dictionary [ " + fname + " ] into "+  dictioType);

        _fhandle = new File(fname);
        // The reader is opened here, so a missing dictionary file fails before any table is
        // loaded.
        _brin = new BufferedReader(new FileReader(_fhandle));
        _sizeToRead = sizeToRead;
        _fsize = _fhandle.length();
        _dictFName = fname;
        _dictType = dictioType;
        _dscapacity = 0;
        _dscapacUsed = 0;
        _intendedEntries = 0;
        _numEntries = 0;
        _intendedWords = 0;
        _effectiveWords = 0;
        _repeatedWords = 0;
        _nonDerivRoots = 0;
        _derivatingRoots = 0;
        _derivatives = 0;
        _avgWordSize = 0;
        _stdevWordSize = 0;
        _longestWord = "";
        _mostCommonCode = "";
        
		// Digram Table, correspondent to this dictionary
        String vfname = _dictFName.substring(0,_dictFName.lastIndexOf('.'));
        // First try with a particular digram table for that dictionary size:
		if ((_sizeToRead >=0  && _sizeToRead <= 4) && _dictFName.indexOf(".txt") > 0) {
            // Indexed by _sizeToRead, which the enclosing check limits to 0..4. For example,
            // "words.txt" with size 2 tries "words_m.dta".
            String[] sizes = {"xs","s","m","l","xl"};
            String dtfname = vfname+"_"+sizes[_sizeToRead]+".dta";
            // A missing size-specific table falls back to the generic ".dta" file; any other
            // exception still propagates.
            try {
                System.out.println("Trying to load digram table: "+dtfname);
                _digramT = new DigramTable(dtfname, trace, this,loadDigramExamples);
			} catch (java.io.FileNotFoundException xcp) {
                dtfname = vfname + ".dta";
    			_digramT = new DigramTable(dtfname, trace, this,loadDigramExamples);
            }
        } else { // otherwise use the generic digram table
            // The generic name drops everything from the last '.' of the file name, so a name with
            // no '.' makes substring throw.
            String dtfname = vfname + ".dta";
            _digramT = new DigramTable(dtfname, trace, this,loadDigramExamples);
        }

		_addedWords = new Set();

		// Affix Table, in the same directory as the dictionary
        String atafname = _fhandle.getCanonicalPath();
        // The file's own name is cut from the end of the path and replaced by "affix_table.txt" in
        // the same directory.
        atafname = atafname.substring(0,atafname.lastIndexOf(_fhandle.getName()))+"affix_table.txt";
        _vATA = new AffixTable(atafname, trace);
        // These values are cached once after loading and are not refreshed later, so the affix
        // table should not change after construction.
        _ATALoaded = _vATA.loaded();
        _allFlags = _vATA.getAllFlags();
        _nTotalFlags = _allFlags.length();
        _ATARemvblChrs = _vATA.removableChars();
        _nATARemvbls = _ATARemvblChrs.length();
        _ATALenLongestSuffix = _vATA.getLenLongestSuffix();
        _ATALenLongestPrefix = _vATA.getLenLongestPrefix();
        _ATALenShortestPrefix = _vATA.getLenShortestPrefix();
    }

    // ===========================================================

    public AffixTable getAffixTable() { return _vATA; }

    public String fileName() { return _dictFName; }

    public long fileSize() { return _fsize; }

    public String dictionaryType() { return _dictType; }

    public int dictionaryCapacity() { return _dscapacity; }

    public int capacityUsed() { return _dscapacUsed; }

    public int numIntendedEntries() { return _intendedEntries; }

    public int numEntries() { return _numEntries; }

    public int numIntendedWords() { return _intendedWords; }

    public int numEffectiveWords() { return _effectiveWords; }

    public int numRepeatedWords() { return _repeatedWords; }

    /** Roots actually in the dictionary with no derivational flag */
    public int numNonDerivRoots() { return _nonDerivRoots; }

    /** Roots actually in the dictionary with some derivational flag */
    public int numDerivRoots() { return _derivatingRoots; }

    /** Words derivated from some root plus affix */
    public int numDerivatives() { return _derivatives; }

    public float avgWordSize() { return _avgWordSize; }

    public float stdevWordSize() { return _stdevWordSize; }

    public String longestWord() { return _longestWord; }

    public String mostCommonCode() { return _mostCommonCode; }

    /** The DigramTable loaded for this dictio at load time. */
    public DigramTable getDigramTable() { return _digramT; }
	public String getAlphabet() { return _digramT.getAlphabet(); }

    /** Checks if every char belongs to the current alphabet */
	public boolean charsInAlphabet(String word) {
        int l = word.length();
        for (int i=0; i<l; i++) {
			int c = word.charAt(i);
			// The char value indexes pos_in_alphabet directly, and a negative entry marks a char
			// outside the alphabet.
			if (_digramT.pos_in_alphabet[c]<0 ) return false;
        }
        return true;
    }

    // ===========================================================
    // Methods for look-up and partition handling.

    public String partitionKey(String word) {
        // Partitions are keyed by the lowercase word, so all case variants of a word share one
        // partition.
        return word.toLowerCase();
    }

    /** Returns the partition corresponding to the given key,
      * after converting it to Z form (see Utils.ZStr(String)).
      */
    public WordSetHT getPartFromWKey(String s) { return getPartFromZKey(Utils.ZStr(s)); }

    /** Gets partition from a word, not its key */
    public WordSetHT getPartFromWord(String s)
    {
        return getPartFromZKey(Utils.ZStr(partitionKey(s)));
    }

    /** Returns the valid case variants of the indicated word. */
    public WordSetHT getPartCandidatesFromWord(String w)
    {
        // Despite its name, this returns the case variants and derivatives from getValidCases, not
        // a raw partition.
        return getValidCases(w);
    }

    // ===========================================================

    /** Returns `true' if the word, or an acceptable case variant of it,
      * is in the dictionary.
      */
	public boolean containsKey(String w) {
		WordSetHT ws = getValidCases(w);
		return checkExistence(ws, w);
	}

	/** Returns 'true' if a word found inside 'validCases' (the result of
     *  "getValidCases(w)") corresponds to the one that was asked,
     *  possibly after case editing.
     */
    static public synchronized boolean checkExistence(WordSetHT validCases, String w)
    {
        // Defaults to case-sensitive matching.
        return checkExistence(validCases, w, true);
    }

    static public boolean checkExistence(WordSetHT validCases, String w, boolean caseSensitive)
    {
        // An exact match in its original casing is accepted first.
        if (validCases.get(w) != null) return true;
        String lcw = w.toLowerCase();
        if (caseSensitive) {
            // Otherwise a proper-cased or all-upper query is accepted when the lowercase or proper
            // form is stored. Mixed-case queries must match exactly.
            char vcase = DictioEntry.determineCaseFlag(lcw,w);
            return ((vcase=='*' || vcase=='^') &&
				(validCases.get(lcw)!=null || validCases.get(DictioEntry.getProper(lcw))!=null));
		} else {
            // Searches the whole set's text with a tab appended to the word, so a word matches
            // only when a tab follows it there, not when it is merely a prefix of a longer word.
            return validCases.toString().toLowerCase().indexOf(lcw+tab) >= 0;
        }
    }

    // ===========================================================
    /** Returns the set of entry roots from which the received word
      * can be derived.
      */
    public synchronized WordSetHT getWordRoots(String w)
    {
        WordSetHT ws = new WordSetHT();
        // CHAR_ZERO as the case mask leaves stored casings unchanged, and oert=true collects only
        // the entry roots.
        return addValidCases(w, ws, DictioEntry.CHAR_ZERO, true);
    }

    /** Returns the valid words related with this word, including
      * its possible case variants and derivatives.
      * The returned set may have 0 elements.
      */
    public synchronized WordSetHT getValidCases(String w)
    {
        String lcw = w.toLowerCase();
        // The query's case class is passed down so that the derived words come back in the
        // matching casing.
        char vc = DictioEntry.determineCaseFlag(lcw,w);
        WordSetHT ws = new WordSetHT();
        return addValidCases(lcw, ws, vc, false);
    }

    /** Picks, among the words inside ValidCases, the best case variant
     *  for the given 'word' with case 'vcase'.
     */
    public synchronized String getOneValidCase(String word, char vcase, WordSetHT ValidCases)
    {
        // Returns if the entry, as is, is a word inside the dictionary
        if (ValidCases.get(word) != null) return word;

        // Finds the best alternative among possible case variants
        Enumeration e = ValidCases.keys();
        String sp = null;
        String su = null;
        String sm = null;
        while(e.hasMoreElements()) {
            String s = (String)e.nextElement();
            char scase = DictioEntry.determineCaseFlag(s.toLowerCase(),s);
            // A lowercase stored form can take any casing, so it is recast to the query's case and
            // returned at once.
            if (scase == DictioEntry.CASEMASK_ALLLOWER) { 
                if (vcase=='*') return DictioEntry.getProper(s);
                if (vcase=='^') return s.toUpperCase();
				return s;
            }
			if (scase == '*') {
				sp = (vcase=='^') ? s.toUpperCase() : s; // This outputs allupp versions always as allupp
				}
			if (scase == '^') su = s;
			if (scase == '~') sm = s;
        }
		// Otherwise the priority is proper, then all-upper, then mixed. The result is null when
		// the set is empty or holds no recognised casing.
		if (sp != null) return sp;
		if (su != null) return su;
		return sm;
    }

    // ===========================================================

    /** Adds to 'ws' the words (or, if 'oert' is true, only the entry roots)
      * found for 'w' as a root, as a suffix derivative and as a prefix
      * derivative.
      */
    public WordSetHT addValidCases(String w, WordSetHT ws,
            char vcase, boolean oert)
    {
        String lcw = w.toLowerCase();

        // All three lookups add into the same set, so one word can contribute roots and
        // derivatives from several paths.
        ws = addValidCasesIfRoot(lcw, vcase, ws, oert);
        ws = addValidCasesIfSuffixDeriv(lcw, vcase, ws, oert);
        ws = addValidCasesIfPrefixDeriv(lcw, vcase, ws, oert);

        return ws;
    }

    // ===========================================================
    // Assist methods for addValidCases()

    /** If 'lcw' corresponds to some entry of the dictionary, adds its key
     *  if "onlyEntryRoot" is true; otherwise adds the entry's root words.
     */
    protected WordSetHT addValidCasesIfRoot(String lcw, char caseMask,
            WordSetHT ws, boolean onlyEntryRoot)
    {
       DictioEntry de = getEntry_lcaseArg(lcw);
       if (de != null) {
            if (onlyEntryRoot) {
                ws.put(de.getKey());
                return ws;
                } else {
                // The ' ' derivation flag is ignored for the roots option, and only the root
                // words, recast to caseMask, are added.
                return de.getWords(DictioEntry.GETWORD_ROOTS, ' ', caseMask, null, ws);
            }
        }
        return ws;
    }

    /** Adds the roots (or their derivatives) that give 'lcw' by applying
      *  suffixes taken from the affix table.
      */
    protected WordSetHT addValidCasesIfSuffixDeriv(String lcw, char caseMask,
            WordSetHT ws, boolean onlyEntryRoot)
    {
        String sderivs;
        int wl = lcw.length();
        // Split points run from the longest suffix the table allows to one char, and i starts at 1
        // so the root is never empty. For example, wl=6 and a longest suffix of 3 gives i from 3
        // to 5.
        for (int i = Math.max(1,wl-_ATALenLongestSuffix); i<wl; i++) {  // Looks for an affix
            String suffix = lcw.substring(i,wl);      // all suffixes over its last chars
            AffixTable.affixEntry ae = _vATA.getAffixEntry(suffix);
            if (ae != null && ae.isSuffix()) {  // an _ACTUAL_ suffix was found
                char dflag = ae.getLetter();     // flag corresponding to the suffix
                // Some suffixes drop chars from the root, so each of those chars is tried
                // re-attached to find the stored root.
                String remov = _vATA.getCharsRemovedBy(suffix);
                int nremov = remov.length();

                // Tries the bare root, then the root plus each removable char
                String root = lcw.substring(0,i);
                String vroot = root;
                // Runs nremov+1 times: first the bare root, then the root plus each removable char
                // in turn.
                for (int irc = 0; true; irc++) {
                    DictioEntry de = getEntry_lcaseArg(vroot);
                    if (de != null) {
                        WordSetHT derivs = de.getWords(DictioEntry.GETWORD_DERIVATIVE, dflag, caseMask, _vATA);
                        sderivs = derivs.toString();
                        String lcderivs = sderivs.toLowerCase();
                        // The root counts only when one of its derivatives for this flag is the
                        // query word itself. The appended tab stops a longer derivative from
                        // matching.
                        if (lcderivs.indexOf(lcw+tab) >= 0) {
                            if (onlyEntryRoot) ws.put(vroot);
                            else ws.union(derivs);
                        }
                    }
                    if (irc<nremov) vroot = root+remov.charAt(irc);
                    else break;
                }
            }
        }
        return ws;
    }

    // ===========================================================

    /** Adds the roots (or their derivatives) that give 'lcw' by applying
      * prefixes taken from the affix table.
      */
    protected WordSetHT addValidCasesIfPrefixDeriv(String lcw, char caseMask,
            WordSetHT ws, boolean onlyEntryRoot)
    {
        int wl = lcw.length();
        // Capped at wl-1 so that a nonempty root always remains after the prefix.
        int j = Math.min(wl-1, _ATALenLongestPrefix);
        for (int i = 1; i<=j; i++) {  // Looks for an affix
            String prefix = lcw.substring(0,i);   // all prefixes
            AffixTable.affixEntry ae = _vATA.getAffixEntry(prefix);
            if (ae != null) {   // an _ACTUAL_ prefix was found
                // Entries that are suffixes are skipped here, because addValidCasesIfSuffixDeriv
                // handles them.
                if (ae.isSuffix()) continue;
                String root = lcw.substring(i);
                DictioEntry de = getEntry_lcaseArg(root);
                if (de != null) {
                    char dflag = ae.getLetter();     // flag corresponding to the prefix
                    if (onlyEntryRoot) {
                       String derivs = de.getWords(DictioEntry.GETWORD_DERIVATIVE, dflag, caseMask, _vATA).toString();
                       if (derivs.toLowerCase().indexOf(lcw+tab) >= 0) ws.put(root);
                    } else {
                        // Unlike the suffix path, the root's derivative for this flag is added
                        // without checking that it equals the query.
                        ws = de.getWords(DictioEntry.GETWORD_DERIVATIVE, dflag, caseMask, _vATA, ws);
                    }
                }
            }
        }
        return ws;
    }

    // ===========================================================

    /** Adds a word on the fly. A new entry is created only if the digram
     *  table accepts the word; otherwise the word is added as a case
     *  variant of its existing entry.
     */
    public boolean addWord(String word) {
        String lcw = word.toLowerCase();
        DictioEntry de = getEntry_lcaseArg(lcw);
        if (de == null) {
			// A new word is accepted only if the digram table accepts its lowercase form.
			if (_digramT.update(lcw)) {
				// The new entry is only recorded in _addedWords and is not inserted into the
				// subclass's lookup storage here.
				de = new DictioEntry(word,"");
				_addedWords.put(de, "");
				return true;
			}
			return false;
        } else {
            // When the entry keyword exists, only the case
            // variant is added to the DictioEntry.
            if (!de.getWords(DictioEntry.GETWORD_ALL, ' ', ' ', _vATA).containsKey(word)) {
                de.updateEntry(word,"");
                _addedWords.put(de, "");
                return true;
            }
            return false;
        }
    }

}

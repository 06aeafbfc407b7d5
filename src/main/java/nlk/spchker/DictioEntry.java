/*
 * Each entry keeps a lowercase key followed by one segment per accepted case variant, all packed
 * into a single Z string. A segment is a case flag, then the full word when the flag is mixed,
 * then its derivational flag letters. The constructors and updateEntry build or extend that
 * layout; getWords decodes it into words and, through an AffixTable, their derivatives. Equality
 * and hashing use only the Z form of the key, so a Z key string and its entry hash alike.
 */
package nlk.spchker;

public class DictioEntry
{
    /**
     * The case flags separate segments in the plain contents; CHAR_ZERO is also accepted as a
     * separator and is skipped when it appears among the flags.
     */
    public static final char CHAR_ZERO = ' ';
    public static final char CASEMASK_ALLLOWER ='_';
    public static final char CASEMASK_PROPER ='*';
    public static final char CASEMASK_ALLUPPER ='^';
    public static final char CASEMASK_MIXED ='~';

    private static final char tab = Utils.CHAR_TAB;
	/**
	 * Options for getWords: A gives roots and all derivatives, R roots only, F roots with "/flags"
	 * appended, D only derivatives of one flag.
	 */
	public static final char GETWORD_ALL = 'A';
    public static final char GETWORD_ROOTS = 'R';
	public static final char GETWORD_ROOTSWFLAGS = 'F';
    public static final char GETWORD_DERIVATIVE = 'D';

    /**
     * _wlen is the plain key length; the Z key spans (_wlen+1)/2 chars of _contents.
     */
    private byte _wlen;     // word len
    private String _contents;

    public DictioEntry(String word, String derivFlags)
    {
        String lcword = word.toLowerCase();
        _wlen = (byte)lcword.length();
        char caseFlag = determineCaseFlag(lcword,word);
        // Key and variant part are encoded separately, so the key fills its own Z chars; only a
        // mixed variant stores the word itself, since its casing cannot be rebuilt from the key.
        if (caseFlag == CASEMASK_MIXED) _contents = Utils.ZStr(lcword) + Utils.ZStr(caseFlag+word+derivFlags);
		else _contents = Utils.ZStr(lcword) + Utils.ZStr(caseFlag+derivFlags);
    }

    /** Builds an entry from its plain-text contents. */
    public DictioEntry(String contents)
    {
        // Here the plain contents are encoded as one string, and the key length comes from
        // scanning for the first separator.
        _wlen = getKeyLength(contents);
        _contents = Utils.ZStr(contents);
    }

    /** Returns the key length: the position of the first CHAR_ZERO or CASEMASK char. */
    public static byte getKeyLength(String contents)
    {
        // For example "casa_AB" returns 4; with no separator a warning is printed and the full
        // length is returned.
        int l = contents.length();
        byte i = 0;
        for (; i<l; i++) {
            char c = contents.charAt(i);
            if (c==CHAR_ZERO || c==CASEMASK_ALLLOWER || c==CASEMASK_PROPER || c==CASEMASK_ALLUPPER || c==CASEMASK_MIXED) return i;
        }
        System.out.println("Warning: entry with no CHAR_ZERO or CASEMASK char: "+contents);
        return i;
    }

    /** Returns the key length of Z contents, counted in Z chars if 'zlen'
     *   is true, otherwise in plain chars.
     */
    public static byte getZKeyLength(String zcontents, boolean zlen)
    {
        int l = zcontents.length();
        byte i = 0;
        for (; i<l; i++) {
			char c = zcontents.charAt(i);
			// Each Z char holds two plain chars, high byte first; a separator in the high byte at
			// index i means the key has i*2 plain chars.
			char ca = (char)(c >> 8);      // 8 most significant bits of c
            if (ca==CHAR_ZERO || ca==CASEMASK_ALLLOWER || ca==CASEMASK_PROPER || ca==CASEMASK_ALLUPPER || ca==CASEMASK_MIXED) {
                return (byte)((zlen) ? i : (i*2));
            }
            ca = (char)(c & 255);
            if (ca==CHAR_ZERO || ca==CASEMASK_ALLLOWER || ca==CASEMASK_PROPER || ca==CASEMASK_ALLUPPER || ca==CASEMASK_MIXED) {
                // For example "sol*" packs as ('s','o'),('l','*'): the match at i=1 returns 2 Z
                // chars or 3 plain chars.
                return (byte)((zlen) ? (i+1) : (1+i*2));
            }
        }
        System.out.println("Warning from DictioEntry.getKeyLengthFromZ():\n"
            +"\tIncorrect entry format, no CASEMASK or ZERO char found: ["+Utils.unZStr(zcontents)+"]\n"
            +"\tZKeyLength == "+l +",  zlen=="+zlen);
        return (byte)l;
    }

    /** Builds an entry from Z contents and a given key length. */
    public DictioEntry(String zcontents, int wlen)
    {
        // No encoding is done: the caller supplies contents already in Z form plus the plain key
        // length.
        _wlen = (byte)wlen;
        _contents = zcontents;
    }

    // ================= Other methods ====================

    public void updateEntry(String matchingWord, String derivFlags)
    {
        // A new segment is appended after the existing ones; nothing checks whether that variant
        // is already present.
        String content = Utils.unZStr(_contents);
        String lcword = content.substring(0,_wlen);
        char vflag = determineCaseFlag(lcword,matchingWord);
		if (vflag == CASEMASK_MIXED) _contents = Utils.ZStr(content + vflag + matchingWord + derivFlags);
        else _contents = Utils.ZStr(content + vflag + derivFlags);
    }

    static public char determineCaseFlag(String lcaseword, String word)
    {
        // The order IS important:
        if (word.equals(lcaseword)) return CASEMASK_ALLLOWER;
        // Proper is tested before all-upper so that a one-letter word such as "A", which matches
        // both, gets '*'; a word with no letters equals its lowercase form and gets '_'.
        if (onlyFirstIsUpper(word)) return CASEMASK_PROPER;  // Proper cases first,
        if (word.equals(word.toUpperCase())) return CASEMASK_ALLUPPER;  // ...than the all-uppers.
        return CASEMASK_MIXED;
    }

    /** Checks if only the 1st letter is uppercased and the rest is at lowercase  */
    static public boolean onlyFirstIsUpper(String word)
    {
        int wl = word.length();
        if (wl == 0) return false;
        char c = word.charAt(0);
        // Only ASCII A-Z count as uppercase, so an accented first capital gives false.
        if (c >= 'A' && c <= 'Z') {
            for (int i=1; i<wl; i++) {
                c = word.charAt(i);
                if (c >= 'A' && c <= 'Z') return false;
            }
            return true;
        }
        return false;
    }

    static public String getProper(String word)
    {
        // For example "paris" gives "Paris", and "" or "x" is simply uppercased.
        if (word.length() <= 1) return word.toUpperCase();
        else return word.substring(0,1).toUpperCase()+word.substring(1).toLowerCase();
    }

    /** Same as the five-argument version, using a new WordSetHT. */
    public WordSetHT getWords(char option, char derivFlag, char caseMask, AffixTable ATA)
    {
        WordSetHT ws = new WordSetHT();
        return getWords(option, derivFlag, caseMask, ATA, ws);
    }

    /** Adds to 'ws' the words / word and/or flag roots contained in this entry,
     *  and/or their derivatives, according to 'option'.
     */
    public WordSetHT getWords(char option, char derivFlag, char caseMask, AffixTable ATA, WordSetHT ws)
    {
        // Derivatives are produced only for options A and D and only when an affix table is given.
        boolean inclRoots = ("ARF".indexOf(option)) >= 0;
		boolean inclFlags = (option == GETWORD_ROOTSWFLAGS);
        boolean deriveSth = ("AD".indexOf(option)) >= 0 && ATA!=null;
        boolean optionD = (option == GETWORD_DERIVATIVE);
        boolean keepProper = caseMask == CASEMASK_PROPER;
        boolean keepAllUpp = caseMask == CASEMASK_ALLUPPER;

        String ucontents = Utils.unZStr(_contents);
        String k = ucontents.substring(0,_wlen);
        int ii = ucontents.length();
        int i = _wlen;
        // Each pass reads one segment: its case flag, the word it yields, then its derivational
        // flags.
        while (i < ii) {
            String w;
            char cflag = ucontents.charAt(i);
            if (cflag == CASEMASK_ALLLOWER) {
                if (keepProper) {
                    char c = k.charAt(0);
                    // The first key char is capitalised by shifting it by the ASCII offset between
                    // 'a' and 'A'.
                    c = (char)('A' + (c - 'a'));
                    w = c+k.substring(1);
                    cflag = CASEMASK_PROPER;
                } else if (keepAllUpp) {
                    w = k.toUpperCase();
                    cflag = CASEMASK_ALLUPPER;
                } else w = k;
                i++;
            } else if (cflag == CASEMASK_PROPER) {
                if (keepAllUpp) {
                    w = k.toUpperCase();
                    cflag = CASEMASK_ALLUPPER;
                } else {
                    char c = k.charAt(0);
                    c = (char)('A' + (c - 'a'));
                    w = c+k.substring(1);
                }
                i++;
            } else if (cflag == CASEMASK_ALLUPPER) {
                w = k.toUpperCase();
                i++;
			} else if (cflag == CASEMASK_MIXED) {
                // A mixed segment carries the full word right after its flag, so for key "iphone"
                // the segment "~iPhone" yields "iPhone" and skips _wlen+1 chars.
                int j = i+_wlen+1;
                w = ucontents.substring(i+1, j);
                i = j;
            } else if (cflag == CHAR_ZERO) {
                i++;
                // A separator that starts no variant is skipped without producing a word.
                continue;
            } else {  // should not happen
                return ws;
            }
            String dflags = "";
            // Flags are gathered until the next case flag begins another segment; CHAR_ZERO chars
            // between them are dropped.
            for (; i<ii; i++) {    // Stores as much flags as possible
                char dflag = ucontents.charAt(i);
                if (dflag==CASEMASK_ALLLOWER || dflag==CASEMASK_PROPER || dflag==CASEMASK_ALLUPPER || dflag==CASEMASK_MIXED) break;
                if (dflag != CHAR_ZERO) dflags = dflags+dflag;
            }
            if (inclRoots) {
               // With option F a root with flags "AB" is stored as "word/AB"; a root without flags
               // is stored bare.
               ws.put( w + ((inclFlags && !dflags.equals("")) ? "/"+dflags : "") );
            }

            if (deriveSth) {
                if (optionD) {
                    if (dflags.indexOf(derivFlag) >= 0) {
                        // The segment's case flag is passed so the affix table can return the
                        // derivative in that casing.
                        String deriv = ATA.getDerivative(w, derivFlag, cflag);
                        ws.put(deriv);
                    }
				} else {
                    int lf = dflags.length();
                    for (int f=0; f<lf; f++) {
                        String deriv = ATA.getDerivative(w, dflags.charAt(f), cflag);
                        ws.put(deriv);
                    }
                }
            }
        }
        return ws;
    }

    // ================= Basic methods ====================

    /** Returns the entry key, without derivational flags nor case part */
    public String toString()
    {
        // The Z key is cut at (_wlen+1)/2 chars and decoded, giving the same result as getKey.
        return Utils.unZStr(_contents.substring(0,(_wlen+1)/2));
    }

    /** Returns the (unicode) entry and derivation characters, for debugging! */
    public String dumpEntry()
    {
        return Utils.unZStr(_contents);
    }

    /** Returns the key, as a unicode String. */
    public String getKey()
    {
        return Utils.unZStr(_contents.substring(0,(_wlen+1)/2));
    }

    /** Z representation of key. */
	public String getZKey()
    {
        return _contents.substring(0,(_wlen+1)/2);
    }

    // ======================================================

    /** Hash of the Z representation of the key. */
    public int hashCode() { return _contents.substring(0,(_wlen+1)/2).hashCode(); }

    /**
     * A String argument is compared with the Z key and a DictioEntry by its Z key; any other type,
     * or null, falls through both failed casts and returns false.
     */
    public boolean equals(Object x)
    {
        String s;
        try {
            s = (String)x;
            return s.equals(this.getZKey());   // << Z representation of key
        } catch (Exception e1) {
            DictioEntry de;
            try {
                de = (DictioEntry)x;
                return de.getZKey().equals(this.getZKey());
            } catch (Exception e2) {
                return false;
            }
        }
    }
}

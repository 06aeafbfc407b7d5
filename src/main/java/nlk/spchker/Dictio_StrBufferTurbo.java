package nlk.spchker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
*
* A Digram-Table-based, Turbo version of the dictionary,
* that uses a StringBuffer to store the (zipped) entries.
* <br><br>
*
* It keeps a few vectors that allow to speed up the
* look-up process.<br>
*<br>
* For each first letter and for each first digram it stores the position in the
* string-buffer of the first and of the last entry beginning with them.<br>
*<br>
* For instance, for the entries beginning with the letters "ho", it stores in
* turboDigramStart[ch1][ch2] the position in the string-buffer of the first "ho" entry,
* as well as in turboDigramEnd[ch1][ch2] the position of the last "ho" entry...<br>
*<br>
* The look-up of a key then performs a binary search restricted to the range
* of entries sharing its first digram (or its first letter, for one-letter keys).<br>
*<br>
* The dictionary is read from a textfile, either with one entry per line, or,
* if the first line describes the dictionary sizes, with one entry per line
* followed by a tag digit between 0 and 4.<br>
*<br>
* The words in this case are "zipped"; this implies
* taking a special care in "unzipping" their keys.<br>
*<br>
* Additional structures are provided to quickly check if a
* given digram occurs in a word of the dictionary or not;
* the _digramT DigramTable (created by the superclass)
* is mainly used for this.<br>
*<br>
*
* @see Dictio
* @see DigramTable
* @see DictioEntry
*
*/

public class Dictio_StrBufferTurbo extends Dictio {
/**
* A tab character
*/
  public static final char tab=("\t").charAt(0);
/*------DATA MEMBERS -------*/
/**
* The separator used between entries in the StringBuffer
* that stores the entries.
*/
  private char _entrySeparator='$';
/**
* The (zipped) entries of the dictionary, implemented
* as a single StringBuffer.<br>
*/
  private StringBuffer _words;
/*** To speed up the look-up process*/
/**
* length of _digramT's Alphabet (used in this class for performance reasons)
*/
  private int _lenAlphabet;
/**
* For each of the 256 character codes, the corresponding position in the alphabet
*/
  private short _posInAlphabet[];
  /**
   * Scratch buffer reused by turboLookUp to copy one entry out of _words; it is enlarged when an
   * entry longer than it is met, and sharing it is one reason lookups are synchronized.
   */
  private char _achar[]=new char[64];

/*
* The next vectors are employed to speed up the look-up process
*/
  private int _turboDigramStart[][];
  /**
   * Each End value is the position of the separator that closes the last entry with that digram,
   * so a range [Start,End] spans whole entries from separator to separator.
   */
  private int _turboDigramEnd[][];
  /**
   * Indexed by alphabet position, not by char code; -1 means no entry starts with that letter.
   */
  private int _turboLetterStart[];
  /**
   * Set only once, when the first entry for a letter is added, so it closes the first entry, not
   * the last; one-letter lookups therefore search only that first entry.
   */
  private int _turboLetterEnd[];

/*------METHODS-------*/
/**
* Loads the spelling dictionary.<br>
* Invokes loadTxtFormat(), the only allowed format for this version
*
* @param String dictFName, the dictionay filename
* @param int maxSizeToRead<br>
* Maximal size of words stored from the dictionary.<br>
* E.g if maxSizeToRead=3, the dictionary will only load entries tagged from 0 to 3.<br>
* @param int trace<br>
* Degree of detail shown on console during construction
*   trace=0  => "silent" mode, nothing is shown<br>
*   trace=1  => some "remarkable" details are shown<br>
*   trace=2  => talkative<br>
* @param boolean loadDTExamples<br>
* true => load DigramTable with "Example" information
* @throws FileNotFoundException, Exception
*/
  public Dictio_StrBufferTurbo(String dictFName,int maxSizeToRead,int trace,boolean loadDTExamples)
     throws FileNotFoundException, IOException, Exception
  {
    // The superclass opens the file (_brin) and builds _digramT, both of which are needed before
    // the tables below can be sized.
    super(dictFName,"Dictio_StrBufferTurbo",maxSizeToRead,loadDTExamples,trace);
    // The turbo tables are sized by the alphabet length, so every index into them must come from
    // _posInAlphabet.
    _lenAlphabet=_digramT.getAlphabet().length();
    _posInAlphabet=_digramT.getPosInAlphabet();
    _turboDigramStart=new int[_lenAlphabet][_lenAlphabet];
    _turboDigramEnd=new int[_lenAlphabet][_lenAlphabet];
    _turboLetterStart=new int[_lenAlphabet];
    _turboLetterEnd=new int[_lenAlphabet];
    // -1 marks "no entry yet"; addEntry and turboLookUp both test for values below zero.
    for (int i=0;i<_lenAlphabet;i++) {
      _turboLetterStart[i]=-1;
      _turboLetterEnd[i]=-1;
      for (int j=0;j<_lenAlphabet;j++) {
        _turboDigramStart[i][j]=-1;
        _turboDigramEnd[i][j]=-1;
      }
    }
    // Entries must appear in the file sorted by zipped key, because the turbo ranges assume
    // contiguous digram groups and the lookup is a binary search.
    loadTxtFormat(maxSizeToRead);
    _brin.close();
    _brin=null;
    _fhandle=null;
  }
/**
* Loads the dictionary, stored in a textfile, either with tagged entries
* (if the first line describes the dictionary sizes) or with plain entries
*/
  private void loadTxtFormat(int maxSizeToRead) throws FileNotFoundException, IOException, Exception {
    String snentr="";
    String schars="";
    boolean special;
    // The first line is parsed as a size header; if that parsing fails, it is kept in ss and later
    // loaded as an ordinary entry.
    String ss=_brin.readLine();                // the 1st line seems to contain info on the dictionary
    if (ss==null) throw new Exception("Empty dictionary");
    // Looks for " N:" where N is maxSizeToRead; skipping 3 chars below assumes N is a single
    // digit. When the text is absent, p becomes 2 and parsing usually fails into the plain-format
    // branch.
    int p=ss.indexOf(" "+maxSizeToRead+":");
    int nwords,nchars;
    special=false;
    try {
      p+=3;                                    // uh, quite ad-hoc
      int pp=ss.indexOf(',',p);
      schars=ss.substring(p,pp);
      p=pp+1;
      pp=ss.indexOf(tab,p+1);
      snentr=ss.substring(p,pp);
      nwords=Integer.parseInt(snentr);
      nchars=Integer.parseInt(schars);
      // Rounds nchars up to a multiple of 1024, e.g. 5000 gives 5120.
      int rem=nchars%1024;
      if (rem>0) nchars+=1024-rem;
      ss=_brin.readLine();
      special=true;                             // i.e. dictionary includes tags & zkeys
    }
    catch (Exception e) {
      // estimate number of different keys & words:
      nchars=(int)_fsize;
      // Estimate with no header: a 12900-byte file gives 1000 words and 12900-2000=10900 chars.
      nwords=(int)(nchars/12.9);
      nchars=nchars-nwords*2;
    }
// allocate the dictionary StringBuffer:
    int l=0;
    // Capacity assumes zipping roughly halves the characters, plus about 1.55 chars per word for
    // separators and overhead; e.g. 10900 chars and 1000 words give 5450+1550=7000.
    _dscapacity=(int)((nchars+1)/2.0+nwords*1.55);
    _words=new StringBuffer(_dscapacity);
    // A leading separator guarantees that every entry, including the first, is preceded by a
    // separator; the backward scans in turboLookUp rely on this.
    _words.append(_entrySeparator);
    _numEntries=0;
    if (special) {
      while (ss!=null) {
        l=ss.length();
        // Shorter lines are rejected because the code reads the last char as the tag and expects a
        // key before it.
        if (l<4) {
          System.out.println("Invalid entry length, entry ignored: "+ss);
        } else {
          l--;
          char tag=ss.charAt(l);
          if (tag<'0' || tag>'4') {
            System.out.println("Invalid tag '"+tag+"', entry ignored: "+ss);
          } else if ((tag-'0')<=maxSizeToRead) {
            addEntry(ss.substring(0,l));
          }
        }
        ss=_brin.readLine();
      }
    } else {
      while (ss!=null) {
        addEntry(ss);
        ss=_brin.readLine();
      }
    }
    _dscapacUsed=_words.length();
// stuff accessed by the getWordStatistics() function:
    _intendedEntries=_numEntries;
    _effectiveWords=-1;
    _avgWordSize=-1.0F;
    _stdevWordSize=-1.0F;
    _intendedWords=-1;
    _repeatedWords=-1;
    _derivatingRoots=-1;
    _nonDerivRoots=-1;
    _derivatives=-1;
    _mostCommonCode="";
  }
/**
* Adds one entry (in zipped format) to the dictionary, initializing
* also if necessary the pointers _turboLetterStart[] & _turboLetterEnd[],
* and updating the pointers _turboDigramStart[] & _turboDigramEnd[],
* used to speed up the look-up process.
*/
  private void addEntry(String ss) {
    // Entries whose key length is below 1 are reported and skipped.
    int keyLen=DictioEntry.getKeyLength(ss);
    if (keyLen<1) {
      System.out.println("Invalid key in entry '"+ss+"'");
      return;
    }
    // charAt values above 255 would index outside _posInAlphabet.
    int first=_posInAlphabet[(int)ss.charAt(0)];
    if (first<0) {
      System.out.println("Invalid 1st char in entry '"+ss+"'");
      return;
    }
    // The position of the separator that precedes the new entry, which is the current last char.
    int plsep=_words.length()-1;
    _words.append(Utils.ZStr(ss)+_entrySeparator);
    _numEntries++;
    if (_turboLetterStart[first]<0) {
      _turboLetterStart[first]=plsep;
      _turboLetterEnd[first]=_words.length()-1;
    }
    // charAt(1) is safe here only if the entry text has at least two chars.
    int second=ss.length()>1?_posInAlphabet[(int)ss.charAt(1)]:-1;
    // Without a known second char only the letter range is updated, so the entry is reachable only
    // through one-letter lookups.
    if (second<0) return;
    if (_turboDigramStart[first][second]<0) {
      _turboDigramStart[first][second]=plsep;
    }
    // Updated on every entry, so after loading it points at the separator closing the last entry
    // with this digram.
    _turboDigramEnd[first][second]=_words.length()-1;
  }
/**
* Returns an Enumeration of the entries in the dictionary (slow)
*/
  public synchronized Enumeration getEntryKeys() {
    char achar[]=new char[64];
    Vector V=new Vector(_numEntries+1);
    int j=_words.length();
    // Starts at 1 to skip the leading separator; each pass moves past the separator that ends the
    // current entry.
    for (int i=1,ii;i<j;i=ii+1) {
      ii=i;
      while (_words.charAt(ii)!=_entrySeparator) {
        ii++;
      }
      if (ii-i>achar.length) achar=new char[ii-i];
      _words.getChars(i,ii,achar,0);
      String zcontents=new String(achar,0,ii-i);
      // The zipped key length is derived from the zipped contents themselves, because keys are
      // stored in zipped form.
      int kl=DictioEntry.getZKeyLength(zcontents,false);
      DictioEntry de=new DictioEntry(zcontents,kl);
      V.addElement(de);
    }
    return V.elements();
  }
/**
* Returns a WordSetHT with the words for the zipped key, if it is found
* in the dictionary or among the added words (or null instead if it is not found).<br>
*
* @param zkey The zipped key of the candidate word
* @return WordSetHT instance (null if word not found in dictionary)
* @see DictioEntry
*/
  public synchronized WordSetHT getPartFromZKey(String zkey) {
    // Added words take precedence over loaded entries with the same zipped key.
    DictioEntry de=(DictioEntry)_addedWords.get(zkey);
    if (de!=null) {
      return de.getWords('A',' ',' ',_vATA);
    } else {
      // turboLookUp needs the unzipped word to select the digram range and the zipped key for
      // comparisons.
      String wlc=Utils.unZStr(zkey);
      de=turboLookUp(wlc,zkey);
      if (de==null) return null;
      return de.getWords('A',' ',' ',_vATA);
    }
  }
/**
* Returns the DictioEntry information of the word, if it
* is found in the dictionary, or null instead if it is not
* present.
*
* @param w The (potentially) word to lookup in the dictionary
* @return DictioEntry instance, or null if word not found
* @see DictioEntry
*/
  public synchronized DictioEntry getEntry(String w) {
    // The zipped key is built from the lower-cased form, which matches how the tables are indexed.
    String wlc=w.toLowerCase();
    String zkey=Utils.ZStr(wlc);
    DictioEntry de=(DictioEntry)_addedWords.get(zkey);
    if (de!=null) {
      return de;
    } else {
      return turboLookUp(wlc,zkey);
    }
  }
/**
* Returns the entire dictionary
*/
  public String toString() {
    return _words.toString();
  }
/*================= PRIVATE METHODS ====================*/
/**
* Returns data relative to the word, (null instead if it is not found)<br>
*<br>
* The added words are checked first; otherwise the lookup work is
* performed by turboLookUp().<br>
*<br>
* REMARK: the string argument must be in lower case
*
* @param wlc The candidate word (E.g. "ora") in lower case
* @return DictioEntry instance (null if word not found in dictionary)
* @see DictioEntry
*/
  protected synchronized DictioEntry getEntry_lcaseArg(String wlc) {
    String zkey=Utils.ZStr(wlc);
    DictioEntry de=(DictioEntry)_addedWords.get(zkey);
    if (de!=null) {
      return de;
    } else {
      return turboLookUp(wlc,zkey);
    }
  }
/**
* Binary search of the zipped key, restricted to the entries sharing
* the first digram (or the first letter) of the key.
*
* @param key Word  to lookup (in lo-case)
* @param zkey Zipped key to findout in the dictionary
* @return DictioEntry (null if word not found)
*/
  private DictioEntry turboLookUp(String key,String zkey) {
      // plow and phigh are separator positions bounding the search range, and the loop keeps both
      // on separators.
      int plow,phigh;
      int lk=key.length();
      if (lk>=2) {
        int ch0=(int)key.charAt(0);
        int ch1=(int)key.charAt(1);
        // Chars above 255 have no slot in _posInAlphabet, so they cannot be in the dictionary.
        if (ch0>255 || ch1>255) {
          return null;
        }
        int pch0=_posInAlphabet[ch0];
        if (pch0<0) {
          return null;
        }
        int pch1=_posInAlphabet[ch1];
        if (pch1<0) {
          return null;
        }
        plow=_turboDigramStart[pch0][pch1];
        if (plow<0) {
          return null;
        }
        phigh=_turboDigramEnd[pch0][pch1];
      } else if (lk>0) {
        int ch0=(int)key.charAt(0);
        if (ch0>255) {
          return null;
        }
        int pch0=_posInAlphabet[ch0];
        if (pch0<0) {
          return null;
        }
        plow=_turboLetterStart[pch0];
        if (plow<0) {
          return null;
        }
        phigh=_turboLetterEnd[pch0];
      } else {
        return null;
      }
      int pmid,lsep,rsep;
      String entryZContents="";
      int comparison=0;
      int zkeyLen=zkey.length();
      byte lekey=0;
      int loop=0;
      // Each step picks an arbitrary position, widens it to the enclosing entry, and then moves
      // one bound to that entry's separator; the range shrinks to nothing when no key matches.
      while (phigh>plow) {
        pmid=(plow+phigh)/2;
        lsep=pmid;
        rsep=pmid+1;
        // Stops at latest at plow, since plow is itself a separator.
        while (_words.charAt(lsep)!=_entrySeparator) {
          lsep--;
        }
        while (_words.charAt(rsep)!=_entrySeparator) {
          rsep++;
        }
        if (rsep-lsep-1>_achar.length) _achar=new char[rsep-lsep-1];
        _words.getChars(lsep+1,rsep,_achar,0);
        entryZContents=new String(_achar,0,rsep-lsep-1);
        lekey=DictioEntry.getZKeyLength(entryZContents,true);
        // Only the key part of the entry is compared; the rest holds tags and word data.
        comparison=zkey.compareTo(entryZContents.substring(0,lekey));
        if (comparison>0) {
          plow=rsep;
        } else if (comparison<0) {
          phigh=lsep;
        } else {
          break;
        }
      }
      // The loop exits with phigh>plow only through the break, that is, only on an exact key
      // match.
      if (phigh>plow) {
        // Passes the unzipped key length lk, whereas getEntryKeys passes the zipped key length.
        return new DictioEntry(entryZContents,lk);
      } else {
        return null;
      }
  }
}

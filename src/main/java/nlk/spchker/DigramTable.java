package nlk.spchker;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
*
* A Digram Table.<br>
* Each dictionary should have a Digram Table associated;
* it indicates if some digram occurs in the dictionary or not,
* and at which positions of the words.<br>
*<br>
*
* The file contains:<br>
* - __DICTIONARY dictionary_file_name<br>
* - __ALPHABET_SIZE  S (a positive integer number, at most 256)<br>
* - __ALPHABET... followed by the alphabet characters<br>
* <br>
* - __DIGRAM_TABLE <br>
*   followed by S * S groups of words, one for each possible digram,<br>
*   holding its bits, the number of entries in which it occurs<br>
*   and its examples.<br>
*<br>
*   The bit [i] of the digram bits is 1 if the digram occurs in the<br>
*   dictionary at the depth [i] of the words (the last bit covering the deeper positions).<br>
*<br>
* REMARK: the table assumes character codes up to 255<br>
<br>
*
* @see Dictio
* @see DictioEntry
*
*/
public class DigramTable {
/*-------- VARS FOR CLASS OPERATION ----------*/
/**
* The pathname+filename of the Digram Table file
*/
  protected String digTableFile;
/**
* The alphabet (in terms of "really" used characters in the dictionary's entries)
*/
  protected short alphabet[];
/**
* Obtain the position of a codeword character in the alphabet 
*/
  protected short pos_in_alphabet[];
  /**
   * The alphabet chars as a string; its length is the alphabet size used to size the dictionary
   * tables.
   */
  protected String salphabet;
/**
* The digram table, with alphabet's characters in RHS and LHS
*/
  protected short dtable[][];
/**
* The "number of entries" for which a digram occurs at each element (i,j);
* it is a helpful "objective" information on relative digram frequency
*/
  protected int dcount[][];
/**
* An example-entry (or part of) for each element (i,j) of the digram table; useful to
* understand the purpose of each "digram bit"
*/
  protected String examples[][];
/**
* The filename of the associated dictionary 
*/
  protected String dictFName;
/**
* The (can be any) dictionary to use when generating valid candidate words to add
*/
  protected Dictio dictionary;
/**
* If the digram table contains examples or not 
*/
  protected boolean examples_loaded;
/*-------- CONSTRUCTOR, ETC. ----------*/
/**
* Creates a digram Table for a given dictionary.<br>
*<br>
*
* @exception FileNotFoundException<br>
* If the digramTableFile could not be opened
*<br>
* @exception IOException<br>
* If something goes wrong while reading the file
*<br>
* @exception Exception<br>
* When the contents of the Digram Table file are invalid or corrupted
*<br> 
* @param DT_FName filename (including path) of the Digram Table file
* @param vtrace The degree of detail wanted on console during construction<br>
*   trace=0  => "silent" mode; nothing shown<br>
*   trace=1  => some "remarkable" details shown<br>
*   trace=2  => talkative<br>
* @param dict_object The dictionary that this digram table corresponds to.
* @see DigramTable#LOAD_EXAMPLES
*/
  public DigramTable(String DT_FName, int vtrace, Dictio dict_object)
                        throws FileNotFoundException, IOException, Exception {
    DigramTableConstr(DT_FName, vtrace, dict_object, false);
                          // false=NO_EXAMPLES
  }
/**
* Values for the load_examples argument of the constructor
*/
  public static boolean LOAD_EXAMPLES=true;
  /**
   * These flags are public and non-final, so any caller can change their values.
   */
  public static boolean NO_EXAMPLES=false;

/**
* Same as the previous constructor, but indicating whether
* the "examples" should be loaded or not
* @see #LOAD_EXAMPLES
* @see #NO_EXAMPLES
*/
  public DigramTable(String DT_FName, int vtrace, Dictio dict_object, boolean load_examples)
                        throws FileNotFoundException, IOException, Exception {
    DigramTableConstr(DT_FName, vtrace, dict_object, load_examples);
  }
/**
* Private constructor function which fills what most
* of the datamembers need
*/
  private void DigramTableConstr(String DT_FName, int vtrace, Dictio dict_object, boolean load_examples)
                        throws FileNotFoundException, IOException, Exception {
    digTableFile=DT_FName;
    // '~' is passed as a separator to split the file into words; the layout checks below index
    // into the resulting word array.
    String [] words=Utils.readFile(DT_FName, false, '~', vtrace);
    int asize;
    if (words.length<5 || !words[0].startsWith("__DICTIONARY") ||
       !words[2].startsWith("__ALPHABET_SIZE") ||
       !words[4].startsWith("__ALPHABET") ) {
         throw new Exception("Invalid contents in Digram Table "+DT_FName);
       }
       try {
         asize=Integer.parseInt(words[3]);
         // Falls into the NumberFormatException handler so that out-of-range sizes get the same
         // error as unparsable ones.
         if (asize<1 || asize>256) {
           // trivial way to provoke an exception...
           asize=Integer.parseInt("garbage");
         }
       } catch (NumberFormatException e) {
           throw new Exception("Invalid dictionary -> Alphabet size "+words[3]+" in Digram Table "+DT_FName);
       }
       /* To better understand the following numbers compare against the javadoc file appearance */
       int ndigrams=asize*asize;
       // Layout: 5 header words, then 3 words per alphabet char (the char is at offset 6+3i), then
       // the __DIGRAM_TABLE word. Example: asize=2 puts the header at word 11.
       int pDigramTableHeader=5+asize*3;
       // After the header, 4 words per digram (bits, count, example, and one further word); e.g.
       // asize=2 gives 11+1+16=28 words.
       int pLastWordInFile=pDigramTableHeader+1+ndigrams*4;
       if (words.length!=pLastWordInFile) {   // incorrect number of words
         throw new Exception("Digram Table "+DT_FName+" corrupted; contains "+words.length+" words; "+pLastWordInFile+" were expected");
       }
       dictFName=words[1];
       dictionary=dict_object;
       alphabet=new short[asize];
       pos_in_alphabet=new short[256];
       dtable=new short[asize][asize];
       dcount=new int[asize][asize];
       if (load_examples) {
         examples=new String[asize][asize];
       } else {
         examples=null;
       }
       examples_loaded=load_examples;
       int i, j, p;
       for (i=0; i<256; i++) {
         pos_in_alphabet[i] = -1;
       }
       StringBuffer sb=new StringBuffer(asize);
       p=6;
       for (i=0; i<asize; i++) {
         // Masking to 8 bits keeps every code within the 256-slot pos_in_alphabet.
         alphabet[i]=(short)(words[p].charAt(0) & 0xFF);
         sb.append((char)alphabet[i]);
         pos_in_alphabet[alphabet[i]]=(short)i;
         p += 3;
       }
       salphabet=sb.toString();
       // p has advanced one group past the last char, so p-1 must be the table header word.
       if (!words[p-1].startsWith("__DIGRAM_TABLE")) {
         throw new Exception("Unexpected text '"+words[p-1]+"' reading Digram Table "+DT_FName);
       }
       p++;
       try {
         for (i = 0; i < asize; i++) {
           for (j = 0; j < asize; j++) {
             dtable[i][j]=(short)Integer.parseInt(words[p]);
             dcount[i][j]=Integer.parseInt(words[p+1]);
             if (load_examples) {
              examples[i][j]=words[p+2];
             }
             p += 4;
           }
         }
       } catch (NumberFormatException e) {
         throw new Exception("Could not parse Integer '"+words[p]+"' (word "+p+") in Digram Table "+DT_FName);
       }
  }
/*------METHODS PRINCIPALLY USED FOR CONSTRUCTION (UPDATE AND MANUAL TUNE UP) -------*/
/**
* Updates the digram table with a word of the dictionary.
*
* @param w the word to update the digram table with
* @return false when the word has characters not in the Digram Table
*/
  public boolean update(String w) {
    int ch0, ch1, pch0, pch1;
    int depth;
    int ldp=w.length();
    if (ldp<2) return true;                  // nothing to do !
    int p=0;
    // Masking folds chars above 255 onto 0..255, so different chars can share a slot here, unlike
    // in the dictionary lookup.
    ch0=((int)w.charAt(0)) & 0xFF;
    pch0=pos_in_alphabet[ch0];           // -1 => never found such value
    if (pch0<0) return false;            // ugly way to signal this...
    // start incrementation
    depth=0;
    for (p=1; p<ldp; p++) {
      ch1=((int)(w.charAt(p))) & 0xFF;      
      pch1=pos_in_alphabet[ch1];
      if (pch1<0) return false;         // ugly way to signal this...
      // Bit for digram depth 0..15, where depth 0 is the pair at chars 0-1; all depths from 15 on
      // share bit 15.
      dtable[pch0][pch1] |= Utils.bit[depth];
      ch0=ch1;
      pch0=pch1;
      if (depth<15) depth++;            // cut off in depth 15 at most (i.e. beyond this, 0 or 1 in last 15 positions)
    }
    return true;
  }
/*------ MAIN METHODS USED BY CLASSES IMPLEMENTING DICTIONARIES -------*/
  public boolean isDigramInDict(char ch0, char ch1) {
    int i=pos_in_alphabet[((int)ch0) & 0xFF];
    int j=pos_in_alphabet[((int)ch1) & 0xFF];
    if (i<0 || j<0) {
      return false;
    } else {
      return (dtable[i][j]!=(short)0);
    }
  }
/**
* @param ch0 The first char of the digram
* @param ch1 The second char of the digram
* @param p The depth level
*/
  public boolean isDigramInDictAt(char ch0, char ch1, int p) {
    int i=pos_in_alphabet[((int)ch0) & 0xFF];
    int j=pos_in_alphabet[((int)ch1) & 0xFF];
    if (i<0 || j<0 || p<0) {
      return false;
    } else {
      // Depths above 15 are checked against the shared last bit.
      return ( (dtable[i][j] & Utils.bit[p>15 ? 15:p]) != (short)0);
    }
  }
/**
* Returns an example of use for the digram at the given word-position.<br>
* WARNING: if examples were not loaded (see the constructor)
*          it returns "&lt;digram_examples_not_loaded&gt;"
*/
  public String getExampleOfDigramAt(char ch0, char ch1, int p) {
    // Returned before any index lookup, because examples is null in this case.
    if (!examples_loaded) return "<digram_examples_not_loaded>";
    int i=pos_in_alphabet[((int)ch0) & 0xFF];
    int j=pos_in_alphabet[((int)ch1) & 0xFF];
    // An unknown char or a negative depth yields an empty string rather than an error.
    if (i<0 || j<0 || p<0) return "";
    String example=examples[i][j];
    int p1=0;
    int p2=0;
    p = p > 15? 15:p;
    // Skips p commas so that p1 starts the p-th comma-separated field; the example must have a
    // comma after that field or substring fails.
    for (int c=0; c<p; c++) {
      p1=example.indexOf(',',p1)+1;
    }
    p2=example.indexOf(',',p1);
    return example.substring(p1,p2);
  }
/**
* Some simple constants used in couldWordBeInDict() & methods calling it
*/
  protected static final short dtbits[]={
      (short)0,(short)1,(short)2,(short)4,(short)8,(short)16,
      (short)32,(short)64,(short)128,(short)256,(short)512,((short)1024),((short)2048),
      ((short)4096),((short)8192),(((short)16384)),
      (short)((int)((short)'\u8000'))};
  /**
   * dtbits is shifted by one against Utils.bit used in update(): dtbits[j] checks the digram
   * ending at char j. bit16, 0x8000, is the shared bit for the deep positions.
   */
  protected static final short bit16=dtbits[16];
/**
* Returns true if word w could potentially exist on the dictionary<br>
* i.e. if all the digrams it contains appear in it.
*
* @param w The word to lookup, lower case
* @return true => word could exist on the dictionary
*/
  public boolean couldWordBeInDict(String w) {
    int p1, p2, j;
    int wl=w.length();
    if (wl==0) return false;
    p1=pos_in_alphabet[((int)w.charAt(0)) & 0xFF];
    // A single char is accepted whenever it belongs to the alphabet; there is no digram to test.
    if (wl==1) return p1!=-1;
    if (p1==-1) return false;
    int pld=wl-1;
    j=1;
    // Words up to 17 chars are checked with one bit per position; longer words test every digram
    // past position 16 against bit16.
    if (pld<=16) {
      while (j<=pld) {
        p2=pos_in_alphabet[((int)w.charAt(j)) & 0xFF];
        if (p2==-1) return false;
        if ((dtable[p1][p2] & dtbits[j])==(short)0) return false;
        p1=p2;
        j++;
      }
    } else { // pdl>16 
      while (j<=16) {
        p2=pos_in_alphabet[((int)w.charAt(j)) & 0xFF];
        if (p2==-1) return false;
        if ((dtable[p1][p2] & dtbits[j])==(short)0) return false;
        p1=p2;
        j++;
      }
      while (j<=pld) {
        p2=pos_in_alphabet[((int)w.charAt(j)) & 0xFF];
        if (p2==-1) return false;
        if ((dtable[p1][p2] & bit16)==(short)0) return false;
        p1=p2;
        j++;
      }
    }
    return true;
  }
/**
* Returns the alphabet of the Digram Table as a String 
*/
  public String getAlphabet() {
    return salphabet;
  }
/**
* Returns, for each of the 256 character codes, its position in the
* Digram table's Alphabet; position -1 indicates a character not in the alphabet.
*/
  public short[] getPosInAlphabet() {
    return pos_in_alphabet;
  }

  public WordSetHT genCandidates_2Transposed(String word, char vcase) {
    return genCandidates_2Transposed(word, vcase, null);
  }
/**
* Generates successively all candidates to the word which
* differ by two (neighbour) transposed of its characters.<br>
* The argument list includes a WordSetHT for storing the words; again they are "valid cases" to
* already existing dictionary words having the same "case" than vcase argument
*
* @param word The word to lookup in lower case
* @param vcase Maybe the case to use in generated words, or '?' to use all the "valid" cases
* @param ws current WordSetHT to add (usually null, or ws if convenient)
*/
  public WordSetHT genCandidates_2Transposed(String word, char vcase, WordSetHT ws) {
    if (ws==null) {
      ws=new WordSetHT();
    }
    char chi, chj;
    int i;
    int j=0;
    int jj=word.length()-1;
    if (jj<1) {
      return ws;
    }
    StringBuffer sb=new StringBuffer(word);
    chi=sb.charAt(0);
    while (j<jj) {
      // i is the left position and j its right neighbour; chi carries the char at i so it does not
      // have to be read again.
      i=j++;
      chj=sb.charAt(j);
      // Swapping two equal chars would only reproduce the word.
      if (chi!=chj) {
        sb.setCharAt(j, chi);
        sb.setCharAt(i, chj);
        String w=sb.toString();
        if (couldWordBeInDict(w)) {
          ws=dictionary.addValidCases(w, ws, vcase, false);
        }
        // Restores the original pair so the next iteration starts again from the unmodified word.
        sb.setCharAt(i, chi);
        sb.setCharAt(j, chj);
      }
      chi=chj;
    }
    return ws;
  }

  public WordSetHT genCandidates_1Extra(String word, char vcase) {
    return genCandidates_1Extra(word, vcase, null);
  }
/**
* Generates successively all candidates to the word which
* differ by one extra character.
* The argument list includes a WordSetHT for storing the words; again they are "valid cases" to
* already existing dictionary words having the same "case" than vcase argument
*
* @param word The word to lookup in lower case
* @param vcase Maybe the case to use in generated words, or '?' to use all the "valid" cases
* @param ws current WordSetHT to add (usually null, or ws if convenient)
*/
  public WordSetHT genCandidates_1Extra(String word, char vcase, WordSetHT ws) {
    if (ws==null) {
      ws=new WordSetHT();
    }
    int wl=word.length();
    if (wl<2) {
      return ws;
    }
    // sb holds the word without char 0. At each step, setting sb[i] to word[i] moves the deletion
    // one place right. Example for "abc": "bc", then "ac", then "ab".
    StringBuffer sb=new StringBuffer(word.substring(1, word.length()));
    int i=0;
    int ii=word.length()-1;
    while (true) {
      String w=sb.toString();
      if (couldWordBeInDict(w)) {
        ws=dictionary.addValidCases(w, ws, vcase, false);
      }
      if (i==ii) {
        break;
      }
      sb.setCharAt(i, word.charAt(i));
      i++;
    }
    return ws;
  }

  public WordSetHT genCandidates_1Missing(String word, char vcase) {
    return genCandidates_1Missing(word, vcase, null);
  }
/**
* Generates successively all candidates to the word which
* differ by one missing character, i.e. trying each alphabet
* character inserted at each position of the word.<br>
* The argument list includes a WordSetHT for storing the words; again they are "valid cases" to
* already existing dictionary words having the same "case" than vcase argument
*
* @param word The word to lookup in lower case
* @param vcase Maybe the case to use in generated words, or '?' to use all the "valid" cases
* @param ws current WordSetHT to add (usually null, or ws if convenient)
*/
  public WordSetHT genCandidates_1Missing(String word, char vcase, WordSetHT ws) {
    if (ws==null) {
      ws=new WordSetHT();
    }
    // '*' is a placeholder that genCandidates_1WrongAt replaces with each alphabet char. It is
    // moved right one position per step, so insertions at every position from 0 to word length are
    // tried.
    StringBuffer sb=new StringBuffer('*'+word);
    int pp=sb.length()-1;
    int p=0;
    while (true) {
      genCandidates_1WrongAt(p, sb, vcase, ws);
      if (p==pp) {
        break;
      }
      p++;
      // Shifts the original char left into the old hole, so sb stays the word with a single '*' at
      // p.
      sb.setCharAt(p-1, sb.charAt(p));
      sb.setCharAt(p, '*');
    }
    return ws;
  }

  public WordSetHT genCandidates_1Wrong(String word, char vcase) {
    return genCandidates_1Wrong(word, vcase, null);
  }
/**
* Generates successively all candidates to the word which
* differ by one changed character.
* The argument list includes a WordSetHT for storing the words; again they are "valid cases" to
* already existing dictionary words having the same "case" than vcase argument
*
* @param word The word to lookup in lower case
* @param vcase Maybe the case to use in generated words, or '?' to use all the "valid" cases
* @param ws current WordSetHT to add (usually null, or ws if convenient)
*/
  public WordSetHT genCandidates_1Wrong(String word, char vcase, WordSetHT ws) {
    if (ws==null) {
      ws=new WordSetHT();
    }
    StringBuffer sb=new StringBuffer(word);
    int wl=word.length();
    for (int p=0;p<wl;p++) {
      genCandidates_1WrongAt(p, sb, vcase, ws);
    }
    return ws;
  }
/**
* Called from genCandidates_1Wrong() or genCandidates_1Missing() (which is a way to
* save coding...), substitutes each of the positions by "each" of the alphabet's letters
* adds the valid candidates to ws.
*/
  protected void genCandidates_1WrongAt(int p, StringBuffer sb, char vcase, WordSetHT ws) {
    // The position is restored after the loop, so callers see sb unchanged; ws is filled in place,
    // which is why the value returned by addValidCases is ignored at the caller level.
    int asize=alphabet.length;
    char origch=sb.charAt(p);
    for (int i=0;i<asize;i++) {
      char ch=(char)alphabet[i];
      if (ch!=origch) {
        sb.setCharAt(p,ch);
        String w=sb.toString();
        if (couldWordBeInDict(w)) {
          ws=dictionary.addValidCases(w,ws,vcase,false);
        }
      }
    }
    sb.setCharAt(p,origch);
  }

  public WordSetHT genCandidates_Split(String word, char vcase) {
    return genCandidates_Split(word, vcase, null);
  }
/**
* Generates successively all candidates made by splitting the word
* into two valid words separated by a space.
* The argument list includes a WordSetHT for storing the words; again they are "valid cases" to
* already existing dictionary words having the same "case" than vcase argument
*
* @param word The word to lookup
* @param vcase The case of the original word
* @param ws current WordSetHT to add (usually null, or ws if convenient)
* @see Dictio#addValidCases(String,WordSetHT,char,boolean);
* @return WordSetHT object with words
*/
  public WordSetHT genCandidates_Split(String word, char vcase, WordSetHT ws) {
      if (ws == null) ws = new WordSetHT();
      int l = word.length();
      // With l<4, no split gives two parts of at least 2 chars each.
      if (l < 4) return ws;
      WordSetHT wss = new WordSetHT();
      l--;
      // Parts are at least 2 chars each: i goes from 2 to length-2.
      for (int i = 2; i < l; i++) {
        String wlc1 = word.substring(0, i);
        String wlc2 = word.substring(i);
        // The first part only grows as i increases, so once it fails the digram test, longer
        // prefixes are expected to fail as well and the loop stops.
        if (!couldWordBeInDict(wlc1)) break;
        if (couldWordBeInDict(wlc2)) {
          String w1 = word.substring(0, i);
          wss.clear();
          dictionary.addValidCases(w1, wss, vcase, false);
          if (wss.size() != 0) {
            w1 = dictionary.getOneValidCase(w1, vcase, wss);
            String w2 = word.substring(i);
            // The second part is checked with case '^' only when the whole word has it; otherwise
            // '_' is used.
            char w2c = vcase == '^' ? '^' : '_';
            wss.clear();
            dictionary.addValidCases(w2, wss, w2c, false);
            if (wss.size() != 0) {
              w2 = dictionary.getOneValidCase(w2, vcase, wss);
              ws.put(w1+" "+w2);
            }
          }
        }
      }
      return ws;
  }
/*------ MISCELANEA (GETTERS & SUCH) -------*/
/**
* Returns the Filename (with pathname) of the digram Table file
*/
  public String fileName() {
    return digTableFile;
  }
}

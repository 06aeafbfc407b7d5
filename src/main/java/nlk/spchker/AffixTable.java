package nlk.spchker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Simple implementation of a table of affixes.
 * The table loads itself from an affix file.
 */

public class AffixTable
{
  /**
   * One slot per flag A–Z. Each slot is a chain built by prepending, so the file's last entry for
   * a flag is tried first, and getDerivative uses the first match.
   */
  private affixEntry dataATA[] = new affixEntry[26]; // entries are chained in each array element

  private Hashtable affixes;
  private Hashtable removingAffixes;

  private boolean loaded;

  /** String containing as characters all the characters removed from base words
    * by one or more truncating affix entries.
    */
  private String removableChars;

  private int lenShortestPrefix;
  private int lenLongestPrefix;
  private int lenLongestSuffix;

  public AffixTable(String AffixTableFileName, int trace)
    throws FileNotFoundException, IOException
  {
    for (int i=0; i<26; i++)
      dataATA[i] = null;
    loaded = false;

    // A value of 9999 means no prefix was loaded.
    lenShortestPrefix = 9999;
    lenLongestPrefix = 0;
    lenLongestSuffix = 0;

    removableChars = "";
    removingAffixes = new Hashtable(31);

    // With no file name the table stays unloaded, and getDerivative returns "" for every word.
    if (AffixTableFileName.equals(""))
      return;

    affixes = new Hashtable(73);

    String lines[] = Utils.readFile(AffixTableFileName, false, '~', trace);

    // handle affixes...
   char baseFlag = 'A';
    String affix;
    int count = lines.length;
    int flag; // 0-25 => A-Z

    char removable;
    String newDesc;
    affixEntry newEntry;

    // Each record is seven lines: the flag, the last characters, the second-to-last characters,
    // trunc, the affix, and two lines not read here. i+6 plus the loop's i++ steps to the next
    // record. A line not starting with A–Z still consumes seven lines.
    for (int i=0, entryCount=0; i < count; i++) {
      // For example, a flag line starting with 'C' gives flag 2.
      flag = ((int)lines[i].charAt(0))-(int)baseFlag;
      if ( (flag >= 0) && (flag <= 25) ) { // an affix
        try {
          // Integer.decode also accepts hex and octal forms. A bad number drops the whole record
          // silently.
          newEntry = new affixEntry(flag, lines[i+1], lines[i+2], Integer.decode(lines[i+3]), (affix=lines[i+4]), dataATA[flag]);

          dataATA[flag] = newEntry;

          if (newEntry.truncates()) {
            // The removed character is the first of lastCh. Several truncating entries with the
            // same affix text accumulate their characters under that affix.
            removable = lines[i+1].charAt(0);
            newDesc = (String)removingAffixes.get(affix);
            newDesc = ((newDesc==null) ? "" : newDesc) + removable;

            removingAffixes.put(affix, newDesc);

            if (removableChars.indexOf(removable) < 0)
              removableChars += removable;
          }
        } catch (NumberFormatException nfe) {
        }
      }

      i = i+6;
      entryCount++;
    }

    loaded = true;
  }

  public class affixEntry
  {
    private char letter; // the affix flag, as a single char
    private String lastCh;
    private String lastCh2;
    private int trunc;
    private String affix; // the prefix/suffix itself

    private affixEntry nxtEntry;
    private affixEntry nxtWithSameAffix;

    public affixEntry(int letter, String lastCh, String lastCh2, int trunc, String affix, affixEntry nxtEntry)
    {
      this.letter = (char)letter;
      this.lastCh = lastCh;
      this.lastCh2 = lastCh2;
      this.affix = affix;
      this.trunc = trunc;

      // A trunc of 0 or more marks a suffix; a negative trunc marks a prefix.
      if (trunc >= 0) {
        if (affix.length() > lenLongestSuffix)
          lenLongestSuffix = affix.length();
      } else {
        if (affix.length() > lenLongestPrefix)
          lenLongestPrefix = affix.length();

        if (affix.length() < lenShortestPrefix)
          lenShortestPrefix = affix.length();
      }

      this.nxtEntry = nxtEntry;

      // Entries sharing the same affix text replace each other here, so the last one loaded wins.
      affixes.put(this.affix, this);
    }

    /** Returns the affix/affix flag as a single char.
      */
    public char getLetter()
    {
      // letter holds 0–25, so 2 gives 'C'.
      return (char) ('A' + letter);
    }

    public boolean isSuffix()
    {
      return (trunc >= 0);
    }

    /** Return true if this entry should truncate (remove one char) the base word.
      * Only suffix affixes can do that.
      */
    public boolean truncates()
    {
      // This holds only for trunc 1, although getDerivative removes trunc characters for any
      // positive value.
      return (trunc == 1);
    }
  }

  public String getDerivative(String word, char affixFlag, char caseMask)
  {
    int flag = (int)affixFlag-'A';
    int wordLength = word.length();

    if ( (flag < 0) || (flag > 25) || (wordLength == 0) || (!loaded) )
      return "";

    char wordLastCh = word.charAt(wordLength-1);
    // For a one-character word '\0' stands in, and only a '*' second-character entry can match.
    char wordLastCh2 = ((wordLength < 2) ? '\0' : word.charAt(wordLength-2));

    // Only ASCII A–Z are lowered before matching.
    if (wordLastCh >= 'A' && wordLastCh <= 'Z')
      wordLastCh = (char)('a'+wordLastCh-'A'); // convert to lowercase

    if (wordLastCh2 >= 'A' && wordLastCh2 <= 'Z')
      wordLastCh2 = (char)('a'+wordLastCh2-'A'); // convert to lowercase

    for (affixEntry entry = dataATA[flag]; entry != null; entry = entry.nxtEntry) {
      char entryLastCh = entry.lastCh.charAt(0);
      // lastCh is a set of accepted characters, with '*' matching any. For example, "sxz" accepts
      // "box".
      if ( (entryLastCh == wordLastCh) || (entryLastCh == '*') || (entry.lastCh.indexOf(wordLastCh) >= 0) ) {
        char entryLastCh2 = entry.lastCh2.charAt(0);
        if ( (entryLastCh2 == '*') || (entry.lastCh2.indexOf(wordLastCh2) >= 0) ) {
          String derivative;

          if (entry.trunc > 0) {
            // With "baby", trunc 1 and affix "ies", this gives "babies".
            derivative = word.substring(0, wordLength - entry.trunc) + entry.affix;
          } else if (entry.trunc == 0) {
            derivative = word + entry.affix;
          } else { // prefix
            derivative = entry.affix + word;
          }

          // '^' gives all uppercase (except flag 'M'), '*' gives proper case, '~' leaves the case
          // unchanged, and any other mask lowers it.
          if (caseMask == '^') {
            if (affixFlag != 'M')
              derivative = derivative.toUpperCase(); // all uppercase
          } else if (caseMask == '*') {
            derivative = DictioEntry.getProper(derivative); // proper
          } else if (caseMask != '~') {
            derivative = derivative.toLowerCase(); // all lower-case
          }

          return derivative;
        }
      }
    }

    // "" is also returned for a bad flag, an empty word or an unloaded table.
    return "";
  }

  public boolean loaded()
  {
    return loaded;
  }

  public affixEntry getAffixEntry(String affix)
  {
    return (affixes == null) ? null : (affixEntry)affixes.get(affix);
  }

  /** Returns the length of the shortest prefix in this table.
    */
  public int getLenShortestPrefix()
  {
    return lenShortestPrefix;
  }

  /** Returns the length of the longest prefix in this table.
    */
  public int getLenLongestPrefix()
  {
    return lenLongestPrefix;
  }

  /** Returns the length of the longest suffix in this table.
    */
  public int getLenLongestSuffix()
  {
    return lenLongestSuffix;
  }

  /** Return in a string all affix flags found in this table.
    */
  public String getAllFlags()
  {
    StringBuffer sb = new StringBuffer();

    for (int i=0; i<26; i++) {
      if (dataATA[i] != null)
        sb.append((char)('A'+i));
    }

    return sb.toString();
  }

  /** String containing as characters all the characters removed from base words
    * by truncating affix entries.
    */
  public String removableChars()
  {
    return removableChars;
  }

  public String getCharsRemovedBy(String suffix)
  {
    String s = (String)removingAffixes.get(suffix);

    // A suffix that never truncates maps to "".
    if (s == null)
      return "";
    else
      return s;
  }
}

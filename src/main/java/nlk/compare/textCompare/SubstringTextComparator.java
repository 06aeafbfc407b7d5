package nlk.compare.textCompare;

import core.util.I18N;

import nlk.base.GraphicalConceptMap;

/**
* The SubstringTextComparator class defines two Strings to be equal if one 
* is contained entirely within the other after normalizing their whitespace 
* and converting them to lower case.
*/

public class SubstringTextComparator implements TextComparator {
  /**
   * Null until initialize runs, so getComparatorName throws NullPointerException before then.
   */
  private I18N _i18N;
  
  // TextComparator implementation
  
  /** Returns 50 for this TextComparator. */
  public Integer getCompareSequenceNum() {return 50;}
  
  /** Keeps track of how many words match in this comparison. */
  private int _matched = 0;
  
  /** Returns the name of this TextComparator. */
  public String getComparatorName() {return _i18N.getString("substring");}
  
  /** Initializes this TextComparator. */
  public void initialize(String workingDirectory) {
    _i18N = new I18N("nlk.compare.encodings.CompareMod");
  }
  
  /** Returns a description of what this TextComparator does. */
  public String getComparatorDescription() {return "Texts are equal if one text is contained entirely within the other, ignoring case and whitespace.";}
  
  /** Defines two texts to be "equal" if one is a substring of the other. */
  public TextComparator compare(String sourceStr, String targetStr) {
    // get rid of extra whitespace and make everything lower case for comparison
    sourceStr = TextUtils.normalizeWhiteSpace(sourceStr).toLowerCase();
    // A null input throws here. After normalizing, an empty label is contained in every text, so
    // an empty or whitespace-only label matches anything.
    targetStr = TextUtils.normalizeWhiteSpace(targetStr).toLowerCase();
    // determine if either string lies entirely within the other
    if((sourceStr.indexOf(targetStr) >= 0) || (targetStr.indexOf(sourceStr) >= 0)) {
      // Reported as 1 of 1 words. TextCompareTool treats this comparator's match as a whole-phrase
      // match.
      _matched = 1;
      return this;
    }
    _matched = 0;
    return null;
  }
  
  public void setContext(GraphicalConceptMap primaryMap, GraphicalConceptMap secMap) {
    // do nothing - not needed for this TextComparator
  }
  
  public Exception getException() {
    return null;
  }
  
  public int getTotalWordCount() {
    return 1;
  }
  
  public int getMatchedWordCount() {
    return _matched;
  }
}

package nlk.compare.textCompare;

import core.util.I18N;

import nlk.base.GraphicalConceptMap;

/**
* The ExactTextComparator class defines two Strings to be equal if they exactly 
* match each other after normalizing their whitespace and converting them to 
* lower case.
*/

public class ExactTextComparator implements TextComparator {
  /**
   * Null until initialize runs, so getComparatorName throws NullPointerException before then.
   */
  private I18N _i18N;
  
  // TextComparator implementation
  
  /** Returns 10 for this TextComparator since it is the most precise in 
   * determining "equality." */
  public Integer getCompareSequenceNum() {return 10;}
  
  /** Returns a description of this TextComparator. */
  public String getComparatorDescription() {return "Exact string comparison ignoring case and whitespace.";}
  
  /** Keeps track of how many matched words occurred in a given comparison. */
  private int _matched = 0;
  
  /** Returns the name of this TextComparator. */
  public String getComparatorName() {return _i18N.getString("exact");}
  
  /** Initializes this TextComparator. */
  public void initialize(String workingDirectory) {
    _i18N = new I18N("nlk.compare.encodings.CompareMod");
  }
  
  /** Defines two texts to be "equal" if they are exactly equal 
   * (case-insensitive) after whitespace has been normalized. */
  public TextComparator compare(String sourceStr, String targetStr) {
    // get rid of extra whitespace and make everything lower case for comparison
    sourceStr = TextUtils.normalizeWhiteSpace(sourceStr).toLowerCase();
    // A null input throws here, from normalizeWhiteSpace.
    targetStr = TextUtils.normalizeWhiteSpace(targetStr).toLowerCase();
    if(sourceStr.equals(targetStr)) {
      // This is a whole-phrase result reported against a fixed total of 1. A match is 1 of 1 words
      // and a miss is 0 of 1. _matched holds only the last call's outcome.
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

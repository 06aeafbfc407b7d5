package nlk.compare.textCompare;

import nlk.base.GraphicalConceptMap;

/**
* This interface is implemented by all classes that are designed to compare 
* Entities and determine their equality.
*/

public interface TextComparator {
  /** Retrieves the sequence number for this TextComparator. */
  public Integer getCompareSequenceNum();
  
  /** Retrieves the name for this TextComparator. */
  public String getComparatorName();
  
  /** Returns a description of this TextComparator. */
  public String getComparatorDescription();
  
  /** Initializes this TextComparator. */
  public void initialize(String workingDirectory);
  
  /** Sets information about the concept maps that are used in a comparison. This 
   * function is used by TextComparators that need more information than just the 
   * Entities to be compared in their algorithms. */
  public void setContext(GraphicalConceptMap primaryMap, GraphicalConceptMap secMap);
  
  /** Compares two Entity labels. Returns the TextComparator if the labels are "equal", null otherwise. */
  public TextComparator compare(String arg1, String arg2);
  
  /** Returns the total count of words considered in a TextComparison. */
  public int getTotalWordCount();
  
  /** Returns the number of words in a comparison that are considered a match. */
  public int getMatchedWordCount();
  
  /** Returns an exception if one occurred. */
  public Exception getException();
}

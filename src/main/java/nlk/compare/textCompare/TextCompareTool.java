package nlk.compare.textCompare;

import core.util.I18N;

import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.GraphicalConceptMap;

/**
 * Loads the classes named in the '|'-separated textComparatorClasses resource. It keeps those
 * whose sequence number is active and accepts a match once enough words agree.
 */
public class TextCompareTool {
  /** Stores a Vector of TextComparators to use. */
  private Vector _textComparatorRegistry = null;
  /** Used to grab resources from properties file. */
  private I18N _i18n = null;
  /** The percentage of words in the labels being compared that must match for two Entities to be matched. */
  private float _wordMatchPct = 60;
  
  /** Instantiates the class. */
  public TextCompareTool(String workingDirectory, Vector activeComparatorSequenceNums, 
                                                  GraphicalConceptMap sourceMap,
                                                  GraphicalConceptMap targetMap,
                                                  int wordMatchPct) {
    _textComparatorRegistry = new Vector();
    _i18n = new I18N(TextCompareTool.class.getPackage().getName()+".encodings.TextCompareTool");
    
    // For example, 60 becomes 60.0f. It is later divided by 100 to scale the total word count.
    _wordMatchPct = (float) wordMatchPct;
    
    // register TextComparators
    String entityCompareClassList = _i18n.getString("textComparatorClasses");
    StringTokenizer st = new StringTokenizer(entityCompareClassList, "|");
    while(st.hasMoreTokens()) {
      try {
        String clsName = st.nextToken();
        // Each class needs a public no-argument constructor. Any failure, such as an unknown class
        // or the wrong type, is printed and that entry skipped, so the registry may end up empty.
        Class cls = Class.forName(clsName);
        TextComparator tComp = (TextComparator) cls.newInstance();
        // contains uses equals, so the active Vector must hold Integer values for any comparator
        // to be kept.
        if(activeComparatorSequenceNums.contains(tComp.getCompareSequenceNum())) {
          tComp.initialize(workingDirectory);
          tComp.setContext(sourceMap, targetMap);
          _textComparatorRegistry.add(tComp);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // sort comparators by sequence number
    Collections.sort(_textComparatorRegistry, new TextComparatorSorter());
  }
  
  private Exception _exception = null;
  
  public Exception getException() {return _exception;}
  
  /**
   * This one instance is returned for every non-match, so callers must not modify it.
   */
  private Vector emptyVector = new Vector();
  
  public Vector compare(String sourceStr, String targetStr) {
    Vector result = new Vector();
    // determine if this is a simple comparison (no use of synonym dictionary)
    // if this is a simple comparison, the total word count is 1 and percentage
    // must be at 100% to consider match
    float sumWordCount = 0;
    float sumMatchCount = 0;
    boolean phraseMatch = false;
    for(int i=0; i<_textComparatorRegistry.size(); i++) {
      TextComparator candidateComparer = (TextComparator) _textComparatorRegistry.elementAt(i);
      // Read before this call's compare, so it reflects an earlier comparison.
      if(candidateComparer.getException() != null) _exception = candidateComparer.getException();
      TextComparator tComp = candidateComparer.compare(sourceStr, targetStr);
      if(tComp != null) {
        result.add(tComp);
        if((tComp instanceof ExactTextComparator) || (tComp instanceof SubstringTextComparator)) {
          phraseMatch = true;
        } else {
          // The total is overwritten, not summed, so the last word-level comparator that matched
          // sets it. The matched count keeps the largest value seen.
          sumWordCount = tComp.getTotalWordCount();
          if(tComp.getMatchedWordCount() > sumMatchCount) sumMatchCount = tComp.getMatchedWordCount();
        }
      }
    }
    // A whole-phrase match replaces the word counts with 1 of 1. That passes for any percentage up
    // to 100.
    if(phraseMatch) {
      // the whole phrase matched, so we will consider this a word match
      sumWordCount = 1;
      sumMatchCount = 1;
    }
    // No comparator matched, or none reported matched words, so the texts count as unequal.
    if(sumWordCount == 0 || sumMatchCount == 0) {
      // no words compared
      return emptyVector;
    }
    // For example, 5 words at 60 percent gives a threshold of 3.0, so 3 matched passes and 2
    // fails.
    if(sumMatchCount < (sumWordCount * (_wordMatchPct / 100.0f))) {
      // not enough matching words to consider this a match
      return emptyVector;
    }
    // if we get here, consider this a match
    return result;
  }
  
  /** Retrieves the Vector of TextComparators that are used by this TextCompareTool. */
  public Vector getActiveTextComparators() {
    return _textComparatorRegistry;
  }
  
  /** This class sorts TextComparators according to their compareSequenceNum values. */
   private class TextComparatorSorter implements Comparator {
      /**
       * Ascending order, so lower sequence numbers (more precise comparators) run first.
       */
      public int compare(Object o1, Object o2) {
         Integer seq1 = ((TextComparator) o1).getCompareSequenceNum();
         Integer seq2 = ((TextComparator) o2).getCompareSequenceNum();
         return seq1.compareTo(seq2);
      }
   }
}

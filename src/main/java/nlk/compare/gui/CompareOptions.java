package nlk.compare.gui;

import java.util.Vector;

/**
 * Plain holder of comparison settings. Both sequence-number Vectors stay null until the caller
 * fills them. _wordMatchPct is a whole percentage, so 60 means 60 percent.
 */
public class CompareOptions {
	/** Default percentage of word matching to determine if two concepts/linking phrases are "equal". */
	public static final int DEFAULT_WORD_MATCH_PCT = 60;
  /** Flag that determines whether or not concepts should have their text compared. */
  public boolean _compareConceptText = true;
  /** Flag that determines whether or not linking phrases should have their text compared. */
  public boolean _compareLPText = true;
  /** Flag that determines whether or not connections should be compared. */
  public boolean _compareConnections = true;
  /** Vector that stores the sequence numbers of the TextComparators to use. */
  public Vector _textComparatorSequenceNums = null;
  /** Vector that stores the sequence numbers of the CmapComparators to use. */
  public Vector _cmapComparatorSequenceNums = null;
  /** Percentage of words in the smallest concept or linking phrase text that must match for two concepts or linking phrases
   * to be considered "equal." */
  public int _wordMatchPct = DEFAULT_WORD_MATCH_PCT;
}

package nlk.compare.textCompare;

import nlk.base.Entity;

/**
* This class is used to store information about the equality of two Entities.
*/

public class EntityEquality implements Comparable {
  /** Instantiates the class. */
  public EntityEquality() {}
  
  /** Stores a reference to the source Entity. */
  private Entity _e1 = null;
  /** Stores a reference to the target Entity. */
  private Entity _e2 = null;
  /** Stores the confidence for how "equal" the two Entities are. */
  private int _confidence = -1;
  /** Stores the TextComparator that determined the match. */
  private TextComparator _textComparator = null;
  /** Signals if two entities should be considered as matched */
  public boolean matchFlag = false;
  
  /**
   * Rejects a null comparator or entity. The confidence is stored as given, with no range check.
   */
  public EntityEquality(TextComparator textComp, Entity e1, Entity e2, int equalityConfidence) {
    if(textComp == null || e1 == null || e2 == null) {
      throw new NullPointerException("Cannot creat a new EntityEquality with null CmapComparator or Entity parameters.");
    }
    _textComparator = textComp;
    _e1 = e1;
    _e2 = e2;
    _confidence = equalityConfidence;
  }
  
  /** Returns a reference to the source Entity. */
  public Entity getSourceEntity() {return _e1;}
  
  /** Returns a reference to the target Entity. */
  public Entity getTargetEntity() {return _e2;}
  
  /** Returns the confidence level. */
  public int getConfidence() {return _confidence;}
  
  /** Returns a reference to the Comparator that determined this EntityEquality. */
  public TextComparator getComparator() {return _textComparator;}
  
  /** Compares two EntityEquality objects using the compareSequenceNum for their 
   * determining TextComparators. */
  public int compareTo(Object arg0) {
      if(arg0 instanceof EntityEquality) {
        EntityEquality ee = (EntityEquality) arg0;
        // Orders by the comparators' sequence numbers, so a sort puts the Exact match (10) before
        // the Substring match (50).
        return this.getComparator().getCompareSequenceNum().compareTo(ee.getComparator().getCompareSequenceNum());
      }
      // Any other type compares as equal instead of throwing.
      return 0;
  }
}

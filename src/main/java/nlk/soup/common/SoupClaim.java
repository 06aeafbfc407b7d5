package nlk.soup.common;

import java.util.Comparator;

import nlk.base.BaseStorableObject;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Base class for claims.  Used so that common methods can be placed in the base class
 */
public abstract class SoupClaim extends BaseStorableObject {
  // retained values
  private transient int _sequenceNumber;
  
  // values to the objects data in the hashtable
  private static final String SEQUENCE_NUMBER_KEY = "sequence_number";

  // transient handling stuff
  private static int TRANSIENT_VARIABLE_COUNT = 1;
  private static final long serialVersionUID = 1200086242888769170L;

  /**
   * Constructor used by sub classes
   */
  public SoupClaim(final int sequenceNumber, final int subclassHashtableSize) {
    // Subclasses pass their own field count so one allocation covers both levels.
    super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
    _sequenceNumber = sequenceNumber;
  }

  //*******************************************************************************************
  // Public methods
  //*******************************************************************************************
  
  /**
   * Retrieve the claim proposition for this claim
   */
  public abstract SoupProposition getProposition();

  //*******************************************************************************************
  // Accessor methods
  //*******************************************************************************************
  
  /**
   * Retrieve the sequence number of this claim
   */
  public int getSequenceNumber() {
    return(_sequenceNumber);
  }

  /**
   * Set the sequence number of this claim
   */
  public void setSequenceNumber(final int sequenceNumber) {
    _sequenceNumber = sequenceNumber;
  }
  
  /**
   * Returns the string form of this claim's proposition
   * @return a String
   */
  public String toString() {
    // Depends on the subclass; for PublishedSoupClaim this throws when it has no publishers.
    return(getProposition().toString());
  }

  //*******************************************************************************************
  // Transient variable methods
  //*******************************************************************************************

  /**
   * Convert necessary instance fields into the hashtable
   */
  public void updateHashtable() {
    super.updateHashtable();
    put(SEQUENCE_NUMBER_KEY, new Integer(_sequenceNumber));
  }

  /**
   * Convert necessary instance fields from the hashtable
   */
  public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
    super.updateTransients();
    // The sequence number is required; a missing key throws NullPointerException.
    _sequenceNumber = ((Integer)get(SEQUENCE_NUMBER_KEY)).intValue();
  }

  //*******************************************************************************************
  // Comparators for use with these (and derived) classes
  //*******************************************************************************************
  
  /**
   * Sorts claims alphabetically
   */
  public static class SoupClaimsAlphabeticComparator implements Comparator /*SoupClaim*/ {
    /**
    * Compares two claims by the canonical form of their propositions
    */
    public int compare(final Object obj1, final Object obj2) {
      final SoupClaim claim1 = (SoupClaim)obj1;
      final SoupClaim claim2 = (SoupClaim)obj2;

      // convert the two claims into canonical form in order to sort them
      final String cfClaim1 = claim1.getProposition().toCanonicalForm();
      final String cfClaim2 = claim2.getProposition().toCanonicalForm();

      return(cfClaim1.compareTo(cfClaim2));
    }
  }  

  /**
   * Sorts claims by sequence number
   */
  public static class SoupClaimsSequenceNumberComparator implements Comparator /*SoupClaim*/ {
    /**
    * Compares two claims by their sequence numbers
    */
    public int compare(final Object obj1, final Object obj2) {
      final SoupClaim claim1 = (SoupClaim)obj1;
      final SoupClaim claim2 = (SoupClaim)obj2;

      // get the sequence numbers of the two claims
      final Integer sequenceNumber1 = claim1.getSequenceNumber();
      final Integer sequenceNumber2 = claim2.getSequenceNumber();

      // compare the sequence numbers and return
      return(sequenceNumber1.compareTo(sequenceNumber2));
    }
  }  
}

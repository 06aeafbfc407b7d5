package nlk.soup.common;

import java.util.Comparator;

import nlk.base.BaseStorableObject;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This object exists to store data about a claim owner
 */
public class PublishedSoupClaimPublisherInfo extends BaseStorableObject {
  /**
   * All four fields live only as transients; updateHashtable and updateTransients copy them to and
   * from the stored hashtable.
   */
  private transient SoupProposition _sp;
  private transient SoupUserPublicInfo _supi;
  private transient ObjectId _cmapResId;
  private transient int _publisherNumber;

  // keys to the values in the hashtable
  private static final String SOUP_PROP_KEY = "soup_prop";
  private static final String SOUP_USER_PUBLIC_INFO_KEY = "soup_user_public_info";
  private static final String CMAP_RES_ID_KEY = "cmap_res_id";
  private static final String PUBLISHER_NUMBER_KEY = "publisher_number";

  // transient variable stuff
  private static final int TRANSIENT_VARIABLE_COUNT = 4;
  private static final long serialVersionUID = -5381549539778132237L;

  /**
   * Default constructor
   * @param sp the proposition published
   * @param supi the user public info of the publisher
   * @param cmapResId the id of the cmap from which the claim is published
   * @param publisherNumber the number assigned to this publisher
   */  
  public PublishedSoupClaimPublisherInfo(final SoupProposition sp, final SoupUserPublicInfo supi, final ObjectId cmapResId, final int publisherNumber) {
    // Sizes the hashtable for the four fields below.
    super(TRANSIENT_VARIABLE_COUNT);
    
    if (sp == null) { throw new NullPointerException("sp"); }
    if (supi == null) { throw new NullPointerException("supi"); }
    if (cmapResId == null) { throw new NullPointerException("cmapResId"); }
    
    _sp = sp;
    _supi = supi;
    _cmapResId = cmapResId;
    _publisherNumber = publisherNumber;
  }

  //*******************************************************************************************
  // Accessor methods
  //*******************************************************************************************

  /**
   * Retrieves the SoupProposition for this claim
   */
  public SoupProposition getProposition() {
    return(_sp);
  }

  /**
   * Retrieve the users public info
   * @return SoupUserPublicInfo associated with this claim owner info
   */
  public SoupUserPublicInfo getSoupUserPublicInfo() {
    return(_supi);
  }

  /**
   * Retrieve the id of the cmap from which this claim comes
   * @return ObjectId of the cmap from which the claim comes
   */
  public ObjectId getCmapResId() {
    return(_cmapResId);
  }

  /**
   * Retrieve the publisher number for this publisher
   * @return publisher number
   */
  public int getPublisherNumber() {
    return(_publisherNumber);
  }
  
  /**
   * Set the claim proposition
   * @param sp the new claim proposition
   */
  public void setProposition(final SoupProposition sp) {
    if (sp == null) { throw new NullPointerException("sp"); }
    _sp = sp;
  }
  
  //*******************************************************************************************
  // Transient variable methods
  //*******************************************************************************************
  
  /**
   * Update instance variables into the hashtable
   */
  public void updateHashtable() {
    super.updateHashtable();
    put(SOUP_PROP_KEY, _sp);
    put(SOUP_USER_PUBLIC_INFO_KEY, _supi);
    put(CMAP_RES_ID_KEY, _cmapResId);
    put(PUBLISHER_NUMBER_KEY, new Integer(_publisherNumber));
 }

  /**
   * Update instance variables from the hashtable
   */
  public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
    super.updateTransients();
    _sp = (SoupProposition)get(SOUP_PROP_KEY);
    _supi = (SoupUserPublicInfo)get(SOUP_USER_PUBLIC_INFO_KEY);
    _cmapResId = (ObjectId)get(CMAP_RES_ID_KEY);
    // Throws NullPointerException if the stored hashtable lacks the publisher number.
    _publisherNumber = ((Integer)get(PUBLISHER_NUMBER_KEY)).intValue();
  }

  /**
   * Orders publisher infos by their publisher number
   */
  public static class PublishedSoupClaimOwnerInfoComparator implements Comparator /*SoupClaimPublisherInfo*/ {
    /**
     * Sorts claim owners in ascending order of their publisher number
     */
    public int compare(final Object obj1, final Object obj2) {
      // Auto-boxing to Integer lets compareTo give a result that cannot overflow, unlike
      // subtracting the two numbers.
      final Integer num1 = ((PublishedSoupClaimPublisherInfo)obj1).getPublisherNumber(); 
      final Integer num2 = ((PublishedSoupClaimPublisherInfo)obj2).getPublisherNumber();
      // Distinct numbers from one claim never compare equal, so min and sort give a single oldest
      // publisher.
      return(num1.compareTo(num2));
    }
  }
}

package nlk.soup.common;

import nlk.base.BaseStorableObject;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Stores the soup info and the last known soup model modification index on the client side
 */
public class SoupClientInfo extends BaseStorableObject {
  // keys to this objects transients, as they are not readable or writable or retained in the hashtable
  private transient SoupInfo _soupInfo;
  private transient int _soupModificationHistoryIndex;
  
  // keys to the objects data in the hashtable
  private static final String SOUP_INFO_KEY = "soup_info";
  private static final String SOUP_MODIFICATION_HISTORY_INDEX_KEY = "soup_modification_history_index";

  // transient variable stuff
  private static final int TRANSIENT_VARIABLE_COUNT = 2;
  private static final long serialVersionUID = 4827533626745497736L;

  /**
   * Constructor for class SoupClientInfo
   * @param soupInfo the soup info of the soup of interest
   * @param soupModificationHistoryIndex the index of the last known soup model modification
   */
  public SoupClientInfo(final SoupInfo soupInfo, final int soupModificationHistoryIndex) {
    // Sizes the hashtable for the two fields below.
    super(TRANSIENT_VARIABLE_COUNT);

    // Only the constructor checks for null; updateTransients may load a null soup info from the
    // hashtable.
    if (soupInfo == null) { throw new NullPointerException("soupInfo"); }
    _soupInfo = soupInfo;

    _soupModificationHistoryIndex = soupModificationHistoryIndex;
  }

  //*******************************************************************************************
  // Public Methods
  //*******************************************************************************************

  /**
   * Retrieve the soup info stored in this class
   * @return soup info
   */  
  public SoupInfo getSoupInfo() {
    return(_soupInfo);
  }

  /**
   * Retrieve the last known modification index for the soup model modification history table
   * @return  last known modification index
   */  
  public int getSoupModificationHistoryIndex() {
    return(_soupModificationHistoryIndex);
  }
  
  /**
   * Update the soup modification history index
   * @param index  the new value to be stored
   */  
  public void setSoupModificationHistoryIndex(final int index) {
    _soupModificationHistoryIndex = index;
  }
  
  //*******************************************************************************************
  // Transient variable methods
  //*******************************************************************************************

  /**
   * Convert instance fields into hashtable
   */
  public void updateHashtable() {
    super.updateHashtable();
    put(SOUP_INFO_KEY, _soupInfo);
    put(SOUP_MODIFICATION_HISTORY_INDEX_KEY, new Integer(_soupModificationHistoryIndex));
  }
  
  /**
   * Convert instance fields from hashtable
   */
  public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
    super.updateTransients();
    _soupInfo = (SoupInfo)get(SOUP_INFO_KEY);
    // A missing index key throws NullPointerException rather than falling back to a default.
    _soupModificationHistoryIndex = ((Integer)get(SOUP_MODIFICATION_HISTORY_INDEX_KEY)).intValue();
  }
}

package nlk.soup.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.soup.utils.SoupUtils;

/**
 * Represents a published claim in a <code>SoupModel</code>
 */
public class PublishedSoupClaim extends SoupClaim {
  // keys to this objects transients, as they are not readable or writable or retained 
  // in the hashtable
  private transient ExtHashtable /*ObjectId, SoupClaimPublisherInfo*/ _claimPublisherInfos;
  /**
   * Null until set; no constructor assigns it, so hasDTInfo is false for a new claim.
   */
  private transient SoupDTInfo _dtInfo;
  private transient int _publisherCounter;

  private static final String ANONYMOUS_USER_NAME = "Anonymous User";

  // keys to the objects data in the hashtable
  private static final String CLAIM_PUBLISHER_INFOS_KEY = "claim_publisher_infos";
  private static final String SOUP_DT_INFO_KEY = "soup_dt_info";
  private static final String PUBLISHER_COUNTER_KEY = "publisher_counter";

  // transient variable stuff
  private static final int TRANSIENT_VARIABLE_COUNT = 3;
  private static final long serialVersionUID = -1663914889682388960L;

  /**
   * Constructor for use client-side
   * @param sp the publishers claim
   * @param userInfo the user public info of the publishing user
   * @param cmapResId the cmap resource the claim comes from
   * @param sequenceNumber the position in the list of claims
   */
  public PublishedSoupClaim(final SoupProposition sp, final SoupUserPublicInfo userInfo, final ObjectId cmapResId, final int sequenceNumber) {
    // Reserves hashtable room for this class's three transient fields on top of the base class's
    // own.
    super(sequenceNumber, TRANSIENT_VARIABLE_COUNT);

    // construct the new claim publisher hashtable
    _claimPublisherInfos = new ExtHashtable();
    // Publisher numbers start at zero, so the first publisher added gets number 0 and becomes the
    // oldest.
    _publisherCounter = 0; // init the claim publisher counter

    // add this initial publisher info
    addClaimPublisher(sp, userInfo, cmapResId);
  }

  /**
   * Constructor for use server-side
   * @param id the id that the hashtable is to be set to
   */
  public PublishedSoupClaim(final ObjectId id, final int sequenceNumber) {
    // This constructor leaves the publisher table and counter unset; setInfoFromXML or
    // updateTransients must run before any method that reads the table.
    super(sequenceNumber, TRANSIENT_VARIABLE_COUNT);
    setIdToNewId(id);
  }
  
  //*******************************************************************************************
  // XML interface methods
  //*******************************************************************************************

  /**
   * Used only to set all the data received from an XML interface
   * @param dtInfo the dt info for this claim
   * @param publisherInfos the claim publishers
   * @param publisherCounter the current number of publishers that have been assigned numbers
   */
  public void setInfoFromXML(final SoupDTInfo dtInfo, final Vector /*SoupClaimPublisherInfo*/ publisherInfos, final int publisherCounter) {
    // Replaces any existing publishers outright rather than merging with them.
    _claimPublisherInfos = new ExtHashtable();

    // The counter must end above every number already in use, or a later addClaimPublisher would
    // hand out a duplicate number and the oldest-publisher ordering would tie.
    int maxPublisherNumber = publisherCounter;
    for (int i = 0; i < publisherInfos.size(); i++) {
      final PublishedSoupClaimPublisherInfo publisherInfo = (PublishedSoupClaimPublisherInfo)publisherInfos.get(i);
      // Example: a passed counter of 2 with publisher numbers 0 and 5 gives a counter of 6.
      maxPublisherNumber = Math.max(maxPublisherNumber, publisherInfo.getPublisherNumber() + 1);
      // Keyed by cmap resource id, so two infos from the same cmap leave only the later one.
      _claimPublisherInfos.put(publisherInfo.getCmapResId(), publisherInfo);
    }
    // The counter only ever grows here, so it may exceed the number of publishers held.
    _publisherCounter = maxPublisherNumber;
    
    _dtInfo = dtInfo;
  }
  
  //*******************************************************************************************
  // Public methods
  //*******************************************************************************************

  /**
   * Add a claim publisher
   * @param sp the claims proposition as defined by the publisher
   * @param userInfo the user public info of the claim publisher
   * @param cmapResId the id of the cmap resource from which the claim comes
   */  
  public void addClaimPublisher(final SoupProposition sp, final SoupUserPublicInfo userInfo, final ObjectId cmapResId) {
    if (sp == null) { throw new NullPointerException("sp"); }
    if (userInfo == null) { throw new NullPointerException("userInfo"); }
    if (cmapResId == null) { throw new NullPointerException("cmapResId"); }
    
    // The post-increment gives each publisher a distinct, rising number even after earlier ones
    // are removed, because removal never lowers the counter.
    final PublishedSoupClaimPublisherInfo oi = new PublishedSoupClaimPublisherInfo(sp, userInfo, cmapResId, _publisherCounter++);
    // A second publish from the same cmap replaces the earlier entry and gets a new, higher
    // number, so that cmap no longer counts as the oldest.
    _claimPublisherInfos.put(cmapResId, oi);
  }

  /**
   * Remove a claim publisher
   * @param cmapResId the id of the cmap resource whose publisher info is to be removed
   */
  public void removeClaimPublisher(final ObjectId cmapResId) {
    if (cmapResId == null) { throw new NullPointerException("cmapResId"); }
    // Removing an id that is not present leaves the table unchanged.
    _claimPublisherInfos.remove(cmapResId); // remove the publisher info at the key on this resource
  }

  /**
   * Retrieve whether or not this claim has any publishers
   * @return true if this claim has any publishers, false otherwise
   */  
  public boolean hasPublishers() {
    if (_claimPublisherInfos.size() == 0) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Switches a claim owners claim
   * @param sp the new claim
   * @param cmapResId the id of the cmap resource whose publisher info is to be changed
   */
  public void switchPublishersProposition(final SoupProposition sp, final ObjectId cmapResId) {
    if (sp == null) { throw new NullPointerException("sp"); }
    if (cmapResId == null) { throw new NullPointerException("cmapResId"); }
    
    // get the publisher info at the cmap resource id and change the proposition
    final PublishedSoupClaimPublisherInfo pi = (PublishedSoupClaimPublisherInfo)_claimPublisherInfos.get(cmapResId);
    // Throws NullPointerException if no publisher is held for this cmap.
    pi.setProposition(sp);
  }

  /**
   * Retrieve whether or not this claim has DT info
   * @return true if this claim has DT info, false otherwise
   */  
  public boolean hasDTInfo() {
    if (_dtInfo != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether a tmp DTInfo is present in the transient section of the hashtable
   * @return true if a tmp DTInfo is present, false otherwise
   */
  public boolean hasTmpDTInfo() {
    // The tmp info is kept in the transient section under the same key that updateHashtable uses
    // for the persisted DT info, so the two share a key name in separate sections.
    if (getTrans(SOUP_DT_INFO_KEY) != null) {
      return true;
    } else {
      return false;
    }
  }
  
  //*******************************************************************************************
  // Accessor methods
  //*******************************************************************************************

  /**
   * Retrieves the SoupProposition for this claim.  Only the oldest claim of each set of multiply 
   * published claims is used.
   * @return SoupProposition
   */
  public SoupProposition getProposition() {
    // get the claim owner infos
    final ArrayList /*SoupClaimPublisherInfo*/ infos = Collections.list(_claimPublisherInfos.elements());

    // get the info for the oldest published claim using an specialised comparator
    final PublishedSoupClaimPublisherInfo pi = (PublishedSoupClaimPublisherInfo)Collections.min(infos, new PublishedSoupClaimPublisherInfo.PublishedSoupClaimOwnerInfoComparator());
    // Collections.min throws NoSuchElementException when there are no publishers; check
    // hasPublishers first.
    return(pi.getProposition());
  }

  /**
   * Retrieve the claim proposition of the claim from the given cmap
   * @param cmapResId the id of the cmap from which the proposition is required
   */
  public SoupProposition getProposition(final ObjectId cmapResId) {
    // Throws NullPointerException if the cmap has no publisher; getPublishedSoupClaimPublisherInfo
    // returns null instead.
    return(((PublishedSoupClaimPublisherInfo)_claimPublisherInfos.get(cmapResId)).getProposition());
  }

  /**
   * Retrieve the publisher info for a cmap
   * @param cmapResId the id of the cmap from which the publisher info is required
   * @return SoupClaimPublisherInfo or null if no claim exists in that cmap
   */
  public PublishedSoupClaimPublisherInfo getPublishedSoupClaimPublisherInfo(final ObjectId cmapResId) {
    return((PublishedSoupClaimPublisherInfo)_claimPublisherInfos.get(cmapResId));
  }

  /**
   * Retrieves a sorted vector of all the claim owners
   * @return a vector of all the claim owners
   */
  public Vector /*SoupClaimPublisherInfo*/ getClaimPublishers() {
    final ArrayList /*SoupClaimPublisherInfo*/ ownerInfos = Collections.list(_claimPublisherInfos.elements());
    // Ascending publisher number, so the oldest publisher comes first.
    Collections.sort(ownerInfos, new PublishedSoupClaimPublisherInfo.PublishedSoupClaimOwnerInfoComparator());
    
    final Vector /*SoupClaimPublisherInfo*/ ownerPublicInfos = new Vector();
    for (int i = 0; i < ownerInfos.size(); i++) {
      ownerPublicInfos.add(ownerInfos.get(i));
    }
    return(ownerPublicInfos);
  }

  /**
   * Retrieve the current publisher counter from this claim
   */
  public int getPublisherCounter() {
    return(_publisherCounter);
  }
  
  /**
   * Retrieves a string representation of the claim publishers names
   */
  public String convertClaimPublishersNamesToString(final boolean allowAnonymousParticipation) {
    // get the list of claim owners
    final Vector /*SoupClaimPublisherInfo*/ publisherInfos = getClaimPublishers();

    // convert them into a set of user infos ... (to prevent duplicates etc.)
    final Hashtable publisherNames = new Hashtable();
    for (int i = 0; i < publisherInfos.size(); i++) {
      final PublishedSoupClaimPublisherInfo pscoi = (PublishedSoupClaimPublisherInfo)publisherInfos.elementAt(i);
      final SoupUserPublicInfo supi = pscoi.getSoupUserPublicInfo();
      // Anonymous users share one key, so any number of them appear as a single entry.
      if (allowAnonymousParticipation && supi.isAnonymousParticipationMode()) {
        // if the user is anonymous add only 1 entry
        publisherNames.put(ANONYMOUS_USER_NAME, ANONYMOUS_USER_NAME);
      } else {
        // if the user is not anonymous add their entry
        final String userInfo = supi.getUsername() + " (" + supi.getUserid() + ")";
        // Keying by canonical form merges entries whose text differs only in ways toCanonicalForm
        // removes.
        final String userInfoHashCode = SoupUtils.toCanonicalForm(userInfo);
        publisherNames.put(userInfoHashCode, userInfo);
      }
    }

    // append each of the unique names to the string buffer
    final StringBuffer buffer = new StringBuffer();
    // Hashtable key order is not defined, so the names do not come out in publisher order; an
    // empty table gives an empty string.
    for (final Enumeration userInfosKeys = publisherNames.keys(); userInfosKeys.hasMoreElements();) {
      final String userInfoKey = (String)userInfosKeys.nextElement();
      final String userInfo = (String)publisherNames.get(userInfoKey);
      buffer.append(userInfo);
      if (userInfosKeys.hasMoreElements()) {
        buffer.append(", ");
      }
    }
    return(buffer.toString());
  }

  /**
   * Retrieve the SoupDTInfo of this claim
   * @return SoupDTInfo of this claim
   */  
  public SoupDTInfo getDTInfo() {
    return _dtInfo;
  }
  
  /**
   * Retrieve the tmp SoupDTInfo of this claim, from the transient section of the hastable
   * @return SoupDTInfo of this claim
   */  
  public SoupDTInfo getTmpDTInfo() {
    return (SoupDTInfo)getTrans(SOUP_DT_INFO_KEY);
  }

  /**
   * Set the SoupDTInfo of this claim
   * @param dtInfo the new SoupDTInfo object for this claim
   */  
  public void setDTInfo(final SoupDTInfo dtInfo) {
    _dtInfo = dtInfo;
    
    // if the DTInfo has been removed make sure that the cached DTInfo is also removed
    if (dtInfo == null) {
      // Clears any earlier persisted copy so a later updateHashtable, which skips a null DT info,
      // cannot leave a stale one behind.
      remove(SOUP_DT_INFO_KEY);
    }
  }
  
  /**
   * Set the tmp SoupDTInfo of this claim in the transient section of the hashtable
   * @param dtInfo the new tmp SoupDTInfo object for this claim
   */  
  public void setTmpDTInfo(final SoupDTInfo dtInfo) {
    if (dtInfo == null) {
      removeTrans(SOUP_DT_INFO_KEY);
    } else {
      putTrans(SOUP_DT_INFO_KEY, dtInfo);
    }
  }
  
  //*******************************************************************************************
  // Transient variable methods
  //*******************************************************************************************

  /**
   * Convert necessary instance fields into the hashtable
   */
  public void updateHashtable() {
    super.updateHashtable();
    put(CLAIM_PUBLISHER_INFOS_KEY, _claimPublisherInfos);
    put(PUBLISHER_COUNTER_KEY, new Integer(_publisherCounter));
    // Absent DT info leaves the key out, so updateTransients reads it back as null.
    if (_dtInfo != null) { // only put this in the hashtable if it exists 
      put(SOUP_DT_INFO_KEY, _dtInfo);
    }
  }

  /**
   * Convert necessary instance fields from the hashtable
   */
  public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
    super.updateTransients();
    // Must run after super.updateTransients so the base data is loaded first.
    _claimPublisherInfos = (ExtHashtable)get(CLAIM_PUBLISHER_INFOS_KEY);
    _dtInfo = (SoupDTInfo)get(SOUP_DT_INFO_KEY);

    // only update the publisher counter if it is present in the hashtable
    final Integer publisherCounter = (Integer)get(PUBLISHER_COUNTER_KEY);
    // Hashtables without this key fall back to the field's current value, which is zero on a newly
    // built object.
    if (publisherCounter != null) {
      _publisherCounter = publisherCounter.intValue();
    } // else the default publisher counter is zero
  }
}

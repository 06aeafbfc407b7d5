/*
 * Records one requested operation on a soup, either a change or a query, as a service-function
 * name plus its arguments in a keyed table. Each setX method writes the name and puts its
 * arguments under fixed keys, and the getters read those arguments back by key with a cast. The
 * sequence number is set once at construction. For storage, updateHashtable copies the sequence
 * number, the name and the whole argument table into the base object, and updateTransients reads
 * them back in the same shape.
 */
package nlk.soup.common;

import nlk.base.BaseStorableObject;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.soup.utils.SoupFilter;

public class SoupModification extends BaseStorableObject
{
  /**
   * Fixed at construction, 0 when the no-argument constructor is used. No setter changes it; only
   * updateTransients overwrites it from stored data.
   */
  private transient int _sequenceNumber;
  /**
   * Null until a setX method runs. Each setter overwrites whatever name an earlier setter wrote.
   */
  private transient String _serviceFunction;
  /**
   * Setters only add or replace entries, never remove them. After
   * setUnpublishClaimModification(claim, id) followed by setPublishClaimModification(other),
   * CLAIM_KEY holds other while CMAP_RES_ID_KEY still holds id.
   */
  private transient ExtHashtable _data;

  /**
   * Keys inside _data. Several are shared: PERMISSION_KEY serves four setters, and USERID_KEY with
   * IS_PERMANENT_MEMBER_KEY serves three. A reader must check getServiceFunction to know what a
   * stored value means.
   */
  private static final String SOUP_NAME_KEY                             = "soup_name";
  private static final String DAYS_UNTIL_SOUP_EXPIRES                   = "days_until_soup_expires";
  private static final String SOUP_DESCRIPTION_KEY                      = "soup_description";
  private static final String SOUP_FILTER_KEY                           = "soup_filter";
  private static final String USERID_KEY                                = "userid";
  private static final String IS_PERMANENT_MEMBER_KEY                   = "is_permanent_member";
  private static final String CLAIM_KEY                                 = "claim";
  private static final String CMAP_RES_ID_KEY                           = "cmap_res_id";
  private static final String SOUP_DT_INFO_KEY                          = "soup_dt_info";
  private static final String PUBLISHED_USER_CLAIMS_KEY                 = "published_user_claims";
  private static final String PERMISSION_KEY                            = "permission";
  private static final String SOUP_MODIFICATION_HISTORY_INDEX_KEY       = "soup_modification_history_index";
  /**
   * These three keys name the entries written by updateHashtable, not entries inside _data.
   */
  private static final String SEQUENCE_NUMBER_KEY                       = "sequence_number";
  private static final String SERVICE_FUNCTION_KEY                      = "service_function";
  private static final String DATA_KEY                                  = "data";

  public static final int DEFAULT_SEQUENCE_NUM = 0;

  /**
   * Matches the three transient fields above and is passed to the base constructor.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 3;

  public static final long serialVersionUID = -2989160972775552135L;

  public SoupModification ()
  {
    // Delegating keeps construction in one place, so both constructors create the empty _data
    // table.
    this(DEFAULT_SEQUENCE_NUM);
  }

  public SoupModification (int sequenceNumber)
  {
    super(TRANSIENT_VARIABLE_COUNT);

    _sequenceNumber = sequenceNumber;
    // Created here so that setters and getters have a table to work on before any deserialization
    // replaces it.
    _data = new ExtHashtable();
  }

  // -------------------------------------------------------------------
  // The different functions of this class that enable the modification.
  // -------------------------------------------------------------------

  public void setRenameSoupModification (String soupName)
  {
    _serviceFunction = "rename_soup";
    _data.put(SOUP_NAME_KEY, soupName);
  }

  public void setChangeDaysUntilSoupExpiresModification (int daysUntilExpiration)
  {
    _serviceFunction = "change_days_until_soup_expires";
    _data.put(DAYS_UNTIL_SOUP_EXPIRES, Integer.valueOf(daysUntilExpiration));
  }

  public void setModifySoupDescriptionModification (String description)
  {
    _serviceFunction = "modify_soup_description";
    _data.put(SOUP_DESCRIPTION_KEY, description);
  }

  public void setChangeSoupFilterTypeModification (SoupFilter filter)
  {
    _serviceFunction = "change_filter_type";
    _data.put(SOUP_FILTER_KEY, filter);
  }

  public void setJoinCmapModification ()
  {
    _serviceFunction = "join_cmap";
  }

  /**
   * Stores the claim list under the same key that setAdjustPublishedClaimsModification uses, so
   * getPublishedUserClaims serves both operations.
   */
  public void setJoinCopiedCmapModification (ExtVector publishedUserClaims)
  {
    if (publishedUserClaims == null)
    {
      throw new NullPointerException("publishedUserClaims");
    }

    _serviceFunction = "join_copied_cmap";
    _data.put(PUBLISHED_USER_CLAIMS_KEY, publishedUserClaims);
  }

  public void setWithdrawCmapModification ()
  {
    _serviceFunction = "withdraw_cmap";
  }

  public void setAdjustPublishedClaimsModification (ExtVector publishedUserClaims)
  {
    if (publishedUserClaims == null)
    {
      throw new NullPointerException("publishedUserClaims");
    }

    _serviceFunction = "adjust_published_soup_claims";
    _data.put(PUBLISHED_USER_CLAIMS_KEY, publishedUserClaims);
  }

  public void setPublishClaimModification (SoupProposition claim)
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    _serviceFunction = "publish_claim";
    _data.put(CLAIM_KEY, claim);
  }

  /**
   * Stores no cmap id. getCmapResId therefore returns only what an earlier setter on this object
   * may have left in _data.
   */
  public void setUnpublishClaimModification (SoupProposition claim)
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    _serviceFunction = "unpublish_claim";
    _data.put(CLAIM_KEY, claim);
  }

  /**
   * Same function name as the one-argument form, but it also records which cmap's publication is
   * meant.
   */
  public void setUnpublishClaimModification (SoupProposition claim, ObjectId cmapResId)
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    if (cmapResId == null)
    {
      throw new NullPointerException("cmapResId");
    }

    _serviceFunction = "unpublish_claim";
    _data.put(CLAIM_KEY, claim);
    _data.put(CMAP_RES_ID_KEY, cmapResId);
  }

  /**
   * Carries only the cmap id. The claims themselves are not listed here.
   */
  public void setUnpublishCmapsClaimsModification (ObjectId cmapResId)
  {
    if (cmapResId == null)
    {
      throw new NullPointerException("cmapResId");
    }

    _serviceFunction = "unpublish_cmaps_claims";
    _data.put(CMAP_RES_ID_KEY, cmapResId);
  }

  public void setSwitchPublishedPropositionModification (SoupProposition claim)
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    _serviceFunction = "switch_published_proposition";
    _data.put(CLAIM_KEY, claim);
  }

  /**
   * Shares CLAIM_KEY with the other claim setters. Only the service-function name tells removal
   * apart from unpublishing or deleting.
   */
  public void setRemoveClaimModification (SoupProposition claim)
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    _serviceFunction = "remove_claim";
    _data.put(CLAIM_KEY, claim);
  }

  public void setDeleteUserClaimModification (SoupProposition claim)
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    _serviceFunction = "delete_user_claim";
    _data.put(CLAIM_KEY, claim);
  }

  /**
   * Both arguments are checked before anything is written, so a null argument leaves _data and the
   * name unchanged.
   */
  public void setAddDiscussionThreadModification (SoupDTInfo dtInfo, SoupProposition claim)
  {
    if (dtInfo == null)
    {
      throw new NullPointerException("dtInfo");
    }

    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    _serviceFunction = "add_discussion_thread";
    _data.put(SOUP_DT_INFO_KEY, dtInfo);
    _data.put(CLAIM_KEY, claim);
  }

  public void setRemoveDiscussionThreadModification (SoupProposition claim)
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    _serviceFunction = "remove_discussion_thread";
    _data.put(CLAIM_KEY, claim);
  }

  /**
   * The four permission setters differ only in their function name. Each stores its boolean boxed
   * under PERMISSION_KEY.
   */
  public void setChangeNonMembersJoinPermissionModification (boolean permission)
  {
    _serviceFunction = "change_non_members_join_permission";
    _data.put(PERMISSION_KEY, Boolean.valueOf(permission));
  }

  public void setChangeAnonymousParticipationPermissionModification (boolean permission)
  {
    _serviceFunction = "change_anonymous_participation_permission";
    _data.put(PERMISSION_KEY, Boolean.valueOf(permission));
  }

  public void setChangeUsersUnpublishClaimsPermissionModification (boolean permission)
  {
    _serviceFunction = "change_user_unpublish_claims_permission";
    _data.put(PERMISSION_KEY, Boolean.valueOf(permission));
  }

  public void setChangeRetainWithdrawnCmapsClaimsFlagModification (boolean permission)
  {
    _serviceFunction = "change_retain_withdrawn_cmaps_claims_flag";
    _data.put(PERMISSION_KEY, Boolean.valueOf(permission));
  }

  /**
   * Adding, removing and changing a user all store the same two entries, the userid and a boxed
   * membership flag. Neither argument is null-checked.
   */
  public void setAddUserModification (String userid, boolean isPermanentMember)
  {
    _serviceFunction = "add_user";
    _data.put(USERID_KEY, userid);
    _data.put(IS_PERMANENT_MEMBER_KEY, Boolean.valueOf(isPermanentMember));
  }

  public void setRemoveUserModification (String userid, boolean isPermanentMember)
  {
    _serviceFunction = "remove_user";
    _data.put(USERID_KEY, userid);
    _data.put(IS_PERMANENT_MEMBER_KEY, Boolean.valueOf(isPermanentMember));
  }

  public void setChangeUserTypeModification (String userid, boolean isPermanentMember)
  {
    _serviceFunction = "change_user_type";
    _data.put(USERID_KEY, userid);
    _data.put(IS_PERMANENT_MEMBER_KEY, Boolean.valueOf(isPermanentMember));
  }

  /**
   * The index is stored boxed and read back by getSoupModificationHistoryIndex.
   */
  public void setGetModificationHistoryModification (int index)
  {
    _serviceFunction = "get_soup_modification_history";
    _data.put(SOUP_MODIFICATION_HISTORY_INDEX_KEY, Integer.valueOf(index));
  }

  /**
   * These three query operations carry no arguments, only the name.
   */
  public void setGetSoupClientInfoModification ()
  {
    _serviceFunction = "get_soup_client_info";
  }

  public void setGetActualDaysUntilSoupExpiresModification ()
  {
    _serviceFunction = "get_actual_days_until_soup_expires";
  }

  public void setCheckSoupStatusModification ()
  {
    _serviceFunction = "check_soup_status";
  }

  public int getSequenceNumber ()
  {
    return _sequenceNumber;
  }

  // -----------------------------------------------------------------------------
  // The rest of the functions get the service function or the corresponding value
  // from the _data hashtable.
  // -----------------------------------------------------------------------------

  public String getServiceFunction ()
  {
    return _serviceFunction;
  }

  public String getSoupName ()
  {
    return (String) _data.get(SOUP_NAME_KEY);
  }

  /**
   * The primitive getters cast and then unbox. They need the matching setter, here
   * setChangeDaysUntilSoupExpiresModification, to have stored a value first.
   */
  public int getDaysUntilSoupExpires ()
  {
    return ((Integer) _data.get(DAYS_UNTIL_SOUP_EXPIRES)).intValue();
  }

  public String getSoupDescription ()
  {
    return (String) _data.get(SOUP_DESCRIPTION_KEY);
  }

  public SoupFilter getSoupFilter ()
  {
    return (SoupFilter) _data.get(SOUP_FILTER_KEY);
  }

  public SoupProposition getClaim ()
  {
    return (SoupProposition) _data.get(CLAIM_KEY);
  }

  public ObjectId getCmapResId ()
  {
    return (ObjectId) _data.get(CMAP_RES_ID_KEY);
  }

  public SoupDTInfo getSoupDTInfo ()
  {
    return (SoupDTInfo) _data.get(SOUP_DT_INFO_KEY);
  }

  public ExtVector getPublishedUserClaims ()
  {
    return (ExtVector) _data.get(PUBLISHED_USER_CLAIMS_KEY);
  }

  /**
   * Returns whichever of the four permission setters wrote last, whatever flag it was meant for.
   */
  public boolean getPermission ()
  {
    return ((Boolean) _data.get(PERMISSION_KEY)).booleanValue();
  }

  public int getSoupModificationHistoryIndex ()
  {
    return ((Integer) _data.get(SOUP_MODIFICATION_HISTORY_INDEX_KEY)).intValue();
  }

  public String getUserid ()
  {
    return (String) _data.get(USERID_KEY);
  }

  /**
   * Reads the flag stored by any of the three user setters. It needs one of them to have run
   * first.
   */
  public boolean getIsPermanentMember ()
  {
    return ((Boolean) _data.get(IS_PERMANENT_MEMBER_KEY)).booleanValue();
  }

  // ============================================================
  // The following methods are for reading/writing to XMLObjects.
  // ============================================================

  /**  Must be called previous to serialization by high-level function (preferably - not automatically within writeObject()).
   *   Call writeObject() of overriding class after calling updateHashtable in this class.
   */

  @Override
  public void updateHashtable ()
  {
    super.updateHashtable();

    put(SEQUENCE_NUMBER_KEY, Integer.valueOf(_sequenceNumber));

    // Skipped when no setter has run, so such an object stores only the sequence number and data
    // entries.
    if (_serviceFunction != null)
    {
      put(SERVICE_FUNCTION_KEY, _serviceFunction);
    }

    // The whole argument table goes in as a single entry, not key by key.
    put(DATA_KEY, _data);
  }

  /**  This method is only called externally by getTransients() of derived class.  It
   *   reads and updates transients of this class following base class' initialization of its transients.
   */

  @Override
  public void updateTransients () throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
  {
    super.updateTransients();

    // Mirrors updateHashtable. The cast and unboxing need the stored sequence number to be present
    // as an Integer.
    _sequenceNumber = ((Integer) get(SEQUENCE_NUMBER_KEY)).intValue();
    _serviceFunction = (String) get(SERVICE_FUNCTION_KEY);
    // Replaces the table built in the constructor with the stored one, so getters then read the
    // deserialized arguments.
    _data = (ExtHashtable) get(DATA_KEY);
  }
}

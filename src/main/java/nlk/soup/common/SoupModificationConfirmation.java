package nlk.soup.common;

import edu.cyverix.exception.GenericXcp;

import nlk.base.BaseStorableObject;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This class represents an object identifying the soup action should be
 * under processig or could be processed. It could be used from server for
 * confirming executed action in the soup by client.
 *
 */
public class SoupModificationConfirmation
  extends BaseStorableObject {
  /**
   * Creates new instance.
   */
  public SoupModificationConfirmation(int sequenceNumber) {
    // Delegates with no service function and no exception. A set...Confirmation method is expected
    // to pick the service function later, and updateHashtable leaves out both fields while they
    // are null.
    this(sequenceNumber, null, null);
  }

  /**
   * Creates new instance.
   */
  public SoupModificationConfirmation(int sequenceNumber, String serviceFunction,
                                      GenericXcp exception) {
    // The count matches the four transient fields that updateTransients restores: sequence number,
    // service function, data and exception.
    super(TRANSIENT_VARIABLE_COUNT);
    _sequenceNumber = sequenceNumber;
    _serviceFunction = serviceFunction;
    // The data table exists from construction, so every setter below can put into it without a
    // null check.
    _data = new ExtHashtable();
    _exception = exception;
  }

  /**
   * Marks confirmation as confirmation of renaming soup.
   */
  public void setRenameSoupConfirmation() {
    // Each setter of this kind only overwrites the service function name. Entries already in the
    // data table stay, so the last setter called decides the name read back.
    _serviceFunction = "rename_soup";
  }

  /**
   * Marks confirmation as confirmation of changing days until soup expires.
   */
  public void setChangeDaysUntilSoupExpiresConfirmation() {
    _serviceFunction = "change_days_until_soup_expires";
  }

  /**
   * Marks confirmation as confirmation of modifying soup's description.
   */
  public void setModifySoupDescriptionConfirmation() {
    _serviceFunction = "modify_soup_description";
  }

  /**
   * Marks confirmation as confirmation of changing soup's filter.
   */
  public void setChangeSoupFilterTypeConfirmation() {
    _serviceFunction = "change_filter_type";
  }

  public void setJoinCmapConfirmation(SoupClientInfo clientInfo) {
    // Client info is required here, while the deleted-info arguments of the withdraw, unpublish
    // and remove setters are optional.
    if (clientInfo == null) throw new NullPointerException("clientInfo");
    _serviceFunction = "join_cmap";
    _data.put(SOUP_CLIENT_INFO_KEY, clientInfo);
  }

  public void setJoinCopiedCmapConfirmation() {
    _serviceFunction = "join_copied_cmap";
  }

  /**
   * Marks confirmation as confirmation of withdrawing cmap.
   */
  public void setWithdrawCmapConfirmation(ExtVector soupDTInfosToDelete) {
    _serviceFunction = "withdraw_cmap";
    // A null list adds no entry, so getSoupDTInfosToDelete returns null rather than an empty
    // vector. Withdraw, unpublish cmaps claims and remove user all share this key.
    if (soupDTInfosToDelete != null) {
      _data.put(SOUP_DT_INFOS_TO_DELETE_KEY, soupDTInfosToDelete);
    }
  }

  /**
   * Marks confirmation as confirmation of adjusting published claims.
   */
  public void setAdjustPublishedClaimsConfirmation() {
    _serviceFunction = "adjust_published_soup_claims";
  }

  /**
   * Marks confirmation as confirmation of adding new claim.
   */
  public void setPublishClaimConfirmation () {
    _serviceFunction = "publish_claim";
  }

  /**
   * Marks confirmation as confirmation of removing claim.
   */
  public void setUnpublishClaimConfirmation(SoupDTInfo soupDTInfoToDelete) {
    _serviceFunction = "unpublish_claim";
    // A null info adds no entry, so getSoupDTInfoToDelete returns null for this confirmation.
    if (soupDTInfoToDelete != null) {
      _data.put(SOUP_DT_INFO_TO_DELETE_KEY, soupDTInfoToDelete);
    }
  }
  
  public void setUnpublishCmapsClaimsConfirmation(ExtVector soupDTInfosToDelete) {
    _serviceFunction = "unpublish_cmaps_claims";
    if (soupDTInfosToDelete != null) {
      _data.put(SOUP_DT_INFOS_TO_DELETE_KEY, soupDTInfosToDelete);
    }    
  }


  /**
   * Marks confirmation as confirmation of switching claim. 
   */
  public void setSwitchPublishedPropositionConfirmation() {
    _serviceFunction = "switch_published_proposition";
  }

  /**
   * Marks confirmation as confirmation of removing proposition from claims. 
   */
  public void setRemoveClaimConfirmation(SoupDTInfo soupDTInfoToDelete) {
    _serviceFunction = "remove_claim";
    if (soupDTInfoToDelete != null) {
      _data.put(SOUP_DT_INFO_TO_DELETE_KEY, soupDTInfoToDelete);
    }
  }

  /**
   * Marks confirmation as confirmation of deleting claim from user's claims.
   */
  public void setDeleteUserClaimConfirmation() {
    _serviceFunction = "delete_user_claim";
  }

  /**
   * Marks confirmation as confirmation of adding discussion thread.
   */
  public void setAddDiscussionThreadConfirmation() {
    _serviceFunction = "add_discussion_thread";
  }

  /**
   * Marks confirmation as confirmation of removing discussion thread.
   */
  public void setRemoveDiscussionThreadConfirmation(SoupDTInfo soupDTInfoToDelete) {
    _serviceFunction = "remove_discussion_thread";
    if (soupDTInfoToDelete != null) {
      _data.put(SOUP_DT_INFO_TO_DELETE_KEY, soupDTInfoToDelete);
    }
  }

  /**
   * Marks confirmation as confirmation of changing permission whether or not
   * non-members of soup may join.
   */
  public void setChangeNonMembersJoinPermissionConfirmation() {
    _serviceFunction = "change_non_members_join_permission";
  }


  /**
   * Marks confirmation as confirmation of changing permission whether or not
   * anonymous users may participate in soup.
   */
  public void setChangeAnonymousParticipationPermissionConfirmation() {
    _serviceFunction = "change_anonymous_participation_permission";
  }


  /**
   * Marks confirmation as confirmation of changing permission whether or not
   * users may unpublish their own propositions
   */
  public void setChangeUserUnpublishClaimsPermissionConfirmation() {
    _serviceFunction = "change_user_unpublish_claims_permission";
  }

  /**
   * Marks confirmation as confirmation of changing flag indicating whether 
   * claims published from cmaps that were withdrawn from the soup should be 
   * retained in the soup
   */
  public void setChangeRetainWithdrawnCmapsClaimsFlagConfirmation() {
    _serviceFunction = "change_retain_withdrawn_cmaps_claims_flag";
  }

  /**
   * Marks confirmation as confirmation of adding user to the soup. 
   */
  public void setAddUserConfirmation() {
    _serviceFunction = "add_user";
  }

  /**
   * Marks confirmation as confirmation of removing user from the soup. 
   */
  public void setRemoveUserConfirmation(ExtVector soupDTInfosToDelete) {
    _serviceFunction = "remove_user";
    if (soupDTInfosToDelete != null) {
      _data.put(SOUP_DT_INFOS_TO_DELETE_KEY, soupDTInfosToDelete);
    }
  }
  
  /**
   * Marks confirmation as confirmation of changing user type. 
   */
  public void setChangeUserTypeConfirmation() {
    _serviceFunction = "change_user_type";
  }
  

  /**
   * Marks confirmation as confirmation of getting history of soup 
   * modifications.
   */
  public void setGetModificationHistoryConfirmation(ExtVector soupModificationHistory) {
    if (soupModificationHistory == null) throw new NullPointerException("history");
    _serviceFunction = "get_soup_modification_history";
    _data.put(SOUP_MODIFICATION_HISTORY_KEY, soupModificationHistory);
  }


  /**
   * This sets the same service function name as the ExtVector overload but stores client info
   * instead. getSoupModificationHistory then returns null, so readers must check which getter is
   * non-null.
   */
  public void setGetModificationHistoryConfirmation(SoupClientInfo clientInfo) {
    if (clientInfo == null) throw new NullPointerException("info");
    _serviceFunction = "get_soup_modification_history";
    _data.put(SOUP_CLIENT_INFO_KEY, clientInfo);
  }

  /**
   * Marks confirmation as confirmation of getting soup client info object.
   */
  public void setGetSoupClientInfoConfirmation(SoupClientInfo clientInfo) {
    if (clientInfo == null) throw new NullPointerException("info");
    _serviceFunction = "get_soup_client_info";
    _data.put(SOUP_CLIENT_INFO_KEY, clientInfo);
  }


  /**
   * Marks confirmation as confirmation of getting actual days until soup 
   * expires.
   */
  public void setGetActualDaysUntilSoupExpiresConfirmation(int daysUntilExpiration) {

    _serviceFunction = "get_actual_days_until_soup_expires";
    // The value is stored boxed because the table holds objects. getDaysUntilSoupExpires unboxes
    // it again.
    _data.put(SoupModificationConfirmation.DAYS_UNTIL_SOUP_EXPIRES_KEY, Integer.valueOf(daysUntilExpiration));
  }
  
  /**
   * Marks confirmation as confirmation of checking soup status.
   */
  public void setCheckSoupStatusConfirmation() {
    _serviceFunction = "check_soup_status";
  }


  /**
   * Gets sequence number of confirmed action.
   */
  public int getSequenceNumber() {
    return _sequenceNumber;
  }


  /**
   * Gets name of the function providing service which this confirmation 
   * represents.
   */
  public String getServiceFunction() {
    return _serviceFunction;
  }

 /**
   * Gets history of soup modifications.
   */
  public ExtVector getSoupModificationHistory() {
    // This returns null when no history list was stored, for example after the SoupClientInfo
    // overload.
    return (ExtVector)_data.get(SOUP_MODIFICATION_HISTORY_KEY);
  }

  /**
   * Gets soup client info object.
   */
  public SoupClientInfo getSoupClientInfo() {
    return (SoupClientInfo)_data.get(SOUP_CLIENT_INFO_KEY);
  }

  /**
   * Gets actual days until soup expires.
   */
  public int getDaysUntilSoupExpires() {
    // This throws NullPointerException unless the days entry was put by
    // setGetActualDaysUntilSoupExpiresConfirmation or restored with the data table.
    return ((Integer)_data.get(SoupModificationConfirmation.DAYS_UNTIL_SOUP_EXPIRES_KEY)).intValue();
  }

  /**
   * Returns SoupDTInfo instance which was deleted because of this confirmation
   * or null if no SoupDTInfo was deleted.
   */
  public SoupDTInfo getSoupDTInfoToDelete() {
    return (SoupDTInfo)_data.get(SoupModificationConfirmation.SOUP_DT_INFO_TO_DELETE_KEY);
  }


  /**
   * Returns ExtVector of SoupDTInfo instances which where deleted because of this confirmation
   * or null if no SoupDTInfo instances were deleted.
   */
  public ExtVector getSoupDTInfosToDelete() {
    return (ExtVector)_data.get(SoupModificationConfirmation.SOUP_DT_INFOS_TO_DELETE_KEY);
  }


  /**
   * Updates this object's Hashtable with current values of transient
   * variables.
   */
  public void updateHashtable() {
    super.updateHashtable();
    // The sequence number is always written. Service function and exception are written only when
    // non-null, so a null value comes back as null from updateTransients.
    put(SEQUENCE_NUMBER_KEY, Integer.valueOf(_sequenceNumber));
    if (_serviceFunction != null) {
      put(SERVICE_FUNCTION_KEY, _serviceFunction);
    }
    // The data table is always written, so a round trip through updateTransients restores a
    // non-null table.
    put(DATA_KEY, _data);
    if (_exception != null) {
      put(EXCEPTION_KEY, _exception);
    }
  }

  /**
   * Overridden method from BaseStorableObject class.
   */
  public void updateTransients()
      throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
             VersionMismatchXcp {
    super.updateTransients();
    // The cast and unboxing rely on updateHashtable having stored the number as an Integer. A
    // missing key throws NullPointerException.
    _sequenceNumber = ((Integer)get(SEQUENCE_NUMBER_KEY)).intValue();
    _serviceFunction = (String)get(SERVICE_FUNCTION_KEY);
    _data = (ExtHashtable)get(DATA_KEY);
    // This is null when no exception was written.
    _exception = (GenericXcp)get(EXCEPTION_KEY);
  }


  /**
   * Sequence number of action to be confirmed. Each action is atributed with 
   * sequence number added to the soup, so we can identify isolated action 
   * in the soup.
   */
  private transient int _sequenceNumber;

  /**
   * Identifies unique function/method which provides service.
   */
  private transient String _serviceFunction;

  /**
   * Hashtable which contains data for diferent confirmations.
   *
   */
  private transient ExtHashtable _data;

  /**
   * Identifies occurance of exceptional situation.
   */
  public transient GenericXcp _exception;


  /**
   * List of histories of all modifications.
   */
  private static final String SOUP_MODIFICATION_HISTORY_KEY = "soup_modification_history";

  /**
   * request_info object which contains all needed information for a client 
   * joining a cmap to the soup.
   * It is of type SoupClientInfo.
   */
  private static final String SOUP_CLIENT_INFO_KEY = "soup_client_info";

  /**
   * Actual days until soup expires.
   */
  private static final String DAYS_UNTIL_SOUP_EXPIRES_KEY = "days_until_soup_expires";

  /**
   * SoupDTInfo instances which where deleted because of this confirmation.
   */
  private static final String SOUP_DT_INFOS_TO_DELETE_KEY = "soup_dt_infos_to_delete";

  /**
   * SoupDTInfo instance which was deleted because of this confirmation.
   */
  private static final String SOUP_DT_INFO_TO_DELETE_KEY = "soup_dt_info_to_delete";


  /**
   * Sequence number of action to be confirmed.
   * @see SoupModificationConfirmation#_sequenceNumber
   */
  private static final String SEQUENCE_NUMBER_KEY = "sequence_number";

  /**
   * Identifies unique function/method which provides service.
   * @see SoupModificationConfirmation#_serviceFunction
   */
  private static final String SERVICE_FUNCTION_KEY = "service_function";

  /**
   * Data that might be attatched to the confirmation.
   * @see SoupModificationConfirmation#_data
   */
  private static final String DATA_KEY = "data";

  /**
   * Occurance of exceptional situation.
   */
  private static final String EXCEPTION_KEY = "exception";


  /**
   * Number of transient variables, passed to BaseStorableObject.
   */
  private static int TRANSIENT_VARIABLE_COUNT = 4;

  /**
   * Changing this value makes previously serialized instances fail to deserialize.
   */
  public static final long serialVersionUID = 5641646902016431929L;
}

package nlk.soup.common;

import nlk.base.BaseStorableObject;
import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.soup.utils.SoupFilter;

/**
 * This class represents a logs of the soup's modifications. It provides
 * info which operation was occured in the soup, who has requested the
 * operation and other usefull data regarding the logged operation.
 *
 */
public class SoupModificationHistory
  extends BaseStorableObject {
  
  /**
   * Creates new instance.
   */
  public SoupModificationHistory() {
    // The count matches the two transient fields, service function and data. The field initializer
    // creates the data table once this constructor returns from super, before any setter can run.
    super(TRANSIENT_VARIABLE_COUNT);
  }
  
  /**
   * Marks history as history of renaming soup.
   */
  public void setRenameSoupHistory(String soupName) {
    // Each setter rejects its required values before touching any field, so a failed call leaves
    // the object unchanged.
    if (soupName == null) throw new NullPointerException("soupName");
    _serviceFunction = "rename_soup";
    _data.put(SOUP_NAME_KEY, soupName);
  }
  
  /**
   * Marks history as history of changing soup's filter.
   */
  public void setChangeSoupFilterTypeHistory(SoupFilter soupFilter) {
    if (soupFilter == null) throw new NullPointerException("filter");
    _serviceFunction = "change_filter_type";
    _data.put(SOUP_FILTER_KEY, soupFilter);
  }
  
  /**
   * Marks history as history of adding user.
   */
  public void setAddUserHistory(String userid, boolean isPermanentMember) {
    if (userid == null) throw new NullPointerException("userid");    
    _serviceFunction = "add_user";
    _data.put(USERID_KEY, userid);
    // The flag is stored boxed. isUserPermanentMember unboxes it, which only works for histories
    // built by the add or remove user setters.
    _data.put(IS_USER_PERMANENT_MEMBER_KEY, Boolean.valueOf(isPermanentMember));
  }
  
  /**
   * Marks history as history of removing user.
   */
  public void setRemoveUserHistory(String userid, boolean isPermanentMember) {
    if (userid == null) throw new NullPointerException("userid");
    _serviceFunction = "remove_user";
    _data.put(USERID_KEY, userid);
    _data.put(IS_USER_PERMANENT_MEMBER_KEY, Boolean.valueOf(isPermanentMember));    
  }

  
  /**
   * Marks history as history of adding new claim.
   */
  public void setPublishClaimHistory(SoupProposition sp, SoupUserPublicInfo userPublicInfo, ObjectId cmapResId) {
    if (sp == null) throw new NullPointerException("sp");  
    if (userPublicInfo == null) throw new NullPointerException("userPublicInfo");
    if (cmapResId == null) throw new NullPointerException("cmapResId");    
    _serviceFunction = "publish_claim";
    // Proposition, user info and cmap id are all required here. The remove claim setter stores
    // only the proposition, so getCmapResId returns null for those histories.
    _data.put(SOUP_PROP_KEY, sp);
    _data.put(SOUP_USER_PUBLIC_INFO_KEY, userPublicInfo);
    _data.put(CMAP_RES_ID_KEY, cmapResId);
  }

  /**
   * Marks history as history of removing claim.
   */
  public void setUnpublishClaimHistory(SoupProposition sp, ObjectId cmapResId) {
    if (sp == null) throw new NullPointerException("sp");  
    if (cmapResId == null) throw new NullPointerException("cmapResId");    
    _serviceFunction = "unpublish_claim";
    _data.put(SOUP_PROP_KEY, sp);
    _data.put(CMAP_RES_ID_KEY, cmapResId);
  }
  
  /**
   * Marks history as history of removing claims published from cmap.
   */
  public void setUnpublishCmapsClaimsHistory(ObjectId cmapResId) {
    if (cmapResId == null) throw new NullPointerException("cmapResId");    
    _serviceFunction = "unpublish_cmaps_claims";
    _data.put(CMAP_RES_ID_KEY, cmapResId);
  }


  /**
   * Marks history as history of switching claim. 
   */
  public void setSwitchPublishedPropositionHistory(SoupProposition sp, ObjectId cmapResId) {
    if (sp == null) throw new NullPointerException("sp");  
    if (cmapResId == null) throw new NullPointerException("cmapResId");        
    _serviceFunction = "switch_published_proposition";
    _data.put(SOUP_PROP_KEY, sp);
    _data.put(CMAP_RES_ID_KEY, cmapResId);
  }
  
  /**
   * Marks history as history of removing proposition from claims. 
   */
  public void setRemoveClaimHistory(SoupProposition prop) {
    if (prop == null) throw new NullPointerException("prop");
    _serviceFunction = "remove_claim";
    _data.put(SOUP_PROP_KEY, prop);
  }

  /**
   * Marks history as history of deleting claim from user's claims.
   */
  public void setDeleteUserClaimHistory(SoupProposition prop, ObjectId cmapResId) {
    if (prop == null) throw new NullPointerException("prop");
    _serviceFunction = "delete_user_claim";
    _data.put(SOUP_PROP_KEY, prop);
    _data.put(CMAP_RES_ID_KEY, cmapResId);    
  }
  
  /**
   * Marks history as history of adding discussion thread.
   */
  public void setAddDiscussionThreadHistory(SoupDTInfo dtInfo, SoupProposition sp) {
    if (dtInfo == null) throw new NullPointerException("dtInfo");
    if (sp == null) throw new NullPointerException("claim");
    _serviceFunction = "add_discussion_thread";
    _data.put(SOUP_PROP_KEY, sp);
    _data.put(SOUP_DT_INFO_KEY, dtInfo);
  }
  
  /**
   * Marks history as history of removing discussion thread.
   */
  public void setRemoveDiscussionThreadHistory(SoupProposition sp) {
    if (sp == null) throw new NullPointerException("sp");
    _serviceFunction = "remove_discussion_thread";
    _data.put(SOUP_PROP_KEY, sp);
  }

  
  /**
   * Marks history as history of changing permission whether or not
   * anonymous users may participate in soup.
   */
  public void setChangeAnonymousParticipationPermission(boolean newPermission) {
    _serviceFunction = "change_anonymous_participation_permission";
    // The literal "permission" is shared by both permission setters and read by getPermission. All
    // three must use the same string.
    _data.put("permission", Boolean.valueOf(newPermission));
  }


  /**
   * Marks history as history of changing permission whether or not
   * users may unpublish their own propositions
   */
  public void setChangeUserUnpublishClaimsPermission(boolean newPermission) {
    _serviceFunction = "change_user_unpublish_claims_permission";
    _data.put("permission", Boolean.valueOf(newPermission));
  }

  
  /**
   * Gets name of the function providing service which this history 
   * represents.
   */
  public String getServiceFunction() {
    return _serviceFunction;
  }


  /**
   * Gets new soup name.
   */
  public String getSoupName() {
    return (String)this._data.get(SOUP_NAME_KEY);
  }


  /**
   * Gets new soup filter.
   */
  public SoupFilter getSoupFilter() {
    return (SoupFilter)this._data.get(SOUP_FILTER_KEY);
  }

 /**
   * Gets userid of added/removed user.
   */
  public String getUserid() {
    return (String)_data.get(USERID_KEY);
  }
  
  

 /**
   * Gets info whether or not user is permanent member of the soup.
   */
  public boolean isUserPermanentMember() {
    // This throws NullPointerException when the history lacks this entry.
    return ((Boolean)_data.get(IS_USER_PERMANENT_MEMBER_KEY)).booleanValue();
  }


  /**
   * Gets SoupDTInfo instance.
   */
  public SoupDTInfo getSoupDTInfo() {
    return (SoupDTInfo)_data.get(SOUP_DT_INFO_KEY);
  }


  /**
   * Gets SoupProposition instance.
   */
  public SoupProposition getSoupProposition() {
    return (SoupProposition)_data.get(SOUP_PROP_KEY);
  }


  /**
   * Gets SoupUserPublicInfo instance.
   */
  public SoupUserPublicInfo getSoupUserPublicInfo() {
    return (SoupUserPublicInfo)this._data.get(SOUP_USER_PUBLIC_INFO_KEY);
  }


  /**
   * Gets cmap resource id of acting cmap.
   */
  public ObjectId getCmapResId() {
    return (ObjectId)this._data.get(CMAP_RES_ID_KEY);
  }
  
  
  /**
   * Gets permission.
   */
  public boolean getPermission() {
    // This throws NullPointerException unless one of the two permission setters ran or the entry
    // was restored.
    return ((Boolean)this._data.get("permission")).booleanValue(); 
  }


  /**
   * Updates this object's Hashtable with current values of transient
   * variables.
   */
  public void updateHashtable() {
    super.updateHashtable();
    // Null fields are left out of the stored table. updateTransients then reads them back as null.
    if (_serviceFunction != null) {
      put(SERVICE_FUNCTION_KEY, _serviceFunction);
    }
    if (_data != null){
      put(DATA_KEY, _data);
    }
  }

  /**
   * Overridden method from BaseStorableObject class.
   */
  public void updateTransients()
      throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
             VersionMismatchXcp {
    super.updateTransients();
    _serviceFunction = (String)get(SERVICE_FUNCTION_KEY);
    // This replaces the table made by the field initializer. When the stored object has no data
    // entry, _data becomes null and later setters and getters fail.
    _data = (ExtHashtable)get(DATA_KEY);
  }


  /**
   * Identifies unique function/method which this history represents.
   */
  private transient String _serviceFunction;


  /**
   * Hashtable which contains data for diferent histories.
   */
  private transient ExtHashtable _data = new ExtHashtable();
  
  
  /**
   * Key used to store soup name value in the object's hashtable.
   */
  private static final String SOUP_NAME_KEY = "soup_name";


  /**
   * Key used to store soup filter value in the object's hashtable.
   */
  private static final String SOUP_FILTER_KEY = "soup_filter";
  
  
  /**
   * Key used to store userid value in the object's hashtable.
   */
  private static final String USERID_KEY = "userid";
  
  
  /**
   * Key used to store boolean value which identifies whether or not
   * user is permanent member of the soup.
   */
  private static final String IS_USER_PERMANENT_MEMBER_KEY = "is_user_permanent_member";
  
  
  /**
   * Key used to store SoupDTInfo instance in the object's hashtable.
   */
  private static final String SOUP_DT_INFO_KEY = "soup_dt_info";
  
  
  /**
   * Key used to store SoupProposition instance in the object's hashtable.
   */
  private static final String SOUP_PROP_KEY = "soup_prop";
  
  
  /**
   * Key used to store SoupUserPublicInfo instance in the object's hashtable.
   */
  private static final String SOUP_USER_PUBLIC_INFO_KEY = "user_info";

  
  /**
   * Key used to store cmap resource id in the object's hashtable.
   */
  private static final String CMAP_RES_ID_KEY = "cmapResId";


  /**
   * Identifies unique function/method which this history represents.
   * @see SoupModificationHistory#_serviceFunction
   */
  private static final String SERVICE_FUNCTION_KEY = "service_function";
 

  /**
   * Data that might be attatched to the history.
   * @see SoupModificationHistory#_data
   */
  private static final String DATA_KEY = "data";
  

  
  
  /**
   * Number of transient variables, passed to BaseStorableObject.
   */
  private static int TRANSIENT_VARIABLE_COUNT = 2;

  /**
   * Changing this value makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = -811531341723108703L;
}

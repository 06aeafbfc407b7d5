package nlk.dtservice.event;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Discussion thread service request event.
 *
 * This evt object can be used to trigger a DiscussionThreadService function.
 *
 **/
public class DTServiceRequestEvt extends ServiceRequestEvt
{

// Attributes

    // Request info
    private transient Boolean    _bypassPermissions;
    /**
     * The bypass flag is stored in the event's hashtable under this key, because the field itself
     * is transient.
     */
    static private final String  BYPASS_PERM_KEY = "bypass_perm";
    protected String             _account;
    protected String             _password;
    protected ObjectId           _projectId;
    protected ObjectId           _requestId;
    protected ResourceInfo _resourceInfo;

    // Class information
    static final long serialVersionUID = -4003880084264986265L;

/**
 * Creates a new empty DTServiceRequestEvt.
 **/
public DTServiceRequestEvt()
{
    super();
}

/**
 * Creates a new DTServiceRequestEvt assigning "serviceRequestRepEvt" as
 * serviceRequestRepEvt and "module" as module sending the request.
 *
 * @param serviceRequestRepEvt the object used to reply to the request.
 * @param module the module sending the evt
 * @param serverId the id of the server the request is addressed to
 * @param projectId the id of the project in background of the request
 * @param resourceInfo the ResourceInfo on which the request is applied
 * @param serviceFunction the function to trigger on the DiscussionThreadService
 **/
public DTServiceRequestEvt(	DTServiceRequestRepEvt serviceRequestRepEvt,
							core.base.Module module,
							ObjectId serverId,
							ObjectId projectId,
							ResourceInfo resourceInfo,
							String serviceFunction) {
	// Leaves account and password null and the bypass flag unset; canBypassPermissions then
	// returns null, not false.
	this(serviceRequestRepEvt, module, serverId, projectId, resourceInfo, serviceFunction, null, null);
}

/**
 * Creates a new DTServiceRequestEvt assigning "serviceRequestRepEvt" as
 * serviceRequestRepEvt and "module" as module sending the request.
 *
 * @param serviceRequestRepEvt the object used to reply to the request.
 * @param module the module sending the evt
 * @param serverId the id of the server the request is addressed to
 * @param projectId the id of the project in background of the request
 * @param resourceInfo the ResourceInfo on which the request is applied
 * @param serviceFunction the function to trigger on the DiscussionThreadService
 * @param account the account of the request
 * @param password the password of the request
 **/
public DTServiceRequestEvt(DTServiceRequestRepEvt serviceRequestRepEvt, core.base.Module module, ObjectId serverId, ObjectId projectId, ResourceInfo resourceInfo, String serviceFunction, String account, String password)
{
    super(serviceRequestRepEvt, module, serverId, "DiscussionThreadService", serviceFunction, null);
    _projectId = projectId;
    _resourceInfo = resourceInfo;
    // Each request gets a fresh id here, so two events built with the same arguments still have
    // different request ids.
    _requestId = new ObjectId();
    _account = account;
    _password = password;
}

/**
 * Creates a new DTServiceRequestEvt assigning "serviceRequestRepEvt" as
 * serviceRequestRepEvt and "module" as module sending the request.
 *
 * @param serviceRequestRepEvt the object used to reply to the request.
 * @param module the module sending the evt
 * @param serverId the id of the server the request is addressed to
 * @param projectId the id of the project in background of the request
 * @param resourceInfo the ResourceInfo on which the request is applied
 * @param serviceFunction the function to trigger on the DiscussionThreadService
 * @param account the account of the request
 * @param password the password of the request
 * @param bypassPermissions whether permission control is bypassed
 **/
public DTServiceRequestEvt(DTServiceRequestRepEvt serviceRequestRepEvt, core.base.Module module, ObjectId serverId, ObjectId projectId, ResourceInfo resourceInfo, String serviceFunction, String account, String password, boolean bypassPermissions)
{
    super(serviceRequestRepEvt, module, serverId, "DiscussionThreadService", serviceFunction, null);
    _projectId = projectId;
    _resourceInfo = resourceInfo;
    _requestId = new ObjectId();
    _account = account;
    _password = password;
    _bypassPermissions = bypassPermissions;
}

/**
 * Get the account field
 * @return a String
 **/
public String getAccount()
{
	return _account;
}

/**
 * Get the password field
 * @return a String
 **/
public String getPassword()
{
	return _password;
}

/**
 * Returns the project id of this request.
 **/
public ObjectId getProjectId()
{
    return _projectId;
}

/**
 * Returns the request id of this request.
 **/
public ObjectId getRequestId()
{
    return _requestId;
}

/**
 * Returns the resourceInfo of this request.
 **/
public ResourceInfo getResourceInfo()
{
    return _resourceInfo;
}

/**
 * Used to bypass permission control.
 **/
public void setBypassPermissions(boolean bypass)
{
    _bypassPermissions = bypass;
}

/**
 * Used to bypass permission control.
 **/
public Boolean canBypassPermissions()
{
    // Returns a Boolean that can be null when no constructor or setter has assigned it, so
    // unboxing it directly can throw.
    return _bypassPermissions;
}

/**
 * Copies the transient bypass flag into the hashtable so it goes along with the event; a null flag
 * is passed to put as is.
 */
protected void updateHashtable()
{
    super.updateHashtable();
    put(BYPASS_PERM_KEY, _bypassPermissions);
}

/**
 * Restores the transient bypass flag from the hashtable after the superclass has rebuilt its own
 * fields; a missing entry gives null.
 */
protected void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
{
    super.updateTransients();
    // The cast assumes the stored value under this key is a Boolean or null; any other type throws
    // ClassCastException.
    _bypassPermissions = (Boolean)get(BYPASS_PERM_KEY);
}
}

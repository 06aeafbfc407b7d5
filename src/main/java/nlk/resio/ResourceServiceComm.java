/*
 * Client-side stubs for operations that a remote "Resource" service carries out. Each static
 * method builds a fresh Hashtable, puts the operation name under "function.name" and its arguments
 * under fixed string keys, and sends that table with the target server id to
 * RequestHandler.sendServerRequest. The reply is cast to the type the method returns. Calls that
 * carry an account and password use the overload that also takes an ACLXcpHelper. Calls that work
 * from a token (byte streams, locks, write sessions) use the shorter overload. A write session
 * runs in order: beginWritingResource or beginReplacingResource returns a WriteToken, writePart
 * sends parts under that token, and doneWritingResource or doneReplacingResource commits them. No
 * state is kept between calls.
 */
package nlk.resio;

import edu.cyverix.exception.GenericXcp;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.util.ACLXcpHelper;

/**
 * Convenience class that packs each resource service operation into
 * a request table and sends it to the "Resource" service of the
 * given server.
 */
public class ResourceServiceComm {

	/**
	 * Sends "refreshJWT" with the user id, refresh token and credentials, and returns the reply
	 * cast to String. The three explicit checks fail fast with a labelled NullPointerException
	 * before any table is built. account and password are not checked, but java.util.Hashtable.put
	 * also throws NullPointerException on a null value, so they must be non-null as well.
	 */
	public static String refreshJWT(ObjectId serverId, String userId, String refreshToken, String account, String password, ACLXcpHelper aclXcpHelper)
		throws GenericXcp {

		if (serverId == null)
			throw new NullPointerException("serverId");
		// userId and refreshToken both report the label "credential", so the message alone does
		// not say which of the two was null.
		if (userId == null)
			throw new NullPointerException("credential");
		if (refreshToken == null)
			throw new NullPointerException("credential");
		
		// Six entries follow. The initial capacity only affects rehashing and does not limit what
		// the table can hold.
		Hashtable h = new Hashtable(6);
		h.put("function.name", "refreshJWT");
		h.put("server.id", serverId);
		h.put("userId", userId);
		h.put("refreshToken", refreshToken);
		h.put("account", account);
		h.put("password", password);

		// The cast throws ClassCastException if the service answers with anything other than a
		// String or null. The same holds for every cast reply in this class.
		return (String) RequestHandler.sendServerRequest(
				serverId, "Resource", h, aclXcpHelper);
	}
	
    /**
     * Sends "unset.user.home.folder" for the given credential and returns the reply as a Vector.
     * serverId and credential are checked explicitly. account and password must still be non-null
     * because Hashtable rejects null values.
     */
    public static Vector unsetUserHomeFolder(ObjectId serverId, String credential, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp{
    
		if (serverId == null)
			throw new NullPointerException("serverId");
		if (credential == null)
			throw new NullPointerException("credential");

		Hashtable h = new Hashtable(5);
		h.put("function.name", "unset.user.home.folder");
		h.put("server.id", serverId);
		h.put("credential", credential);
		h.put("account", account);
		h.put("password", password);

		return (Vector) RequestHandler.sendServerRequest(
				serverId, "Resource", h, aclXcpHelper);
    }

    /**
     * Sends folderId and credential under "set.user.home.folder" and returns the reply Vector. All
     * three identifying arguments are checked up front, so a null among them never reaches the
     * table.
     */
    public static Vector setUserHomeFolder(ObjectId serverId, ObjectId folderId, String credential, 
    		boolean overrideExisting, String account, String password, ACLXcpHelper aclXcpHelper)
	throws GenericXcp {
        if (serverId == null)
    		throw new NullPointerException("serverId");
    	if (folderId == null)
    		throw new NullPointerException("folderId");
     	if (credential == null)
    		throw new NullPointerException("credential");

    	Hashtable h = new Hashtable(7);
    	h.put("function.name", "set.user.home.folder");
    	h.put("server.id", serverId);
        h.put("folder.id", folderId);
        h.put("credential", credential);
        // Hashtable stores objects only, so the primitive flag is boxed as a Boolean. The service
        // receives it under "override.existing".
        h.put("override.existing", new Boolean(overrideExisting));
        h.put("account", account);
        h.put("password", password);

        return (Vector) RequestHandler.sendServerRequest(
                serverId, "Resource", h, aclXcpHelper);
    }    
    
    /**
     * Checks no arguments. A null serverId, userDN, account or password therefore surfaces as the
     * unlabelled NullPointerException from Hashtable.put, not as a named one.
     */
    public static ResourceInfo createCloudFolder(ObjectId serverId, String userDN, String account, 
    	String password, ACLXcpHelper aclXcpHelper)
    throws GenericXcp {

    	Hashtable h = new Hashtable(5);
    	h.put("function.name", "create.cloud.folder");
    	h.put("server.id", serverId);
    	h.put("user.DN", userDN);
	    h.put("account", account);
	    h.put("password", password);
	        
	    return  (ResourceInfo)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);   
	}  
    
    /**
     * This overload sends only the credential, the override flag and the account credentials. The
     * ten-argument overload below sends the same function name with extra folder, resource and ACL
     * keys.
     */
    public static Vector createDefaultUserHomeFolder(ObjectId serverId, String credential, 
    		boolean overrideExisting, String account, String password, ACLXcpHelper aclXcpHelper)
	throws GenericXcp {
    	
        if (serverId == null)
    		throw new NullPointerException("serverId");
     	if (credential == null)
    		throw new NullPointerException("credential");

     	Hashtable h = new Hashtable(7);
     	h.put("function.name", "create.default.user.home.folder");
     	h.put("server.id", serverId);
        h.put("credential", credential);
        h.put("override.existing", new Boolean(overrideExisting));
        h.put("account", account);
        h.put("password", password);

        return (Vector) RequestHandler.sendServerRequest(
                serverId, "Resource", h, aclXcpHelper);
    }   

    /**
     * Returns the reply Vector unchanged. Its element types come from the service and are not
     * checked here. Nothing is validated up front, so any null argument fails inside
     * Hashtable.put.
     */
    public static Vector getUserHomeFolderPath(ObjectId serverId, String credential, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp {
        
    	Hashtable h = new Hashtable(5);
        h.put("function.name", "get.user.home.folder.path");
    	h.put("server.id", serverId);
    	h.put("credential", credential);
    	h.put("account", account);
    	h.put("password", password);        

    	return (Vector) RequestHandler.sendServerRequest(
                serverId, "Resource", h, aclXcpHelper);
    }

    /**
     * Needs only the server and the account credentials. The reply is cast to an ObjectId.
     */
    public static ObjectId getServerDefaultHomeFoldersDirectoryId(ObjectId serverId, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp {

    	Hashtable h = new Hashtable(4);
        h.put("function.name", "get.server.default.home.folders.directory.id");
    	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);
    	
    	return (ObjectId) RequestHandler.sendServerRequest(
                serverId, "Resource", h, aclXcpHelper);
    }

    /**
     * getRootResourceInfo and getRootFolderId build the same three-key request apart from the
     * function name. The first casts the reply to a ResourceInfo, the second to an ObjectId.
     */
    public static ResourceInfo getRootResourceInfo(ObjectId serverId, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp {
    
    	Hashtable h = new Hashtable(3);
    	h.put("function.name", "getRootResourceInfo");
    	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);
    	return  (ResourceInfo)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
    }

    public static ObjectId getRootFolderId(ObjectId serverId, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp {

    	Hashtable h = new Hashtable(3);
    	h.put("function.name", "getRootFolderId");
    	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);
    	return  (ObjectId)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}

    /**
     * folderId and acctMgrInfoStr are both optional, and each is put only when non-null. serverId
     * only routes the request; no "server.id" entry is put. The reply is cast to a Hashtable.
     */
    public static Hashtable requestPasswordsViaEmail(ObjectId serverId, ObjectId folderId, 
    	String acctMgrInfoStr, String account, String password, ACLXcpHelper aclXcpHelper)
	throws GenericXcp { 

		Hashtable h = new Hashtable(5);
        h.put("function.name", "request.passwords.via.email");
		// An absent argument is left out of the table rather than stored, because Hashtable.put
		// would throw on a null value. The same pattern guards every optional key in this class.
		if (folderId != null)
			h.put("folder.id", folderId);
		if (acctMgrInfoStr != null)
			h.put("account.manager.info.string", acctMgrInfoStr);
	    h.put("account", account);
	    h.put("password", password);
	    
	    return (Hashtable)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}

    /**
     * The inclusion and exclusion lists are optional and go under "inclusion.keys" and
     * "exclusion.keys". Passing null omits the key entirely, while an empty Vector is still sent
     * as an empty list.
     */
    public static Vector getRootFolderTOC(ObjectId serverId, Vector inclusionList, Vector exclusionList, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "getRootFolderTOC");
		h.put("server.id", serverId);
		h.put("account", account);
		h.put("password", password);
		if (inclusionList != null)
			h.put("inclusion.keys", inclusionList);
		if (exclusionList != null)
			h.put("exclusion.keys", exclusionList);
		
	    return (Vector)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}
    
    /**
     * Same table as getRootFolderTOC plus an optional "folder.id". With a null folderId the two
     * requests differ only in their function name.
     */
    public static Vector getFolderTOC(ObjectId serverId, ObjectId folderId, Vector inclusionList, Vector exclusionList, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp {
    
		Hashtable h = new Hashtable();    	
		h.put("function.name", "getFolderTOC");
		h.put("server.id", serverId);
		if (folderId != null)
			h.put("folder.id", folderId);
		h.put("account", account);
		h.put("password", password);
		if (inclusionList != null)
			h.put("inclusion.keys", inclusionList);
		if (exclusionList != null)
			h.put("exclusion.keys", exclusionList);

	    return (Vector)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
    }

    /**
     * rids is sent under "resource.ids" when given. Only an inclusion list is supported here;
     * there is no exclusion key. folderId, rids and inclusionList may each be null.
     */
    public static Vector getMetaData(ObjectId serverId, ObjectId folderId, Vector rids, Vector inclusionList, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp {

    	Hashtable h = new Hashtable();
		h.put("function.name", "getMetaData");
		h.put("server.id", serverId);
		if (folderId != null)
			h.put("folder.id", folderId);
		if (rids != null)
			h.put("resource.ids", rids);
		h.put("account", account);
		h.put("password", password);
		if (inclusionList != null)
			h.put("inclusion.keys", inclusionList);
		
	    return (Vector)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
    }

    /**
     * folderId, projectAclInfo and logicalOperationInfo are optional. resourceInfo is put
     * unconditionally, so it must be non-null. The reply is cast to the ResourceInfo of the
     * created folder.
     */
    public static ResourceInfo createFolder(ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo, 
    	String account, String password, ACLXcpHelper aclXcpHelper, LogicalOperationInfo logicalOperationInfo)
    throws GenericXcp { 

    	Hashtable h = new Hashtable();
    	h.put("function.name", "createFolder");
    	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);
    	if (folderId != null)
    		h.put("folder.id", folderId);
    	h.put("resource.info", resourceInfo);
    	if (projectAclInfo != null)
    		h.put("project.acl.info", projectAclInfo);
    	if (logicalOperationInfo != null)
    		h.put("logical.operation.info", logicalOperationInfo.toXML());
    	
        return  (ResourceInfo)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	
    }


    /**
     * Overload using the same "create.default.user.home.folder" name with optional folder, ACL and
     * logical-operation entries. It skips the explicit checks of the shorter overload, so a null
     * credential or resourceInfo fails in Hashtable.put instead.
     */
    public static Vector createDefaultUserHomeFolder(ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo,  
    		String credential, boolean overrideExisting, String account, String password, ACLXcpHelper aclXcpHelper, LogicalOperationInfo logicalOperationInfo)
	throws GenericXcp { 

    	Hashtable h = new Hashtable();
    	h.put("function.name", "create.default.user.home.folder");
    	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);
     	if (folderId != null)
    		h.put("folder.id", folderId);
    	h.put("resource.info", resourceInfo);
    	if (projectAclInfo != null)
    		h.put("project.acl.info", projectAclInfo);
     	h.put("credential", credential);
        h.put("override.existing", new Boolean(overrideExisting));
        if (logicalOperationInfo != null)
        	h.put("logical.operation.info", logicalOperationInfo.toXML());

        return (Vector) RequestHandler.sendServerRequest(
                serverId, "Resource", h, aclXcpHelper);

    }

    /**
     * Sends "getProjectACL" and casts the reply to a ServiceResponse. getProjectAclInfo below
     * sends a different function name and casts its reply to a ProjectAclInfo.
     */
    public static ServiceResponse getProjectACL(ObjectId serverId, ObjectId folderId, String account, String password, ACLXcpHelper aclXcpHelper)
    	throws GenericXcp {
    	
    	Hashtable h = new Hashtable();
    	h.put("function.name", "getProjectACL");
    	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);
    	if (folderId != null)
    		h.put("folder.id", folderId);
    	return  (ServiceResponse)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	
	}

	public static ProjectAclInfo getProjectAclInfo(ObjectId serverId, ObjectId folderId, String account, String password, ACLXcpHelper aclXcpHelper)
	throws GenericXcp {
		
		Hashtable h = new Hashtable();
		h.put("function.name", "getProjectAclInfo");
		h.put("server.id", serverId);
		h.put("account", account);
		h.put("password", password);
		if (folderId != null)
			h.put("folder.id", folderId);
		return  (ProjectAclInfo)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	
	}
	
    /**
     * acl is required, while projectAccountPasswords and folderId are optional. The method returns
     * nothing and ignores whatever sendServerRequest returns, so the caller learns of failure only
     * through a thrown exception.
     */
    public static void setProjectACL(ObjectId serverId, ObjectId folderId, ProjectACL acl, String account, String password, ACLXcpHelper aclXcpHelper,
    	Vector projectAccountPasswords)
    throws GenericXcp {

    	Hashtable h = new Hashtable();    	
    	h.put("function.name", "setProjectACL");
    	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);
    	if (projectAccountPasswords != null)
       		h.put("project.account.passwords", projectAccountPasswords);
    	if (folderId != null)
    		h.put("folder.id", folderId);
    	h.put("acl", acl);
    
    	RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
   	}

	/**
	 * Counterpart of getProjectAclInfo that sends a ProjectAclInfo instead of fetching one.
	 * projectAclInfo is put unconditionally, so it must be non-null.
	 */
	public static void setProjectAclInfo(ObjectId serverId, ObjectId folderId, ProjectAclInfo projectAclInfo, String account, String password, ACLXcpHelper aclXcpHelper)
	throws GenericXcp {
		
		Hashtable h = new Hashtable();
		h.put("function.name", "setProjectAclInfo");
		h.put("server.id", serverId);
		h.put("account", account);
		h.put("password", password);
		if (folderId != null)
			h.put("folder.id", folderId);
		h.put("project.acl.info", projectAclInfo);
		
		RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}
	
	/**
	 * Fetches a ResourceReader for resourceId, which is required. partName selects a named part;
	 * when it is null, "part.name" is omitted.
	 */
	public static ResourceReader getResourceReader(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String partName, String account, String password, ACLXcpHelper aclXcpHelper)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "GetResourceReader");
		h.put("server.id", serverId);
		h.put("account", account);
		h.put("password", password);
		if (folderId != null)
			h.put("folder.id", folderId);
		h.put("resource.id", resourceId);
		if (partName != null)
			h.put("part.name", partName);
		
	    return  (ResourceReader)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	
	}

	/**
	 * The source and destination each carry their own account and password under "src." and "dst."
	 * keys, so the copy can run under two different identities. srcResourceId and dstResourceInfo
	 * are required, and each folder id is optional. The overwrite flag is boxed as a Boolean.
	 */
	public static ResourceInfo copyResource(ObjectId serverId, ObjectId srcFolderId, ObjectId srcResourceId, String srcAccount, String srcPassword, 
		ObjectId dstFolderId, ResourceInfo dstResourceInfo, String dstAccount, String dstPassword, 
		boolean overwrite, ACLXcpHelper aclXcpHelper, LogicalOperationInfo logicalOperationInfo)
		throws GenericXcp {
	
		Hashtable h = new Hashtable();
		h.put("function.name", "copyResource");
		h.put("server.id", serverId);
		h.put("dst.account", dstAccount);
		h.put("dst.password", dstPassword);
		h.put("src.account", srcAccount);
		h.put("src.password", srcPassword);
		if (srcFolderId != null)
			h.put("src.folder.id", srcFolderId);
		h.put("src.resource.id", srcResourceId);
		h.put("src.account", srcAccount);
		h.put("src.password", srcPassword);
		if (dstFolderId != null)
			h.put("dst.folder.id", dstFolderId);
		h.put("dst.resource.info", dstResourceInfo);
		h.put("dst.account", dstAccount);
		h.put("dst.password", dstPassword);
		h.put("overwrite", new Boolean(overwrite));
		if (logicalOperationInfo != null)
			h.put("logical.operation.info", logicalOperationInfo.toXML());
		    
		return  (ResourceInfo)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	
	}

	/**
	 * Builds the same source and destination keys as copyResource but sends no destination
	 * ResourceInfo. The reply is cast to the ResourceInfo returned by the service.
	 */
	public static ResourceInfo moveResource(ObjectId serverId, ObjectId srcFolderId, ObjectId srcResourceId, String srcAccount, String srcPassword, 
		ObjectId dstFolderId, String dstAccount, String dstPassword, 
		boolean overwrite, ACLXcpHelper aclXcpHelper, LogicalOperationInfo logicalOperationInfo)
		throws GenericXcp {
	
		Hashtable h = new Hashtable();
		h.put("function.name", "moveResource");
		h.put("server.id", serverId);
		h.put("dst.account", dstAccount);
		h.put("dst.password", dstPassword);
		h.put("src.account", srcAccount);
		h.put("src.password", srcPassword);
		if (srcFolderId != null)
			h.put("src.folder.id", srcFolderId);
		h.put("src.resource.id", srcResourceId);
		h.put("src.account", srcAccount);
		h.put("src.password", srcPassword);
		if (dstFolderId != null)
			h.put("dst.folder.id", dstFolderId);
		h.put("dst.account", dstAccount);
		h.put("dst.password", dstPassword);
		h.put("overwrite", new Boolean(overwrite));
		if (logicalOperationInfo != null)
			h.put("logical.operation.info", logicalOperationInfo.toXML());
		    
		return  (ResourceInfo)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	
	}
	
    /**
     * resourceId is required, and folderId and logicalOperationInfo are optional. The reply is
     * discarded, so success means only that no exception was thrown.
     */
    public static void deleteResourceFromFolder(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password, 
    	ACLXcpHelper aclXcpHelper, LogicalOperationInfo logicalOperationInfo)
    throws GenericXcp {

    	Hashtable h = new Hashtable();
    	h.put("function.name", "deleteResourceFromFolder");
    	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);
    	if (folderId != null)
    		h.put("folder.id", folderId);
    	h.put("resource.id", resourceId);
    	if (logicalOperationInfo != null)
    		h.put("logical.operation.info", logicalOperationInfo.toXML());
    	RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}

	/**
	 * resourceId, account and password are put unconditionally and must be non-null. The reply is
	 * cast to a ResourceInfo.
	 */
	public static ResourceInfo getResourceInfo(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password, ACLXcpHelper aclXcpHelper)
	throws GenericXcp { 

		Hashtable h = new Hashtable();
		h.put("function.name", "getResourceInfo");
		h.put("server.id", serverId);
		h.put("account", account);
		h.put("password", password);
		h.put("resource.id", resourceId);
		
	    return  (ResourceInfo)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	  	
	}

	/**
	 * lockDuration is boxed as a Long. lockInfo and lockType are put without checks, so both must
	 * be non-null. The LockToken returned here is what releaseResourceLock and
	 * transferResourceLock later take.
	 */
	public static LockToken getResourceLock(ObjectId serverId, ObjectId folderId, ObjectId resourceId, long lockDuration, LockInfo lockInfo, String account, String password, String lockType, ACLXcpHelper aclXcpHelper)
	throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "GetResourceLock");
		h.put("server.id", serverId);
		h.put("resource.id", resourceId);
		h.put("lock.duration", new Long(lockDuration));
		h.put("lock.info", lockInfo);
		h.put("account", account);
		h.put("password", password);
		h.put("lock.type", lockType);
		
	    return  (LockToken)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}
	
	/**
	 * Unlike most methods here, folderId is put unconditionally, so it must be non-null for this
	 * call. The reply is a LockToken for the newly created resource.
	 */
	public static LockToken createResourceAndGetLock(ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, LockInfo lockInfo, String account, String password, ACLXcpHelper aclXcpHelper)
	throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "CreateResourceAndGetLock");
		h.put("server.id", serverId);
		h.put("folder.id", folderId);
		h.put("resource.info", resourceInfo);
		h.put("lock.info", lockInfo);
		h.put("account", account);
		h.put("password", password);
		
	    return  (LockToken)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}
	
	/**
	 * Uses the short sendServerRequest overload with no account, password or ACLXcpHelper. The
	 * LockToken alone identifies which lock to release.
	 */
	public static void releaseResourceLock(ObjectId serverId, LockToken lockToken)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "ReleaseResourceLock");
		h.put("server.id", serverId);
		h.put("lock.token", lockToken);
		
	    RequestHandler.sendServerRequest(serverId, "Resource", h);
	}

	/**
	 * Sends a replacement ResourceInfo for resourceId. Both are required, and folderId is
	 * optional.
	 */
	public static void setResourceInfo(ObjectId serverId, ObjectId folderId, ObjectId resourceId, ResourceInfo resourceInfo, String account, String password, ACLXcpHelper aclXcpHelper) 
		throws GenericXcp {

	 	Hashtable h = new Hashtable();
		h.put("function.name", "setResourceInfo");
		h.put("server.id", serverId);
		h.put("account", account);
		h.put("password", password);
		if (folderId != null)
			h.put("folder.id", folderId);
		h.put("resource.id", resourceId);
		h.put("resource.info", resourceInfo);
		
	    RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
    }

	/**
	 * Returns the reply Vector as sent by the service. resourceId is required and folderId is
	 * optional.
	 */
	public static Vector getResourceInfoPathToResource(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password, ACLXcpHelper aclXcpHelper) 
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "getResourceInfoPathToResource");
		h.put("server.id", serverId);
		h.put("account", account);
		h.put("password", password);
		if (folderId != null)
			h.put("folder.id", folderId);
		h.put("resource.id", resourceId);
			    
		return  (Vector)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	
	}
	
	/**
	 * The array reference is put as is, with offset and len boxed as Integers. No slicing or
	 * bounds check happens here. For example, a 100-byte array with offset 10 and len 5 puts the
	 * whole 100-byte array plus the numbers 10 and 5.
	 */
	public static void writeResourceBytes(ObjectId serverId, ObjectId tokenId, byte []bytes, int offset, int len)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "writeResourceBytes");
		h.put("server.id", serverId);
		h.put("token.id", tokenId);
		h.put("bytes", bytes);
		h.put("offset", new Integer(offset));
		h.put("len", new Integer(len));
		
		RequestHandler.sendServerRequest(serverId, "Resource", h);		
	}

	/**
	 * Sends the token id and the requested len, and casts the reply to a byte array.
	 */
	public static byte [] readResourceBytes(ObjectId serverId, ObjectId tokenId, int len)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "readResourceBytes");
		h.put("server.id", serverId);
		h.put("token.id", tokenId);
		h.put("len", new Integer(len));

	    return  (byte [])RequestHandler.sendServerRequest(serverId, "Resource", h);
	}

	/**
	 * Same function name as the overload above but without a "len" entry.
	 */
	public static byte [] readResourceBytes(ObjectId serverId, ObjectId tokenId)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "readResourceBytes");
		h.put("server.id", serverId);
		h.put("token.id", tokenId);
		
	    return  (byte [])RequestHandler.sendServerRequest(serverId, "Resource", h);
	}

	/**
	 * Token-based like the byte read and write calls: only the server and token ids are sent, with
	 * no credentials.
	 */
	public static void releaseResourceToken(ObjectId serverId, ObjectId tokenId)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "releaseResourceToken");
		h.put("server.id", serverId);
		h.put("token.id", tokenId);

	    RequestHandler.sendServerRequest(serverId, "Resource", h);
	}

	/**
	 * The reply is cast to Long and then unboxed with longValue(). A null reply therefore throws
	 * NullPointerException here rather than returning a length.
	 */
	public static long getResourceLength(ObjectId serverId, ObjectId tokenId)
	throws GenericXcp { 

		Hashtable h = new Hashtable();
		h.put("function.name", "getResourceLength");
		h.put("server.id", serverId);
		h.put("token.id", tokenId);

		Long longObject = (Long)RequestHandler.sendServerRequest(serverId, "Resource", h);
		return longObject.longValue();
	}

	/**
	 * newClientId and lockToken are both put unconditionally, so neither may be null. No
	 * credentials are sent.
	 */
	public static void transferResourceLock(ObjectId serverId, LockToken lockToken, ObjectId newClientId)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "TransferResourceLock");
		h.put("server.id", serverId);
		h.put("new.client.id", newClientId);
		h.put("lock.token", lockToken);
		
	    RequestHandler.sendServerRequest(serverId, "Resource", h);
	}

	/**
	 * The table holds only the function name and server id. The reply is cast to a Vector of
	 * whatever the service queued.
	 */
	public static Vector pollForMessages(ObjectId serverId)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "PollForMessages");
		h.put("server.id", serverId);

	    return (Vector)RequestHandler.sendServerRequest(serverId, "Resource", h);
	}

	/**
	 * Opens a write session and returns the WriteToken that writePart and doneWritingResource
	 * take. isPlaceHolderCmap is sent under "contains.empty.cmap", not under its own name. Both
	 * flags are boxed as Booleans.
	 */
	public static WriteToken beginWritingResource(ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, 
			boolean isPlaceHolderCmap, boolean savePrincipalPart, String account, String password, ACLXcpHelper aclXcpHelper)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "BeginWritingResource");
		h.put("server.id", serverId);
		if (folderId != null)
			h.put("folder.id", folderId);
		h.put("resource.info", resourceInfo);
		h.put("contains.empty.cmap", new Boolean(isPlaceHolderCmap));
		h.put("save.principal.part", new Boolean(savePrincipalPart));
		h.put("account", account);
		h.put("password", password);
		
	    return (WriteToken)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}

	/**
	 * Same as beginWritingResource but with the "beginReplacingResource" name and an extra
	 * "preserved.id" entry. That entry is put unconditionally, so preservedId must be non-null.
	 */
	public static WriteToken beginReplacingResource(ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, 
			boolean isPlaceHolderCmap, boolean savePrincipalPart, ObjectId preservedId, String account, String password,
			ACLXcpHelper aclXcpHelper)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "beginReplacingResource");
		h.put("server.id", serverId);
		if (folderId != null)
			h.put("folder.id", folderId);
		h.put("save.principal.part", new Boolean(savePrincipalPart));
		h.put("preserved.id", preservedId);
		h.put("resource.info", resourceInfo);
		h.put("contains.empty.cmap", new Boolean(isPlaceHolderCmap));
		h.put("account", account);
		h.put("password", password);
		    
	    return (WriteToken)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}
	
	/**
	 * All five values are put unconditionally, so none may be null. data must be Serializable, and
	 * the MIME type goes under the key "mime.typeStr".
	 */
	public static void writePart(ObjectId serverId, WriteToken writeToken, String partName, String mimeTypeStr, Serializable data)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "writePart");
		h.put("server.id", serverId);
		h.put("write.token", writeToken);
		h.put("part.name", partName);
		h.put("mime.typeStr", mimeTypeStr);
		h.put("data", data);

	    RequestHandler.sendServerRequest(serverId, "Resource", h);
	}

	/**
	 * Commits the changes to the repository.
	 * 
	 * @param partsToDelete - a <code>Hashtable</code> of type 
	 * 		<code>Hashtable<String, Boolean></code>.  The keys
	 * 		are named parts to delete flagged to true.
	 *
	 * @param logicalOperationInfo - optional user-friendly description
	 * 		of the operation just performed; sent as XML with the
	 * 		commit when supplied.
	 */
	public static ResourceInfo doneWritingResource(ObjectId serverId, WriteToken writeToken, Hashtable partsToDelete,
			LogicalOperationInfo logicalOperationInfo)
		throws GenericXcp {

		// partsToDelete is put unconditionally, so pass an empty Hashtable rather than null when
		// nothing is to be deleted. For example, a table holding "partA" mapped to true marks that
		// one part for deletion.
		Hashtable h = new Hashtable();
		h.put("function.name", "doneWritingResource");
		h.put("server.id", serverId);
		h.put("write.token", writeToken);
		h.put("parts.to.delete", partsToDelete);
		if ( logicalOperationInfo != null )
			h.put("logical.operation.info", logicalOperationInfo.toXML());
		
	    return (ResourceInfo) RequestHandler.sendServerRequest(serverId, "Resource", h);
	}	

	/**
	 * Commits the changes to the repository in a replacing mode.
	 * 
	 * @param partsToDelete - a <code>Hashtable</code> of type 
	 * 		<code>Hashtable<String, Boolean></code>.  The keys
	 * 		are named parts to delete flagged to true.
	 *
	 * @param logicalOperationInfo - optional user-friendly description
	 * 		of the operation just performed; sent as XML with the
	 * 		commit when supplied.
	 */
	public static ResourceInfo doneReplacingResource(ObjectId serverId, WriteToken writeToken, Hashtable partsToDelete,
			LogicalOperationInfo logicalOperationInfo)
		throws GenericXcp {

		// Same table as doneWritingResource apart from the function name. The reply is cast to the
		// resulting ResourceInfo.
		Hashtable h = new Hashtable();
		h.put("function.name", "doneReplacingResource");
		h.put("server.id", serverId);
		h.put("write.token", writeToken);
		h.put("parts.to.delete", partsToDelete);
		if ( logicalOperationInfo != null )
			h.put("logical.operation.info", logicalOperationInfo.toXML());
		
	    return (ResourceInfo) RequestHandler.sendServerRequest(serverId, "Resource", h);
	}	

	/**
	 * Needs no credentials, only the server and resource ids. The reply is cast to a Hashtable.
	 */
	public static Hashtable getResourceParts(ObjectId serverId, ObjectId resourceId)
		throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "getResourceParts");
		h.put("server.id", serverId);
		h.put("resource.id", resourceId);

	    return (Hashtable) RequestHandler.sendServerRequest(serverId, "Resource", h);
	}	

	/**
	 * folderId is optional. The reply is cast to a ProjectAclInfo.
	 */
	public static ProjectAclInfo getDefaultProjectAclInfo(ObjectId serverId, ObjectId folderId, String account, String password, ACLXcpHelper aclXcpHelper)
	throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "getDefaultProjectAclInfo");
		h.put("server.id", serverId);
		if ( folderId != null )
			h.put("folder.id", folderId);
		h.put("account", account);
		h.put("password", password);
		
	    return (ProjectAclInfo) RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}

	/**
	 * folderId and projectAclInfo are both optional and omitted when null. The reply is cast to
	 * EffectivePermissions.
	 */
	public static EffectivePermissions getEffectivePermissions(ObjectId serverId, ObjectId folderId, ProjectAclInfo projectAclInfo, String account, String password, ACLXcpHelper aclXcpHelper) 
	throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "getEffectivePermissions");
		h.put("server.id", serverId);
		if ( folderId != null )
			h.put("folder.id", folderId);
		if ( projectAclInfo != null )
			h.put("project.acl.info", projectAclInfo);
    
		h.put("account", account);
		h.put("password", password);

		return (EffectivePermissions)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}

	/**
	 * Builds the same table as getEffectivePermissions under the function name
	 * "getEffectivePermissionsForNewFolder".
	 */
	public static EffectivePermissions getEffectivePermissionsForNewFolder(ObjectId serverId, ObjectId folderId, ProjectAclInfo projectAclInfo, String account, String password, ACLXcpHelper aclXcpHelper) 
	throws GenericXcp {

		Hashtable h = new Hashtable();
		h.put("function.name", "getEffectivePermissionsForNewFolder");
		h.put("server.id", serverId);
		if ( folderId != null )
			h.put("folder.id", folderId);
		if ( projectAclInfo != null )
			h.put("project.acl.info", projectAclInfo);
    
		h.put("account", account);
		h.put("password", password);

		return (EffectivePermissions)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
	}
	
	/**
	 * userFriendlyName is put unconditionally, so it must be non-null. The reply is cast to a
	 * java.security.Principal.
	 */
	public static Principal getPrincipal(ObjectId serverId, String userFriendlyName, String account, String password, ACLXcpHelper aclXcpHelper) 
    throws GenericXcp {

        Hashtable h = new Hashtable(5);
        h.put("function.name", "getPrincipal");
    	h.put("server.id", serverId);
       	h.put("account", account);
       	h.put("password", password);
    	h.put("user.friendly.name", userFriendlyName);

        return  (Principal)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	  	
    }

	/**
	 * The three lookup flags are boxed as Booleans under camel-case keys, unlike the dotted keys
	 * used elsewhere. The reply is cast to a Principal.
	 */
	public static Principal authenticateUser(ObjectId serverId, String account, String password, ACLXcpHelper aclXcpHelper, boolean checkCachedAccounts, boolean checkOnlyMatchingAccounts, boolean includeAllAttributes) 
    throws GenericXcp {

        Hashtable h = new Hashtable(5);
        h.put("function.name", "authenticateUser");
    	h.put("server.id", serverId);
       	h.put("account", account);
       	h.put("password", password);
       	h.put("checkCachedAccounts", new Boolean(checkCachedAccounts));
       	h.put("checkOnlyMatchingAccounts", new Boolean(checkOnlyMatchingAccounts));
       	h.put("includeAllAttributes", new Boolean(includeAllAttributes));

	    return  (Principal)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	  	
	}
	
	public static Enumeration getPrincipals(ObjectId serverId, SearchFilter searchFilter, String account, String password, ACLXcpHelper aclXcpHelper) 
		throws GenericXcp { 

        Hashtable h = new Hashtable(5);
        h.put("function.name", "getPrincipals");
     	h.put("server.id", serverId);
        h.put("search.filter", searchFilter);
    	h.put("account", account);
    	h.put("password", password);

    	// The reply must be a non-null Vector. A null reply makes v.elements() throw
    	// NullPointerException.
    	Vector v = (Vector) RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
        // The Enumeration walks the returned Vector itself, so it reflects that Vector's contents
        // rather than a copy.
        return v.elements();
    }
    
	/**
	 * Needs only the server and the account credentials. The reply is cast to a SearchFilterInfo.
	 */
	public static SearchFilterInfo getSearchFilterInfo(ObjectId serverId, String account, String password, ACLXcpHelper aclXcpHelper) 
        throws GenericXcp { 

        Hashtable h = new Hashtable(4);
        h.put("function.name", "getSearchFilterInfo");
     	h.put("server.id", serverId);
    	h.put("account", account);
    	h.put("password", password);

    	return (SearchFilterInfo)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);
    }
    
	/**
	 * The new user's password goes under "userPassword", not "password", and no account or
	 * server.id entry is put. All five profile values must be non-null.
	 */
	public static Principal createDirectoryUser(ObjectId serverId, String password, String firstName, String lastName, String emailAddress, String organization, ACLXcpHelper aclXcpHelper) 
    throws GenericXcp {
	
        Hashtable h = new Hashtable(6);
        h.put("function.name", "createUser");
       	h.put("userPassword", password);
       	h.put("firstName", firstName);
       	h.put("lastName", lastName);
       	h.put("email", emailAddress);
       	h.put("organization", organization);
	
       	return  (Principal)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	  	
	}

	/**
	 * account and password go under the usual keys. The four profile fields go under the same keys
	 * that createDirectoryUser uses.
	 */
	public static Principal modifyDirectoryUser(ObjectId serverId, String firstName, String lastName, String emailAddress, String organization, String account, String password, ACLXcpHelper aclXcpHelper) 
    throws GenericXcp {
	
        Hashtable h = new Hashtable(7);
	    h.put("function.name", "modifyUser");
    	h.put("account", account);
    	h.put("password", password);
	    h.put("firstName", firstName);
	    h.put("lastName", lastName);
	    h.put("email", emailAddress);
	    h.put("organization", organization);
	    
	    return  (Principal)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	  	
	}

	/**
	 * The isNew flag is boxed as a Boolean. The reply is ignored.
	 */
	public static void confirmDirectoryUserEmail(ObjectId serverId, String account, String password, boolean isNew, ACLXcpHelper aclXcpHelper) 
    throws GenericXcp {
		
		Hashtable h = new Hashtable(7);
		h.put("function.name", "confirmUserEmail");
		h.put("account", account);
		h.put("password", password);
		h.put("isNew", new Boolean(isNew));
    
		RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	  	
	}

	/**
	 * oldPassword is put under "password", the key other calls use for the current credential, and
	 * newPassword goes under its own key.
	 */
	public static void changeDirectoryUserPassword(ObjectId serverId, String account, String oldPassword, String newPassword, ACLXcpHelper aclXcpHelper) 
    throws GenericXcp {
    	
    	Hashtable h = new Hashtable(4);
       	h.put("function.name", "changeUserPassword");
        h.put("account", account);
        h.put("password", oldPassword);
        h.put("newPassword", newPassword);
                
        RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	  	
    }
	
	/**
	 * Builds only function name, account and password, and casts the reply to a String.
	 */
	public static String getForgotPasswordUrl(ObjectId serverId, String account, String password, ACLXcpHelper aclXcpHelper) 
    throws GenericXcp {
		
        Hashtable h = new Hashtable(7);
	    h.put("function.name", "getForgotPasswordUrl");
    	h.put("account", account);
    	h.put("password", password);
	    
	    return  (String)RequestHandler.sendServerRequest(serverId, "Resource", h, aclXcpHelper);    	  	
	}

}

/*
 * Answers resource requests that arrive as a parameter table. requestToService unwraps the
 * ServiceRequest and handle dispatches on function.name. Each branch checks the requester's
 * accounts against a folder through NewCmapACLManager, then hands the work to PrivServer,
 * ResourceHelper, WriteManager, ProjectManager, the lock manager or Authentication. Each outcome
 * goes back to the caller as a Serializable: a ServiceResponse on success, or the ResioXcp object
 * itself on failure. Writes use a token sequence (begin, writePart, done) and reads use a reader
 * token followed by byte reads and a release. The only instance state is the PrivServer fixed at
 * construction, and one static date formatter is shared by log under its own lock.
 */
package nlk.resio;

import java.io.Serializable;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;
import edu.cyverix.utils.SharedInfo;

import nlk.acl.NewCmapACLManager;
import nlk.acl.PermissionImpl;
import nlk.acl.directory.SearchFilter;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.synCollab.service.CollaborationService;

/**
 * The "Resource" service of a server: answers the requests of ResourceServiceComm (a table whose
 * "function.name" names the operation) on the folders and resources of the server's PrivServer,
 * after checking the requester's accounts against the folders' access lists. The answer is a
 * ServiceResponse carrying the result, or the exception that stopped the request.
 */
public class ResourceService extends Service
{
    /**
     * The name getServiceName reports for this service.
     */
    public static final String SERVICE_NAME = "Resource";
    /** The type the server is advertised with: the resource service is what makes it a CmapServer. */
    public static final String SERVICE_TYPE = "cmapV3";

    /** The folder that stands for resources outside the server (URLs). */
    public static final ObjectId EXTERNAL_FOLDER_ID = new ObjectId("external-resources-folder");

    /**
     * Uses the process-wide PrivServer from PrivServer.getPrivServer(); if that is null,
     * initService reports failure.
     */
    public ResourceService()
    {
        this(PrivServer.getPrivServer());
    }

    /**
     * Binds this instance to one PrivServer, which every branch of handle reads and writes for the
     * life of the service.
     */
    public ResourceService(PrivServer privServer)
    {
        _privServer = privServer;
    }

    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    public String getServiceType()
    {
        return SERVICE_TYPE;
    }

    /**
     * No attributes are advertised; a new empty table is built on each call.
     */
    public Hashtable getAttributes()
    {
        return new Hashtable();
    }

    /**
     * Initialisation does nothing beyond testing that a PrivServer was supplied.
     */
    public boolean initService()
    {
        return _privServer != null;
    }

    /**
     * Nothing to restart, since the only state is the PrivServer reference.
     */
    public void restartService()
    {
    }

    /**
     * The service never agrees to be stopped.
     */
    public boolean okToStopService()
    {
        return false;
    }

    /** The resource service speaks request/answer only. */
    public void handleRequest(CommHelper commHelper, boolean isLocalRequest)
    {
        // Connection-style requests get no answer: the connection is closed at once, and all work
        // goes through requestToService.
        commHelper.closeConnection();
    }

    /**
     * Checks the envelope, runs handle, and turns both success and failure into a Serializable
     * answer, so a failing request never throws out of this method.
     */
    public Serializable requestToService(Serializable request, boolean isLocalRequest)
    {
        // A request of the wrong type is answered with a GENERAL_ERROR exception object rather
        // than thrown, and so is a ServiceRequest whose parameter is not a Hashtable.
        if (!(request instanceof ServiceRequest))
            return new ResioXcp(ResioXcp.GENERAL_ERROR, "Resource service: unexpected request " + request);
        ServiceRequest serviceRequest = (ServiceRequest) request;
        Object param = serviceRequest.getServiceParam();
        if (!(param instanceof Hashtable))
            return new ResioXcp(ResioXcp.GENERAL_ERROR, "Resource service: request without parameters");
        Hashtable serviceParam = (Hashtable) param;
        try
        {
            Object result = handle(serviceRequest, serviceParam);
            // A result that is not Serializable, or a null from a void operation, is sent as a
            // ServiceResponse with a null value. No principal is attached here.
            return new ServiceResponse(result instanceof Serializable ? result : null, null);
        }
        catch (ResioXcp xcp)
        {
            // A ResioXcp is returned as the answer unchanged, so the client gets its code and
            // message.
            return xcp;
        }
        catch (Throwable t)
        {
            // Any other failure is printed to stderr and then wrapped in a ResioXcp so the caller
            // still gets an answer. This includes a ClassCastException from a parameter of the
            // wrong type.
            t.printStackTrace();
            return new ResioXcp(t);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private Object handle(ServiceRequest request, Hashtable p) throws Exception
    {
        // Dispatch tests the names in order with exact, case-sensitive comparison. A name matching
        // no branch reaches the FUNCTION_NOT_IMPLEMENTED throw at the end.
        String fn = (String) p.get("function.name");
        if (fn == null)
            throw new ResioXcp(ResioXcp.GENERAL_ERROR, "Resource service: no function.name");
        // Accounts are gathered once, before dispatch, from the request plus the table's
        // account/password pair. Branches that take extra credentials put them ahead of these with
        // addToAccountsPasswordsList.
        Vector accounts = accountsOf(request, p);
        // Each call is logged with its function name and the requester that SharedInfo reports.
        log(fn, SharedInfo.getRequester());
        // ResourceServiceComm sends the logical operation in its XML form; the listeners take the object
        Object loi = p.get("logical.operation.info");
        // The table is changed in place, so any later reader of logical.operation.info in p sees
        // the parsed object. A value that is already an object is left as it is.
        if (loi instanceof String)
            p.put("logical.operation.info", new nlk.base.LogicalOperationInfo((String) loi));

        // The root id is returned without a permission check.
        if (fn.equals("getRootFolderId"))
            return _privServer.getRootFolderId();
        if (fn.equals("getRootResourceInfo"))
        {
            check(accounts, PermissionImpl.READ_PERMISSION, _privServer.getRootFolderId());
            return _privServer.getRootResourceInfo();
        }
        if (fn.equals("getRootFolderTOC"))
        {
            check(accounts, PermissionImpl.READ_PERMISSION, _privServer.getRootFolderId());
            return _privServer.getRootFolderTOC();
        }
        if (fn.equals("getFolderTOC"))
        {
            ObjectId folderId = id(p, "folder.id");
            check(accounts, PermissionImpl.READ_PERMISSION, folderId);
            return _privServer.getFolderTOC(folderId);
        }
        if (fn.equals("getResourceInfo"))
        {
            ObjectId rid = id(p, "resource.id");
            // Permission on a resource is checked on its container. For the root folder itself,
            // containerOf returns the root.
            check(accounts, PermissionImpl.READ_PERMISSION, containerOf(rid));
            return _privServer.getResourceInfo(rid);
        }
        if (fn.equals("getResourceInfoPathToResource"))
        {
            ObjectId rid = id(p, "resource.id");
            check(accounts, PermissionImpl.READ_PERMISSION, containerOf(rid));
            // The check uses the resource's actual parent. folder.id is passed on as sent and may
            // be null.
            return _privServer.getResourceInfoPathToResource((ObjectId) p.get("folder.id"), rid);
        }
        if (fn.equals("setResourceInfo"))
        {
            ObjectId folderId = id(p, "folder.id");
            ObjectId rid = id(p, "resource.id");
            check(accounts, PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, folderId);
            // The stored info is read before the change and handed to ResourceHelper together with
            // the new info and the client id.
            ResourceInfo old = _privServer.getResourceInfo(folderId, rid);
            ResourceHelper.setResourceInfo(folderId, rid, old, (ResourceInfo) p.get("resource.info"), p,
                                           request.getClientId());
            return null;
        }
        if (fn.equals("createFolder"))
            return createFolder(request, p);
        if (fn.equals("deleteResourceFromFolder"))
        {
            ObjectId folderId = id(p, "folder.id");
            ObjectId rid = id(p, "resource.id");
            // The resource is looked up first because the permission needed depends on its kind.
            // Deleting a folder needs MODIFY_DELETE_FOLDER on that folder itself; deleting any
            // other resource needs ADD_MODIFY_DELETE_RESOURCES on the folder holding it.
            ResourceInfo ri = _privServer.getResourceInfo(folderId, rid);
            boolean isFolder = ri.isProject();
            if (isFolder)
                check(accounts, PermissionImpl.MODIFY_DELETE_FOLDER_PERMISSION, rid);
            else
                check(accounts, PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, folderId);
            ResourceHelper.deleteResource(folderId, rid, isFolder, p, request.getClientId(), false);
            return null;
        }
        if (fn.equals("copyResource"))
        {
            ObjectId srcRid = id(p, "src.resource.id");
            ObjectId dstFolderId = id(p, "dst.folder.id");
            // A copy needs read permission on the source's container and change permission on the
            // destination folder. Each side may bring its own account/password, tried ahead of the
            // request's accounts; with src.account null, only the general accounts are tried for
            // the source.
            check(addToAccountsPasswordsList((String) p.get("src.account"), (String) p.get("src.password"), accounts),
                  PermissionImpl.READ_PERMISSION, containerOf(srcRid));
            check(addToAccountsPasswordsList((String) p.get("dst.account"), (String) p.get("dst.password"), accounts),
                  PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, dstFolderId);
            // Only the name is taken from dst.resource.info; without it a null name is passed on.
            ResourceInfo dstRI = (ResourceInfo) p.get("dst.resource.info");
            return ResourceHelper.copyResource(srcRid, dstFolderId, dstRI != null ? dstRI.getResourceName() : null,
                                               bool(p, "overwrite"), request.getClientId());
        }
        if (fn.equals("moveResource"))
        {
            ObjectId srcRid = id(p, "src.resource.id");
            ObjectId dstFolderId = id(p, "dst.folder.id");
            // A move, unlike a copy, needs change permission on the source folder as well, since
            // the resource leaves it. It is also refused while another client holds the resource's
            // edit lock.
            check(addToAccountsPasswordsList((String) p.get("src.account"), (String) p.get("src.password"), accounts),
                  PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, containerOf(srcRid));
            check(addToAccountsPasswordsList((String) p.get("dst.account"), (String) p.get("dst.password"), accounts),
                  PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, dstFolderId);
            checkNotLockedByOther(request, srcRid);
            return ResourceHelper.moveResource(srcRid, dstFolderId, bool(p, "overwrite"), request.getClientId());
        }
        if (fn.equals("getProjectAclInfo"))
            return getProjectAclInfo(request, p);
        if (fn.equals("setProjectAclInfo"))
        {
            setProjectAclInfo(request, p);
            return null;
        }
        if (fn.equals("getDefaultProjectAclInfo"))
        {
            ObjectId folderId = id(p, "folder.id");
            check(accounts, PermissionImpl.READ_PERMISSION, folderId);
            return _privServer.getDefaultProjectAclInfo(folderId);
        }
        if (fn.equals("getProjectACL"))
        {
            ObjectId folderId = id(p, "folder.id");
            // The Principal that passed the check is sent back together with the ACL, so the
            // client learns which of its accounts granted access.
            Principal who = check(accounts, PermissionImpl.READ_PERMISSION, folderId);
            return new ServiceResponse(_privServer.getProjectACL(folderId), who);
        }
        if (fn.equals("setProjectACL"))
        {
            ObjectId folderId = id(p, "folder.id");
            // Replacing a folder's ACL needs administrator rights, not a plain permission.
            NewCmapACLManager.checkAdministrator(accounts, folderId);
            _privServer.setProjectACL(folderId, (ProjectACL) p.get("acl"), (Vector) p.get("project.account.passwords"));
            return null;
        }
        // Both names run the same computation, and no check is made first. The result reports what
        // the given accounts may do on the folder, with an optional ProjectAclInfo passed along.
        if (fn.equals("getEffectivePermissions") || fn.equals("getEffectivePermissionsForNewFolder"))
            return ProjectManager.getEffectivePermissions(accounts, id(p, "folder.id"),
                                                          (ProjectAclInfo) p.get("project.acl.info"));
        if (fn.equals("GetResourceReader"))
        {
            // folder.id is optional here. When it is absent, the resource's parent is used both
            // for the permission check and for opening the reader.
            ObjectId folderId = (ObjectId) p.get("folder.id");
            ObjectId rid = id(p, "resource.id");
            if (folderId == null)
                folderId = containerOf(rid);
            check(accounts, PermissionImpl.READ_PERMISSION, folderId);
            return _privServer.getResourcePartReader(folderId, rid, (String) p.get("part.name"), false, p);
        }
        if (fn.equals("readResourceBytes"))
        {
            // The token comes from GetResourceReader. An Integer len selects the length-taking
            // read; any other len, or none, uses the form without a length.
            ObjectId tokenId = id(p, "token.id");
            Object len = p.get("len");
            return (len instanceof Integer) ? _privServer.readResourceBytes(tokenId, ((Integer) len).intValue())
                                            : _privServer.readResourceBytes(tokenId);
        }
        if (fn.equals("getResourceLength"))
            return Long.valueOf(_privServer.getResourceLength(id(p, "token.id")));
        if (fn.equals("releaseResourceToken"))
        {
            _privServer.releaseResourceToken(id(p, "token.id"));
            return null;
        }
        if (fn.equals("writeResourceBytes"))
        {
            // offset and len must arrive as Integers. A missing one fails with a runtime error,
            // which requestToService wraps.
            _privServer.writeResourceBytes(id(p, "token.id"), (byte[]) p.get("bytes"),
                                           ((Integer) p.get("offset")).intValue(), ((Integer) p.get("len")).intValue());
            return null;
        }
        if (fn.equals("getResourceParts"))
        {
            ObjectId rid = id(p, "resource.id");
            check(accounts, PermissionImpl.READ_PERMISSION, containerOf(rid));
            return _privServer.getResourceParts(rid);
        }
        if (fn.equals("BeginWritingResource"))
        {
            ObjectId folderId = id(p, "folder.id");
            // Beginning a write needs change permission on the target folder. The resource's id is
            // then checked for a lock held by another client.
            check(accounts, PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, folderId);
            // a resource saved again under its id is replaced by this write
            checkNotLockedByOther(request, ((ResourceInfo) p.get("resource.info")).getResourceId());
            // contains.empty.cmap defaults to false when absent.
            Boolean empty = (Boolean) p.get("contains.empty.cmap");
            return ResourceHelper.beginCreatingResourceInFolder(folderId, (ResourceInfo) p.get("resource.info"),
                                                                empty != null ? empty : Boolean.FALSE);
        }
        if (fn.equals("beginReplacingResource"))
        {
            ObjectId folderId = id(p, "folder.id");
            check(accounts, PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, folderId);
            // When an existing id is to be preserved, the folder that now holds that id must also
            // allow changes, in addition to the target folder.
            ObjectId preservedId = (ObjectId) p.get("preserved.id");
            if (preservedId != null)
                check(accounts, PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, containerOf(preservedId));
            checkNotLockedByOther(request, (ObjectId) p.get("preserved.id"));
            Boolean empty = (Boolean) p.get("contains.empty.cmap");
            return ResourceHelper.beginReplacingResourceInFolder((ResourceInfo) p.get("resource.info"),
                                                                 (ObjectId) p.get("preserved.id"),
                                                                 empty != null ? empty : Boolean.FALSE);
        }
        if (fn.equals("writePart"))
        {
            // The client sends a part as bytes or as the resource object itself (ClientWriter
            // sends a ConceptMap as it is); WriteManager serializes whatever is not bytes.
            WriteManager.writePart((WriteToken) p.get("write.token"), (String) p.get("part.name"),
                                   (String) p.get("mime.typeStr"), p.get("data"));
            return null;
        }
        if (fn.equals("doneWritingResource"))
            return doneWritingResource(request, p);
        if (fn.equals("doneReplacingResource"))
            return doneReplacingResource(request, p);
        if (fn.equals("authenticateUser"))
            return authenticateUser(p);
        if (fn.equals("getPrincipal"))
            return Authentication.getPrincipal((String) p.get("user.friendly.name"), (String) p.get("account"),
                                               (String) p.get("password"));
        if (fn.equals("getPrincipals"))
        {
            Vector v = new Vector();
            // The enumeration is copied into a Vector so the answer is Serializable and passes the
            // test in requestToService.
            java.util.Enumeration e = Authentication.getPrincipals((SearchFilter) p.get("search.filter"),
                                                                   (String) p.get("account"), (String) p.get("password"));
            while (e.hasMoreElements())
                v.add(e.nextElement());
            return v;
        }
        if (fn.equals("getSearchFilterInfo"))
            return Authentication.getSearchFilterInfo();
        if (fn.equals("PollForMessages"))
        {
            // a polling client is alive: the locks it holds go on
            _privServer.getResourceLockManager().updatePollTime(request.getClientId());
            return _privServer.pollMessages(request.getClientId());
        }
        if (fn.equals("GetResourceLock"))
            return getResourceLock(request, accounts, p);
        if (fn.equals("CreateResourceAndGetLock"))
            return createResourceAndGetLock(request, accounts, p);
        if (fn.equals("ReleaseResourceLock"))
        {
            // Releasing and transferring act on the token alone; the request's accounts are not
            // consulted.
            _privServer.getResourceLockManager().removeLock((LockToken) p.get("lock.token"));
            return null;
        }
        if (fn.equals("TransferResourceLock"))
        {
            // new.client.id may be sent as an ObjectId or as its string form, like every id read
            // through id().
            _privServer.getResourceLockManager().transferLock((LockToken) p.get("lock.token"),
                                                              id(p, "new.client.id"));
            return null;
        }
        if (fn.equals("get.server.default.home.folders.directory.id"))
            return _privServer.getHomeFoldersDirectoryFolderId();
        if (fn.equals("getForgotPasswordUrl"))
            return _privServer.getSetting(Config.FORGOT_PASSWORD_URL);
        if (fn.equals("getMetaData"))
            return getMetaData(accounts, p);
        if (fn.equals("create.cloud.folder"))
            return ResourceHelper.createCloudFolder((String) p.get("user.DN"), accounts, p);
        if (fn.equals("create.default.user.home.folder"))
        {
            // override.existing is passed on as text: its toString when present, otherwise
            // "false".
            Object override = p.get("override.existing");
            Vector result = new Vector();
            // The created home folder's info is returned inside a one-element Vector.
            result.add(ResourceHelper.createHomeFolder((String) p.get("account"), (String) p.get("password"), accounts,
                                                       (ResourceInfo) p.get("resource.info"),
                                                       (ProjectAclInfo) p.get("project.acl.info"),
                                                       (String) p.get("credential"),
                                                       override != null ? override.toString() : "false", p));
            return result;
        }
        if (fn.equals("request.passwords.via.email"))
        {
            Object info = p.get("account.manager.info.string");
            // Without account.manager.info.string, null is passed; otherwise the text is parsed
            // into an AccountManagerInfo.
            return PasswordRequestor.requestPasswordsViaEmail((ObjectId) p.get("folder.id"),
                                                              info != null ? new nlk.base.AccountManagerInfo(info.toString()) : null);
        }
        if (fn.equals("createUser"))
            return Authentication.createUser((String) p.get("account"), (String) p.get("userPassword"),
                                             (String) p.get("firstName"), (String) p.get("lastName"),
                                             (String) p.get("email"), (String) p.get("organization"));
        if (fn.equals("modifyUser"))
            return Authentication.modifyUser((String) p.get("account"), (String) p.get("password"),
                                             (String) p.get("firstName"), (String) p.get("lastName"),
                                             (String) p.get("email"), (String) p.get("organization"));
        if (fn.equals("changeUserPassword"))
        {
            Authentication.changeUserPassword((String) p.get("account"), (String) p.get("password"),
                                              (String) p.get("newPassword"));
            return null;
        }
        if (fn.equals("confirmUserEmail"))
        {
            Authentication.confirmUserEmail((String) p.get("account"), (String) p.get("password"), bool(p, "isNew"));
            return null;
        }
        if (fn.equals("refreshJWT"))
        {
            JWTManager jwt = JWTManager.getInstance();
            // With no JWTManager instance, the call is answered the same way as an unknown
            // function name.
            if (jwt == null)
                throw new ResioXcp(ResioXcp.FUNCTION_NOT_IMPLEMENTED, fn);
            return jwt.refreshJWT((String) p.get("userId"), (String) p.get("refreshToken"));
        }
        throw new ResioXcp(ResioXcp.FUNCTION_NOT_IMPLEMENTED, fn);
    }

    /**
     * For each of the resources of a folder asked for, a table of the requested descriptive keys
     * (all keys when none are asked for) and their values.
     */
    private Vector getMetaData(Vector accounts, Hashtable p) throws ResioXcp
    {
        // One read check on folder.id covers every listed resource, and each resource is looked up
        // inside that folder.
        ObjectId folderId = id(p, "folder.id");
        check(accounts, PermissionImpl.READ_PERMISSION, folderId);
        Vector rids = (Vector) p.get("resource.ids");
        Vector keys = (Vector) p.get("inclusion.keys");
        Vector result = new Vector();
        // A missing resource.ids gives an empty list, not an error.
        if (rids == null)
            return result;
        for (int i = 0; i < rids.size(); i++)
        {
            ResourceInfo ri = _privServer.getResourceInfo(folderId, (ObjectId) rids.elementAt(i));
            // updateHashtable runs before any key is read from the info.
            ri.updateHashtable();
            Hashtable h = new Hashtable();
            // Without inclusion.keys, every key of the info is copied. With it, only the listed
            // keys are copied, in list order, and entries that are not Strings are skipped.
            java.util.Enumeration ks = (keys != null) ? keys.elements() : ri.getKeys();
            while (ks.hasMoreElements())
            {
                Object k = ks.nextElement();
                if (!(k instanceof String))
                    continue;
                Object v = ri.get((String) k);
                // Null values are left out because Hashtable rejects them, so a requested key the
                // info lacks is simply absent from the table.
                if (v != null)
                    h.put(k, v);
            }
            // Tables are added in the order of resource.ids.
            result.add(h);
        }
        return result;
    }

    // ------------------------------------------------------------------ locks

    /**
     * Locks a resource for editing by the requesting client. The lock's LockInfo carries the
     * resource's current ResourceInfo. A WRITE_LOCK needs the permission to change the resources
     * of the resource's folder; an ANY_LOCK asked for by a user who may only read is given as a
     * restricted token, which holds nothing on the server (the resource can be viewed, not saved).
     * The lock duration (ms) is lock.duration; locks of a client last while it polls.
     */
    private LockToken getResourceLock(ServiceRequest request, Vector accounts, Hashtable p) throws ResioXcp
    {
        ObjectId rid = id(p, "resource.id");
        ObjectId folderId = containerOf(rid);
        String lockType = (String) p.get("lock.type");
        LockInfo lockInfo = (LockInfo) p.get("lock.info");
        // The client may send its own LockInfo. Either way, the stored info of the resource is put
        // into it.
        if (lockInfo == null)
            lockInfo = new LockInfo();
        lockInfo.setResourceInfo(_privServer.getResourceInfo(folderId, rid));
        // Every lock type other than WRITE_LOCK takes the else path.
        if (LockInfo.WRITE_LOCK.equals(lockType))
            check(accounts, PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, folderId);
        else
        {
            // Read permission comes first, and an account failing it gets no token of either kind.
            check(accounts, PermissionImpl.READ_PERMISSION, folderId);
            try
            {
                // Tests for change rights. Success falls through to a real lock, ACCESS_DENIED
                // leads to the restricted token, and any other error is rethrown.
                check(accounts, PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, folderId);
            }
            catch (ResioXcp readOnly)
            {
                if (readOnly.getCode() != ResioXcp.ACCESS_DENIED)
                    throw readOnly;
                // The restricted token has the same hash key the lock manager builds for this
                // server and resource, but it is not passed to the manager.
                LockToken restricted = new LockToken(_privServer.getServerId(), rid,
                                                     ResourceLockManager.makeHashKey(_privServer.getServerId(), rid),
                                                     lockInfo);
                restricted.setRestricted();
                return restricted;
            }
        }
        // The holder is the client id, or a new id when the request carries none. The duration
        // comes from lock.duration or the default.
        return _privServer.getResourceLockManager().getLock(_privServer.getServerId(), rid, holderOf(request),
                                                             duration(p), lockInfo);
    }

    /**
     * Locks a resource that is about to be written into a folder for the first time (its
     * ResourceInfo carries its id); the resource exists once the writing is done.
     */
    private LockToken createResourceAndGetLock(ServiceRequest request, Vector accounts, Hashtable p) throws ResioXcp
    {
        ObjectId folderId = id(p, "folder.id");
        // Creating a resource with a lock needs change permission on the target folder.
        check(accounts, PermissionImpl.ADD_MODIFY_DELETE_RESOURCES_PERMISSION, folderId);
        ResourceInfo ri = (ResourceInfo) p.get("resource.info");
        // Without resource.info there is no id to lock, so the request fails.
        if (ri == null)
            throw new ResioXcp(ResioXcp.GENERAL_ERROR, "Resource service: missing resource.info");
        LockInfo lockInfo = (LockInfo) p.get("lock.info");
        if (lockInfo == null)
            lockInfo = new LockInfo();
        lockInfo.setResourceInfo(ri);
        // The lock is keyed by the id in the sent info, before any resource with that id is
        // written.
        return _privServer.getResourceLockManager().getLock(_privServer.getServerId(), ri.getResourceId(),
                                                             holderOf(request), duration(p), lockInfo);
    }

    /**
     * A resource whose edit lock another client holds is not written over, replaced or moved
     * (PrivServer.checkNotLockedByOther), unless the collaboration service holds it for the map's
     * session and the client is part of that session: each participant saves the shared map.
     */
    private void checkNotLockedByOther(ServiceRequest request, ObjectId rid) throws ResioXcp
    {
        // The server's lock check is skipped only when the collaboration service is running and
        // holds this resource's lock for a session the requester belongs to. A null id always goes
        // to the server check.
        CollaborationService cs = (CollaborationService) _privServer.getService("CollaborationService");
        if (rid == null || cs == null || !cs.holdsLockForSessionOf(rid, holderOf(request)))
            _privServer.checkNotLockedByOther(rid, request.getClientId());
    }

    /** The client a lock is held for: the requesting client (a new id when it sent none). */
    private static ObjectId holderOf(ServiceRequest request)
    {
        // The same fallback is used for every lock this class asks for.
        ObjectId clientId = request.getClientId();
        return (clientId != null) ? clientId : new ObjectId();
    }

    private static long duration(Hashtable p)
    {
        // Any Number is accepted and converted to long milliseconds. Anything else, including
        // absence, gives DEFAULT_LOCK_DURATION, which is 60 × 60 × 1000 = 3,600,000 ms, one hour.
        Object d = p.get("lock.duration");
        return (d instanceof Number) ? ((Number) d).longValue() : DEFAULT_LOCK_DURATION;
    }

    /** How long a lock asked for without a duration lasts without its holder being heard from. */
    public static final long DEFAULT_LOCK_DURATION = 60L * 60L * 1000L;

    // ------------------------------------------------------------------ operations called directly

    public ResourceInfo createFolder(ServiceRequest request, Hashtable p) throws ResioXcp
    {
        // Gathers its own accounts so it can be called directly as well as from handle. The check
        // needs ADD_FOLDER permission on the folder that will contain the new one.
        ObjectId folderId = id(p, "folder.id");
        Vector accounts = accountsOf(request, p);
        check(accounts, PermissionImpl.ADD_FOLDER_PERMISSION, folderId);
        return ResourceHelper.createFolder((String) p.get("account"), (String) p.get("password"), folderId,
                                           (ResourceInfo) p.get("resource.info"),
                                           (ProjectAclInfo) p.get("project.acl.info"), p);
    }

    /**
     * Makes a folder for the first of the accounts that may add folders to containerId (the home
     * folders of users are made this way).
     */
    public static ResourceInfo createFolder(Vector accountsList, String userId, String password, ObjectId containerId,
                                            ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo,
                                            Hashtable serviceParam) throws ResioXcp
    {
        // The given user's pair is placed ahead of accountsList, so it comes first in the list the
        // check receives.
        NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList),
                                          PermissionImpl.ADD_FOLDER_PERMISSION, containerId);
        return ResourceHelper.createFolder(userId, password, containerId, resourceInfo, projectAclInfo, serviceParam);
    }

    public ResourceInfo doneWritingResource(ServiceRequest request, Hashtable p) throws ResioXcp
    {
        WriteToken wt = (WriteToken) p.get("write.token");
        Hashtable partsToDelete = (Hashtable) p.get("parts.to.delete");
        // A missing parts.to.delete is replaced by an empty table before being passed on.
        return ResourceHelper.doneSavingResource(wt, partsToDelete != null ? partsToDelete : new Hashtable(), p);
    }

    public ResourceInfo doneReplacingResource(ServiceRequest request, Hashtable p) throws ResioXcp
    {
        WriteToken wt = (WriteToken) p.get("write.token");
        Hashtable partsToDelete = (Hashtable) p.get("parts.to.delete");
        ResourceInfo ri = WriteManager.doneReplacingResource(wt, partsToDelete != null ? partsToDelete : new Hashtable());
        // The parent is found from the resource id after the replace completes. Listeners are then
        // notified, and only after that is the folder marked for recache.
        ObjectId folderId = ProjectManager.getParentId(ri.getResourceId());
        _privServer.notifyServiceResourceReplaced(folderId, ri.getResourceId(), p);
        ProjectManager.markFolderForRecache(folderId, "ResourceService::doneReplacingResource: ");
        return ri;
    }

    public ProjectAclInfo getProjectAclInfo(ServiceRequest request, Hashtable p) throws ResioXcp
    {
        ObjectId folderId = id(p, "folder.id");
        check(accountsOf(request, p), PermissionImpl.READ_PERMISSION, folderId);
        return _privServer.getProjectAclInfo(folderId);
    }

    public void setProjectAclInfo(ServiceRequest request, Hashtable p) throws ResioXcp
    {
        ObjectId folderId = id(p, "folder.id");
        NewCmapACLManager.checkAdministrator(accountsOf(request, p), folderId);
        // An Integer developer.client.version in the table takes precedence over the version
        // carried by the request.
        Object v = p.get("developer.client.version");
        int clientVersion = (v instanceof Integer) ? ((Integer) v).intValue() : request.getDeveloperVersion();
        ResourceHelper.setProjectAclInfo(folderId, (ProjectAclInfo) p.get("project.acl.info"), clientVersion);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A new accounts list: (account, password) first, then the accounts of accountsList. A null
     * account adds nothing.
     */
    public static Vector addToAccountsPasswordsList(String account, String password, Vector accountsList)
    {
        Vector result = new Vector();
        // Both account and password must be non-null, or no pair is added. For example, ("a", "p",
        // [[b, q]]) gives [[a, p], [b, q]], and (null, "p", [[b, q]]) gives [[b, q]].
        if (account != null && password != null)
        {
            Vector pair = new Vector(2);
            pair.add(account);
            pair.add(password);
            result.add(pair);
        }
        // A null accountsList is allowed. Its entries are added to the new Vector, and the Vector
        // passed in is not modified.
        if (accountsList != null)
            result.addAll(accountsList);
        return result;
    }

    /** Whether the folder is directly in the root folder. */
    public static boolean isChildOfRoot(ObjectId folderId)
    {
        // The lookup that does not throw lets an id with no known parent answer false.
        ObjectId parent = ProjectManager.getParentIdNoXcp(folderId);
        return parent != null && parent.equals(ProjectManager.getRootFolderId());
    }

    /** Whether the resource being written with the token exists already (it is replaced then). */
    public static boolean resourceFileExists(WriteToken writeToken)
    {
        // A token with no resource id answers false without asking ProjectManager.
        ObjectId rid = WriteManager.getResourceId(writeToken);
        return rid != null && ProjectManager.resourceFileExists(rid);
    }

    public static void log(String message, String requester)
    {
        // The shared SimpleDateFormat is not thread-safe, so each format call holds its lock.
        synchronized (_dateFormat)
        {
            // The line is the formatted time, then the requester if known, then the message.
            System.out.println(_dateFormat.format(new Date()) + " " + (requester != null ? requester + " " : "") + message);
        }
    }

    private static Vector accountsOf(ServiceRequest request, Hashtable p)
    {
        Vector list = null;
        try
        {
            // A request built without accounts may throw here, which is treated as having no list.
            list = request.getAccountsList();
        }
        catch (RuntimeException xcp)
        {
            // a request built without accounts
        }
        // accounts.list from the table is used only when the request supplied no list.
        if (list == null && p.get("accounts.list") instanceof Vector)
            list = (Vector) p.get("accounts.list");
        Object account = p.get("account");
        Object password = p.get("password");
        // The table's account/password goes first, and only when both are Strings.
        return addToAccountsPasswordsList(account instanceof String ? (String) account : null,
                                          password instanceof String ? (String) password : null, list);
    }

    /**
     * Signing in with an account. With LDAP on, the directory checks it. With standard
     * authentication (alone, or after the directory refused the account) the accounts are those
     * the folders store: the account must be valid with read permission in the folder named by
     * folder.id (the root folder if none) or a folder above it, the check OAuth2Servlet makes for
     * standard accounts. Only the account given is tried, not the others the client sends along.
     */
    private static Principal authenticateUser(Hashtable p) throws ResioXcp
    {
        String account = (String) p.get("account");
        String password = (String) p.get("password");
        // LDAP is tried first when supported. On ACCESS_DENIED the standard check is tried only if
        // standard mode is also supported; any other error ends the call.
        if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP))
        {
            try
            {
                return Authentication.authenticateUser(account, password, bool(p, "includeAllAttributes"));
            }
            catch (ResioXcp xcp)
            {
                if (xcp.getCode() != ResioXcp.ACCESS_DENIED || !Authentication.modeSupported(Authentication.AUTHENTICATION_STANDARD))
                    throw xcp;
            }
        }
        // Standard sign-in needs both an account and a password.
        if (account == null || password == null)
            throw new ResioXcp(ResioXcp.ACCESS_DENIED, "Access denied");
        // A folder.id that is present must be an ObjectId or a string; otherwise id() fails. Only
        // the given pair is checked for read permission, and the Principal the check returns is
        // the answer.
        ObjectId folderId = (p.get("folder.id") != null) ? id(p, "folder.id") : ProjectManager.getRootFolderId();
        Vector accounts = addToAccountsPasswordsList(account, password, null);
        return NewCmapACLManager.checkPermission(accounts, PermissionImpl.READ_PERMISSION, folderId);
    }

    private static Principal check(Vector accounts, String permission, ObjectId folderId) throws ResioXcp
    {
        // Returns the Principal that passed the check, or throws ResioXcp when access is refused.
        return NewCmapACLManager.checkPermission(accounts, permission, folderId);
    }

    private static ObjectId containerOf(ObjectId resourceId) throws ResioXcp
    {
        // The root has no parent, so it counts as its own container. For example, the root gives
        // the root, and a resource directly inside the root also gives the root.
        if (resourceId.equals(ProjectManager.getRootFolderId()))
            return resourceId;
        return ProjectManager.getParentId(resourceId);
    }

    private static ObjectId id(Hashtable p, String key) throws ResioXcp
    {
        // Ids may arrive as ObjectId or in string form. Anything else, including absence, is a
        // GENERAL_ERROR naming the missing key.
        Object o = p.get(key);
        if (o instanceof ObjectId)
            return (ObjectId) o;
        if (o instanceof String)
            return new ObjectId((String) o);
        throw new ResioXcp(ResioXcp.GENERAL_ERROR, "Resource service: missing " + key);
    }

    private static boolean bool(Hashtable p, String key)
    {
        Object o = p.get(key);
        // Only a Boolean true or the exact string "true" count as true. null, "TRUE" and other
        // types give false.
        return (o instanceof Boolean) ? ((Boolean) o).booleanValue() : "true".equals(o);
    }

    /**
     * Set once in the constructor and used by every instance method.
     */
    private final PrivServer _privServer;
    /**
     * Shared by all log calls across threads, which is why log synchronizes on it.
     */
    private static final SimpleDateFormat _dateFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
}

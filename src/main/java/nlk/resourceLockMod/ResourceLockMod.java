/*
 * Keeps a per-session reference count of resource locks so that repeated lock requests for the
 * same resource on the same server reuse one lock from the resource manager. Lock and
 * create-and-lock requests with no cached entry send a resource-manager event, wait for its reply
 * and, on success, cache the lock info and token under a "serverId|resourceId" key. Later requests
 * only raise the count and return the cached token, and unlocks lower it until the last one
 * releases the lock and drops the entry. Release replies from other modules and successful
 * transfer replies also update the cache. initialize must run before addEvtHandlers, because the
 * handlers and the registration use the stored Core.
 */
package nlk.resourceLockMod;

import core.base.Core;
import core.base.Module;
import core.util.EventSynchronizer;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapViewerMod;
import nlk.event.resourceLockMod.CreateAndLockResourceEvt;
import nlk.event.resourceLockMod.CreateAndLockResourceRepEvt;
import nlk.event.resourceLockMod.LockResourceEvt;
import nlk.event.resourceLockMod.LockResourceRepEvt;
import nlk.event.resourceLockMod.UnlockResourceEvt;
import nlk.event.resourceLockMod.UnlockResourceRepEvt;
import nlk.event.resourceManager.CreateResourceAndGetLockEvt;
import nlk.event.resourceManager.CreateResourceAndGetLockRepEvt;
import nlk.event.resourceManager.GetResourceLockEvt;
import nlk.event.resourceManager.GetResourceLockRepEvt;
import nlk.event.resourceManager.ReleaseResourceLockEvt;
import nlk.event.resourceManager.ReleaseResourceLockRepEvt;
import nlk.event.resourceManager.TransferResourceLockEvt;
import nlk.event.resourceManager.TransferResourceLockRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.LockInfo;
import nlk.resio.LockToken;

/**
 * This module is a convenience module.  It attempts to prevent the requesting of a
 * resource lock if the resource is already locked by this user session.
 */
public class ResourceLockMod implements Module {
    
    /**
     * @see core.base.Module#initialize(core.base.Core)
     */
    public void initialize(Core core) throws Exception {
        _core = core;
    }
    
    /**
     * @see core.base.Module#getName()
     */
    public String getName() {
        return "Resource Lock Module";
    }
    
    /**
     * This method gets the module version.
     * @return String The version
     */
    public String getVersion() {
        String version = "$Revision$";
        // Drops the 11-character "$Revision: " prefix and the trailing " $", so "$Revision: 1.4 $"
        // yields "1.4"; an unexpanded keyword is shorter than 13 characters and is returned as it
        // is.
        if (version.length() >= 13)
            version = version.substring(11, version.length() - 2);
        return version;
    }

    /**
     * @see core.base.Module#getDescription()
     */
    public String getDescription() {
        return "Handles locking of resources for multiple modules";
    }
    
    /**
     * @see core.base.Module#getAuthorAddress()
     */
    public String getAuthorAddress() {
        return "author@mail.example";
    }
    
    /**
     * @see core.base.Module#registerDSTypes()
     */
    public void registerDSTypes() throws Exception {
    }
    
    /**
     * @see core.base.Module#registerPopupTypes()
     */
    public void registerPopupTypes() throws Exception {
    }
    
    /**
     * @see core.base.Module#addMenus()
     */
    public void addMenus() throws Exception {
    }
    
    /**
     * @see core.base.Module#addEvtHandlers()
     */
    public void addEvtHandlers() throws Exception {
        // Every handler below is registered to run asynchronously on any thread. Each one waits
        // for its resource-manager reply on a non-Swing thread.
        int                         execType = Core.EXEC_ASYNC | Core.EXEC_ANY_THREAD;
        
        _core.registerForModuleEvt(this,
                                   new CreateAndLockResourceEvt(),
                                   this,
                                   "hndlCreateAndLockResourceEvt",
                                   execType);
        _core.registerForModuleEvt(this,
                                   new LockResourceEvt(),
                                   this,
                                   "hndlLockResourceEvt",
                                   execType);
        _core.registerForModuleEvt(this,
                                   new UnlockResourceEvt(),
                                   this,
                                   "hndlUnlockResourceEvt",
                                   execType);
        _core.registerForModuleEvt(this,
                                   new ReleaseResourceLockRepEvt(),
                                   this,
                                   "hndlReleaseResourceLockRepEvt",
                                   execType);
        _core.registerForModuleEvt(this,
                                   new TransferResourceLockRepEvt(),
                                   this,
                                   "hndlTransferResourceLockRepEvt",
                                   execType);
    }
    
    /**
     * @see core.base.Module#addDSInstances()
     */
    public void addDSInstances() throws Exception {
    }
    
    /**
     * @see core.base.Module#getFromCore()
     */
    public void getFromCore() throws Exception {
    }

    /**
     * @see core.base.Module#initCompleted()
     */
    public void initCompleted() {
    }
    
    /**
     * @see core.base.Module#okToTerminate()
     */
    public boolean okToTerminate() {
        return true;
    }
    
    /**
     * @see core.base.Module#preliminaryCleanup()
     */
    public void preliminaryCleanup() throws Exception {
    }
    
    /**
     * @see core.base.Module#finalCleanup()
     */
    public void finalCleanup() {
    }
    
    /**
     * Handle a create and lock resource event.
     * 
     * @param e             The event
     */
    public void hndlCreateAndLockResourceEvt(CreateAndLockResourceEvt e) {
        // The reply is built up front and sent at the end on every path, including when an
        // exception is caught.
        CreateAndLockResourceRepEvt reply = new CreateAndLockResourceRepEvt(_thisMod);
        ResourceLockInfo            rli = getResourceLockInfo(e._serverId,
                                                              e._resourceInfo.getResourceId());
        
        // No cached entry means this session does not hold the lock yet, so the resource manager
        // is asked to create the resource and lock it.
        if (rli == null) {
            CreateResourceAndGetLockEvt grle;
            
            grle = new CreateResourceAndGetLockEvt(_thisMod,
                                              e._serverId,
                                              e._folderId,
                                              e._resourceInfo,
                                              "guest",
                                              "guest",
                                              e._progressReporter
                                              );
                                              
            // The helper travels as a transient property of the outgoing event and is attached
            // only when the request supplied one.
            if (e._aclXcpHelper != null) {
                grle.putTrans("acl.xcp.helper", e._aclXcpHelper);
            }
            
            try {
                EventSynchronizer   es =
                    new EventSynchronizer(_core,
                                          this,
                                          grle,
                                          new CreateResourceAndGetLockRepEvt(), 
                                          -1, // unlimited waiting
                                          1);
                                                          
                // EXEC_SYNC makes this call wait for the reply, so getReplyEvent can be read right
                // after it returns.
                es.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                       
                CreateResourceAndGetLockRepEvt grlre= (CreateResourceAndGetLockRepEvt)es.getReplyEvent();
                
                // The exception, lock info and lock token are copied as they are, so a failed
                // request passes the manager's exception back to the caller.
                reply._exception = grlre._exception;
                reply._lockInfo = grlre._lockInfo;
                reply._lockToken = grlre._lockToken;
                
                // Only a successful lock is cached, so after a failure the next request asks the
                // manager again instead of reusing a token that does not exist.
                if (reply._exception == null) {
                    putResourceLockInfo(e._serverId,
                                        e._resourceInfo.getResourceId(),
                                        grlre._lockInfo,
                                        grlre._lockToken);
                }
            }
            catch (Exception xcp) {
                // Any failure while sending or waiting becomes a ResioXcp with NO_CODE. The reply
                // then has no lock fields and nothing is cached.
                reply._exception = new ResioXcp(ResioXcp.NO_CODE, xcp.getMessage());
            }
        }
        else {
            // When the lock is already held, the manager is not contacted and the stored info and
            // token are returned. For example, two lock requests give a count of 2, the first
            // unlock lowers it to 1, and only the second unlock releases the lock.
            rli._iNumLocks++;
            reply._lockInfo = rli._lockInfo;
            reply._lockToken = rli._lockToken;
        }
        
        e.reply(reply);
    }
    
    /**
     * Handle a lock resource event.
     * 
     * @param e             The event
     */
    public void hndlLockResourceEvt(LockResourceEvt e) {
        // Works like hndlCreateAndLockResourceEvt, but asks the manager to lock an existing
        // resource with the requested lock type.
        LockResourceRepEvt  reply = new LockResourceRepEvt(_thisMod);
        ResourceLockInfo    rli = getResourceLockInfo(e._serverId, e._resourceId);
        
        // A cache miss, which includes a null server or resource ID, sends a GetResourceLockEvt
        // and waits for its reply.
        if (rli == null) {
            GetResourceLockEvt grle;
            
            grle = new GetResourceLockEvt(_thisMod,
                                              e._serverId,
                                              e._folderId,
                                              e._resourceId,
                                              "guest",
                                              "guest",
                                              e._lockType,
                                              e._progressReporter
                                              );
                                              
            if (e._aclXcpHelper != null) {
                grle.putTrans("acl.xcp.helper", e._aclXcpHelper);
            }
            
            try {
                EventSynchronizer   es =
                    new EventSynchronizer(_core,
                                          this,
                                          grle,
                                          new GetResourceLockRepEvt(), 
                                          -1, // unlimited waiting
                                          1);
                                                          
                es.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                       
                GetResourceLockRepEvt grlre= (GetResourceLockRepEvt)es.getReplyEvent();
                
                reply._exception = grlre._exception;
                reply._lockInfo = grlre._lockInfo;
                reply._lockToken = grlre._lockToken;
                
                // The result is cached only when the reply carries no exception. The new entry
                // starts with a count of 1.
                if (reply._exception == null) {
                    putResourceLockInfo(e._serverId,
                                        e._resourceId,
                                        grlre._lockInfo,
                                        grlre._lockToken);
                }
            }
            catch (Exception xcp) {
                reply._exception = new ResioXcp(ResioXcp.NO_CODE, xcp.getMessage());
            }
        }
        else {
            // A cache hit raises the shared count and returns the token stored by the first
            // successful request.
            rli._iNumLocks++;
            reply._lockInfo = rli._lockInfo;
            reply._lockToken = rli._lockToken;
        }
        
        e.reply(reply);
    }
    
    /**
     * Handle an unlock resource event.
     * 
     * @param e             The event
     */
    public void hndlUnlockResourceEvt(UnlockResourceEvt e) {
        UnlockResourceRepEvt    reply = new UnlockResourceRepEvt(_thisMod);
        ResourceLockInfo        rli = getResourceLockInfo(e._serverId, e._resourceId);
        
        // Unlocking a resource with no cached entry replies with no exception and no further
        // effect.
        if (rli != null) {
            // A count of 1 or less means this is the last holder, so the real lock is released. A
            // higher count is only decremented.
            if (rli._iNumLocks <= 1) {
                // The token is null after a successful transfer cleared it. In that case no
                // release is sent and only the cache entry is dropped.
                if (rli._lockToken != null) {
                    ReleaseResourceLockEvt  rrle;
            
                    rrle = new ReleaseResourceLockEvt(_thisMod, rli._lockToken, null);
                    
                    try {
                        EventSynchronizer   es =
                            new EventSynchronizer(_core,
                                                  this,
                                                  rrle,
                                                  new ReleaseResourceLockRepEvt(), 
                                                  -1, // unlimited waiting
                                                  1);
                                                          
                        es.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                       
                        ReleaseResourceLockRepEvt   rrlre;
                        
                        rrlre = (ReleaseResourceLockRepEvt)es.getReplyEvent();
                
                        reply._exception = rrlre._exception;
                    }
                    catch (Exception xcp) {
                        reply._exception = new ResioXcp(ResioXcp.NO_CODE, xcp.getMessage());
                    }
                }
                // The entry is removed whether or not the release reply reported an exception. The
                // next lock request therefore always goes to the manager.
                removeResourceLockInfo(e._serverId, e._resourceId);
            }
            else {
                rli._iNumLocks--;
            }
        }
        
        e.reply(reply);
    }
    
    /**
     * Handle a release resource lock reply event.
     * 
     * @param e             The event
     */
    public void hndlReleaseResourceLockRepEvt(ReleaseResourceLockRepEvt e) {
        // Releases this module sent itself are already handled in hndlUnlockResourceEvt, so only
        // releases from other modules are processed here.
        if (e.getOriginatingModule() == _thisMod) return;
        
        // When another module successfully released a lock, the cached entry for that token's
        // server and resource is dropped, so no stale token is handed out.
        if (e._exception == null && e._lockToken != null) {
            removeResourceLockInfo(e._lockToken.getServerId(), e._lockToken.getResourceId());
        }
    }
    
    /**
     * Handle a transfer resource lock reply event.
     * 
     * @param e             The event
     */
    public void hndlTransferResourceLockRepEvt(TransferResourceLockRepEvt e) {
        // A failed transfer leaves the cached lock untouched.
        if (e._exception != null) return;
        
        // The reply carries the event it answers, and that event's lock token names the server and
        // resource whose lock moved.
        TransferResourceLockEvt     orig = (TransferResourceLockEvt)e.getOriginatingEvt();
        
        if (orig == null || orig._lockToken == null) return;
            
        ResourceLockInfo    rli = getResourceLockInfo(orig._lockToken.getServerId(),
                                                      orig._lockToken.getResourceId());
        
        if (rli == null) return;
        
        // The entry and its count stay, but the info and token are cleared. The final unlock then
        // skips the release, and cache hits return null lock fields.
        rli._lockInfo = null;
        rli._lockToken = null;
    }
    
    /**
     * Get the resource lock information associated with a resource ID.
     * 
     * @param serverId      The server's ID
     * @param resourceId    The resource's ID
     * @return              The resource lock information
     */
    protected ResourceLockInfo getResourceLockInfo(ObjectId serverId, ObjectId resourceId) {
        // Prefix for the console trace lines printed on each lookup.
        String              funcname = "RLM::getResourceLockInfo: ";
        
        // A null ID is reported as not locked. putResourceLockInfo also ignores null IDs, so such
        // requests are never cached.
        if (serverId == null || resourceId == null) return null;

        // The key is built as serverId.toString() + "|" + resourceId.toString().
        // putResourceLockInfo and removeResourceLockInfo must use the same format, or entries
        // could not be found or removed.
        ResourceLockInfo    rli =
            (ResourceLockInfo)_htLocks.get(serverId.toString() + "|" + resourceId.toString());
        
        // The branches below only print trace output about the cached token and the resource's
        // added and modified times. The returned entry is the same on every branch.
        if (rli != null) {
            LockToken   lockToken = rli._lockToken;
            
            if (lockToken != null) {
                LockInfo    lockInfo = lockToken.getLockInfo();
                
                if (lockInfo != null) {
                    ResourceInfo    ri = lockInfo.getResourceInfo();
                    System.out.println(funcname + "Modified == " + 
                        ri.getTimeResourceModifiedRef() + " == " +
                        CMapViewerMod._dateFormatter.format(ri.getTimeResourceModifiedRef()));
                    System.out.println(funcname + "Added    == " + 
                        ri.getTimeResourceAddedRef() + " == " +
                        CMapViewerMod._dateFormatter.format(ri.getTimeResourceAddedRef()));
                }
                else {
                    System.out.println(funcname + "lockInfo == null");
                }
            }
            else {
                System.out.println(funcname + "lockToken == null");
            }
        }
        else {
            System.out.println(funcname + "rli == null");
        }
        
        return rli;
    }
    
    /**
     * Store the resource lock information associated with a resource ID.
     * 
     * @param serverId      The server's ID
     * @param resourceId    The resource's ID
     * @param lockInfo      The lock information to store
     * @param lockToken     The lock token to store
     */
    protected void putResourceLockInfo(ObjectId serverId, ObjectId resourceId,
            LockInfo lockInfo, LockToken lockToken) {
        if (serverId == null || resourceId == null) return;

        // The new entry starts with a count of 1 from its field initializer. It replaces any
        // existing entry under the same key, which resets the count.
        ResourceLockInfo    rli = new ResourceLockInfo();
        
        rli._svrId = serverId;
        rli._resId = resourceId;
        rli._lockInfo = lockInfo;
        rli._lockToken = lockToken;
        
        _htLocks.put(serverId.toString() + "|" + resourceId.toString(), rli);
    }
    
    /**
     * Remove the resource lock information associated with a resource ID.
     * 
     * @param serverId      The server's ID
     * @param resourceId    The resource's ID
     */
    protected void removeResourceLockInfo(ObjectId serverId, ObjectId resourceId) {
        // Unlike the get and put helpers, this does not check for null IDs, so a null server or
        // resource ID throws a NullPointerException here.
        _htLocks.remove(serverId.toString() + "|" + resourceId.toString());
    }

    /**
     * This class implements a resource lock info object.
     */
    public class ResourceLockInfo {
        /**
         * One cached lock per server and resource. The info and token are shared by every holder
         * counted in _iNumLocks, and both are set to null after a lock transfer.
         */
        public LockInfo _lockInfo;
        public LockToken _lockToken;
        public int      _iNumLocks = 1; // number of times the lock is currently held
        public ObjectId _resId;
        public ObjectId _svrId;
    }
    
    /**
     * Set by initialize and used for event registration and for every synchronous resource-manager
     * request.
     */
    protected Core      _core;
    /**
     * Used as the originating module of outgoing events and replies, and compared in
     * hndlReleaseResourceLockRepEvt to tell this module's own releases apart.
     */
    protected Module    _thisMod = this;
    /**
     * Maps "serverId|resourceId" keys to ResourceLockInfo entries. It starts with a capacity of 11
     * and is shared by all handlers.
     */
    protected Hashtable _htLocks = new Hashtable(11);
}

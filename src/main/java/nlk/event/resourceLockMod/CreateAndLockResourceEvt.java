package nlk.event.resourceLockMod;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.ACLXcpHelper;

/**
 * Request to the resource lock module to create a resource and get a lock on it. If this session
 * already holds a lock on the resource id of _resourceInfo, that lock is handed out again and one
 * more holder is counted; otherwise the resource manager is asked with a
 * CreateResourceAndGetLockEvt.
 */
public class CreateAndLockResourceEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CreateAndLockResourceEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a CreateAndLockResourceEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server on which the resource is created.
     * @param folderId the id of the folder that will hold the resource.
     * @param resourceInfo the ResourceInfo of the new resource.
     * @param aclXcpHelper the helper for access errors, or null.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public CreateAndLockResourceEvt(Module module, ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo,
                                    ACLXcpHelper aclXcpHelper, ProgressReporter progressReporter)
    {
        // Every argument is stored as given with no check, so a null id reaches the resource lock
        // module unchanged.
        super(module);

        _serverId         = serverId;
        _folderId         = folderId;
        // Only the reference is stored, so changing this ResourceInfo before the module handles
        // the event changes the request, including the resource id used to find a held lock.
        _resourceInfo     = resourceInfo;
        _aclXcpHelper     = aclXcpHelper;
        _progressReporter = progressReporter;
    }

    /** The id of the server on which the resource is created. */
    public ObjectId _serverId;

    /** The id of the folder that will hold the resource. */
    public ObjectId _folderId;

    /** The ResourceInfo of the new resource. */
    public ResourceInfo _resourceInfo;

    /** Attached to the resource manager's request under "acl.xcp.helper" when not null. */
    public ACLXcpHelper _aclXcpHelper;

    /** A local ProgressReporter used for this request, or null. */
    public ProgressReporter _progressReporter;
}

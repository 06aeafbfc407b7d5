package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.base.ResourceReference;

/** An event for removing a resource from a resource manager. */
public class RemoveResourceEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public RemoveResourceEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a RemoveResourceEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder contain the resource.
     * @param resourceId the resource id of the resource for which you want to remove from the resource manager.
     * @param account the account used to delete the resource.
     * @param password the password used to delete the resource.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     */
    public RemoveResourceEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account,
                             String password, ProgressReporter progressReporter)
    {
        // Delegates with both moved-to values null, which marks a plain removal rather than the
        // tail of a move.
        this(requestingModule, serverId, folderId, resourceId, account, password, progressReporter, null, null);
    }
    /**
     * Constructs a RemoveResourceEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder contain the resource.
     * @param resourceId the resource id of the resource for which you want to remove from the resource manager.
     * @param account the account used to delete the resource.
     * @param password the password used to delete the resource.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     * @param movedTo if this resource was successfully moved, this will contain the <code>ResourceReference</code> of the Resource
     * to which the contents were moved. If null, the resource is being removed but was not moved.
     * @param movedToPath if this resource was successfully moved, this will contain the path to the Resource
     * to which the contents were moved. If null, the resource is being removed but was not moved.
     */
    public RemoveResourceEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account,
                             String password, ProgressReporter progressReporter, ResourceReference movedTo, String movedToPath)
    {
        // Base class records the requesting module; the fields below are copied unchanged.
        super(requestingModule);

        _serverId          = serverId;
        _folderId          = folderId;
        _resourceId        = resourceId;
        _account           = account;
        _password          = password;
        _progressReporter  = progressReporter;
        // The moved-to reference and path are both set after a successful move and both null for a
        // plain removal.
        _movedTo           = movedTo;
        _movedToPath       = movedToPath;
    }

    /** The id of the server containing the resource manager being operated on. */
    public ObjectId _serverId;

    /** The id of the folder containing the resource. */
    public ObjectId _folderId;

    /** The resource id of the resource being removed. */
    public ObjectId _resourceId;

    /** The account used to delete the resource. */
    public String _account;

    /** The password used to delete the resouce. */
    public String _password;

    /** This will contain the <code>ResourceReference</code> of the Resource
     * to which the contents were moved. If null, the resource is being removed but was not moved. */
    public ResourceReference _movedTo;

    /** This will contain the path to the Resource
     * to which the contents were moved. If null, the resource is being removed but was not moved. */
    public String _movedToPath;

    /** A local ProgressReporter used for this request.  This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}

package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.net.URL;

import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.resio.LockToken;

/** An event for creating a resource instance within a resource manager. */
public class SaveResourceEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public SaveResourceEvt()
    {
        // No-argument form leaves the URL and the resource null, and the is-file flag false.
        super(null);
    }

    /**
     * Constructs a SaveResourceEvt. By default, the principal part of <code>ResourceInfo resourceInfo</code> is intentionally ignored to prevent
     * changes to the resource principal ownership.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder in which the resource will be contained.
     * @param resourceInfo describes the resource to be saved. If <code>resourceInfo</code> has no id, then a new <code>Resource</code>
     * will be created. If <code>resourceInfo</code> has a valid id, then the <code>Resource</code> that it identifies will be updated.
     * @param account the account to make the resource manager as a result of this request.
     * @param password the password for the above credential.
     * @param url URL containing all the resource parts in a stream.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     */
    public SaveResourceEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo,
                           String account, String password, URL url, ProgressReporter progressReporter)
    {
        // Delegates with an empty part name, which means the whole resource rather than one dirty
        // part, and with overwrite false.
        this(requestingModule, serverId, folderId, resourceInfo, "", account, password, url, progressReporter, false);
    }

    /**
     * Constructs a SaveResourceEvt. By default, the principal part of <code>ResourceInfo resourceInfo</code> is intentionally ignored to prevent
     * changes to the resource principal ownership.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder in which the resource will be contained.
     * @param resourceInfo describes the resource to be saved. If <code>resourceInfo</code> has no id, then a new <code>Resource</code>
     * will be created. If <code>resourceInfo</code> has a valid id, then the <code>Resource</code> that it identifies will be updated.
     * @param partName if updating only part of a resource, the name of the dirty part.
     * @param account the account to make the resource manager as a result of this request.
     * @param password the password for the above credential.
     * @param url URL containing all the resource parts in a stream.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     * @param overwrite true if saving a resource with the same name as the original is to be overwritten.
     */
    public SaveResourceEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo,
                           String partName, String account, String password, URL url, ProgressReporter progressReporter, boolean overwrite)
    {
        // Base class records the requesting module; the fields below are copied unchanged.
        super(requestingModule);
        _serverId          = serverId;
        _folderId          = folderId;
        _resourceInfo      = resourceInfo;
        _partName           = partName;
        _account           = account;
        _password          = password;
        _url               = url;
        // URL-based forms always set the is-file flag true and leave the resource null; readers
        // use the flag to pick the source.
        _isFile            = true;
        _progressReporter  = progressReporter;
        _overwrite         = overwrite;
    }

    /**
     * Constructs a SaveResourceEvt. By default, the principal part of <code>ResourceInfo resourceInfo</code> is intentionally ignored to prevent
     * changes to the resource principal ownership.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder in which the resource will be contained.
     * @param resourceInfo describes the resource to be saved. If <code>resourceInfo</code> has no id, then a new <code>Resource</code>
     * will be created. If <code>resourceInfo</code> has a valid id, then the <code>Resource</code> that it identifies will be updated.
     * @param account the account to make the resource manager as a result of this request.
     * @param password the password for the above credential.
     * @param resource contains all the resource parts in a stream.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     */
    public SaveResourceEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, String account,
                           String password, Resource resource, ProgressReporter progressReporter)
    {
        // Delegates with an empty part name and overwrite false, for a save from a Resource
        // object.
        this(requestingModule, serverId, folderId, resourceInfo, "", account, password, resource, progressReporter, false);
    }


    /**
     * Constructs a SaveResourceEvt. By default, the principal part of <code>ResourceInfo resourceInfo</code> is intentionally ignored to prevent
     * changes to the resource principal ownership.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder in which the resource will be contained.
     * @param resourceInfo describes the resource to be saved. If <code>resourceInfo</code> has no id, then a new <code>Resource</code>
     * will be created. If <code>resourceInfo</code> has a valid id, then the <code>Resource</code> that it identifies will be updated.
     * @param account the account to make the resource manager as a result of this request.
     * @param password the password for the above credential.
     * @param resource contains all the resource parts in a stream.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     * @param overwrite true if saving a resource with the same name as the original is to be overwritten.
     */
    public SaveResourceEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, String account,
                           String password, Resource resource, ProgressReporter progressReporter, boolean overwrite)
    {
        // Same as the form above, but passes the caller's overwrite choice through.
        this(requestingModule, serverId, folderId, resourceInfo, "", account, password, resource, progressReporter, overwrite);
    }


    /**
     * Constructs a SaveResourceEvt. By default, the principal part of <code>ResourceInfo resourceInfo</code> is intentionally ignored to prevent
     * changes to the resource principal ownership.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder in which the resource will be contained.
     * @param resourceInfo describes the resource to be saved. If <code>resourceInfo</code> has no id, then a new <code>Resource</code>
     * will be created. If <code>resourceInfo</code> has a valid id, then the <code>Resource</code> that it identifies will be updated.
     * @param partName if updating only part of a resource, the name of the dirty part.
     * @param account the account to make the resource manager as a result of this request.
     * @param password the password for the above credential.
     * @param resource contains all the resource parts in a stream.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     * @param overwrite true if saving a resource with the same name as the original is to be overwritten.
     */
    public SaveResourceEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, String partName, String account,
                           String password, Resource resource, ProgressReporter progressReporter, boolean overwrite)
    {
        // Base class records the requesting module; the fields below are copied unchanged.
        super(requestingModule);
        _serverId          = serverId;
        _folderId          = folderId;
        _resourceInfo      = resourceInfo;
        _partName          = partName;
        _account           = account;
        _password          = password;
        _resource          = resource;
        // Resource-based forms always set the is-file flag false and leave the URL null, the
        // opposite of the URL forms.
        _isFile            = false;
        _progressReporter  = progressReporter;
        _overwrite         = overwrite;
    }

    /** The id of the server containing the resource manager being operated on. */
    public ObjectId _serverId;

    /** The id of the folder to which the resource will be added. */
    public ObjectId _folderId;

    /** Information describing the resource's properties. */
    public ResourceInfo _resourceInfo;

    /** Information describing the source resources properties. Used only when overwriting a resource. */
    public ResourceInfo _srcResourceInfo;

    /** The account details needed to save the resource. */
    public String _account;

    /** The password need to create a resource. */
    public String _password;

    /** If not null, contains the URL containing the resource parts. */
    public URL _url;

    /** If not null, contains the object having an <code>InputStream</code> containing the resource parts. */
    public Resource _resource;

    /** If the parts are in a file,
     * then <code>_url</code> is not null, <code>_resource</code> is null and _isFile is true. If the parts are in a Resource object,
     * then <code>_url</code> is null, <code>_resource</code> is not null and _isFile is false.
     */
    public boolean _isFile;

    /** A local ProgressReporter used for this request.  This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;

    /** True if saving a resource with the same name as the original is to be overwritten. */
    public boolean _overwrite;

    /** Part name. */
    public String _partName;

    /** Flag for private use only, indicating whether this principal should be saved. */
    public boolean _savePrincipalPart = true;

    /** This is returned from BeginWriting.  If one begins writing, one must end is once to release locking tokens. */
    public LockToken _lockToken;
}

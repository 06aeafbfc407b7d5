package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.util.Vector;

import nlk.base.ObjectId;

/** An event used for retrieving thumbnails of an array of resources. */
public class GetThumbnailsEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public GetThumbnailsEvt()
    {
        // No-argument form leaves every field unset, so all request fields start null and are
        // expected to be filled in afterwards.
        super(null);
    }

    /**
     * Constructs a GetThumbnailsEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder contain the resource.
     * @param rids an array of resource ids of all resources for which you want thumbnails.
     * @param account the account used to retrieve the thumbnail.
     * @param password the password used to retrieve the thumbnail.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     */
    public GetThumbnailsEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, Vector rids, String account, String password,
                            ProgressReporter progressReporter)
    {
        // Base class records the requesting module; every field below is copied as given, with no
        // null check or defensive copy of the rids Vector.
        super(requestingModule);

        _serverId          = serverId;
        _folderId          = folderId;
        _rids              = rids;
        _account           = account;
        _password          = password;
        _progressReporter  = progressReporter;
        // This form starts with an empty inclusion list rather than null; both mean thumbnails for
        // every mime type, so the two cases behave alike.
        _inclusionList     = new Vector();
    }

    /**
     * Constructs a GetThumbnailsEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder contain the resource.
     * @param rids an array of resource ids of all resources for which you want thumbnails.
     * @param account the account used to retrieve the thumbnail.
     * @param password the password used to retrieve the thumbnail.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
     * @param inclusionList a Vector holding Strings of mime types that you want thumbnails for. You will only get
     * thumbnails for parts that have these mime types if this list is not null or doesn't have a size of 0.
     */
    public GetThumbnailsEvt(Module requestingModule, ObjectId serverId, ObjectId folderId, Vector rids, String account, String password, Vector inclusionList,
                            ProgressReporter progressReporter)
    {
        // The inclusion list is stored as passed, so a caller may hand in null or an empty Vector
        // to get thumbnails of every mime type.
        super(requestingModule);
        _serverId          = serverId;
        _folderId          = folderId;
        _rids              = rids;
        _account           = account;
        _password          = password;
        // The Vector is shared with the caller, so later changes the caller makes to it are seen
        // by this event.
        _inclusionList     = inclusionList;
        _progressReporter  = progressReporter;
    }

    /** The id of the server containing the resource manager being operated on. */
    public ObjectId _serverId;

    /** The id of the folder containing the resource. */
    public ObjectId _folderId;

    /** A Vector holding all <code>ResourceIds</code> for which you want thumbnails. */
    public Vector _rids;

    /** The account used to retrieve the thumbnails. */
    public String _account;

    /** The password used to retrieve the thumbnails. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;

    /**
     * A list of mime types for which you want to get thumbnails. If null or size 0, then all thumbnails are returned.
     */
    public Vector _inclusionList;
}

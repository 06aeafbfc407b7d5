/*
 * Extends the reader request with data for locating a resource beyond its ids: a relative server
 * and folder, a MIMEType and an array of candidate names. The inherited fields still hold the
 * absolute server, folder and resource ids and the optional part name. The added fields are public
 * and stored as given.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;

import nlk.base.MIMEType;
import nlk.base.ObjectId;

public class GetResourceReaderViaHeuristicEvt
    extends GetResourceReaderEvt
{
    public GetResourceReaderViaHeuristicEvt()
    {
        super();
    }

    /**
     * Sets every id, the MIMEType, the names, the account, the password and the ProgressReporter
     * to null, and the part name to an empty string. The public fields can be assigned afterwards.
     */
    public GetResourceReaderViaHeuristicEvt(Module module)
    {
        this(module, null, null, null, null, null, null, null, "", null, null, null);
    }

    /**
     * Same as the full constructor, with an empty part name.
     */
    public GetResourceReaderViaHeuristicEvt(Module module,
                                            ObjectId relativeServerId,
                                            ObjectId relativeFolderId,
                                            ObjectId serverId,
                                            ObjectId folderId,
                                            ObjectId resourceId,
                                            MIMEType mimeType,
                                            String localNames[],
                                            String account,
                                            String password,
                                            ProgressReporter progressReporter)
    {
        this(module, relativeServerId, relativeFolderId, serverId, folderId, resourceId, mimeType,
                localNames, "", account, password, progressReporter);
    }

    public GetResourceReaderViaHeuristicEvt(Module module,
                                            ObjectId relativeServerId,
                                            ObjectId relativeFolderId,
                                            ObjectId serverId,
                                            ObjectId folderId,
                                            ObjectId resourceId,
                                            MIMEType mimeType,
                                            String localNames[],
                                            String partName,
                                            String account,
                                            String password,
                                            ProgressReporter progressReporter)
    {
        // The parent constructor stores the absolute ids, part name, credentials and
        // ProgressReporter; this body then adds only the relative ids, the MIMEType and the names.
        super(module, serverId, folderId, resourceId, partName, account, password, progressReporter);
        _relativeServerId = relativeServerId;
        _relativeFolderId = relativeFolderId;
        _mimeType = mimeType;
        // The localNames array is stored by reference, so any later change the caller makes to it
        // is seen through _resourceNames.
        _resourceNames = localNames;
    }

    public ObjectId _relativeServerId = null;
    public ObjectId _relativeFolderId = null;
    public MIMEType _mimeType = null;
    public String _resourceNames[] = null;
}

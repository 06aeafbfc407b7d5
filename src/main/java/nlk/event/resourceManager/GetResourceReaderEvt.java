/*
 * Request event for a reader over a resource, addressed by server, folder and resource ObjectIds
 * and optionally narrowed to a named part. It also carries the account, password and
 * ProgressReporter.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

public class GetResourceReaderEvt
    extends ModuleEvt
{
    public ObjectId _serverId;
    public ObjectId _folderId;
    public ObjectId _resourceId;
    public String _partName;

    public String _account;
    public String _password;

    public ProgressReporter _progressReporter;

    public GetResourceReaderEvt()
    {
        super(null);
    }

    /**
     * Delegates to the full constructor with an empty string as the part name, so this form never
     * leaves _partName null.
     */
    public GetResourceReaderEvt(Module module,
                                ObjectId serverId,
                                ObjectId folderId,
                                ObjectId resourceId,
                                String account,
                                String password,
                                ProgressReporter progressReporter)
    {
        this(module, serverId, folderId, resourceId, "", account, password, progressReporter);
    }

    /**
     * Stores each argument unchanged; _partName is null only after the no-argument constructor or
     * when null is passed here.
     */
    public GetResourceReaderEvt(Module module,
                                ObjectId serverId,
                                ObjectId folderId,
                                ObjectId resourceId,
                                String partName,
                                String account,
                                String password,
                                ProgressReporter progressReporter)
    {
        super(module);
        _serverId = serverId;
        _folderId = folderId;
        _resourceId = resourceId;
        _partName = partName;

        _account = account;
        _password = password;

        _progressReporter = progressReporter;

    }
}

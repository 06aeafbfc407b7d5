package nlk.event.indexer;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.base.ObjectId;

/**
 * Search results dropped on a folder of the folder browser, to be saved into that folder. The
 * indexer saves resource, web and CBR results each in their own way, and only for events owned
 * by the folder browser module.
 */
public class DroppedSearchResultsEvt extends ModuleEvt
{
    public DroppedSearchResultsEvt()
    {
        // No sending module is recorded, and the results and ids stay null until they are
        // assigned.
        super(null);
    }

    /**
     * @param module the <code>Module</code> posting the event.
     * @param results the dropped SearchResult objects.
     * @param serverId the id of the server of the folder dropped on.
     * @param folderId the id of the folder dropped on.
     */
    public DroppedSearchResultsEvt(Module module, Vector results, ObjectId serverId, ObjectId folderId)
    {
        // module must be the folder browser module, because the indexer ignores drops owned by any
        // other module. The Vector is kept by reference, not copied.
        super(module);
        _results = results;
        _serverId = serverId;
        _folderId = folderId;
    }

    /** The dropped SearchResult objects. */
    public Vector _results = null;

    /** The id of the server of the folder dropped on. */
    public ObjectId _serverId = null;

    /** The id of the folder dropped on. */
    public ObjectId _folderId = null;
}

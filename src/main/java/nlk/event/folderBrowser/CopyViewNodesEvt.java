package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.base.ObjectId;

/**
 * Request to the folder browser to copy (or, with _move set, move) the view nodes dropped on a
 * folder node.
 */
public class CopyViewNodesEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CopyViewNodesEvt()
    {
        // Leaves both references null and _move false, so a default event means a copy.
        super(null);
    }

    /**
     * Constructs a CopyViewNodesEvt.
     * @param module the <code>Module</code> sending this request.
     * @param nodeIds the ids of the dragged view nodes, as the transferable carried them.
     * @param newParentId the id of the view node that receives them.
     * @param move true to move the nodes, false to copy them.
     */
    public CopyViewNodesEvt(Module module, Vector nodeIds, ObjectId newParentId, boolean move)
    {
        super(module);
        // Keeps the caller's Vector itself, not a copy.
        _nodeIds = nodeIds;
        _newParentId = newParentId;
        _move = move;
    }

    /** The ids of the dragged view nodes. */
    public Vector _nodeIds = null;

    /** The id of the view node that receives them. */
    public ObjectId _newParentId = null;

    /** True to move the nodes, false to copy them. */
    public boolean _move;
}

package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.folderBrowser.FavoritesNode;

/**
 * Request to the folder browser to copy favorites nodes, dragged within the favorites tree, under
 * another favorites folder node. The originals stay where they are.
 */
public class CopyFavoritesEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CopyFavoritesEvt()
    {
        // Leaves the module, the destination node and the nodes null.
        super(null);
    }

    /**
     * Constructs a CopyFavoritesEvt.
     * @param module the <code>Module</code> sending this request.
     * @param destinationNode the favorites folder node that receives the copies.
     * @param nodes the favorites nodes to copy.
     */
    public CopyFavoritesEvt(Module module, FavoritesNode destinationNode, Vector nodes)
    {
        super(module);
        _destinationNode = destinationNode;
        // Keeps the caller's Vector itself, not a copy, so later changes to it show in the event.
        _nodes = nodes;
    }

    /** The favorites folder node that receives the copies. */
    public FavoritesNode _destinationNode = null;

    /** The favorites nodes to copy. */
    public Vector _nodes = null;
}

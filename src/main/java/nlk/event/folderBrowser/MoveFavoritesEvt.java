package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.folderBrowser.FavoritesNode;

/**
 * Request to the folder browser to move favorites nodes, dragged within the favorites tree, under
 * another favorites folder node.
 */
public class MoveFavoritesEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public MoveFavoritesEvt()
    {
        // Leaves the module, the destination node and the nodes null.
        super(null);
    }

    /**
     * Constructs a MoveFavoritesEvt.
     * @param module the <code>Module</code> sending this request.
     * @param destinationNode the favorites folder node that receives the nodes.
     * @param nodes the favorites nodes to move.
     */
    public MoveFavoritesEvt(Module module, FavoritesNode destinationNode, Vector nodes)
    {
        super(module);
        _destinationNode = destinationNode;
        // Keeps the caller's Vector itself, not a copy, so later changes to it show in the event.
        _nodes = nodes;
    }

    /** The favorites folder node that receives the nodes. */
    public FavoritesNode _destinationNode = null;

    /** The favorites nodes to move. */
    public Vector _nodes = null;
}

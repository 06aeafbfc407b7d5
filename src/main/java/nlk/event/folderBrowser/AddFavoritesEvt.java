package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.List;

import nlk.folderBrowser.FavoritesNode;

/**
 * Request to the folder browser to add new entries (folder entries or place entries dropped on
 * the favorites tree) under a favorites folder node.
 */
public class AddFavoritesEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AddFavoritesEvt()
    {
        // Leaves the module, the destination node and the entries null.
        super(null);
    }

    /**
     * Constructs an AddFavoritesEvt.
     * @param module the <code>Module</code> sending this request.
     * @param destinationNode the favorites folder node that receives the entries.
     * @param entries the entries to add, in order.
     */
    public AddFavoritesEvt(Module module, FavoritesNode destinationNode, List entries)
    {
        super(module);
        _destinationNode = destinationNode;
        // Keeps the caller's List itself, not a copy, so later changes to it show in the event.
        _entries = entries;
    }

    /** The favorites folder node that receives the entries. */
    public FavoritesNode _destinationNode = null;

    /** The entries to add. */
    public List _entries = null;
}

package nlk.util;

import java.util.EventListener;

/**
 * Told by a SimpleCMapComp when one of its map's graphical entities is clicked.
 */
public interface SimpleCMapEventListener
    extends EventListener
{
    /**
     * Called once for each click on a graphical entity of the map.
     */
    public void graphicalEntityClicked(SimpleCMapEvent sce);
}

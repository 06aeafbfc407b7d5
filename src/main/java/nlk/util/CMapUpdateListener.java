package nlk.util;

import java.util.Hashtable;

/**
 * Told by a CMapComponent when the selection in its map changes.
 */
public interface CMapUpdateListener
{
    /**
     * @param cmc the component whose selection changed
     * @param htChanged the entities whose selection changed, as Vectors keyed by selection name
     * ("__default.name__" for the default selection); the entities still selected under a name
     * are selected, the others were deselected
     */
    public void selectionChanged(CMapComponent cmc, Hashtable htChanged);
}

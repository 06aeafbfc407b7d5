package nlk.event.cmap;

import java.util.Vector;

/**
 * Implemented by the map events that act on several entities at once. Listeners that would read
 * the single entity _ge of a CMapEntityEvt ask for the whole list instead.
 */
public interface CMapVectorEvtInterface
{
    /**
     * The entities the event applies to, as the sender set them (the event's own Vector, not a
     * copy); null until the sender assigns it.
     */
    public Vector getEntities();
}

package nlk.util;

import java.util.EventListener;

/**
 * Told by a LayerManagerComponent when a layer is added to or removed from it.
 */
public interface LayerManagerListener
    extends EventListener
{
    /**
     * Called once for each layer added or removed.
     */
    public void stateChanged(LayerManagerEvent lme);
}

/*
 * Reply event with the places found and, optionally, a Vector of exceptions.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

public class GetPlacesRepEvt
    extends ModuleEvt
{
    public Vector _places = null;

    public Vector _exceptions = null;

    public GetPlacesRepEvt()
    {
        super(null);
    }

    /**
     * Leaves _exceptions null; only the three-argument form fills it.
     */
    public GetPlacesRepEvt(Module module, Vector places)
    {
        super(module);
        _places = places;
    }

    public GetPlacesRepEvt(Module module, Vector places, Vector exceptions)
    {
        super(module);
        _places = places;
        _exceptions = exceptions;
    }
}

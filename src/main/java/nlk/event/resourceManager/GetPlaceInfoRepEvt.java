/*
 * Reply event for a place lookup. One constructor stores the PlaceInfo and the other stores a
 * ResioXcp; the field a constructor does not set stays null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.PlaceInfo;
import nlk.exception.resio.ResioXcp;

public class GetPlaceInfoRepEvt
    extends ModuleEvt
{
    public PlaceInfo _placeInfo = null;
    public ResioXcp _xcp = null;

    /**
     * Passes a null Module to ModuleEvt and leaves both fields null.
     */
    public GetPlaceInfoRepEvt()
    {
        super(null);
    }

    public GetPlaceInfoRepEvt(Module module, PlaceInfo placeInfo)
    {
        super(module);
        _placeInfo = placeInfo;
    }

    public GetPlaceInfoRepEvt(Module module, ResioXcp xcp)
    {
        super(module);
        _xcp = xcp;
    }
}

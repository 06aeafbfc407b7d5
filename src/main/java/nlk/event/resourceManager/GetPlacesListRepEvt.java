/*
 * Reply event that holds the server infos in an untyped Vector, so readers must cast each element
 * themselves.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

public class GetPlacesListRepEvt
    extends ModuleEvt
{
    public Vector _serverInfos = null;

    public GetPlacesListRepEvt()
    {
        super(null);
    }

    public GetPlacesListRepEvt(Module module, Vector serverInfos)
    {
        super(module);

        _serverInfos = serverInfos;
    }
}

/*
 * Reply with the SearchFilterInfo for a server, or the ResioXcp raised while getting it; whichever
 * field a constructor does not set stays null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.acl.directory.SearchFilterInfo;
import nlk.exception.resio.ResioXcp;

public class GetSearchFilterInfoRepEvt
    extends ModuleEvt
{
    public SearchFilterInfo _searchFilterInfo = null;
    public ResioXcp _exception = null;

    public GetSearchFilterInfoRepEvt()
    {
        super(null);
    }

    public GetSearchFilterInfoRepEvt(Module module, SearchFilterInfo searchFilterInfo)
    {
        super(module);
        _searchFilterInfo = searchFilterInfo;
    }

    public GetSearchFilterInfoRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

/*
 * Reply with the folder path to a resource as an untyped Vector, or the ResioXcp if the lookup
 * failed; the unset field stays null.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.exception.resio.ResioXcp;

public class GetResourceInfoPathToResourceRepEvt
    extends ModuleEvt
{
    public Vector _folderPath = null;

    public ResioXcp _exception = null;

    public GetResourceInfoPathToResourceRepEvt()
    {
        super(null);
    }

    public GetResourceInfoPathToResourceRepEvt(Module module, Vector folderPath)
    {
        super(module);
        _folderPath = folderPath;
    }

    public GetResourceInfoPathToResourceRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}

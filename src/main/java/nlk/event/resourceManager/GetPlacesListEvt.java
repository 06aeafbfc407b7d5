/*
 * Request event for the list of places; apart from the Module handed to ModuleEvt, it carries only
 * a ProgressReporter.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

public class GetPlacesListEvt
    extends ModuleEvt
{
    public ProgressReporter _progressReporter;

    public GetPlacesListEvt()
    {
        super(null);
    }

    public GetPlacesListEvt(Module module, ProgressReporter progressReporter)
    {
        super(module);
        _progressReporter = progressReporter;
    }
}

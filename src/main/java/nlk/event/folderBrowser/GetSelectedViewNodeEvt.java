package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Asks the folder browser which node is selected in its active view. The reply is a
 * GetSelectedViewNodeRepEvt.
 */
public class GetSelectedViewNodeEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public GetSelectedViewNodeEvt()
    {
        super(null);
    }

    /**
     * @param module the <code>Module</code> sending this request.
     */
    public GetSelectedViewNodeEvt(Module module)
    {
        // Carries nothing but the sender; the reply names the selection.
        super(module);
    }
}

/*
 * Request event for the places reachable with an account. It holds the credentials and a
 * ProgressReporter in public fields that the receiver reads directly.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

public class GetPlacesEvt
    extends ModuleEvt
{
    public String _account;
    public String _password;
    public ProgressReporter _progressReporter;

    /**
     * Passes a null Module and leaves all three fields null.
     */
    public GetPlacesEvt()
    {
        super(null);
    }

    public GetPlacesEvt(Module module, String account, String password,
                        ProgressReporter progressReporter)
    {
        super(module);
        _account = account;
        _password = password;
        _progressReporter = progressReporter;
    }
}

/*
 * Request event for searching principals on one server. The SearchFilter selects the entries, and
 * the account, password and ProgressReporter travel with it.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.acl.directory.SearchFilter;
import nlk.base.ObjectId;

public class GetPrincipalsEvt
    extends ModuleEvt
{
    public ObjectId _serverId;
    public SearchFilter _searchFilter;

    public String _account;
    public String _password;

    public ProgressReporter _progressReporter;

    public GetPrincipalsEvt()
    {
        super(null);
    }

    /**
     * Copies each argument into its public field unchanged; a null SearchFilter or ObjectId is
     * accepted and stored as is.
     */
    public GetPrincipalsEvt(Module module,
                            ObjectId serverId,
                            SearchFilter searchFilter,
                            String account,
                            String password,
                            ProgressReporter prog)
    {
        super(module);

        _serverId = serverId;
        _searchFilter = searchFilter;

        _account = account;
        _password = password;

        _progressReporter = prog;
    }
}

/*
 * Carries a table of RF account entries along with the function name and token handed to
 * AdminServiceRequest. getRFAccounts returns that same table.
 */
package nlk.adminservice;

import java.util.Hashtable;

import us.quadenia.admintool.common.AdminServiceRequest;

public class ChangeRFAccountsRequest extends AdminServiceRequest
{
    private Hashtable _rfAccounts;

    public ChangeRFAccountsRequest(String functName, Object token, Hashtable accounts)
    {
        super(functName,token);
        _rfAccounts = accounts;
    }

    public Hashtable getRFAccounts()
    {
        return _rfAccounts;
    }
}

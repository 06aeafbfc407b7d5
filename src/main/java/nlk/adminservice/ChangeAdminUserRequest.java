/*
 * Carries a table of admin user details along with the function name and token handed to
 * AdminServiceRequest. The getter returns the table as stored.
 */
package nlk.adminservice;

import java.util.Hashtable;

import us.quadenia.admintool.common.AdminServiceRequest;

public class ChangeAdminUserRequest extends AdminServiceRequest
{
    private Hashtable _auInfo;
    
    public ChangeAdminUserRequest(String functName, Object token, Hashtable auInfo)
    {
        super(functName,token);
        _auInfo = auInfo;
    }

    public Hashtable getAdminUserInfo()
    {
        return _auInfo;
    }
}

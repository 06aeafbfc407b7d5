/*
 * Groups one object's ACL data in public fields: the project ACL, the owner principal, the entry
 * and account-password vectors, and an inherit flag. The no-argument constructor leaves the
 * references null and inherit true, while the other sets all five fields.
 */
package nlk.acl.gui;

import java.security.Principal;
import java.util.Vector;

import nlk.base.ProjectACL;

/**
 * Bean-like object to store the information pertaining to one object's ACL.
 */
public class AclProperties
{
    public AclProperties() { }
    public AclProperties(ProjectACL projectAcl,Principal owner,Vector aclEntries,Vector accountPasswords,boolean inherit)
    {
        _projectAcl = projectAcl;
        _owner = owner;
        _aclEntries = aclEntries;
        _accountPasswords = accountPasswords;
        _inherit = inherit;
    }
    public ProjectACL _projectAcl = null;
    public Principal _owner = null;
    public Vector _aclEntries = null;
    public Vector _accountPasswords = null;
    public boolean _inherit = true;
}

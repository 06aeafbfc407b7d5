package nlk.acl.directory;

import java.security.Principal;
import java.util.Enumeration;

import nlk.acl.PrincipalImpl;

import us.quadenia.security.acl.Group;

/**
 * A directory of users and groups that a server can authenticate against and search.
 */
public interface UserDirectory
{
    /** The principal of userId when password is right. */
    public PrincipalImpl authenticateUser(String userId, String password) throws DirectoryXcp;

    /** The principal called name, looked up with the credentials userId/password. */
    public PrincipalImpl getPrincipal(String name, String userId, String password) throws DirectoryXcp;

    /** The principals (users and groups) that match filter. */
    public Enumeration getPrincipals(SearchFilter filter, String userId, String password) throws DirectoryXcp;

    /** The search keys this directory accepts. */
    public SearchFilterInfo getSearchFilterInfo();

    /**
     * Whether p belongs to g, looked up with the credentials userId/password.
     */
    public boolean isMemberOf(Principal p, Group g, String userId, String password) throws DirectoryXcp;

    /**
     * Sets the password of userId from oldPassword to newPassword.
     */
    public void changeUserPassword(String userId, String oldPassword, String newPassword) throws DirectoryXcp;
}

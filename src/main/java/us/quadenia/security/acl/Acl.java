package us.quadenia.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * An access control list: a named set of entries, each granting (positive entry) or denying
 * (negative entry) permissions to one principal or group. Only an owner may change the list.
 *
 * A principal's permissions are those of its own entries and of the groups it belongs to, less
 * the permissions of the matching negative entries; an individual entry overrides a group entry.
 */
public interface Acl extends Owner {

    /** Names the list. @throws NotOwnerException if caller is not an owner */
    public void setName(Principal caller, String name) throws NotOwnerException;

    /**
     * The name last given by setName; reading it needs no owner.
     */
    public String getName();

    /**
     * Adds entry. A principal has at most one positive and one negative entry; returns false if
     * one of the same sign is already there.
     *
     * @throws NotOwnerException if caller is not an owner
     */
    public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    /** Removes entry; returns false if it was not in the list. @throws NotOwnerException if caller is not an owner */
    public boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    /** Returns the permissions (Permission elements) the list grants to user. */
    public Enumeration getPermissions(Principal user);

    /** Returns the entries (AclEntry elements) of the list. */
    public Enumeration entries();

    /** Returns true if the list grants permission to principal. */
    public boolean checkPermission(Principal principal, Permission permission);

    /**
     * Text form of the list, which implementations build from its name and entries.
     */
    public String toString();
}

package us.quadenia.security.acl;

import java.security.Principal;

/**
 * The owners of an access control list. The principal that creates the list is its first owner;
 * only an owner may add or remove owners, and the last owner cannot be removed.
 */
public interface Owner {

    /**
     * Adds owner as an owner. Returns false if it already was one.
     *
     * @throws NotOwnerException if caller is not an owner
     */
    public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException;

    /**
     * Removes owner from the owners. Returns false if it was not one.
     *
     * @throws NotOwnerException if caller is not an owner
     * @throws LastOwnerException if owner is the only one left
     */
    public boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException;

    /** Returns true if owner is an owner (directly or, for implementations that allow it, through a group). */
    public boolean isOwner(Principal owner);
}

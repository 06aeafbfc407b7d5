package us.quadenia.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * One entry of an access control list: a principal (or group) and the permissions it is granted,
 * or, when the entry is negative, denied.
 */
public interface AclEntry extends Cloneable {

    /** Sets the principal; returns false if one was already set. */
    public boolean setPrincipal(Principal user);

    /**
     * The principal set by setPrincipal, which can be set only once.
     */
    public Principal getPrincipal();

    /** Makes the entry negative: its permissions are denied instead of granted. */
    public void setNegativePermissions();

    /**
     * True once setNegativePermissions was called; the entry's permissions are then denied instead
     * of granted.
     */
    public boolean isNegative();

    /** Adds permission; returns false if the entry already held it. */
    public boolean addPermission(Permission permission);

    /** Removes permission; returns false if the entry did not hold it. */
    public boolean removePermission(Permission permission);

    /** Returns true if the entry holds permission. */
    public boolean checkPermission(Permission permission);

    /** Returns the permissions (Permission elements) of the entry. */
    public Enumeration permissions();

    public String toString();

    public Object clone();
}

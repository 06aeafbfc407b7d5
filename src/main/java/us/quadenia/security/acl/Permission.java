package us.quadenia.security.acl;

/**
 * A permission (such as read or write) that an access control list entry grants or denies.
 * Two permissions of the same kind are equal.
 */
public interface Permission {

    /**
     * Equality by kind, so a permission is found in an entry through any equal instance.
     */
    public boolean equals(Object another);

    public String toString();
}

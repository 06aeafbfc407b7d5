package us.quadenia.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A principal that stands for a set of principals (users or other groups).
 */
public interface Group extends Principal {

    /** Adds user; returns false if it was already a member. */
    public boolean addMember(Principal user);

    /** Removes user; returns false if it was not a member. */
    public boolean removeMember(Principal user);

    /** Returns true if member belongs to the group, directly or through a nested group. */
    public boolean isMember(Principal member);

    /** Returns the members (Principal elements). */
    public Enumeration members();
}

package nlk.acl;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import nlk.acl.interfaces.BSTransformable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

import us.quadenia.security.acl.Group;

/**
 * A group is a named entity in the system which is a set of Principals
 * that have been grouped together for the purpose of assigning
 * persmission to access to different services. 
 * 
 */
public class GroupImpl extends PrincipalImpl implements Group {
    
    /**
     * Constructs a new Group instance entitled with the specified name
     * 
     * @param name String name of the new group
     */
    public GroupImpl(String name) {
        super(name, TRANSIENT_VARIABLE_COUNT);
    }
    
    /**
     * Deep-copies the given group. Nested groups are copied recursively as GroupImpl and all other
     * members as PrincipalImpl, so the copy holds only this package's types and shares no member
     * objects with the source.
     */
    public GroupImpl(Group group) {
        super(group.getName(), TRANSIENT_VARIABLE_COUNT);
        for (Enumeration en = group.members(); en.hasMoreElements(); ) {
            java.security.Principal pr = (java.security.Principal) en.nextElement();
            if (pr instanceof Group) {
                pr = new GroupImpl((Group) pr);
            } else {
                pr = new PrincipalImpl(pr);
            }
            addMember(pr);
        }
    }
    
    public GroupImpl(ObjectId id, String name) {
        super(id, name, TRANSIENT_VARIABLE_COUNT);
    }
    
    /**
     * Adds a member to the group. The member may be a User or another 
     * group
     *
     * @param principal The Principal that is to become a member of the group
     * @return the result of adding the specified Principal to the collection of
     * members of the group
     */
    public boolean addMember(java.security.Principal principal) {
        if (principal == null) {
            throw new NullPointerException("arg0");
        }
        
        // The following statement performs a type check
        Object target = PrincipalImpl.transform(principal);
        
        // Duplicates are detected with equals on the transformed object, so adding an equal
        // principal a second time leaves the group unchanged and returns false.
        if (_members.contains(target))  {
            return false;
        }
        _members.addElement(target);
        return true;
    }
    
    /**
     * Removes a Principal from the group.
     *
     * @param principal the Principal to be removed
     * @return the result of removing the specified Principal from the
     * collection of members of the group
     */
    public boolean removeMember(java.security.Principal principal) {
        if (principal == null) {
            throw new NullPointerException("arg0");
        }
        
        // The following statement performs a type check
        Object target = PrincipalImpl.transform(principal);
        
        if (!_members.contains(target)) {
            return false;
        }
        _members.removeElement(target);
        return true;
    }
    
    public boolean isMember(java.security.Principal principal) {
        if (principal == null) {
            throw new NullPointerException("arg0");
        }
        
        // The following statement performs a type check
        PrincipalImpl.transform(principal);
        
        // The stored member's equals is called with the caller's untransformed principal. Nested
        // groups are searched depth-first, so membership through any level of nesting counts.
        for (int i = 0; i < _members.size(); i++) {
            Principal p = (Principal) _members.elementAt(i);
            if (p.equals(principal)) {
                return true;
            }
            // This allows for recursive membership in Groups
            if (p instanceof Group) {
                if (((Group)p).isMember(principal)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns a snapshot of the unwrapped members. Later adds or removes do not show up in an
     * enumeration that was already returned.
     */
    public Enumeration members() {
        Vector temp = new Vector();
        for (Enumeration en = _members.elements(); en.hasMoreElements(); ) {
            BSTransformable obj = (BSTransformable) en.nextElement();
            temp.add(obj.getWrappedObject());
        }
        return temp.elements();
    }
    
    /**
     * A missing members entry is not fatal. The list is reset to empty and marked modified, and
     * VersionMismatchXcp is thrown only after that, so the object is still usable. A value of the
     * wrong type gives IncompatibleVersionXcp instead.
     */
    public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp,VersionMismatchXcp{
        super.updateTransients();
        boolean versionMismatch = false;
        
        try {
            _members =(ExtVector) get(MEMBERS_ACL_KEY);
            
            if (_members == null) {
                _members =new  ExtVector();
                setModified();
                versionMismatch = true;
                System.out.println("In group and had a problem");
            }
        }catch (ClassCastException e) {
            
            throw new IncompatibleVersionXcp();
        }
        
        if (versionMismatch) {
            throw new VersionMismatchXcp();
        }
    }
    
    public void updateHashtable() {
        super.updateHashtable();
        put(MEMBERS_ACL_KEY,_members);
    }
    
    // Hashtable key used to index the 'members' set of the Group
    // into the _aclHashtable
    private static final String MEMBERS_ACL_KEY = "_members";
    
    // Default Hashtable size used in this Group
    private static final int DEFAULT_HASHTABLE_SIZE = 7;
    
    /**
     * This class persists one transient field, _members, through updateHashtable and
     * updateTransients.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 1;
    
    // _members are java.security.Principals
    private transient ExtVector _members  = new ExtVector();
    static final long serialVersionUID = -630730660366852002L;
    
}

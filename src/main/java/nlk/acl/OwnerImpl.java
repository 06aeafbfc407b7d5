package nlk.acl;

import java.security.Principal;

import nlk.acl.interfaces.BSTransformable;
import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

import us.quadenia.security.acl.LastOwnerException;
import us.quadenia.security.acl.NotOwnerException;
import us.quadenia.security.acl.Owner;

/**
 * Defines the owner of an Access Control List
 * 
 */
public class OwnerImpl extends Transformer implements Owner {
    
    /**
     * Constructs a new Owner instance with one initial owner
     * 
     * @param p The pricipal that becomes the first owner of the ACL
     */
    public OwnerImpl(PrincipalImpl p) {
        this(p,0);
    }
    
    public OwnerImpl(ObjectId id, PrincipalImpl p) {
        this(id,p,0);
    }
    
    /**
     * The count passed to Transformer is the caller's count plus this class's one field, _owners.
     */
    public OwnerImpl(PrincipalImpl p, int transformCount) {
        super(transformCount+TRANSIENT_VARIABLE_COUNT);
        
        if (p == null) {
            throw new NullPointerException("principal");
        }
        
        _owners = new ExtHashtable();
        // Owners are keyed by name, so two principals with the same name cannot both be owners.
        _owners.put(p.getName(),p);
    }
    
    public OwnerImpl(ObjectId id, PrincipalImpl p, int transformCount) {
        super(id, transformCount+TRANSIENT_VARIABLE_COUNT);
        
        if (p == null) {
            throw new NullPointerException("principal");
        }
        // The id is checked only after super has already received it.
        if (id == null) {
            throw new NullPointerException("id");
        }
        
        _owners = new ExtHashtable();
        _owners.put(p.getName(),p);
    }
    
    /**
     * Adds an owner to the list of owners of the ACL. 
     *
     * @param owner is added to the list given that the caller 
     * has the requisite permissions to change the list of owners
     */
    public boolean addOwner(java.security.Principal caller, java.security.Principal owner) throws NotOwnerException {
        
        if (caller == null) {
            throw new NullPointerException("principal");
        }
        if (owner == null) {
            throw new NullPointerException("principal1");
        }
        
        // The type check runs before the ownership check, so an unsupported owner type fails even
        // when the caller is not an owner.
        Object target = PrincipalImpl.transform(owner);
        
        if (isOwner(caller)) {
            // Returns false when the name is already present, even if the stored principal is a
            // different object.
            if (!_owners.containsKey(owner.getName())) {
                _owners.put(owner.getName(),target);
                return true;
            } else {
                return false;
            }
        } else {
            throw new NotOwnerException();
        }
    }
    
    /**
     * Deletes owner from the list of owners of the ACL. In order to do
     * so, however, the caller performing the delete action must be the
     * owner of the ACL.
     *
     * @param caller The principal that makes the request to delete an owner
     * @param owner The principal that is to be deleted from the list of owners
     * @return a boolean value that indicates that an owner has been
     * removed from the list of owners of the ACL
     * @exception NotOwnerException Raised if the caller is not the owner of the ACL
     * @exception LastOwnerException Raised in the attempt to remove the last owner from
     *            the list of owners of the ACL
     */
    public boolean deleteOwner(java.security.Principal caller, java.security.Principal owner) throws NotOwnerException, LastOwnerException {
        
        if (caller == null) {
            throw new NullPointerException("principal");
        }
        if (owner == null) {
            throw new NullPointerException("principal1");
        }
        
        if (isOwner(caller)) {
            // The owner count is checked before the name lookup. With a single owner, any delete
            // throws LastOwnerException, even for a name that is not an owner. A caller may delete
            // itself while other owners remain.
            if (_owners.size() > 1) {
                if (_owners.containsKey(owner.getName())) {
                    _owners.remove(owner.getName());
                    return true;
                } else {
                    return false;
                }
            } else {
                throw new LastOwnerException();
            }
        } else {
            throw new NotOwnerException();
        }
    }
    
    /**
     * Determines whether the parameter is a current owner of this ACL
     *
     * @param other The principal to test for ownership
     * @return true if the parameter is a current owner of this ACL false otherwise
     */
    public boolean isOwner(java.security.Principal other) {
        
        if (other == null) {
            throw new NullPointerException("principal");
        }
        
        // Matching the name is not enough. The stored principal, once unwrapped, must also equal
        // the argument, so a different principal that shares the name is rejected.
        if (_owners.containsKey(other.getName())) {
            Object temp = _owners.get(other.getName());
            Principal pr = (Principal) ((BSTransformable) temp).getWrappedObject();
            return pr.equals(other);
        } else {
            return false;
        }
    }
    
    /**
     * Unlike a group's members, missing owners cannot be rebuilt and are treated as fatal.
     */
    public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp,VersionMismatchXcp{
        super.updateTransients();
        try {
            _owners =(ExtHashtable) get(OWNERS_ACL_KEY);
            
            if (_owners == null) {
                // Missing owners are an essential field
                throw new EssentialFieldMissingXcp();
            }
        }catch (ClassCastException e) {
            throw new IncompatibleVersionXcp();
        }
    }
    
    public void updateHashtable() {
        super.updateHashtable();
        put(OWNERS_ACL_KEY,_owners);
    }
    
    // Hashtable key used to index the 'Owners' set
    // into the _aclHashtable
    private static final String OWNERS_ACL_KEY = "_owners";
    
    // Default Hashtable size used in this Owner
    private static final int DEFAULT_HASHTABLE_SIZE = 7;
    
    private static final int TRANSIENT_VARIABLE_COUNT = 1;
    
    private transient ExtHashtable    _owners;
    static final long serialVersionUID = -630730660366852001L;
    
}

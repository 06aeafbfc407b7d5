package nlk.base;

import nlk.acl.AclImpl;
import nlk.acl.PrincipalImpl;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/** <code>ProjectACL</code> is an 
 * essentially empty class that provides a class to hold project 
 * ACL information. The superclass 
 * provides the ACL data structures and methods.
 * <p>
 * The additional boolean member variable 
 * <code>_inheritFromParentACL</code>
 * is a flag to determine if the project inherits from its
 * parent ACL.
 * <p>
 * The added methods are setInheritFromParentACL and
 * getInheritFromParentACL.
 *
 * @see nlk.acl.AclImpl
 * @see nlk.acl.PrincipalImpl
 * 
 */

public class ProjectACL extends AclImpl
{
	/**
     * Create a new <code>ProjectACL</code> object.<br>
     * The additional boolean member variable 
     * <code>_inheritFromParentACL</code> is private
     * and is set to <code>true</code>.
	 * The `owner' of the ACL list is <i>guest</i>.<br>
     * @see nlk.acl.PrincipalImpl
     *
     */
    public ProjectACL()
    {
        // With no owner given, the ACL owner is the principal "guest".
        super( new PrincipalImpl("guest") );
    }

     /**
     * Create a new <code>ProjectACL</code> object with owner.<br>
     * The additional boolean member variable 
     * <code>_inheritFromParentACL</code> is private
     * and is set to <code>true</code>.
     *
     * @param ownerPrincipal the PrincipalImpl object representing the owner.
     * @see nlk.acl.PrincipalImpl
     *
     */
    public ProjectACL( PrincipalImpl ownerPrincipal )
    {
        super(ownerPrincipal);
    }

     /**
     * Create a new <code>ProjectACL</code> object for the defined
     * <code>ObjectId</code>.<br>  The `owner' of the ACL list
	 * is <i>guest</i>.<br>
     * @see nlk.acl.PrincipalImpl
     *
     */
    public ProjectACL( ObjectId id )
    {
        super(id, new PrincipalImpl("guest"));
    }

    /** Set whether this object inherits from the
     * parent Acl.
     *
     * @param inherit Whether to inherit.
     *
     */
    public void setInheritFromParentACL(boolean inherit) {
        // setModified makes sure the changed flag is written out on the next save.
        _inheritFromParentACL = inherit;
        setModified();
    }

    /** Get whether this object inherits from the
     * parent Acl.
     *
     * @return Whether to inherit.
     *
     */
    public boolean getInheritFromParentACL()
    {
        return _inheritFromParentACL;
    }

    /**
     * Update transient structures for
     * <code>ProjectACL</code>.
     */
    @Override
    public void updateTransients()
	throws IncompatibleVersionXcp,
	       EssentialFieldMissingXcp,
	       VersionMismatchXcp
    {
        super.updateTransients();

        try {
            Boolean temp;

            // Data stored without the flag loads as true. setModified makes sure the default is
            // written back on the next save.
            if ((temp = (Boolean)get(INHERIT_FROM_PARENT_ACL_KEY)) == null)
            {
                _inheritFromParentACL = true;
                setModified();	// to save the update
            }
            else
            {
                _inheritFromParentACL = temp.booleanValue();
            }
        }
        catch (ClassCastException cce) {
            // Any non-Boolean value under the key is treated as data from an incompatible version.
            throw new IncompatibleVersionXcp();
        }
    }

    @Override
    public void updateHashtable()
    {
        super.updateHashtable();

        // Stored as a Boolean, which is the type updateTransients casts to when reading it back.
        put(INHERIT_FROM_PARENT_ACL_KEY,
            _inheritFromParentACL);        
    }

    /**
     * Defaults to true for every constructor.
     */
    private transient boolean _inheritFromParentACL = true;

    private static final String INHERIT_FROM_PARENT_ACL_KEY =
        "_inheritFromParentACL";

    private static final int DEFAULT_HASHTABLE_SIZE = 7;

    private static final int TRANSIENT_VARIABLE_COUNT = 1;

    private static final long serialVersionUID = -630730660366851336L;
}

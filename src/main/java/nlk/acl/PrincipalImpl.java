package nlk.acl;

import java.security.Principal;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

import us.quadenia.security.acl.Group;

/**
 * A named user (account) as stored in an ACL. Two principals are equal when their names are.
 */
public class PrincipalImpl extends Transformer implements Principal
{
    public PrincipalImpl(String name)
    {
        // 0: this class keeps no transient values beyond its own.
        this(name, 0);
    }

    public PrincipalImpl(Principal principal)
    {
        this(principal.getName(), 0);
    }

    public PrincipalImpl(ObjectId id, String name)
    {
        this(id, name, 0);
    }

    /** For subclasses that keep transientCount more values of their own. */
    protected PrincipalImpl(String name, int transientCount)
    {
        // TRANSIENT_VARIABLE_COUNT adds this class's own transient value, _name, to a subclass's
        // count.
        super(transientCount + TRANSIENT_VARIABLE_COUNT);
        if (name == null)
            throw new NullPointerException("name");
        _name = name;
    }

    protected PrincipalImpl(ObjectId id, String name, int transientCount)
    {
        super(id, transientCount + TRANSIENT_VARIABLE_COUNT);
        if (name == null)
            throw new NullPointerException("name");
        _name = name;
    }

    /** For subclasses that set the name themselves (e.g. from their stored values). */
    protected PrincipalImpl(int transientCount)
    {
        super(transientCount + TRANSIENT_VARIABLE_COUNT);
        // Empty until the subclass sets the name.
        _name = "";
    }

    protected PrincipalImpl(ObjectId id, int transientCount)
    {
        super(id, transientCount + TRANSIENT_VARIABLE_COUNT);
        _name = "";
    }

    public String getName()
    {
        return _name;
    }

    protected void setName(String name)
    {
        if (name == null)
            throw new NullPointerException("name");
        _name = name;
        // Marks the object as changed so the new name gets stored.
        setModified();
    }

    /**
     * The storable form of a principal for an ACL: a PrincipalImpl (or subclass) as it is, a group
     * as a GroupImpl, a serializable principal wrapped, any other as a PrincipalImpl of its name.
     */
    public static Object transform(Principal principal)
    {
        if (principal == null)
            throw new NullPointerException("principal");
        // The order matters: a PrincipalImpl subclass is kept as it is, and a Group becomes a
        // GroupImpl before the Serializable check could wrap it.
        if (principal instanceof PrincipalImpl)
            return principal;
        if (principal instanceof Group)
            return new GroupImpl((Group) principal);
        if (principal instanceof java.io.Serializable)
            return new BSWrapper(principal);
        return new PrincipalImpl(principal);
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        // A wrapped principal is compared by the principal inside, so a principal equals its
        // BSWrapper.
        if (o instanceof BSWrapper)
            o = ((BSWrapper) o).getWrappedObject();
        if (!(o instanceof Principal))
            return false;
        // Only names count, so this equals any Principal of the same name; hashCode uses the name
        // too, keeping the two consistent.
        return _name.equals(((Principal) o).getName());
    }

    public int hashCode()
    {
        return _name.hashCode();
    }

    public String toString()
    {
        return _name;
    }

    public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        super.updateTransients();
        try
        {
            // A stored value that is not a String means an incompatible version.
            _name = (String) get(NAME_KEY);
        }
        catch (ClassCastException xcp)
        {
            throw new IncompatibleVersionXcp();
        }
        if (_name == null)
        {
            // Set to "" and marked modified before throwing, so the object still has a name and is
            // stored again with one.
            _name = "";
            setModified();
            throw new VersionMismatchXcp();
        }
    }

    public void updateHashtable()
    {
        super.updateHashtable();
        // Stored under "_name", the key updateTransients reads.
        put(NAME_KEY, _name);
    }

    private transient String _name;

    private static final String NAME_KEY = "_name";
    /**
     * Counts _name; raise it when adding a transient value here.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 1;
    static final long serialVersionUID = -630730660366852003L;
}

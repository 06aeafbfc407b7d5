package nlk.acl.interfaces;

/**
 * An object kept inside an ACL structure (owners, group members, entries, permissions). Either it
 * is one of the ACL's own storable classes, in which case the wrapped object is itself, or it is a
 * wrapper around a foreign serializable object, in which case the wrapped object is that object.
 */
public interface BSTransformable
{
    /**
     * For the ACL's own classes this is the object itself; for a wrapper it is the foreign object
     * inside.
     */
    public Object getWrappedObject();
}

package nlk.acl;

import java.io.Serializable;
import java.lang.reflect.Constructor;

import nlk.acl.interfaces.BSTransformable;
import nlk.base.BaseStorableObject;
import nlk.base.ObjectId;

/**
 * Base of the storable ACL classes. It turns objects handed to an ACL (principals, permissions,
 * entries that may come from another implementation) into objects the ACL can store: its own
 * class when possible, otherwise a {@link BSWrapper} around the serializable object.
 */
public abstract class Transformer extends BaseStorableObject implements BSTransformable
{
    protected Transformer(int transientCount)
    {
        super(transientCount);
    }

    protected Transformer(ObjectId id, int transientCount)
    {
        super(id, transientCount);
    }

    /** A storable ACL object stands for itself. */
    public Object getWrappedObject()
    {
        // A BSWrapper gives the object inside instead, so callers can unwrap any stored ACL object
        // alike.
        return this;
    }

    /**
     * Converts obj to the storable class cls: obj itself when it already is one, a new cls built
     * with cls's copy constructor that takes obj's interface, or a BSWrapper around obj.
     *
     * @exception IllegalArgumentException when obj can be neither converted nor wrapped
     */
    public static Object transform(Class cls, Object obj)
    {
        if (obj == null)
            throw new NullPointerException("obj");
        // A BSWrapper is returned as it is so it is never wrapped twice.
        if (cls.isInstance(obj) || obj instanceof BSWrapper)
            return obj;
        // Only public constructors are seen; of several that fit, the first in getConstructors
        // order wins, and that order is unspecified.
        Constructor[] ctors = cls.getConstructors();
        for (int i = 0; i < ctors.length; i++)
        {
            Class[] params = ctors[i].getParameterTypes();
            // Only a one-argument constructor whose parameter is an interface obj implements
            // counts as a copy constructor.
            if (params.length == 1 && params[0].isInterface() && params[0].isInstance(obj))
            {
                try
                {
                    return ctors[i].newInstance(new Object[] { obj });
                }
                catch (Exception xcp)
                {
                    // fall through to wrapping
                }
            }
        }
        // When no constructor fits or each one throws, a serializable obj is wrapped; anything
        // else is rejected.
        if (obj instanceof Serializable)
            return new BSWrapper(obj);
        throw new IllegalArgumentException("Cannot store an object of class " + obj.getClass().getName());
    }
}

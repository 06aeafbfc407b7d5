package nlk.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration with no elements. ENUMERATION is a shared instance, since it holds no state.
 */
public class EmptyEnumeration
    implements Enumeration
{
    /**
     * Can be shared by any number of callers, since it holds no state.
     */
    public static final EmptyEnumeration ENUMERATION = new EmptyEnumeration();

    public EmptyEnumeration()
    {
    }

    public boolean hasMoreElements()
    {
        return false;
    }

    public Object nextElement()
    {
        // hasMoreElements is always false, so every call throws, as the Enumeration contract
        // requires past the end.
        throw new NoSuchElementException("EmptyEnumeration");
    }
}

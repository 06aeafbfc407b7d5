package nlk.util;

import java.util.Enumeration;

/**
 * An Enumeration over a single object; a null object yields no elements.
 */
public class SingleEnumeration
implements Enumeration {
    /**
     * A null object gives an enumeration that is empty from the start.
     */
    public SingleEnumeration(Object obj) {
	_object = obj;
    }
    
    @Override
    public boolean hasMoreElements() {
	return _object != null;
    }

    /**
     * Hands out the object once. After that it returns null instead of throwing.
     */
    @Override
    public Object nextElement() {
	Object obj = _object;
	_object = null;
	return obj;
    }

    protected Object _object = null;
}

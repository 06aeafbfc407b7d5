package nlk.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumeration class that produces the keys under which a vector's contents are stored: idKey,
 * then "_size", then "vec_0", "vec_1", ... for each element. Null elements are left out, as they
 * are by VectorElementsEnumeration, so the two walk in step; "_size" restores the length.
 * @see VectorElementsEnumeration
 */
public class VectorKeysEnumeration
    implements Enumeration
{
    public VectorKeysEnumeration(Vector v, String idKey)
    {
        _idKey = idKey;
        _indices = nonNullIndices(v);
    }

    public boolean hasMoreElements()
    {
        return _curIndex < _indices.length + NUM_SPECIAL_ELEMENTS;
    }

    public Object nextElement()
    {
        Object obj;

        if ( _curIndex == 0 ) {
            obj = _idKey;
        }
        else if ( _curIndex == 1 ) {
            obj = SIZE_KEY;
        }
        else if ( _curIndex < _indices.length + NUM_SPECIAL_ELEMENTS ) {
            // The key carries the element's index in the vector, not its position here: [a, null,
            // c] gives idKey, "_size", "vec_0", "vec_2".
            obj = ELEMENT_KEY_PREFIX + _indices[_curIndex - NUM_SPECIAL_ELEMENTS];
        }
        else {
            throw new java.util.NoSuchElementException("VectorKeysEnumeration");
        }

        _curIndex++;
        return obj;
    }

    /**
     * The indices of the vector's non-null elements, in order.
     */
    static int[] nonNullIndices(Vector v)
    {
        int size = v.size();
        // Sized for the case with no nulls, then trimmed to count below.
        int[] indices = new int[size];
        int count = 0;

        for ( int i = 0; i < size; i++ ) {
            if ( v.elementAt(i) != null ) {
                indices[count++] = i;
            }
        }

        int[] result = new int[count];
        System.arraycopy(indices, 0, result, 0, count);
        return result;
    }

    /**
     * The count of keys given ahead of the elements' keys: the id key and the size key.
     */
    static public final int NUM_SPECIAL_ELEMENTS = 2;

    static public final String SIZE_KEY = "_size";
    static public final String ELEMENT_KEY_PREFIX = "vec_";

    private int _curIndex;
    private int[] _indices;
    private String _idKey;
}

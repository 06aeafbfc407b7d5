package nlk.util;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * Enumeration class that produces a vector's stored values, in step with VectorKeysEnumeration:
 * the object id, the vector's size (an Integer), then each non-null element.
 * @see VectorKeysEnumeration
 */
public class VectorElementsEnumeration
    implements Enumeration
{
    /**
     * Takes a snapshot of the vector's contents now.
     */
    public VectorElementsEnumeration(Vector v, ObjectId objectId)
    {
        _objectId = objectId;
        // The size from before nulls are dropped, so a reader can restore the full length with the
        // gaps.
        _size = v.size();

        // The same helper as VectorKeysEnumeration, so both skip the same nulls and their entries
        // stay paired.
        int[] indices = VectorKeysEnumeration.nonNullIndices(v);

        _elements = new Object[indices.length];
        for ( int i = 0; i < indices.length; i++ ) {
            _elements[i] = v.elementAt(indices[i]);
        }
    }

    public boolean hasMoreElements()
    {
        // Two special values, then one for each non-null element.
        return _curIndex < _elements.length + VectorKeysEnumeration.NUM_SPECIAL_ELEMENTS;
    }

    public Object nextElement()
    {
        Object obj;

        if ( _curIndex == 0 ) {
            obj = _objectId;
        }
        else if ( _curIndex == 1 ) {
            obj = Integer.valueOf(_size);
        }
        else if ( _curIndex < _elements.length + VectorKeysEnumeration.NUM_SPECIAL_ELEMENTS ) {
            // For [a, null, c] under id X this gives X, 3, a, c.
            obj = _elements[_curIndex - VectorKeysEnumeration.NUM_SPECIAL_ELEMENTS];
        }
        else {
            throw new java.util.NoSuchElementException("VectorElementsEnumeration");
        }

        _curIndex++;
        return obj;
    }

    private int _curIndex;
    private int _size;
    private Object[] _elements;
    private ObjectId _objectId;
}

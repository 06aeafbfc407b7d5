package us.quadenia.ds;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Vector whose elements can be sorted by their string form. This is the spell checker's
 * nlk.spchker.SortableVector under the name the utility classes use.
 */
public class SortableVector extends nlk.spchker.SortableVector {

    public SortableVector() {
        // Initial capacity 10, the same default as java.util.Vector.
        super(10);
    }

    /** Creates an empty vector with the given initial capacity. */
    public SortableVector(int capacity) {
        super(capacity);
    }

    /** Copies the elements of v, in order. */
    public SortableVector(Vector v) {
        super(v);
    }

    /** Copies the elements of e, in order. */
    public SortableVector(Enumeration e) {
        super(e);
    }

    /** Copies the elements of e, in order; nelems is the expected count. */
    public SortableVector(Enumeration e, int nelems) {
        super(e, nelems);
    }
}

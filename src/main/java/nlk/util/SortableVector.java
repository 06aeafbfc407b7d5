package nlk.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Vector whose elements can be sorted by their string form (toString), in ascending order.
 * The sorting itself is nlk.spchker.SortableVector's; this is the name the rest of nlk uses.
 */
public class SortableVector
    extends nlk.spchker.SortableVector
{
    public SortableVector()
    {
        // Ten is the initial capacity, the same as a plain Vector's default.
        super(10);
    }

    public SortableVector(int capac)
    {
        super(capac);
    }

    public SortableVector(Vector v)
    {
        super(v);
    }

    public SortableVector(Enumeration e)
    {
        super(e);
    }

    public SortableVector(Enumeration e, int nelems)
    {
        super(e, nelems);
    }
}

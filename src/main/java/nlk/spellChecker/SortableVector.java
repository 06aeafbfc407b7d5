package nlk.spellChecker;

import java.util.Enumeration;
import java.util.Vector;

public class SortableVector extends Vector
{
    public SortableVector(int capac)
    {
        super(capac);
    }
    
    public SortableVector(Vector v)
    {
        super(v.size()+1);
        for (int i=0, j=v.size(); i<j; ++i)
        {
            addElement(v.elementAt(i));
        }
    }
    
    public SortableVector(Enumeration E)
    {
        // This Vector is discarded; elements go into this object, which got the default capacity
        // from the implicit super().
        new Vector();
        while (E.hasMoreElements())
        {
            addElement(E.nextElement());
        }
    }
    
    public SortableVector(Enumeration E, int nelems)
    {
        // As above, nelems is only used for a throwaway Vector.
        new Vector(nelems+1);
        while (E.hasMoreElements())
        {
            addElement(E.nextElement());
        }
    }

    /**
     * Sorts in place by each element's toString(), in ascending string order; equal keys may be
     * reordered.
     */
    public void sort()
    {
        int p = 0, r = size() - 1;
        quickSort(p, r);
    }

    // sorts the elements in [p, r] of this vector, using their toString() result.
    private void quickSort(int p, int r)
    {
        if (p < r)
        {
            int q = quickSortPart(p, r);
            quickSort(p, q);
            quickSort(q+1, r);
        }
    }

    // return q, the 'middle' element-index in partition vector elements(p, r).
    private int quickSortPart(int p, int r)
    {
        // we will put elements less or equal to Vp to the left,
        // the rest to the right.

        // pick Vp as the left element, and set two pointers (i, j)

        String Vp = elementAt(p).toString();
        // Hoare partition: pointers start just outside the range so the do-while steps land on p
        // and r first.
        int i = p - 1;
        int j = r + 1;

        while (true)
        {
            // find an element not greater than Vp (move j)
            do
            {
                j--;
            } while (elementAt(j).toString().compareTo(Vp) > 0);

            // find an element not less than Vp (move i)
            do
            {
                i++;
            } while (elementAt(i).toString().compareTo(Vp) < 0);

            //if we have reached j, the partition is complete and j is index of q:
            if (i >= j)
            {
                // Returns j rather than i so the ranges [p, q] and [q+1, r] are both non-empty and
                // the recursion terminates.
                return j;
            }
            // interchange (i,j)
            Object Vi = elementAt(i);
            setElementAt(elementAt(j), i);
            setElementAt(Vi, j);
        }
    }
}

package nlk.spchker;

import java.util.Enumeration;
import java.util.Vector;

/** Sortable vector
 */

public class SortableVector extends Vector
{
  /**
   * Creates a sortable vector with the given initial capacity
   *
   * @param  capac   initial capacity
   */  

  public SortableVector(int capac)
  {
    super (capac);
  }

  /**
   * Builds a SortableVector from a Vector
   *
   * @param v A Vector with an undetermined number of String elements to
   *          sort at any time.
   */

  public SortableVector(Vector v)
  {
    // Capacity is one more than the source size; elements are copied in order, so the source stays
    // unchanged.
    super (v.size()+1);
    for (int i = 0, j = v.size();
         i < j; i++)
      addElement(v.elementAt(i));
  }

  /**
   * Builds a SortableVector from an Enumeration
   *
   * @param E A Enumeration with an undetermined number of String elements to
   *          sort at any time.
   */

  public SortableVector (Enumeration E)
  {
    // The local Vector is not used; elements go straight into this vector.
    Vector V = new Vector ();
    while (E.hasMoreElements())
      addElement (E.nextElement ());
  }

  /**
   * Builds a SortableVector from an Enumeration
   *
   * @param E A Enumeration with an undetermined number of String elements to
   *          sort at any time.
   */

  public SortableVector (Enumeration E, int nelems)
  {
    Vector V = new Vector (nelems+1);
    while (E.hasMoreElements())
      addElement (E.nextElement ());
  }


  /**
   * Sorts the vector
   */

  public void sort ()
  {
    int p=0;
    int r=size()-1;

    quickSort(p,r);
  }


  /**
   * Executes a Quicksort algorithm
   *
   * @param p   Lower positional index for sorting
   * @param r   Higher positional index
   */

  private void quickSort(int p, int r)
  {
    // Hoare partition: elements p..q are no greater than those in q+1..r, so q itself is included
    // in the left recursion.
    if (p<r)
    {
      int q = quickSortPart(p,r);
      quickSort(p,q);
      quickSort(q+1,r);
    }
  }


  /**
   * Auxiliary method for method quickSort
   *
   * @param p   Lower positional index for sorting
   * @param r   Higher positional index
   */

  private int quickSortPart (int p, int r)
  {
    // The pivot is the first element's string; the scans stop at it, so i and j never run outside
    // p..r.
    String Vp = elementAt(p).toString();
    int i=p-1;
    int j=r+1;
    Object Vi;
    while (true)
    {
      while (true)
      {
        j--;
        if (elementAt(j).toString().compareTo(Vp)<=0)
          break;
      }
      while (true)
      {
        i++;
        if (elementAt(i).toString().compareTo(Vp)>=0)
          break;
      }
      if (i<j)
      {
        Vi  = elementAt(i);
        setElementAt(elementAt(j), i);
        setElementAt(Vi, j);
      }
      else
      {
        return j;
      }
    }
  }
}

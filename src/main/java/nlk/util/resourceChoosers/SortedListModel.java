package nlk.util.resourceChoosers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements in the order given by a comparator, so entries always
 * appear in the same order however they were added. Elements that compare equal keep the order
 * they were added in.
 */
public class SortedListModel
    extends AbstractListModel
{
    public SortedListModel(Comparator comparator)
    {
        _comparator = comparator;
    }

    public int getSize()
    {
        return _items.size();
    }

    public Object getElementAt(int index)
    {
        return _items.get(index);
    }

    public boolean isEmpty()
    {
        return _items.isEmpty();
    }

    /**
     * Inserts the element after the last element that sorts before or with it.
     */
    public void add(Object o)
    {
        int index = insertionIndex(o);

        _items.add(index, o);
        fireIntervalAdded(this, index, index);
    }

    /**
     * Adds all the items and sorts the list once.
     */
    public void addAll(Collection items)
    {
        if ( items.isEmpty() ) {
            return;
        }

        // Appending everything and sorting once is cheaper than one insertion each.
        // Collections.sort is stable, so equal elements stay in the order they were added.
        _items.addAll(items);
        Collections.sort(_items, _comparator);
        fireContentsChanged(this, 0, _items.size() - 1);
    }

    public void clear()
    {
        int size = _items.size();

        // No event for an empty list, because the range 0..-1 would name no rows.
        if ( size > 0 ) {
            _items.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    /**
     * The position of the item, or -1 when it is not in the list.
     */
    public int indexOf(Object o)
    {
        return _items.indexOf(o);
    }

    public boolean contains(Object o)
    {
        return _items.contains(o);
    }

    public boolean remove(Object o)
    {
        int index = _items.indexOf(o);

        if ( index < 0 ) {
            return false;
        }
        _items.remove(index);
        fireIntervalRemoved(this, index, index);
        return true;
    }

    /**
     * Binary search for the first element that sorts after o. Comparing with <= puts o after all
     * equal elements, so equal elements keep the order they were added in. Example: in [1, 2, 2,
     * 3], adding 2 gives index 3.
     */
    private int insertionIndex(Object o)
    {
        int low = 0;
        int high = _items.size();

        while ( low < high ) {
            // The unsigned shift halves the sum correctly even if low + high passes
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;

            if ( _comparator.compare(_items.get(mid), o) <= 0 ) {
                low = mid + 1;
            }
            else {
                high = mid;
            }
        }
        return low;
    }

    private final Comparator _comparator;
    private final ArrayList _items = new ArrayList();
}

package nlk.folderBrowser;

import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps HistoryEntry objects oldest first, at index 0, and newest last. Adding past the cap drops
 * the oldest, and an entry re-added for the same resource moves to the end.
 */
public class HistoryList extends Vector implements java.io.Serializable {

	static final long serialVersionUID = 1234567L;
	
	private int _max = 100;

	/** Constructs a HistoryList with maximum number of elements=100
	 */
	public HistoryList() {
	}

	/** Set maximum elements kept in History
	  * @param max Maximum number of history entries
	  */ 
	public void setMaxEntries(int max) {
		// A negative max is ignored, but listeners are still notified. Shrinking drops the oldest
		// first: 5 entries with max 3 removes indexes 0 and 1 of the old list.
		if (max >= 0) {
			_max = max;
			while (this.size() > max) 
				removeElementAt(0);
		}
		notifyListeners();
	}

	/** Get maximum number of entries allowed in list
	  * @return maximum number of history entries
	  */
	public int getMaxEntries() {
		return _max;
	}

	/** interface definition for ListDataListeners
	  */
	public static interface ListDataListener {
		public void listDataChanged();
	}

	/**
	 * Listeners are not serialized, so a deserialized list has none until addListDataListener is
	 * called again.
	 */
	private transient java.util.Vector _listeners;
	/** Add ListDataListener for this list
	  * @param l Listener
	  */
	public void addListDataListener(ListDataListener l) {
		if (_listeners == null)
			_listeners = new Vector();

		_listeners.addElement(l);
	}

	/** Add to history list of user accessed folders
	  * @param entry HistoryEntry
	  */
	public void addEntry(HistoryEntry entry) { 

		/* check to see the entry is already in list
		 */
		Iterator it = this.iterator();
		HistoryEntry e;
		while (it.hasNext()) {
			e = (HistoryEntry)it.next();
			// Same server id and resource id counts as the same entry. Removing it first means the
			// new entry goes to the end and does not also count against the cap.
			if (e._ref.getServerId().equals(entry._ref.getServerId()) &&
			e._ref.getResourceId().equals(entry._ref.getResourceId())) {
					this.removeElement(e);
					// Only the first match is removed. Breaking out also stops the iterator being
					// used after the Vector was changed under it, which would throw
					// ConcurrentModificationException.
					break;
			}
		}	

		// At most one entry is evicted per add, taken from index 0, the oldest.
		if (this.size()+1 > _max && this.size() > 0)
			this.removeElementAt(0);

		super.addElement(entry);
		notifyListeners();
	}

	/** Clear all entries in the history table */
	public void clear() {
		super.clear();
		notifyListeners();
	}

	private void notifyListeners() {
		if (_listeners==null)
			return;
		Iterator it = _listeners.iterator();
		ListDataListener l;
		while (it.hasNext()) {
			l = (ListDataListener)it.next();
			l.listDataChanged();
		}
	}

	/** Superclass for implementing Comparator interface 
	  */
	public abstract static class HistoryListComparator implements java.util.Comparator {
		/**
		 * Public and mutable, so callers flip it to reverse the sort direction.
		 */
		public boolean _ascend = true;
	}	

	/** Use to sort history entries by access date 
	  */
	public static class DateComparator extends HistoryListComparator {
		/** Created with descending order
		  */
		public DateComparator() {
			// Dates sort newest first by default.
			_ascend = false;
		}
		/** Compare two Object, assume them to be of type HistoryEntry
		  */
		public int compare(Object o1, Object o2) {
			HistoryEntry entry1 = (HistoryEntry)o1;
			HistoryEntry entry2 = (HistoryEntry)o2;
			if (_ascend)
				return entry1._accessTime.compareTo(entry2._accessTime);
			else
				return entry2._accessTime.compareTo(entry1._accessTime);
		}
	}

	/** Use to sort history entries by resource name
	  */
	public static class NameComparator extends HistoryListComparator {
		/** Compare two Object,should be HistoryEntry objects
		  */
		public int compare(Object o1, Object o2) {
			HistoryEntry entry1 = (HistoryEntry)o1;
			HistoryEntry entry2 = (HistoryEntry)o2;
			if (_ascend)
				return entry1._resourceName.compareToIgnoreCase(entry2._resourceName);
			else
				return entry2._resourceName.compareToIgnoreCase(entry1._resourceName);
		}
	}
	/** Use to sort history entries by resource location
	  */
	public static class LocationComparator extends HistoryListComparator {
		/** Compare two Object,should be HistoryEntry objects
		  */
		public int compare(Object o1, Object o2) {
			HistoryEntry entry1 = (HistoryEntry)o1;
			HistoryEntry entry2 = (HistoryEntry)o2;
			if (_ascend)
				return entry1.getPathString().compareTo(entry2.getPathString());
			else
				return entry2.getPathString().compareTo(entry1.getPathString());
		}
	}
}

package nlk.folderBrowser;

import java.util.Iterator;
import java.util.Vector;

/** For keeping track of user notification of Items
 */
public class NotificationList extends java.util.Vector implements java.io.Serializable {

	/**
	 * Listeners are not serialized, so a deserialized list has none until added again.
	 */
	private transient java.util.Vector _listeners;

	/** Listener notified when the list contents change
	  */
	public static interface ListDataListener {
		public void listDataChanged();
	}

	/** Add ListDataListener for this list
	  * @param l Listener
	  */
	public void addListDataListener(ListDataListener l) {
		if (_listeners == null)
			_listeners = new Vector();

		_listeners.addElement(l);
	}

	/** Add to the notification list.
	  * @param entry Rule to fire notifications
	  */
	public void addEntry(nlk.indexer.Rule entry) { 
		// Rules are appended with no cap and no duplicate check.
		super.addElement(entry);
		notifyListeners();
	}

	/** Add to the notification list using vector of notifications
	  */
	public void addEntry(Vector rules) {
		// Appends all rules in their order and sends one notification for the whole batch. A null
		// vector makes addAll throw.
		super.addAll(rules);
		notifyListeners();
	}

	public void clear() {
		// Overridden so clearing also notifies listeners.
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
	public abstract static class NotificationListComparator implements java.util.Comparator { public boolean _ascend = true;
	}

	/** Use to sort rules by execution time 
	  */
	public static class DateComparator extends NotificationListComparator {
		/** Created with descending order
		  */
		public DateComparator() {
			// Execution times sort latest first by default.
			_ascend = false;
		}
		/** Compare two Object, assume them to be of type Rule
		  */
		public int compare(Object o1, Object o2) {
			nlk.indexer.Rule entry1 = (nlk.indexer.Rule)o1;
			nlk.indexer.Rule entry2 = (nlk.indexer.Rule)o2;
			if (_ascend) 
				return entry1.getExecutionTime().compareTo(entry2.getExecutionTime());
			else
				return entry2.getExecutionTime().compareTo(entry1.getExecutionTime());
		}
	}

	/** Use to sort rules by server name
	  */
	public static class NameComparator extends NotificationListComparator {
		/** Compare two Object, should be Rule objects
		  */
		public int compare(Object o1, Object o2) {
			// Server names compare case-insensitively.
			nlk.indexer.Rule entry1 = (nlk.indexer.Rule)o1;
			nlk.indexer.Rule entry2 = (nlk.indexer.Rule)o2;
			if (_ascend)
				return entry1.getServerName().compareToIgnoreCase(entry2.getServerName());
			else
				return entry2.getServerName().compareToIgnoreCase(entry1.getServerName());
		}
	}

	/** Use to sort rules by condition
	  */
	public static class LocationComparator extends NotificationListComparator {
		/** Compare two Object,should be Rule objects
		  */
		public int compare(Object o1, Object o2) {
			// Despite the class name, rules are ordered by getCondition.
			nlk.indexer.Rule entry1 = (nlk.indexer.Rule)o1;
			nlk.indexer.Rule entry2 = (nlk.indexer.Rule)o2;
			if (_ascend)
				return entry1.getCondition().compareTo(entry2.getCondition());
			else
				return entry2.getCondition().compareTo(entry1.getCondition());
		}
	}
}

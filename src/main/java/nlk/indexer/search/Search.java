/*
 * Runs one query across several search workers (local, index server, private server and web),
 * chosen from a SearchSpec, and gathers their hits into one shared list. start and stop act on
 * every worker in list order. Workers call back update with each batch of new hits and finished
 * when they end, and finished sets stopTime once all of them report a status above 1. The _stop
 * flag set by stop makes update drop batches from workers that are still running. Two Swing table
 * models show the worker rows and the hits, and getWorkers and getHits give read-only live views
 * of the same lists.
 */
package nlk.indexer.search;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import nlk.indexer.ResultTableModel;
import nlk.indexer.SearchMod;
import nlk.indexer.SearchResult;
import nlk.indexer.SearchSpec;

public class Search {

    /**
        List of current SearchWorkers.
    */
    private final List workers = new ArrayList();
    /**
     * Hits from all workers in arrival order; sortHits reorders this list in place.
     */
    private final List hits = new ArrayList();
    private final WorkersTableModel workersTableModel = new WorkersTableModel();
    private final AbstractTableModel hitsTableModel = new ResultTableModel(((SearchMod) SearchMod.getModule())._i18n);
    private final String query;
    /**
     * -1 means "not set yet" for both times; isFinished and getElapsedTime test for it.
     */
    private long startTime = -1;
    private long stopTime = -1;
    public SearchSpec searchSpec;
    /**
     * Set by stop and cleared by start; while true, update discards incoming hits.
     */
    private boolean _stop = false;

    public Search(String query) {
        this(new SearchSpec(query));
    }

    public Search(SearchSpec ss) {
        searchSpec = ss;
        // query always holds the local query text, even when only server or web workers are
        // created.
        query = ss.localQuery;
        if(ss.searchLocal) {
            workers.add(new LocalCMapSearchWorker(this, ss.localQuery));
        }
        // Workers are appended as local, index server, private server, then web, and that order is
        // the row order of the workers table. Both server branches need a non-empty serverQuery,
        // and the private one also needs searchPrivate.
        if(ss.searchServer && !ss.serverQuery.equals("")) {
            IndexServerSearchFactory issf =
                new IndexServerSearchFactory(this, ss.serverQuery);
	    Enumeration e = issf.getElements();
	    while (e.hasMoreElements())
		workers.add((IndexServerSearchWorker) e.nextElement());
        }
		if(ss.searchServer && ss.searchPrivate && !ss.serverQuery.equals("")) {
			PrivateServerSearchFactory pssf = new PrivateServerSearchFactory(this, ss.serverQuery);
			Enumeration e = pssf.getElements();
			while (e.hasMoreElements()) {
				workers.add((PrivateServerSearchWorker) e.nextElement());
			}
		}
        // The web worker is skipped whenever a type restriction is selected, even if searchWeb is
        // true.
        if(ss.searchWeb && !ss.typeRestrictSelected && !ss.webQuery.equals("")) {
            workers.add(new WebSearchWorker(this, ss.webQuery,
                                            ss.rootWebQuery, ss.cmc,
                                            ss.wsSearchType));
        }
    }

    /**
     * Delegates to each worker's restart in list order; startTime, stopTime and _stop are left as
     * they are.
     */
    public void restart() {
        System.out.println("There are " + workers.size() + " workers to restart.");
        for(int i = 0; i < workers.size(); i++) {
            GenericSearchWorker gsw = (GenericSearchWorker) workers.get(i);
            System.out.println("Worker " + gsw.getSiteName() + " into restart");
            gsw.restart();
        }
    }

    public String getQuery() {
        return query;
    }

    public List getWorkers() {
        // The anonymous AbstractList overrides only get and size, so callers cannot add or remove,
        // and later additions to workers show through.
        return new AbstractList() {
                public Object get(int i) {
                    return workers.get(i);
                }
                public int size() {
                    return workers.size();
                }
            };
    }

    public List getHits() {
        return new AbstractList() {
                public Object get(int i) {
                    return hits.get(i);
                }
                public int size() {
                    return hits.size();
                }
            };
    }

    /**
        starts all SearchWorkers.
    */
    public void start() {
        // Cleared before any worker starts, so hits from the new run are not dropped by update.
        _stop = false;
        startTime = System.currentTimeMillis();
        ListIterator workersItr = workers.listIterator();
        while(workersItr.hasNext()) {
            GenericSearchWorker worker = (GenericSearchWorker) workersItr.next();
            worker.start();
        }
    }

    /**
        stops all SearchWorkers.
    */
    public void stop() {
        _stop = true;
         ListIterator workersItr = workers.listIterator();
        while(workersItr.hasNext()) {
            GenericSearchWorker worker = (GenericSearchWorker) workersItr.next();
            worker.cancel();
        }
        // Set after all cancels, so isFinished turns true at once even if a worker thread has not
        // yet stopped.
        stopTime = System.currentTimeMillis();
    }

    public boolean isFinished() {
        return stopTime != -1;
    }

    /**
     * Example: started at 1000 and stopped at 1500 gives 500; never started gives 0; still running
     * gives now minus 1000. Math.max keeps the result from going negative.
     */
    public long getElapsedTime() {
        if(startTime == -1) {
            return 0;
        } else if(stopTime != -1) {
            return Math.max(0, stopTime - startTime);
        } else {
            return Math.max(0, System.currentTimeMillis() - startTime);
        }
    }

    public void finished(GenericSearchWorker finishedWorker) {
        // check if all workers finished
        // if so, then set stopTime
        ListIterator workersItr = workers.listIterator();
        boolean allWorkersFinished = true;
        // The loop exits at the first worker with status 0 or 1 (Ready or Running); statuses 2 to
        // 4 count as done.
        while(workersItr.hasNext() && allWorkersFinished) {
            GenericSearchWorker worker = (GenericSearchWorker) workersItr.next();
            // status above 1 (running) means the worker is done
            allWorkersFinished &= (worker.getStatus() > 1);
        }
        if(allWorkersFinished) {
            stopTime = System.currentTimeMillis();
        }
    }

     /**
      * Runs only while _stop is false, so batches that come in after stop are ignored.
      */
     public void update(List newHits) {
		 if (_stop == false) {
			 int oldHitCount = hits.size();
			 hits.addAll(newHits);
			 ((ResultTableModel)hitsTableModel).addResults(new Vector(newHits));
			 int newHitCount = hits.size();
			 // The workers table is refreshed only when the batch added hits (an empty batch does
			 // nothing), because its Hits column has changed.
			 if(newHitCount > oldHitCount) {
				 workersTableModel.fireTableDataChanged();
			 }
		 }
		 // else old async query, ignore.
    }

    private static abstract class GetComparable {
        abstract Comparable get(Object o);
    }

    private static class PropertyComparator implements Comparator {
        private final GetComparable getComparable;
        private final boolean ascending;
        PropertyComparator(GetComparable getComparable, boolean ascending) {
            this.getComparable = getComparable;
            this.ascending = ascending;
        }
        /**
         * Descending order swaps the arguments instead of negating the result. A null key from get
         * on the first argument throws NullPointerException.
         */
        public int compare(Object o1, Object o2) {
            if(ascending) {
                return getComparable.get(o1).compareTo(getComparable.get(o2));
            } else {
                return getComparable.get(o2).compareTo(getComparable.get(o1));
            }
        }
	public boolean equals(Object o) { return super.equals(o); }
    }

    private class WorkersTableModel extends AbstractTableModel
    {
        /**
         * Column order must match cases 0 to 6 in getValueAt.
         */
        private String[] columnNames = { "Source", "Status", "Hits", "Total Hits", "No Perm", "Last Hit #", "Total Time (ms)" } ;

        public int getRowCount() { return workers.size(); }

        public int getColumnCount() { return columnNames.length; }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Class getColumnClass(int col) { return String.class; }

        private String getWorkerStatus(GenericSearchWorker worker) {
            switch(worker.getStatus()) {
            case 0:
                return "Ready";
            case 1:
                return "Running";
            case 2:
                return "Interrupted";
            case 3:
                return "Finished";
            case 4:
                return "Aborted";
            default:
                return "<unknown status>";
            }
        }

        public Object getValueAt(int row, int col) {
            GenericSearchWorker worker = (GenericSearchWorker) workers.get(row);
            switch(col) {
            case 0: return worker.getSiteName();
            case 1: return getWorkerStatus(worker);
            case 2: return Integer.toString(worker.getNHits());
            case 3: return Integer.toString(worker.getTotalHitNumber(worker.getSiteName()));
            case 4: return Integer.toString(worker.getNoPermNumber(worker.getSiteName()));
            case 5: return Integer.toString(worker.getLastHitNumber(worker.getSiteName()));
            // Total Time column shows readIdleTime, which WebSearchWorker.finished sets to
            // milliseconds since its start.
            case 6: return Long.toString(worker.getReadIdleTime());
            default: throw new ArrayIndexOutOfBoundsException(col);
            }
        }
    }

    public TableModel getWorkersTableModel() {
        return workersTableModel;
    }

    public TableModel getHitsTableModel() {
        return hitsTableModel;
    }

    /**
     * Indexed by model column: 0 and 2 sort by name, 1 by description; any other index throws
     * ArrayIndexOutOfBoundsException in sortHits.
     */
    private static final GetComparable[] sortHitsKeys = {
        new GetComparable() { Comparable get(Object o) { return ((SearchResult) o).getName(); } }, // name
        new GetComparable() { Comparable get(Object o) { return ((SearchResult) o).getDesc(); } }, // description
        new GetComparable() { Comparable get(Object o) { return ((SearchResult) o).getName(); } },
    };

    public void sortHits(int modelColIndex, boolean ascending) {
        GetComparable key = sortHitsKeys[modelColIndex];
        // Sorts the shared hits list in place, then tells the hits table's listeners that all data
        // changed.
        Collections.sort(hits, new PropertyComparator(key, ascending));
        hitsTableModel.fireTableDataChanged();
    }

    public void showNextStatus() {
        // Prints every key and value of searchSpec.hitNumbers; Hashtable key order is unspecified.
        Hashtable nextTable = searchSpec.hitNumbers;
        System.out.println("\nStatus for Next button");
        Enumeration e = nextTable.keys();
        while(e.hasMoreElements()) {
            String name = (String) e.nextElement();
            Object val = nextTable.get(name);
            System.out.println(name + " : " + val);
        }
    }
}

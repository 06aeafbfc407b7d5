package nlk.indexer.search;

import core.util.I18N;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;

import nlk.indexer.SearchMod;
import nlk.indexer.SearchResult;
import nlk.util.resourceChoosers.SwingWorker;

/**
 * A search that happens in a seperate thread. This is a generic Search
 * infrastructure, designed to support various third party searching services.
 */
public abstract class GenericSearchWorker extends SwingWorker {
	/**
	 * The worker only reads and writes hit counters in search.searchSpec.hitNumbers, so counters
	 * for a site outlive one worker and are shared by every worker of the same client search.
	 */
	protected final Search search; // client search
	protected final HashMap bindingsMap = new HashMap(); // associative pair
															// hashmap for
															// searching
	protected final String query; // query string (field:search term AND ...)
	/**
	 * Swapped for a new list, or set to null, by updateSearch, so code must not hold a reference
	 * to it across a flush.
	 */
	protected ArrayList buffer; // buffer of search results
	protected int nHits = 0; // number of hits
	protected boolean updateNeeded = false; // is the display needed to be
											// updated
	protected long readIdleTime = 0; // time to finish search
	protected Date _startTime; // time this search was started
	protected I18N _i18n; // locale specific text

	// Number of error or informational results that are not real hits
	protected static int resultTotalCorrection = 0;

	/**
	 * Static and unsynchronized, so the correction is shared by every worker in the JVM, not kept
	 * per search.
	 */
	public static int getResultTotalCorrection() {
		return resultTotalCorrection;
	}

	public static void incResultTotalCorrection(int numInfoResults) {
		resultTotalCorrection += numInfoResults;
	}

	public static void clearResultTotalCorrection() {
		resultTotalCorrection = 0;
	}

	/**
	 * Constructs a new generic SearchWorker
	 * 
	 * @param search
	 *            ClientSearch to which the results of this search will be
	 *            delivered
	 * @param query
	 *            a string comprised of the boolean query and field tags e.g.
	 *            (description:goose)
	 */
	public GenericSearchWorker(Search search, String query) {
		// Both finals are set before anything else because getSiteName and the counter helpers in
		// subclasses depend on search being non-null.
		this.search = search;
		this.query = query;
		buffer = new ArrayList();
		_startTime = new Date();
		_i18n = ((SearchMod) SearchMod.getModule())._i18n;
		// Each new worker resets the shared correction, so building a worker partway through a
		// search discards the count gathered so far.
		clearResultTotalCorrection();
	}

	/**
	 * Per-site counters in hitNumbers are not reset here, so a restarted search continues paging
	 * from the last hit number already stored.
	 */
	public void restart() {
		super.restart();
		nHits = 0;
		updateNeeded = false;
		readIdleTime = 0;
		buffer = new ArrayList();
		_startTime = new Date();
		clearResultTotalCorrection();
	}

	// Structure to hold the total number of results returnable from a site
	public void setTotalHitNumber(String field, int val) {
		// Keys are the site name plus a suffix: "-thn" total, "-hn" last hit, "-nh" hits received,
		// "-npm" no-permission hits. All share one map, so a site name that ends in one of these
		// suffixes could collide with another key.
		search.searchSpec.hitNumbers.put((field + "-thn"), val);
	}

	public int getTotalHitNumber(String field) {
		Integer total = (Integer) search.searchSpec.hitNumbers.get(field
				+ "-thn");
		// A missing total reads as 0; use getTotalSet to tell "unset" apart from a real total of
		// 0.
		if (total != null)
			return total.intValue();
		else
			return 0;
	}

	// Has a total been set for this site
	public boolean getTotalSet(String field) {
		Integer total = (Integer) search.searchSpec.hitNumbers.get(field
				+ "-thn");
		if (total != null)
			return true;
		else
			// No total has been set
			return false;
	}

	// Number of the last hit retrieved from a site
	public void setLastHitNumber(String field, int val) {
		search.searchSpec.hitNumbers.put((field + "-hn"), val);
	}

	public int getLastHitNumber(String field) {
		Integer val = (Integer) search.searchSpec.hitNumbers.get(field + "-hn");
		if (val != null) {
			return val.intValue();
		} else
			return 0;
	}

	// Number of hits returned from a server
	public int getNumHits(String field) {
		Integer val = (Integer) search.searchSpec.hitNumbers.get(field + "-nh");
		if (val != null) {
			return val.intValue();
		} else
			return 0;
	}

	public void incNumHits(String field, int val) {
		int numAlready = getNumHits(field);
		search.searchSpec.hitNumbers.put((field + "-nh"), numAlready + val);
	}

	// Are there more results to get on this site
	public boolean moreResultsToGet(String siteName) {
		// Servers marked as old are queried in one go and are never paged again.
		if (PrivateServerSearchFactory.getSearchOldServer(siteName)) {
			return false;
		} else {
			int totalHits = getTotalHitNumber(siteName);
			int retrievedHits = getNumHits(siteName);
			int noPermHits = getNoPermNumber(siteName);
			boolean totalSet = getTotalSet(siteName);
			// Paging continues only once a total is known. Example: total 50, 5 without permission
			// and 40 received gives 40 < 45, so more are fetched.
			if (totalSet & (retrievedHits < (totalHits - noPermHits)))
				return true;
			else
				return false;
		}
	}

	// Structure to hold the number of hits that came back with no service
	// permission
	public void setNoPermNumber(String field, int val) {
		search.searchSpec.hitNumbers.put((field + "-npm"), val);
	}

	public int getNoPermNumber(String field) {
		Integer val = (Integer) search.searchSpec.hitNumbers
				.get(field + "-npm");
		if (val != null) {
			return val.intValue();
		} else
			return 0;
	}

	/**
	 * Adds to the stored no-permission count and returns the new value; an absent entry counts as
	 * 0.
	 */
	public int incNoPermNumber(String field, int value) {
		int originalNum = 0;
		Integer val = (Integer) search.searchSpec.hitNumbers
				.get(field + "-npm");
		if (val != null) {
			originalNum = val.intValue();
		}
		int newNum = originalNum + value;
		setNoPermNumber(field, newNum);
		return newNum;
	}

	//
	// Accessors
	//

	public String getString(String key) {
		return _i18n.getString(key);
	}

	/** Returns this search's query string */
	public String getQuery() {
		return query;
	}

	/** Returns the maximum number of hits for this search */
	public int getMaxHits() {
		return search.searchSpec.maxHits;
	}

	/**
	 * Returns the total number of hits found for this search. This number only
	 * increases as the search is in progress.
	 */
	public int getNHits() {
		return nHits;
	}

	/**
	 * Computes search results and returns them. This is called on a worker
	 * thread. It should periodically call <code>maybeUpdateSearch</code> to
	 * flush present result buffer to the search pane.
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatching thread (not on the worker thread) after
	 * the <code>construct</code> method has returned.
	 */
	public abstract void finished();

	/**
	 * Cancels this search
	 */
	public void cancel() {
		interrupt();
	}

	/** Returns the time in millisecs this search took to finish */
	public long getReadIdleTime() {
		return readIdleTime;
	}

	// ----------------------------------------
	// Result Display Helpers
	// ----------------------------------------
	public synchronized void setUpdateNeeded(boolean f) {
		updateNeeded = f;
	}

	public synchronized boolean isUpdateNeeded() {
		return updateNeeded;
	}

	/**
	 * Checks whether this search worker must update the display. If so it call
	 * <code>updateSearch</code>. This must be called periodically so as to
	 * flush the present result buffer to the search panel.
	 */
	protected synchronized void maybeUpdateSearch() {
		// An empty buffer is not flushed, so the update flag stays set until a result arrives.
		if (isUpdateNeeded() && buffer.size() > 0) {
			setUpdateNeeded(false);
			updateSearch(true);
		}
	}

	/**
	 * Flushes the present result buffer into the client search, to be displayed
	 * soon. The present result buffer is handed over to the search pane and,
	 * if <code>resetBuffer</code> is true, a new result buffer is
	 * instantiated; otherwise the buffer is cleared to null.
	 * The actual update of the search pane i.e. display is performed by the
	 * Client Serach object. The search panel is updated on the event dispatch
	 * thread.
	 * 
	 * @param resetBuffer
	 *            whether a new result buffer is created for further results
	 */
	protected synchronized void updateSearch(boolean resetBuffer) {
		if (search != null) {
			// Ownership of the old list passes to the event thread; the worker only writes to the
			// fresh list, so the list being displayed is never changed afterwards.
			final List newResults = buffer;
			// Passing false leaves buffer null, so any add after the final flush throws a
			// NullPointerException; construct passes false only as its last step.
			buffer = resetBuffer ? new ArrayList(buffer.size()) : null;
			Runnable doUpdateSearch = new Runnable() {
				public void run() {
					search.update(newResults);
				}
			};
			EventQueue.invokeLater(doUpdateSearch);
		}
	}

	/**
	 * Returns the name of the site from which this worker is pulling search
	 * results
	 */
	public abstract String getSiteName();

	/**
	 * Returns the Icon associated with the site from which this worker is
	 * pulling search results
	 */
	public abstract Icon getSiteIcon();

	/** Returns a query description and # hits */
	public String toString() {
		// getValue stays null until construct has returned, which tells a running worker from a
		// finished one.
		String status = getValue() != null ? "finished" : "working";
		return getSiteName() + ": " + getNHits() + " hits [" + status + "]";
	}

	/**
	 * Checks to see if the given search result is an error message. This
	 * typically happens if the search did not work correctly or the worker
	 * decided to return a helpful result. An examination of the result name
	 * tells us whether this is an erroneous result or not. In such a case we
	 * translate the result's name, description and increment the result total
	 * correction.
	 * 
	 * @param sr
	 *            a clean search result that can be an error or not.
	 */
	protected void translateSearchResultError(SearchResult sr) {
		String name = sr.getName();
		// Matching is exact and case-sensitive. Any name not listed is left untranslated and does
		// not count toward the correction.
		if (name.equals("tooManyBoolean")) {
			sr.setName(_i18n.getString("tooManyBoolean"));
			sr.setDesc(getSiteName() + "\n"
					+ _i18n.getString("tooManyBooleanDesc"));
			// Each translated message is an informational result, not a hit, so the shared total
			// correction grows by one.
			this.incResultTotalCorrection(1);
		} else if (name.equals("generalParseError")) {
			sr.setName(_i18n.getString("generalParseError"));
			sr.setDesc(getSiteName() + "\n"
					+ _i18n.getString("generalParseError"));
			this.incResultTotalCorrection(1);
		} else if (name.equals("tooBusy")) {
			sr.setName(_i18n.getString("tooBusy"));
			sr.setDesc(getSiteName() + "\n" + _i18n.getString("tooBusy"));
			this.incResultTotalCorrection(1);
		} else if (name.equals("emptyQuoteQuery")) {
			sr.setName(_i18n.getString("emptyQuoteQuery"));
			sr.setDesc(getSiteName() + "\n"
					+ _i18n.getString("emptyQuoteQueryDesc"));
			this.incResultTotalCorrection(1);
		} else if (name.equals("reindexWait")) {
			sr.setName(_i18n.getString("RebuildingIndex"));
			sr.setDesc(getSiteName() + "\n" + _i18n.getString("reindexWait"));
			this.incResultTotalCorrection(1);
		}
	}
}

package nlk.indexer.search;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nlk.IndexServer.ISRHClient;
import nlk.indexer.CMQuery;
import nlk.indexer.CMQueryToken;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.ResultListener;
import nlk.indexer.SearchResult;

/** A search that happens in a seperate thread */
public class IndexServerSearchWorker extends GenericSearchWorker implements ResultListener {
	// Flag to record when there are no more results
	boolean _moreResults = true;
	String _siteName = "IndexServer Search Server";
	ISRHClient _isc;

	private CMQueryToken _queryToken = null;
	// Icon Image Settings
	private static final Icon icon = new ImageIcon("images/GOOGLE.GIF");

	/**
	 * Constructs a new IndexServerSearchWorker
	 * 
	 * @param search
	 *            ClientSearch to which the results of this search will be
	 *            delivered
	 * @param query
	 *            a string comprised of the boolean query and field tags e.g.
	 *            (description:goose)
	 */
	public IndexServerSearchWorker(Search search, String query) {
		super(search, query);
	}

	/**
	 * Queries the index server clients and returns them. This is called on a
	 * worker thread.
	 */
	public int searchIndexServer() {
		_queryToken = new CMQueryToken();
		// Resumes from the last hit number stored for this site, so a second run fetches the next
		// page rather than the first.
		return CMQuery.submitToIS(getQuery(), _isc, this,
				getLastHitNumber(getSiteName()), getMaxHits(), _queryToken);
	}


	/**
	 * Adds one result to the Index Server Search buffer. A result named
	 * "finalResult" marks the end of the results.
	 * 
	 * @param sr
	 *            a search result containing (hopefully!) valid data
	 */
	public void addResult(SearchResult sr) {
		String name = sr.getName();
		// The "finalResult" marker is not added to the buffer and is not counted; it only clears
		// _moreResults.
		if (!(name.equals("finalResult"))) {
			translateSearchResultError(sr);
			buffer.add(sr);
			// Every non-final result is cast to ResourceSearchResult; any other SearchResult type
			// throws a ClassCastException here.
			String hnStr = ((ResourceSearchResult) sr)
					.getIndexedData("hitnumber");
			String npStr = ((ResourceSearchResult) sr)
					.getIndexedData("nopermhits");
			String thStr = ((ResourceSearchResult) sr)
					.getIndexedData("totalhits");

			// The result is already in the buffer before parsing, so if a number is malformed it
			// is still shown but is not counted in nHits.
			try {
				if (hnStr != null) {
					int hitNum = Integer.parseInt(hnStr.trim());
					setLastHitNumber(getSiteName(), hitNum);
					// The site hit count grows only when a result has a hit number, so it can be
					// lower than nHits.
					incNumHits(getSiteName(), 1);
				}
				if (npStr != null) {
					// Account for any hits that come back with no permission
					int npNum = Integer.parseInt(npStr.trim());
					setNoPermNumber(getSiteName(), npNum);
				}

				if (thStr != null) {
					// Set total hits associated with this site
					int thNum = Integer.parseInt(thStr.trim());
					setTotalHitNumber(getSiteName(), thNum);
				}
				nHits++;
				maybeUpdateSearch();
				_moreResults = true;
			} catch (NumberFormatException nfe) {
				System.out.println("Error getting hitnumber from searchresult\n");
				System.out.println("Indexdata is "
						+ ((ResourceSearchResult) sr)._indexData);
			}
		} else {
			_moreResults = false;
		}
	}

	public void addResult(Vector v) {
		boolean addedNoPermissionHits = false;
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
			SearchResult sr = (SearchResult) e.nextElement();
			addResult(sr);
			// Only the first result carrying either field is applied. A "totalhits" value is
			// recorded as the site's total hits, as in addResult. Parsing here
			// is not guarded, so a malformed number throws out of the loop.
			if (!addedNoPermissionHits) {
				String npStr = ((ResourceSearchResult) sr)
						.getIndexedData("nopermhits");
				if (npStr != null) {
					// Account for any hits that come back with no permission
					int npNum = Integer.parseInt(npStr.trim());
					setNoPermNumber(getSiteName(), npNum);
					addedNoPermissionHits = true;
				}
				String thStr = ((ResourceSearchResult) sr)
						.getIndexedData("totalhits");
				if (thStr != null) {
					// Set total hits associated with this site
					int thNum = Integer.parseInt(thStr.trim());
					setTotalHitNumber(getSiteName(), thNum);
					addedNoPermissionHits = true;
				}
			}
		}
	}

	/**
	 * The final flush passes false, because no results are expected after the search returns.
	 */
	public Object construct() {
		searchIndexServer();
		updateSearch(false);
		return getNHits();
	}

	public void cancel() {
		if (_queryToken != null) {
			_isc.cancelSearch(_queryToken);
		}
		super.cancel();
	}

	public void finished() {
		readIdleTime = new Date().getTime() - _startTime.getTime();
		if (search != null) {
			search.finished(this);
		}
	}


	/**
	 * Returns the Icon associated with the site from which this worker is
	 * pulling search results
	 */
	public Icon getSiteIcon() {
		return icon;
	}

	/**
	 * Sets the name of the site from which this worker is pulling search
	 * results
	 */
	public void setSiteName(String name) {
		_siteName = name;
	}

	/**
	 * Returns the name of the site from which this worker is pulling search
	 * results
	 */
	public String getSiteName() {
		return _siteName;
	}

	public ISRHClient getISC() {
		return _isc;
	}

	public void setISC(ISRHClient isc) {
		_isc = isc;
	}
}

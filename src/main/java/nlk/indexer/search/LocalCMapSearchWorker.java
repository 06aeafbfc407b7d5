/*
 * Runs a query against the local index on the worker thread and hands the hits to the client
 * search. construct calls searchLocal and then flushes the buffer with updateSearch(false). A null
 * or empty hit list becomes a single notice that is counted in the result total correction. cancel
 * sets a flag so that exceptions from the closed query are not printed.
 */
package nlk.indexer.search;

import java.util.Date;
import java.util.Vector;

import javax.swing.Icon;

import nlk.indexer.CMQuery;
import nlk.indexer.ResourceSearchResult;

class LocalCMapSearchWorker extends GenericSearchWorker
{
	private boolean _canceled=false;
	public LocalCMapSearchWorker(Search search, String query)
	{
		super(search,query);
	}

	public int searchLocal()
	{
		try
		{
			CMQuery.init();
			int numResults=0,returnValue;
			String queryString=getQuery();
			Vector hits=CMQuery.submitLocal(queryString,_startTime,100,null,null,false);
			// A null hit list gives a "reindexWait" notice in place of results, and the correction
			// keeps it out of the hit total.
			if (hits == null)
			{
				buffer.add(ResourceSearchResult.createErrorResult(getString(
						"reindexWait"), ""));
				GenericSearchWorker.incResultTotalCorrection(1);
				return 0;
			}
			if(hits.size()==0)
				{
				buffer.add(ResourceSearchResult.createErrorResult(getString(
						"noLocalResults"),""));
				GenericSearchWorker.incResultTotalCorrection(1);
				return 0;
				}

			// A single result may be an error message
			if (hits.size() == 1)
			{
				ResourceSearchResult res = (ResourceSearchResult)
				hits.get(0);
				// Translate the error message
				translateSearchResultError(res);
			}

			System.out.println("local has :" + hits.size() +
					" total matching documents");
			// The total is the size of the whole list, so moreResultsToGet finds nothing left once
			// these hits are counted.
			setTotalHitNumber(this.getSiteName(), hits.size());
			int lastHitNum=getLastHitNumber(getSiteName());
			int startingHitNumber = lastHitNum;
			// Example: with a last hit number of 0 and 5 hits, all 5 are added and the last hit
			// number becomes 5. A later run on the same search with the same 5 hits adds nothing,
			// since 5 < 5 is false.
			if (startingHitNumber < hits.size())
			{
				buffer.addAll(hits);
				numResults=hits.size();
				nHits+= numResults;
				maybeUpdateSearch();
				incNumHits(getSiteName(), numResults);
				setLastHitNumber(this.getSiteName(), startingHitNumber +
						numResults);
				returnValue=numResults;
				return returnValue;
			} else {
				returnValue= 0;
				return returnValue;
			}
		} catch(Exception e) {
			// Errors caused by canceling the search are not reported
			if(_canceled==false){
				System.out.println(" caught a "+e.getClass()+"\n with message: "+e.getMessage());
				e.printStackTrace();
			}
		}
		finally
		{
			// This close runs on every exit path. A RuntimeException from it, such as when cancel
			// has already closed the query, is ignored.
			try{CMQuery.close();}catch(RuntimeException re){}
		}
		return 0;
	}

	public Object construct()
	{
		searchLocal();
		// Passing false leaves no new buffer, because no results follow the final flush.
		updateSearch(false);
		return getNHits();
	}

	public void cancel(){
		if (!this._canceled)
		{
			try{
				// The flag is set before closing so that searchLocal does not print the exception
				// the interrupted query throws.
				_canceled=true;
				// There is a possibility of the search being canceled and closed at the same time.
				CMQuery.close();
			}catch(RuntimeException re){}
		}
		super.cancel();
	}

	public void finished()
	{
		readIdleTime = (new Date()).getTime() - _startTime.getTime();
		if(search!=null)
			search.finished(this);
	}

	public String getSiteName()
	{
		return "Local CMap Search";
	}

	public Icon getSiteIcon()
	{
		return null;
	}

}

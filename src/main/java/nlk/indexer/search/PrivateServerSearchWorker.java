package nlk.indexer.search;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nlk.base.MIMEType;
import nlk.exception.InvalidParameterXcp;
import nlk.indexer.CMQuery;
import nlk.indexer.CMQueryToken;
import nlk.indexer.CMResScore;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.ResultListener;
import nlk.indexer.SearchResult;
import nlk.indexer.XMLResult;

import us.quadenia.util.Base64FormatException;
import us.quadenia.util.Base64Transcoders;

public class PrivateServerSearchWorker extends GenericSearchWorker implements ResultListener
{
	//Flag to record when there are no more results
	boolean _moreResults = true;
	String _siteName = "Private Search Server";
	String _sid;
	private CMQueryToken _token;

//	 Icon Image Settings
	private static final Icon icon = null;

	// Cleans up incoming results against the query
	CMResScore _cmrs = new CMResScore();

	public PrivateServerSearchWorker(Search search, String query, String serverName)
	{
		super(search, query);
		_siteName = serverName;
	}

	public int searchPrivateServer()
	{
		Vector res = new Vector();
		int numServer = -1;
		try{
			/* new XML version */
			if(!PrivateServerSearchFactory.getSearchOldServer(getSiteName())){
				System.out.println("Trying "+getSiteName()+" using new method.");
				_token = new CMQueryToken();
				numServer = CMQuery.searchServerXML(_sid, getQuery(), res, this, _token);
				// A negative count from the XML search means failure, and control falls through to
				// the old method.
				if(numServer >= 0){
					System.out.println("New search server method succeeded!");
					handleXMLResults(res);
					return numServer;
				}
			}

			/* The older version */
			System.out.println("Contacting "+getSiteName()+" using old method.");
			PrivateServerSearchFactory.setSearchOldServer(getSiteName());
			_token = new CMQueryToken();
			numServer = CMQuery.searchServer(_sid, getQuery(), res, _token);
			addResult(res);
		}catch(Exception e){
			e.printStackTrace();
		}
		return numServer;
	}

	/** Adds one result to the Search buffer */
	public void addResult(SearchResult sr)
	{
		// A null result ends the stream just like "finalResult".
		if(sr==null || sr.getName().equals("finalResult"))
		{
			_moreResults = false;
			return;
		}
		// Translate the error message
		translateSearchResultError(sr);
		// Send result to be cleaned up
		_cmrs.reset(sr, getQuery());
		buffer.add(sr);
		nHits++;
		maybeUpdateSearch();

		// Set flag to indicate there is more work to do.
		_moreResults = true;
	}

	public void addResult(Vector v)
	{
		// Add all of the vector's members to the buffer.
		for (Enumeration e = v.elements(); e.hasMoreElements(); )
		{
			SearchResult sr = (SearchResult)e.nextElement();
			addResult(sr);
		}
	}

	//Handles the conversion of an incoming XML search result to a SearchResult.
	public void handleXMLResults(Vector v)
	{
		ResourceSearchResult rsr = null;
		for (int i=0; i<v.size(); i++) {
			String xmlRSR = (String) v.elementAt(i);
			if (xmlRSR != null) {
				String sid = XMLResult.getXML(xmlRSR, "sid");
				String pid = XMLResult.getXML(xmlRSR, "pid");
				String rid = XMLResult.getXML(xmlRSR, "origrid");
				//Check to see if an original resource from this server
				if (rid == null)
					//otherwise retrieve the rid
					rid = XMLResult.getXML(xmlRSR, "rid");
				String name = "---";
				String desc = XMLResult.getXML(xmlRSR, "description");
				name = XMLResult.getXML(xmlRSR, "title");
				String mimeType = XMLResult.getXML(xmlRSR, "mimetype");
				// A missing MIME type becomes a placeholder type; if parsing still fails, mt stays
				// null and is passed on as null.
				if (mimeType == null)
					mimeType = "x-unknown/x-unknown";
				MIMEType mt = null;
				try {
					mt = new MIMEType(mimeType);
				} catch (InvalidParameterXcp invalidParameterXcp) {
					invalidParameterXcp.printStackTrace();
				}
				ImageIcon icn = null;
				String thumbnail = XMLResult.getXML(xmlRSR, "thumbnail");
				byte [] thbytes = null;
				// If thumbnail decoding fails, the result is still added, just without an icon.
				if (thumbnail != null) {
					try{
						thbytes = Base64Transcoders.convertB64StringToByteArray (thumbnail);
						icn = new ImageIcon (thbytes);
						System.out.println ("***>>> PSS::Generated icon from Bytes length = "+
								thbytes.length);
					}catch(IOException e){
						System.out.println ("Error converting the thumbnail");
						e.printStackTrace();
						icn = null;
						thbytes = null;
					}catch(Base64FormatException e){
						System.out.println ("Error converting the thumbnail");
						e.printStackTrace();
						icn = null;
						thbytes = null;
					}
				}
				String score = XMLResult.getXML (xmlRSR, "score");
				// There is no null check on score, so a result without one throws out of the loop,
				// and searchPrivateServer catches it. Results already added stay in the buffer.
				Float f = Float.parseFloat (score);
				rsr = new ResourceSearchResult( name, desc, mt, sid, pid, rid, f, icn,
						XMLResult.getDefaultRSRInfo (xmlRSR));
				if (thbytes != null)
					rsr.setThumbnailBytes (thbytes);
				addResult (rsr);
			}
		}
	}

	public Object construct()
	{
		System.out.println("Starting Search on Directly Contacted Worker");
		searchPrivateServer();
		updateSearch(false);
		return getNHits();
	}

	public void finished()
	{
		readIdleTime = (new Date()).getTime() - _startTime.getTime();
		if(search!=null)
				search.finished(this);
	}

	public void cancel()
	{
		// The token is cleared once the query is cancelled, so cancelling twice does not cancel
		// the same query again.
		if ( _token != null) {
			CMQuery.cancelQuery(_token);
			_token = null;
		}
		super.cancel();
	}

	/** Returns the Icon associated with the site from which this worker is pulling search results */
	public Icon getSiteIcon() {
		return icon;
	}

	/** Sets the name of the site from which this worker is pulling search results */
	public void setSiteName(String name) {
		_siteName = name;
	}

	/** Returns the name of the site from which this worker is pulling search results */
	public String getSiteName() {
		return _siteName;
	}

	public String getSid(){
		return _sid;
	}

	public void setSid(String ssid){
		_sid = ssid;
	}
}

/*
 * Runs one web search for a parent Search through WSv5Client. construct calls searchWebServer,
 * which strips the query down to plain words, picks a search mode, and turns each returned row
 * into a WebSearchResult passed to addResult. addResult puts results into the inherited buffer and
 * calls maybeUpdateSearch; construct then calls updateSearch(false), and finished records the
 * elapsed time and reports to the parent's finished. cancel stops the client at most once per run
 * before the inherited cancel.
 */
package nlk.indexer.search;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nlk.IndexServer.ISRHClient;
import nlk.base.MIMEType;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.ResultListener;
import nlk.indexer.SearchResult;
import nlk.indexer.WebSearchResult;
import nlk.indexer.ws.WSv5Client;
import nlk.util.CMapComponent;
import nlk.util.IconMapper;

/** Worker thread to execute a web search via a web server
*/
public class WebSearchWorker extends GenericSearchWorker implements ResultListener
{

    /**
     * Becomes false when a result named "finalResult" arrives, and true again on any other result.
     */
    boolean _moreResults = true;
    String _siteName = "Web Search Server";
    ISRHClient _isc;
    String _rootWebQuery;
    String _wsSearchType;
    private WSv5Client _wsClient = null;
    private boolean _canceled = false;
    private CMapComponent _cmc;
    private static final Icon icon
        = new ImageIcon("images/GOOGLE.GIF");

    public WebSearchWorker(Search parentSearch, String query, String rootquery,
                           CMapComponent cmc, String wsSearchType)
    {
        super(parentSearch, query);
	_rootWebQuery = rootquery;
	_cmc = cmc;
	_wsSearchType = wsSearchType;
    }

    public int searchWebServer () {
	int numWeb = 0;
	// Reset on each run so cancel can stop the new client.
	_canceled = false;

	// A null or empty query sends nothing and returns 0.
	if (query != null && !query.equals(""))
	{
	    System.out.println("Query string is |" + query + "|");
            // Get the webQuery in correct format
	    String webQuery = query;
            String conStr = "concepts:";
            int pos = webQuery.indexOf (conStr);
            // pos > 0, not >= 0, so a query that begins with "concepts:" keeps its full text. When
            // the prefix is found later on, the text after it is cut at the next ")", if any.
            if (pos > 0)
            {
                // Only take the text between concepts: and next closing paren
                webQuery = webQuery.substring(pos + conStr.length());
                int end = webQuery.indexOf(")");
                if (end >= 0)
                {
                    webQuery = webQuery.substring(0, end);
                }
            }
            // We have the concept part, just remove parens, +'s, -'s, AND's and OR's
            webQuery = webQuery.replace ('(', ' ');
            webQuery = webQuery.replace (')', ' ');
            webQuery = webQuery.replace ('+', ' ');
            webQuery = webQuery.replace ('-', ' ');
            webQuery = webQuery.replaceAll (" AND ", " ");
            webQuery = webQuery.replaceAll (" OR ", " ");
            webQuery = webQuery.trim();
            // trim already strips leading and trailing \n and \r, so only inner line breaks become
            // spaces.
            webQuery = webQuery.replace('\n', ' ').replace('\r', ' ');
	    System.out.println("\n\n\nRoot Web query is " + _rootWebQuery);
	    System.out.println("     Web query is |" + webQuery+"|");
	    System.out.println("     Selection type is " + _wsSearchType+"|\n\n\n");
	    // Type names must match exactly. Selection and Extension send the rewritten query; any
	    // other type sends the untouched root query as "CMap Search".
	    if (_wsSearchType.equals("Selection Search")) {
		System.out.println("Sending a Selection search to WSv5Client");
		_wsClient = new WSv5Client (_cmc, webQuery,
                                        "Selection Search");
	    } else if (_wsSearchType.equals("Extension Search")) {
		// Don't send addl constraints to ExtSearch
		System.out.println("Sending an Extension search to WSv5Client");
		_wsClient = new WSv5Client (_cmc, webQuery, "Extension Search");
	    } else {
		System.out.println("Sending a Related search to WSv5Client");
		_wsClient = new WSv5Client (_cmc, _rootWebQuery, "CMap Search");
	    }
	    System.out.println("Calling the web server");
	    String [][] wsResults = _wsClient.search ();
	    System.out.println("Got the web results");
	    // Each row is url, name, score, and an optional description.
	    if (wsResults != null && wsResults.length != 0) {
		for (int i = 0; i < wsResults.length; i++) {
		    String url = wsResults[i][0];
		    String name = wsResults[i][1];
		    // Convert score into (0, 1]
		    Float score = Float.valueOf(wsResults[i][2]);
		    // Example: score 3 gives 0.7, 0 gives 1.0. A non-numeric score string throws
		    // NumberFormatException from Float.valueOf.
		    score = (10.0f - score) / 10.f;
		    String desc = url;
		    // The description defaults to the url unless the row has exactly four entries.
		    if (wsResults[i].length == 4) {
			desc = wsResults[i][3];
		    }
		    System.out.println("Adding web search results number : " + i);
		    numWeb += 1;
		    addResult(new WebSearchResult(name, url, desc, new MIMEType("text", "html"), score, IconMapper.getAssociatedIcon("text", "html")));
		}
	    } else {
		// With no rows, one error result is added and still counted in nHits by addResult, and 1
		// is passed to incResultTotalCorrection; numWeb stays 0.
		addResult(ResourceSearchResult.createErrorResult ("No Web Results", ""));
		incResultTotalCorrection (1);
	    }
	}
	return numWeb;
    }

    public void addResult(SearchResult sr)
    {
        // A result named "finalResult" is a marker: it is not buffered or counted and only clears
        // _moreResults.
        if(sr.getName().equals("finalResult") == false)
            {
                buffer.add(sr);
                nHits++;
                maybeUpdateSearch();
		_moreResults = true;
	    }
        else
	    _moreResults = false;
    }

    public void addResult(Vector v)
    {
        Enumeration e=v.elements();
        while(e.hasMoreElements())
	{
	    SearchResult sr = (SearchResult)e.nextElement();
	    addResult(sr);
	}
    }

    public Object construct() {
	searchWebServer ();
	updateSearch(false); // Tell GUI that we are done.
	// The int hit count is boxed into an Integer to fit the Object return type.
	return getNHits();
    }

    public void finished()
    {
        // Milliseconds since _startTime; the workers table shows this in its Total Time column.
        readIdleTime = new Date().getTime()-_startTime.getTime();
        if(search != null)
            search.finished(this);
    }

    public void cancel()
    {
	// cancelSearch runs only once a client exists and only once per run, while super.cancel runs
	// on every call.
	if(_canceled == false && _wsClient != null)
	{
	    _canceled = true;
	    _wsClient.cancelSearch ();
	}
        super.cancel();
    }

    public Icon getSiteIcon() {
        return icon;
    }

    public void setSiteName(String name) {
        _siteName = name;
    }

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

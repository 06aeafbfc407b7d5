/*
 * Sends the query's concept terms to an external web search through WSv5Client and turns each
 * returned row into a WebSearchResult. A constructor stores the query fields; run() then trims the
 * query text, chooses the search type and fills results. A null or empty query leaves results
 * empty.
 */
package nlk.IndexServer.search;

import java.util.Vector;

import nlk.base.MIMEType;
import nlk.indexer.WebSearchResult;
import nlk.indexer.ws.WSv5Client;
import nlk.util.IconMapper;

public class WebQuery extends ISSearch {
	public String  queryString;
    public String  cm;
    public String[] includedServers;
    public String indexDir;
    public String searchType; // type of web search
	public Vector results;

    
    public WebQuery () {
    }
    public WebQuery( String id ) {
	 super(id);
	}
    
    public WebQuery (String _queryString, String _cm, String[] _includedServers, String _indexDir, String _searchType) {
        queryString = _queryString;
        cm = _cm;
        includedServers = _includedServers;
        indexDir = _indexDir;
        searchType = _searchType;
        results = new Vector();
    }
    public void run () {
        if ( queryString != null && !queryString.equals("") ) {
            String webQuery = queryString;
            // Only an occurrence after the first character is used: "(concepts:cats dogs)" finds
            // it at 1, keeps "cats dogs)", then cuts at the ")" to leave "cats dogs".
            int pos = webQuery.indexOf("concepts:");
            if ( pos > 0 ) {
                webQuery = webQuery.substring( pos + 9 );
                int end = webQuery.indexOf(")");
                if ( end >= 0 ) {
                    webQuery = webQuery.substring(0, end );
                }
                
            }
            // Line breaks become spaces so the query reaches the web service as one line.
            webQuery = webQuery.replace( '\n', ' ').replace('\r',' ');
            System.out.println("     Web query is |" + webQuery +"|");
            System.out.println("     Selection type is " + searchType +"|\n\n\n");

            WSv5Client ws;
            // When cm is null the search type argument is ignored and "Selection Search" is used
            // instead.
            if ( cm != null && webQuery != null ) {
                ws = new WSv5Client( null, webQuery, searchType );
                
            } else {
                ws = new WSv5Client( null, webQuery, "Selection Search" );
            }
            System.out.println("Calling the web server");
            String[][] wsResults = ws.search();
            System.out.println("Got the web results");
            if ( wsResults != null ) {
                // Each row holds url, name and a score string that must parse as a float, plus an
                // optional fourth description element.
                for ( int i = 0; i < wsResults.length; i++ ) {
                    String url =  wsResults[i][0];
                    String name = wsResults[i][1];
                    Float score = Float.valueOf( wsResults[i][2] );
                    String desc = "web search result";
                    if ( wsResults[i].length == 4 ) {
                    	desc = wsResults[i][3];
                    }
                    System.out.println("Adding web search results number : " + i );
                    results.add( new WebSearchResult(name, url, desc, new MIMEType("text", "html"), score, IconMapper.getAssociatedIcon("text", "html") ));
                }
            } else {
                // When the service returns null, a single result with zero score and no icon tells
                // the user nothing was found.
                results.add( new WebSearchResult("No web results found", "www.websearch.example", "try this instead", new MIMEType("text", "html"), Float.valueOf(0.0F), null ));
            }
        
        }
    }
    
}

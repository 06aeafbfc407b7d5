/*
 * Search variant built on ISSearch whose query method accepts the remote query arguments and
 * returns null.
 */
package nlk.IndexServer.search;

import java.util.Vector;

public class CBRQuery extends ISSearch {
    public CBRQuery () {
    }
    
    public Vector query (String queryString, String cm, String[] includedServers, String indexDir, String searchType) {

        return null;
    }
}

/*
 * Carries the parameters of one search as public fields that callers read and write directly. The
 * no-argument constructor sets the defaults. The other two constructors call it first and then
 * overwrite only the query strings, source flags and related fields they take.
 */
package nlk.indexer;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/**
 * Class to declare spec for a search
 */
public class SearchSpec {
    //===================
    // Public Inteface
    //===================
    public SearchSpec() {
        // Defaults are: every source enabled, no location or type restrictions, at most 200 hits
        // and a fresh search id. The three query strings stay null.
        rootWebQuery = null;
        encodedCm = null;
        wsSearchType = "selection search";
        searchLocal = true;
        searchWeb = true;
        searchServer = true;
        searchPrivate = true;
        restrictSelected = false;
        prohibitedSelected = false;
        typeRestrictSelected = false;
        restrictedLocations = null;
        prohibitedLocations = null;
        typeRestrictions = null;
        hitNumbers = new Hashtable();
        maxHits = 200;
        searchId = new ObjectId();
        cmc = null;
    }

    public SearchSpec(String query) {
        this();
        // One query string is reused for the local, server and web searches.
        localQuery = query;
        serverQuery = query;
        webQuery = query;
    }

    public SearchSpec(String lq, String wq, String sq, String rwq, String ecm,
                      String wst, boolean sl, boolean ss, boolean sw,
                      CMapComponent c) {
        // Watch the parameter order: wq comes before sq, and the flags arrive as local, server,
        // web. searchPrivate, maxHits and the restriction fields keep their defaults.
        this();
        localQuery = lq;
        webQuery = wq;
        serverQuery = sq;
        rootWebQuery = rwq;
        encodedCm = ecm;
        wsSearchType = wst;
        searchLocal = sl;
        searchServer = ss;
        searchWeb = sw;
        cmc = c;
    }

    //=================
    // Public Variables
    //=================
    public String localQuery, webQuery, serverQuery;

    public String rootWebQuery;

    public String encodedCm;

    public String wsSearchType;

    public boolean searchLocal, searchServer, searchWeb, searchPrivate;

    public boolean restrictSelected, prohibitedSelected, typeRestrictSelected;

    public Vector restrictedLocations, prohibitedLocations, typeRestrictions;

    /** hashtable for accumulating http addresses as keys and respective hit numbers */
    public Hashtable hitNumbers;

    public int maxHits;

    public ObjectId searchId;

    public CMapComponent cmc;
}

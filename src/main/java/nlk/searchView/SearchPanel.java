package nlk.searchView;

import core.base.Core;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.LuceneQueryBuilder;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.SearchResult;
import nlk.indexer.SearchResultConverter;
import nlk.indexer.SearchSpec;
import nlk.indexer.WebSearchResult;
import nlk.indexer.search.Search;
import nlk.util.ServerList;

/**
 * Hosts the search controls and the results list. It runs one search at a time on a daemon thread
 * and streams the hits into the list.
 */
public class SearchPanel extends JPanel implements ActionListener {

    protected SearchControlsPanel _scp = null;
    protected SearchResultsComp _src = null;
    protected I18N _i18N = null;
    protected int _iMode = 0;    // Mode to determine functionality of the Search window

    public SearchPanel(I18N i18N, CoreWnd wnd, Core core, core.base.Module module) {
        this(i18N, wnd, core, module, 0);
    }

    public SearchPanel(I18N i18N, CoreWnd wnd, Core core, core.base.Module module, int iMode) {

        _i18N = i18N;
        _iMode = iMode;

        int iLocation = 0;
        int iMT = 0;

        // The defaults are indexes into the picker entries: location 1 is My Places, and types 3
        // and 2 are Images and Clip Art.
        switch (_iMode) {
            case 1:
            case 3:
                iLocation = 1;
                iMT = 3;
                break;
            case 2:
                iLocation = 1;
                iMT = 2;
                break;
            default:
                break;
        }

        setBackground(SearchViewMod.TAB_BACKGROUND_COLOR);

        // create where to search and what to search for image buttons
        _scp = new SearchControlsPanel(_i18N, iLocation, iMT, _iMode);

        // This panel listens to both the Enter key and the button.
        _scp.addActionListener(this);

        _src = new SearchResultsComp(_i18N, wnd, core, module, _iMode);
        setLayout(new BorderLayout());
        add(_scp, BorderLayout.NORTH);
        add(_src);
    }

    protected DoSearch _currentRunningSearch = null;

    // resource types; these line up with the type button values in SearchControlsPanel
    protected static final int RT_ANY = 0;
    protected static final int RT_CMAP = 1;
    protected static final int RT_CLIP_ART = 2;
    protected static final int RT_IMAGE = 3;
    protected static final int RT_TEXT = 4;
    protected static final int RT_MOVIE = 5;
    protected static final int RT_AUDIO = 6;

    // location
    protected static final int ST_MY_CMAPS = 0;
    protected static final int ST_MY_PLACES = 1;
    protected static final int ST_ALL_PLACES = 2;
    protected static final int ST_WEB = 3;


    public void actionPerformed(ActionEvent e) {

        // a second action while a search is running cancels it
        if (_currentRunningSearch != null) {
            if (!_currentRunningSearch.isFinished()) {
                _currentRunningSearch.stop();
                _currentRunningSearch = null;
                return;
            } else {
                _currentRunningSearch = null;
            }
        }
        
        // The old results are cleared before the new query is read, so each search starts from an
        // empty list.
        _src.clearAll();
        String sSearchString = _scp.getQuery().trim();        
        // An empty query becomes a wildcard, so a blank search still lists resources. For example,
        // "" is sent as "\"*\"".
        if(sSearchString.length()==0) sSearchString = "*";

        // surround the search query with quotes
        sSearchString = "\"" + sSearchString + "\"";        
                
        System.out.println("Search for: " + sSearchString);
        
        int iSearchBounds;

        iSearchBounds = _scp.getSearchBounds();

        // run the search in a background thread
        _currentRunningSearch = new DoSearch();
        _currentRunningSearch._query = sSearchString;
        _currentRunningSearch._iResType = RT_ANY;
        _currentRunningSearch._iWhereToSearch = iSearchBounds;
        // This overwrites the RT_ANY set two lines above.
        _currentRunningSearch._iResType = _scp.getSearchType();
        Thread thrd = new Thread(_currentRunningSearch);
        // Daemon threads do not keep the application alive while a search is running.
        thrd.setDaemon(true);
        thrd.start();
    }

    /**
     * Turns the location and type choices into Lucene query strings, runs a Search, and polls its
     * hits into the panel every half second.
     */
    public class DoSearch implements Runnable {

        public String _query = "";
        protected int _iWhereToSearch = 0;
        public int _iResType = RT_ANY;
        protected Search _currentSearch = null;

        /**
         * This is only called while _currentSearch is set and not finished.
         */
        public synchronized void stop() {
            _currentSearch.stop();
        }

        public boolean isFinished() {
            // It reports finished before run() has created the Search, so an early second action
            // starts another search rather than cancelling this one.
            return (_currentSearch == null || _currentSearch.isFinished());
        }

        public void run() {

            // Only a '+' or '-' joined to the previous character is escaped, so the quotes added
            // in actionPerformed stay as they are.
            _query = escapeSpecialCharacters(_query.trim());
            _scp.setSearchStatus(true);

            SearchSpec ss = new SearchSpec();
            ss.localQuery = "";
            ss.serverQuery = "";
            ss.webQuery = "";
            ss.searchLocal = false;
            ss.searchServer = false;
            ss.searchWeb = false;
            // Put together the common parts of the query
            switch (_iWhereToSearch) {
                case ST_MY_CMAPS:
                    ss.searchLocal = true;
                    // The + makes the whole user query a required clause.
                    ss.localQuery = "+(" + _query + ")";
                    break;
                case ST_MY_PLACES:
                    ss.searchLocal = true;
                    ss.searchServer = true;

                    StringBuffer searchQuery = new StringBuffer();

                    // initialize the buffer with the local query string
                    searchQuery.append("+(");
                    searchQuery.append(_query);
                    searchQuery.append(")");
                    ss.localQuery = searchQuery.toString();

                    // append server query string to search buffer
                    searchQuery.append(" +(");

                    // add the server ids source directive
                    // of the form: sid:(serverid1) sid:(serverid2) ...
                    // for the 'preferred' servers of the server list,
                    // with ':' in the server ids replaced by 'a'
                    boolean bFirst = true;
                    // The server query needs both the user query and at least one sid clause. For
                    // example, with preferred servers a:1 and b:2 it becomes "+(q) +(sid:(aa1)
                    // sid:(ba2))". With no preferred server only the local places are searched.
                    Vector vServerInfos = ServerList.getServerList().getEntirePlacesList();
                    Enumeration en = vServerInfos.elements();
                    ServerInfo si = null;

                    while (en.hasMoreElements()) {
                        si = (ServerInfo) en.nextElement();

                        if (si.isPreferred()) {
                            if (bFirst) {
                                bFirst = false;
                                searchQuery.append("sid:(");
                            } else {
                                searchQuery.append(" sid:(");
                            }

                            searchQuery.append(si.getServerId().replace(':', 'a'));
                            searchQuery.append(")");
                        }
                    }
                    searchQuery.append(")");

                    ss.serverQuery = bFirst ? "" : searchQuery.toString();
                    ss.searchServer = !bFirst;
                    break;
                case ST_ALL_PLACES:
                    ss.searchLocal = true;
                    ss.searchServer = true;
                    ss.localQuery = "+(" + _query + ")";
                    ss.serverQuery = ss.localQuery;
                    break;

                case ST_WEB:
                    ss.searchWeb = true;
                    ss.typeRestrictSelected = false;
                    ss.webQuery = _query;
                    ss.wsSearchType = "Selection Search";
                    break;
                default:
                    ss.searchLocal = true;
                    ss.localQuery = "+(" + _query + ")";
            }

            // The type filter is added as a further required clause. For example, with images
            // selected "+(q)" becomes "+(q) +(image:x)". Web searches are never filtered by type.
            if ((_iWhereToSearch != ST_WEB) && (_iResType != RT_ANY)) // Restrict the resource type, but not when searching the web
            {
                String sResType = "";
                switch (_iResType) {
                    case RT_CMAP:
                        sResType = " +(cmap:x)";
                        break;
                    case RT_CLIP_ART:
                        sResType = " +(otherinfo:CLIP_ART)";
                        break;
                    case RT_IMAGE:
                        sResType = " +(image:x)";
                        break;
                    case RT_TEXT:
                        sResType = " +(text:x)";
                        break;
                    case RT_MOVIE:
                        sResType = " +(movie:x)";
                        break;
                    case RT_AUDIO:
                        sResType = " +(audio:x)";
                        break;
                }

                if (sResType.length() > 0) {
                    ss.typeRestrictSelected = true;

                    // Empty query strings stay empty, so a scope that does not search there is not
                    // switched on by the filter.
                    if (ss.serverQuery.length() > 0) {
                        ss.serverQuery += sResType;
                    }

                    if (ss.localQuery.length() > 0) {
                        ss.localQuery += sResType;
                    }
                }
            }

            _currentSearch = new Search(ss);


            _currentSearch.start();

            Object[] hits = null;
            int i = 0;
            List l;

            // add new hits while the search is running
            while (!_currentSearch.isFinished()) {
                l = _currentSearch.getHits();
                hits = l.toArray();

                // Index i is kept across polls, so each hit is added once. This relies on getHits
                // keeping earlier hits at the same positions.
                while (i < hits.length) {
                    try {
                        addResult((SearchResult) hits[i++]);
                    } catch (Exception xcp) {
                        xcp.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
            }

            // Hits that arrived between the last poll and the finish are picked up here.
            l = _currentSearch.getHits();
            hits = l.toArray();
            while (i < hits.length) {
                try {
                    addResult((SearchResult) hits[i++]);
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }

            // The duplicate table is reset only when a search finishes normally. A cancelled
            // search leaves its keys in place.
            _htResults.clear();
            _scp.setSearchStatus(false);
        }
    }
    
    public static String escapeSpecialCharacters(String query)
    {
        return LuceneQueryBuilder.escapeSpecialCharacters(query);
    }

    protected Hashtable<String,String> _htResults = new Hashtable<String,String>(11);

    /**
     * Filters placeholder and unsupported MIME type results, converts the rest to ResourceInfo,
     * and drops duplicates before adding them to the list.
     */
    public void addResult(SearchResult sr) {

        // These condns are to remove results from a cmap search which result in placeholder results
        if (sr.getName() != null && sr.getName().equals("No resources found in my Cmaps")) {
            return;
        }

        if (sr.getMIMEType() == null || sr.getMIMEType().toString().equals("x-unknown/x-unknown") || sr.getMIMEType().toString().startsWith("x-nlk-project") || sr.getMIMEType().toString().startsWith("x-nlk-alias")) // Skip resources with an unknown, project or alias MIME type
        {
            return;
        }

        ResourceInfo ri = null;

        if (sr instanceof ResourceSearchResult) {
            ri = SearchResultConverter.toResourceInfo((ResourceSearchResult) sr);
        } else if (sr instanceof WebSearchResult) {
            ri = getResInfoFromWebSrcResult((WebSearchResult) sr);
        }

        if (ri != null) {
            // skip results already added for this resource id and cached server id
            String sTmp = null;
            try {
                // Web results built below set neither a resource id nor a cached server id, so
                // their URL, stored as the filename, stands in for the resource id.
                sTmp = (ri.getResourceId() != null ? ri.getResourceId().toString() : ri.getFilename()) + ":" + String.valueOf(ri.getCachedServerId());
                if (_htResults.get(sTmp) == null) {
                    _htResults.put(sTmp, sTmp);
                } else {
                    System.out.println("===>>> Ignoring a Duplicate Search Result!!! " + sTmp);
                    return;
                }
            } catch (NullPointerException xcp) {

                return;
            }

            _src.addResource(ri);            
        }
    }

    /**
     * Builds a ResourceInfo for a web hit. Without a URL it returns null, and addResult then drops
     * the hit.
     */
    public static ResourceInfo getResInfoFromWebSrcResult(WebSearchResult wsr) {
        String url = wsr.getUrl();
        if (url == null) {
            return null;
        }

        ResourceInfo ri = new ResourceInfo(new ObjectId());
        ri.put("WEB_RESOURCE", Boolean.valueOf(true));
        
        String name = wsr.getName();
        String desc = wsr.getDesc();
        MIMEType mt = wsr.getMIMEType();

        if (name != null) {
            ri.setResourceName(name);
        }

        if (desc != null) {
            ri.setResourceDescription(desc);
        }

        if (mt != null) {
            ri.setResourceMIMETypeRef(mt);
        }
        
        // The URL is stored as the filename.
        ri.setFilename(url);
        
        return ri;
    }
}

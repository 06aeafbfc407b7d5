package nlk.indexer;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.RequestHandler;
import nlk.util.GeneralUtils;

/**
 * This class knows how to do a search.  It will find the servers
 * that are up, and will then fire the query off to them and
 * collect the returned results.  It does NOT display the results.
 *
 */
public class RunQuery
{
    /**
     * One pool is shared by all instances. It is created lazily by the first constructor, and that
     * creation is not synchronized.
     */
    protected static ThreadPool _searchServerPool = null;
    /**
     * This is reused per call. Concurrent searches on the same instance would clear and mix each
     * other's results.
     */
    private Vector _privateResults = new Vector();

    public String _queryString;

    private ResultListener _rl = null;

    public RunQuery(String queryString) {
        this(queryString, null);
    }

    public RunQuery(String queryString, ResultListener rl) {
        _queryString = queryString;
        _rl = rl;

        if (_searchServerPool == null) {
            initPool();
        }
    }

    public void initPool()
    {
        Properties props = new Properties();
        props.setProperty("maxThreads", "5");
        props.setProperty("minThreads", "2");
        props.setProperty("name", "RunQuery");
        props.setProperty("noEndTest", "");

        _searchServerPool = new ThreadPoolImpl(props);
    }

    /**
     * Find our private servers from the current ServerList and fire queries to them
     */
    public Vector searchPrivateServers(Vector serverIdStrs, boolean restrictSelected)
    {
        Vector privServers = CMQuery.getPrivateServers();
        return searchPrivateServers(serverIdStrs, restrictSelected, privServers);
    }

    public Vector searchPrivateServers(Vector serverIdStrs,
            boolean restrictSelected, Vector privateServers)
    {
        String funcname = "ICS::RunQuery::searchPrivateServers:";

        boolean startedSome = false;
        _privateResults.removeAllElements();

        Enumeration e = privateServers.elements();
        while (e.hasMoreElements()) {
            ServerInfo si = (ServerInfo)e.nextElement();
            String sid = si.getServerId().toString();

            // Only servers whose status is exactly "up" are queried.
            if (!si.getStatus().equals("up")) {
                GeneralUtils.log("Skipping send to private server " + sid, funcname);
            }
            else if (!restrictSelected ||
                    (serverIdStrs != null &&
                            (serverIdStrs.isEmpty() || serverIdStrs.contains(sid)))) {
                GeneralUtils.log("Sending request to private server " + sid, funcname);

                startedSome = true;
                // we start a job for all selected private servers
                // dont care if the server doesn't reply or doesn't reply in time
                _searchServerPool.addJob(new PrivateServerSearch(si, _queryString));
            }
            else {
                GeneralUtils.log("Skipping send to private server " + sid, funcname);
            }
        }

        if (startedSome) {
            Date start = new Date();
            // Waiting is capped at 60 s, checked every 5 s, so a call can last up to about 65 s.
            // Jobs still running when it returns may add results afterwards.
            Date end = new Date(start.getTime() + 60000);

            Date now = new Date();
            // This waits on the shared pool, so jobs from other queries can hold it until the
            // timeout.
            while (!_searchServerPool.poolReallyEmpty() && now.before(end)) {
                try {
                    Thread.sleep(5000);
                } catch (java.lang.InterruptedException doesntMatter) {}

                now = new Date();
                if (!now.before(end)) {
                    GeneralUtils.log("Quitting due to lack of time", funcname);
                }
            }
        }
        else {
            GeneralUtils.log("Didn't start any threads so exiting", funcname);
        }

        // The live Vector is returned, not a copy. Late threads and the next search call both
        // modify it.
        return _privateResults;
    }

    /**
     * One job per server. Without a listener, its hits are merged into _privateResults under that
     * Vector's lock. With a listener, results are streamed instead.
     */
    public class PrivateServerSearch implements Runnable
    {
        private Vector _results = new Vector();
        private String _sid;
        private String _queryString;

        public PrivateServerSearch(ServerInfo si, String queryString)
        {
            _sid = si.getServerId().toString();
            _queryString = queryString;
        }

        public PrivateServerSearch(String sid, String queryString)
        {
            _sid = sid;
            _queryString = queryString;
        }

        @Override
        public void run()
        {
            int numPri = 0;


            if (_rl == null) {
                numPri = searchServer(_sid, _queryString, _results);

                synchronized (_privateResults) {
                    _privateResults.addAll(_results);
                }
            }
            else {
                numPri = searchServerDynamic(_sid, _queryString);
            }
        }
    }

    /**
     * Given the serverid, fire off query to the server and add the
     * returned hits to results.
     * Returns the number of results that were returned, or
     * 0 if there were some problems
     *
     * @param queryString Query to submit to the server
     * @param results Place to store the results of the response
     * @return Number of results returned by the server
     */
    public int searchServer(String s_sid, String queryString, Vector results)
    {
        String funcname = "ICS::RunQuery::searchServer:";

        ObjectId sid = new ObjectId(s_sid);

        IndexServiceReqEvt reqEvt =
                new IndexServiceReqEvt(new IndexServiceReqRepEvt(),
                        SearchMod.getModule(), sid, "SearchService",
                        "QueryLocalIndexServerReq", null, queryString);

        IndexServiceReqRepEvt repEvt = null;

        try {
            repEvt = (IndexServiceReqRepEvt)RequestHandler.sendServerRequest(sid, "IndexChangeService",
                    reqEvt);
        } catch (Exception xcp) {
            GeneralUtils.log("Error communicating with server " + sid, funcname);
            xcp.printStackTrace();
        }

		int numHits = 0;
        if (repEvt != null && repEvt._hits != null) {
			numHits = repEvt._hits.size();
			GeneralUtils.log("There were " + repEvt._hits.size() + " hits.", funcname);
            results.addAll(repEvt._hits);
        }

		return numHits;
    }

    /**
     * Given the serverid, fire off query to the server and pass each
     * returned hit to the ResultListener, if there is one.
     * Returns the number of results that were returned, or
     * 0 if there were some problems
     *
     * @param queryString Query to submit to the server
     * @return Number of results returned by the server
     */
    public int searchServerEvent(String s_sid, String queryString)
    {
        String funcname = "ICS::RunQuery::searcServerEvent:";

        ObjectId sid = new ObjectId(s_sid);

        IndexServiceReqEvt reqEvt =
                new IndexServiceReqEvt(new IndexServiceReqRepEvt(),
                        SearchMod.getModule(), sid, "SearchService",
                        "QueryLocalIndexServerReq", null, queryString);

        IndexServiceReqRepEvt repEvt = null;

        try {
            repEvt = (IndexServiceReqRepEvt)RequestHandler.sendServerRequest(sid, "IndexChangeService",
                    reqEvt);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }

        int numHits = 0;
        if (repEvt != null && repEvt._hits != null) {
            numHits = repEvt._hits.size();
            GeneralUtils.log("There were " + repEvt._hits.size() + " hits.", funcname);

            Enumeration e = repEvt._hits.elements();
            while (e.hasMoreElements()) {
                // The check sits inside the loop, so with no listener the hits are counted but
                // never delivered.
                Object hit = e.nextElement();
                if (_rl != null) {
                    _rl.addResult((SearchResult)hit);
                }
            }
        }

        return numHits;
    }

    /**
     * As the results come in from a remote server, a ResultListener
     * object is notified of each of the results.
     * @param s_sid server to contact for the results
     * @param queryString query string
     * @return always 0, since the results arrive asynchronously
     */
    public int searchServerDynamic(String s_sid, String queryString)
    {
        String funcname = "ICS::RunQuery::searchServerDynamic:";
        try {
            GeneralUtils.log("RunQuery::searchServerDynamic::starting up a RemoteQueryThread", funcname);
            ObjectId sid = new ObjectId(s_sid);
            RemoteQueryThread rqt = new RemoteQueryThread(queryString, sid, "IndexChangeService", _rl);
            rqt.start();
        } catch (Exception e) {
            GeneralUtils.log("Caught an exception streaming query from server " + s_sid + " " + e, funcname);
            e.printStackTrace();
        }
        return 0;
    }

}

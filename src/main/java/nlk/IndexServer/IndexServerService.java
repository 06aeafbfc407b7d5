/*
 * Runs the index server as a Service: handleRequest hands each accepted socket to its own
 * ThreadedAddIndex thread, and every thread shares one ISIndex. requestToService routes the other
 * requests. Admin requests for the version or the GUI go to AdminUtil. A ServiceRequest whose
 * parameter is a Hashtable is dispatched by its "function.name" to private methods that read or
 * update that ISIndex, and a ServiceRequestEvt parameter gets a reply event instead. initService
 * sets the static index root, creates _isi (which every index function dereferences) and starts a
 * thread that reports activity every 30 seconds. Query timings go into a static list shared by all
 * instances.
 */
package nlk.IndexServer;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;
import edu.cyverix.utils.AppSettings;
import edu.cyverix.utils.AppSettingsImpl;

import java.io.File;
import java.io.Serializable;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;
import nlk.IndexServer.search.ResourceQuery;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.CMapServerXcp;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.IndexStatistics;
import nlk.resio.ServiceRequest;
import nlk.serverManager.ServerManager;

import us.quadenia.admintool.common.AdminServiceRequest;
import us.quadenia.admintool.util.AdminUtil;

public class IndexServerService extends Service
{

	public static final String SERVICE_GUI_JAR_FILE = "issgui.jar";

	/**
	 * Read timeout in milliseconds for each accepted socket, so 120000 is two minutes.
	 */
	public static final int INDEX_SERVER_SERVICE_TIMEOUT = 120000;
	/**
	 * Cap on _queryList; query() drops the oldest entry once the size goes past this.
	 */
	static final int MAX_QUERY_STATS = 1000;
	/**
	 * Static, so it is shared by every instance; it holds one QueryStat per query that query() has
	 * run.
	 */
	private static Vector _queryList = new Vector();

	/**
	 * Set by initService from indexserver.root or its default, and passed into every
	 * ResourceQuery.
	 */
	private static String _isRoot;
	public ISIndex _isi;

	/**
	 * Post-incremented per connection, so the first ThreadedAddIndex gets 0, the next 1, and so
	 * on.
	 */
	private int spawnCount;
	public static final String SEND_INDEX = "sendIndex";
	public static final String SERVICE_NAME = "IndexServerService";
	public static final String INDEX_CONTAINS = "indexContains";
	public static final String INDEX_CONTAINS_LIST = "indexContainsList";
	public static final String QUERY = "query";
	public static final String NUM_SERVERS = "numServers";
	public static final String INDEX_STATS = "indexStats";
	public static final String INDEX_STATS_FOR = "indexStatsFor";
	public static final String SERVER_INDEX_STATUS = "serverIndexStatus";

	public static final String SEND_SERVER_INFO = "sendServerInfo";
	public static final String HEARTBEAT = "heartbeat";

	/**
	 * handleRequest
	 *
	 * @param commHelper CommHelper
	 * @param isCallerLocal boolean
	 */
	public void handleRequest(CommHelper commHelper, boolean isCallerLocal)
	{

		if(commHelper == null)
		{
			throw new NullPointerException("commHelper");
		}

		try
		{
			// Both options are set before the socket goes to the worker thread; if either fails,
			// the error is only logged and the connection is still handed off.
			commHelper.getSocket().setTcpNoDelay(true);
			commHelper.getSocket().setSoTimeout(INDEX_SERVER_SERVICE_TIMEOUT);

		} catch(SocketException socketXcp)
		{
			System.out.println("IndexServerService :: Exception while setting socket's TCP No Delay property.");
			socketXcp.printStackTrace();
		}

		// handleRequest returns at once; all reading and writing on the socket happens on this new
		// thread.
		Thread t = new ThreadedAddIndex(commHelper.getSocket(), spawnCount++, _isi);
		t.start();
	}

	/**
	 * Dispatches a Hashtable-based service request by its function name.
	 *
	 * @param request ServiceRequest
	 * @param methodParam Hashtable
	 * @param isCallerLocal boolean
	 * @return Serializable
	 */
	public Serializable handleHashtable(ServiceRequest request, Hashtable methodParam, boolean isCallerLocal)
	{

		String funcname = "ISS::handleHashtable: ";

		if(request == null)
		{
			throw new NullPointerException("serviceRequest");
		}

		// Check the ServiceRequest that was sent in
		// ... see if there is a service parameter installed.
		Object o = request.getServiceParam();
		if(o == null)
		{
			NullPointerException xcp = new NullPointerException(funcname + "Expected to find a serviceParam in the ServiceRequest object.");
			xcp.printStackTrace();
			throw xcp;
		}
		else
		{
			System.out.println(funcname + "For the key service.request, we found a class of type " + o.getClass().getName());
		}

		// The function is chosen by the Hashtable entry, while the request itself only has to
		// carry a non-null service parameter.
		String serviceFunction = (String)methodParam.get("function.name");
		if(serviceFunction == null)
		{
			throw new NullPointerException("serviceFunction");
		}

		System.out.println(funcname + ": function == " + serviceFunction);
		try
		{

			// Names with no branch here, such as SEND_INDEX or SEND_SERVER_INFO, fall through to
			// the unrecognized-function reply.
			if(serviceFunction.equals(INDEX_CONTAINS))
			{
				return indexContains(request, methodParam);

			}
			else if(serviceFunction.equals(NUM_SERVERS))
			{
				return numServers(request, methodParam);

			}
			else if(serviceFunction.equals(INDEX_CONTAINS_LIST))
			{
				return indexContainsList(request, methodParam);

			}
			else if(serviceFunction.equals(QUERY))
			{
				return query(request, methodParam);
			}
			else if(serviceFunction.equals(INDEX_STATS))
			{
				return getStats(request, methodParam);
			}
			else if(serviceFunction.equals(INDEX_STATS_FOR))
			{
				return getStatsFor(request, methodParam);
			}

			else if(serviceFunction.equals(SERVER_INDEX_STATUS))
			{
				return serverIndexStatus(request, methodParam);
			}

			else if(serviceFunction.equals(HEARTBEAT))
			{
				return serverHeartbeat(request, methodParam);
			}
			else
			{
				// The function named was not recognized.
				System.out.println(funcname + ": function '" + serviceFunction + "' not recognized.");
				// Unknown function names are reported by returning, not throwing, a ResioXcp with
				// code FUNCTION_NOT_IMPLEMENTED.
				return new ResioXcp(ResioXcp.FUNCTION_NOT_IMPLEMENTED, getServiceName() + ":" + serviceFunction);
			}
		} catch(ResioXcp resioXcp)
		{
			// A ResioXcp thrown by any handler becomes the reply object rather than propagating,
			// so callers have to check the type of what comes back.
			return resioXcp;
		}

	}

	/**
	 * requestService
	 *
	 * @param requestEvt ServiceRequestEvt
	 * @param isCallerLocal boolean
	 * @return Serializable
	 */
	public Serializable handleServiceRequestEvt(ServiceRequestEvt requestEvt, boolean isCallerLocal)
	{

		String funcname = "IndexServerService::requestService: ";
		// Only INDEX_CONTAINS is recognized, and for it the reply is null; any other name gets a
		// reply event whose _exception is NO_SUCH_FUNCTION.
		String serviceFunction = requestEvt.getServiceFunction();

		ServiceRequestRepEvt repEvt = null;

		if(serviceFunction.equals(INDEX_CONTAINS))
		{

			System.out.println(funcname + ": function '" + serviceFunction + "' was recognized, but not run.");
		}
		else
		{

			// The function named was not recognized.
			System.out.println(funcname + ": function '" + serviceFunction + "' not recognized.");
			repEvt = new ServiceRequestRepEvt();
			repEvt._exception = new CMapServerXcp(CMapServerXcp.NO_SUCH_FUNCTION, getServiceName() + ":" + serviceFunction);
		}

		return repEvt;
	}

	/**
	 * getServiceName
	 *
	 * @return String
	 */
	public String getServiceName()
	{
		return SERVICE_NAME;
	}

	/**
	 * getServiceAttributes - Return a hash table of attributes and values to be used
	 * in the registration of the services with the service directory.
	 *
	 * @return always null
	 */
	public Hashtable getAttributes()
	{
		return null;
	}

	/**
	 * getServiceType
	 *
	 * @return String
	 */
	public String getServiceType()
	{
		// The same "indexer" type string is used when initService caches the server list and when
		// the admin GUI searches that list.
		return "indexer";
	}

	/**
	 * restartService
	 */
	public void restartService()
	{
	}

	private Boolean indexContains(ServiceRequest request, Hashtable params) throws ResioXcp
	{
		String sid = (String)params.get("server.id");
		return _isi.contains(sid);
	}

	private Vector indexContainsList(ServiceRequest request, Hashtable params) throws ResioXcp
	{
		return _isi.containsList();
	}

	private Vector query(ServiceRequest request, Hashtable params) throws ResioXcp
	{

		String query = (String)params.get("query");
		Vector serverList = (Vector)params.get("serverlist");
		// Accounts come from the request object itself, not from the function's parameter table.
		Vector accountList = (Vector)request.get("accounts.list");
		System.out.println("IndexServerService::Performing query ....");
		ResourceQuery rq;
		// Any value under "developer.client.version" selects the last ResourceQuery argument true;
		// if the key is absent, the argument is false.
		String clientVersion = (String)params.get("developer.client.version");

		Date startTime = new Date();

		if(clientVersion != null)
		{ // new version

			rq = new ResourceQuery(_isi, query, null, null, _isRoot, null, accountList, serverList, true);
		}
		else
		{ // old version

			rq = new ResourceQuery(_isi, query, null, null, _isRoot, null, accountList, serverList, false);
		}

		// The search runs on the calling thread, so the timing below covers the whole search.
		rq.run();

		Date endTime = new Date();

		// Elapsed milliseconds as a double; a query started at t and finished 250 ms later records
		// 250.0.
		double totaltime = (endTime.getTime() - startTime.getTime());

		// _queryList is static and keeps the latest MAX_QUERY_STATS queries; the oldest is dropped.
		_queryList.add(new QueryStat(query, totaltime, rq.results.size(), startTime));
		// When the 1001st stat is added, index 0 is removed, leaving the newest 1000.
		if(_queryList.size() > MAX_QUERY_STATS)
		{
			_queryList.remove(0);
		}

		System.out.println("ISS::Query Done.");

		return rq.results;
	}

	private Integer numServers(ServiceRequest request, Hashtable params) throws ResioXcp
	{
		return _isi.numServers();
	}

	/**
	 * Adds the IndexStatistics of every server that _isi knows into one "global" total and returns
	 * its report; servers without stats yet are skipped.
	 */
	private String getStats(ServiceRequest request, Hashtable params) throws ResioXcp
	{
		IndexStatistics global = new IndexStatistics("global");
		Iterator i = _isi.getServers();
		while(i.hasNext())
		{

			ISIndex.ISInfo ii = _isi.getSInfo((String)i.next());

			IndexStatistics is = ii.stats;

			if(is != null)
			{
				global.add(is);
			}
		}

		return global.report();
	}

	/**
	 * Returns the server's short report, or "not found for <sid>" when the server is unknown or
	 * has no stats.
	 */
	private String getStatsFor(ServiceRequest request, Hashtable params) throws ResioXcp
	{

		String sid = (String)params.get("server.id");
		ISIndex.ISInfo ii = _isi.getSInfo(sid);
		if(ii != null && ii.stats != null)
		{
			IndexStatistics is = ii.stats;

			if(is != null)
			{
				return is.shortReport();
			}
		}

		return "not found for " + sid;
	}

	/**
	 * Returns the nextStatus written by handleHeartbeat, so an unknown server, or one that has had
	 * no heartbeat yet, gets "not found for <sid>".
	 */
	private String serverIndexStatus(ServiceRequest request, Hashtable params) throws ResioXcp
	{
		String status = null;
		String sid = (String)params.get("server.id");

		ISIndex.ISInfo ii = _isi.getSInfo(sid);
		if(ii != null)
		{
			status = ii.nextStatus;
		}

		if(status != null)
		{
			return status;
		}

		return "not found for " + sid;
	}

	/**
	 * Answers a server's heartbeat by comparing the short report it sent with the one recorded at
	 * its previous heartbeat. The checks run in order: no previous report, no segment directory,
	 * equal reports giving "Good", and otherwise "Conflict: IS:<ours> SV:<theirs>". Errors while
	 * recording the heartbeat are logged and do not change the reply.
	 */
	private String serverHeartbeat(ServiceRequest request, Hashtable params) throws ResioXcp
	{

		String sid = (String)params.get("server.id");

		String shortRep = (String)params.get("shortRep");

		ISIndex.ISInfo ii = _isi.getSInfo(sid);
		// Read before handleHeartbeat overwrites lastShortRep, so the reply compares against the
		// earlier heartbeat, not the report just computed.
		String lastShortRep = ii.lastShortRep;

		// The segment directory is searched under the read directory of the server's tmpDir, and
		// its absence only changes the reply text.
		File segDir = _isi.findSegmentDir(new File(ii.tmpDir.getReadDir()));

		try
		{
			handleHeartbeat(sid, shortRep);
		} catch(Exception e)
		{
			System.out.println("Error handling the heartbeat from " + sid);
			e.printStackTrace();
		}
		if(lastShortRep == null)
		{
			return "No previous short rep";
		}

		if(segDir == null)
		{
			return "Could not find segment directory";
		}

		if(lastShortRep.equals(shortRep))
		{
			return "Good";
		}
		else
			if(!lastShortRep.equals(shortRep))
			{
				return "Conflict: IS:" + lastShortRep + " SV:" + shortRep;
			}

		return "Bad";
	}

	/**
	 * Records a heartbeat: it stamps the time and refreshes lastShortRep from the current stats.
	 * nextStatus becomes "Good" on a match, otherwise "SV:<theirs>\nIS:<ours>", where ours prints
	 * as null when there are no stats. The time is written beside the server's index directory,
	 * and the elapsed time is fed to the heartbeat statistic.
	 */
	private void handleHeartbeat(String serverid, String serverShortRep)
	{
		Date now = new Date();
		ISIndex.ISInfo ii = _isi.getSInfo(serverid);
		ii.time = now;

		String thisShortRep = null;
		if(ii.stats != null)
		{
			thisShortRep = ii.stats.shortReport();
			ii.lastShortRep = thisShortRep;
			_isi.putSInfo(serverid, ii);
		}

		if(thisShortRep != null && thisShortRep.equals(serverShortRep))
		{
			ii.nextStatus = "Good";
		}
		else
		{
			ii.nextStatus = "SV:" + serverShortRep + "\nIS:" + thisShortRep;
		}

		System.out.println("New status for " + serverid + " is " + ii.nextStatus);

		_isi.putSInfo(serverid, ii);

		String dir = _isi.getDir(serverid);
		if(dir != null)
		{
			// Drops the last path element, so "/idx/srv1/current" becomes "/idx/srv1", and the
			// time is written there.
			dir = dir.substring(0, dir.lastIndexOf(File.separator));
			_isi.writeTime(dir, now);
		}
		// Measures only this method's own work, from the stamp taken at its start.
		long elapsedTime = (new Date()).getTime() - now.getTime();
		_isi.getISS().heartbeat.update(elapsedTime);

	}

	/**
	 * initService
	 *
	 * @return boolean
	 */
	public boolean initService()
	{

		System.out.println("*********************************Running the IndexServerService*********************************");

		try
		{
			AppSettings settings = new AppSettingsImpl("indexserverconfig.txt");
			ServerManager slm = ServerManager.getInstance();
			// Caches the "indexer" server list through ServerManager; the admin GUI later looks
			// servers up in such a cached list.
			slm.cacheList("indexer", 1200000, 10 * 60 * 1000);
			String isRoot = (String)settings.get("indexserver.root");

			if(isRoot == null)
			{
				System.out.println("Index directory (indexserver.root) not specified!");
				// For example, a working directory of /opt/is gives /opt/is/indices.
				isRoot = settings.getWorkingDirectory() + File.separator + "indices";
				System.out.println("Setting index directory to: " + isRoot);
			}

			_isRoot = isRoot;

			// Optional setting: blank values are ignored, non-numbers are logged, and only values
			// above zero reach ThreadedAddIndex.
			String mui = (String)settings.get("indexserver.minUpdateInterval");
			if(mui != null && mui.trim().length() > 0)
			{
				try
				{
					int minUpdateInterval = Integer.parseInt(mui);
					if(minUpdateInterval > 0)
					{
						ThreadedAddIndex.setMinUpdateInterval(minUpdateInterval);
					}
				} catch(NumberFormatException nfeXcp)
				{
					System.out.println("Invalid value for indexserver.minUpdateInterval: " + mui);
				}
			}
		} catch(Exception e)
		{
			// A failure while reading settings is only logged; _isi is still built below with
			// whatever _isRoot holds at that point.
			e.printStackTrace();
		}
		// Created after the root is settled, so the index uses the configured or default
		// directory.
		_isi = new ISIndex(_isRoot);

		// Periodically reports query/update activity
		Thread t = new Thread("QueryUpdateThread")
		{
			public void run()
			{
				// Loops for the life of the process; an interrupt is logged and the loop goes on.
				// A report prints only when there has been at least one query or update.
				while(true)
				{
					try
					{
						sleep(30000);
						if(ThreadedAddIndex.getNumQueries() > 0 || ThreadedAddIndex.getNumUpdates() > 0)
						{
							System.out.println("\nISS::Num Queries: " + ThreadedAddIndex.getNumQueries() + " Num Updates: " + ThreadedAddIndex.getNumUpdates() + "\n");
							System.out.println(_isi.getISS().report());
						}
					} catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		};

		t.start();

		return true;
	}

	/**
	 * okToStopService
	 *
	 * @return boolean
	 */
	public boolean okToStopService()
	{
		// Always refuses to stop.
		return false;
	}

	/**
	 * Handles admin requests (version, GUI) as well as service requests
	 * for the index server.
	 *
	 * @param request the request object
	 * @param isCallerLocal - flag indicating if the caller is local to the service
	 *
	 * @return Serializable -- returned object
	 */
	public Serializable requestToService(Serializable request, boolean isCallerLocal)
	{
		String funcname = "ISS::requestService: ";
		if(request instanceof AdminServiceRequest evt)
		{
			String functName = evt.getServiceFunction();
			// endsWith accepts any function name ending in "getVersion", while getGui needs an
			// exact match.
			if(functName.endsWith("getVersion"))
			{
				return (AdminUtil.getVersion(SERVICE_GUI_JAR_FILE));
			}
			else if(functName.equals("getGui"))
			{
				return (AdminUtil.getGui(SERVICE_GUI_JAR_FILE, "nlk.IndexServer.IndexServerServiceGui"));
			}
			else
			{
				System.out.println(funcname + " is an unknown adminservice function ");
				// Unknown admin functions get an InvalidParameterException as the returned value,
				// not a thrown one.
				return new InvalidParameterException(funcname);
			}
		}
		// Otherwise the request is expected to be a ServiceRequest

		ServiceRequest serviceRequest = (ServiceRequest)request;
		// Any request that is not an AdminServiceRequest is cast to ServiceRequest, and the type
		// of its service parameter picks the handler.
		Object serviceParam = serviceRequest.getServiceParam();
		if(serviceParam instanceof ServiceRequestEvt)
		{
			System.out.println(funcname + "calling handleServiceRequest");
			return handleServiceRequestEvt((ServiceRequestEvt)serviceParam, isCallerLocal);

		}
		else
			if(serviceParam instanceof Hashtable)
			{
				System.out.println(funcname + "calling handleHashtable");
				return handleHashtable(serviceRequest, (Hashtable)serviceParam, isCallerLocal);
			}
			else
			{
				// Any other parameter type is answered with an InvalidParameterException that
				// names its class.
				System.out.println(funcname + "returning bad adminservice function or InvalidParameterException (" + serviceParam.getClass().getName() + ")");
				return new InvalidParameterException(serviceParam.getClass().getName());
			}
	}
}

/*
 * Turns resource-change events from the private server into indexing jobs, and answers admin, rule
 * and query requests against the local search index. requestToService routes admin requests,
 * ServiceRequest wrappers and bare Hashtables to handleServiceRequestEvt or handleHashtable, which
 * pick a handler by function name. IndexChangedListener, registered in initService, wraps each
 * add, move, modify, replace, info change or delete in a ResDelAndAdd or ResDel job. Until
 * reindexing has finished, those jobs wait in _pendingJobs; after that they go straight to a
 * one-thread pool. reindexingComplete and indexerFinished drain the pending list, and on remote
 * servers indexerFinished also creates the IndexServerFeed, which setIndexChanged flags whenever
 * the index changes.
 */
package nlk.indexer;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.File;
import java.io.Serializable;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import nlk.IndexServer.IndexServerFeed;
import nlk.base.LogicalOperationInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.CMapServerXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.CMapServerListener;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.ResourceTable;
import nlk.resio.ServiceRequest;
import nlk.serverManager.ServerManager;
import nlk.util.GeneralUtils;
import nlk.util.UserInfo;

import org.apache.lucene.index.Term;

import us.quadenia.admintool.common.AdminServiceRequest;
import us.quadenia.admintool.util.AdminUtil;

/**
 * Each construction replaces the static _pool and _thisClass, so the static accessors and every
 * job submitted through _pool see only the most recently built instance.
 */
public class IndexChangeService extends Service
    {
	

	/**
	 * Jar name handed to AdminUtil for both the getVersion and the getGui admin functions in
	 * requestToService.
	 */
	public static final String SERVICE_GUI_JAR_FILE = "icsgui.jar";
    /**
     * Holds minutes as read from the sendtoindexserver.timeout setting, then is multiplied by
     * 60000 in indexerFinished before it is passed to IndexServerFeed; for example 10 becomes
     * 600000. It is static, so all instances share it.
     */
    private static int _timeout;
    /**
     * Raw sendtoindexserver setting, read in indexerFinished on remote servers and logged by both
     * handleShowStats methods.
     */
    private String _send;
    /**
     * Path of the serialized rule file; initService sets it to rules.ser in the working directory,
     * with the server id string prefixed to the name when the server is remote.
     */
    private String _rulefile = "";
    /**
     * Listener created in initService; reindexFolderResources and the consistency checks feed
     * events back through it, so they depend on initService having run first.
     */
    private IndexChangedListener _icl;
    private static final long TWO_MINUTES = 120000L;
    private static final long TEN_MINUTES = 600000L;
		
    /**
     * Sets up the accepted socket and hands it to a new ThreadedQuery thread, so the caller
     * returns without waiting for the query. spawnCount is passed and then incremented, so
     * successive threads receive 0, 1, 2 and so on.
     */
    public void handleRequest(CommHelper il, boolean localRequest) {
    	final String funcname = "ICS::IndexChangeService::handleRequest:";
    	GeneralUtils.log("local is "+localRequest,funcname);
        // Checked first because the socket options below dereference the helper.
        if (il == null)
            throw new NullPointerException("commHelper");

       // TCP_NODELAY turns off Nagle batching so small replies are sent at once; a failure to set
       // either option is only logged, and the query thread is still started.
       try		//Set tcpNoDelay option
        {
        	il.getSocket().setTcpNoDelay(true);
        	// With SO_TIMEOUT set, a blocking read on this socket throws SocketTimeoutException
        	// after 120000 ms instead of waiting forever; the cast to int is lossless because the
        	// value fits.
        	il.getSocket().setSoTimeout((int) TWO_MINUTES);	//Set timeout for 2 minutes
        }
        catch (SocketException socketXcp)
        {
        	GeneralUtils.log("Exception while setting socket's TCP No Delay property.",funcname);
        	socketXcp.printStackTrace();
        }        
        Thread t =
            new ThreadedQuery(il.getSocket(), spawnCount++);
        t.start();
    }

    public Hashtable getAttributes()
    {
    	return null;
    }
    public String getServiceType()
    {
    	return null;    	
    }

    /**
     * Set by each listener callback once it has queued a job; reindexingComplete replays
     * _pendingJobs only when this is true and the index was not just reset.
     */
    protected boolean _changedOnDisk = false;
    /**
     * Cached in initService; handleAddRule, handleRemoveRule and the job classes dereference it,
     * so they need initService to have run.
     */
    protected PrivServer _privServer;
    /**
     * Static gate: while false, listener callbacks put jobs in _pendingJobs; once indexerFinished
     * sets it to true, they submit jobs to _pool directly. Nothing in this class sets it back to
     * false.
     */
    private static boolean _reindexingFinished = false;
    /**
     * Incremented after each ResAdd, ResDelAndAdd or ResDel job that gets past its server check
     * and lookups.
     */
    private int _numChanges = 0;
    /**
     * Copy of PrivServer.isRemote taken in initService; it picks the rule file name and decides
     * whether indexerFinished and rootDirectoryChanged set up the IndexServerFeed.
     */
    private boolean _isRemote;
    /**
     * Feed that sends the index to an index server; it stays null until indexerFinished creates it
     * on a remote server, and stays null if sending is switched off, so every use here checks it
     * first.
     */
    private IndexServerFeed _isf = null;
    private Timer _isfTimer = null;

    /**
     * Most recently constructed instance, returned by getIndexChangeService.
     */
    private static IndexChangeService _thisClass = null;

    /**
     * Pool built in the constructor with minThreads and maxThreads both set to 1, so at most one
     * of its jobs runs at a time.
     */
    protected static ThreadPool _pool = null;
    /**
     * Jobs queued by listener callbacks while reindexing is still running; indexerFinished and
     * reindexingComplete add them to _pool, and reindexingComplete clears them when the index was
     * reset or nothing changed on disk.
     */
    private Vector _pendingJobs = new Vector();

    //Index Consistency checker vars
    private Vector _notInIndex = new Vector();
	/**
	 * Set by handleVerifyIndex to the number of local resources CMIndex reports.
	 */
	private int _totalResources = 0;
    /**
     * Sequence number handed to each ThreadedQuery in handleRequest.
     */
    private int spawnCount = 0;

    public static final String SERVICE_NAME = "IndexChangeService";
    /**
     * Function names compared with case-sensitive equals against the function.name entry in
     * handleHashtable.
     */
    public static final String ICS_RESET = "resetIndex";
    public static final String ICS_VERIFY = "verifyIndex";
    public static final String ICS_DUMPTABLE = "dumpTable";
    public static final String ICS_DUMPINDEX = "dumpIndex";
    public static final String ICS_STATS = "showStats";
    public static final String ICS_SEND = "sendIndex";
    public static final String ICS_SHOWIS = "showIS";
    public static final String ICS_RESETIS = "resetIS";
    public static final String ICS_QUERY = "query";

    /**
     * Rules loaded from _rulefile and created in initService; handleGetNotifications is the only
     * user here that checks it for null, so the others require initService to have run.
     */
    private RuleSet _ruleSet = null;
    /**
     * Rule function names, also matched in handleHashtable.
     */
    public static final String NS_ADDRULE = "addrule";
    public static final String NS_REMOVERULE = "removerule";
    public static final String NS_SHOWRULES = "showrules";
    public static final String NS_CLEARRULES = "clearrules";
    public static final String NS_GETNOTIFICATIONS = "getnotifications";
    public static final String NS_HANDLECONDITION = "handlecondition";
    /**
     * IndexChangedListener.handleCondition applies rules only while this is true; indexerFinished
     * sets it to false.
     */
    private boolean _notificationsEnabled;
    /**
	 * This is needed by the Check Consistency class.
	 */
	private ResourceTable _resTable = null;
    
    /**
     * Periods in milliseconds passed to ServerManager.addServerListener for FindIndexServers in
     * initService: 300000 ms is five minutes and 240000 ms is four.
     */
    public static final int SERVER_LOCATION_PERIOD = 300000;//5 minutes
    public static final int SERVER_STATUS_PERIOD = 240000;//4 minutes
    	
    /**
     * Registers itself as the static instance before building the pool, so getIndexChangeService
     * returns this object as soon as the constructor has started.
     */
    public IndexChangeService() {
        final String funcname = "ICS::IndexChangeService::<init>:";
        GeneralUtils.log("",funcname);
        _thisClass = this;
        Properties props = new Properties();
        props.setProperty("maxThreads","1");
        props.setProperty("minThreads","1");
        props.setProperty("name","IndexChange");
        _pool = new ThreadPoolImpl(props);
    }

    public static IndexChangeService getIndexChangeService()
    {
        return _thisClass;

    }

    /**
     * Picks a handler by the function.name entry. A missing name throws NullPointerException. A
     * ResioXcp thrown by a handler is returned as the result, not thrown, so callers must check
     * the type of what comes back. Casts of map entries throw ClassCastException on a wrongly
     * typed value; that is not caught here, but requestToService catches it and returns null.
     */
    public Serializable handleHashtable(Hashtable serviceParam,boolean localRequest) {
        final String funcname = "ICS::IndexChangeService::handleHashtable:";
        String serviceFunction = (String)serviceParam.get("function.name");
        if (serviceFunction == null)
            throw new NullPointerException("serviceFunction");

        GeneralUtils.log ("function == " + serviceFunction,funcname);

        try
        {
        // Names are tested in this order and the first match wins; they are all distinct, so order
        // does not change which handler runs.
        if (serviceFunction.equals(ICS_RESET))
            return handleResetIndex();
        else if (serviceFunction.equals(ICS_VERIFY))
            return handleVerifyIndex();
        else if (serviceFunction.equals(ICS_DUMPTABLE))
            return handleDumpTable();
        else if (serviceFunction.equals(ICS_DUMPINDEX))
            return handleDumpIndex();
        else if (serviceFunction.equals(ICS_STATS))
            return handleShowStats();
        else if (serviceFunction.equals(ICS_SEND))
            return handleSendIndex((Date) serviceParam.get("isdate"));
        else if (serviceFunction.equals(ICS_SHOWIS))
            return handleShowIS();
        else if (serviceFunction.equals(ICS_RESETIS))
            return handleResetIS();
        else if (serviceFunction.equals(ICS_QUERY))
            return query(serviceParam);
        else if (serviceFunction.equals(NS_ADDRULE))
            {
            // A missing rule entry gives a null Rule, which handleAddRule dereferences through
            // getServerId.
            Rule r = (Rule)serviceParam.get("rule");
            return handleAddRule(r);
            }
        else if (serviceFunction.equals(NS_REMOVERULE))
            {
            Rule r = (Rule)serviceParam.get("rule");
            return handleRemoveRule(r);
            }
            else
                if (serviceFunction.equals(NS_HANDLECONDITION))
                    {
                    // The four entries are passed on unchanged; handleRemoteConditions uses pid
                    // and rid to find the resource path.
                    String condition = (String)serviceParam.get("condition");
                    ObjectId rid = (ObjectId)serviceParam.get("rid");
                    ObjectId pid = (ObjectId)serviceParam.get("pid");
                    RuleJustification rj = (RuleJustification)serviceParam.get("rj");
                    return handleRemoteConditions(condition,rid,pid,rj);
                    }

            else if (serviceFunction.equals(NS_GETNOTIFICATIONS))
                {
                UserInfo ui = (UserInfo)serviceParam.get("userinfo");
                return handleGetNotifications(ui);
                }
            else if (serviceFunction.equals(NS_SHOWRULES))
                return handleShowRules();
            else if (serviceFunction.equals(NS_CLEARRULES))
                return handleClearRules();
            else
                {
                    // Unknown names do not throw; the caller gets a FUNCTION_NOT_IMPLEMENTED
                    // ResioXcp naming this service and the function.
                    GeneralUtils.log("function '" + serviceFunction
                                        + "' not recognized.",funcname);
                    return new ResioXcp(ResioXcp.FUNCTION_NOT_IMPLEMENTED,
                                        getServiceName() + ":" + serviceFunction);
                }
        }
        catch (ResioXcp resioXcp)
        {
        	// Returned instead of rethrown, which keeps ResioXcp from escaping handleHashtable.
        	return resioXcp;
        }
    }

    /**
     * Handles the query function of handleHashtable; it reads the query, account list and server
     * list entries, and the result is a new empty Vector.
     */
    private Vector query(Hashtable serviceParam) throws ResioXcp
    {
        final String funcname = "ICS::IndexChangeService::query:";
        String query = (String) serviceParam.get("query");
        Vector accountList = (Vector) serviceParam.get("accountlist");
        Vector serverList = (Vector) serviceParam.get("serverlist");
        GeneralUtils.log("Performing query ....",funcname);
        return new Vector();
    }



    private Boolean handleClearRules()
        {
        return true;
        }

    private Boolean handleShowRules()
        {
        return true;
        }

    /**
     * Handles only IndexServiceReqEvt. Three query variants are chosen by case-insensitive
     * function name, and the reply event carries either hits or an exception. The doQuery methods
     * catch their own failures, so a failed query shows up as null hits, not as an exception. Any
     * other event type gets a reply built without a function name that carries a NO_SUCH_FUNCTION
     * CMapServerXcp.
     */
    public Serializable handleServiceRequestEvt(ServiceRequest request,ServiceRequestEvt serviceRequestEvt, boolean localRequest) {
        final String funcname = "ICS::IndexChangeService::requestService:";
        String serviceFunction = serviceRequestEvt.getServiceFunction();
        if (serviceRequestEvt instanceof IndexServiceReqEvt)
        {
        	IndexServiceReqEvt reqEvt = (IndexServiceReqEvt)serviceRequestEvt;
            final String func = reqEvt.getServiceFunction();
            IndexServiceReqRepEvt repEvt = new IndexServiceReqRepEvt(func);
            // Req1 uses doQuery (submitLocal), Req2 uses doQueryXML, and Req3 uses the CMScore
            // variant when a score is supplied.
            if (func.equalsIgnoreCase("QueryLocalIndexServerReq"))
            {
                final String query = reqEvt.getQueryStr();
                GeneralUtils.log("1 " + query, funcname);
                // The account list comes from the outer ServiceRequest, not from the event, and
                // may be null if that key is absent.
                Vector accountList = (Vector)request.get("accounts.list");
                repEvt._hits = doQuery(query,accountList);
            }
            else if (func.equalsIgnoreCase("QueryLocalIndexServerReq2"))
            {
                final String query = reqEvt.getQueryStr();
                GeneralUtils.log("2 " + query, funcname);
                Vector accountList = (Vector)request.get("accounts.list");
                repEvt._hits = doQueryXML(query,accountList);
        	} else if (func.equalsIgnoreCase("QueryLocalIndexServerReq3"))
            {
                final String query = reqEvt.getQueryStr();
                final CMScore cms = reqEvt.getCms();
                GeneralUtils.log("3 " + query, funcname);
                Vector accountList = (Vector)request.get("accounts.list");
                // Without a CMScore, Req3 takes the same XML path as Req2.
                if (cms == null)
                    {
                    repEvt._hits = doQueryXML(query,accountList);
                    }
                    else
                    {
                    repEvt._hits = doQueryXML(query,accountList,cms);
                    }
        	} else
            {
                repEvt._exception = new GenericXcp("Function Not Found");
            }
           return repEvt;
        }
        else
        {
            GeneralUtils.log("function '" + serviceFunction
                                 + "' not recognized.",funcname);
            IndexServiceReqRepEvt repEvt = new IndexServiceReqRepEvt();
            repEvt._exception = new CMapServerXcp(CMapServerXcp.NO_SUCH_FUNCTION,
                   getServiceName() + ":" + serviceFunction);
            return repEvt;
        }
    }

    /**
     * Null until initService has run.
     */
    public RuleSet getRuleSet()
        {
        return _ruleSet;
        }

    /**
     * applyRules returns true when the rule set changed, and only then are the rules written to
     * disk, so conditions that change nothing cause no file writes. Unlike the listener's
     * handleCondition, this one is not gated by _notificationsEnabled.
     */
    public void handleCondition(ObjectId rid, String condition, RuleJustification rj)
        {
        //Apply conditions relative to the subject resource. If the rules changed,
        //write them out.
        if (_ruleSet.applyRules(rid,condition,rj))
            {
            _ruleSet.writeRules();
            }
        }

    /**
     * Applies the given condition and then "modified" to every resource on the path from pid to
     * rid. For example, a path of three entries gives six applyRules calls and up to six rule
     * writes. If the path lookup fails, the stack trace is printed and true is still returned, so
     * the caller cannot tell failure from success.
     */
    public Boolean handleRemoteConditions(String condition, ObjectId rid, ObjectId pid, RuleJustification ruleJustification)
        {
        //Find all resources on the path to the rid(pid) and apply the condition
        //to each of them.
        try
            {
            // Uses the static PrivServer, not the cached _privServer field.
            Vector v = PrivServer.getPrivServer().getResourceInfoPathToResource(pid,rid);
            for (int i = 0; i < v.size(); i++)
                {
                ResourceInfo rinfo = (ResourceInfo)v.elementAt(i);
                   handleCondition(rinfo.getResourceId(),condition, ruleJustification);
                   handleCondition(rinfo.getResourceId(),"modified", ruleJustification);
                }
            }
        catch (ResioXcp resioXcp)
            {
                resioXcp.printStackTrace();
            }
        return true;
        }

   /**
    * Returns null instead of an empty Vector when no rule set exists yet.
    */
   public Vector handleGetNotifications(UserInfo ui)
   {
        if (_ruleSet != null)
            {
                return _ruleSet.getNotifications(ui);
                }
        else
            return null;
   }

    /**
     * Adds the rule only when its server id equals this server's id and returns false otherwise,
     * which tells the caller the rule belongs to another server.
     */
    public Boolean handleAddRule(Rule r)
        {
        ObjectId thisServerId = _privServer.getServerId();
        if (r.getServerId().equals(thisServerId))
            {
            _ruleSet.addRule(r);
            return true;
            }

        else
            return false;
        }

    /**
     * Same server-id check as handleAddRule; a rule for another server is left alone and false is
     * returned.
     */
    public Boolean handleRemoveRule(Rule r)
        {
        ObjectId thisServerId = _privServer.getServerId();
        if (r.getServerId().equals(thisServerId))
            {
            _ruleSet.removeRule(r);
            return true;
            }

        else
            return false;
        }

    /**
     * Only logs the current index server host, or which object is missing; the returned string is
     * fixed.
     */
    public String handleShowIS()
        {
        final String funcname = "ICS::IndexChangeService::handleShowIS:";
        if (_isf != null)
            {
                if (_isf.getISClient() != null)
                    {
                    GeneralUtils.log("Index Server name is " + _isf.getISClient()._isHost,funcname);
                    }
                    else
                        GeneralUtils.log("Index Server Client is null",funcname);

                }
                else
                    GeneralUtils.log("The ISF is null",funcname);
        return "handleShowIS:done";
        }

    /**
     * Replaces the feed's client with whatever CMIndex.getISForServer returns now; it does nothing
     * when no feed exists.
     */
    public String handleResetIS()
        {
        final String funcname = "ICS::IndexChangeService::handleResetIS:";
        if (_isf != null)
            {
            _isf.setISClient(CMIndex.getISForServer());
            GeneralUtils.log("New Index Server name is " + _isf.getISClient()._isHost,funcname);
            }
        return "handleResetIS:done";
        }

    /**
     * Flags the feed when there is one, but the current time is passed to CMIndex.writeTime in
     * both cases.
     */
    public void setIndexChanged()
        {
            if (_isf != null)
                {
                _isf.setIndexChanged(true);
                }
            CMIndex.writeTime(new Date());
        }

    /**
     * Triggers a resend when the index server's copy is older than the local index's last update.
     * For example, a server date of 09:00 against _lastUpdate of 10:00 calls setIndexChanged;
     * equal dates do not count as before, so nothing is sent. With no feed or no date, it only
     * returns.
     */
    public String handleSendIndex(Date serverDate)
        {
        final String funcname = "ICS::IndexChangeService::handleSendIndex:";
        if (_isf != null && serverDate != null)
            {
                if (serverDate.before(CMIndex._lastUpdate))
                    {
                    GeneralUtils.log("The date on the server is before the last update of the index, so send it again",funcname);
                    setIndexChanged();
                    }
                else
                    GeneralUtils.log("The date on the server is after the last update of the index, so no problems",funcname);
            }
        return "handleSendIndex:done";
        }

    /**
     * Set by handleResetIndex and cleared at the end of indexerFinished, so only one reset can be
     * started per indexing run.
     */
    private boolean _resettingIndexInProgress = false;

    /**
     * The first call stops the feed and reinitializes the index with init(true); later calls
     * before indexerFinished do nothing. Every call returns 1, so the result does not show whether
     * a reset started.
     */
    public Integer handleResetIndex()
        {
        if (!_resettingIndexInProgress)
            {
            _resettingIndexInProgress = true;
            if (_isf != null)
                _isf.stopISF();
            CMIndex.init(true);
        }
        return new Integer(1);
        }

    /**
     * The index dump is produced by CMIndex.dumpIndex; this method only adds a header log line and
     * returns a fixed string.
     */
    public String handleDumpIndex()
        {
        final String funcname = "ICS::IndexChangeService::handleDumpIndex:";
        GeneralUtils.log("Current state of index is :",funcname);
        CMIndex.dumpIndex();
        return "Done.";
        }

    /**
     * Only logs a header line and returns "Done".
     */
    public String handleDumpTable()
        {
        final String funcname = "ICS::IndexChangeService::handleDumpTable:";
        GeneralUtils.log("Current state of index usage is :",funcname);
        return "Done";
        }

    /**
     * Reads the local resource list, stores its size in _totalResources and returns "Started" at
     * once. When the list is non-empty, a separate thread walks the captured list once; an empty
     * list starts no thread.
     */
    public String handleVerifyIndex()
        {
        final String funcname = "ICS::IndexChangeService::handleVerifyIndex:";
        GeneralUtils.log("Verifing Index :",funcname);
        // Declared final so the anonymous thread below can capture it.
        final Vector localResources = CMIndex.getLocalResources(null);
        _totalResources = localResources.size();
        int _numCompleted = 0;

        if (_totalResources > 0)
            {
                Thread progressThread =
                    new Thread("IndexChangeService-Progress")
                    {
                        public void run()
                            {
                                ResourceInfo info;
                                int numAdded = 0;
                                Iterator en = localResources.iterator();
                                while (en.hasNext())
                                    {
                                    info = (ResourceInfo)en.next();
                                    }
                            }
                    };
                progressThread.start();
                }
        return "Started";
        } //end handleVerifyIndex()

    /**
     * Logs the feed settings and pool statistics, then builds an IndexStatistics report over the
     * index file, using CMIndex's removeHiddenBeforeSend setting. A corrupted index gives an error
     * string naming its path instead of an exception.
     */
    public String handleShowStats()
        {
        final String funcname = "ICS::IndexChangeService::ShowStats:";
        GeneralUtils.log("",funcname);
        GeneralUtils.log("Send to indexserver is " + _send,funcname);
        GeneralUtils.log("Timeout to send is " + _timeout + " Minutes",funcname);
        // getISForServer is dereferenced directly, so this line requires it to return a non-null
        // client.
        GeneralUtils.log("Indexserver is " + CMIndex.getISForServer()._isHost,funcname);

        if (_isf != null)
            GeneralUtils.log("Last update was " + _isf.getLastUpdateTime(),funcname);
        else
            GeneralUtils.log("IndexServerFeed _isf == null",funcname);

        // getStats's result is not used here.
        _pool.getStats();

        String rep = "";


        // gather statistics on the index content

            IndexStatistics is = new IndexStatistics(CMIndex._indexFileName);
            try{
                is.gatherStatistics(CMIndex._removeHiddenBeforeSend);
                rep= is.report();
            } catch(IndexCorruptEvt indexCorruptEvt){
                indexCorruptEvt.printStackTrace();
                rep = "Error:: The index at " + indexCorruptEvt.getIndexPath() + " is corrupted";
            }
        GeneralUtils.log(rep,funcname);
        return rep;
        }

    /**
     * Same report as the no-argument version, except the caller chooses whether hidden entries are
     * removed before statistics are gathered, overriding CMIndex._removeHiddenBeforeSend.
     */
    public String handleShowStats(boolean removeHiddenBeforeSend)
        {
        final String funcname = "ICS::IndexChangeService::handleShowStats:";
        GeneralUtils.log("",funcname);
        GeneralUtils.log("Send to indexserver is " + _send,funcname);
        GeneralUtils.log("Timeout to send is " + _timeout + " Minutes",funcname);
        GeneralUtils.log("Indexserver is " + CMIndex.getISForServer()._isHost,funcname);

        if (_isf != null)
            GeneralUtils.log("Last update was " + _isf.getLastUpdateTime(),funcname);
        else
            GeneralUtils.log("IndexServerFeed _isf == null",funcname);
        

        _pool.getStats();

        String rep = "";


        // gather statistics on the index content

            IndexStatistics is = new IndexStatistics(CMIndex._indexFileName);
            try{
                is.gatherStatistics(removeHiddenBeforeSend);
                rep= is.report();
            } catch(IndexCorruptEvt indexCorruptEvt){
                indexCorruptEvt.printStackTrace();
                rep = "Error:: The index at " + indexCorruptEvt.getIndexPath() + " is corrupted";
            }
        GeneralUtils.log(rep,funcname);
        return rep;
        }

    /**
     * Size of _notInIndex; 0 when the vector is empty.
     */
    public int numNotInIndex()
        {
        return _notInIndex.size();
        }

    /**
     * Live enumeration over _notInIndex, not a snapshot.
     */
    public Enumeration notInIndex()
        {
        return _notInIndex.elements();
        }

    /**
     * Returns the same text as SERVICE_NAME; it is used in the error replies of handleHashtable
     * and handleServiceRequestEvt.
     */
    public String getServiceName()
        {
        return "IndexChangeService";
        }

    public void restartService()
        { 
        }

    /**
     * Opens CMQuery, submits a local query and closes it in the finally block. Any exception is
     * logged and turns the result into null, which callers receive as the hits. A RuntimeException
     * from close is ignored, so it cannot replace a result already obtained.
     */
    private Vector doQuery(String query, Vector accountList)
        {
        final String funcname = "ICS::IndexChangeService::doQuery:";
        Vector results = null;
        try
            {
            CMQuery.init();
            results = CMQuery.submitLocal(query, null, 200, accountList, null, false);
            }
        catch (Exception e)
            {
            GeneralUtils.log("caught a " + e.getClass() + "\n with message: " + e.getMessage(),funcname);
            e.printStackTrace();
            }
        finally
            {
            try
                {
                CMQuery.close();
                }
            catch (RuntimeException e)
                {
                //ignore errors while closing
                }
            }
        return results;
        }

    /**
     * Same structure as doQuery but calls submitLocalXML, passing 100 and true where doQuery
     * passes 200 and false; a failure also yields null.
     */
    private Vector doQueryXML(String query, Vector accountList)
        {
        final String funcname = "ICS::IndexChangeService::doQueryXML(1):";
        Vector results = null;
        try
            {
            CMQuery.init();
            results = CMQuery.submitLocalXML(query, null, 100, accountList, null, true);
            }
        catch (Exception e)
            {
            GeneralUtils.log("caught a " + e.getClass() + "\n with message: " + e.getMessage(),funcname);
            e.printStackTrace();
            }
        finally
            {
            try
                {
                CMQuery.close();
                }
            catch (RuntimeException e)
                {
                //ignore errors while closing
                }
            }
        return results;
        }

    /**
     * Calls submitLocal with the CMScore rather than submitLocalXML; failures are logged and give
     * null, as in the other two.
     */
    private Vector doQueryXML(String query, Vector accountList, CMScore cms)
        {
        final String funcname = "ICS::IndexChangeService::doQueryXML(2):";
        Vector results = null;
        try
            {
            CMQuery.init();
            results = CMQuery.submitLocal(query, null, 100, accountList, cms);
            }
        catch (Exception e)
            {
            GeneralUtils.log("caught a " + e.getClass() + "\n with message: " + e.getMessage(),funcname);
            e.printStackTrace();
            }
        finally
            {
            try
                {
                CMQuery.close();
                }
            catch (RuntimeException e)
                {
                //ignore errors while closing
                }
            }
        return results;
        }
    
    /**
     * Order matters: the PrivServer is cached first because the listener registration and the rule
     * setup below use it. Registering FindIndexServers with ServerManager may fail without
     * stopping startup, since the exception is only printed. The method returns true whenever it
     * completes.
     */
    public boolean initService()
        {
            _privServer = PrivServer.getPrivServer();


        try
        {
            ServerManager slm = ServerManager.getInstance();
			slm.addServerListener(
				"indexer",
				FindIndexServers.getInstance(),
				SERVER_LOCATION_PERIOD,
				SERVER_STATUS_PERIOD);
           
        }
        catch (Exception xcp)
            {
                xcp.printStackTrace();
            }

        // Stored in _icl only after registration with PrivServer, so _icl is non-null only once
        // the listener is live.
        IndexChangedListener icl = new IndexChangedListener();
        _privServer.addListener(icl);
        _icl = icl;

        _isRemote = _privServer.isRemote();

        // Only a local server also registers the listener with IndexerMod; both branches build the
        // rule set, differing only in the file name.
        if (!_isRemote)
            {
            IndexerMod.getIndexerMod().addListener(icl);
            _rulefile = PrivServer.getWorkingDirectory() + File.separator + "rules.ser";
            _ruleSet = new RuleSet(_rulefile);
            }
        else
            {
             // The server id string is prefixed to the file name, so each server id gets its own
             // rule file in the shared working directory.
             _rulefile = PrivServer.getWorkingDirectory() + File.separator + PrivServer.getPrivServer().getServerIdStr() + "rules.ser";
             _ruleSet = new RuleSet(_rulefile);
            }

            return true;

        }

    public boolean okToStopService()
        {
        return false;
        }
    
    
   /**
    * Handles admin requests first: names ending in getVersion or equal to getGui return AdminUtil
    * results, and any other name returns an InvalidParameterException object instead of throwing
    * it. ServiceRequest parameters go to the event or Hashtable handler, and bare Hashtables go
    * straight to handleHashtable. Any Exception is printed and null is returned. For example, a
    * null request fails every instanceof test, throws NullPointerException at request.getClass,
    * and ends up as null.
    */
   public Serializable requestToService(Serializable request,boolean localRequest) {
         final String funcname = "ICS::IndexChangeService::requestToService:";
         try {
                
	        if (request instanceof AdminServiceRequest) {
	        		AdminServiceRequest evt = (AdminServiceRequest)request;
	            	String functName = evt.getServiceFunction();
	            	// endsWith accepts any function name with that suffix, while getGui must match
	            	// exactly.
	            	if(functName.endsWith("getVersion")){
	                	return AdminUtil.getVersion(SERVICE_GUI_JAR_FILE);
	            	}
	            	else if(functName.equals("getGui")){
	                	
	                	return (AdminUtil.getGui(SERVICE_GUI_JAR_FILE,"nlk.indexer.IndexChangeServiceGui"));
	                	
	            	}
	            	else{
	            	GeneralUtils.log(" is an unknown adminservice function ",funcname);
	            	return( new InvalidParameterException(funcname));
	            	}
	        }
         // Stays null when a ServiceRequest's parameter is neither a ServiceRequestEvt nor a
         // Hashtable, so such requests get null back.
         Serializable serviceRep = null;
         if (request instanceof ServiceRequest)
         {
            final Object serviceParam =
                        ((ServiceRequest)request).getServiceParam();
             GeneralUtils.log("calling handleServiceRequest",funcname);

             if (serviceParam instanceof ServiceRequestEvt) {
                 final ServiceRequestEvt serviceRequestEvt =
                     (ServiceRequestEvt)serviceParam;

                 serviceRep =
                      handleServiceRequestEvt((ServiceRequest)request,serviceRequestEvt,localRequest);

             }
             else if (serviceParam instanceof Hashtable)
             {
                 serviceRep =
                     handleHashtable((Hashtable)serviceParam,localRequest);

             }
         }
         else if (request instanceof Hashtable)
         {
             GeneralUtils.log("calling handleHashtable",funcname);
             serviceRep =
                     handleHashtable((Hashtable)request,localRequest);
         }

         else {
             GeneralUtils.log("returning InvalidParameterException (" +
                              request.getClass().getName() + ")",funcname);
             // The exception is returned as data, naming the rejected request class.
             return( new InvalidParameterException(request.getClass().getName()) );
         }
         return serviceRep;
         }catch(Exception e) {
            //we need to print the stack trace to the console
            e.printStackTrace();
        }
    // Reached only after an exception has been caught and printed.
    return null;
        
    }





    /**
    Re-adds the resources in the given folder (other than sub-projects) to the index.
    */
    public void reindexFolderResources(String folderId)
        {
        // Works in two passes: the first collects the folder's non-project entries from its table
        // of contents, and the second sends each one through _icl.resourceAdded, which queues a
        // ResDelAndAdd or holds it in _pendingJobs. It requires initService to have set _icl. A
        // ResioXcp from the TOC lookup ends the whole method after printing.
        Vector res = new Vector();
        try {
            Vector toc = PrivServer.getPrivServer().getFolderTOC(new ObjectId(folderId));
            Iterator en = toc.iterator();
            ResourceInfo ri = null;
            while (en.hasNext())
                {
                ri = (ResourceInfo)en.next();
                MIMEType riMIME = ri.getResourceMIMETypeRef();
    	    String majorType = riMIME.getMajorType();
                // Entries whose major MIME type is x-nlk-project are folders, and they are
                // skipped, so this method does not descend into sub-projects.
                if (!majorType.equals("x-nlk-project"))
                    {
                    res.add(ri);
                    }
                }
            for (int i = 0; i < res.size(); i++)
                {
                ri = (ResourceInfo)res.elementAt(i);
                // Source and target references are identical, and the operation is "add", which
                // resourceAdded maps to the "added" notification.
                LogicalOperationInfo addInfo =
                            new LogicalOperationInfo("add", "local",
                            new ResourceReference(ri.getCachedServerId(),ri.getCachedProjectId(),ri.getResourceId()),
                            new ResourceReference(ri.getCachedServerId(),ri.getCachedProjectId(),ri.getResourceId()));
                // resourceAdded drops the event when this key is missing, so it must be set before
                // the call.
                Hashtable ht = new Hashtable();

                ht.put("logical.operation.info",addInfo);

                _icl.resourceAdded(ri.getCachedServerId(),ri.getCachedProjectId(),ri.getResourceId(),ht);
                }
        } catch (ResioXcp resioXcp)
        {
            resioXcp.printStackTrace();
        }
        }

    /**
     * Job that indexes a single resource: it ignores resources on other servers, looks up the
     * resource info and queues a DocumentBuilder for it.
     */
    public class ResAdd implements Runnable
        {
        ObjectId serverId;
        ObjectId folderId;
        ObjectId resourceId;
        boolean recurse;
        Runnable _notificationHandler;
        public ResAdd(ObjectId sid, ObjectId pid, ObjectId rid, boolean rec, Runnable nh)
            {
            serverId = sid; folderId = pid; resourceId = rid; recurse = rec;
            this._notificationHandler = nh;
            }
        public void run()
            {
            final String funcname = "ICS::IndexChangeService::ResAdd::run:";
            ObjectId thisId = _privServer.getServerId();
            //only index resources on this server
            if (!thisId.equals(serverId)) return;
            try
                {
                ResourceInfo ri = _privServer.getResourceInfo(folderId,resourceId);
                // The DocumentBuilder is queued on the same one-thread pool rather than run here,
                // so it executes as a separate pool job.
                _pool.addJob(new DocumentBuilder(ri.getResourceId().toString(), _notificationHandler));
                }
            catch (ResioXcp xcp)
                {
                GeneralUtils.log("Error getting resource info " + xcp,funcname);
                return;
                }
            // Counted and flagged only after the builder was queued; a lookup failure returns
            // before these steps.
            _numChanges++;
            if (_isf != null)
                {
                setIndexChanged();
                }
            }
        }

    
    
    /**
     * Reindexes a resource, also handling moves through separate old and new folder ids. When the
     * resource is a project, every indexed document whose parents field holds its id is found and
     * deleted first. Then the resource itself is rebuilt from its new folder and each former
     * descendant is queued again. For example, folder F with indexed children A and B gives jobs
     * for F, A and B.
     */
    public class ResDelAndAdd implements Runnable
        {
        ObjectId serverId;
        ObjectId oldFolderId;
        ObjectId newFolderId;
        ObjectId resourceId;
        Runnable _notificationHandler;

        public ResDelAndAdd(ObjectId sid,
                            ObjectId opid,
                            ObjectId npid,
                            ObjectId rid, Runnable nh) {
            serverId = sid;
            oldFolderId = opid;
            newFolderId = npid;
            resourceId = rid;

            this._notificationHandler = nh;
        }

        public void run() {
            final String funcname =
                    "ICS::IndexChangeService::ResDelAndAdd::run:";

            ObjectId thisId = _privServer.getServerId();

            ResourceInfo ri = null;

            //only index resources on this server
            boolean isFolder = false;

            // Foreign-server events are dropped without counting a change.
            if (!thisId.equals(serverId))
                return;

            try
            {
            	// Looked up in the old folder to learn the MIME type; callers other than
            	// resourceMoved pass the same id for both folders.
            	ri = _privServer.getResourceInfo(oldFolderId,resourceId);
                MIMEType riMIME = ri.getResourceMIMETypeRef();
                String majorType = riMIME.getMajorType();
                String minorType = riMIME.getMinorType();
                if (majorType.equals("x-nlk-project"))
                {
                    isFolder = true;
                }
                else {
                    isFolder = false;
                }

                Vector folderContents = null;
                if (isFolder)  {
                    // The contents are read before the delete, since afterwards the parents query
                    // would no longer find them.
                    folderContents = CMQuery.findDocuments(new Term("parents",resourceId.toString()));
                    CMIndex.delete(new Term("parents",resourceId.toString()));
                }

                // Second lookup at the new folder supplies the id used for the rebuild job.
                ri = _privServer.getResourceInfo(newFolderId,resourceId);
                _pool.addJob(new DocumentBuilder(ri.getResourceId().
                        toString(), this._notificationHandler));

                if (folderContents != null)  {
                    Enumeration e = folderContents.elements();

                    while (e.hasMoreElements()) {
                        final ResourceSearchResult rsr =
                            (ResourceSearchResult) e.nextElement();

                        // The resource itself was already queued above, so a hit for it is only
                        // logged, which avoids a second job for the same id.
                        if (!rsr.getRid().equals(this.resourceId)) {
                            _pool.addJob(new DocumentBuilder(rsr.getRid(), this._notificationHandler));
                        }
                        else {
                            GeneralUtils.log("RID = resourceId " +
                                             rsr.getRid(), funcname);
                        }
                    }
                }
                

            }catch (ResioXcp xcp)
                {
                GeneralUtils.log("Error getting resource info " + xcp,funcname);
                return;
                }
            catch (Exception e)
            {
            	GeneralUtils.log("Exception adding index job " + e,funcname);
            	e.printStackTrace();
            }
            _numChanges++;
            if (_isf != null)
                {
                setIndexChanged();
                }
            }
        }
    

        /**
         * Job that removes a resource from the index: the notification handler runs first, even
         * for events from other servers, and then only resources on this server are deleted and
         * counted.
         */
        public class ResDel implements Runnable
            {
            ObjectId serverId;
            ObjectId folderId;
            ObjectId resourceId;
            boolean folder;
            Runnable _notificationHandler;
            public ResDel(ObjectId sid, ObjectId pid, ObjectId rid, boolean fold, Runnable nh)
                {
                serverId = sid; folderId = pid; resourceId = rid; folder = fold;
                _notificationHandler = nh;
                }
            public void run()
                {
                final String funcname = "ICS::IndexChangeService::ResDel::run:";
                if (_notificationHandler != null) _notificationHandler.run();
                //only index resources on this server
                ObjectId thisId = _privServer.getServerId();
                if (!thisId.equals(serverId)) return;

                CMIndex.delete(serverId,folderId,resourceId);
                // For a folder, documents whose parents field holds its id are removed too, taking
                // its whole indexed subtree out of the index.
                if (folder) CMIndex.delete(new Term("parents",resourceId.toString()));
                _numChanges++;
                if (_isf != null)
                    {
                    setIndexChanged();
                    }
                }
            }

        /**
         * Called when indexing ends. It disables rule notifications, opens the _reindexingFinished
         * gate and submits every pending job, which stays in _pendingJobs. On a remote server it
         * sets the rule set's server name and then creates the IndexServerFeed unless sending is
         * switched off. Finally it clears the reset guard so handleResetIndex can start again.
         */
        public void indexerFinished()
            {
            final String funcname = "ICS::IndexChangeService::indexerFinished:";
            _notificationsEnabled = false;
            _reindexingFinished = true;
            if (_pendingJobs != null && _pendingJobs.size() > 0 )
                {
                GeneralUtils.log("Working on OS file changes.",funcname);
                GeneralUtils.log("Adding " + _pendingJobs.size() + " jobs to the ICS threadpool",funcname);

                Enumeration e = _pendingJobs.elements();
                while (e.hasMoreElements())
                    {
                    _pool.addJob((Runnable)e.nextElement());
                    }
                }
            if (_isRemote)
                {
                // The id string serves as both the feed's name and its id below.
                String sn = _privServer.getServerId().toString();
                _ruleSet.setServerName(_privServer.getServerName());
                //This is ok because there is a colon in sn and that causes
                //make dirs to fail in IndexServerFeed.
                //the colon is invalid on windows.
                sn = sn.replace(':','a');
                GeneralUtils.log("Index directory is " + CMIndex.getIndexFileName(),funcname);
                GeneralUtils.log("Setting server id to " + sn,funcname);
                GeneralUtils.log("Starting IndexServerFeed",funcname);
                _send = _privServer.getSetting("sendtoindexserver");
                // Because _send is already non-null on the right, this reduces to: the setting is
                // present and not "true" in any case. An absent setting therefore starts the feed,
                // as do "true" and "TRUE".
                if (_send != null && (_send == null || !_send.toLowerCase().equals("true")))
                    {
                    CMIndex._isf = null;
                    GeneralUtils.log("Send to indexserver set to false, so we're not starting the index server feed",funcname);
                    GeneralUtils.log("The index will still be available as a private server",funcname);
                    }
                else
                    {
                    String timeoutStr = _privServer.getSetting("sendtoindexserver.timeout");
                    try
                        {
                        // A missing or non-numeric value such as "ten" falls back to 10 minutes;
                        // negative numbers are kept as given.
                        if (timeoutStr != null)
                            _timeout = Integer.parseInt(timeoutStr);
                        else
                            _timeout = 10;
                        } catch (NumberFormatException nfe)
                            {
                             _timeout = 10;
                            }
                    // Minutes to milliseconds in int arithmetic: 10 gives 600000, and values above
                    // 35791 minutes exceed Integer.MAX_VALUE and wrap.
                    _timeout = _timeout * 60 * 1000; //convert to miliseconds
                    _isf = new IndexServerFeed(sn,CMIndex.getIndexFileName(), sn,CMIndex.getISForServer(),_timeout);
                    setIndexChanged();
                    // Published to CMIndex so that code using CMIndex._isf, such as
                    // projectAclModified, flags the same feed.
                    CMIndex._isf = _isf;
                    }
                }
           
           // Runs whether or not a reset was in progress.
           _resettingIndexInProgress = false;
            }


    /**
     * Static, so it can be read without an instance; it reports the gate set by indexerFinished.
     */
    public static boolean isIndexingFinished() {
            return _reindexingFinished;
    }
    

    

    

    /**
	 * Method to check the consistency between the resource table and the index 
	 **/
	public void checkResourceTable() throws DataAccessException
	{
		//Create a CheckConsistency object and run the checkResourceTable method
		if(_resTable!=null) {
			// Does nothing until reindexingComplete has stored _resTable; after that it rebuilds a
			// CheckConsistency with the current listener and settings, and a DataAccessException
			// reaches the caller, unlike in reindexingComplete, which logs it.
			CheckConsistency cc = new CheckConsistency(_icl, _resTable, _isRemote, ProjectManager.isDbEnabled());
			cc.checkResourceTable();
		}
	}
	
    /**
     * PrivServer listener shared by the index-changing callbacks: each builds a job, submits it to
     * _pool once reindexing has finished or parks it in _pendingJobs before that, and sets
     * _changedOnDisk. Deletions, ACL changes and reindexing completion do their work on new
     * threads, so those callbacks return at once.
     */
    public class IndexChangedListener implements CMapServerListener
        {
        
       

        /**
         * Rules are applied only while notifications are enabled, and written only when applyRules
         * reports a change.
         */
        public void handleCondition(ObjectId resourceId, String condition, RuleJustification rj)
            {
                if (_notificationsEnabled)
            if (_ruleSet.applyRules(resourceId,condition, rj))
                {
                //the rules changed, so save them
                _ruleSet.writeRules();
                }
            }

        /**
         * Acts only on remote servers and does its work on a new thread. It updates the master
         * ACL, flags the feed, and reindexes the folder's direct children only when public read
         * access changed.
         */
        public void projectAclModified(final ObjectId serverId, final ObjectId folderId)
        {
        	final String funcname = "ICS::IndexChangeService::IndexChangedListener::projectAclModified:";

            if (_privServer.isRemote()) {

                    Thread t = new Thread("ACLMOD") {
                      public void run() {
                        // Read before update so the check below can compare the old state with the
                        // new one.
                        boolean everyoneCanReadBeforeUpdate = CMIndex.masterAcl.everyoneCanRead(folderId);
                        CMIndex.masterAcl.update(folderId);
                        if(CMIndex._isf != null){
                        	CMIndex._isf.setIndexChanged(true);
                        }
                        boolean everyoneCanReadAfterUpdate = CMIndex.masterAcl.everyoneCanRead(folderId);

                        //Only when public read access changed: remove the folder contents
                        //from the index and queue them for indexing again.
                        if ((!everyoneCanReadBeforeUpdate || !everyoneCanReadAfterUpdate)
                                && (everyoneCanReadBeforeUpdate || everyoneCanReadAfterUpdate))
			{
				try{
					Vector childrenRIs = _privServer.getFolderTOC(folderId);
					Enumeration e=childrenRIs.elements();
					while(e.hasMoreElements()){
						final ResourceInfo ri= (ResourceInfo)e.nextElement();
						final ObjectId rid=ri.getResourceId();
						// Each direct child is removed and then queued for a rebuild; entries
						// deeper than the folder's table of contents are not visited here.
						CMIndex.delete(serverId,folderId,rid,false);
						GeneralUtils.log("Adding job "+ri.getResourceName(),"ICS::IndexChangeService::IndexChangedListener::projectAclModified:");
            			// Submitted straight to the pool, bypassing the _reindexingFinished gate
            			// the other callbacks use.
            			_pool.addJob(new DocumentBuilder(rid.toString()));
					}
				} catch (ResioXcp resioXcp){
					resioXcp.printStackTrace();
				}
                        	
			}
                        }
                    }; 
                    t.start();
            }
         
         

        }

        /**
         * Reads, reader requests and token releases do not change index content, so these
         * callbacks are empty.
         */
        public void resourceRead(ObjectId serverId,ObjectId folderId,ObjectId resourceId, Hashtable serviceParam)
            {
            }

        public void resourceReaderRequested(ObjectId serverId,ObjectId folderId,ObjectId resourceId, Hashtable serviceParam)
            {

            }
        public void resourceTokenReleased(ObjectId serverId,ObjectId folderId,ObjectId resourceId, Hashtable serviceParam)
            {
            }
        
        /**
         * Requires the logical.operation.info entry and drops the event without queuing anything
         * when it is missing. Otherwise it queues a ResDelAndAdd with the same old and new folder
         * and no notification handler.
         */
        public void resourceAdded(ObjectId serverId,
                                  ObjectId folderId,
                                  ObjectId resourceId, Hashtable serviceParam)
        {
            final String funcname =
                    "ICS::IndexChangeService::IndexChangedListener::resourceAdded:";
            GeneralUtils.log("****",funcname);
           
            LogicalOperationInfo logOpInfo = (LogicalOperationInfo)
                        serviceParam.get("logical.operation.info");
            // Two messages go to standard output and the event is ignored, so the resource is not
            // indexed from this event.
            if (logOpInfo == null)
            {
            	System.out.println(funcname + "ERROR: Dana changed this code and didn't finish his changes; this is just a hack right now.");
            	System.out.println(funcname + "serviceParam.get(\"logical.operation.info\") should not be returning null; this means that the copyResource and moveResource in ServletHelper.java are not creating it, or something like that.");
            	return;
            }
            String logicalOperation = logOpInfo._operation;
           
            // add and save map to "added", copy to "copied", and any other operation keeps "added"
            // and is logged.
            String notificationOp = "added";
            if (logicalOperation.equals("add") || logicalOperation.equals("save"))
                {
                notificationOp = "added";
                }
            else if (logicalOperation.equals("copy"))
                {
                notificationOp = "copied";
                }
            else
            	GeneralUtils.log("Logical operation is "+logicalOperation,funcname);
            ResDelAndAdd rdaa = new ResDelAndAdd(serverId, folderId, folderId, resourceId,null);


            //do resource
            if (_reindexingFinished) {
                _pool.addJob(rdaa);
            }
            else {
                _pendingJobs.add(rdaa);
            }
            _changedOnDisk = true;
            }


        /**
         * Queues a ResDelAndAdd carrying both folder ids, so the job looks the resource up in the
         * old folder and then in the new one; a missing logical.operation.info entry drops the
         * event as in resourceAdded.
         */
        public void resourceMoved(ObjectId serverId,
                                  ObjectId oldFolderId,
                                  ObjectId newFolderId, ObjectId resourceId,
                                  Hashtable serviceParam) {
        
            final String funcname =
                "ICS::IndexChangeService::IndexChangedListener::resourceMoved:";
            
            GeneralUtils.log("****",
                             funcname);

            LogicalOperationInfo logOpInfo = (LogicalOperationInfo)
                serviceParam.get("logical.operation.info");

            if (logOpInfo == null)
            {
            	System.out.println(funcname + "ERROR: Dana changed this code and didn't finish his changes; this is just a hack right now.");
            	System.out.println(funcname + "serviceParam.get(\"logical.operation.info\") should not be returning null; this means that the copyResource and moveResource in ServletHelper.java are not creating it, or something like that.");
            	return;
            }

            // Logs the operation details before the job is queued.
            GeneralUtils.log(logOpInfo.toXML(), funcname);

            ResDelAndAdd rdaa = new ResDelAndAdd(serverId, oldFolderId, newFolderId, resourceId,null);

            //do resource
            if (_reindexingFinished) {
                _pool.addJob(rdaa);
            }
            else {
                 _pendingJobs.add(rdaa);
            }

            _changedOnDisk = true;
        }

    /**
     * Treats the resource as a non-folder, so documents under it by parents are not removed.
     */
    public void resourceDeleted(ObjectId serverId, ObjectId folderId,
                                ObjectId resourceId, Hashtable serviceParam) {
        resourceDeleted(serverId,folderId,resourceId,false,serviceParam);
    }

    /**
     * Runs on its own thread because it queries the index for the resource before queuing the
     * ResDel; since the query happens before the delete job exists, it still sees the indexed
     * document.
     */
    public void resourceDeleted(final ObjectId serverId, final ObjectId folderId,
                                final ObjectId resourceId, final boolean folder, Hashtable serviceParam) {
        final String funcname =
                "ICS::IndexChangeService::IndexChangedListener::resourceDeleted:";
        Thread t = new Thread("RESDEL"){
            public void run()
                {
        GeneralUtils.log("****",
                         funcname);
        String name = "<resource deleted>";
        String parents = "";
        CMQuery.init();
        // Searches the rid field for the resource id and reads name and parents from the first hit
        // only.
        Vector hits = CMQuery.submitLocal("rid:" + resourceId.toString());
        if (hits != null && hits.size() > 0) {
            ResourceSearchResult rsr = (ResourceSearchResult)
                    hits.elementAt(0);
            name = rsr.getName();
            parents = rsr.getIndexedData("parents");
        }
        CMQuery.close();

        // No notification handler is passed, so ResDel.run skips the handler step.
        ResDel rd = new ResDel(serverId, folderId, resourceId, folder,null);
        if (_reindexingFinished) {
            _pool.addJob(rd);
        }
        else {
            _pendingJobs.add(rd);
        }
        _changedOnDisk = true;
        }};
        t.start();
        
    }
        /**
         * Modification reindexes in place: old and new folder are the same, so ResDelAndAdd looks
         * the resource up twice in one folder.
         */
        public void resourceModified(ObjectId serverId,
                                     ObjectId folderId,
                                     ObjectId resourceId, Hashtable serviceParam)
        {
            final String funcname =
                    "ICS::IndexChangeService::IndexChangedListener::resourceModified:";
            GeneralUtils.log("****",
                             funcname);
            
            ResDelAndAdd rdaa = new ResDelAndAdd(serverId, folderId, folderId, resourceId,null);


            //do resource
            if (_reindexingFinished) {
                _pool.addJob(rdaa);
            }
            else {
                 _pendingJobs.add(rdaa);
            }
            _changedOnDisk = true;
        }

        /**
         * Uses the ids of the replacing resource; nothing is queued for the replaced one.
         */
        public void resourceReplaced(ObjectId newServerId,
                                     ObjectId newFolderId,
                                     ObjectId newResourceId, Hashtable serviceParam)
        {
            final String funcname =
                    "ICS::IndexChangeService::IndexChangedListener::resourceReplaced:";
            GeneralUtils.log("****",
                             funcname);
        
            ResDelAndAdd rdaa = new ResDelAndAdd(newServerId, newFolderId, newFolderId, newResourceId,null);


            //do resource
            if (_reindexingFinished) {
                _pool.addJob(rdaa);
            }
            else {
                 _pendingJobs.add(rdaa);
            }
            _changedOnDisk = true;
        }


        /**
         * Info changes take the same reindex path as modification.
         */
        public void resourceInfoChanged(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam)
            {
            final String funcname =
                    "ICS::IndexChangeService::IndexChangedListener::resourceInfoChanged:";
            GeneralUtils.log("****",
                              funcname);
            ResDelAndAdd rdaa = new ResDelAndAdd(serverId, folderId, folderId, resourceId,null);

            //do resource
            if (_reindexingFinished) {
                _pool.addJob(rdaa);
            }
            else {
                _pendingJobs.add(rdaa);
            }
            _changedOnDisk = true;
            }


        /**
                 * Runs the consistency check against the resource table and then
                 * processes or discards the pending file change jobs.
                 */
        public void reindexingComplete(ResourceTable resourceTable)
            {
            // Read on the calling thread, before the worker thread is started.
            final boolean useDb = ProjectManager.isDbEnabled();
            final String funcname =
                    "ICS::IndexChangeService::IndexChangedListener::reindexingComplete:";
            
            // The work runs on a new thread so the caller returns at once. The index is reopened,
            // the table stored, consistency checked unless the index was just reset, pending jobs
            // replayed or discarded, and the writer and lock released last.
            Thread t = new Thread("INDXCOM")
            {
            	public void run()
            	{
		            GeneralUtils.log("++++++++++++++++++++++++++++++++++++++++++++++" +
		                             "Reindexing is now complete" +
		                             "++++++++++++++++++++++++++++++++++++++",
		                             funcname);
		            Date date = new Date();
		            GeneralUtils.log("++++++++++++++++++++++++++++++++++++++++++++++" +
		                             date.toString() +
		                             " \n",
		                             funcname);
		            
		            // The index must be open before the consistency check below reads it.
		            CMIndex.init(false);
		            _resTable = resourceTable;
		        	// CMIndex.reset marks a freshly created index, for which the check is skipped.
		        	if(!CMIndex.reset){
		            	GeneralUtils.log("Do integrity check.",
                                 funcname);
		            	
		            	CheckConsistency cc = new CheckConsistency(_icl,_resTable,_isRemote,useDb);
		            	try{
		            		cc.checkResourceTable();
		            	}catch(DataAccessException e){
		            		GeneralUtils.log("Error checking consistency table "+e,funcname);
		            		e.printStackTrace();
		            	}
		        	}
		        	else{
		        		GeneralUtils.log("Integrity check is not needed. Index was just created.",
                                 funcname);
		        	}
		        	// Replays only when the index was not reset and some event changed disk state.
		        	// In the two other cases the pending jobs are cleared; a replay leaves the
		        	// list as it is.
		        	if(!CMIndex.reset && _changedOnDisk)
		            {
		                GeneralUtils.log("Working on OS file changes.",
                                 funcname);
		                Enumeration e = _pendingJobs.elements();
		                while (e.hasMoreElements())
		                    {
		                    _pool.addJob((Runnable)e.nextElement());
		                    }
		            }
		            else
		            {
		            	GeneralUtils.log("Resetting index, so ignoring file changes.",
                                 funcname);
		            	_pendingJobs.clear();
		            }
		            
		            try{
                        // release the index writer and the write lock
		                CMIndex.getIndexWriterAndWriteLock();
		                CMIndex.finishWrite();
		            }catch(DataAccessException e){
		            	// A failure here is only printed.
		            	e.printStackTrace();
		            }
            	}
            };
            t.start();

            }

        /**
                 * Occurs when the indexer is reset  The root directory changed.
                 */
        public void rootDirectoryChanged()
            {
                final String funcname =
                        "ICS::IndexChangeService::IndexChangedListener::rootDirectoryChanged:";
                GeneralUtils.log("++++++++++++++++++++++++++++++++++++++++++++++" +
                                  "Root Directory Changed " + "++++++++++++++++++++++++++++++++++++++",
                                 funcname);
                Date date = new Date();
                GeneralUtils.log("++++++++++++++++++++++++++++++++++++++++++++++" +
                                 date.toString() +
                                 " \n",
                                 funcname);
            // Queued CMIndex jobs refer to the old root, so they are cleared before the index is
            // reopened.
            if (CMIndex._pool != null)
                CMIndex._pool.clearJobs();
            CMIndex.init(false);
            if (_isRemote)
                {
                String sn = _privServer.getServerId().toString();
                //This is ok because there is a colon in sn and that causes
                //make dirs to fail in IndexServerFeed.
                //the colon is invalid on windows.
                sn = sn.replace(':','a');
                GeneralUtils.log("Hostname is " + sn,funcname);
                GeneralUtils.log("Index directory is " + CMIndex.getIndexFileName(), funcname);
                GeneralUtils.log("Setting server id to " + sn,funcname);
                // Only an existing feed is touched; if sending was off at startup, none is created
                // here.
                if (_isf != null)
                    {
                    String send = _privServer.getSetting("sendtoindexserver");
                    // Same rule as indexerFinished: a missing setting or "true" in any case means
                    // send.
                    if (send == null || (send != null && send.toLowerCase().equals("true")))
                        {
                        String timeoutStr = _privServer.getSetting("sendtoindexserver.timeout");
                        // Local variable, so _timeout and the values handleShowStats logs are not
                        // updated.
                        int timeout = 10;
                        try
                            {
                            if (timeoutStr != null)
                                timeout = Integer.parseInt(timeoutStr);
                            else
                                timeout = 10;
                            } catch (NumberFormatException nfe)
                                {
                                 timeout = 10;
                                }
                        GeneralUtils.log("The timeout is set to " + timeout + " minutes.",funcname);
                        // 10 minutes gives 600000 ms.
                        timeout = timeout * 60 * 1000; //convert to miliseconds
                        // The old feed is cleared before being replaced and published to CMIndex.
                        _isf.clear();
                        _isf = new IndexServerFeed(sn,CMIndex.getIndexFileName(), sn,CMIndex.getISForServer(),timeout);
                        setIndexChanged();
                        CMIndex._isf = _isf;
                        }
                    else
                        {
                        // When sending is off, the existing feed is kept but pointed at the new
                        // name, directory and id.
                        _isf.setISFName(sn);
                        _isf.setDir(CMIndex.getIndexFileName());
                        _isf.setISFId(sn);
                        setIndexChanged();
                        }
                    }

                }
            }

		public void clientCollaborationChanged(boolean joined, ObjectId resourceId, java.util.Hashtable extraInfo) {
            //do nothing
        }

		public void clientCollaborationChatSent(ObjectId resourceId, java.util.Hashtable extraInfo) {
			//do nothing
		}



        
        
    }



}

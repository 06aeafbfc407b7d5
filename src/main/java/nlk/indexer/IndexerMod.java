/*
 * Acts as a Core module that adds indexing, index-server checks and saving of dropped search
 * results to the folder browser. During initialize it fills a shared default style sheet, records
 * the core and a static self reference, loads localized messages and adds a shutdown hook that
 * closes every CMIndex. addEvtHandlers then binds File menu items and module events to handler
 * methods, which the core calls by name. Most data requests go through EventSynchronizer: an event
 * is posted, one reply is awaited, and the reply carries a reader, a folder listing or a save
 * result. Dropped results are split by runtime type and saved into the target folder on background
 * threads. Resource results are copied through Save, and web results become temporary shortcut
 * files that are imported together.
 */
package nlk.indexer;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.event.CoreInitCompletedEvt;
import core.event.MenuItemChosenEvt;
import core.exception.InvalidModuleNameXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import nlk.IndexServer.ISRHClient;
import nlk.IndexServer.ISTest;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.StyleSheet;
import nlk.event.dt.NewMsgAddedToDTEvt;
import nlk.event.importResource.AddResourcesEvt;
import nlk.event.importResource.AddResourcesRepEvt;
import nlk.event.indexer.DroppedSearchResultsEvt;
import nlk.event.resourceManager.CopyResourceEvt;
import nlk.event.resourceManager.CopyResourceRepEvt;
import nlk.event.resourceManager.GetFolderTOCEvt;
import nlk.event.resourceManager.GetFolderTOCRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.RootDirectoryChangedEvt;
import nlk.event.resourceManager.SetResourceInfoRepEvt;
import nlk.resio.CMapServerListener;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;
import nlk.util.DragOverListener;
import nlk.util.resourceChoosers.FileSystemEntry;

/**
 * Implement indexing module
 */
public class IndexerMod implements Module
{
    /**
     * Static, so every IndexerMod instance and every caller shares one sheet. It is empty until
     * initialize adds the default styles of the six graphical types.
     */
    public static StyleSheet defaultStyleSheet = new StyleSheet();
    /**
     * Ids checked by checkISForPublicCmaps against the index server's contents. The strings are
     * matched exactly through Vector.contains, so each entry must be the full id.
     */
    public static String[] watchList = {"1040063112968_1052251811_3105", // Cmap
                                                                        // Public
                                                                        // 3
            "1079030546187_1204645541_0", // Cmap Public 2
            "Sa1019173260375_396195937_0", // Cmap Public
            "1130513874883_1496048444_0", // NETC
            "Sa1020525380137_1287360074_7344", // CMEX
            "1048806506890_2053791122_0",     // Sample Knowledge Models
            "Sa1019172269171_1816509920_0", // Cmap Internal
    };
    
    /**
     * Labels for watchList, matched by position: watchNames[i] names watchList[i]. Both arrays
     * must keep the same order, and watchNames must be at least as long, or checkISForPublicCmaps
     * prints wrong labels or throws ArrayIndexOutOfBoundsException.
     */
    public static String[] watchNames = {"Cmap Public 3", "Cmap Public 2", "Cmap Public", "NETC", "CMEX", "Sample Knowledge Models", "Cmap Internal"};
    
    // Core method. Initialization required of all Core Modules
    public void initialize(Core c) throws Exception
    {
        // Must be set before addEvtHandlers and before any EventSynchronizer call, since all of
        // them go through _core.
        _core = c;

        // Initialize the default stylesheet for CMaps
        defaultStyleSheet.setName("Default");
        // Each graphical type adds its own default styles to the one static sheet, so the sheet
        // holds the union of all six sets.
        GraphicalConcept.addDefaultStyles(defaultStyleSheet);
        GraphicalConceptMap.addDefaultStyles(defaultStyleSheet);
        GraphicalConnection.addDefaultStyles(defaultStyleSheet);
        GraphicalLinkingPhrase.addDefaultStyles(defaultStyleSheet);
        GraphicalResourceGroup.addDefaultStyles(defaultStyleSheet);
        GraphicalResourceLink.addDefaultStyles(defaultStyleSheet);

        _sRemoteHost = "indexhost.example";
        _sRemotePort = "1099";
        
        // Output starts as standard output; setVoice can replace it later. quietStackTrace and
        // quietPrintln print nothing while it is null.
        _os = System.out;
        // getIndexerMod returns this reference, so it yields null until some instance has run
        // initialize.
        _this = this;
        initI18N();
        
        // The hook runs when the JVM shuts down, so CMIndex.closeAll is reached even when no
        // cleanup method of this module is called.
        Runtime.getRuntime().addShutdownHook(new Thread("IndexShutdown"){
            public void run()
            {
                CMIndex.closeAll();
            }
        });
 
    }
    // Descriptive Module name
    public String getName()
    {
        return "Resource Indexing Module";
    }
    // Descriptive Module version
    public String getVersion()
    {
        return "Indexer Module - Version 0.1.0";
    }
    // Descriptive Module description
    public String getDescription()
    {
        return "Indexes all cmaps and resources";
    }
    // Core method. Register data source types required by the Module
    public void registerDSTypes() throws Exception
    {
    }
    // Core method. Register popup actions required by the Module during
    // initialization
    public void registerPopupTypes() throws Exception
    {
    }
    // Core method. Add menus required by the Module during initialization
    public void addMenus() throws Exception
    {
    }
    // Add event handlers required by the Module during initialization
    public void addEvtHandlers() throws Exception
    {
        int execType = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;
        // Every menu handler below uses execType2: run synchronously, on a thread other than the
        // Swing one. This matters for handlers that block for long, such as
        // handleTestIndexingServer.
        int execType2 = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;
        MenuItemChosenEvt mie = new MenuItemChosenEvt();
        // The handler is named by a string that the core resolves on this object, so renaming a
        // handle method means changing its string here as well.
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
            "File/Dump Index", new MenuItemChosenEvt(), this,
            "handleDumpIndex", execType2);
        
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
            "File/Dump Usage Table", new MenuItemChosenEvt(), this,
            "handleDumpCycleTable", execType2);
        
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
            "File/Reset Index", new MenuItemChosenEvt(), this,
            "handleResetIndex", execType2);
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
            "File/Verify Index", new MenuItemChosenEvt(), this,
            "handleVerifyIndex", execType2);
    
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
                "File/Find IndexServers", new MenuItemChosenEvt(), this,
                "handleFindIndexServers", execType2);
    
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
                "File/Show IndexServers", new MenuItemChosenEvt(), this,
                "handleShowIndexServers", execType2);
        
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
                "File/Test Indexing Server", new MenuItemChosenEvt(), this,
                "handleTestIndexingServer", execType2);
        
        
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
            "File/Test Server", new MenuItemChosenEvt(), this,
            "handleTestServer", execType2);
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
            "File/Test Server Add", new MenuItemChosenEvt(), this,
            "handleTestAddDocuments", execType2);
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
            "File/Sample Maps", new MenuItemChosenEvt(), this,
            "handleSampleMaps", execType2);
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
            "File/Rank Test", new MenuItemChosenEvt(), this,
            "handleRankTest", execType2);
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
                "File/Monitor IS", new MenuItemChosenEvt(), this,
                "handleMonitorIS", execType2);
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
                "File/Generate Index Test", new MenuItemChosenEvt(), this,
                "handleIndexTest", execType2);

        // Handle an event indicating that the search folder root directory
        // changed
        _core.registerForModuleEvt(this, new RootDirectoryChangedEvt(), this,
            "handleRootDirectoryChangedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        // When a P2Pssearch is dropped on the desktop for processing
        _core.registerForModuleEvt(this, new DroppedSearchResultsEvt(), this,
            "handleDroppedSearchResultsEvt", Core.EXEC_SYNC | Core.EXEC_SWING_THREAD);
        // Discussion-thread messages are handled synchronously on the Swing thread, like dropped
        // search results.
        _core.registerForModuleEvt(this, new NewMsgAddedToDTEvt(), this,
                "handleNewDTMsg", Core.EXEC_SYNC | Core.EXEC_SWING_THREAD);

    }
    // Initialize localized messages
    public void initI18N()
    {
        // Created lazily, only once; later calls keep the existing I18N, which Save and
        // saveWResult use for dialog text.
        if (_i18n == null)
            _i18n = new I18N(this);
    }
    // Handle an event to reset the index
    public void handleResetIndex(MenuItemChosenEvt evt)
    {
        CMIndex.init(true);
    }
    // Handle an event to dump the index
    public void handleDumpIndex(MenuItemChosenEvt evt)
    {
        _os.println("\n\nCurrent state of index is :");
        // The DataGen instance is not kept. It is built on the index directory before the static
        // dumpFramer call prints the dump.
        new DataGen(CMIndex.getIndexDir());
        DataGen.dumpFramer();
    }
    
    // Handle an event to dump the index usage table
    public void handleDumpCycleTable(MenuItemChosenEvt evt)
    {
        _os.println("\n\nCurrent state of index usage is :");
        
    }
    
    public void handleFindIndexServers(MenuItemChosenEvt evt)
    {

        // FindIndexServers is obtained through getInstance, so the Find and Show menu items work
        // on the same object.
        FindIndexServers fis = FindIndexServers.getInstance();
        fis.show();
    
    }
    
    public void handleShowIndexServers(MenuItemChosenEvt evt)
    {
   
          FindIndexServers fis = FindIndexServers.getInstance();

          fis.show ();
          // After the window is shown, the presence of each watched id is also printed to standard
          // output.
          checkISForPublicCmaps();
    }
    
    public void handleMonitorIS(MenuItemChosenEvt evt)
    {
        // check now, then every two minutes after a one second delay
        checkISForPublicCmaps();
        // The first check runs at once. The timer then repeats it after 1000 ms and every
        // 2*60*1000 = 120000 ms. Each choice of the menu item creates another Timer, so choosing
        // it twice runs two schedules side by side.
        Timer monTimer = new Timer();
        monTimer.scheduleAtFixedRate
        (
            new TimerTask() {public void run(){checkISForPublicCmaps();}},
            1000, 
            2*60*1000
        );
    }
    
    private void checkISForPublicCmaps()
    {
 	   ISRHClient isc = CMIndex.getISClient();
 	   try
 	   {
 		   // The Vector holds the ids the index server reports; its size is printed as the element
 		   // count.
 		   Vector icl = isc.indexContainsList();
 		   Date now = new Date();
 		   System.out.print(now + " Indexserver contains " + icl.size() + " elements.\n");
 		   // Each watched id gets one line. For example, if icl holds only watchList[1],
 		   // watchNames[1] is reported present and the other six as NOT present.
 		   for (int i=0; i<watchList.length;i++)
 		   {
 			   if (icl.contains(watchList[i]))
 			   {
 				   System.out.println("\t" + watchNames[i]  + " is present.");
 			   }
 			   else
 			   {
 				   System.out.println("\t" + watchNames[i]  + " is NOT present.");
 			   }
 		   }
 	   }
 	   catch (GenericXcp gxcp)
 	   {
 		   // A GenericXcp ends only this round of checks. Under handleMonitorIS the timer still
 		   // runs the next round two minutes later.
 		   gxcp.printStackTrace();
 	   }
    }
   
    // test one server
    
    public void handleTestIndexingServer(MenuItemChosenEvt evt)
    {
    	Vector results = new Vector();
    	// The same server is searched 5000 times, with a 30000 ms sleep after each search. That is
    	// about 5000 × 30 s = 150000 s, roughly 41.7 hours, and it all runs on the handler thread.
    	String sid = "1105135192952_780619620_0";
		for (int i = 0; i<5000; i++)
		{
        CMQuery.searchServer(sid, "molecule", results);
        System.out.println(i + ": Got " + results.size() + " results."); 
        // Clearing the vector makes each printed size count only the hits of that pass, since
        // searchServer adds to the given vector.
        results.removeAllElements();
		// An interrupt is swallowed and the loop goes on with the next pass.
		try {Thread.sleep(30000);}catch (InterruptedException ie){}
		}

    }
    
    // Handle an event to verify the index
    public void handleVerifyIndex(MenuItemChosenEvt evt)
    {
        _os.println("\n\nVerifing Index :");
       
        try
        {
            // Only a DataAccessException from the resource-table check is caught here; it is
            // printed, and the handler returns.
            IndexChangeService.getIndexChangeService().checkResourceTable();
        }
        catch(DataAccessException e)
        {
            e.printStackTrace();
        }
    }
    public void showProgress()
    {
        // A determinate dialog whose range is 0.._totalResources. updateProgress advances it and
        // closes it when the count reaches the total.
        _progressReporter = new CoreProgressDialog("Validating index",
            "validating index...", "", CoreProgressDialog.TYPE_DETERMINATE, false, 0, 0, "Close", false);
        _progressReporter.setRange(0, _totalResources);
        _progressReporter.showDialog(1, true);
    }
    /**
     * Synchronized so that concurrent callers each add exactly one to _numCompleted. The count
     * rises even when no dialog exists. If the user aborts, _cancelJob is set, but counting goes
     * on. Example: with _totalResources 3, the third call updates the dialog to 3 of 3 and then
     * hides and disposes it. A fourth call would only update the disposed dialog, since the test
     * is an exact ==.
     */
    public synchronized int updateProgress()
    {
        _numCompleted++;
        // Update progress reporter, if display has not been aborted
        if (_progressReporter != null)
        {
            if (_progressReporter.checkAbort())
                _cancelJob = true;
            _progressReporter.updateUnitsCompleted(_numCompleted,
                _totalResources);
            if (_numCompleted == _totalResources)
            {
                _progressReporter.setVisible(false);
                _progressReporter.dispose();
            }
        }
        return _numCompleted;
    }
    // Handle an event to perform index testing
    public void handleIndexTest(MenuItemChosenEvt evt)
    {
    }
    // Handle an event to perform server process testing
    public void handleTestIS(MenuItemChosenEvt evt)
    {
        // Builds an ISTest with the arguments 10 and 3 and starts it as its own thread, so the
        // handler returns at once.
        ISTest ist = new ISTest(10,3);
        ist.start();
    }
    // Handle an event to perform server process testing
    public void handleTestServer(MenuItemChosenEvt evt)
    {
    }
    
    public void handleTestAddDocuments(MenuItemChosenEvt evt)
    {
    }

    public void handleRankTest(MenuItemChosenEvt evt)
    {
    }

    public void handleSampleMaps(MenuItemChosenEvt evt)
    {
    }
    // Handle an event to set the resource info
    public void handleSetResourceInfoRepEvt(SetResourceInfoRepEvt evt) throws Exception
    {
        _os.println("We modified a resource info ");
    }
    // Handle an event indicating all Core initialization has completed
    public void handleCoreInitCompletedEvt(CoreInitCompletedEvt evt) throws Exception
    {
        _os.println("++++++++++++++++++++Core inits have been completed++++++++++++++++++++++++++++++++");
    }
    // Core method. Retrieve data source instances required by the Module
    public void addDSInstances() throws Exception
    {
    }
    // Core method. Retrieve, from Core, object instances required by the Module
    public void getFromCore() throws Exception
    {
    }
    // Core method. Perform required actions after initialization, required of
    // all Core Modules
    public void initCompleted()
    {
       _os.println("Done. \n<Indexer Module> Hello. Init is completed.");
    }

    public static FindIndexServers getFis ()
    {
        return _fis;
    }
    // Core method. Specifies when it is safe to shutdown the Module
    public boolean okToTerminate()
    {
        // Always true, so this module never holds up core shutdown.
        return true;
    }
    // Core method. Perform required actions before cleanup, required of all
    // Core Modules
    public void preliminaryCleanup() throws Exception
    {
    }
    // Core method. Perform required actions at cleanup, required of all Core
    // Modules
    public void finalCleanup()
    {
    }
    // Core method. Retrieve the address of the author
    public String getAuthorAddress()
    {
        return "author@mail.example";
    }
    /**
     * Posts a folder-listing request for server sid and folder fid with guest credentials and
     * waits for one reply. On an exception or a null reply it returns a new empty Vector, so
     * callers never get null. Otherwise it returns the reply's own _folderTOC Vector, whose
     * elements are cast to ResourceInfo.
     */
    public Vector getFolderTOC(ObjectId sid, ObjectId fid)
    {
        GetFolderTOCRepEvt gftre = null;
        try
        {
            GetFolderTOCEvt gfte = new GetFolderTOCEvt( this, sid, fid, "guest",
                                                        "guest", null);
            EventSynchronizer es = new EventSynchronizer(_core,this);
            es.addEventToPost(gfte);
            es.addExpectedReplyEvent(new GetFolderTOCRepEvt());
            es.setNrExpectedReplies(1);
            // Passes -1 as the timeout. The same value is used by every synchronous request in
            // this class.
            es.setTimeout(-1);
            es.go(0,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            gftre = (GetFolderTOCRepEvt)es.getReplyEvent();
        }
        catch (Exception xcp)
        {
            _os.println("stack trace in IndexerMod::getFolderTOC");
            quietStackTrace(xcp);
        }
        // A failed or missing reply becomes an empty listing rather than null.
        if (gftre == null)
            return new Vector();
        Vector res = gftre._folderTOC;
        for(int i = 0; i < res.size(); i++)
        {
            ResourceInfo info = (ResourceInfo) res.get(i);
        }
        return res;
    }
    /**
     * Builds a reader request from the ids cached in resInfo, with guest credentials. Returns the
     * fully read Resource, or null when the reply has no reader or any step throws. A null reply
     * event fails on the _resourceReader access, and that exception is caught like any other.
     */
    public Resource getResource(ResourceInfo resInfo)
    {
        GetResourceReaderEvt getResourceReaderEvt =
            new GetResourceReaderEvt( this,
                                      resInfo.getCachedServerId(),
                                      resInfo.getCachedProjectId(),
                                      resInfo.getResourceId(),
                                      "guest",
                                      "guest",
                                      null);
        GetResourceReaderRepEvt repEvt = null;
        try
        {
            EventSynchronizer eventSync =
                new EventSynchronizer(_core,this);
            eventSync.addEventToPost(getResourceReaderEvt);
            eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            eventSync.go(0,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            repEvt = (GetResourceReaderRepEvt) eventSync.getReplyEvent();
            if( repEvt._resourceReader == null)
                return null;
            ResourceReader rr = repEvt._resourceReader;
            // readResource loads the resource content, not just a handle; getResourceReader
            // returns only the reader.
            return rr.readResource();
        }
        catch (Exception xcp)
        {
            _os.println("stack trace in IndexerMod::handleIndexRequested");
            quietStackTrace(xcp);
            return null;
        }
    }
    /**
     * Same flow as the ResourceInfo overload, but the caller supplies the ids and credentials.
     */
    public Resource getResource( ObjectId sid,
                                 ObjectId pid,
                                 ObjectId rid,
                                 String name,
                                 String passwd)
    {
        GetResourceReaderEvt getResourceReaderEvt = new GetResourceReaderEvt(this,sid,pid,rid,name,passwd,null);
        GetResourceReaderRepEvt repEvt = null;
        try
        {
            EventSynchronizer eventSync = new EventSynchronizer(_core, this);
            eventSync.addEventToPost(getResourceReaderEvt);
            eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            eventSync.go(0,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            repEvt = (GetResourceReaderRepEvt) eventSync.getReplyEvent();
            if( repEvt._resourceReader == null)
                return null;
            ResourceReader rr = repEvt._resourceReader;
            return rr.readResource();
        }
        catch(Exception xcp)
        {
            _os.println("stack trace in IndexerMod::handleIndexRequested");
            quietStackTrace(xcp);
            return null;
        }
    }
    /**
     * Returns the reader without reading it, so the caller decides when to read. Unlike the
     * getResource methods, it checks the reply event for null before using it.
     */
    public ResourceReader getResourceReader( ObjectId sid,
                                             ObjectId pid,
                                             ObjectId rid,
                                             String name,
                                             String passwd)
    {
        GetResourceReaderEvt getResourceReaderEvt = new GetResourceReaderEvt(this,sid,pid,rid,name,passwd,null);
        GetResourceReaderRepEvt repEvt = null;
        try
        {
            EventSynchronizer eventSync = new EventSynchronizer(_core, this);
            eventSync.addEventToPost(getResourceReaderEvt);
            eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            eventSync.go(0,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            repEvt = (GetResourceReaderRepEvt) eventSync.getReplyEvent();
            if(repEvt == null)
                return null;
            return repEvt._resourceReader;
        }
        catch (Exception xcp)
        {
            _os.println("stack trace in IndexerMod::handleIndexRequested");
            quietStackTrace(xcp);
            return null;
        }
    }
    /**
     * Redirects all later _os output, including quietStackTrace, to the given stream, then prints
     * a line naming this class on it.
     */
    public void setVoice(PrintStream os)
    {
        _os = os;
        _os.println("" + getClass().getName() + " has a voice.");
    }
    /**
     * Prints the stack trace to _os rather than to standard error, and prints nothing while _os is
     * null.
     */
    private void quietStackTrace(Exception e)
    {
        if(_os != null)
            e.printStackTrace(_os);
    }
    private void quietPrintln(Object o)
    {
        if(_os != null)
            _os.println(o);
    }
    // Handle the case where the search folder root directory changed
    // and based on the change we need to rebuild the index
    // because we only index basd on the pid,sid,rid and the local
    // file space could of changed on us.
    public void handleRootDirectoryChangedEvt(RootDirectoryChangedEvt evt)
    {
      System.out.println("IndexerMod::HandleRootDirectoryChangedEvt");
        try
        {
          IndexChangeService ics = IndexChangeService.getIndexChangeService();
          // The changed-on-disk flag is set on the shared change service before listeners are
          // notified, so a listener that looks at the service already sees the change.
          ics._changedOnDisk = true;
          notifyRootDirectoryChanged();
        }
        catch (Exception xcp)
        {
          xcp.printStackTrace();
        }
    }
    //Courtesy monitor pool to allow clients to register to receive
    // direcroty folder change messages.
    public void addListener(CMapServerListener cmapServerListener)
    {
        // Keyed by the listener itself, so adding the same listener twice keeps one entry. A null
        // listener makes Hashtable throw NullPointerException.
        _cmapServerListeners.put(cmapServerListener, cmapServerListener);
    }
	
    public void notifyRootDirectoryChanged()
    {
        // Listeners are called one after another on the calling thread, in the Hashtable's
        // enumeration order, which is unspecified.
        Enumeration e = _cmapServerListeners.elements();
        while (e.hasMoreElements())
        {
            CMapServerListener cmsl = (CMapServerListener)e.nextElement();
            cmsl.rootDirectoryChanged();
        }
    }
	
    /**
     * Null until initialize has run on some instance; afterwards it returns the instance that ran
     * it last.
     */
    public static IndexerMod getIndexerMod()
    {
        return _this;
    }
       
    //Input is a vector of SearchResults
    private Vector getResourceResults(Vector allList)
    {
        // Keeps only ResourceSearchResult elements, in their original order. An element that is
        // not a SearchResult throws ClassCastException.
        Vector res = new Vector();
        Enumeration e = allList.elements();
        while (e.hasMoreElements())
        {
            SearchResult sr =(SearchResult)e.nextElement();
            if (sr instanceof ResourceSearchResult)
                res.add(sr);
        }
        return res;
    }
    
    // Get the results of the P2P search type from a drop
    // this one for web resutls.
    private Vector getWebResults(Vector allList)
    {
        // Same filter as getResourceResults, keeping only WebSearchResult elements.
        Vector res = new Vector();
        Enumeration e = allList.elements();
        while (e.hasMoreElements())
        {
            SearchResult sr =(SearchResult)e.nextElement();
            if (sr instanceof WebSearchResult)
                res.add(sr);
        }
        return res;
    }
        
    // Get the results of the P2P search type from a drop
    // this one for CBR resutls
    private Vector getCBRResults(Vector allList)
    {
        // Same filter, keeping only CBRSearchResult elements.
        Vector res = new Vector();
        Enumeration e = allList.elements();
        while (e.hasMoreElements())
        {
            SearchResult sr =(SearchResult)e.nextElement();
            if (sr instanceof CBRSearchResult)
                res.add(sr);
        }
        return res;
    }

    
    // Saves dropped web results on a separate thread and keeps the
    // resulting resource identities.

    public class SaveWRThread extends Thread
    {
        public Vector webResults;
        public ObjectId sid;
        public ObjectId fid;
        /**
         * Null until run finishes; it also stays null when saveWResult fails and returns null.
         */
        public Vector res = null;
        public SaveWRThread (Vector wr, ObjectId s, ObjectId f)
        {
            webResults = wr;
            sid = s;
            fid = f;
        }
        
        public void run ()
        {
            // Runs saveWResult on this thread; the enclosing IndexerMod provides _core and _i18n.
            res = saveWResult(webResults, sid, fid);
        }
        
        public Vector getResults()
        {
            return res;
        }

       
    }
    
     /**
      * Runs saveWResult on a new thread and waits for it with join, so the caller blocks until the
      * save ends and then gets the resource identities. If the wait is interrupted, the result
      * read may still be null.
      */
     public Vector threadedSave
     (
     Vector webResults, 
     ObjectId sid, 
     ObjectId fid
     )
     {
         SaveWRThread swrt = new SaveWRThread(webResults, sid, fid);
         swrt.start();
         try{swrt.join();}catch(InterruptedException ie){}
         return swrt.getResults();
     }
    // Handle search results dropped on the folder browser: each kind of
    // result is saved into the target folder on its own thread.
    
    public void handleDroppedSearchResultsEvt(DroppedSearchResultsEvt evt)
    {
        // The registration runs this handler on the Swing thread, so each save is moved to its own
        // background thread.
        Vector results = evt._results;
        System.out.println("\nIn handleDroppedSearchResultsEvt");
        System.out.println("module instance of:::::: " + evt.getOwnerModule().getClass());
        // Only drops whose owner module reports the name "Folder Browser Module" are processed;
        // all others are ignored.
        if ((evt.getOwnerModule().getName() != null) &&
                (evt.getOwnerModule().getName().equals("Folder Browser Module")))
        {
            Vector resResults = getResourceResults(results);
            final Vector webResults = getWebResults(results);
            Vector cbrResults = getCBRResults(results);
            // Copied into final locals so that the anonymous Thread classes below can capture
            // them.
            final ObjectId sid = evt._serverId;
            final ObjectId fid = evt._folderId;
            
            Enumeration e = resResults.elements();
            while (e.hasMoreElements())
            {
                final SearchResult sr = (SearchResult)e.nextElement();
                // One thread per resource result. The threads are not joined, so the handler
                // returns before the saves finish, and several saves can run at once.
                Thread srt = new Thread("Indexer-SaveRResult") {public void run() {saveRResult((ResourceSearchResult)sr, sid, fid);}};
                srt.start();
            }
            
            // All web results go to a single thread, which imports them with one AddResourcesEvt;
            // an empty list starts no thread.
            if (webResults.size() > 0)
            {
                Thread wrt = new Thread("Indexer-SaveWResult") {public void run() {saveWResult(webResults, sid, fid);}};
                wrt.start();
            }
            
            e = cbrResults.elements();
            while (e.hasMoreElements())
            {
                final SearchResult sr = (SearchResult)e.nextElement();
                // One thread per CBR result, passing the result, server and folder to saveCResult.
                Thread cbrt = new Thread("Indexer-SaveCResult") {public void run() {saveCResult((CBRSearchResult)sr, sid, fid);}};
                cbrt.start();
            }
        }
    }
    
    // Copy the resource of a search result into the given server and folder
    public void saveRResult( ResourceSearchResult rsr,
        ObjectId nsid,
        ObjectId nfid )
    {
        System.out.println("*&*&*&*&*&*&*&*&*&*&*&*&*&*&*&*&*&   Saving the resource");
        // The source ids come from the search result as strings, and the result's project id is
        // used as the folder id.
        String s_sid = rsr.getSid();
        String s_fid = rsr.getPid();
        String s_rid = rsr.getRid();
        try
        {
            System.out.println("           Opening " + s_sid + ", " + s_fid + ", " + s_rid);
            // Example: "Sx42" becomes "S:42". A server id shorter than two characters makes
            // substring throw, and the catch below prints it.
            if (s_sid.startsWith("S"))
            {
                // keep the type prefix and put ':' in place of the second char
                s_sid = "S:" + s_sid.substring(2);
            }
            else if (s_sid.startsWith("C"))
            {
                // keep the type prefix and put ':' in place of the second char
                s_sid = "C:" + s_sid.substring(2);
            }
            System.out.println("Changed to Opening " + s_sid + ", " + s_fid +
                    ", " + s_rid);
            // The rewritten strings are parsed into ObjectIds that address the source resource.
            ObjectId sid = new ObjectId(s_sid);
            ObjectId fid = new ObjectId(s_fid);
            ObjectId rid = new ObjectId(s_rid);
            // A "C" server id that differs from the local server is reset to
            // the local server id.
            ObjectId thisId = PrivServer.getPrivServer().getServerId();
            System.out.println( "This id is " + thisId.toString() +
                " dest id is " + nsid.toString());
            // Only "C" ids are compared with the local server id, and "S" ids are left as parsed.
            // A "C" id for another server is still read from the local server.
            if (s_sid.startsWith("C") && !sid.equals(thisId))
            {
                System.out.println( "Server ID requested is " + sid.toString() +
                    " and this id is " + thisId.toString() +
                    " resetting it. Probably means index needs to be rebuilt.");
                sid = thisId;
            }
            GetResourceReaderEvt getResourceReaderEvt =
                new GetResourceReaderEvt(this, sid, fid, rid, "guest", "guest",
                null);
            EventSynchronizer eventSync = new EventSynchronizer(_core, this);
            eventSync.addEventToPost(getResourceReaderEvt);
            eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            GetResourceReaderRepEvt repEvt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
            // When no reader comes back, nothing is saved and no message is shown.
            if (repEvt._resourceReader != null)
            {
                ResourceReader rr = repEvt._resourceReader;
                ResourceInfo ri = rr.getResourceInfo();
                
                // The new info takes over name, description, owner, creator and MIME type, but no
                // resource id. It is then tied to the destination server and folder through the
                // cached ids.
                ResourceInfo nri = new ResourceInfo
                (
                    ri.getResourceName(),
                    ri.getResourceDescription(),
                    ri.getResourceOwner(),
                    ri.getResourceCreator(),
                    ri.getResourceMIMETypeRef()
                );
                nri.cacheServerId(nsid);
                nri.cacheProjectId(nfid);
                Resource res = null;
                String majorType = ri.getResourceMIMETypeRef().getMajorType();
                // cmaps are read so that their content is copied along
                if (majorType.equals("x-cmap"))
                {
                    // Only x-cmap resources are read, so res stays null for every other type. Save
                    // then builds the copy event without content.
                    res = rr.readResource();
                }
                Save(ri, nri, res);
            }
        }
        catch (Exception xcp)
        {
            System.out.println("stack trace #2 in CMIndexSearch::openResource");
            xcp.printStackTrace();
        }
    }
    public String checkValidity(String name)
    {
        // Replaces every character that is not a letter, digit or space with '-'. Delete plus
        // insert at the same index keeps the length, so the loop visits every character. Example:
        // "a/b:c" becomes "a-b-c". A null name throws NullPointerException.
        StringBuffer sb = new StringBuffer(name);
        for(int i=0;i<sb.length();i++)
        {
            if(!Character.isLetterOrDigit(sb.charAt(i)) && sb.charAt(i)!=' ')
            {
                sb.deleteCharAt(i);
                sb.insert(i,'-');
            }
        }
        return sb.toString();
    }
    public File tempURLAlias (String name, String url)
    {
        try
        {
            String tempLocation = System.getProperty("java.io.tmpdir");
            name = checkValidity(name);
            // The file sits in the JVM temp directory and is named from the cleaned name. Names
            // that clean to the same text, such as "a/b" and "a:b", share one file, and the later
            // write replaces the earlier.
            File tempURLFile = new File(tempLocation + File.separator + name + ".url");
            // The shortcut file is removed when the JVM exits normally, after the import has used
            // it.
            tempURLFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempURLFile);
            PrintWriter pw = new PrintWriter(fos);
            // Writes the URL on its own line, then a [DEFAULT] section with BASEURL and an
            // [InternetShortcut] section with URL, all pointing to the same address.
            pw.println(url);
            pw.println("[DEFAULT]");
            pw.println("BASEURL=" + url);
            pw.println("[InternetShortcut]");
            pw.println("URL=" + url);
            // Closing the PrintWriter flushes its buffer into the file; without this the file
            // could stay empty.
            pw.close();
            fos.close();
            return tempURLFile;
        }
        catch (IOException ioe)
        {
            System.out.println("Threw an ioexecption making temp url file "
                + url + " : " + ioe);
            // On an IOException the caller gets null, which saveWResult passes on into a
            // FileSystemEntry unchanged.
            return null;
        }
    }
    
    // Web results are saved as temporary .url shortcut files
    public Vector saveWResult (Vector webResults, ObjectId sid, ObjectId fid)
    {
        try
        {
        	Vector folderEntries = new Vector();
        	Enumeration e = webResults.elements();
        	while (e.hasMoreElements())
        	{
                WebSearchResult wsr = (WebSearchResult)e.nextElement();
                // Each web result becomes one FileSystemEntry that pairs its temporary shortcut
                // file with the result's icon.
                folderEntries.add(new FileSystemEntry(tempURLAlias(wsr.getName(), wsr.getUrl()),wsr.getIcon()));
        	}
        
        

            // All entries are imported in one request into server sid and folder fid, with three
            // false flags and no owner window.
            AddResourcesEvt are =
                    new AddResourcesEvt(this, folderEntries, sid, fid, false, false, false,
                            (CoreWnd) null);

            EventSynchronizer es =
                    new EventSynchronizer(_core, this, are, new AddResourcesRepEvt(), -1, 1);

            es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

            AddResourcesRepEvt arre = (AddResourcesRepEvt) es.getReplyEvent();
            // A missing reply shows an error dialog and returns null, so threadedSave also gets
            // null.
            if (arre == null)
            {
                System.out.println("*** Error Saving the Resource: arre = null");
                CoreOptionPane pane =
                        new CoreOptionPane(_i18n.getString("toolsName"), _i18n
                                .getString("errorMsgSaving"),
                        JOptionPane.ERROR_MESSAGE);
                pane.showMessage();
                return null;
            }
            if (arre._exceptions != null)
            {
                Enumeration e1 = arre._exceptions.elements();
                while(e1.hasMoreElements())
                {
                    GenericXcp xcp = (GenericXcp)e1.nextElement();
                    System.out.println("*** Error Saving the resource: " +
                            xcp.getCode());
                    System.out.println(xcp._stackTrace);
                    // Code 37 is the one this code reports as a duplicate name. Such entries are
                    // only printed, with no dialog; every other code shows one dialog per
                    // exception.
                    if (xcp.getCode() == 37)
                    {
                        System.out.println("Duplicate name ");
                    }
                    else
                    {
                        System.out.println("Other error " + xcp.getMessage());
                        CoreOptionPane pane =
                                new CoreOptionPane(_i18n.getString("toolsName"), _i18n
                                        .getString("errorMsgSaving")
                                        + xcp.getMessage(),
                                JOptionPane.INFORMATION_MESSAGE);
                        pane.showMessage();
                    }
                }
            }
            // The identities are returned even when some entries reported exceptions.
            return arre._resourceIdentities;
        }
        catch (Exception ehfx)
        {
            System.out.println("Failed to post/respond to addresources event "
                + ehfx);
            ehfx.printStackTrace();
        }
        return null;
    }
    public void saveCResult (CBRSearchResult cbrsr, ObjectId sid, ObjectId fid)
    {
        
    }
    /**
     * Copies the resource described by ri into the server and folder cached in nri. An
     * indeterminate progress dialog is shown during the copy and passed into the copy event. With
     * a null res the event carries no content; otherwise res is copied along.
     */
    public void Save( ResourceInfo ri,
        ResourceInfo nri,
        Resource res )
    {
        ObjectId sid = ri.getCachedServerId();
        ObjectId fid = ri.getCachedProjectId();
        ObjectId rid = ri.getResourceId();
        ObjectId nsid = nri.getCachedServerId();
        ObjectId nfid = nri.getCachedProjectId();
        CoreProgressDialog cpd =
            new CoreProgressDialog("Saving Resources", "Saving Resource "
            + ri.getResourceName(), "", CoreProgressDialog.TYPE_INDETERMINATE, null,
            true);
        cpd.showDialog(1, true);
        CopyResourceEvt cpe;
        if (res == null)
            cpe =
                new CopyResourceEvt(this, sid, fid, rid, "guest", "guest",
                nsid, nfid, nri, "guest", "guest", false,
                false, null, null, cpd);
        else
            cpe =
                new CopyResourceEvt(this, sid, fid, rid, "guest", "guest",
                nsid, nfid, nri, res, "guest", "guest",
                false, false, null, null, cpd);
        try
        {
            EventSynchronizer es =
                new EventSynchronizer(_core, this, cpe,
                new CopyResourceRepEvt(), -1, 1);
            es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            // The dialog is closed as soon as the copy request returns, before the reply is
            // examined.
            cpd.setVisible(false);
            cpd.dispose();
            // Clearing cpd keeps the catch block from disposing the dialog a second time if a
            // later step throws.
            cpd = null;
            CopyResourceRepEvt crre = (CopyResourceRepEvt)es.getReplyEvent();
            // A missing reply is reported in an error dialog and nothing is retried.
            if (crre == null)
            {
                System.out.println("*** Error Saving the Resource: srre = null");
                CoreOptionPane pane =
                    new CoreOptionPane( _i18n.getString("toolsName"),
                    _i18n.getString("errorMsgSaving"),
                    JOptionPane.ERROR_MESSAGE);
                pane.showMessage();
            }
            else if (crre._exception != null)
            {
                GenericXcp xcp = crre._exception;
                System.out.println("*** Error Saving the resource: " + xcp.getCode());
                System.out.println(xcp._stackTrace);
                // On a duplicate name the user is asked whether to overwrite. Option 0 is the
                // first button, the localized "yes"; any other choice, including closing the
                // dialog, ends the save.
                if (xcp.getCode() == 37)
                {
                    System.out.println("Duplicate name ");
                    String[] options =
                        {_i18n.getString("yes"), _i18n.getString("no")};
                    CoreOptionPane pane =
                        new CoreOptionPane(_i18n.getString("toolsName"), _i18n
                                    .getString("msgOverwrite1")
                                    + " "
                                    + ri.getResourceName()
                                    + " "
                                    + _i18n.getString("msgOverwrite2"), options,
                            options[0]);
                    int option = pane.showMessage();
                    System.out.println("Option chosen was " + option);
                    if (option == 0)
                    {
                        // To overwrite, take the id of the existing resource
                        // from the exception's information field and save again.
                        ObjectId newId = new ObjectId(xcp.getInformation());
                        ri.setNewResourceId(newId);
                        // The recursive call builds a new copy event from ri and nri. If it hits a
                        // duplicate again, the user is asked again, so the recursion runs only as
                        // long as the user keeps choosing yes.
                        Save(ri, nri, res);
                    }
                }
                else
                {
                    // Every error code other than 37 gets one information dialog with the
                    // exception message.
                    System.out.println("Other error " + xcp.getMessage());
                    CoreOptionPane pane =
                        new CoreOptionPane( _i18n.getString("toolsName"),
                                    _i18n.getString("errorMsgSaving") +
                                    xcp.getMessage(),
                                    JOptionPane.INFORMATION_MESSAGE);
                    pane.showMessage();
                }
            }
        }
        catch (Exception xcp)
        {
            // Any failure during the copy closes the progress dialog, is printed, and is shown
            // to the user in an error dialog.
            if(cpd!=null)
            {
                cpd.setVisible(false);
                cpd.dispose();
            }
            System.out.println("Failed to post/respond to copy resource event " + xcp);
            xcp.printStackTrace();
            CoreOptionPane pane =
                new CoreOptionPane( _i18n.getString("toolsName"),
                            _i18n.getString("errorMsgSaving") +
                            xcp.getMessage(),
                            JOptionPane.INFORMATION_MESSAGE);
            pane.showMessage();
        }
    }
    /**
     * True only when the core returns a module for the SearchFolderMod class name; an
     * InvalidModuleNameXcp is printed and counts as absent.
     */
    public boolean searchFolderPresent()
    {
        try
        {
            if(_core.getModule("nlk.searchfolder.SearchFolderMod")!=null)
                return true;
            else
                return false;
        }
        catch (InvalidModuleNameXcp imnx)
        {
            System.out.println("Invalid Search Folder Module name " + imnx);
            return false;
        }
    }
    /**
     * Drag-over hook for CMap components: it finds the map entity under the cursor and lets
     * getDropActionForIndexer pick the action.
     */
    public class IndexerDragOverListener implements DragOverListener
    {
        /**
         * Only accepts drops of search results onto nodes and resource groups
         */
        public int getDropAction(DropTargetDragEvent dtde)
        {
            // The casts expect the event to come from a DropTarget on a CMapComponent; any other
            // source throws ClassCastException.
            DropTarget dt = (DropTarget) dtde.getSource();
            CMapComponent cmc = (CMapComponent) dt.getComponent();
            // getEntityAt works in map coordinates, so the drag location is converted from
            // component coordinates first.
            Point ptM = cmc.ComponentToMap(dtde.getLocation());
            GraphicalEntity ge = cmc.getEntityAt(ptM);
            dtde.getCurrentDataFlavors();
            return getDropActionForIndexer(ge, dtde
                    .getCurrentDataFlavorsAsList());
        }
    }
    private int getDropActionForIndexer(GraphicalEntity ge, List flavors)
    {
        // Empty space yields a null entity, which fails both instanceof tests and so gets
        // ACTION_NONE. A node or resource group gets ACTION_LINK only when the drag also offers
        // TSR_FLAVOR.
        if (((ge instanceof GraphicalNode) || (ge instanceof GraphicalResourceGroup))
                && flavors.contains(TransferableSearchResults.TSR_FLAVOR))
        {
            return DnDConstants.ACTION_LINK;
        }
        else
            return DnDConstants.ACTION_NONE;
    }
    
    public void handleNewDTMsg(NewMsgAddedToDTEvt evt)
    {
        System.out.println("Add a new Discussion Thread message");
    }

    protected Vector _notInIndex = new Vector();
    /**
     * Set to true by updateProgress when the user aborts the progress dialog; nothing in this
     * class sets it back to false.
     */
    protected boolean _cancelJob = false;
    /**
     * Created by showProgress and checked for null by updateProgress, so updateProgress can count
     * without a dialog.
     */
    protected CoreProgressDialog _progressReporter = null;
    /**
     * Only incremented, in updateProgress; nothing in this class resets it, so it is compared
     * against _totalResources as a running total.
     */
    private int _numCompleted;
    private int _totalResources;
    /**
     * Stream used by quietStackTrace, quietPrintln and the status messages; replaced through
     * setVoice.
     */
    private PrintStream _os;
    private String _sRemoteHost; // Search host name
    private String _sRemotePort; // Search host port
    private String[] _sResult; // List of document names found on server
    private String[][] _sResultM; // List of document names matching P2P
                                 // criterion
    private String[] _sFilteredResult; // Filtered list of document names found
                                       // on server (based on P2P matched result)
    public Vector _allServers; // Set of all known server ObjectId's
    public Core _core;
    protected String _wsQuery;
    public I18N _i18n = null;
    /**
     * Static, so getIndexerMod can return the module without a reference to it.
     */
    public static IndexerMod _this;
    /**
     * Keys and values are the same listener object, which gives set-like behavior.
     */
    private Hashtable _cmapServerListeners = new Hashtable();
    protected static FindIndexServers _fis = null;

}

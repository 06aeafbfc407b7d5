package nlk.audit;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.audit.GetResourceVersionsEvt;
import nlk.event.audit.GetResourceVersionsRepEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.RequestHandler;
import nlk.util.ACLXcpHelper;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.resourceChoosers.ResourceIdentity;

/**
 * Dynamically loadable module for the auditing service.
 * This module lets the client retrieve resource versions
 * from servers that have version control auditing enabled.
 */
public class AuditMod implements core.base.Module
{    
    private FolderFetcher     		_folderFetcher      = null;
    private ViewNodeSelectedEvt 	_lastSelectionEvt   = null;
    
    private Core 					_core               = null;
    private CMapSettings    		_cmapSettings       = null;
    private String                  _moduleInfo         = "Audit Client Module";
    private String                  _version            = "$Revision$";
    private String                  _description        = "This module enables the client to retrieve resource versions from servers that " +
                                                          "have version control auditing enabled.";
    private String                  _authorEmailAddress = "maintainer@audit.example";
    private ObjectId                _localServerId      = null;
    private I18N                    _i18N               = null;
    private ObjectId				_clientId			= null;
    
    private static AuditMod	_thisModule		= null;

	
	
    /**
     *  Default constructor - remembers this instance as the module.
     */
    public AuditMod()
    {
        // Every new instance overwrites the shared static, so registrations made through
        // _thisModule refer to the most recently constructed instance.
        _thisModule = this;
    }
    
    
    
    public void initialize(Core core) throws Exception
    {
        // save core pointer
        //
        _core = core;
        
        // load and initialize encoding objects
        //
        _i18N   = new I18N("nlk.audit.encodings.AuditMod");
        
        // Requires _thisModule to be set, which the constructor guarantees before initialize is
        // called.
        _folderFetcher  = new FolderFetcher( _core, _thisModule );
    }
    
    
    
    public String getName() { return _moduleInfo; }
    
    
    
    public String getVersion() { return _version; }
    
    
    
    public String getDescription()
    {
        return _description;
    }
    
    public void registerDSTypes() throws Exception
    {
    }
    
    
    
    public void registerPopupTypes() throws Exception
    {
    }
    
    
    
    public void addMenus() throws Exception
    {
    	MenuItemParams menuItemParams;
    	
        // FolderBrowserWnd popup menu //
    	menuItemParams = new MenuItemParams( _i18N.getString("showVersionHistory"),
    	  							   14940,
    	  							   KeyEvent.VK_H);
    	// The item text "Show Version History..." is the key used by the event, enable-vote and
    	// dispatch calls below and must be identical in all of them.
    	_core.addPopupMenuItem(this, "FolderBrowserWndPopup", 
    					"Show Version History...",
    					menuItemParams);
    }
    
    
    
    public void addEvtHandlers() throws Exception
    {
        // GetResourceVersionsEvt
        //
        _core.registerForModuleEvt(_thisModule, new GetResourceVersionsEvt(), _thisModule, "handleGetResourceVersionsEvt",
                                   Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        
        // ViewNodeSelectedEvt will let us know which node the use right-clicked on
        //
        _core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this, "handleViewNodeSelectedEvt",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        
        //	PopupOpeningEvt
        //
        _core.registerForPopupEvt(this, "FolderBrowserWndPopup", 
                                  new PopupOpeningEvt(), this,
                                  "handlePopupOpenEvts",
                                  Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
        
        // Generic menu item chosen event
        _core.registerForPopupMenuItemEvt(this, 
                                          "FolderBrowserWndPopup", "Show Version History...", 
        								  new MenuItemChosenEvt(), this, "handlePopupMenuItemEvts", 
        								  Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // "Show Ver. Hist." is disabled initially
        //
        _core.registerForPopupMenuItemEnableVoting(this, 
                "FolderBrowserWndPopup", "Show Version History...", false);
    }

    
    /**
     * When one of the popup menus pops up, selectively enable/disable our menu items.
     *  This is done by voting, i.e. we send out votes telling the Core what we think the
     *  enable/disable states should be, then later the Core will query us to determine
     *  if any of the votes regarding each menu item have changed, and enable/disable based
     *  on all of the collected votes.
     *
     * @param poe PopupOpeningEvt event passed back from the Core.
     */
    public void handlePopupOpenEvts(PopupOpeningEvt poe)
    {
        CorePopup cp = poe._corePopup;
        
        // check that this is the the FolderBrowserWndPopup
        //
        if( cp.getContainerType().equals("FolderBrowserWndPopup") )
        {
            voteOnPopupMenuItems(poe._corePopup, _lastSelectionEvt);
        }
    }
    
    
    
    /**
    * Event dispatcher for events generated from menu items.
    *
    * @param evt The chosen event.
    */
    public void handlePopupMenuItemEvts(MenuItemChosenEvt evt)
    {
    	// Compared ignoring case against the same key text registered in addMenus.
    	if (evt.menuSpec.equalsIgnoreCase("Show Version History..."))
    	{
	        	try
	        	{
	                handleShowVersionHistory(evt);
	        	}
	        	catch (Exception xcp)
	        	{
	        		System.out.println("stack trace AudiMod::handlePopupMenuItemEvts");
	        		xcp.printStackTrace();
	        	}
    	}
    }

    /**
     * Catches the view node selection event that occurs when the user right-clicks
     * on a tree node.  This gives us info on where the context menu was requested.
     */
    public void handleViewNodeSelectedEvt(ViewNodeSelectedEvt evt) throws Exception
    {
        _lastSelectionEvt = evt;
    }

    /**
     * This method uses voting to control the menu items that come from this module.
     */
    // The "showVersionHistory" menu item is disabled without a selection, follows the
    // local audit service's SVN setting for local nodes, and is enabled for remote nodes.
    //
    private void voteOnPopupMenuItems(CorePopup cp, ViewNodeSelectedEvt selectedNodeEvt)
    {
    	if (cp == null) return;
    	
    	try
    	{
    		// Voting is driven by the last right-clicked node, because the popup event itself
    		// carries no selection.
    		if (selectedNodeEvt == null)
            {
                cp.setMenuItemEnableVote(_thisModule, "Show Version History...", false);
            }
            else if (selectedNodeEvt._isLocal)
            {
                // With no local AuditService instance no vote is cast for local nodes, so the item
                // keeps its earlier vote, starting from the disabled vote registered in
                // addEvtHandlers.
                if (AuditService.getAuditService() != null)
                {
                    cp.setMenuItemEnableVote(_thisModule, "Show Version History...", AuditService.getAuditService().isSVNEnabled());
                }
            }
            else
            {
                // Remote nodes are always offered the item; whether their server audits is only
                // learned when the request is made.
                cp.setMenuItemEnableVote(_thisModule, "Show Version History...", true);
            }
    	}
    	catch (Exception e)
    	{e.printStackTrace();}
    }

	/**
	* Handle the show Version History Menu Item evt.
	* @param evt The menu item chosen event.
	*/	
	public void handleShowVersionHistory(MenuItemChosenEvt evt)
	throws Exception
	{
	    // A menu choice before any node was right-clicked, or on a node without resource info, is
	    // ignored.
	    if (_lastSelectionEvt == null || _lastSelectionEvt._resourceInfo == null)
	    {
	        System.out.println("AuditMod::handleShowVersionHistory:WARNING - the lastSelectionEvt should NOT be null when this method is called.");
	        return;
	    }
	    
	    CoreProgressDialog dlg = new CoreProgressDialog(_i18N.getString("getShowVersionHistoryTitle"), "", "", CoreProgressDialog.TYPE_INDETERMINATE, 
	                                                    _lastSelectionEvt._folderBrowserWnd, true);
	    dlg.showDialog(0, true, 0);

	    // Works on a clone so a later ViewNodeSelectedEvt replacing _lastSelectionEvt cannot
	    // change the server, project or resource ids used for this request while the reply is
	    // awaited.
	    ResourceInfo ri = (ResourceInfo)_lastSelectionEvt._resourceInfo.clone();
        dlg.updateUpperMessage(_i18N.getString("getShowVersionHistoryText", new String[]{ri.getResourceName()}));

        try
        {
            // AuditService.getResourceVersions may throw ACL exceptions, so we have to provide the
            // event with a reference to the helper that can take care of that.
            //
            ACLXcpHelper aclHelper = new ACLXcpHelper(false);
            
            GetResourceVersionsEvt grvEvt =
                new GetResourceVersionsEvt(_thisModule,
                                           ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(),
                                           "guest", "guest", dlg);

            // add the ACL helper into the outgoing event
            //
            grvEvt.putTrans("acl.xcp.helper", aclHelper);
            
            // Posts the request and blocks until exactly one GetResourceVersionsRepEvt arrives;
            // the timeout of -1 is passed as given, so this call may wait on the reply with no
            // bound.
            EventSynchronizer eventSync = new EventSynchronizer(_core, _thisModule);
            eventSync.reset();
            eventSync.addEventToPost(grvEvt);
            eventSync.addExpectedReplyEvent(new GetResourceVersionsRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            eventSync.go( 0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );

            GetResourceVersionsRepEvt repEvt = (GetResourceVersionsRepEvt)eventSync.getReplyEvent();
            // The service side packs a ResioXcp into the reply instead of throwing, so it is
            // rethrown here to reach the ResioXcp handler below, which closes the progress dialog
            // and shows the error.
            if(repEvt._exception != null)
            {
            	throw repEvt._exception;
            }
            // A reply with neither exception nor versions is not a ResioXcp, so it leaves this
            // method with the progress dialog still open and is only printed by
            // handlePopupMenuItemEvts.
            if(repEvt._resourceVersions == null)
            	throw new NullPointerException("FolderBrowserMod::handleShowVersionHistory:_resourceVersions");
            
            // The progress dialog is closed on success here and on ResioXcp in the catch; any
            // other exception skips both.
            dlg.dispose();
            
            // The versions dialog and each double-click listener take the folder browser window of
            // the selection current at this moment; a later right-click elsewhere does not change
            // the window used for opening versions.
            ResourceVersionsDialog rvDlg = new ResourceVersionsDialog(ri, repEvt._resourceVersions, _lastSelectionEvt._folderBrowserWnd);
            rvDlg.getVersionsTable().getTableComponent().addMouseListener(new VersionHistoryMouseListener(
            		rvDlg.getVersionsTable(),
            		_folderFetcher,
            		_lastSelectionEvt._folderBrowserWnd));
            
            rvDlg.centerOnCoreWnd();
            rvDlg.pack();
            rvDlg.setVisible(true);
        }
        catch (ResioXcp xcp)
        {
            dlg.dispose();
            FolderFetcher.showException(_i18N.getString("showVersionHistoryErrorTitle"), 
                                        _i18N.getString("showVersionHistoryErrorText", new String[]{ri.getResourceName()}), 
                                        xcp, false, true, _lastSelectionEvt._folderBrowserWnd);
        }
	}
	
	
	///////////////////////////////////////////////////////////////
	// inner class to catch mouse events on the version history dialog
	//
	private class VersionHistoryMouseListener implements MouseListener
	{
		ResourceVersionsTable _attachedTable = null;
		FolderFetcher _folderFetcher = null;
		CoreWnd _parentWnd = null;
        /**
         * Just saves pointers for opening a versioned resource, no other work
         * to be done here.
         */
        public VersionHistoryMouseListener(ResourceVersionsTable attachedTable, FolderFetcher folderFetcher, CoreWnd parentWnd)
        {
            _attachedTable = attachedTable;
            _folderFetcher = folderFetcher;
            _parentWnd = parentWnd;
        }
        
        /**
         * Opens the selected resource version on double-click.
         */
        public void mouseClicked(MouseEvent event)
        {
            // activate the resource on double-click
            if (event.getClickCount() >= 2)
            {
                final ResourceIdentity selIdentity = _attachedTable.getSelectedItem();
                if (selIdentity != null)
                {
                    // run the "show resource version" stuff in its own thread
                    Thread t = new Thread("Show Versioned Resource")
                    {
                        public void run()
                        {
                            ResourceInfo ri = selIdentity._resourceInfo;
	                        _folderFetcher.openResource(ri.getResourceName(), 
	                                ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(),
	                                _parentWnd);
                        }
                    };
                    t.start();
                }
            }
        }
        
        /**
         * Doesn't have to do anything, but is required to implement the MouseListener interface.
         */
        public void mouseEntered(MouseEvent e) {}
        
        /**
         * Doesn't have to do anything, but is required to implement the MouseListener interface.
         */
        public void mouseExited(MouseEvent e) {}
        
        /**
         * Doesn't have to do anything, but is required to implement the MouseListener interface.
         */
        public void mousePressed(MouseEvent e) {}
        
        /**
         * Doesn't have to do anything, but is required to implement the MouseListener interface.
         */
        public void mouseReleased(MouseEvent e) {}
	}
    // 
	// end mouse adapter implementation
    
    
    
    public void addDSInstances() throws Exception
    {
    }
    
    
    
    public void getFromCore() throws Exception
    {
        // Fails early with a NullPointerException if the core has no application settings.
        _cmapSettings = (CMapSettings)_core.getAppSettings();
        if (_cmapSettings == null)
            throw new NullPointerException("CMapSettings");
        _clientId		= (ObjectId)_cmapSettings.get("client.id");
    }
    
    
    
    public void initCompleted()
    {
    }
    
    
    
    public boolean okToTerminate()
    {
        return true;
    }
    
    
    
    public void preliminaryCleanup() throws Exception
    {
    }
    
    
    
    public void finalCleanup()
    {
    }
    
    
    
    public String getAuthorAddress(){ return _authorEmailAddress; }
    
    
        
    ///////////////////////////////////////////////////////////////////////////////////
    // ALL METHODS<br>
    // ===========<br>
    // All methods relevant to the architecture, background functions and the non-GUI part 
    //	of the module follow from here.<br>
    ///////////////////////////////////////////////////////////////////////////////////
	
    
	
	/**
     * Retrieves the versions of a resource from the audit service and replies with them,
	 * or with the exception that occurred.
     */
	public void handleGetResourceVersionsEvt(GetResourceVersionsEvt evt) throws Exception
	{    
        GetResourceVersionsRepEvt repEvt = null;
        
        try
        {
        	Vector versions = null;
            
            versions =
                getResourceVersionsFromService( 
                        evt._serverId,
                        evt._folderId, 
                        evt._resourceId, 
                        evt._account,
                        evt._password,
                        (ACLXcpHelper)evt.getTrans("acl.xcp.helper"));
            
            if (versions == null)
                throw new NullPointerException("AuditMod::handleGetResourceVersionsEvt return null version list.");               
            
            repEvt = new GetResourceVersionsRepEvt(_thisModule, versions);
            
        }
        catch (ResioXcp xcp)
        {
            // ResioXcp is turned into an error reply; any other exception, including the
            // null-list case above, is answered below with a reply carrying no version list.
            repEvt = new GetResourceVersionsRepEvt(_thisModule, xcp);
        }
        catch (Exception other)
        {
            other.printStackTrace();
            repEvt = new GetResourceVersionsRepEvt(_thisModule, (Vector)null);
        }
        
        // Exactly one reply is sent per request, holding the version list, the ResioXcp or no list,
        // matching setNrExpectedReplies(1) on the posting side.
        evt.reply(repEvt);
	}
	
	
	
	private Vector getResourceVersionsFromService( ObjectId serverId,
                                                      ObjectId folderId,
                                                      ObjectId resourceId,
                                                      String account,
                                                      String password,
                                                      ACLXcpHelper aclXcpHelper )
		throws 	GenericXcp
	{
        // Keys and function name form the request contract with the server-side AuditService and
        // must match its names exactly.
        Hashtable h = new Hashtable();
        h.put("function.name",  "getResourceVersions");			
        h.put("server.id",      serverId);			
        h.put("folder.id",      folderId);			
        h.put("resource.id",    resourceId);			
        h.put("account",        account);				
        h.put("password",       password);	
        // The server's answer is cast to Vector; a different object type fails here with a
        // ClassCastException rather than a ResioXcp.
        return (Vector)RequestHandler.sendServerRequest(serverId, "AuditService", h, aclXcpHelper);
	} // end getResourceVersionsFromService(...)
    
    /**
     *  Performed service request evt, used to access non-core services.
     */
    public ServiceRequestRepEvt handleServiceRequest(ServiceRequestEvt evt)
    {
        String funcname = "AuditMod::handleServiceRequest: ";
        System.out.println(funcname + "evt._serverId = " + evt._serverId + 
                                       " evt._serviceName = " + evt._serviceName + 
                                       " evt._serviceFunction = " + evt._serviceFunction);
        
        ServiceRequestRepEvt repEvt = null;
        GenericXcp xcp = null;
        ServiceRequestRepEvt returnEvt = null;
        
        try
        {
            // Any Throwable, including errors, is converted to a GenericXcp so the reply logic
            // below can decide what to send.
            repEvt = (ServiceRequestRepEvt)RequestHandler.sendServerRequest(evt._serverId, evt.getServiceName(), evt);
        }
        catch(Throwable t)
        {
            xcp = GenericXcp.convertToGeneric(t);
        }
        
        if(xcp != null)
        {
            System.out.println(funcname + "The call to RequestHandler.sendServerRequest caused the following exception.");
            xcp.printStackTrace();
        }
        
        // A reply is only sent when the caller supplied a reply event; otherwise the server result
        // is dropped and null is returned.
        if(repEvt != null) //We reached the server.
        {
            //Check to see if caller wants to know what the repEvt is.
            if(evt._serviceRequestRepEvt != null)
            {
                //Caller is expecting a reply, go ahead and return one.
                evt.reply(repEvt);
                returnEvt = repEvt;
            }
        }
        else if(evt._serviceRequestRepEvt != null)
        {
            //We didn't reach the server, but the requestor is expecting a reply.
            System.out.println(funcname + "We didn't reach the server, but the requestor is expecting a reply event of type " + evt._serviceRequestRepEvt);
            
            if(xcp != null)
            {
                System.out.println(funcname + "Setting the following exception into FailedEvt " + evt._serviceRequestRepEvt);
                xcp.printStackTrace();
            }
            
            // The caller's own reply event is reused as the failure reply, marked with this module
            // and, when known, the exception.
            evt._serviceRequestRepEvt.setModule(_thisModule);            
            
            if(xcp != null)
            {
                evt._serviceRequestRepEvt.setException(xcp);
                System.out.println(funcname + "Calling evt.reply with the exception inside the reply event " + evt._serviceRequestRepEvt.getClass().getName());
            }
            else
            {
                // If we get here, we got a null object from the server but didn't get an exception.
                //
                System.out.println("ERROR in ResourceManagerMod::handleServiceRequestEvt!!!!:\n" +
                                   "A null object was returned when we tried to call the server, but no exception was thrown.\n" + 
                                   "The module posting the event is expecting a reply and we neither have\n" + 
                                   "an object nor an exception to reply with.");
            }

            // Replies even when there is neither a result nor an exception, so a waiting caller is
            // always released.
            evt.reply(evt._serviceRequestRepEvt);
            returnEvt = evt._serviceRequestRepEvt;
        }
        else if(xcp != null)
        {
            System.out.println(funcname + ": The request apparently failed and the caller supplied to Reply Evt to put the exception into.");
            xcp.printStackTrace();
            
            // With no reply event supplied, a failure is only printed and the caller sees null.
            returnEvt = null;
        }
        
        System.out.println(funcname + "returning event " + returnEvt);
        return returnEvt;
      
    }

}

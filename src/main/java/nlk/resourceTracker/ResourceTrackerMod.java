/*
 * Adds a Resource Tracker to a module host: an entry in the folder browser's window menu and
 * popup, plus File, View and Tools menus for tracker windows. Folder browser selection events
 * store the selected folder's resource info in a field and vote the entry on only for
 * knowledge-model folders. Choosing the entry brings forward the tracker window already showing
 * that model, or creates one. Menu handlers act on the window's selected table row, and the
 * Observer callback turns table events into enable votes for those same items. Resource-manager
 * requests go out as events through an EventSynchronizer that waits for one reply and rethrows any
 * exception the reply carries.
 */
package nlk.resourceTracker;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.exception.NoReplyEvtXcp;
import core.exception.WndCreationXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ProgressReporter;
import core.util.SysUtils;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.net.proxy.URLProxyConn;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import nlk.base.ConceptMap;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.event.cmap.CMapAddResourcesEvt;
import nlk.event.cmap.CMapDroppedObjectEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.linkvalidator.ValidateLinksEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceManager.SetResourceInfoEvt;
import nlk.event.resourceManager.SetResourceInfoRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.data.TransferableTrackedEntry;
import nlk.resourceTracker.gui.ResourceTrackerWnd;
import nlk.resourceTracker.gui.ViewOptionsDlg;
import nlk.resourceTracker.gui.entryTable.EntryTable;
import nlk.resourceTracker.gui.entryTable.EntryTableModel;
import nlk.resourceTracker.gui.entryTable.EntryTableObservable;
import nlk.resourceTracker.gui.entryTable.ResourceLinkEntryTableModel;
import nlk.resourceTracker.gui.entryTable.TrackedEntryTableModel;
import nlk.util.IconMapper;
import nlk.util.OpenResourceThread;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * Every tracker window it creates gets this same instance through setModule, so the handlers take
 * the window from each event's menu container rather than from a field.
 */
public class ResourceTrackerMod implements core.base.Module, Observer
{
    
    /** This is the name of this class and is required by the Module interface. */
    public static final String CLASS_NAME = "ResourceTrackerMod";
    
    
    /**
     * tells if we should print extra statements or not
     */
    private final boolean DEBUG = false;
    
    private static final String AUTHOR_ADDRESS = "author@mail.example";
    /**
     * Base name of the resource bundle for the shared static I18N, which supplies every localized
     * label and message below.
     */
    private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.ResourceTrackerMod";
    private static final String DESCRIPTION = "This module will help the useradminister the use of resources in a project.";
    
    /**
     * A menu spec is a slash-separated "Menu/Item" path. The same string is used to add an item,
     * register its handler and cast enable votes on it, so renaming a spec means changing all of
     * those uses.
     */
    private static final String RESOURCE_TRACKER_MENU_SPEC = "Tools/Resource Tracker";
    
    /**
     * Every File spec is routed to handleFileMenuItemChosenEvt, which picks a branch by comparing
     * the event's menuSpec with these constants using equals. A new File item needs a constant
     * here, an entry in addMenus, a registration in addEvtHandlers and a branch in that handler.
     */
    private static final String FILE_MENU_CLOSE_SPEC 					= "File/Close";
    private static final String FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC 	= "File/Export To SpreadSheet";
    private static final String FILE_MENU_OPEN_RESOURCE_SPEC			= "File/Open Resource";
    private static final String FILE_MENU_OPEN_RESOURCE_LINK_SPEC		= "File/Open Resource Link";
    private static final String FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC = "File/Edit Resource Properties";
    private static final String FILE_MENU_SHOW_RESOURCE_FILE_SPEC		= "File/Show Resource File";
    private static final String FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC  = "File/Show Resource Link File";
    
    /**
     * View specs are dispatched the same way, by handleViewMenuItemChosenEvt.
     */
    private static final String VIEW_MENU_SPEC                			= "View";
    private static final String VIEW_MENU_SHOW_ALL_RESOURCES_SPEC		= "View/Show All Resources";
    private static final String VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC	= "View/Show Unused Resources";
    private static final String VIEW_MENU_SHOW_DUP_RESOURCES_SPEC		= "View/Show Duplicate Resources";
    private static final String VIEW_MENU_VIEW_OPTIONS_SPEC				= "View/View Options...";
    
    /**
     * Tools specs are dispatched by handleToolsMenuItemChosenEvt; their votes depend on the
     * selected entry's MIME type.
     */
    private static final String TOOLS_MENU_SPEC							= "Tools";
    private static final String TOOLS_MENU_VALIDATE_LINKS_SPEC			= "Tools/Validate Links...";
    private static final String TOOLS_MENU_VALIDATE_URL_SPEC			= "Tools/Validate URL";
    
    /**
     * Set only in initialize. The menu, handler and request methods all dereference it, so
     * initialize must run before any of them.
     */
    private Core _core;
    /**
     * Static, so every instance shares one bundle. The constructor creates it only while it is
     * still null.
     */
    private static I18N _I18N;
    /**
     * Stays null until the first approved export. JFileChooser treats a null current directory as
     * the user's default directory, so the first export dialog opens there.
     */
    private File _lastSaveDirectory;
    /**
     * Set by the selection handlers and cleared on deselection, on root-folder selection and on
     * non-folder selection. handleMenuItemChosenEvt reads it to find or create a window. The
     * entry's enable vote is true only while this field holds a knowledge-model folder's info.
     */
    private ResourceInfo _kmResourceInfo;
    /**
     * The localized label also serves as the popup item's spec, so registering, adding and voting
     * on the popup item all use this string.
     */
    private String _resourceTrackerMenuItem;
    
    
    public ResourceTrackerMod()
    {
        if (_I18N == null)
        {
            _I18N = new I18N(BUNDLE_PATH);
        }
        
        // Must follow the I18N setup above, because the label comes from the bundle.
        _resourceTrackerMenuItem = _I18N.getString("MenuItem_ResourceTracker");
        
        // Writes a static flag on the utility class, so every construction resets it for all users
        // of that class.
        ResourceTrackerUtils.DEBUG = false;
        
    }
    
    
    /* (non-Javadoc)
     * @see core.base.Module#addDSInstances()
     */
    public void addDSInstances() throws Exception {
    }

    /* (non-Javadoc)
     * @see core.base.Module#addEvtHandlers()
     */
    public void addEvtHandlers() throws Exception {
        // Most handlers run synchronously off the Swing thread. The drop handler below is
        // registered for the Swing thread instead.
        int execType = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;
        
	   _core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this, "handleViewNodeDeselectedEvt", execType);
	   _core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this, "handleViewNodeSelectedEvt", execType);
	   _core.registerForModuleEvt(this, new CMapDroppedObjectEvt(), this, "handleCMapDroppedObjectEvt", Core.EXEC_SYNC | Core.EXEC_SWING_THREAD);
	   
	   // When the popup opens, handlePopupOpenEvts copies the window menu entry's vote onto the
	   // popup entry, so the two stay in step.
	   _core.registerForPopupEvt(this, "FolderBrowserWndPopup", new PopupOpeningEvt(), this, "handlePopupOpenEvts", execType);
	   // The popup entry and the window menu entry share one handler, so both open the same
	   // tracker window.
	   _core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", _resourceTrackerMenuItem, new MenuItemChosenEvt(), this, "handleMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", RESOURCE_TRACKER_MENU_SPEC, new MenuItemChosenEvt(), this, "handleMenuItemChosenEvt", execType);
	   
	   
	   // All seven File items share one handler that dispatches on the spec string.
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_CLOSE_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_LINK_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_FILE_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", execType);
       
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, new MenuItemChosenEvt(), this, "handleViewMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, new MenuItemChosenEvt(), this, "handleViewMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, new MenuItemChosenEvt(), this, "handleViewMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_VIEW_OPTIONS_SPEC, new MenuItemChosenEvt(), this, "handleViewMenuItemChosenEvt", execType);
	   
	   // Validate Links is registered here unconditionally, although addMenus adds that item only
	   // when the link validator module is available.
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_LINKS_SPEC, new MenuItemChosenEvt(), this, "handleToolsMenuItemChosenEvt", execType);
	   _core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_URL_SPEC, new MenuItemChosenEvt(), this, "handleToolsMenuItemChosenEvt", execType);
    }

    /* (non-Javadoc)
     * @see core.base.Module#addMenus()
     */
    public void addMenus() throws Exception {
        //Folder Browser Menu
        MenuItemParams mip = new MenuItemParams(_resourceTrackerMenuItem, 5000);
	   _core.addWndMenuItem(this, "FolderBrowserWnd", RESOURCE_TRACKER_MENU_SPEC, mip);
	   // Enable voting is registered for every item whose state is later set through
	   // setMenuItemEnableVote in the selection handlers and in update.
	   _core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", RESOURCE_TRACKER_MENU_SPEC, false);
	   mip = new MenuItemParams(_resourceTrackerMenuItem, 13500);
	   // The popup item's spec is its label, unlike the window menu items, which use the path
	   // constants.
	   _core.addPopupMenuItem(this, "FolderBrowserWndPopup", _resourceTrackerMenuItem, mip);
	   _core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup", _resourceTrackerMenuItem, false);
	   
       
        mip = new MenuItemParams(_I18N.getString("FileMenuItem_Close"), 100); 										// Close
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_CLOSE_SPEC, mip);
	   
	   // Each separator gets a distinct spec ("File/-", "File/--", "File/---") because a spec
	   // names one item within a menu.
	   mip = new MenuSeparatorParams(500);
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), "File/-", mip);
	   
	   mip = new MenuItemParams(_I18N.getString("FileMenuItem_ExportAsSpreadsheet"), 600);	// Export to Spreadsheet
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, false);
	   
	   mip = new MenuSeparatorParams(1000);
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), "File/--", mip);
	   
	   mip = new MenuItemParams(_I18N.getString("FileMenuItem_OpenResource"), 1100);					// Open Resource
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_SPEC, false);
	   
	   mip = new MenuItemParams(_I18N.getString("FileMenuItem_EditResourceProperties"), 1200);  			// Edit Resource Properties
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, false);
	   
	   mip = new MenuItemParams(_I18N.getString("FileMenuItem_ShowResourceFile"), 1300); 		// Show Resource File
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_FILE_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_FILE_SPEC, false);
	   
	   mip = new MenuSeparatorParams(1400);
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), "File/---", mip);
	   
	   mip = new MenuItemParams(_I18N.getString("FileMenuItem_OpenResourceLink"), 1500);			// Open Resource Link
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_LINK_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_LINK_SPEC, false);
	   
	   mip = new MenuItemParams(_I18N.getString("FileMenuItem_ShowResourceLinkFile"), 1600);  // Show Resource Link File
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, false);
    	
	   // The View menu is created before its items are added under the "View" path.
	   MenuParams mp = new MenuParams(_I18N.getString("Menu_View"), 1500);												//View
	   _core.addWndMenu(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SPEC, mp);
	   
	   mip = new MenuItemParams(_I18N.getString("ViewMenuItem_ShowAllResources"), 100);			// Show All Resources
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, false);
	   
	   mip = new MenuItemParams(_I18N.getString("ViewMenuItem_ShowUnusedResources"), 200);		// Show Unused Resources
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, false);
	   
	   mip = new MenuItemParams(_I18N.getString("ViewMenuItem_ShowDuplicateResources"), 300);		// Show Duplicate Resources
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, false);
	   
	   mip = new MenuSeparatorParams(1000);
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), "View/-", mip);
	   
	   // View Options is added without enable voting, and update never votes on it.
	   mip = new MenuItemParams(_I18N.getString("ViewMenuItem_ViewOptions"), 1500);							//View Options...
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_VIEW_OPTIONS_SPEC, mip);
	   
	   // The Tools menu itself is always added, even when Validate Links is not.
	   mp = new MenuParams(_I18N.getString("Menu_Tools"), 2000);														// Tools
	   _core.addWndMenu(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_SPEC, mp);
	   
	   // Validate Links is added only when the link validator module is present. The handler and
	   // update still refer to its spec either way.
	   if (ResourceTrackerUtils.isLinkValidatorModuleAvailable(_core))
	   {
	       mip = new MenuItemParams(_I18N.getString("ToolsMenuItem_ValidateLinks"), 100);			//Validate Links...
	       _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_LINKS_SPEC, mip);
	       _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_LINKS_SPEC, false);
	   }
	   
	   mip = new MenuItemParams(_I18N.getString("ToolsMenuItem_ValidateURL"), 200);						// Validate URL
	   _core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_URL_SPEC, mip);
	   _core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_URL_SPEC, false);
    }

    /* (non-Javadoc)
     * @see core.base.Module#finalCleanup()
     */
    public void finalCleanup() {
    }

    /* (non-Javadoc)
     * @see core.base.Module#getAuthorAddress()
     */
    public String getAuthorAddress() {
        return AUTHOR_ADDRESS;
    }

    /* (non-Javadoc)
     * @see core.base.Module#getDescription()
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /* (non-Javadoc)
     * @see core.base.Module#getFromCore()
     */
    public void getFromCore() throws Exception {
    }

    /* (non-Javadoc)
     * @see core.base.Module#getName()
     */
    public String getName() {
        return ResourceTrackerMod.CLASS_NAME;
    }

    /* (non-Javadoc)
     * @see core.base.Module#getVersion()
     */
    public String getVersion()
    {
        // The keyword-expanded "$Revision$" looks like "$Revision: 1.2 $"; substring(11, length-2)
        // keeps only "1.2". An unexpanded "$Revision$" is too short to cut and is returned as it is.
        final String version = "$Revision$";
	   if (version.length() < 13)
	       return version;
	   return version.substring(11, version.length()-2);
    }

    /* (non-Javadoc)
     * @see core.base.Module#initCompleted()
     */
    public void initCompleted() {
    }

    /* (non-Javadoc)
     * @see core.base.Module#initialize(core.base.Core)
     */
    public void initialize(Core core) throws Exception {
       // Stores the core that all later registration and event calls go through.
       this._core = core;	

    }

    /* (non-Javadoc)
     * @see core.base.Module#okToTerminate()
     */
    public boolean okToTerminate() {
        // Always allows termination; this module keeps no unsaved state to check.
        return true;
    }

    /* (non-Javadoc)
     * @see core.base.Module#preliminaryCleanup()
     */
    public void preliminaryCleanup() throws Exception {
    }

    /* (non-Javadoc)
     * @see core.base.Module#registerDSTypes()
     */
    public void registerDSTypes() throws Exception {
    }

    /* (non-Javadoc)
     * @see core.base.Module#registerPopupTypes()
     */
    public void registerPopupTypes() throws Exception {
    }

    /**
     * Copies the folder browser window's vote for the Tools entry onto the popup entry, so the
     * popup enables exactly when the menu entry does.
     */
    public void handlePopupOpenEvts(PopupOpeningEvt poe)
    {
        CorePopup cp = poe._corePopup;
        CoreWnd folder = poe._corePopup.getComponentsWindow();
        // The registration already names this container type; the check guards the cast-free calls
        // below.
        if (cp.getContainerType().equals("FolderBrowserWndPopup"))
	   {
	       try 
		  {
		      // The string literal equals RESOURCE_TRACKER_MENU_SPEC, so this reads the vote that
		      // the selection handlers set.
		      boolean popup = folder.getMenuItemEnableVote(this, "Tools/Resource Tracker");
		      cp.setMenuItemEnableVote(this, _resourceTrackerMenuItem, popup);		
		  } 
		  catch(Exception e)
		  {
		      e.printStackTrace();
		  }	  	
	   }
    }
    
    /**
     * Clearing the stored info here means a later menu choice cannot reuse a deselected folder.
     */
    public void handleViewNodeDeselectedEvt(ViewNodeDeselectedEvt vnde) throws Exception
    {
	   this._kmResourceInfo = null;
	   	   
	   CoreWnd folderBrowserWnd = vnde._folderBrowserWnd;
	   folderBrowserWnd.setMenuItemEnableVote(this, "Tools/Resource Tracker", false);
    }
    
    /**
     * Recomputes the vote on every selection, starting from false with the stored info cleared.
     */
    public void handleViewNodeSelectedEvt(ViewNodeSelectedEvt vnse) throws Exception
    {	    
	   boolean enable = false;
	   CoreWnd folderBrowserWnd = vnse._folderBrowserWnd;
	   
	   this._kmResourceInfo = null;
	   
	   // Only non-root folders are considered. A root folder or a non-folder node leaves the field
	   // null and the vote false.
	   if ((vnse._isFolder) && (!vnse._isRootFolder))
	   {
	       this._kmResourceInfo = vnse._resourceInfo;
		  
	       // The minor type is compared case-insensitively, so a type whose minor part is
	       // "X-NLK-KnowledgeModel" enables the entry too.
	       enable = this._kmResourceInfo.getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("x-nlk-knowledgemodel") ;
	   }
	   
	   folderBrowserWnd.setMenuItemEnableVote(this, "Tools/Resource Tracker", enable);
    }
    
    /**
     * Looks for an open tracker window already showing the selected model before creating a new
     * one, so each model gets a single window.
     */
    public void handleMenuItemChosenEvt(MenuItemChosenEvt mice) 
    {
	   try
	   {
	       ResourceTrackerWnd rtWnd;
		  ObjectId id;
		  // Enumerates every live window of the tracker type known to the core.
		  Enumeration e = _core.getAllWndInstances(ResourceTrackerWnd.getStaticWndType());
		  while(e.hasMoreElements())
		  {
		      rtWnd = (ResourceTrackerWnd)e.nextElement();
			 
			 // Each window's tracker keeps the info it was built with, and windows are matched by
			 // resource id only.
			 id = rtWnd.getResourceTracker().getKMResourceInfo().getResourceId();
			 
			 // Depends on _kmResourceInfo being non-null, which the selection handlers guarantee
			 // while the entry is voted on.
			 if (id.equals(this._kmResourceInfo.getResourceId()))
			 {
			     rtWnd.toFront();
			     
			     // Returns after raising the match, so no second window opens for the same model.
			     return;
			 }
		  }
	   }
	   catch(InvalidWndTypeXcp iwtx)
	   {
	       iwtx.printStackTrace();
		  
		  return;
	   }
	   
	   ResourceTrackerWnd resourceTrackerWnd;
	   try {
	       // Any creation failure is printed and the choice is dropped without telling the user.
	       resourceTrackerWnd = (ResourceTrackerWnd) _core.createWnd(ResourceTrackerWnd.getStaticWndType(), false);
	   }  
	   catch (InvalidWndTypeXcp iwtx)
	   {
	       iwtx.printStackTrace();
	       return;
	   }
	   catch (WndCreationXcp wcx)
	   {
	       wcx.printStackTrace();
	       return;
	   }
	   
	   // The window receives its tracker, built from this module and the stored info, and its
	   // module before it is made visible.
	   resourceTrackerWnd.setResourceTracker(new ResourceTracker(this, this._kmResourceInfo));
	   resourceTrackerWnd.setModule(this);
	   resourceTrackerWnd.setVisible(true);
    }
    
    /**
     * Each filter item swaps the tracked-entry table's filter. View Options edits which columns
     * are shown.
     */
    public void handleViewMenuItemChosenEvt(MenuItemChosenEvt mice)
    {
	   String spec = mice.menuSpec;
	   ResourceTrackerWnd rtWnd = (ResourceTrackerWnd)mice.menuContainer;
	   
	   if (spec.equals(VIEW_MENU_SHOW_ALL_RESOURCES_SPEC))
	   {
	       rtWnd.setTrackedEntryTableFilter(TrackedEntryTableModel.FILTER_ALL);
	   }
	   else if (spec.equals(VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC))
	   {
	       rtWnd.setTrackedEntryTableFilter(TrackedEntryTableModel.FILTER_UNUSED);
	   }
	   else if (spec.equals(VIEW_MENU_SHOW_DUP_RESOURCES_SPEC))
	   {
	       rtWnd.setTrackedEntryTableFilter(TrackedEntryTableModel.FILTER_DUPLICATES);
	   }
	   else if (spec.equals(VIEW_MENU_VIEW_OPTIONS_SPEC))
	   {
	       // The dialog opens with the window's current column choices. Only OK applies the new
	       // array; any other result leaves the view unchanged.
	       ViewOptionsDlg vod = new ViewOptionsDlg(rtWnd, true, rtWnd.getCheckedColumns());
	       vod.centerOnCoreWnd();
		  int selected = vod.showDlg();
		  
		  if (selected == ViewOptionsDlg.OK_SELECTED)
		  {
		      boolean[] checkedColumns = vod.getCheckedColumns();
		      
		      rtWnd.setViewOptions(checkedColumns);
		  }
	   }
    }
    
    /**
     * Both tools act on the selected tracked entry and do nothing when no row is selected or the
     * entry has the wrong type.
     */
    public void handleToolsMenuItemChosenEvt(MenuItemChosenEvt mice) throws EvtHandlersFailedXcp, InvalidParameterXcp
    {
	   String spec = mice.menuSpec;
	   ResourceTrackerWnd rtWnd = (ResourceTrackerWnd)mice.menuContainer;
	   
	   if (spec.equals(TOOLS_MENU_VALIDATE_LINKS_SPEC))
	   {   
	       TrackedEntry te = rtWnd.getSelectedTrackedEntry();
		  if (te == null)
		  {
		      return;
		  }
		  
		  ResourceInfo ri = te.getResourceInfo();
		  
		  // This is the same major-type test update uses to vote the item on, repeated here so a
		  // stale vote cannot post the event for another type.
		  if (!ri.getResourceMIMETypeRef().getMajorType().equals("x-cmap"))
		  {
		      return;
		  }
		  
		  // Posted directly rather than through an EventSynchronizer, so no reply is read here.
		  ValidateLinksEvt vle = new ValidateLinksEvt(this, ri);
		  _core.postModuleEvt(vle);
	   }
	   else if (spec.equals(TOOLS_MENU_VALIDATE_URL_SPEC))
	   {
	       TrackedEntry te = rtWnd.getSelectedTrackedEntry();
		  if (te == null)
		  {
		      return;
		  }
		  
		  ResourceInfo ri = te.getResourceInfo();
		  
		  // Mirrors the "x-url" minor-type test update uses for this item's vote.
		  if (!ri.getResourceMIMETypeRef().getMinorType().equals("x-url"))
		  {
		      return;
		  }
		  
		  try 
		  {
		      String urlName =  ri.getResourceName();
		      // The reader comes from a blocking resource-manager request. Its URL points at the
		      // URL resource's own content, which validateURL reads to find the address to check.
		      ResourceReader rr = this.getResourceReader(ri, null);
		      // The result text is shown in a warning-style dialog whether or not the address
		      // answered.
		      CoreOptionPane.showMessage(rtWnd, _I18N.getString("Validate_URL_Title"), validateURL(rr.getURLToResource(), urlName), JOptionPane.WARNING_MESSAGE);
            	
		  }
		  catch (NoReplyEvtXcp noReplyEvtXcp)
		  {
		      noReplyEvtXcp.printStackTrace();
		  }
		  catch (ResioXcp resioXcp)
		  {
		      resioXcp.printStackTrace();
		  }
		  catch (MalformedURLException e) 
		  {
		      e.printStackTrace();
		  }
	   }
    }
    
    /**
     * Turns a drop of tracker entries onto a concept map node or resource group into a request for
     * the map to add those resources.
     */
    public void handleCMapDroppedObjectEvt(CMapDroppedObjectEvt cdoe) throws UnsupportedFlavorException, IOException, EvtHandlersFailedXcp, InvalidParameterXcp
    {
	   // Drops on any other kind of graphical element are ignored.
	   if (!(cdoe._ge instanceof GraphicalNode) && !(cdoe._ge instanceof GraphicalResourceGroup))
	   {
	       return;
	   }
	   
	   Transferable t = cdoe._dtde.getTransferable();
	   // Only drags carrying the tracked-entry flavor are handled; other flavors fall through to
	   // the return.
	   if (t.isDataFlavorSupported(TransferableTrackedEntry._transferableTrackedEntryFlavor))
	   {
	       // The whole Vector of dragged entries is passed on together with the target element and
	       // the drop event's _cmc.
	       Vector entries = (Vector) t.getTransferData(TransferableTrackedEntry._transferableTrackedEntryFlavor);
		  
		  CMapAddResourcesEvt care = new CMapAddResourcesEvt(this, entries, cdoe._ge, cdoe._cmc);
		  _core.postModuleEvt(care);
	   }
	   return;
    }
    
    /**
     * Dispatches a File menu choice for the window that owns the menu. Exceptions propagate to the
     * core because the method declares Exception.
     */
    public void handleFileMenuItemChosenEvt(MenuItemChosenEvt mice) throws Exception
    {
	   String spec = mice.menuSpec;
	   ResourceTrackerWnd rtWnd = (ResourceTrackerWnd)mice.menuContainer;
	   
	   if (spec.equals(FILE_MENU_CLOSE_SPEC))
	   {
		  // Destroys the window through the core instead of hiding it.
		  _core.destroyWnd(rtWnd);
	   }
	   else if (spec.equals(FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC))
	   {
		  exportToSpreadsheet(rtWnd);
	   }
	   else if (spec.equals(FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC))
	   {
		  // Each row-based branch returns quietly when nothing is selected in the relevant table.
		  TrackedEntry te = rtWnd.getSelectedTrackedEntry();
		  if (te == null)
		  {
		      return;
		  }
		  ResourceInfo ri = te.getResourceInfo();
		  
		  // The same ri object is passed to the dialog and then saved. Only a true result writes
		  // it back through setResourceInfo and refreshes the tables.
		  if (EditLinkDialog.editResourceProperties(ri, false, false, null, rtWnd))
		  {
		      this.setResourceInfo(ri, null);
			 rtWnd.refreshTables();
		  }
	   }
	   else if (spec.equals(FILE_MENU_OPEN_RESOURCE_SPEC))
	   {
		  TrackedEntry te = rtWnd.getSelectedTrackedEntry();
		  if (te == null)
		  {
		      return;
		  }
		  ResourceInfo ri = te.getResourceInfo();
		  
		  // Opening happens on a separate thread started by openResource.
		  this.openResource(ri);
	   }
	   else if (spec.equals(FILE_MENU_OPEN_RESOURCE_LINK_SPEC))
	   {
		  // Link items read the resource-link table's selection, not the tracked-entry table's.
		  ResourceLinkEntry rle = rtWnd.getSelectedResourceLinkEntry();
		  if (rle == null)
		  {
		      return;
		  }
		  
		  this.openResource(rle.getResourceReference(), rle.getResourceName());
	   }
	   else if (spec.equals(FILE_MENU_SHOW_RESOURCE_FILE_SPEC))
	   {
		  TrackedEntry te = rtWnd.getSelectedTrackedEntry();
		  if (te == null)
		  {
		      return;
		  }
		  ResourceInfo ri = te.getResourceInfo();
		  
		  // Opens a folder browser on the entry's cached server and project ids and waits for its
		  // reply.
		  NewFolderBrowserWndEvt nfbwe = new NewFolderBrowserWndEvt(this, ri.getCachedServerId(), ri.getCachedProjectId(), ri.getCachedProjectId());
		  this.newFolderBrowserWnd(nfbwe);
	   }
	   else if (spec.equals(FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC))
	   {
		  ResourceLinkEntry rle = rtWnd.getSelectedResourceLinkEntry();
		  if (rle == null)
		  {
		      return;
		  }
		  ResourceReference rr = rle.getResourceReference();
		  
		  // Uses the ids stored in the link's reference rather than cached resource info.
		  NewFolderBrowserWndEvt nfbwe = new NewFolderBrowserWndEvt(this, rr.getServerId(), rr.getProjectId(), rr.getProjectId());
		  this.newFolderBrowserWnd(nfbwe);
	   }
    }
    
    /**
     * Posts the event and blocks until the single NewFolderBrowserWndRepEvt arrives.
     */
    private void newFolderBrowserWnd(NewFolderBrowserWndEvt nfbwe) throws Exception
    {
	   EventSynchronizer eventSync = new EventSynchronizer(_core, this);
	   eventSync.reset();
	   eventSync.addEventToPost(nfbwe);
	   eventSync.addExpectedReplyEvent(new NewFolderBrowserWndRepEvt());
	   eventSync.setNrExpectedReplies(1);
	   eventSync.setTimeout(-1);
	   eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	   NewFolderBrowserWndRepEvt nfbwre = (NewFolderBrowserWndRepEvt)eventSync.getReplyEvent();
	   
	   // An exception carried in the reply is printed and rethrown, so the File handler's caller
	   // sees the failure.
	   if (nfbwre._xcp != null)
	   {
	       nfbwre._xcp.printStackTrace();
	       throw nfbwre._xcp;
	   }
    }
    
    /**
     * Writes the window's tracked entries to a tab-separated text file chosen by the user.
     */
    private void exportToSpreadsheet(ResourceTrackerWnd parent) throws IOException
    {
	   SysUtils.HandlePossibleJFileChooserBug();
	   
	   JFileChooser fc = new JFileChooser();
	   fc.setCurrentDirectory(this._lastSaveDirectory);
	   fc.setDialogTitle(_I18N.getString("FileMenuItem_ExportAsSpreadsheet"));
	   fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	   fc.setAcceptAllFileFilterUsed(false);
	   fc.setMultiSelectionEnabled(false);
	   // The suggested file name is that of the knowledge model this window tracks.
	   fc.setSelectedFile(new File(parent.getResourceTracker().getKMResourceInfo().getResourceName()));
	   fc.setCurrentDirectory(this._lastSaveDirectory);

	   // Directories stay visible so the user can navigate. Files are listed only if the name ends
	   // with ".txt", compared case-sensitively.
	   FileFilter filter = new FileFilter()
				{
				    public boolean accept(File f)
				    {
					   if (f.isDirectory())
					   {
					       return true;
					   }
					   String fn = f.getName();
					   if (fn.endsWith(".txt"))
					   {
					       return true;
					   }
					   return false;
				    }
            
				    public String getDescription()
				    {
					   return "Text File (*.txt)";
				    }
				};
	   fc.addChoosableFileFilter(filter);

	   // A cancelled or failed dialog returns before any state changes.
	   int iRetVal = fc.showSaveDialog(parent.getContentPane());
	   if (iRetVal != JFileChooser.APPROVE_OPTION)
	   {
	       System.out.println("Export Canceled.");
	       return; // user did not approve choosing a file
	   }
	   // The directory is remembered only after approval, so the next export starts where this one
	   // saved.
	   this._lastSaveDirectory = fc.getSelectedFile().getParentFile();

	   if (fc.getSelectedFile() != null)
	   {
	       // An existing file is overwritten only after a YES answer; any other answer returns
	       // before writing.
	       if (fc.getSelectedFile().exists())
		  {
		      I18N dlgI18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");
			 int res = CoreOptionPane.showConfirmDialog(parent.getContentPane(),dlgI18n.getString("OverWriteMsg"));
			 if (res != JOptionPane.YES_OPTION)
			 {
			     return;
			 }
		  }
	       else if (!fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".txt")
			      || !fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".text"))
		  {
		      // Checks whether the name with ".txt" appended already exists and asks before
		      // overwriting it; a chosen "report" is checked as "report.txt".
		      File filetmp = new File(fc.getSelectedFile().getAbsolutePath() + ".txt");
			 if (filetmp.exists())
			 {
			     I18N dlgI18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");
				int res = CoreOptionPane.showConfirmDialog(parent.getContentPane(),dlgI18n.getString("OverWriteMsg"));
				if (res != JOptionPane.YES_OPTION)
				{
				    return;
				}
			 }
		  }

	       // The path gets ".txt" appended unless it already ends that way: "report" becomes
	       // "report.txt", while "report.txt" is kept.
	       String filePath = fc.getSelectedFile().getPath();	   
	       if (!filePath.endsWith(".txt"))
		  {
		      filePath = filePath + ".txt";
		  }

	       // Headers and rows both come from the window. Each data element is cast to TrackedEntry
	       // below, and the header order must match the column order written per row.
	       Vector headers = parent.getTrackedEntrySpreadsheetHeaders();
		  Vector data = parent.getTrackedEntrySpreadsheetData();

		  // FileWriter truncates any existing file and uses the platform default charset.
		  BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filePath)));

		  // Every header is followed by a tab, including the last, so the header line ends with a
		  // tab.
		  Iterator iter = headers.iterator();
		  while(iter.hasNext())
		  {
		      String output = (String)iter.next() + "\t";
			 bw.write(output);
		  }
		  bw.newLine();

		  iter = data.iterator();
		  while(iter.hasNext())
		  {
		      // Row columns in order: name, in-link count, out-link count, group name, type name,
		      // creator, MIME type, owner, description, path, date added, date modified, size.
		      // Size is last and has no trailing tab.
		      StringBuffer sb = new StringBuffer();
			 
			 TrackedEntry te = (TrackedEntry)iter.next();
			 ResourceInfo ri = te.getResourceInfo();
			 
			 MIMEType mimeType = ri.getResourceMIMETypeRef();
			 
			 sb.append(ri.getResourceName() + "\t");
			 sb.append(te.getInLinkNum() + "\t");
			 sb.append(te.getOutLinkNum() + "\t");
			 // Aliases get the localized shortcut label in both the group and the type columns.
			 // Other types map their MIME string to a group key and then to that key's friendly
			 // name.
			 if (mimeType.getMajorType().equals("x-nlk-alias"))
			 {
			     sb.append(_I18N.getString("Export_Spreadsheet_Shortcut") + "\t");
			 }
			 else
			 {
			     String key = IconMapper.getAssociatedResourceGroupKey(mimeType.toString());
			     sb.append(IconMapper.getUserFriendlyName(key) + "\t");
			 }
			 
			 if (mimeType.getMajorType().equals("x-nlk-alias"))
			 {
			     sb.append(_I18N.getString("Export_Spreadsheet_Shortcut") + "\t");
			 }
			 else
			 {
			     // The type column looks up a friendly name for the full MIME string directly, not
			     // for a group key.
			     sb.append(IconMapper.getUserFriendlyName(mimeType.toString()) + "\t");
			 }
			 sb.append(ri.getResourceCreator() + "\t");
			 sb.append(ri.getResourceMIMETypeRef() + "\t");
			 sb.append(ri.getResourceOwner() + "\t");
			 sb.append(ri.getResourceDescription() + "\t");
			 sb.append(te.getPath() + "\t");
			 // Dates use the default locale's date-only format, so the exported text depends on
			 // the user's locale.
			 sb.append(DateFormat.getDateInstance().format(ri.getTimeResourceAddedRef()) + "\t");
			 sb.append(DateFormat.getDateInstance().format(ri.getTimeResourceModifiedRef()) + "\t");
			 sb.append(ri.getResourceSize());
			 
			 bw.write(sb.toString());
			 bw.newLine();
		  }

		  // Closing flushes the buffered rows; nothing reaches disk until the buffer fills or is
		  // closed.
		  bw.close();
	   }
	   CoreOptionPane.showMessageDialog(parent.getContentPane(), _I18N.getString("Export_Spreadsheet_Completed"), _I18N.getString("FileMenuItem_ExportAsSpreadsheet"), JOptionPane.INFORMATION_MESSAGE); 
    }
    
    //all we are doing is seeing if we can connect to the url
    
    private String validateURL(URL url, String urlName)
    {
	   // The URL resource's name fills the placeholder in whichever message is chosen.
	   String[] args = {urlName};
	   // Starts as the valid message. Each failure below replaces it, so reaching the return
	   // without an exception means the address answered with a code outside 4xx and 5xx.
	   String urlMsg = _I18N.getString("Validate_URL_ValidMsg", args); 
	   try {
	       // Reads the URL resource's content and takes its first line as the address to check.
	       InputStream is = url.openStream();
		  BufferedReader br = new BufferedReader(new InputStreamReader(is));
		  String firstLine = br.readLine();
		  // Empty content gives a null first line. new URL wraps that failure in
		  // MalformedURLException, so it is reported with the malformed message.
		  URL url2 = new URL(firstLine);
		  // The connection is opened through the proxy-aware helper and cast to HttpURLConnection.
		  HttpURLConnection conn = (HttpURLConnection)URLProxyConn.openConnection(url2);
		  // getResponseCode sends the request. Only the first digit is tested: 404 gives "4" and
		  // marks the address invalid, while 301 starts with "3" and keeps the valid message.
		  String msg = String.valueOf(conn.getResponseCode());
		  if(msg.startsWith("4") || msg.startsWith("5"))
		  {
		      urlMsg = _I18N.getString("Validate_URL_InvalidMsg", args);
		  }//end if
	   }
	   catch (MalformedURLException ex)
	   {
	       // All these exception types extend IOException, so each specific catch must come before
	       // the general one; the most specific matching message is used.
	       urlMsg = _I18N.getString("Validate_URL_MalformedMsg", args);
	   }
	   catch (UnknownHostException xp)
	   {
	       urlMsg = _I18N.getString("Validate_URL_UnknownHostMsg", args);
	   }
	   catch (NoRouteToHostException exp)
	   {
	       urlMsg = _I18N.getString("Validate_URL_NoRouteToHostMsg", args);
	   }
	   catch (FileNotFoundException e) 
	   {
	       urlMsg = _I18N.getString("Validate_URL_FileNotFoundMsg", args);
	   } 
	   catch (IOException e) 
	   {
	       urlMsg = _I18N.getString("Validate_URL_IOErrorMsg", args);
	   }
	   
	   return urlMsg;
    }
    
    /**
     * Fetches a resource's info by server, project and resource id through one blocking request
     * and reply.
     */
    public ResourceInfo getResourceInfo(ObjectId sid, ObjectId pid, ObjectId rid, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, ResioXcp
    {
	   // The request carries fixed user-name and password strings rather than any caller-supplied
	   // login.
	   GetResourceInfoEvt grie = new GetResourceInfoEvt(this, sid, pid, rid, "guest", "guest", progressReporter);
	   // A fresh synchronizer per call keeps replies from different requests apart. It is reset,
	   // given the event and set to wait for one reply.
	   EventSynchronizer eventSync = new EventSynchronizer(this._core, this);
	   eventSync.reset();
	   eventSync.addEventToPost(grie);
	   eventSync.addExpectedReplyEvent(new GetResourceInfoRepEvt());
	   eventSync.setNrExpectedReplies(1);
	   eventSync.setTimeout(-1);
	   eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	   GetResourceInfoRepEvt grire = (GetResourceInfoRepEvt)eventSync.getReplyEvent();
	   
	   // A missing reply, an exception inside the reply and a reply without info each end the call
	   // with an exception, so callers never receive null.
	   if (grire == null)
	   {
	       throw new NullPointerException("GetResourceInfoRepEvt");
	   }
	   if (grire._exception != null)
	   {
	       grire._exception.printStackTrace();
	       throw grire._exception;
	   }
	   if (grire._resourceInfo == null)
	   {
	       throw new NullPointerException("resourceInfo");
	   }
	   
	   return grire._resourceInfo;
    }
    
    /**
     * Convenience overload that addresses the resource by ri's cached server and project ids and
     * its own id.
     */
    public void setResourceInfo(ResourceInfo ri, ProgressReporter progressReporter) throws ResioXcp, NoReplyEvtXcp, InvalidParameterXcp
    {
	   setResourceInfo(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), ri, progressReporter);
    }
    
    /**
     * Writes ri back through the resource manager and blocks for the reply; nothing is returned on
     * success.
     */
    public void setResourceInfo(ObjectId sid, ObjectId pid, ObjectId rid, ResourceInfo ri, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, ResioXcp
    {
	   SetResourceInfoEvt srie = new SetResourceInfoEvt(this, sid, pid, rid, ri, "guest", "guest", progressReporter);
	   EventSynchronizer eventSync = new EventSynchronizer(this._core, this);
	   eventSync.reset();
	   eventSync.addEventToPost(srie);
	   eventSync.addExpectedReplyEvent(new SetResourceInfoRepEvt());
	   eventSync.setNrExpectedReplies(1);
	   eventSync.setTimeout(-1);
	   eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	   SetResourceInfoRepEvt srire = (SetResourceInfoRepEvt)eventSync.getReplyEvent();
	   
	   // A missing reply becomes a NullPointerException, and a failure carried in the reply is
	   // printed and rethrown.
	   if (srire == null)
	   {
	       throw new NullPointerException("SetResourceInfoRepEvt");
	   }
	   if (srire._exception != null)
	   {
	       srire._exception.printStackTrace();
	       throw srire._exception;
	   }
    }
    
    /**
     * Overload that addresses the resource by ri's cached ids.
     */
    public ResourceReader getResourceReader(ResourceInfo ri, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, ResioXcp
    {
	   return getResourceReader(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), progressReporter);
    }
    
    /**
     * Overload that addresses the resource by the ids stored in a reference.
     */
    public ResourceReader getResourceReader(ResourceReference rr, ProgressReporter progressReporter) throws ResioXcp, NoReplyEvtXcp, InvalidParameterXcp
    {
	   return getResourceReader(rr.getServerId(), rr.getProjectId(), rr.getResourceId(), progressReporter);
    }
    
    /**
     * Requests a reader for the resource and blocks for the single reply. Readers give the
     * resource's URL or parsed content.
     */
    public ResourceReader getResourceReader(ObjectId sid, ObjectId pid, ObjectId rid, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, ResioXcp
    {
	   GetResourceReaderEvt grre = new GetResourceReaderEvt(this, sid, pid, rid, "guest", "guest", progressReporter);
	   EventSynchronizer eventSync = new EventSynchronizer(this._core, this);
	   eventSync.addEventToPost(grre);
	   eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
	   eventSync.setNrExpectedReplies(1);
	   eventSync.setTimeout(-1);
	   eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	   GetResourceReaderRepEvt grrre = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
	   
	   // As with the other requests, a null reply, a carried exception or a null reader each
	   // become an exception.
	   if (grrre == null)
	   {
	       throw new NullPointerException("GetResourceReaderRepEvt");
	   }
	   if (grrre._exception != null)
	   {
	       grrre._exception.printStackTrace();
	       throw grrre._exception;
	   }
	   if (grrre._resourceReader == null)
	   {
	       throw new NullPointerException("resourceReader");
	   }
	   
	   return grrre._resourceReader;
    }
    
    /**
     * Opens a resource by its cached ids and its own name.
     */
    public void openResource(ResourceInfo ri)
    {
	   openResource(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), ri.getResourceName());
    }
    
    /**
     * Opens a linked resource; the name is supplied separately because a reference is used here
     * instead of info.
     */
    public void openResource(ResourceReference rr, String resourceName)
    {
	   openResource(rr.getServerId(), rr.getProjectId(), rr.getResourceId(), resourceName);
    }
    
    public void openResource(ObjectId sid, ObjectId pid, ObjectId rid, String resourceName)
    {
	   if (sid == null)
	   {
	       throw new NullPointerException("sid");
	   }
	   if (sid == null)
	   {
	       throw new NullPointerException("pid");
	   }
	   if (sid == null)
	   {
	       throw new NullPointerException("rid");
	   }
	   // A null name fails here, before any thread is created.
	   if (resourceName == null)
	   {
	       throw new NullPointerException("resourceName");
	   }
	   // The thread is started and not joined, so this returns at once and any opening error
	   // arises on that thread.
	   OpenResourceThread ort = new OpenResourceThread(_core, this, sid, pid, rid, resourceName, null);
	   ort.start();
    }
    
    /**
     * Reads the whole resource through a reader and casts it; a resource that does not parse to a
     * ConceptMap raises ClassCastException.
     */
    public ConceptMap getConceptMap(ResourceInfo ri, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, IOException, ResioXcp
    {
	   ResourceReader reader = getResourceReader(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), progressReporter);
	   return (ConceptMap)reader.readResource();
    }
    
    public ConceptMap getConceptMap(ResourceReference rr, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, IOException, ResioXcp
    {
	   ResourceReader reader = getResourceReader(rr.getServerId(), rr.getProjectId(), rr.getResourceId(), progressReporter);
	   return (ConceptMap)reader.readResource();
    }
    
    /**
     * Id-based form used by the two overloads above.
     */
    public ConceptMap getConceptMap(ObjectId sid, ObjectId pid, ObjectId rid, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, IOException, ResioXcp
    {
	   ResourceReader rr = getResourceReader(sid, pid, rid, progressReporter);
	   return (ConceptMap)rr.readResource();
    }
    
    /**
     * Saves a resource into the server and project cached in its own info, blocking for the reply;
     * the returned info comes from that reply.
     */
    public ResourceInfo saveResource(Resource resource, ProgressReporter progressReporter) throws GenericXcp, NoReplyEvtXcp
    {  
	   SaveResourceEvt sre = new SaveResourceEvt(this, resource.getResourceInfoRef().getCachedServerId(), resource.getResourceInfoRef().getCachedProjectId(), resource.getResourceInfoRef(), "guest", "guest", resource, progressReporter, true);
	   EventSynchronizer eventSync = new EventSynchronizer(this._core, this);
	   eventSync.addEventToPost(sre);
	   eventSync.addExpectedReplyEvent(new SaveResourceRepEvt());
	   eventSync.setNrExpectedReplies(1);
	   eventSync.setTimeout(-1);
	   eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	   SaveResourceRepEvt srre = (SaveResourceRepEvt)eventSync.getReplyEvent();
	   
	   // A missing reply, a carried exception and a reply without info all end the call with an
	   // exception.
	   if (srre == null)
	   {
	       throw new NullPointerException("SaveResourceRepEvt");
	   }
	   if (srre._exception != null)
	   {
	       srre._exception.printStackTrace();
	       throw srre._exception;
	   }
	   if (srre._resourceInfo == null)
	   {
	       throw new NullPointerException("resourceInfo");
	   }
	   
	   return srre._resourceInfo;
    }
    
    /**
     * Receives table notifications and updates this module's enable votes on the owning window's
     * menus, keeping the items in step with the table's contents and selection.
     */
    public void update(Observable o, Object arg)
    {
	   if (o instanceof EntryTableObservable)
	   {
	       EntryTableObservable eto = (EntryTableObservable)o;
		  
		  // Only EntryTableObservable sources are handled; their parent is assumed to be a tracker
		  // window.
		  ResourceTrackerWnd rtWnd = (ResourceTrackerWnd)eto.getTableParent();
		  EntryTable et = eto.getEntryTable();
		  EntryTableModel etm = et.getEntryTableModel();
		  
		  // The argument is an event-name string. "Row Selected", "Data Added" and "Data Removed"
		  // are handled, and any other value changes nothing.
		  String evt = (String)arg;
		  try 
		  {
			 if (etm instanceof TrackedEntryTableModel)
			 {		        
			     // Selecting a tracked row enables the row actions; the two tools are voted by the
			     // selected entry's type, using the same tests the Tools handler applies.
			     if (evt.equals("Row Selected"))
				{
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_OPEN_RESOURCE_SPEC, true);
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, true);
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_SHOW_RESOURCE_FILE_SPEC, true);
				    
				    // Assumes a selection exists whenever "Row Selected" is sent.
				    if (rtWnd.getSelectedTrackedEntry().getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmap"))
				    {
					   rtWnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_LINKS_SPEC, true);
				    }
				    else
				    {
					   rtWnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_LINKS_SPEC, false);
				    }
				    
				    if (rtWnd.getSelectedTrackedEntry().getResourceInfo().getResourceMIMETypeRef().getMinorType().equals("x-url"))
				    {
					   rtWnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_URL_SPEC, true);
				    }
				    else
				    {
					   rtWnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_URL_SPEC, false);
				    }
				}
			     else if (evt.equals("Data Added"))
				{
				    // New data enables export and the view filters. Row actions wait for a row to
				    // be selected.
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, true);
				    rtWnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, true);
				    rtWnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, true);
				    rtWnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, true);
				}
			     else if (evt.equals("Data Removed"))
				{
				    // Removing data turns off every tracked-table item, including both tools,
				    // until data and a selection return.
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, false);
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_OPEN_RESOURCE_SPEC, false);
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, false);				        
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_SHOW_RESOURCE_FILE_SPEC, false);
				    rtWnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, false);
				    rtWnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, false);
				    rtWnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, false);
				    rtWnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_LINKS_SPEC, false);
				    rtWnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_URL_SPEC, false);
				}
			 }
//			 end if (etm instanceof TrackedEntryTableModel)
			 else if (etm instanceof ResourceLinkEntryTableModel)
			 {
			     // The resource-link table only drives the two link items; "Data Added" from it
			     // changes nothing.
			     if (evt.equals("Row Selected"))
				{
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_OPEN_RESOURCE_LINK_SPEC, true);
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, true);
				}
			     else if (evt.equals("Data Removed"))
				{
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_OPEN_RESOURCE_LINK_SPEC, false);
				    rtWnd.setMenuItemEnableVote(this, FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, false);
				}
			 }
//			 end else if (etm instanceof ResourceLinkEntryTableModel)
		  } 
		  catch (InvalidModuleXcp invalidModuleXcp)
		  {
		      invalidModuleXcp.printStackTrace();
		  }
		  catch (InvalidMenuItemXcp invalidMenuItemXcp)
		  {
		      invalidMenuItemXcp.printStackTrace();
		  }
	   }
    }
    
}

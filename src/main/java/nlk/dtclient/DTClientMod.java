/*
 * Implements a Core module that adds discussion threads (DTs) to concept maps and to the folder
 * browser. The Core drives it in lifecycle order: initialize stores the Core; addMenus and
 * addEvtHandlers declare menus, enable votes and handler methods; initCompleted builds the shared
 * DTProxy, settings and read-messages index, then registers the module as the DT resource viewer
 * and as part reader and writer. readData turns a stored DiscussionThreadInfo part into transient
 * resource groups on concepts and linking phrases, and getData collects DT links back into that
 * part. Creating, opening, checking and removing DTs go through DTProxy, and requests to other
 * modules go through EventSynchronizer, which waits with no timeout.
 */
package nlk.dtclient;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ProgressReporter;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Entity;
import nlk.base.ExtDate;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.Resource;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.cmap.CMapEditPreferencesPanel;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.dtclient.gui.panels.DTInfoPanel;
import nlk.dtclient.gui.panels.DTPreferencesPanel;
import nlk.dtclient.gui.windows.ComposeMessageWnd;
import nlk.dtclient.gui.windows.DTCreationDialog;
import nlk.dtclient.gui.windows.DTWnd;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.client.DTProxy;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.Filter;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.dtservice.utils.Utils;
import nlk.event.cmap.CMapAddResourceLinkEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapRegisterTransResLnkMTEvt;
import nlk.event.dt.AddNewDTRepEvt;
import nlk.event.dt.AddNewDTReqEvt;
import nlk.event.dt.NewMsgsInDTRepEvt;
import nlk.event.dt.NewMsgsInDTReqEvt;
import nlk.event.dt.OpenDTBypassPermissionsEvt;
import nlk.event.dt.OpenMsgInDTWndEvt;
import nlk.event.dt.RemoveDTBypassPermissionsEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.resourceManager.GetFolderPathToResourceEvt;
import nlk.event.resourceManager.GetFolderPathToResourceRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceViewerFactory.RegisterResourceViewerEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.dt.DTXcp;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resourceViewers.ResourceViewer;
import nlk.resourceViewers.ResourceWnd;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;
import nlk.util.IconMapper;
import nlk.util.ServerList;
import nlk.util.UserInfo;

/**
 * @see nlk.dtservice.client.DTProxy
 */
public class DTClientMod implements core.base.Module, ResourceViewer, PartWriter, PartReader
{
	/**
	 * Static, so every module instance shares one bundle. The constructor creates it only while it
	 * is still null.
	 */
	private static I18N _I18N = null;
	private static final String BUNDLE_PATH = "nlk.dtclient.encodings.DTClientMod";
	/**
	 * Tag passed to every Utils.debug call in this class.
	 */
	private static final String CLASS_NAME = "DTClientMod"; 
	private static final String DESCRIPTION = "This module is responsible forimplementing the Discussion Thread Client"; 
	private static final String MODULE_NAME = "Discussion Threads Client Module"; 
	/**
	 * Initial capacity for the Vectors built here. Vectors grow past it as elements are added.
	 */
	private static final int DEFAULT_SIZE = 1;
	/**
	 * MIME type stamped on the PartWriterData that getData returns. Viewer registration and link
	 * filtering use Utils.DT_MIMETYPE instead.
	 */
	private static final String DT_MIME_TYPE = "x-cmap/x-discussionthread";
	/**
	 * Container MIME types for which initCompleted registers this module as both part writer and
	 * part reader.
	 */
	private static final String ORGANIZER_MIME_TYPE = "x-org/x-storable";
	private static final String CMAP_MIME_TYPE = "x-cmap/x-storable";
	private static final String AUTHOR_ADDRESS = "module.author@mail.example";
	/**
	 * Key of a transient Boolean on the ConceptMap. readData sets it to TRUE before reading and to
	 * FALSE if the read fails. getData reads it back to choose between writing the links, a delete
	 * marker or null.
	 */
	private static final String DT_PART_READ = "DT_PART_READ";	
	
	private static final String DT_PARTREADER_NAME = "DTPartReader";
	private static final String DT_PARTWRITER_NAME = "DTPartWriter";

	/**
	 * Read-messages lists keyed by DT id, stored under the working directory. A message whose id
	 * is missing from its DT's list counts as new. Created in initCompleted.
	 */
	private ReadMessagesListIndex _listIndex;
	/**
	 * Set in initCompleted and refreshed on every entity selection. getUserIdPassword and the
	 * creation handlers read user data from it.
	 */
	private CMapSettings _cmapSettings;
	
	/**
	 * Last enable vote for New DT in the folder browser. It starts true, matching the initial vote
	 * registered in addEvtHandlers. The view-node handlers update it, and hndlFBPopupMenu
	 * reapplies it to the popup each time the popup opens.
	 */
	private boolean _lastEnable= true;

	/**
	* Constructor.
	*/
   	public DTClientMod()
   	{
		// Lazy creation, so only the first constructed instance loads the bundle.
		if (_I18N == null)
			_I18N = new I18N(BUNDLE_PATH);
	   
        // Clears the static Utils.DEBUG flag on every construction, overriding any value set
        // earlier.
        Utils.DEBUG = false;
    }

   	/**
   	* Initialize method: an Module's inherited method that is called whenthis Module is first instantiated by the Core.
   	* <P>
   	* @param core the Core application that will host this Module.
   	* @exception Exception whenever anything goes wrong.
   	*/
	public void initialize(Core core) throws Exception
	{
		// Must run before any other method, since every registration and handler calls through
		// _core.
		_core = core; 
	}			
		
	/**
	 * DiscussionThread initialization method.
	 * Called by the Core.
	 *<p>
	 *This DT-Module does not register any DataStructures.
	 */
	public void registerDSTypes()
		throws Exception
	{
	}

	/**
	 * DiscussionThread initialization method.
	 * Called by the Core.
	 *<p>
	 *This DT-Module does not register any new Popups.
	 */
	public void registerPopupTypes()
		throws Exception
	{
	}

	/** 
	 * Registers menus with Core.
	 * Called by the Core.
	 */
	public void addMenus()
		throws Exception
	{
		// The value -99999 serves as the "no key code" marker. It is passed to the menu params
		// whenever the bundle has no keystroke string.
		String ksStr = null;
		int kc = -99999;
		MenuParams mp = null;
		MenuItemParams mip = null;
		
		//Collaboration Menu for the CMapWnd
	
		ksStr = _I18N.getString("collaborationKeyStroke");
		// kc is reset before each lookup, so a missing keystroke never inherits the previous
		// item's key code.
		kc = -99999;
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);

		mp = new MenuParams(_I18N.getString("collaboration"), 3000, kc);
		// Creates the Collaboration menu on CMapWnd. The item registered below at the path
		// Collaboration/AddDT is nested under this menu id.
		_core.addWndMenu(this, "CMapWnd", "Collaboration", mp);	
	
		//Add Menu Item to Collaboration Menu
		kc = -99999;
		ksStr = _I18N.getString("addDTPopUpKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
			
		// The concept popup and the linking-phrase popup each get their own MenuItemParams, with
		// the same label and key code.
		mip = new MenuItemParams(_I18N.getString("newDT"), 6400, kc);
		_core.addPopupMenuItem(this, "CMapWndConceptPopup", "AddDT", mip);
	
		mip = new MenuItemParams(_I18N.getString("newDT"), 6400, kc);
		_core.addPopupMenuItem(this, "CMapWndLinkingPhrasePopup", "AddDT", mip);
	
		kc = -99999;
		ksStr = _I18N.getString("addDTKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
			
		mip = new MenuItemParams(_I18N.getString("newDT"), 100, kc);
		// Window-menu form of Add DT. Its enable vote drives the two popup items through
		// hndlCmapPopupOpeningEvt.
		_core.addWndMenuItem(this, "CMapWnd", "Collaboration/AddDT", mip);
	
		//File Menu for the FolderBrowserWnd
		kc = -99999;
		ksStr = _I18N.getString("newDTKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
		// File/NewDT and the popup item New/NewDT share the key code from newDTKeyStroke. Only the
		// labels differ: newDT versus DT.
		mip = new MenuItemParams(_I18N.getString("newDT"), 1000, kc);
		_core.addWndMenuItem(this, "FolderBrowserWnd", "File/NewDT", mip);

		mip = new MenuItemParams(_I18N.getString("DT"), 1000, kc);
		_core.addPopupMenuItem(this, "FolderBrowserWndPopup", "New/NewDT", mip);
				  
		//File Menu for the DTWnd
		kc = -99999;
		ksStr = _I18N.getString("propertiesKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
		mip = new MenuItemParams(_I18N.getString("properties"), 10000, kc);
		// Properties, New, Reply and Update in DTWnd are only forwarded to the window by the
		// synchronized handlers below.
		_core.addWndMenuItem(this, "DTWnd", "File/Properties", mip);
	
		//Thread Menu for the DTWnd
		kc = -99999;
		ksStr = _I18N.getString("threadKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
		// Creates the Thread menu that holds the New, Reply and Update items registered next.
		mp = new MenuParams(_I18N.getString("thread"), 1000, kc);
		_core.addWndMenu(this, "DTWnd", "Thread", mp);

		kc = -99999;
		ksStr = _I18N.getString("newMessageKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
		mip = new MenuItemParams(_I18N.getString("newMessage"), 100, kc);
		_core.addWndMenuItem(this, "DTWnd", "Thread/New", mip);
	
		kc = -99999;
		ksStr = _I18N.getString("replyMessageKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
		mip = new MenuItemParams(_I18N.getString("replyMessage"), 200, kc);
		_core.addWndMenuItem(this, "DTWnd", "Thread/Reply", mip);
	
		kc = -99999;
		ksStr = _I18N.getString("checkNewKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
		mip = new MenuItemParams(_I18N.getString("checkNew"), 300, kc);
		_core.addWndMenuItem(this, "DTWnd", "Thread/Update", mip);
			
		//Tools Menu for the ComposeMessageWnd
		kc = -99999;
		ksStr = _I18N.getString("toolsKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
		mp = new MenuParams(_I18N.getString("tools"), 1000, kc);
		// Creates the Tools menu in ComposeMessageWnd so that Tools/Spelling has a parent.
		_core.addWndMenu(this, "ComposeMessageWnd", "Tools", mp);

		kc = -99999;
		ksStr = _I18N.getString("spellCheckKeyStroke");
		if(ksStr != null)
			kc = SysUtils.getKeyCode(ksStr);
		mip = new MenuItemParams(_I18N.getString("spellCheck"), 100, kc);
		_core.addWndMenuItem(this, "ComposeMessageWnd", "Tools/Spelling", mip);
	}

	
	/**
	* Registers event handlers.
	* Called by the Core.
	*/
	public void addEvtHandlers()
                throws Exception
    {
		// Every handler is registered with EXEC_SYNC | EXEC_NON_SWING_THREAD. Handlers therefore
		// run off the Swing thread, where they can wait on EventSynchronizer replies and show
		// modal dialogs.
		_core.registerForPopupMenuItemEvt(this, "CMapWndConceptPopup", "AddDT", new MenuItemChosenEvt(), this, "hndlAddDT", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);          
		_core.registerForWndMenuItemEvt(this, "CMapWnd", "Collaboration/AddDT", new MenuItemChosenEvt(), this, "hndlAddDT", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);          
		_core.registerForModuleEvt(this, new CMapEntitySelectionEvt(), this, "hndlCMapEntitySelectionEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		// The Add DT items start disabled. Only hndlCMapEntitySelectionEvt votes them on, when
		// exactly one node of a map stored on another server is selected.
		_core.registerForPopupMenuItemEnableVoting(this, "CMapWndConceptPopup", "AddDT", false);		
		_core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Collaboration/AddDT", false);
		// Reply starts with a false vote, and no method in this class changes it.
		_core.registerForWndMenuItemEnableVoting(this, "DTWnd", "Thread/Reply", false);
		
		_core.registerForWndMenuItemEvt(this, "DTWnd", "File/Properties", new MenuItemChosenEvt(), this, "hndlProperties", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForWndMenuItemEvt(this, "DTWnd", "Thread/New", new MenuItemChosenEvt(), this, "hndlNew", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);		
		_core.registerForWndMenuItemEvt(this, "DTWnd", "Thread/Reply", new MenuItemChosenEvt(), this, "hndlReply", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);		
		_core.registerForWndMenuItemEvt(this, "DTWnd", "Thread/Update", new MenuItemChosenEvt(), this, "hndlUpdate", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);		

  		// Other modules can ask for a DT with AddNewDTReqEvt. hndlAddDT reaches the same method by
  		// a direct call, without posting.
  		_core.registerForModuleEvt(this, new AddNewDTReqEvt(), this, "hndlAddNewDT", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
         
		_core.registerForPopupMenuItemEvt(this, "CMapWndLinkingPhrasePopup", "AddDT", new MenuItemChosenEvt(), this, "hndlAddDT", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForPopupMenuItemEnableVoting(this,"CMapWndLinkingPhrasePopup", "AddDT", false);          

		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "File/NewDT", new MenuItemChosenEvt(), this, "hndlNewDT", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);          
		_core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", "New/NewDT", new MenuItemChosenEvt(), this, "hndlNewDT", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);          

		// Both New DT items in the folder browser start enabled, matching _lastEnable's initial
		// true.
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", "File/NewDT", true);
		_core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup", "New/NewDT", true);          

		_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this, "hndlViewNodeSelected", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);	
		_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this, "hndlViewNodeDeselected", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);	
		// Each time the folder-browser popup opens, its New DT item is re-voted from _lastEnable.
		_core.registerForPopupEvt(this, "FolderBrowserWndPopup", new PopupOpeningEvt(), this, "hndlFBPopupMenu", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		// Both cmap popups copy the window's Collaboration/AddDT vote when they open.
		_core.registerForPopupEvt(this, "CMapWndConceptPopup", new PopupOpeningEvt(), this, "hndlCmapPopupOpeningEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForPopupEvt(this, "CMapWndLinkingPhrasePopup", new PopupOpeningEvt(), this, "hndlCmapPopupOpeningEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this, new OpenMsgInDTWndEvt(), this, "hndlOpenMsgInDTWnd", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);	
		_core.registerForModuleEvt(this, new OpenDTBypassPermissionsEvt(), this, "hndlOpenDTBypassPermissions", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);	
		_core.registerForModuleEvt(this, new RemoveDTBypassPermissionsEvt(), this, "hndlRemoveDTBypassPermissions", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	
		_core.registerForWndMenuItemEvt(this, "ComposeMessageWnd", "Tools/Spelling", new MenuItemChosenEvt(), this, "hndlSpellCheck", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);		
	
		// Answers new-message queries with a NewMsgsInDTRepEvt reply.
		_core.registerForModuleEvt(this, new NewMsgsInDTReqEvt(), this, "hndlNewMsgsInDT", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);		
	}
	

	/** 
	 * Adds data structures instances like gifs used by this module. 
	 * Called by the Core.
	 */
	public void addDSInstances()
		throws Exception
	{
	}

	/** 
	 * Called by the Core. 
	 */
	public void getFromCore()
		throws Exception
	{
	}

	/**
	* Called by the Core after addEvtHandlers while this module is being loaded.
	*/
	public void initCompleted()
	{
        // The proxy is bound to the local server id read at this moment. If that lookup failed,
        // getLocalServerId returns null and the proxy receives null.
        this._dtProxy = new DTProxy(getLocalServerId());
        
        // Assumes the Core's application settings are a CMapSettings. Any other type throws
        // ClassCastException here.
        this._cmapSettings = (CMapSettings)_core.getAppSettings();

		// Registers this module as viewer for Utils.DT_MIMETYPE, so DT resources are opened
		// through the getWindowWithDisplayedResource methods.
		RegisterResourceViewerEvt rrve = new RegisterResourceViewerEvt(this);
		
		DTPreferencesPanel preferencesPanel = new DTPreferencesPanel(this, _cmapSettings);
		
		// Layout for the preferences tab: anchored top-left in row 0, with 13 pixels above and 5
		// below.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.insets = new Insets(13,0,5,0);
		
		AddProfilePanelEvt addProfilePanelEvt = new AddProfilePanelEvt(this,preferencesPanel, _I18N.getString("preferencesTitleTab"),gbc);
			
		rrve.mt = Utils.DT_MIMETYPE;
		rrve.resViewer = this;

        // The index must exist before any handler or readData asks it for a read-messages list.
        _listIndex = new ReadMessagesListIndex(new File(_cmapSettings.getWorkingDirectory()));
		
        // Both events share one try, so an exception from the viewer registration also skips
        // adding the profile panel.
        try
		{
			_core.postModuleEvt(rrve);
			_core.postModuleEvt(addProfilePanelEvt);
        }
 	
		catch (Exception xcp) 
		{ 
			System.out.println("Exception while trying to register the DT Viewer with the ResourceViewerFactory.");
			xcp.printStackTrace();
		}
		
        // Each registration below has its own try, so one failure is logged without stopping the
        // rest.
        PartWriterRegistrationEvt pwre = new PartWriterRegistrationEvt(this, CMAP_MIME_TYPE, DT_PARTWRITER_NAME, this, 0);
		
		try 
		{ 
			_core.postModuleEvt(pwre); 
		}
		catch (Exception xcp)
		{
			System.out.println("Exception while trying to register the DT Module as a PartWriter");
			xcp.printStackTrace();
		}
		
		// Same writer registration, this time for organizer resources.
		pwre = new PartWriterRegistrationEvt(this, ORGANIZER_MIME_TYPE, DT_PARTWRITER_NAME, this, 0);
		
		try 
		{ 
			_core.postModuleEvt(pwre); 
		}
		catch (Exception xcp)
		{
			System.out.println("Exception while trying to register the DT Module as a PartWriter");
			xcp.printStackTrace();
		}

		// Part name shared by both reader registrations, the lookup key in readData and the part
		// written by getData. All of them must stay identical.
		String partName = "DiscussionThreadInfo";
		Vector partNamesVector = new Vector(DEFAULT_SIZE);
		partNamesVector.add(partName);
		
		PartReaderRegistrationEvt prre = new PartReaderRegistrationEvt(this, CMAP_MIME_TYPE, DT_PARTREADER_NAME, this, partNamesVector, 0);
				
		try 
		{
			_core.postModuleEvt(prre); 
		}
		catch (Exception xcp) 
		{
			System.out.println("Exception while trying to register the DT Module as a PartReader");
			xcp.printStackTrace();
		}

		partName = "DiscussionThreadInfo";
		// A fresh single-element Vector, so the two reader registrations do not share one list
		// object.
		partNamesVector = new Vector(DEFAULT_SIZE);
		partNamesVector.add(partName);
		
		prre = new PartReaderRegistrationEvt(this, ORGANIZER_MIME_TYPE, DT_PARTREADER_NAME, this, partNamesVector, 0);
				
		try 
		{
			_core.postModuleEvt(prre); 
		}
		catch (Exception xcp) 
		{
			System.out.println("Exception while trying to register the DT Module as a PartReader");
			xcp.printStackTrace();
		}
		
		try
		{
			// Posts a CMapRegisterTransResLnkMTEvt carrying the DT MIME type. As with the other
			// registrations, a failure is only logged.
			CMapRegisterTransResLnkMTEvt evt = new CMapRegisterTransResLnkMTEvt(this);
			evt._mt = Utils.DT_MIMETYPE;
			_core.postModuleEvt(evt);	
		}
		catch (Exception xcp)
		{    
			System.out.println("Exception while trying to register the CMapRegisterTransResLnkMTEvt for the DT MIMEType");
			xcp.printStackTrace();
		}        
	}

	/**
	* Used by Core.
	*/
	public String getName()
	{			
		return MODULE_NAME;
	}

	/**
	* Used by Core.
	*/
	public String getVersion()
	{ 
		// The keyword-expanded revision string is assumed to be "$Revision: X $"; substring(11,
		// length-2) drops the 11-character prefix and the trailing " $". Example: "$Revision: 1.42
		// $" yields "1.42". An unexpanded "$Revision$" is only 10 characters long, so it is
		// returned as it is.
		String version = "$Revision$";
		if (version.length() >= 13)
			version = version.substring(11,version.length()-2);
		return version;
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	/**
	* Used by Core.
	*/
	public boolean okToTerminate()
	{
		// Termination is never vetoed, whatever windows or dialogs this module has open.
		return true;
	}

	/** 
	 * Called by the Core.	 
	 */
	public void preliminaryCleanup()
		throws Exception
	{
	}

	/** 
	 * Called by the Core as the last step. 
	 */
	public void finalCleanup()
	{
	}
   
	/**
	* Used by Core.
	*/
	public String getAuthorAddress()
	{
		return AUTHOR_ADDRESS;
	}

	/**
	* PartReader Method:  Executes the task of reading a ConceptMap resource section and creating a DTLinksPart object from such data.
	* @param Object sourceData the ConceptMap object to update.
    * @param Hashtable resourceReaders the Hashtable containing the PartName to PartReader mappings.
	*/
	public void readData(Object sourceData, Hashtable resourceReaders)
	{					
		String funcname = " DTClientMod::readData: ";
		System.out.println(funcname);

		// Any data that is not a ConceptMap is logged and ignored, and the DT_PART_READ flag is
		// left untouched.
		if (!(sourceData instanceof ConceptMap))
		{
			System.out.println(funcname + "Expected sourceData to be a nlk.base.ConceptMap, not " + sourceData.getClass().getName());
			return;
		}
		
		ConceptMap cmap = (ConceptMap)sourceData;
		
		// Fetches the reader registered under the part name. If it is null, the method returns
		// before setting DT_PART_READ, so getData later sees a null flag.
		ResourceReader rr = (ResourceReader)resourceReaders.get("DiscussionThreadInfo");

		if(rr == null)
				return;//problem bad PartReader mapping

        ((ConceptMap)sourceData).putTrans(DT_PART_READ, true);
		
		DTLinksPart dtLinksPart = null;
		try
		{
			// The part is expected to deserialize as a DTLinksPart. Any Throwable, including a
			// ClassCastException, goes to the catch below.
			dtLinksPart = (DTLinksPart)rr.readResource();
		}	

        catch (Throwable t)
        {          
            ((ConceptMap)sourceData).putTrans(DT_PART_READ, false);
        	System.out.println(funcname + "The following Throwable occurred while trying to read the DT Links for Cmap: " + cmap.getResourceInfoRef().getFilename() + " located on server " + cmap.getResourceInfoRef().getCachedServerId());
            t.printStackTrace();
            return;
        }		

		try 
		{
			// If the map has no selected graphical representation, gcmap is null and the loop body
			// never runs.
			GraphicalConceptMap gcmap = (GraphicalConceptMap)cmap.getSelectedGraphicalRepRef();
			// Keys are ids of the entities that carried DT links when the part was saved.
			Enumeration en = dtLinksPart.getDTKeys();
			GraphicalResourceGroup grg;
			GraphicalResourceGroup newGrg;
			ResourceGroup dtRG;
			ResourceGroup newMessageRG;
			while(en.hasMoreElements() && gcmap != null)	
			{
				// Reset for each key, so each node gets at most one ordinary DT group and one
				// new-messages group, and all of that node's links go into those two.
				grg = null;		
				newGrg = null;
				dtRG = null;				
				newMessageRG = null;							
					
				ObjectId id;
				Object o = en.nextElement();	
						
				// Keys may come back as String or ObjectId. Any other type aborts the rest of the
				// read, but nodes already processed keep their groups.
				if(o instanceof String)
				{
					String sid = (String)o;
					id = new ObjectId(sid);		
				}	
				else if(o instanceof ObjectId)
				{
					id = (ObjectId)o;
				}
 				else
				{
					System.out.println("\tDT: o is not a String or ObjectId. It is of class " + o.getClass().getName());
					return;
				}	
				//read in rl and display in concept group
				Vector linkVec = dtLinksPart.getDTRefs(id.toString());
				Enumeration enVec = linkVec.elements();
				while(enVec.hasMoreElements())
				{
					ResourceLink rl = (ResourceLink)enVec.nextElement();
				
					boolean newMessages = false;
					try
					{
						// Queries the DT service for each link. An exception is treated as "no new
						// messages", so the link goes into the ordinary group.
						newMessages = checkForNewMessages(rl);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						newMessages = false;
					}						

					Entity ent = cmap.getEntityRef(id);
					if(ent instanceof Concept)
					{
						Concept c = (Concept)ent;
						GraphicalConcept gc = (GraphicalConcept)c.getGraphicalRepRef(gcmap.getId());
						if(newMessages)
						{
							// Groups are created lazily, on the first link that needs them.
							// Example: for links L1 (new), L2 (not new) and L3 (new), newGrg is
							// built at L1, grg at L2, and L3 reuses newGrg.
							if(newGrg == null)
							{
								newGrg = createGRGroup(gc, gcmap, newMessages);
								newMessageRG = newGrg.getResourceGroupRef();
								c.addTransientResourceGroupRef(newMessageRG);
							}
						}
						else
						{									
							if(grg == null)
							{						
								// Same lazy creation for the group of links with nothing unread.
								grg = createGRGroup(gc, gcmap, newMessages);
								dtRG = grg.getResourceGroupRef();
								c.addTransientResourceGroupRef(dtRG);
							}						
						}
					}
					else if(ent instanceof LinkingPhrase)
					{										
						LinkingPhrase lp = (LinkingPhrase)ent;
						// Linking phrases follow the same two-group scheme as concepts, through
						// their graphical representation in gcmap.
						GraphicalLinkingPhrase glp = (GraphicalLinkingPhrase)lp.getGraphicalRepRef(gcmap.getId());
						if(newMessages)
						{
							if(newGrg == null)
							{
								newGrg = createGRGroup(glp, gcmap, newMessages);
								newMessageRG = newGrg.getResourceGroupRef();
								lp.addTransientResourceGroupRef(newMessageRG);
							}
						}
						else
						{							
							if(grg == null)
							{						
								grg = createGRGroup(glp, gcmap, newMessages);
								dtRG = grg.getResourceGroupRef();
								lp.addTransientResourceGroupRef(dtRG);
							}		
						}
					}			
				
					System.out.println(funcname + "Adding DT Link to node");
					boolean found = false;
					GraphicalResourceLink grl = null;	
									
					// Looks for an existing graphical link under the map id first, then under the
					// graphical map id. ItemNotFoundXcp just means none was found there. When both
					// exist, the second lookup's result is kept.
					try
					{
						if((grl = (GraphicalResourceLink)rl.getGraphicalRepRef(cmap.getId())) != null)
							found = true;
					}
					catch(ItemNotFoundXcp xcp)		
					{ 
					}
									
					try
					{
						if((grl = (GraphicalResourceLink)rl.getGraphicalRepRef(gcmap.getId())) != null)
							found = true;
					}
					catch(ItemNotFoundXcp xcp)
					{
					} 
					
					// With no existing representation, a new DT-typed GraphicalResourceLink is
					// created and registered under gcmap.
					if(!found)
					{
						grl = new GraphicalResourceLink(rl, Utils.DT_MIMETYPE);
						rl.addGraphicalRepRef(gcmap, grl);
					}
					
					
					// The model link and its graphical form are both attached to the group that
					// matches the link's new-message state.
					if(newMessages)
					{
						newMessageRG.addTransientResourceLinkRef(rl);
						grl.setGraphicalResourceGroupRef(newGrg);
					}
					else
					{
						dtRG.addTransientResourceLinkRef(rl);
						grl.setGraphicalResourceGroupRef(grg);
					}
				}
			}
		}
		catch (ItemNotFoundXcp itemNotFoundXcp)
		{
			itemNotFoundXcp.printStackTrace();
		}
		catch (DuplicateElementXcp e)
		{
			e.printStackTrace();
		}
	}

	/**
	* PartWriter Method: Executes the task of disassembling a ConceptMap object into its resource section components.
	* @param Object Source_Data the ConceptMap object to disassemble.
	* @param Hashtable Extra_Info null
	* @return Vector returns the vector of PartWriterData objects made up of String PartName pairs and Object PartData pairs.
	*/
	public Vector getData(Object sourceData, Hashtable extraInfo)
	{	
		String funcname = " DTClientMod::getData: ";
		System.out.println(funcname);

		// Non-map sources produce an empty Vector that contains no PartWriterData at all.
		if (!(sourceData instanceof ConceptMap))
		{
			System.out.println(funcname + "Saving Empty Part.\r\n");
			return new Vector(DEFAULT_SIZE);//empty part
		}
		
		// The flag has three states: null (no part was read), TRUE (read succeeded) or FALSE (read
		// failed).
		Boolean bRead = (Boolean)((ConceptMap)sourceData).getTrans(DT_PART_READ);
		
		DTLinksPart dtLinksPart = new DTLinksPart();
		
		Vector vPartWriterData = new Vector(DEFAULT_SIZE);

		ConceptMap map = (ConceptMap)sourceData;
        // Concepts and linking phrases are scanned the same way. Each node starts with an empty
        // Vector that addToResVec fills with its DT links.
        Enumeration cEnum = map.getConceptRefs();
		while (cEnum.hasMoreElements())
		{
			Vector resLinkVec = new Vector(DEFAULT_SIZE);			
			Node node = (Node)cEnum.nextElement();	
			addToResVec(node, resLinkVec, dtLinksPart);		
        }
            
        Enumeration lEnum = map.getLinkingPhraseRefs(); 
		while (lEnum.hasMoreElements())
		{
			Vector resLinkVec = new Vector(DEFAULT_SIZE);			
			Node node = (Node)lEnum.nextElement();	
			addToResVec(node, resLinkVec, dtLinksPart);								        
        }
		PartWriterData pwd = null;

		// Decision table. Null flag with no DTs writes null data. TRUE with no DTs writes a
		// DeleteResourcePart. Null or TRUE with DTs writes the collected links. FALSE always
		// writes null. Example: a map whose part was read and whose last DT link was then removed
		// gets the delete marker.
		if(bRead == null || bRead)
		{
			if(dtLinksPart.getNumDTs() < 1)
			{
				if(bRead == null)
				{
					pwd = new PartWriterData("DiscussionThreadInfo", DT_MIME_TYPE, null);
				}		
				else
				{			
					pwd = new PartWriterData("DiscussionThreadInfo", DT_MIME_TYPE, new DeleteResourcePart());
				}
			}
			else
				pwd = new PartWriterData("DiscussionThreadInfo", DT_MIME_TYPE, dtLinksPart);
		}
		else if(!bRead)
		{
			pwd = new PartWriterData("DiscussionThreadInfo", DT_MIME_TYPE, null);
		}

		// The result always holds exactly one PartWriterData, at index 0.
		vPartWriterData.add(0, pwd);	
		
		System.out.println(funcname + "DT part written");
		return vPartWriterData;
	}

	/**
	* Unneeded ResourceViewer method.
	*/
	public JComponent getComponentWithDisplayedResource(URL url,
														MIMEType mt, 
														ProgressReporter progressListener,
														String viewHint,
														Hashtable viewObjects)
	{
		// The component-based viewer entry points all return null. DTs are shown only through the
		// window-based methods below.
		return null;
	}

	/**
	* Unneeded ResourceViewer method.
	*/
	public JComponent getComponentWithDisplayedResource(URL url,
														ResourceInfo resInfo,
														ProgressReporter progressReporter,
														String viewHint,
														Hashtable viewObjects)
	{
		return null;
	}

	/**
	* Unneeded ResourceViewer method.
	*/
	public JComponent getComponentWithDisplayedResource(Resource resource,
														MIMEType mt,
														ProgressReporter progressReporter,
														String viewHint,
														Hashtable viewObjects)
	{
		return null;
	}

	/**
	* Unneeded ResourceViewer method.
	*/
	public JComponent getComponentWithDisplayedResource(Resource resource,
														ResourceInfo resInfo,
														ProgressReporter progressReporter,
														String viewHint,
														Hashtable viewObjects)
	{
		return null;
	}

	/**
	* Unneeded ResourceViewer method.
	*/
	public JComponent getComponentWithDisplayedResource(ResourceReader resReader,
														ProgressReporter progressReporter,
														String viewHint,
														Hashtable viewObjects)
	{
		return null;
	}

	/**
	* ResourceViewer method that creates the DTWnd and causes the containedDT to be displayed.
	* @param url unused.
    * @param resInfo the ResourceInfo describing the DT resource.
	* @return a reference to the created DTWnd.
	*/
	public ResourceWnd getWindowWithDisplayedResource(URL url,
													  ResourceInfo resInfo,
													  ProgressReporter progressReporter,
													  String viewHint,
													  Hashtable viewObjects)
	{
		// The URL, view hint and view objects are ignored. Only the ResourceInfo and the progress
		// reporter reach openDTInWnd.
		return openDTInWnd(resInfo, progressReporter);
	}

	/**
	* ResourceViewer method that creates the DTWnd and causes the containedDT to be displayed.
	* @param resource unused.
     * @param resInfo the ResourceInfo describing the DT resource.
	* @return a reference to the created DTWnd.
	*/
	public ResourceWnd getWindowWithDisplayedResource(Resource resource,
													  ResourceInfo resInfo,
													  ProgressReporter progressReporter,
													  String viewHint,
													  Hashtable viewObjects)
	{
		return openDTInWnd(resInfo, progressReporter);
 	}

	/**
	* ResourceViewer method that creates the DTWnd and causes the containedDT to be displayed.
	* @param resReader the ResourceReader for reading the DTInfoPart.
	* @return a reference to the created DTWnd.
	*/
	public ResourceWnd getWindowWithDisplayedResource(ResourceReader resReader,
										  				ProgressReporter progressReporter,
										  				String viewHint,
										  				Hashtable viewObjects)
	{
		// Being on the event dispatch thread only produces a warning. Opening still goes ahead on
		// whatever thread called.
		if(SwingUtilities.isEventDispatchThread())
		{
			System.out.println("DT-C:[WARNING!!!] IT IS EVENT DISPATCHING THREAD");
		}

		// The reader is used only for its ResourceInfo. The DT itself is loaded through DTProxy.
		return openDTInWnd(resReader.getResourceInfo(), progressReporter);
	}

	 /**
     * Returns the ObjectId of the current local server.
     *<P>
     * @return the ObjectId of the local server.
     */
    public ObjectId getLocalServerId() 
	{
		// Returns null when the server list throws. Callers comparing against it with equals then
		// get false.
		ObjectId serverId = null;
		try
		{
			//gets the local server id.
			serverId = ServerList.getServerList().getLocalServerId();
		}
		catch (Exception xcp)
		{
			xcp.printStackTrace();
		}
		return serverId;
    }

	/**
	 * Menu item listener that processes the Collaboration-> Add New AddDT command that is sent by the AddDT menu item of CMapWnd.
	 * <p>
	 * Posts an AddNewDTReqEvt.
	 * <p>
	 * @param evt the event sent by the AddDT menu item of CMapWnd.
	 */
	public void hndlAddDT(MenuItemChosenEvt evt)
		throws Exception
	{
        CMapWnd cmapWnd;
        CMapComponent cmc;
		
        // The command arrives either from the CMapWnd menu, which uses the focused component, or
        // from a concept or linking-phrase popup, which uses the popup's component. Any other
        // container is ignored.
        if(evt.menuContainer instanceof CMapWnd)
        {
            cmapWnd = (CMapWnd)evt.menuContainer;
            cmc = cmapWnd.getCMapComponentInFocus();
        }
		else if(evt.menuContainer instanceof CorePopup)
		{
			CorePopup popup = (CorePopup) evt.menuContainer;
			cmapWnd = (CMapWnd)popup.getComponentsWindow();
			Component comp = popup.getPopupComponent();
			// A popup whose component is not a CMapComponent has no map to attach to, so the
			// command is dropped.
			if( !(comp instanceof CMapComponent) )
				return;
			cmc = (CMapComponent)comp;
		}
		else
		{
			return;
		}
	    
		ResourceInfo ri = cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
		// SAVED_ONCE is a transient Integer on the map's ResourceInfo. Only the value 0 blocks,
		// with an error dialog; a null or nonzero value proceeds. hndlCMapEntitySelectionEvt
		// applies the same test when voting.
		Integer iSavedOnce= (Integer)ri.getTrans("SAVED_ONCE");
	
		if(iSavedOnce != null && iSavedOnce.intValue() == 0)
			CoreOptionPane.showMessage(cmapWnd, _I18N.getString("addDTUnsavedCmap_Title"), _I18N.getString("addDTUnsavedCmap"), JOptionPane.ERROR_MESSAGE);	
		else
		{
			// The request has a null node, so hndlAddNewDT takes the node from the component's
			// selection. It is called directly rather than posted.
			AddNewDTReqEvt addDTEvt = new AddNewDTReqEvt(this, cmapWnd, cmc, null);
			hndlAddNewDT(addDTEvt);
		}                
	 }            
			
	/**
	 * AddNewDTReqEvt Evt listener that opens the DTCreationDialog where the user specifies the properties of the DiscussionThread that will be created;
	 * sends out a CMapAddResourceLinkEvt when the graphicalEntity which the DiscussionThread will be linkedto is known
	 * (if options are ok, creates the DiscussionThread and sends out a CMapAddResourceLinkEvt to the CMapWnd in focus).
	 * @param AddNewDTReqEvt the evt that holds various DT properties.
	 */			
	 public void hndlAddNewDT(AddNewDTReqEvt evt)
	 	throws Exception
	{
		String funcname = "hndlAddNewDT";
		DTProperties properties = evt._dtProperties;
		DTUserAuthenticator creatorInfo = evt._userInfo;
		ObjectId serverId = evt._serverId;
		ObjectId projectId = evt._projectId;
		CMapComponent cmc = evt._cmapComponent;
		GraphicalNode gn = evt._gNode;
		String dtName = evt._dtName;
		boolean bypassPermissions = evt._bypassPermissions;

		CoreProgressDialog cpd = null;

		// Given a component but no node, exactly one selected entity that is a GraphicalNode is
		// required. Example: with two entities selected, hasMoreElements is still true after the
		// first, so the method returns without a reply.
		if(cmc != null && gn == null)
		{
				Enumeration selectedGraphicalEntitys = cmc.getSelectedGraphicalEntitys();
				GraphicalEntity ge = null;
				
				if(selectedGraphicalEntitys.hasMoreElements())
					ge = (GraphicalEntity)selectedGraphicalEntitys.nextElement();
				
				if(selectedGraphicalEntitys.hasMoreElements() || ge == null || !(ge instanceof GraphicalNode))
					return;
				else
					gn = (GraphicalNode)ge;
		}
		// Missing server or project ids fall back to the map's cached location, so the DT is
		// created beside the map. With no component to take them from, the method returns.
		if (serverId == null || projectId == null)
		{
			//get from cmap
			if(cmc == null)
				return;
				
			ResourceInfo cmapResInfo = cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();	
			serverId = cmapResInfo.getCachedServerId();
			projectId = cmapResInfo.getCachedProjectId();	
		}
			
		//create discussion thread
		UserInfo userInfo = UserInfo.getUserInfo(_cmapSettings);

		ResourceInfo dtResourceInfo;
		
		// When the event already supplies both properties and a name, the creation dialog is
		// skipped. The creator info from the event is then used as given.
		if(properties != null && dtName != null)
		{
				cpd = new CoreProgressDialog(_I18N.getString("creatingDTMessage"), _I18N.getString("creatingDTMessage") + " " + dtName, "",CoreProgressDialog.TYPE_INDETERMINATE, null, true);
				cpd.showDialog(1, true);
		
				dtResourceInfo = new ResourceInfo(dtName, dtName, userInfo.getName(), userInfo.getName(), Utils.DT_MIMETYPE);
		}
		else
		{
			DTCreationDialog dtDlg = new DTCreationDialog(evt._coreWnd, true, this, _cmapSettings);
			
			dtDlg.centerOnCoreWnd();
			dtDlg.setVisible(true);
	
			// Any dialog result other than RET_OK cancels silently, and no reply is sent.
			if (dtDlg.getReturnStatus() != DTCreationDialog.RET_OK)
			{
				return;
			}
	
			DTInfoPanel dtPropertiesPanel = dtDlg.getDTInfoPanelRef();
	
			cpd = new CoreProgressDialog(_I18N.getString("creatingDTMessage"), _I18N.getString("creatingDTMessage") + " " + dtPropertiesPanel.getDiscussionThreadName(), "",CoreProgressDialog.TYPE_INDETERMINATE, null, true);
			cpd.showDialog(1, true);
			
			boolean requireRegistration = dtPropertiesPanel.askForUserRegistration();	
	
			String userId, fullName, password, email;						
	
			// An anonymous user is given the fixed id "anonymous" and empty fields. createDT skips
			// registering that id as a DT user.
			if (!dtPropertiesPanel.isUserAnonymous())
			{			
				userId = dtPropertiesPanel.getUserId();
				fullName = dtPropertiesPanel.getFullName();
				password = dtPropertiesPanel.getPassword();
				email = dtPropertiesPanel.getEmail();
			}	
			else
			{			
				//anonymous user
				userId = "anonymous";
				fullName = "";
				password = "";
				email = "";
			}
			
			dtResourceInfo = new ResourceInfo(dtPropertiesPanel.getDiscussionThreadName(), dtPropertiesPanel.getDiscussionThreadName(), userInfo.getName(), userInfo.getName(), Utils.DT_MIMETYPE); 
	
			creatorInfo = new DTUserAuthenticator(userId, password, fullName, email);
	
			int dtExpiration = dtPropertiesPanel.getDTExpiration();
			int msgExpiration = dtPropertiesPanel.getMessageExpiration();
			int notification = dtPropertiesPanel.getEmailNotification();
			
			// The DT properties take their id from the new ResourceInfo's resource id, which ties
			// the thread to its resource entry.
			properties = new DTProperties(dtResourceInfo.getResourceId().toString(), requireRegistration, dtExpiration, msgExpiration, notification);

			Utils.debug(CLASS_NAME, funcname, "properties = " + properties);
		}

		// One timestamp is used for both the added and the modified time.
		ExtDate now = new ExtDate();

		dtResourceInfo.setTimeResourceAddedRef(now);
		dtResourceInfo.setTimeResourceModifiedRef(now);
		dtResourceInfo.cacheServerId(serverId);
		dtResourceInfo.cacheProjectId(projectId);
		// The reply is built before the abort check, so both the abort path and createDT can put
		// an error into it.
		AddNewDTRepEvt repEvt = new AddNewDTRepEvt(this, dtResourceInfo);

		
		// Abort is checked once, before creation. Aborting disposes the dialog and replies with
		// DTXcp(5).
		if(cpd.checkAbort())
		{
			cpd.setVisible(false);
			cpd.dispose();
			cpd = null;

			repEvt._exception = new DTXcp(5);
			evt.reply(repEvt);
			return;
		}	
		
		//creating DT
		if (createDT(evt._coreWnd, dtResourceInfo, properties, creatorInfo, bypassPermissions, repEvt))
		{
			if(cpd != null)
			{
				cpd.setVisible(false);
				cpd.dispose();
				cpd = null;			
			}		

			// The DT is linked into the map only when both component and node are known, that is,
			// on the cmap path.
			if(cmc != null && gn != null)
				addResourceToNode(cmc, gn, dtResourceInfo);
	
			// With _openDT set, the new DT is opened with newMessage true, so its window starts a
			// new message.
			if(evt._openDT == true)
					openDT(dtResourceInfo, true);
		
			evt.reply(repEvt);
		}	
		else
		{
			// On failure a reply is sent only in bypass mode, carrying createDT's error. Otherwise
			// the user has already seen a dialog and the requester gets no reply.
			if(bypassPermissions)
				evt.reply(repEvt);
		}
		// This cleanup runs after failure. After success cpd is already null, so the dialog is not
		// disposed twice.
		if(cpd != null)
		{
			cpd.setVisible(false);
			cpd.dispose();
			cpd = null;
		}
	}
	
	/**
	 * CMapEntitySelectionEvt listener that scans for GraphicalEntity selection events to appropriately enable or disable the Collaboration->AddDT menu item.
	 * <p>
	 * Enables the Collaboration->AddDT if there is only one GraphicalEntity selected, the cmapId belongs to a different server and the cmap has been saved once.
	 * <p>
	 * Disables the Collaboration->AddDT if there are either no GraphicalEntities selected, there are more than one GraphicalEntities selected, 
	 * the cmapId belongs to my server or the cmap hasn't been saved once.
	 * <p>
	 * @param cme the CMapEntitySelectionEvt.
	 */
	public void hndlCMapEntitySelectionEvt(CMapEntitySelectionEvt cme)
	{
		// Settings are refreshed on each selection event, replacing the reference stored in
		// initCompleted.
		_cmapSettings = (CMapSettings)_core.getAppSettings();
		
		ResourceInfo ri = cme._cmapComp.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();					
	    ObjectId cmapId = ri.getCachedServerId();
	    ObjectId myCmapsId = null;
	
		try
		{
			myCmapsId = ServerList.getServerList().getLocalServerId();				

			CoreWnd wnd = cme._cmapComp.getContainingCoreWnd();
			if (wnd == null)
				return;

			Enumeration geEnum = cme._cmapComp.getSelectedGraphicalEntitys();
			GraphicalEntity ge = null;
		
			if (geEnum.hasMoreElements())
				ge = (GraphicalEntity)geEnum.nextElement();
			
			Integer iSavedOnce = (Integer)ri.getTrans("SAVED_ONCE");
				
			// A map that was never saved (SAVED_ONCE equal to 0) always gets a false vote,
			// whatever is selected.
			if(iSavedOnce != null && iSavedOnce.intValue() == 0)
			{
				wnd.setMenuItemEnableVote(this,"Collaboration/AddDT",false);			
			}
			else
			{
				// The server ids are compared as strings, ignoring case. If either id is null, or
				// the map is on the local server, the vote is false.
				if(cmapId != null && myCmapsId != null &&! cmapId.toString().equalsIgnoreCase(myCmapsId.toString()))
				{
					// Enabled only for a single selected GraphicalNode. Example: one concept
					// selected on a map from another server gives true; adding a second selected
					// entity leaves geEnum non-empty, so the vote becomes false.
					if(!geEnum.hasMoreElements() && ge != null  && ge instanceof GraphicalNode)
						wnd.setMenuItemEnableVote(this,"Collaboration/AddDT",true);
					else	
						wnd.setMenuItemEnableVote(this,"Collaboration/AddDT",false);			
				}
				else
				{
					wnd.setMenuItemEnableVote(this,"Collaboration/AddDT",false);
				}						
			}				
		}
		catch(Exception e)
		{
			// When the server list or the window throws, the error is printed and the previous
			// vote stays in place.
			e.printStackTrace();
		}				
	} 
		
	/**
	 * PopupOpeningEvt listener that enables or disables the addDT item of the CMapWnd Popups according to the
	 * Collaboration->Add New AddDT command enabling
	 * @param poe the PopupOpeningEvt that triggered this call.
	 */
	public void hndlCmapPopupOpeningEvt(PopupOpeningEvt poe)
	{
		CorePopup popup = poe._corePopup;
		CoreWnd wnd = popup.getComponentsWindow();

		// Popup types are compared ignoring case. For both cmap popups, AddDT simply mirrors the
		// window menu item's current vote.
		if(popup.getContainerType().equalsIgnoreCase("CMapWndConceptPopup") ||  popup.getContainerType().equalsIgnoreCase("CMapWndLinkingPhrasePopup"))
		{
			try
			{
				boolean b = wnd.getMenuItemEnableVote(this,"Collaboration/AddDT");

				popup.setMenuItemEnableVote(this, "AddDT", b);
			}
			catch(InvalidModuleXcp invalidModuleXcp)
			{
				invalidModuleXcp.printStackTrace();
			}
			catch(InvalidMenuItemXcp invalidMenuItemXcp)
			{
				invalidMenuItemXcp.printStackTrace();
			}
		}
	}
	
	/**
	 * AddNewDTReqEvt Evt listener that creates a DiscussionThread without opening the DTCreationDialog when the DT-properties, ServerId, ProjectId and DTName are already known.
	 * @param AddNewDTReqEvt the evt that holds various DT properties.
	 */
	 public void hndlCreateNewDT(AddNewDTReqEvt evt)
	 	throws Exception
	{
		DTProperties properties = evt._dtProperties;
		DTUserAuthenticator creatorInfo = evt._userInfo;
		ObjectId serverId = evt._serverId;
		ObjectId projectId = evt._projectId;
		String dtName = evt._dtName;

		// Unlike hndlAddNewDT, there is no fallback to a map's location. Missing ids end the
		// request silently, without a reply.
		if (serverId == null || projectId == null)
			return;

		CoreProgressDialog cpd = null;

		//create discussion thread
		UserInfo userInfo = UserInfo.getUserInfo(_cmapSettings);

		ResourceInfo dtResourceInfo;
		
		// The same two ways of collecting the DT properties as in hndlAddNewDT, with or without
		// the creation dialog.
		if(properties != null && dtName != null)
		{
				cpd = new CoreProgressDialog(_I18N.getString("creatingDTMessage"), _I18N.getString("creatingDTMessage") + " " + dtName, "",CoreProgressDialog.TYPE_INDETERMINATE, null, true);
				cpd.showDialog(1, true);
		
				dtResourceInfo = new ResourceInfo(dtName, dtName, userInfo.getName(), userInfo.getName(), Utils.DT_MIMETYPE);
		}
		else
		{
			DTCreationDialog dtDlg = new DTCreationDialog(evt._coreWnd, true, this, _cmapSettings);
			
			dtDlg.centerOnCoreWnd();
			dtDlg.setVisible(true);
	
			if (dtDlg.getReturnStatus() != DTCreationDialog.RET_OK)
			{
				return;
			}
	
			DTInfoPanel dtPropertiesPanel = dtDlg.getDTInfoPanelRef();
	
			cpd = new CoreProgressDialog(_I18N.getString("creatingDTMessage"), _I18N.getString("creatingDTMessage") + " " + dtPropertiesPanel.getDiscussionThreadName(), "",CoreProgressDialog.TYPE_INDETERMINATE, null, true);
			
			cpd.showDialog(1, true);

			boolean requireRegistration = dtPropertiesPanel.askForUserRegistration();	
	
			String userId, fullName, password, email;						
	
			if (!dtPropertiesPanel.isUserAnonymous())
			{			
				userId = dtPropertiesPanel.getUserId();
				fullName = dtPropertiesPanel.getFullName();
				password = dtPropertiesPanel.getPassword();
				email = dtPropertiesPanel.getEmail();
			}	
			else
			{			
				//anonymous user
				userId = "anonymous";
				fullName = "";
				password = "";
				email = "";
			}
			dtResourceInfo = new ResourceInfo(dtPropertiesPanel.getDiscussionThreadName(), dtPropertiesPanel.getDiscussionThreadName(), userInfo.getName(), userInfo.getName(), Utils.DT_MIMETYPE); 
	
			creatorInfo = new DTUserAuthenticator(userId, password, fullName, email);
	
			int dtExpiration = dtPropertiesPanel.getDTExpiration();
			int msgExpiration = dtPropertiesPanel.getMessageExpiration();
			int notification = dtPropertiesPanel.getEmailNotification();
			
			properties = new DTProperties(dtResourceInfo.getResourceId().toString(), requireRegistration, dtExpiration, msgExpiration, notification);
		}

		ExtDate now = new ExtDate();

		dtResourceInfo.setTimeResourceAddedRef(now);
		dtResourceInfo.setTimeResourceModifiedRef(now);
		dtResourceInfo.cacheServerId(serverId);
		dtResourceInfo.cacheProjectId(projectId);
		AddNewDTRepEvt repEvt = new AddNewDTRepEvt(this, dtResourceInfo);
		
		// Aborting still replies, with DTXcp(5), as hndlAddNewDT does.
		if(cpd.checkAbort())
		{
			cpd.setVisible(false);
			cpd.dispose();
			cpd = null;

			repEvt._exception = new DTXcp(5);
			evt.reply(repEvt);

			return;
		}	
		
		//creating DT
		if (createDT(evt._coreWnd, dtResourceInfo, properties, creatorInfo, false, null))
		{
			if(evt._openDT == true)
					openDT(dtResourceInfo, true);
		
			evt.reply(repEvt);			
		}	
		if(cpd != null)
		{
			cpd.setVisible(false);
			cpd.dispose();
			cpd = null;
		}
	}     

	/**
	 * PopupOpeningEvt listener that handles enabling or disabling the New->Discussion menu of the FolderBrowserWnd based on this module's _lastEnable value.
	 * @param poe the PopupOpeningEvt that triggered this call.
	 */	
	 public void hndlFBPopupMenu(PopupOpeningEvt poe)
	{
		CorePopup cp = poe._corePopup;
		
		// Applies the remembered vote, because the popup's item is not voted by the view-node
		// handlers.
		if(cp.getContainerType().equals("FolderBrowserWndPopup"))
		{
			try
			{
				cp.setMenuItemEnableVote(this, "New/NewDT", _lastEnable);
			}
			catch(Exception xcp)
			{
				xcp.printStackTrace();
			}
		}
	}
	
	/**
	 * MenuItemChosenEvt listener that processes the Thread->New command that is sent by DTWnd.
	 * <p>
	 * Forwards the command to the DTWnd.
	 * <p>
	 * @param evt the MenuItemChosenEvt sent by DTWnd.
	 */
	public synchronized void hndlNew(MenuItemChosenEvt evt)
		throws Exception
	{
		// This forwarder and the other synchronized ones share the module's monitor with
		// createDTWnd, so only one of them runs at a time.
		if(evt.menuContainer instanceof DTWnd)
		{
			DTWnd win = (DTWnd)evt.menuContainer;
			
			win.hndlNew(evt);
		}
	}
    
	/**
	 * MenuItemChosenEvt listener that processes the File->New Dicsussion Thread command that is sent by the NewDT menu item of FolderBrowserWnd.
	 * <p>
	 * Creates a new DiscussionThread in the selected folder.
	 * <p>
	 * @param evt the event sent by the NewDT menu item of FolderBrowserWnd.
	 */      	
	 public void hndlNewDT(MenuItemChosenEvt mice)
	 	throws Exception
	{
		FolderBrowserWnd fbWnd = null;		
		
		// The target window comes from the menu itself or from the popup's window. Any other
		// container is logged and ignored.
		if (mice.menuContainer instanceof FolderBrowserWnd)
			fbWnd = (FolderBrowserWnd)mice.menuContainer;
			
		else if (mice.menuContainer instanceof CorePopup)
		{
			CorePopup popup = (CorePopup)mice.menuContainer;
			 
			 fbWnd = (FolderBrowserWnd)popup.getComponentsWindow();
		}			 
		else
		{
			System.out.println("\tDT: The current Wnd is not the FolderBrowserWnd");
			return;
		}
			
		//get selected item from File Browser
		GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt(this);
		// Standard request pattern: reset, queue the event, expect one reply of the given type,
		// then wait. A timeout of -1 means the wait never times out.
		EventSynchronizer sync = new EventSynchronizer(_core, this);
	
		sync.reset();
		sync.addEventToPost(gsvne);
		sync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
		sync.setNrExpectedReplies(1);
		sync.setTimeout(-1);
		
		sync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	
		GetSelectedViewNodeRepEvt gsvnre = (GetSelectedViewNodeRepEvt)sync.getReplyEvent();

		// A reply with no server or folder id is reported to the caller as an Exception.
		if(gsvnre._serverId == null || gsvnre._folderId == null)
			throw new Exception("GetSelectedViewNodeRepEvt");
			
		AddNewDTReqEvt addDTEvt;
			
		// When a file is selected, the DT goes into its containing folder. When a folder is
		// selected, the folder's own resource id is used as the target.
		if(!gsvnre._isFolder)
		{
			//If the selected item is a file, use its folder
			addDTEvt = new AddNewDTReqEvt(this, gsvnre._serverId, gsvnre._folderId);
			addDTEvt._coreWnd = fbWnd;
		}
					
		else
		{
			addDTEvt = new AddNewDTReqEvt(this, gsvnre._serverId, gsvnre._resourceInfo.getResourceId());
			addDTEvt._coreWnd = fbWnd;
		}
			
		// Called directly, so the creation dialog runs on this handler's thread and the result is
		// not linked to any map.
		hndlCreateNewDT(addDTEvt);
	}
	
	/**
	 * Event synchronous listener that responds to a NewMsgsInDTReqEvt.  Check to see if there are any new messages that the user hasn't seen in
	 * a DiscussionThread.
	 * @param NewMsgsInDTReqEvt the event asking about new messages in a DT.
	 */
	public void hndlNewMsgsInDT(NewMsgsInDTReqEvt nmidtre)
		throws InvalidParameterXcp, NoReplyEvtXcp
	{			    
	    // The reply starts as "no new messages, no ResourceInfo" and is filled in along the way.
	    NewMsgsInDTRepEvt repEvt = new NewMsgsInDTRepEvt(this, null, false);
		ResourceInfo ri = nmidtre._dtResourceInfo;
		
		// Without a ResourceInfo in the request, it is looked up from the three ids using guest
		// credentials.
		if(ri == null)
		{
			ObjectId sid = nmidtre._serverId;
			ObjectId pid = nmidtre._projectId;
			ObjectId rid = nmidtre._resourceId;
			
			GetResourceInfoEvt grie = new GetResourceInfoEvt(this, sid,
																pid,
																rid,
																"guest",
																"guest",
																null);			
			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.reset();
			eventSync.addEventToPost(grie);
			eventSync.addExpectedReplyEvent(new GetResourceInfoRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);		
			eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			
			GetResourceInfoRepEvt grire = (GetResourceInfoRepEvt)eventSync.getReplyEvent();
			ri = grire._resourceInfo;
			
			// A null ResourceInfo is answered with DT_NOT_FOUND only when the lookup also returned
			// an exception.
			if(ri == null)
			{
				System.out.println("\tDT: ResourceInfo received is null");

				if(grire._exception != null)
				{
					grire._exception.printStackTrace();
					repEvt._exception = new DTXcp(DTXcp.DT_NOT_FOUND, grire._exception.getErrorMsg());
					nmidtre.reply(repEvt);
					return;
				}
			} 
		}

		repEvt._dtResourceInfo = ri;
		
		DiscussionThread dt = null;
        
 		// Uses the account and password from user settings, or guest/guest when no user info
 		// exists.
 		UserIdPassword cr  = getUserIdPassword();
		
		try
		{
			// Any failure to get the thread replies with DTXcp(2) and stops.
			dt = _dtProxy.getDiscussionThread(ri.getCachedServerId(), ri.getCachedProjectId(), ri, cr.getUserId(), cr.getPassword(), this, _core, true); 
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
			repEvt._exception = new DTXcp(2);
			nmidtre.reply(repEvt);
			return;
		}
		
		try
		{
			DTProperties props = dt.getProperties();
			String dtId = null;
			
			if(props != null)
				dtId = props.getId();
					
			ReadMessagesList list = null;
			
			if(dtId != null)
				list = _listIndex.getReadMessagesList(dtId);
			
			MessageHeader [] mh = dt.getHeaders(new Filter(null,0));
			
			// Stops at the first non-null header whose id is not in the read list. Example:
			// headers A, B, C with read ids {A, C} reply true at B.
			for(int i = 0; i < mh.length; i++)
			{
				MessageHeader messageHeader = mh[i];
				if(mh[i] != null && !list.containsMessageID(messageHeader.getMsgId()))
				{
					repEvt._newMessages = true;
					nmidtre.reply(repEvt);
					return;			
				}								
			}
		}
		catch(DTXcp dtXcp)
		{
			dtXcp.printStackTrace();
			repEvt._exception = dtXcp;
		}		
		nmidtre.reply(repEvt);	
	}
	
	/**
	 * Event listener that responds to a OpenDTBypassPermissionsEvt.
	 * @param OpenDTBypassPermissionsEvt the event requesting to open a DT.
	 */ 	
	 public void hndlOpenDTBypassPermissions(OpenDTBypassPermissionsEvt odtbpe)
	 {
	 	String funcname = "hndlOpenDTBypassPermissions";
	 	Utils.debug(CLASS_NAME, funcname, "Starting Method");
	 	
	 	// Every id is required. A missing one throws before any window is created.
	 	if(odtbpe._serverId == null)
	 		throw new NullPointerException("odtbpe._serverId");
	 		
	 	if(odtbpe._projectId == null)
	 		throw new NullPointerException("odtbpe._projectId");
	 		
	 	if(odtbpe._resourceId == null)
	 		throw new NullPointerException("odtbpe._resourceId");
	 		
	 	boolean newMessage = odtbpe._newMessage; 
	 	
	 	// The window is created before the lookup. The duplicate-window and abort paths destroy it
	 	// again.
	 	DTWnd dtWnd = createDTWnd();
	 	ResourceInfo ri = null;
	 	CoreProgressDialog cpd = null;
	 	
	    try
	    {
			GetResourceInfoEvt grie = new GetResourceInfoEvt(this, odtbpe._serverId,
																	odtbpe._projectId,
																	odtbpe._resourceId,
																	"guest",
																	"guest",
																	null);

			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.reset();
			eventSync.addEventToPost(grie);
			eventSync.addExpectedReplyEvent(new GetResourceInfoRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);		
			eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			
			GetResourceInfoRepEvt grire = (GetResourceInfoRepEvt)eventSync.getReplyEvent();
			ri = grire._resourceInfo;
			
			if(ri == null)
			{
				System.out.println("\tDT: ResourceInfo received is null");

				if(grire._exception != null)
				{
					grire._exception.printStackTrace();
					return;
				}
			} 

			Enumeration wnds = null;

			try 
			{
				// Open DT windows are matched by title, which is the windowTitle string followed
				// by the resource name. A match is brought to the front instead of opening a
				// second window.
				wnds = _core.getAllWndInstances(DTWnd.getStaticWndType());
			} 
			catch (InvalidWndTypeXcp iwtx) 
			{
				iwtx.printStackTrace();		
			}		

			while(wnds.hasMoreElements())
			{
				DTWnd win = (DTWnd)wnds.nextElement();			
				
				if(win.getTitle().equals(_I18N.getString("windowTitle") + ri.getResourceName()))
				{			

					win.toFront();
					
					try
					{
						_core.destroyWnd(dtWnd);
					}
					catch(Exception xcp)
					{
						xcp.printStackTrace();
					}		
					return;
				}
			}
		       	
				
			// The progress dialog appears only after the duplicate check, so focusing an existing
			// window shows no dialog.
			cpd = new CoreProgressDialog(_I18N.getString("openingDTMessage"), _I18N.getString("openingDTMessage") + " " + ri.getResourceName(), "",CoreProgressDialog.TYPE_INDETERMINATE, null, true);
			cpd.showDialog(1, true);

	    if(dtWnd != null)
			{			
					            
	         	UserIdPassword cr  = getUserIdPassword();				
	            	            
				DiscussionThread dt = _dtProxy.getDiscussionThread(ri.getCachedServerId(), ri.getCachedProjectId(), ri, cr.getUserId(), cr.getPassword(), this, _core, true);
	
				Utils.debug(CLASS_NAME, funcname, "Got DT");
				
				DTProperties props = dt.getProperties();
				String dtId = null;
				
				if(props != null)
					dtId = props.getId();
						
				ReadMessagesList list = null;
				
				// The read list stays null when the thread has no properties or id, and it is
				// passed to showDT in that state.
				if(dtId != null)
					list = _listIndex.getReadMessagesList(dtId);

				Utils.debug(CLASS_NAME, funcname, "Showing DTWnd");
		
				// Abort is checked after the thread is fetched but before it is shown. Aborting
				// disposes the dialog and destroys the new window.
				if(cpd.checkAbort())
				{
					cpd.setVisible(false);
					cpd.dispose();
					cpd = null;			
					try
					{
						_core.destroyWnd(dtWnd);
					}
					catch(Exception xcp2)
					{
						xcp2.printStackTrace();				
					}
					return;	
				}

				// The progress dialog doubles as showDT's progress reporter and is disposed
				// afterwards.
				dtWnd.showDT(dt, ri, list, cpd);

				// With _newMessage set, the window immediately starts composing a new message.
				if(newMessage)
				{
					dtWnd.hndlNew(null);					
				}	
					
				if(cpd != null)
				{
					cpd.setVisible(false);
					cpd.dispose();
					cpd = null;			
				}	
			}
		}
			
		catch(DTXcp xcp)
		{
			if(cpd != null)
			{
				cpd.setVisible(false);
				cpd.dispose();
				cpd = null;			
			}			
			// DTXcp errors are turned into readable text by HumanReadableErrorMessage; other
			// exceptions use their raw message. Both paths warn the user and destroy the window.
			String args[] = new String[2];
			
			args[0] = ri.getResourceName();
			args[1] = HumanReadableErrorMessage.getHumanReadableMessage(xcp);			
	
			CoreOptionPane.showMessage(dtWnd, _I18N.getString("error"), _I18N.getString("dtDontOpen", args), JOptionPane.WARNING_MESSAGE);
			xcp.printStackTrace();
			
			try
			{
				_core.destroyWnd(dtWnd);
			}
			catch(Exception xcp2)
			{
				xcp2.printStackTrace();				
			}

			dtWnd = null;
		}
		catch(Exception xcp)
		{
			if(cpd != null)
			{
				cpd.setVisible(false);
				cpd.dispose();
				cpd = null;			
			}
			
			String args[] = new String[2];

			args[0] = ri.getResourceName();
			args[1] = xcp.getMessage();
		
			CoreOptionPane.showMessage(dtWnd, _I18N.getString("error"), _I18N.getString("dtDontOpen", args), JOptionPane.WARNING_MESSAGE);
			xcp.printStackTrace();	
			
			try
			{
				_core.destroyWnd(dtWnd);	
			}
			catch(Exception xcp2)
			{
				xcp2.printStackTrace();				
			}
			dtWnd = null;
		}
		Utils.debug(CLASS_NAME, funcname, "Finished Method");
	}
	
	/**
	 * Event listener that responds to a OpenMsgInDTWndEvt.  Opens a DTWnd specific to a ResourceInfo.
	 * @param OpenMsgInDTWndEvt the event requesting to open a DT.
	 */ 
	public void hndlOpenMsgInDTWnd(OpenMsgInDTWndEvt omidtwe)
	{	
		
		// The ResourceInfo must come with the event; no lookup by id is done here.
		ResourceInfo ri = omidtwe._dtResourceInfo;
		String msgId = omidtwe._msgId;
		String funcname = "hndlOpenMsgInDTWnd";
	 	
	 	Utils.debug(CLASS_NAME, funcname, "Starting Method");
	 		
	 	DTWnd dtWnd = createDTWnd();
	
		try
		{
			if(dtWnd != null)
			{							
	            	 UserIdPassword cr  = getUserIdPassword();				

	            	DiscussionThread dt = _dtProxy.getDiscussionThread(ri.getCachedServerId(), ri.getCachedProjectId(), ri, cr.getUserId(), cr.getPassword(), this, _core, false);
					
					DTProperties props = dt.getProperties();
					String dtId = null;
					
					if(props != null)
						dtId = props.getId();
							
					ReadMessagesList list = null;
					
					if(dtId != null)
						list = _listIndex.getReadMessagesList(dtId); 
					
					Utils.debug(CLASS_NAME, funcname, "Got DT");
						
					// The requested message is fetched and handed to the window before showDT, so
					// the window has it when it is displayed.
					DTMessage dtMsg = dt.getMessage(msgId, Boolean.TRUE);

					dtWnd.setMessage(dtMsg);
					
					Utils.debug(CLASS_NAME, funcname, "Showing DTWnd");
				
					// No progress reporter is passed on this path.
					dtWnd.showDT(dt, ri, list, null);
			}
		}
			
		catch(DTXcp xcp)
		{
			String args[] = new String[2];
			
			args[0] = ri.getResourceName();
			args[1] = HumanReadableErrorMessage.getHumanReadableMessage(xcp);			
	
			CoreOptionPane.showMessage(dtWnd, _I18N.getString("error"), _I18N.getString("dtDontOpen", args), JOptionPane.WARNING_MESSAGE);
			xcp.printStackTrace();
			
			try
			{
				_core.destroyWnd(dtWnd);
			}
			catch(Exception xcp2)
			{
				xcp2.printStackTrace();				
			}

			dtWnd = null;
		}
		catch(Exception xcp)
		{
			String args[] = new String[2];

			args[0] = ri.getResourceName();
			args[1] = xcp.getMessage();
		
			CoreOptionPane.showMessage(dtWnd, _I18N.getString("error"), _I18N.getString("dtDontOpen", args), JOptionPane.WARNING_MESSAGE);
			xcp.printStackTrace();	
			
			try
			{
				_core.destroyWnd(dtWnd);	
			}
			catch(Exception xcp2)
			{
				xcp2.printStackTrace();				
			}
			dtWnd = null;
		}
		Utils.debug(CLASS_NAME, funcname, "Finished Method");
	}
	
	/**
	 * MenuItemChosenEvt listener that processes the File->Properties command that is sent by DTWnd.
	 * <p>
	 * Forwards the command to the DTWnd.
	 * <p>
	 * @param evt the MenuItemChosenEvt sent by DTWnd.
	 */	
	 public synchronized void hndlProperties(MenuItemChosenEvt evt)
	 	throws Exception
	{
		if(evt.menuContainer instanceof DTWnd)
		{
			DTWnd win = (DTWnd)evt.menuContainer;
			
			win.hndlProperties(evt);
		}
	}
    
	/**
	 * Event listener that responds to a RemoveDTBypassPermissionsEvt.  Removes a DiscussionThread specific to a ResourceInfo.
	 * @param RemoveDTBypassPermissionsEvt the event requesting to remove a DT.
	 */ 
	 public void hndlRemoveDTBypassPermissions(RemoveDTBypassPermissionsEvt rdtbpe)
	{
		String funcname = "hndlRemoveDTBypassPermissions";
	 	
	 	Utils.debug(CLASS_NAME, funcname, "Starting Method");	 		
	 	
	 	ResourceInfo ri = null;
	 	CoreProgressDialog cpd = null;
	 	
	    try
	    {
			// The DT is located with guest credentials. The removal itself uses the settings
			// user's credentials.
			GetResourceInfoEvt grie = new GetResourceInfoEvt(this, rdtbpe._serverId,
																rdtbpe._projectId,
																rdtbpe._resourceId,
																"guest",
																"guest",
																null);			
			EventSynchronizer eventSync = new EventSynchronizer(_core, this);

			eventSync.reset();
			eventSync.addEventToPost(grie);
			eventSync.addExpectedReplyEvent(new GetResourceInfoRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);		
			eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			
			GetResourceInfoRepEvt grire = (GetResourceInfoRepEvt)eventSync.getReplyEvent();
			ri = grire._resourceInfo;
			
			if(ri == null)
			{
				System.out.println("\tDT: ResourceInfo received is null");

				if(grire._exception != null)
				{
					grire._exception.printStackTrace();
					return;
				}
			} 	
			
			cpd = new CoreProgressDialog(_I18N.getString("removingDTMessage"), _I18N.getString("removingDTMessage") + " " + ri.getResourceName(), "",CoreProgressDialog.TYPE_INDETERMINATE, null, true);
			cpd.showDialog(1, true);
            
         	UserIdPassword cr  = getUserIdPassword();				
            	            
			DiscussionThread dt = _dtProxy.getDiscussionThread(ri.getCachedServerId(), ri.getCachedProjectId(), ri, cr.getUserId(), cr.getPassword(), this, _core, true);
			
			Utils.debug(CLASS_NAME, funcname, "Got DT");
			
			// Aborting before removal leaves the DT untouched.
			if(cpd.checkAbort())
			{
				cpd.setVisible(false);
				cpd.dispose();
				cpd = null;			
				return;	
			}									
				
			dt.remove();
		}
			
		catch(DTXcp dtxcp)
		{dtxcp.printStackTrace();
		}
		catch(Exception xcp)
		{
			xcp.printStackTrace();
		}				
			
		if(cpd != null)
		{
			cpd.setVisible(false);
			cpd.dispose();
			cpd = null;			
		}			
		Utils.debug(CLASS_NAME, funcname, "Finished Method");
	}
     
	/**
	 * MenuItemChosenEvt listener that processes the Thread->Reply command that is sent by DTWnd.
	 * <p>
	 * Forwards the command to the DTWnd.
	 * <p>
	 * @param evt the MenuItemChosenEvt sent by DTWnd.
	 */
	public synchronized void hndlReply(MenuItemChosenEvt evt)
		throws Exception
	{
		if(evt.menuContainer instanceof DTWnd)
		{
			DTWnd win = (DTWnd)evt.menuContainer;
			
			win.hndlReply(evt);
		}
	}         

	/**
	 * MenuItemChosenEvt listener that processes the Tools->Spelling command that is sent by ComposeMessageWnd.
	 * <p>
	 * Forwards the command to the ComposeMessageWnd.
	 * <p>
	 * @param evt the MenuItemChosenEvt sent by ComposeMessageWnd.
	 */	
	 public synchronized void hndlSpellCheck(MenuItemChosenEvt evt)
	 	throws Exception
	{
		if(evt.menuContainer instanceof ComposeMessageWnd)
		{   
			ComposeMessageWnd win = (ComposeMessageWnd)evt.menuContainer;
			
			win.hndlSpellCheck(evt);
		}
	}
    
	/**
	 * MenuItemChosenEvt listener that processes the Thread->Update command that is sent by DTWnd.
	 * <p>
	 * Forwards the command to the DTWnd.
	 * <p>
	 * @param evt the MenuItemChosenEvt sent by DTWnd.
	 */
	public synchronized void hndlUpdate(MenuItemChosenEvt evt)
		throws Exception
	{
		if(evt.menuContainer instanceof DTWnd)
		{
			DTWnd win = (DTWnd)evt.menuContainer;
			
			win.hndlUpdate(evt);
		}
	}
    
	/**
	 * ViewNodeDeselectedEvt listener that disables the NewDT Menu Items in the FolderBrowserWnd
	 * <p>
	 * @param evt the ViewNodeDeselectedEvt that triggered this call.
	 */
	public void hndlViewNodeDeselected(ViewNodeDeselectedEvt vnde)
		throws Exception
	{
		CoreWnd fbWnd = vnde._folderBrowserWnd;
		// Only the window's File/NewDT is voted here. The popup item picks up _lastEnable the next
		// time it opens.
		fbWnd.setMenuItemEnableVote(this,"File/NewDT",false);
		_lastEnable = false;
	}
  
	/**
	 * ViewNodeSelectedEvt listener that enables or disables the NewDT Menu Item in the FolderBrowserWnd according to the isLocal argument
	 * of ViewNodeSelectedEvt
	 * <p>
	 * @param evt the ViewNodeSelectedEvt that triggered this call.
	 */
	 public void hndlViewNodeSelected(ViewNodeSelectedEvt vnse)
		throws Exception
	{
		CoreWnd fbWnd = vnse._folderBrowserWnd;

		// Nodes on the local server disable New DT; nodes elsewhere enable it.
		if(vnse._isLocal)
		{
			fbWnd.setMenuItemEnableVote(this,"File/NewDT",false);
			_lastEnable = false;
		}
		else
		{
			fbWnd.setMenuItemEnableVote(this,"File/NewDT",true);
			_lastEnable = true;
		}
	}                    

	protected void addResourceToNode(CMapComponent cmc, GraphicalNode gn, ResourceInfo ri)
		throws Exception	
	{
		//this method means that this user added the dt.

		if(cmc == null || gn == null || ri == null)
			return;

		// The reference points at the DT by its cached server and project ids plus its resource
		// id.
		ResourceReference rRef = new ResourceReference(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId());

		EventSynchronizer eventSync = new EventSynchronizer(_core, this);
   		UserIdPassword cr  = getUserIdPassword();

		// Asks the resource manager for the folder path to the DT, using the settings user's
		// credentials.
		GetFolderPathToResourceEvt getPathEvt = new GetFolderPathToResourceEvt(this, ri.getCachedServerId(),
				ri.getCachedProjectId(),
				ri.getResourceId(),
				cr.getUserId(),
				cr.getPassword());
		eventSync.reset();
		eventSync.addEventToPost(getPathEvt);
		eventSync.addExpectedReplyEvent(new GetFolderPathToResourceRepEvt());
		eventSync.setNrExpectedReplies(1);
		eventSync.setTimeout(-1);
		eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		GetFolderPathToResourceRepEvt getPathRepEvt = (GetFolderPathToResourceRepEvt)eventSync.getReplyEvent();
		// A path lookup error is only printed. The path field from the reply is still used to
		// build the link.
		if (getPathRepEvt._exception != null)
			getPathRepEvt._exception.printStackTrace();

		ResourceLink rLink = new ResourceLink(rRef, ri.getResourceName(), ri.getResourceDescription(), ri.getResourceName(), ri.getResourceMIMETypeRef(),getPathRepEvt._folderPath);
		GraphicalResourceLink grl = new GraphicalResourceLink(rLink,ri.getResourceMIMETypeRef());
		// The graphical link is registered under the component's graphical map before the add
		// request is posted.
		rLink.addGraphicalRepRef(cmc.getGraphicalConceptMapRef(), grl);

		CMapAddResourceLinkEvt addDTLinkEvt = new CMapAddResourceLinkEvt(this);
		addDTLinkEvt._geAddTo = gn;
		addDTLinkEvt._ge = grl;
		addDTLinkEvt._cmapComp = cmc; 
		// Marks the link as transient, matching how readData attaches DT links when a map is
		// loaded.
		addDTLinkEvt._bTransient = true; 

		eventSync.reset();
		// Exact reply matching is turned off for this add-link round. The folder-path round before
		// it used the synchronizer's default.
		eventSync.setExactReplyMatch(false);
		eventSync.addEventToPost(addDTLinkEvt);
		eventSync.addExpectedReplyEvent(new CMapEntityAddedEvt());
		eventSync.setNrExpectedReplies(1);

		// No timeout: wait until the reply arrives.
		eventSync.setTimeout(-1);
		eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		
		CMapEntityAddedEvt repEvt = (CMapEntityAddedEvt)eventSync.getReplyEvent();
		// An error reported by the cmap module is rethrown to the caller of this method.
		if (repEvt._xcp != null)
			throw repEvt._xcp;	
	}  
	  
	protected UserIdPassword getUserIdPassword()
	{
		String funcname = "UserIdPassword";
        UserInfo userInfo = UserInfo.getUserInfo(_cmapSettings);
	
		String account, password;

		// The guest/guest defaults are kept only when no UserInfo is available.
		account = "guest";
	 	password = "guest";

		if(userInfo != null)
	 	{
			account = userInfo.getAccount();
			password = userInfo.getPassword();
 		}
		 
		Utils.debug(CLASS_NAME, funcname, "userinfo = " + account);
	 
		return new UserIdPassword(account, password);
			
	 }
	
	 protected DTWnd openDTInWnd(ResourceInfo resInfo, ProgressReporter progressReporter)
	 {
	 	String funcname = "openDTInWnd";
	 	Utils.debug(CLASS_NAME, funcname, "Starting Method");
	 	 	
	 	// If the window cannot be created, dtWnd is null, nothing is loaded and null is returned
	 	// without a dialog.
	 	DTWnd dtWnd = createDTWnd();
	 	
	    try
	    {
			if(dtWnd != null)
			{			
	            	 UserIdPassword cr  = getUserIdPassword();				
	            	
	            
				// Loads the thread with the settings credentials. The last argument is false here,
				// while the bypass-permission paths pass true.
				DiscussionThread dt = _dtProxy.getDiscussionThread(resInfo.getCachedServerId(), resInfo.getCachedProjectId(), resInfo, cr.getUserId(), cr.getPassword(), this, _core, false);
	
				DTProperties props = dt.getProperties();
				String dtId = null;
				
				if(props != null)
					dtId = props.getId();
						
				ReadMessagesList list = null;
				
				if(dtId != null)
					list = _listIndex.getReadMessagesList(dtId); 
					
				// The window is given the thread, its ResourceInfo, the read list (possibly null)
				// and the caller's progress reporter.
				dtWnd.showDT(dt, resInfo, list, progressReporter);
			}
		}
			
		catch(DTXcp xcp)
		{
			String args[] = new String[2];
			
			args[0] = resInfo.getResourceName();
			args[1] = HumanReadableErrorMessage.getHumanReadableMessage(xcp);			
	
			// On any failure the user is warned, the window is destroyed and the method returns
			// null.
			CoreOptionPane.showMessage(dtWnd, _I18N.getString("error"), _I18N.getString("dtDontOpen", args), JOptionPane.WARNING_MESSAGE);
			xcp.printStackTrace();
			
			try
			{
				_core.destroyWnd(dtWnd);
			}
			catch(Exception xcp2)
			{
				xcp2.printStackTrace();				
			}

			dtWnd = null;
		}
		catch(Exception xcp)
		{
			String args[] = new String[2];

			args[0] = resInfo.getResourceName();
			args[1] = xcp.getMessage();
		
			CoreOptionPane.showMessage(dtWnd, _I18N.getString("error"), _I18N.getString("dtDontOpen", args), JOptionPane.WARNING_MESSAGE);
			xcp.printStackTrace();	
			
			try
			{
				_core.destroyWnd(dtWnd);	
			}
			catch(Exception xcp2)
			{
				xcp2.printStackTrace();				
			}
			dtWnd = null;
		}
		Utils.debug(CLASS_NAME, funcname, "Finished Method");
		
		return dtWnd;
	}

	private void addToResVec(Node node, Vector resLinkVec, DTLinksPart dtLinksPart)
	{
		// Walks every resource group of the node and keeps only the links whose cached MIME type
		// equals Utils.DT_MIMETYPE.
		Enumeration RGEnum = node.getAllResourceGroupRefs();
		while (RGEnum.hasMoreElements())
		{
			ResourceGroup rg = (ResourceGroup)RGEnum.nextElement();
			Enumeration RLEnum = rg.getAllResourceLinkRefs();
			while (RLEnum.hasMoreElements())
			{		
				ResourceLink rl = (ResourceLink)RLEnum.nextElement();
				if (rl.getCachedResourceMIMEType().equals(Utils.DT_MIMETYPE))
				{				
					System.out.println(" DTClientMod::GetData: Saving DT Link");
					resLinkVec.addElement(rl);
				}
			}
			if (resLinkVec.size() > 0)
			{
				// The vector collected so far is stored under the node's id in string form.
				dtLinksPart.addDTRef(node.getId().toString(), resLinkVec);							
			}
		}
	}

	private boolean checkForNewMessages(ResourceLink rl)	throws Exception
	{
		ResourceInfo ri = null;
	 	
	    try
	    {
			// The DT is located through the link's resource reference with guest credentials.
			// Lookup errors are only printed.
			GetResourceInfoEvt grie = new GetResourceInfoEvt(this, rl.getResourceReferenceRef().getServerId(),
																	rl.getResourceReferenceRef().getProjectId(),
																	rl.getResourceReferenceRef().getResourceId() ,
																	"guest",
																	"guest",
																	null);			
			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.reset();
			eventSync.addEventToPost(grie);
			eventSync.addExpectedReplyEvent(new GetResourceInfoRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);		
			eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			
			GetResourceInfoRepEvt grire = (GetResourceInfoRepEvt)eventSync.getReplyEvent();
			ri = grire._resourceInfo;
			
			if(ri == null)
			{
				System.out.println("\tDT: ResourceInfo received is null");
				if(grire._exception != null)
				{
					grire._exception.printStackTrace();
				}
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
 		
		UserIdPassword cr  = getUserIdPassword();				
            
    	// Exceptions from here on propagate; readData treats them as "no new messages".
    	DiscussionThread dt = _dtProxy.getDiscussionThread(ri.getCachedServerId(), ri.getCachedProjectId(), ri, cr.getUserId(), cr.getPassword(), this, _core, true); 
         
		DTProperties props = dt.getProperties();
		
		String dtId = null;
		if(props != null)
			dtId = props.getId();
				
		ReadMessagesList list = null;
		
		if(dtId != null)
			list = _listIndex.getReadMessagesList(dtId);
		
		MessageHeader [] mh = dt.getHeaders(new Filter(null,0));
		
		// Same test as hndlNewMsgsInDT: true at the first non-null header whose id is not in the
		// read list, false if every header was read.
		for(int i = 0; i < mh.length; i++)
		{
			MessageHeader messageHeader = mh[i];
			if(mh[i] != null && !list.containsMessageID(messageHeader.getMsgId()))
			{
				return true;
			}								
		}	
		return false;	
	}
	
	private boolean createDT(CoreWnd cWndParent, ResourceInfo dtResInfo, DTProperties props, DTUserAuthenticator userInfo, boolean bypassPermissions, AddNewDTRepEvt andtre) throws Exception
	{
		boolean created = false;

		try 
		{
   			UserIdPassword cr  = getUserIdPassword();
        
			// The thread is created with the settings user's credentials. The creator passed in is
			// added afterwards, as a DT user.
			DiscussionThread dt = _dtProxy.createDiscussionThread(dtResInfo.getCachedServerId(),
																	dtResInfo.getCachedProjectId(),
																	dtResInfo,
																	props,
																	cr.getUserId(),
																	cr.getPassword(),
																	this,
																	_core, bypassPermissions);
                                               
			// A non-null thread counts as created, even if adding the creator fails below.
			if (dt != null)
            {
            	created = true;

				// The creator is registered with the DT's email-notification setting unless the id
				// is "anonymous" in any letter case.
				if(userInfo != null && !(userInfo.getUserId().equalsIgnoreCase("anonymous")))
				{        	
					try
					{
						dt.addUser(userInfo, props.getEmailNotification());		
					}					 
					catch(Exception xcp)
					{
						xcp.printStackTrace();
					}
				}    	

				// Announces the new resource with a SaveResourceRepEvt after a successful
				// creation.
				SaveResourceRepEvt dtCreatedEvt = new SaveResourceRepEvt(this, dtResInfo);
				_core.postModuleEvt(dtCreatedEvt);
			}
		}
		catch (DTXcp dtXcp) 
		{
			String args[] = new String[3];
			String msg;
			
			args[0] = dtResInfo.getResourceName();
			args[1] = HumanReadableErrorMessage.getHumanReadableMessage(dtXcp);

			// Picks the message by error code. A communication failure, a missing DT service or
			// any other DTXcp each get their own bundle string, with the resource name as the
			// first argument.
			if (dtXcp.getCode() == DTXcp.COMMUNICATION_FAILURE)
				msg = _I18N.getString("dtCommunicationNoCreate", args);				
			else if (dtXcp.getCode() == DTXcp.NO_DT_SERVICE_ON_SERVER)
			{
				msg = null;
				ObjectId serverId = dtResInfo.getCachedServerId();

				args[1] = null;

				// For a missing DT service, the local server gets its own message. For other
				// servers the name comes from the server list, falling back to "unknown". Example:
				// a remote server listed under some name puts that name into args[1].
				if(serverId != null)
				{
					if(serverId.equals(getLocalServerId()))
						msg = _I18N.getString("dtLocalServerNoCreate", args);

					else
					{
						ServerList sl = ServerList.getServerList();

						if(sl != null)
						{
							ServerInfo info = sl.getServerInfo(serverId);
							args[1] = info.getServerName();
						}
					}
				}

				if(args[1] == null)
					args[1] = _I18N.getString("unknown");

				if(msg == null)
					msg = _I18N.getString("dtNoServiceNoCreate", args);
			}
            else
            {
				msg = _I18N.getString("dtNoCreate", args);
			}

			// Without bypass, the error is shown in a dialog. With bypass, the error and message
			// go into the reply, and the caller decides what to report. Other exceptions
			// propagate.
			if(!bypassPermissions)				
				CoreOptionPane.showMessage(cWndParent, _I18N.getString("error"), msg, JOptionPane.WARNING_MESSAGE);    		
			else
			{
				andtre._exception = dtXcp;
				andtre._errorMsg = msg;
			}
       	}
		return created;
	}

	private synchronized DTWnd createDTWnd()
	{
		//make new DTWnd
		DTWnd dtWnd = null;		
		
	    try
	    {
		    // Creates the window through the Core by type name. setModule runs before init, and a
		    // failure is printed and returns null.
		    dtWnd  = (DTWnd)_core.createWnd("DTWnd", false);
		    
		    dtWnd.setModule(this);
		    dtWnd.init(false);
		}
		catch (Exception xcp)
		{
			xcp.printStackTrace();
		}
		return dtWnd;
	}
	
	private GraphicalResourceGroup createGRGroup(GraphicalNode gn, GraphicalConceptMap gcmap, boolean newMessages)
	{
		GraphicalResourceGroup grg = null;
		try
		{		
		   // Each call builds a fresh model group bound to the node's model and a graphical group
		   // bound to gn, typed as DT.
		   MIMEType dtmt = new MIMEType(Utils.DT_MIMETYPE);
		   ResourceGroup rg = new ResourceGroup();					

		   rg.setNodeRef(gn.getNodeRef()); 
		   grg = new GraphicalResourceGroup(rg, gn);			   	   		
		   grg.setMIMETypeRef(dtmt);

		   grg.setGraphicalNodeRef(gn);
		   
		   // The new-messages variant keeps any existing style sheet or applies the default one,
		   // then replaces the DT MIME type and icon with the new-message ones.
		   if(newMessages)
		   {
			   if(grg.getStyleSheet() == null)
			   		grg.setStyleSheet(CMapEditPreferencesPanel._defaultStyleSheet);
				   
		   		grg.setMIMETypeRef(Utils.NEW_MSG_DT_MIMETYPE);   
		   		grg.setIconName(IconMapper.getAssociatedResourceGroupKey(Utils.NEW_MSG_DT_MIMETYPE.toString()));
			}
		   
		   // Registers the graphical group under the graphical map. Any exception leaves grg null
		   // or partly set up, and it is returned as it is.
		   rg.addGraphicalRepRef(gcmap, grg);					
		}
		catch(Exception xcp)
		{
			xcp.printStackTrace();
		}
		return grg;
	}


	private void openDT(ResourceInfo resInfo, boolean newMessage)
	{
		try
		{		
			UserIdPassword cr  = getUserIdPassword();
			
	 		GetResourceReaderEvt getReaderEvt = new GetResourceReaderEvt(this, resInfo.getCachedServerId(),
	 																			resInfo.getCachedProjectId(),
																				resInfo.getResourceId(),
																				cr.getUserId(),
																				cr.getPassword(),
																				null);
			//get ResourceReader
			EventSynchronizer sync = new EventSynchronizer(_core, this);
			sync.reset();
			sync.addEventToPost(getReaderEvt);
			sync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			sync.setNrExpectedReplies(1);
			sync.setTimeout(-1);
			sync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

			GetResourceReaderRepEvt resReadRepEvt = (GetResourceReaderRepEvt)sync.getReplyEvent();
 									
			// With no reader, the reply's exception is thrown. Any reported exception stops the
			// open before a window is requested.
			if (resReadRepEvt._resourceReader == null)
				throw resReadRepEvt._exception;
	
			if (resReadRepEvt._exception != null)
				throw resReadRepEvt._exception;
				
			// Asks the viewer factory to show the resource through its reader and waits for the
			// ResourceWndShownEvt reply.
			ShowResourceInWnd_ResReaderEvt showResEvt = new ShowResourceInWnd_ResReaderEvt(this);
			showResEvt.resReader = resReadRepEvt._resourceReader;
			sync.reset();
			sync.addEventToPost(showResEvt);
			sync.addExpectedReplyEvent(new ResourceWndShownEvt());
			sync.setNrExpectedReplies(1);
			sync.setTimeout(-1);
			sync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);							
			
			ResourceWndShownEvt rwse = (ResourceWndShownEvt) sync.getReplyEvent();
			
			// When a new message is requested, the shown window is cast to DTWnd and told to start
			// one.
			if(newMessage && rwse != null && rwse.resWnd != null)
			{
				DTWnd wnd = (DTWnd)rwse.resWnd;				
				wnd.hndlNew(null);
			}
		}
		catch(Exception xcp)
		{
			// Every failure here is only printed; the caller is not told that the DT did not open.
			xcp.printStackTrace();
		}
	}
	
	private final boolean DEBUG = false;
   
    /**
     * Set in initialize and used by every registration, request and window call.
     */
    private Core _core;
	/**
	 * Created in initCompleted. Every method that gets, creates or removes a thread relies on it.
	 */
	private DTProxy _dtProxy;

	
}

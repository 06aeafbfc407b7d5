/*
 * Exports concept maps as web pages: a JPEG snapshot of the map, plus an HTML page whose
 * client-side image map pops up hidden div tables listing the resources attached to each concept
 * and linking phrase. The interactive export, started from the CMapWnd "Export/WEB" menu, runs
 * writeJPEG, getImageMap, getHtmlMetaTags, writeHTML and copyLogo in that order over one HTMLJob.
 * It writes files to a folder the user picks and copies linked resources beside them. The
 * automatic path is getData, the PartWriter callback registered in initCompleted. It returns
 * in-memory parts (htmltext, htmljpeg, htmlindex, htmlhead, htmlfoot) whose links use servlet
 * URLs, either regenerated by the static *Aut methods or, for copies, patched by updateLinks.
 * Window activation, close and save events keep _coreWnd and _currentCMap current and show the
 * web-page toolbar only for maps that are not on the local server, while folder-browser selection
 * events gate the folder export handed to HTMLExportMgr.
 */
package nlk.htmlexport;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.FormatOptionSet;
import com.sun.jimi.core.options.JPGOptions;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CoreDialog;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.PopupOpeningEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ImageLoader;
import core.util.SysUtils;

import edu.cyverix.utils.Exiting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalResourceGroup;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.base.ResourceWriter;
import nlk.cmap.CMapRenderMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.cmap.CMapMapSavedEvt;
import nlk.event.cmap.CMapSaveMapEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.CopyResourceEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicRepEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.ReleaseResourceLockEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_URL_ResInfoEvt;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.LockToken;
import nlk.resio.PrivServer;
import nlk.resio.RawClient;
import nlk.resio.WriteInfo;
import nlk.util.ACLXcpHelper;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;
import nlk.util.GeneralUtils;
import nlk.util.JFileChooserPlus;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.ServerList;
import nlk.util.SimpleCMapComp;
import nlk.util.URLFormatter;
import nlk.util.resourceChoosers.EditLinkDialog;
import nlk.web.viewer.CmapViewerHelper;

//=========================================================================
/**
 */
public class HTMLExportMod 
        implements core.base.Module, PartWriter
{ 

	//---------------------------------------------------------------------------
    /**
     */
    public HTMLExportMod() 
    {
    }
    

    //---------------------------------------------------------------------------
    /**
     */
    public void initialize(Core core) 
            throws Exception
    {
		// Rejects a null core before any field is assigned, because every later handler and lookup
		// dereferences _core.
		if (core == null) throw new NullPointerException("core"); 
		
        _core = core;
        
        // _i18n is static, so the bundle of the most recently initialised instance is also what
        // the static helpers getListConcepts and getListPropositions read.
        _i18n = new I18N(this);
        
        // The manager receives this module. Folder exports (exportFolder, update) go to it, and
        // copyLogo and MenuActionFired set its logoCopied flag.
        _html = new HTMLExportMgr(_core, this);
		// Toolbar widgets are configured once, here. addButtons and dropButtons only attach and
		// detach them later. initToolbar needs _i18n from the line above.
		initToolbar(); 
    }
    

    //---------------------------------------------------------------------------
    /**
     */
    public String getName() 
    {
        return "HTMLExportMod";
    }
    
    
    //---------------------------------------------------------------------------
    /**
     */
    public String getVersion() 
    {
        // Unless the keyword has been expanded, the literal is 10 characters long and is returned
        // unchanged. An expanded "$Revision: 42 $" has length 15, and substring(11, 13) gives
        // "42".
        String version = "$Revision$";
        // strip the "$Revision: " prefix and the trailing " $"
        if (version.length() > 13)
            version = version.substring(11, version.length() - 2);
        return version;
    }
    
    
    //---------------------------------------------------------------------------
    /**
     */
    public String getDescription() 
    {
        return _i18n.getString("Module_Description");
    }
    
    
    //---------------------------------------------------------------------------
    /**
     */
    public void registerDSTypes() 
            throws Exception
    {
        // Nothing for now
    }
    
    
    //---------------------------------------------------------------------------
    /**
     */
    public void addDSInstances() 
            throws Exception
    {
        // Nothing for now
    }
    
    
    //---------------------------------------------------------------------------
    /**
     */
    public void registerPopupTypes() 
            throws Exception
    {
        // Nothing for now
    }
    
    
    //---------------------------------------------------------------------------
    /**
     */
    public boolean okToTerminate()
    {
        return true;
    }

    
    //---------------------------------------------------------------------------
    /**
     */
    public void preliminaryCleanup()
            throws Exception  
    {
        // Nothing for now
    }
    

    //---------------------------------------------------------------------------
    /**
     */
    public void finalCleanup()
    {
        // Nothing for now
    }
    
		//-------------------------------------------------------------------------------
		/**
		 * Should return the internet address of the author of this module. It may be
		 * displayed in error messages, in the About Box, etc.
		 */
  public String getAuthorAddress() 
	{	
		return "module-dev@lists.example"; 
	} 

    //---------------------------------------------------------------------------
    /**
     */
    public void addMenus() 
            throws Exception    
    {
        MenuItemParams menuItemParamsCW = null;
        MenuItemParams menuItemParamsFB = null;
        MenuItemParams menuItemParamsAU = null;

        // The View Web Page item for map windows. It shares its label key with the toolbar button
        // configured in initToolbar.
        menuItemParamsAU = 
          new MenuItemParams(_i18n.getString("View_Web_Page"),
            3100, 87);

        _core.addWndMenuItem(this, "CMapWnd", 
                             "File/View Web Page",  
                             menuItemParamsAU);
        // The initial vote is false. handleWndActivatedEvt and handleCmapSavedEvt later vote the
        // item on or off for each window, depending on where the map is stored.
        _core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
                             "File/View Web Page", false);
       

        // Add "Export as HTML" menu item in "File" of CmapWnd
        //
        menuItemParamsCW = new MenuItemParams(
                            _i18n.getString("Export_Menu_Item"), 
                            200, 87);
        // No enable vote is registered for the Export/WEB item, and no code here votes on it, so
        // this module never disables it.
        _core.addWndMenuItem(this, "CMapWnd", 
                             "File/Export/WEB",   
                             menuItemParamsCW);

        
        menuItemParamsFB = new MenuItemParams(
             _i18n.getString("Export_Folder_Menu_Item"),
             7500,
             69);   
        
        // Add "Export Folder as HTML" menu item in "File" of FolderBrowserWnd
        //
        _core.addWndMenuItem(this, "FolderBrowserWnd",
			 "File/Export Folder as Web Page...", 
			 menuItemParamsFB);
	// Starts disabled. handleViewNodeSelectedEvt votes it on only for eligible folder nodes, and
	// handleViewNodeDeselectedEvt votes it off again.
	_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", 
			"File/Export Folder as Web Page...", false);


        // menuItemParamsFB is rebuilt for the popup item. The popup item's path is the localised
        // label itself, so the very same string must be used when registering its handler and when
        // voting on it.
        menuItemParamsFB = new MenuItemParams(_i18n.getString("Export_Folder_Menu_Item"),
                     7000,
                     69);   
        
        // Add "Export Folder as HTML" menu item in the FolderBrowserWnd popup
        //
        _core.addPopupMenuItem(this, "FolderBrowserWndPopup",
                     _i18n.getString("Export_Folder_Menu_Item"),
                     menuItemParamsFB);
        // The popup vote starts false. handlePopupOpenEvts copies the folder window's vote into it
        // each time the popup opens.
        _core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup",
                     _i18n.getString("Export_Folder_Menu_Item"), false);

    }

    


    //---------------------------------------------------------------------------
    /**
     */  
    public void addEvtHandlers() 
            throws Exception
    {
        // Flags shared by the window activation and close handlers, which may run on any thread.
        // The menu handlers instead ask for a non-Swing thread, so their exports and synchronous
        // event waits run off the Swing event thread.
        int wet = Core.EXEC_SYNC | Core.EXEC_ANY_THREAD;

        // Handlers are bound by method name, so each named method here must keep that exact name
        // and a parameter type that fits the event it receives.
        _core.registerForWndMenuItemEvt(this,
                             "CMapWnd",
                             "File/View Web Page", new MenuItemChosenEvt(),
                             this, "MenuActionFiredPreviewWebPage", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // Runs after every map save, so toolbar visibility and the View Web Page vote follow the
        // server the map now lives on.
        _core.registerForModuleEvt(this,
                             new CMapMapSavedEvt(), this,
                             "handleCmapSavedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // Register for "Export" menu item chosen in CMapWnd
        _core.registerForWndMenuItemEvt(this, 
                             "CMapWnd", 
                             "File/Export/WEB", new MenuItemChosenEvt(),
                             this, "MenuActionFired", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		// Activation records the focused window and map that almost every other handler depends
		// on.
		_core.registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(), this,
				"handleWndActivatedEvt", wet);

		// Closing a cmap window clears the cached map (see handleWndClosedEvt).
		_core.registerForWndEvt(this, "CMapWnd", new WndClosedEvt(), this,
				"handleWndClosedEvt", wet);

        // Selection and deselection in the folder browser drive the enable vote for "Export Folder
        // as Web Page".
        _core.registerForModuleEvt(this,
                             new ViewNodeSelectedEvt(), this,
                             "handleViewNodeSelectedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        _core.registerForModuleEvt(this,
                             new ViewNodeDeselectedEvt(), this,
                             "handleViewNodeDeselectedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        _core.registerForWndMenuItemEvt(this,
                             "FolderBrowserWnd",
                             "File/Export Folder as Web Page...", new MenuItemChosenEvt(),
                             this, "handleExportHTMLFolder", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // The popup item uses the same localised label string that addMenus used when it added the
        // item.
        _core.registerForPopupMenuItemEvt(this,
                             "FolderBrowserWndPopup",
                             _i18n.getString("Export_Folder_Menu_Item"), new MenuItemChosenEvt(),
                             this, "handleExportHTMLFolderPopup", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // On popup opening, the popup item copies the folder window's current vote for the
        // matching menu item.
        _core.registerForPopupEvt(this, 
                             "FolderBrowserWndPopup",
                             new PopupOpeningEvt(), this, 
                             "handlePopupOpenEvts", 17);

    }



    //---------------------------------------------------------------------------
    /**
     */
    public void getFromCore() 
            throws Exception
    {
        // Nothing for now
    }
    
    
    //---------------------------------------------------------------------------
    /**
     */
    public void initCompleted()
    {
		// Application settings are cached here and read again on every window activation.
		_cmapSettings = (CMapSettings) _core.getAppSettings(); 

		try { 

			// Look up the map renderer module.
			_cmapRenderMod = (CMapRenderMod) _core.getModule("nlk.cmap.CMapRenderMod"); 

			// Register this module as part writer for cmaps.
			PartWriterRegistrationEvt pwreHtml =
			  new PartWriterRegistrationEvt(this,     
			  "x-cmap/x-storable",  
			  "htmltextRegistrant", 
			  this, 
			  0); 
			// Registration is posted as a module event with this object as the part writer for the
			// cmap storage type. On any failure, the stack trace is printed, Exiting is given the
			// message, and the renderer reference is cleared.
			_core.postModuleEvt(pwreHtml); 
			System.out.println("HMTLExportMod :: initCompleted: Registered my partWriter.");
        }
		catch(Exception xcp) { 
			xcp.printStackTrace(); 
			Exiting.exitWithMessage("HMTLExportMod :: initCompleted: Could not register my partWriter."); 
			_cmapRenderMod = null; 
		}
    }

        
    /**
     * Sizes the View button to its own text. Width is the string width plus 6 and height is the
     * font height plus 4: a label 80 pixels wide with a 14-pixel font height gives 86x18. Setting
     * minimum, maximum and preferred size to copies of that Dimension stops the toolbar layout
     * from stretching the button.
     */
    public void initToolbar() {    
	_bview.setText(_i18n.getString("View_Web_Page"));
	_bview.setFont(_font);    
    _bview.setAlignmentX(Component.LEFT_ALIGNMENT);

    Dimension d = new Dimension();
    d.width =
	_bview.getFontMetrics(_font).stringWidth(_bview.getText()) + 6;
    d.height =_bview.getFontMetrics(_font).getHeight() + 4;
    _bview.setMinimumSize(new Dimension(d));
	_bview.setMaximumSize(new Dimension(d));
    _bview.setPreferredSize(new Dimension(d));
    _bview.setMargin(new Insets(0, 0, 0, 0));
    _bview.addActionListener(new addViewPageListener());
    
    // The URL field is read-only and pinned to 70x19 by setting its size, minimum and preferred
    // size alike. Pressing Enter in it also opens the preview.
    _tURL.setEditable(false);
     _tURL.setFont(_font);
    _tURL.setAlignmentX(Component.LEFT_ALIGNMENT);
    _tURL.setSize(new Dimension(70, 19));
    _tURL.setMinimumSize(new Dimension(70, 19));
    _tURL.setPreferredSize(new Dimension(70, 19));
     _tURL.addActionListener(new addListenerText());

     // The icon folder name comes from the bundle. The null check means the icon is loaded from
     // the classpath only once and reused afterwards.
     _iconPath = _i18n.getString("icons");
     if (_embedCodeIcon == null){
         _embedCodeIcon = new ImageIcon(getClass().getResource(_iconPath + "embedcode.png"));
     }   

     _bdisplayEmbedCode.setFont(_font);
     _bdisplayEmbedCode.setIcon(_embedCodeIcon);
     _bdisplayEmbedCode.setToolTipText(_i18n.getString("Embed_Code_Tooltip"));
      _bdisplayEmbedCode.addActionListener(new DisplayEmbedCodeListener());
    }

 /**
  * Listener for the View button. Like the URL field's listener below, it opens the preview.
  */
 class addViewPageListener implements ActionListener {
	 public void actionPerformed(ActionEvent e){			
		previewPage();
    }
}		
        
class addListenerText implements ActionListener{
	 public void actionPerformed(ActionEvent e){			
		previewPage();
    }
}

/**
 * Listener for the embed-code button, which opens the dialog built by
 * createDisplayEmbedCodeDialog.
 */
class DisplayEmbedCodeListener implements ActionListener{
	 public void actionPerformed(ActionEvent e){			
		displayEmbedCode();
    }
}
        
    /**
     * Calls cmapURL first, so _cmapUrl and _cmapViewerUrl describe _currentCMap before the text
     * field is filled and before the embed-code button is considered.
     */
    public void addButtons(CoreWnd coreW){

	cmapURL();

	String group = "HTML";
	_tURL.setText(_cmapUrl);
    	_tURL.enable();
        _bview.enable();
        _tsepar.enable();

	// Every item goes into the "HTML" group, so dropButtons can also remove anything left over
	// group-wide.
	coreW.addToolBarItem(_tsepar, 1015, -1, 1, group);
	coreW.addToolBarItem(_bview, 1015, -1, 1, group);
        coreW.addToolBarItem(_tsepar, 1035, -1, 1, group);
	coreW.addToolBarItem(_tURL, 1036, -1, 1, group);

        // The embed-code button is offered only when cmapURL found a viewer for the map's server.
        if(_cmapViewerUrl != null) {
            coreW.addToolBarItem(_bdisplayEmbedCode, 1037, -1, 1, group);
        }

    }

    /**
     * The widgets are disabled even when no window is given. With a window, the named items are
     * removed first and then whatever remains in the group.
     */
    public void dropButtons(CoreWnd coreW){
	String group = "HTML";

	_tURL.disable();
	_bview.disable();

	if(coreW != null){  
	  coreW.removeToolBarItem(_tURL);
	  coreW.removeToolBarItem(_bview);
          coreW.removeToolBarItem(_bdisplayEmbedCode);
          coreW.removeToolBarItems(group);
	}
    }	
    
 	//---------------------------------------------------------------------------
    /**
	   * Shows or hides the web toolbar after a map was saved, depending on
	   * whether the map lives on the local server.
	   */ 
      public void handleCmapSavedEvt(CMapMapSavedEvt cMsaveevt)  
        { 

          // Only a successful save, meaning the event carries no exception, changes the toolbar. A
          // failed save leaves everything as it was.
          if (cMsaveevt._xcp == null) 
          {

    	     try { 

    	       CoreWnd cw = cMsaveevt._cmapComp.getContainingCoreWnd(); 

    	       // The server id is read from _currentCMap, the map last focused through
    	       // handleWndActivatedEvt. The window to change comes from the component that was
    	       // saved.
    	       ResourceInfo ri = _currentCMap.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
    		   ObjectId cmapId = null;

    		   cmapId = ri.getCachedServerId();
    		   ObjectId myCmapsId = null;


    			myCmapsId = ServerList.getServerList().getLocalServerId();

    		   String cmapIds = cmapId.toString();
    		   String myCmapsIds = myCmapsId.toString();

    		   boolean viewWebPage = false;
    		   // A map on the local server gets no web page: its buttons are removed and the menu
    		   // vote stays false. A map on any other server gets the buttons and an enabled menu
    		   // item.
    		   if (cmapIds.equalsIgnoreCase(myCmapsIds)) 
    		   {
    		   	       dropButtons(cw);
    		   }
    		   else
    	       {
    					viewWebPage = true;
    					addButtons(cw);

    	        }          	

    	          // The vote goes to _coreWnd, the window recorded by the last activation or close
    	          // event. Any exception in this block only prints a trace.
    	          _coreWnd.setMenuItemEnableVote(this, "File/View Web Page", viewWebPage);    
             }
    	    catch (Exception xcp) { xcp.printStackTrace(); }

          }
        }


	//-------------------------------------------------------------------------------------
public synchronized void handleViewNodeDeselectedEvt(BaseEvt evt) 
			throws Exception
	{

		// The cast relies on this handler being registered only for ViewNodeDeselectedEvt. Any
		// deselection disables folder export until a new selection votes again.
		ViewNodeDeselectedEvt vnde = (ViewNodeDeselectedEvt) evt;
		_folderBrowserWnd = vnde._folderBrowserWnd;
		
		 _folderBrowserWnd.setMenuItemEnableVote(this,
		 "File/Export Folder as Web Page...", false);
	}

	//------------------------------------------------------------------------------------ 
	public void handlePopupOpenEvts(PopupOpeningEvt poe) 
	{
		// The popup's owning window is where the folder menu vote was stored by the selection
		// handlers.
		CorePopup cp = poe._corePopup;
		CoreWnd folder = poe._corePopup.getComponentsWindow();

		// Only the folder-browser popup is handled. Its item mirrors the window's own vote, so the
		// window menu and the popup menu stay in step.
		if (cp.getContainerType().equals("FolderBrowserWndPopup")) {
			try {
			boolean EHpopup = folder.getMenuItemEnableVote(this, "File/Export Folder as Web Page...");
			cp.setMenuItemEnableVote(this, _i18n.getString("Export_Folder_Menu_Item"), EHpopup);
			} 
			catch (Exception xcp) {
			System.out.println("stack trace in HTMLExportMod::hndlePopupOpenEvts");
			xcp.printStackTrace();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	public synchronized void handleExportHTMLFolderPopup(MenuItemChosenEvt micEvtFolder) throws Exception 
	{
		// The popup and the window menu both hand the whole folder export to HTMLExportMgr.
		// synchronized serialises it with the module's other synchronized handlers.
		_html.exportFolder(micEvtFolder);
	
	}

	//----------------------------------------------------------------------------------------------
	public synchronized void handleExportHTMLFolder(MenuItemChosenEvt micEvtFolder) throws Exception 
	{
		_html.exportFolder(micEvtFolder);
	}

	//-------------------------------------------------------------------------------------------------

		public synchronized void MenuActionFiredPreviewWebPage(MenuItemChosenEvt mie) throws Exception {
			// The menu choice, the View button and the URL field all share previewPage.
			previewPage();
		}

	//--------------------------------------------------------------
	public void cmapURL(){
		
		// Builds the map's web address from its cached server id, resource id and file name. An
		// exception before the viewer step (for instance with no map in focus) leaves both
		// previous URLs in place and only prints a trace.
		try{
		 ConceptMap cmap = _currentCMap.getGraphicalConceptMapRef().getConceptMapRef();
		
		 ResourceInfo ri = cmap.getResourceInfoRef();
		
		_cmapUrl = URLFormatter.generateURL(ri.getCachedServerId(), ri.getResourceId(), ri.getFilename());

                // Get the viewer URL if the viewer is available
                // Set it to null if it isn't available
                _cmapViewerUrl = null;

                // The viewer URL is set only when the server derived from the map URL reports the
                // viewer available. Otherwise it stays null, and neither the embed-code button nor
                // an iframe is produced.
                String serverUrl = CmapViewerHelper.getServerUrl(_cmapUrl);

                if(CmapViewerHelper.isAvailable(serverUrl))  {
                    _cmapViewerUrl = CmapViewerHelper.getViewerUrl(_cmapUrl);
                }
		}
		catch (Exception xcp)
		{
			xcp.printStackTrace();
			
		}
	}

		public void handleWndClosedEvt(WndClosedEvt evt) throws Exception {

        // Save the coreWnd reference.
        _coreWnd = evt._coreWnd;
        // Closing any cmap window, not only the one in focus, clears _currentCMap and _jobA. The
        // next activation of a cmap window sets the map again.
        if(_coreWnd instanceof CMapComponentWndInterface) {  
            _jobA = null;
            _currentCMap  =  null;
        }     
    }

	public void handleWndActivatedEvt(WndActivatedEvt evt) throws Exception {

		// Activation of a window that is already closed is ignored, leaving _coreWnd and
		// _currentCMap unchanged.
		if(evt._coreWnd.isClosed()) return; 
	
		_coreWnd = evt._coreWnd;
	
    	// _currentCMap and _drawingContext change only for cmap windows. For other windows the
    	// previously focused map stays current.
    	if(_coreWnd instanceof CMapComponentWndInterface) {  
    	    _currentCMap  =  ((CMapComponentWndInterface)_coreWnd).getCMapComponentInFocus();
    	    if(_currentCMap != null) { 				
    			_drawingContext  = _currentCMap.getDrawingContext();
   			}
   		} 
		
		_cmapSettings = (CMapSettings)_core.getAppSettings();
		
			ResourceInfo ri = _currentCMap.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
			// SAVED_ONCE is a transient value on the resource info. A value of 0 is treated like a
			// local map (buttons dropped, menu disabled), while a missing value does not block the
			// web page.
			Integer iSavedOnce = (Integer)ri.getTrans("SAVED_ONCE");
			
			 ObjectId cmapId = null;
			 ObjectId myCmapsId = null;
			
			cmapId = ri.getCachedServerId();
			myCmapsId = ServerList.getServerList().getLocalServerId();

			// Without both ids no decision is made, and the toolbar and vote are left as they
			// were.
			if ((cmapId == null)||(myCmapsId == null)) 	return;
			
			boolean viewWebPage = false;

			// Cases: map on the local server gives off; SAVED_ONCE equal to 0 gives off; any other
			// case gives buttons added and View Web Page enabled.
			if (cmapId.toString().equalsIgnoreCase(myCmapsId.toString())) 
			{
						viewWebPage = false;
						dropButtons(_coreWnd); 
			}
			else if ((iSavedOnce != null) && (iSavedOnce.intValue() == 0)) 
			{
						viewWebPage = false;
						dropButtons(_coreWnd);
			}
			else
			{
						viewWebPage = true;
						addButtons(_coreWnd);
			}
			_coreWnd.setMenuItemEnableVote(this, "File/View Web Page", viewWebPage); 

	}
        
	// Asks on a separate thread whether the modified map should be saved before previewing it
	protected class HNDLCMapChangedDLG extends Thread {

		/**
		 * Both fields are set by previewPage before start(). run reads them on the new thread.
		 */
		public CMapWnd _wnd;
		public ResourceInfo _ri;

		/**
		 * Runs the save prompt off the caller's thread, so previewPage returns at once and the
		 * preview happens later, from RequestChangesBeSaved.
		 */
		public void run() {
			RequestChangesBeSaved(_wnd, _ri);
		}

	}

	/**
	 * Asks whether to save the modified map before previewing it. Button index 0 saves, waits for
	 * the saved reply, releases any lock token and previews. Index 1 previews once without saving.
	 * Any other result, such as Cancel at index 2 or a closed dialog, does nothing. Returns true
	 * only when a preview was started.
	 */
	public boolean RequestChangesBeSaved(CMapWnd wnd, ResourceInfo ri) {

			String[] args = new String[1];
			args[0] = ri.getResourceName();

			String[] options = new String[3];
			options[0] = _i18n.getString("Save_Changes_Yes");
			options[1] = _i18n.getString("Save_Changes_No");
			options[2] = _i18n.getString("Save_Changes_Cancel");

			// The prompt is parented to wnd, which previewPage took from _coreWnd.
			wnd.toFront(); // make sure the right wnd is in front before displaying

			int iRetValue = CoreOptionPane.showMessage(wnd,_i18n.getString("Save_Changes_Title"), _i18n.getString("Save_Changes_Comment"), options, _i18n.getString("Save_Changes_Yes"));

			switch (iRetValue) {
				// Yes
				case 0 :
					{
					
					// The save event is sent on behalf of this module for the window's focused
					// component. That component's canvas is shrunk to fit before saving.
					CMapSaveMapEvt sme = new CMapSaveMapEvt(_thisMod);

					sme._cmapComp = wnd.getCMapComponentInFocus();  

					sme._cmapComp.shrinkCanvasToFit();                               

					try { 
	
							// The synchronizer posts the save and waits for one CMapMapSavedEvt
							// reply. The reply is read right after go returns.
							EventSynchronizer es = new EventSynchronizer(_core, this, sme, new CMapMapSavedEvt(), -1, 1);
							es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
							
							CMapMapSavedEvt savedReply = (CMapMapSavedEvt)es.getReplyEvent();
							

							// A null _xcp on the reply means the save succeeded. Otherwise its
							// trace is printed and no preview happens.
							if (savedReply._xcp == null) {

								ResourceInfo ri2 = savedReply._cmapComp.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
								// A save can leave a lock token in the transient CMVM_LOCK_TOKEN.
								// It is released through a ReleaseResourceLockEvt, and both token
								// keys are removed even when posting the release fails.
								LockToken lt = (LockToken)ri2.getTrans("CMVM_LOCK_TOKEN");
								
								
								if (lt != null)  {                                                        
									ReleaseResourceLockEvt rrle = null;                              
									rrle = new ReleaseResourceLockEvt(_thisMod, lt, null);  
									System.out.println("\n EHF :: -   4. Releasing lockToken = " + lt + "\n");
									try {
										 _core.postModuleEvt(rrle);
									}
									catch (Exception xcp) {
									xcp.printStackTrace();
									}
									ri2.removeTrans("CMVM_LOCK_TOKEN");
									ri2.removeTrans("CMVM_REQUESTED_LOCK_TOKEN");
								}
								// If MAP_MODIFIED were still 1 at this point, previewPage would
								// start another prompt thread instead of showing the page.
								previewPage();
								return true;
							}
							else{
									System.out.println("EHF :: - Error trying to save the map 1.");
									savedReply._xcp.printStackTrace();
									return false;
								}
							}
					catch (Exception xcp)  
					   { 
						   System.out.println("EHF :: - Error Savomg Map 2.");
							xcp.printStackTrace();
							return false;
					   }
					}// Case Yes
					
					// Case No
					case 1:
						// preview without saving the changes
						_dontSave = true;
						// _dontSave makes previewPage skip the modified check this one time.
						// previewPage resets it to false when it finishes.
						previewPage();
						return true;
					default:
					return false;
				} // switch  

		}

    	public  boolean verifyMapChanges()
    	{
		return false;
    	}

    //-------------------------------------------------------------------------------------------
    // previewPage 
    //-------------------------------------------------------------------------------------------
    public void previewPage() {
    	HTMLJob job;  
    	job = new HTMLJob(_currentCMap);      
    	ConceptMap cm = job.cMap;   

    	    String cmUrl = null;  
    		CMapWnd wnd = (CMapWnd)_coreWnd;

    		ResourceInfo ri = null;
    		try {
    		 // A missing map or resource info is swallowed. With ri null, neither branch below
    		 // runs and only _dontSave is reset.
    		 ri = _currentCMap.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
    		} catch (Exception e) {}
    		if (ri != null) {
    		Integer iModified = (Integer)ri.getTrans("MAP_MODIFIED");

    		// Modified (MAP_MODIFIED equal to 1) and not already declined: the work goes to the
    		// prompt thread and this call ends. The preview then comes from RequestChangesBeSaved.
    		if (((iModified != null) && (iModified.intValue() == 1)) && (_dontSave == false))
    		{  
    		   System.out.println("\n EHA :: Need to save this Map before View HTML Version.\n"); 

    			HNDLCMapChangedDLG chgThread = new HNDLCMapChangedDLG();

    			chgThread._ri = ri;
    			chgThread._wnd = wnd;
    			chgThread.start();
    		}
    		else
    		{ 
    		        try { 

                        System.out.println("\n EHP ::  The URL is: " + _cmapUrl + "\n");
                    }
                    catch (Exception xcp) {}
     
                    // With no URL computed by cmapURL, a fixed default site address is shown
                    // instead.
                    if (_cmapUrl == null) { 

                           System.out.println("\n EHP :: CmapWebSite URL in resource file is invalid using default.\n");

                           _cmapUrl = "http://www.vendor.example/";
                    }

					try { 

						System.out.println("\n EHP ::  Show CMap URL: " + _cmapUrl + "\n");

						// Opening is delegated by posting a ShowResourceInWnd event. It carries
						// the URL and a ResourceInfo built from fixed strings with an x-unknown
						// MIME type.
						ShowResourceInWnd_URL_ResInfoEvt srurl;
						srurl = new ShowResourceInWnd_URL_ResInfoEvt(this);
						srurl.url = new URL(_cmapUrl);  
						srurl.resInfo  = new ResourceInfo("MenuActionFiredPreviewWebPage",
															"CMap Web Site", "Acme", "Acme", new MIMEType("x-unknown", "x-unknown")); 
						_core.postModuleEvt(srurl);
					}
					catch (Exception xcp) { xcp.printStackTrace(); }
				} // else 
    		}
				// Reset on every path through the method, so a "No" answer suppresses the prompt
				// for exactly one preview.
				_dontSave = false;
	}
	//-----------------------------------------------------------------------------------------
		/**
		 * Display the embed code dialog
		 */
		public void displayEmbedCode() {
			// The dialog is built once and kept. Later calls only refresh the text, so checkbox
			// states persist between openings.
			if (_displayEmbedCodeDialog == null) {
				// the dialog has not been created
				_displayEmbedCodeDialog = createDisplayEmbedCodeDialog();
				_displayEmbedCodeDialog.setSize(600, 400);
				_displayEmbedCodeDialog.centerOnScreen();
			}

			// Set the text
			String embedCode = getEmbedCode();
			// The text is recomputed on every opening, because the focused map and its bounds may
			// have changed since the last one.
			_tEmbedCode.setText(embedCode);

			_displayEmbedCodeDialog.setVisible(true);
		}

		/**
		 * Get the embed code for the map
		 * 
		 * @return the iframe HTML, or an empty string when there is no viewer URL
		 */
		public String getEmbedCode() {
			StringBuilder sb = new StringBuilder();

			// Returns an empty string when cmapURL found no viewer URL.
			if (_cmapViewerUrl != null) {
				StringBuilder url = new StringBuilder(_cmapViewerUrl);
				int width = VIEWER_DEFAULT_WIDTH;
				int height = VIEWER_DEFAULT_HEIGHT;
                // Get the dimensions from the map bounds

                CMapComponent cmc = ((CMapWnd)_coreWnd).getCMapComponentInFocus();
                GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
                Rectangle2D rect = gcm.getPrintBounds2D(cmc.getDrawingContext());

                // Set width and height
				if (rect != null) {
					// The far edge of the print bounds gives the size. Bounds x=20, y=10, width
					// 500, height 300 give 520 by 310. With title, toolbar and footer checked,
					// width rises to 640 and height to 310+72+31+68=481. Padding then gives 720 by
					// 529.
					width = (int) (rect.getWidth() + rect.getX());

					height = (int) (rect.getHeight() + rect.getY());

                    System.out.printf("Cmap bounds = %f, %f\n", rect.getWidth(), rect.getHeight());

					// Increase height by the selected border height
					if (_chkTitle.isSelected()) {
						if (VIEWER_DEFAULT_WIDTH > width) {
							width = VIEWER_DEFAULT_WIDTH;
						}
						height += VIEWER_TITLE_HEIGHT;
					}
					if (_chkToolbar.isSelected()) {
						if (VIEWER_DEFAULT_WIDTH > width) {
							width = VIEWER_DEFAULT_WIDTH;
						}
						height += VIEWER_TOOLBAR_HEIGHT;
					}
					if (_chkFooter.isSelected()) {
						if (VIEWER_DEFAULT_WIDTH > width) {
							width = VIEWER_DEFAULT_WIDTH;
						}
						height += VIEWER_FOOTER_HEIGHT;
					}
					if (_chkCmapBorder.isSelected()) {
						height += VIEWER_BORDER_HEIGHT;
					}

					// Pad the iframe size
					if (width > 0){
						// Padding applies only to positive sizes. A non-positive size falls back
						// to the defaults, 640 or 480.
						width += VIEWER_IFRAME_WIDTH_ADJ;
					} else {
						width = VIEWER_DEFAULT_WIDTH;
					}

					if (height > 0) {
						height += VIEWER_IFRAME_HEIGHT_ADJ;
					} else {
						height = VIEWER_DEFAULT_HEIGHT;
					}
				}

                // Title
				if (!_chkTitle.isSelected()) {
                    // Only choices that differ from the dialog's initial state add a parameter:
                    // title, toolbar and footer start checked, the rest unchecked. So untouched
                    // settings add none. The first parameter takes '?', later ones '&'. Title and
                    // toolbar unchecked give "...?title=false&toolbar=false".
                    if (url.indexOf("?") < 0) {
                        url.append("?").append("title=false");
                    } else {
        				url.append("&").append("title=false");
                    }
				}

                // Toolbar
				if (!_chkToolbar.isSelected()) {
                    if (url.indexOf("?") < 0) {
                        url.append("?").append("toolbar=false");
                    } else {
        				url.append("&").append("toolbar=false");
                    }
				}

                // Border
				if (_chkCmapBorder.isSelected()) {
                    if (url.indexOf("?") < 0) {
                        url.append("?").append("cmapBorder=true");
                    } else {
        				url.append("&").append("cmapBorder=true");
                    }
				}

                // Footer
				if (!_chkFooter.isSelected()) {
                    if (url.indexOf("?") < 0) {
                        url.append("?").append("footer=false");
                    } else {
        				url.append("&").append("footer=false");
                    }
				}

                // Annotation enabled
				if (_chkAnnotationEnabled.isSelected()) {
                    if (url.indexOf("?") < 0) {
                        url.append("?").append("annotationEnabled=true");
                    } else {
        				url.append("&").append("annotationEnabled=true");
                    }
				}

                // Scale to fit
				if (_chkScaleToFit.isSelected()) {
                    if (url.indexOf("?") < 0) {
                        url.append("?").append("scaleToFit=true");
                    } else {
        				url.append("&").append("scaleToFit=true");
                    }
				}

				// Width and height are the values computed above, or 640 and 480 when the map
				// reported no print bounds.
				sb.append("<iframe src=\"").append(url)
						.append("\" width=\"").append(width)
						.append("\" height=\"").append(height)
						.append("\" frameborder=\"0\">").append("</iframe>");
			}

			return sb.toString();
		}

		/**
		 * Update the embed code field
		 */
		public void updateEmbedCode() {
			// Set the text
			String embedCode = getEmbedCode();
			// Called by the checkbox listener on every state change. It needs _tEmbedCode and the
			// checkboxes, which exist only after createDisplayEmbedCodeDialog has run.
			_tEmbedCode.setText(embedCode);
		}

        /**
         * Create a dialog for displaying the embed code
         *
         * @return a display embed code dialog
         */
        protected CoreDialog createDisplayEmbedCodeDialog() {
            // Creates the text area and all six checkboxes as fields. getEmbedCode reads those
            // fields, so it depends on this method having run first.
            CoreDialog dialog = new CoreDialog(_coreWnd, _i18n.getString("Embed_Code_Dialog_Title"), true);
            JLabel lblCopyInstructions = new JLabel(_i18n.getString("Embed_Code_Copy_Instructions"));
            lblCopyInstructions.setFont(_font);

            // Three rows by 80 columns, word-wrapped inside a scroll pane, so long iframe code
            // stays readable.
            _tEmbedCode = new JTextArea(3,80);
            _tEmbedCode.setFont(_font);
            _tEmbedCode.setLineWrap(true);
            _tEmbedCode.setWrapStyleWord(true);
            JScrollPane embedCodeScrollPane = new JScrollPane(_tEmbedCode);

            JLabel lblQueryParameters = new JLabel(_i18n.getString("Embed_Code_Query_Parameters"));
            lblQueryParameters.setFont(_font);
            _chkTitle = new JCheckBox(_i18n.getString("Embed_Code_Title"));
            _chkTitle.setFont(_font);
            // Title, toolbar and footer start checked, and border, annotation and scale-to-fit
            // start unchecked. This matches the parameters getEmbedCode adds only for changed
            // choices.
            _chkTitle.setSelected(true);
            _chkCmapBorder = new JCheckBox(_i18n.getString("Embed_Code_CmapBorder"));
            _chkCmapBorder.setFont(_font);
            _chkToolbar = new JCheckBox(_i18n.getString("Embed_Code_Toolbar"));
            _chkToolbar.setFont(_font);
            _chkToolbar.setSelected(true);
            _chkFooter = new JCheckBox(_i18n.getString("Embed_Code_Footer"));
            _chkFooter.setFont(_font);
            _chkFooter.setSelected(true);
            _chkAnnotationEnabled = new JCheckBox(_i18n.getString("Embed_Code_AnnotationEnabled"));
            _chkAnnotationEnabled.setFont(_font);
            _chkScaleToFit = new JCheckBox(_i18n.getString("Embed_Code_ScaleToFit"));
            _chkScaleToFit.setFont(_font);
            JButton okBtn = new JButton(_i18n.getString("ok"));

            JPanel pMain = new JPanel(new BorderLayout());
            pMain.setBorder(new EmptyBorder(13, 13, 13, 13));

            dialog.getContentPane().setLayout(new BorderLayout());
            dialog.getContentPane().add(pMain);

            Box bSouth = Box.createHorizontalBox();
            bSouth.setBorder(new EmptyBorder(10, 0, 0, 0));
            bSouth.add(Box.createHorizontalGlue());
            bSouth.add(okBtn);

            pMain.add(bSouth, BorderLayout.SOUTH);

            Box bQueryParameters = Box.createVerticalBox();
            bQueryParameters.add(lblQueryParameters);
            bQueryParameters.add(_chkTitle);
            bQueryParameters.add(_chkCmapBorder);
            bQueryParameters.add(_chkToolbar);
            bQueryParameters.add(_chkFooter);
            bQueryParameters.add(_chkAnnotationEnabled);
            bQueryParameters.add(_chkScaleToFit);

            JPanel pCenter = new JPanel(new BorderLayout());
            pCenter.add(lblCopyInstructions, BorderLayout.NORTH);
            pCenter.add(embedCodeScrollPane, BorderLayout.CENTER);
            pCenter.add(bQueryParameters, BorderLayout.SOUTH);
            pMain.add(pCenter, BorderLayout.CENTER);

            // One listener, shared by all six checkboxes, regenerates the code on each change.
            ItemListener queryParameterListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    updateEmbedCode();
                }
            };

            _chkTitle.addItemListener(queryParameterListener);
            _chkCmapBorder.addItemListener(queryParameterListener);
            _chkToolbar.addItemListener(queryParameterListener);
            _chkFooter.addItemListener(queryParameterListener);
            _chkAnnotationEnabled.addItemListener(queryParameterListener);
            _chkScaleToFit.addItemListener(queryParameterListener);

            // Setup Listeners
            okBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // OK only hides the dialog; displayEmbedCode reuses it on the next opening.
                    dialog.setVisible(false);
                }
            });

            return dialog;
        }

	/**
	 * Interactive export of the focused map. The order of the calls matters, because each step
	 * reads fields of the HTMLJob that the earlier steps filled.
	 */
	public synchronized void MenuActionFired(BaseEvt evt) throws Exception {

		// Cleared first. writeJPEG sets it when the save chooser is dismissed, and then nothing
		// else runs.
		_cancelExport = false;

		HTMLJob job;  

		job = new HTMLJob(_currentCMap);      

		// Shows the save chooser, then writes the JPEG. It fills fileName, mapName, mapNameHtml,
		// jpegNameHtml and lastKnownDirectory on the job.
		writeJPEG(job);  

		if (!_cancelExport) { 

			CoreProgressDialog cpr = new CoreProgressDialog(_i18n.getString("Window_Title_Current_Map"),
				_i18n.getString("Msg_Progress_Dialog") + " " + job.mapName, "", CoreProgressDialog.TYPE_INDETERMINATE,
				   _coreWnd, true);
			// An indeterminate progress dialog stays up for the rest of the export and is disposed
			// after the logo copy.
			cpr.showDialog(1, true);


			// getImageMap fills imageMap and divList and copies resources. getHtmlMetaTags fills
			// the keyword and description lists. writeHTML prints all four into the page.
			getImageMap(job);

			getHtmlMetaTags(job);   

			writeHTML(job);
			copyLogo(job);
			// copyLogo sets the shared logoCopied flag, and it is cleared right after the copy.
			_html.logoCopied = false;
			cpr.dispose();

			CoreOptionPane.showMessageDialog(_currentCMap,	_coreWnd.getTitle() + _i18n.getString("exportDone") + " " + job.mapNameHtml );

		}
	}
	
	//-------------------------------------------------------------------------------------
public synchronized void handleViewNodeSelectedEvt(ViewNodeSelectedEvt evt)
throws Exception
{
	ViewNodeSelectedEvt vnse = evt;  
	_folderBrowserWnd = vnse._folderBrowserWnd;
	_localView = vnse._isLocal;
	boolean EFHitemStatus = false;
	
	
		// Case table for the enable vote. Local view: the root folder gives off, any other folder
		// gives on, anything else gives off. Remote view: a node with server info gives off, a
		// folder gives on, anything else gives off.
		if (vnse._isLocal)
		{
			if (vnse._isRootFolder) EFHitemStatus = false; 
			else if (vnse._isFolder) EFHitemStatus = true;
			else EFHitemStatus = false;
		}
		else{ 
			if (vnse._serverInfo != null) EFHitemStatus = false;
			else if (vnse._isFolder) EFHitemStatus = true;
			else EFHitemStatus = false;
		}	
	_folderBrowserWnd.setMenuItemEnableVote(this,
	 "File/Export Folder as Web Page...", EFHitemStatus);
	
	// Only eligible folders are passed on to the manager, which keeps the selection for a later
	// export.
	if (EFHitemStatus)	_html.update(vnse);

}

//----------------------------  
  public ResourceReader getResourceReader(ResourceInfo riCmap, ResourceLink rl) {

			String resourceName = null; 
			
		
			try {  
	
					  ResourceReference rRef = rl.getResourceReferenceRef();  

						// The heuristic lookup gets both the cached and the current resource
						// names, along with the map's and the link's server and folder ids and the
						// link's cached MIME type.
						String[] names = new String[2];  
						names[0] = rl.getCachedResourceName();  
						names[1] = rl.getResourceName();  

					   // Uses the guest account and password, as the other reader and info lookups
					   // in this class do.
					   GetResourceReaderViaHeuristicEvt errvhe = new GetResourceReaderViaHeuristicEvt(this,
						 riCmap.getCachedServerId(),  
						 riCmap.getCachedProjectId(),  
						 rRef.getServerId(),  
						 rRef.getProjectId(),  
						 rRef.getResourceId(),  
						 rl.getCachedResourceMIMEType(), 
					   names,             
					   "guest", 
					   "guest",
					   null);  

					   GetResourceReaderViaHeuristicRepEvt repEvt;
					   try {    
								EventSynchronizer eventSync = new EventSynchronizer(_core, this);
								eventSync.addEventToPost(errvhe);
								eventSync.addExpectedReplyEvent(new GetResourceReaderViaHeuristicRepEvt());
								eventSync.setNrExpectedReplies(1);
								eventSync.setTimeout(-1);
													
								eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
													
								repEvt = (GetResourceReaderViaHeuristicRepEvt)eventSync.getReplyEvent();
					   }
					   catch(Exception xcp) {   
								// Any failure, inside or outside the wait, yields null. The
								// getImageMap callers show a null reader as a "Not Found" row.
								return null;

						}

							return repEvt._resourceReader;

			}//try    
			catch (Exception e) {

				return null;
			}               

		}

  /**
   * Fetches the ResourceInfo for the given ids with one synchronous request. Returns null, after
   * printing a trace, on any failure.
   */
  public ResourceInfo getResourceInSameServer(ObjectId serverId, ObjectId projectId, ObjectId resourceId)  
  {

	   ResourceInfo ri = null;


		try { 
			 GetResourceInfoEvt evt = 
				  new GetResourceInfoEvt(this,
				  serverId,     
				  projectId,     
				  resourceId,     
				  "guest", 
				  "guest",
				  null);        

				EventSynchronizer eventSync = new EventSynchronizer(_core, this);    
				eventSync.addEventToPost(evt);  
				 eventSync.addExpectedReplyEvent(new GetResourceInfoRepEvt());
				 eventSync.setNrExpectedReplies(1);
				 eventSync.setTimeout(-1); 

				 eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
				
				GetResourceInfoRepEvt repEvt =
					(GetResourceInfoRepEvt)eventSync.getReplyEvent();

				ri =  repEvt._resourceInfo;  

				return ri;  
		}
		catch (Exception e) { 
		   e.printStackTrace();
		   return null;
		}
	}

  /**
   * Non-interactive JPEG export. It paints the given component into an image in
   * job.defaultExportDirectory without a chooser, and records the resulting names on the job.
   */
  public void writeJPEG(HTMLJob job,  CMapComponent cmapComponent) { 
	  
	  CMapComponent  cmc = cmapComponent;
	  // Redrawn before anything else, so the paint further down shows the component's current
	  // state.
	  cmc.redrawAll();   

	  String mapName = "";     
	  String jpegName = "";
	  String jpegNameHtml = "";
	  String mapNameHtml = "";    
	  HTMLJob jpegJob = job; 

	  String mapPath = jpegJob.defaultExportDirectory; 
	  
	  try {
		 mapName = jpegJob.mapName;    
		 mapNameHtml = mapName; 

		File fexport = new File(jpegJob.defaultExportDirectory);
		 
		 jpegName = mapName;

		 // Adds .jpg unless the name already ends with it, in any case. "Map1" becomes "Map1.jpg",
		 // and "MAP.JPG" stays as it is.
		 if (!jpegName.toLowerCase().endsWith(".jpg"))
			 
			 jpegName = jpegName + ".jpg"; 

		 jpegNameHtml = jpegName;   
		 mapNameHtml = mapName;
 
			// Static, so the folder is remembered and used as the chooser's start folder by later
			// interactive exports.
			_lastKnownDirectory = jpegJob.defaultExportDirectory;

	
			mapPath = _lastKnownDirectory;
			// A separator is added only when missing: "/tmp/out" becomes "/tmp/out/", and
			// "C:\out\" stays as it is.
			if (!(mapPath.endsWith("\\") || mapPath.endsWith("/")))
			mapPath = mapPath + File.separator;

			// fileName has no extension, because writeHTML appends ".html" itself.
			job.fileName = mapPath + mapName;

		 jpegName = mapPath + jpegName;

	  FormatOptionSet fo = null;

	 fo = new JPGOptions(); 
	 ((JPGOptions)fo).setQuality(100); 

	Dimension d = cmc.getSize();
		
		// An RGB image the size of the component, pre-filled white. TYPE_INT_RGB pixels start
		// black, so areas the paint leaves untouched would otherwise be black.
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.createGraphics(); 
		g.setColor(Color.white);
		g.fillRect(0, 0, d.width+1, d.height+1);
      
      cmc.paint(g);


	// Jimi writes the image to jpegName at the quality set above.
	JimiWriter jw = Jimi.createJimiWriter(jpegName); 

	jw.setSource(bi);    

      	if (fo != null)                         
			 jw.setOptions(fo);                

	jw.putImage(jpegName);


	} // try    
	//-----------------------------------------------  
	catch (Exception xcp) {

	xcp.printStackTrace();
	}

	// The job fields are assigned after the try, so after a failure they still receive whatever
	// names were computed so far.
	job.mapName = mapName;
	job.jpegName = jpegName; 
	job.lastKnownDirectory = mapPath;
    job.mapNameHtml = mapNameHtml;
    job.jpegNameHtml = jpegNameHtml;
		  
  } 

	
	/*
	 * Operates on f and returns the lower-case extension or null
	 */
	public static String getExtension(String f) {
		// Returns the lower-cased text after the last dot. "map.HTML" gives "html". A leading dot,
		// as in ".profile", or a trailing dot, as in "name.", gives null.
		String ext = null;
		int i = f.lastIndexOf('.');

		if (i > 0 && i < f.length() - 1) {
			ext = f.substring(i + 1).toLowerCase();
		};
		return ext;
	}


/**
 * Length is preserved: each character listed in INVALID_CHARS becomes a space, so "a/b:c" becomes
 * "a b c".
 */
public static String eliminateChars(String stringToParse) { 

	String newString = stringToParse;
 
	
	StringBuffer sb = new StringBuffer(newString);   
	for (int i = 0; i < sb.length(); i ++) { 
		if (INVALID_CHARS.indexOf(sb.charAt(i)) >= 0)
			sb.setCharAt(i, ' ');
	}    
	
	return sb.toString();    

}   

/**
 * Drops every capital 'I' and keeps the last six remaining characters: "ab12I34567" becomes
 * "ab1234567" and then "234567". At least six characters must remain, or substring throws.
 */
public static String leaveNumbers(String resourceId) { 
 
String rId = resourceId; 
String invalid = "I";
	String newResourceId = "";
	
	for (int i = 0; i < rId.length(); i++) 
	{  
		int j = rId.substring(i, i+1).compareTo(invalid);
		if (j != 0)  newResourceId = newResourceId + rId.substring(i, i+1);
    }


	rId = newResourceId.substring(newResourceId.length() - 6); 
	newResourceId = rId;


return newResourceId;


}



  /**
   * Interactive JPEG export. A save chooser picks the page name and folder. The names for the
   * image, the page and the image map are derived from that choice, and the job's SimpleCMapComp
   * is painted to JPEG.
   */
  public void writeJPEG(HTMLJob job) { 

	  String mapName = "";     
	  String jpegName = "";
	  String jpegNameHtml = "";
	  String mapNameHtml = "";  
	  String tempMapName = "";
	  
	  try {
		 mapName = job.mapName;   
		 mapNameHtml = job.mapNameHtml; 

		SysUtils.HandlePossibleJFileChooserBug(); 

		JFileChooser fc = new JFileChooser()   
		{
				// The chooser approves only when res ends as YES_OPTION. Existing files, or
				// existing name.jpg or name.html siblings, trigger an overwrite confirmation
				// first.
				public void approveSelection(){

							int res = 0;
							// The messages come from the save-map dialog's bundle, shared with the
							// map save dialog.
							I18N dlgI18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");;
	
							if(getSelectedFile().exists())  {

								res = CoreOptionPane.showConfirmDialog(this, dlgI18n.getString("OverWriteMsg"));
							}
							else {

								if ((!getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".jpg"))) 
								{
									  File filetmp = new File(getSelectedFile().getAbsolutePath() + ".jpg");
									  if (filetmp.exists())
									  	res = CoreOptionPane.showConfirmDialog(this, dlgI18n.getString("OverWriteMsg"));
								}
								if ((!getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".html"))) 
								{
									  File filetmp = new File(getSelectedFile().getAbsolutePath() + ".html");
									  if (filetmp.exists())
									  	res = CoreOptionPane.showConfirmDialog(this, dlgI18n.getString("OverWriteMsg"));
								}
							}

	
							// An invalid name forces res to 2, which is never YES_OPTION, so the
							// chooser stays open for another choice.
							if(!EditLinkDialog.isResourceNameValid(
														getSelectedFile().getName()))  {

									CoreOptionPane.showMessageDialog(this, 
											dlgI18n.getString("ErrMsgNameContainsInvalidChar"), 
											dlgI18n.getString("ErrMsgInvalidName"), JOptionPane.ERROR_MESSAGE);
										res = 2;
							}

							// YES_OPTION is 0, the starting value of res. A new name with no
							// clashing .jpg or .html file is therefore approved without any
							// question.
							if(res == JOptionPane.YES_OPTION)
								super.approveSelection();
							}
						}; 
					   // Suggests the job's map name. The chooser opens in the remembered folder,
					   // or in its default folder when none is remembered.
					   fc.setSelectedFile(new File(mapName)); 

						File lkd = null;

                        if(_lastKnownDirectory == null) {
								fc.setCurrentDirectory(null);
						}
                        else  { 
								lkd = new File(_lastKnownDirectory); 
								fc.setCurrentDirectory(lkd); 
						}            
						File directoryExport = fc.getCurrentDirectory();

						fc.setDialogTitle(_i18n.getString("Window_Title_Current_Map")); 
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

						// Only the web page filter is offered
						fc.setAcceptAllFileFilterUsed(false);
						fc.setMultiSelectionEnabled(false);   

						FileFilter  filter = new FileFilter()     
						{   
						   // Directories stay visible for navigation. Files are listed only when
						   // their names end in lower-case ".html".
						   public boolean accept(File f) {
								 if( f.isDirectory()){
										return true;
									}
								 String fn = f.getName(); 
								 if (fn.endsWith(".html"))
										return true;
								 return false;

						   }

						  public String getDescription(){
							  return "Web Page (*.html)";
						  } 
						};   
						  fc.addChoosableFileFilter(filter);

				CMapComponent cmc = job.cMapComp; 

				// Shown through JFileChooserPlus on the Swing thread, parented to the job's map
				// component.
				int iRetVal = JFileChooserPlus.showSaveDialog_onSwingThread(fc, cmc);  

						// Any result other than approve sets _cancelExport and returns from inside
						// the try, so none of the job fields after the catch are assigned.
						if (iRetVal != JFileChooser.APPROVE_OPTION){ 
						_cancelExport = true; 

				_coreWnd.toFront(); 	

						  return;
					  }  

					  lkd = fc.getSelectedFile(); 
					  

				 mapName = fc.getSelectedFile().getName(); 

				 jpegName = mapName; 
				 mapNameHtml = mapName;
				 	
				 // Name cases: "Map1.html" and "Map1.htm" both give mapName "Map1", and "Map1"
				 // stays "Map1". Every case gives jpegName "Map1.jpg" and mapNameHtml "Map1.html".
				 if (mapName.toLowerCase().endsWith(".html") || mapName.toLowerCase().endsWith(".htm")) { 
					 
					 if (mapName.toLowerCase().endsWith(".html"))
						 mapName = mapName.substring(0, (mapName.lastIndexOf(".html")));

					 else if (mapName.toLowerCase().endsWith(".htm"))
						 mapName = mapName.substring(0, (mapName.lastIndexOf(".htm")));
					 jpegName = mapName + ".jpg"; 
					 mapNameHtml = mapName + ".html";
				 }
					 else { 

					 mapNameHtml = mapName + ".html";  
					 jpegName = mapName + ".jpg";  
					 

				 } 

			 // The chooser's current folder becomes the remembered folder and the base path of
			 // every output file.
			 _lastKnownDirectory = fc.getCurrentDirectory().toString();

			            mapName = _lastKnownDirectory;
						if (!(mapName.endsWith("\\") || mapName.endsWith("/")))
						mapName = mapName + File.separator; 

	FormatOptionSet fo = null;

	 fo = new JPGOptions(); 
	 ((JPGOptions)fo).setQuality(100); 

	  // Trace for folder "/out" and name "Map1": jpegNameHtml is "Map1.jpg" for the img SRC,
	  // jpegName becomes "/out/Map1.jpg", and mapName becomes "/out/Map1". That last value is
	  // later stored as job.fileName.
	  jpegNameHtml = jpegName;

		 jpegName = mapName + jpegName;
                                      
           mapName = jpegName.substring(0, (jpegName.lastIndexOf(".jpg")) );

           System.out.println("\n  ***** I got the SimpleCmapComp" + _currentCMap.toString() +"\n");
           // The job's SimpleCMapComp is prepared with headers and footers at its preferred size,
           // unscaled and uncentred. getImageMap later reads area coordinates from this same
           // component's drawing context.
           job.scmc.drawHeadersAndFooters(true); 
		   job.scmc.setSize(job.scmc.getPreferredSize());
		   job.scmc.scaleMapToComponent(false);
		   job.scmc.centerMapOnComponent(false);

        Dimension d = job.scmc.getPreferredSize();

		 BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		 Graphics g = bi.createGraphics(); 
		 g.setColor(Color.white);
		 g.fillRect(0, 0, d.width+1, d.height+1);     

         // The image uses the component's preferred size and a white background, as in the other
         // writeJPEG.
         job.scmc.paint(g);    
         job.scmc.repaint(); 

	JimiWriter jw = Jimi.createJimiWriter(jpegName); 

	jw.setSource(bi);    

        if (fo != null)                              
	   jw.setOptions(fo);                          
                                                    
	jw.putImage(jpegName);                          

	} // try    
	//-----------------------------------------------  
	catch (Exception xcp) { 
		
		xcp.printStackTrace();
	}

	// mapName and fileName both hold the full path without an extension, and writeHTML appends
	// ".html" to fileName.
	job.mapName = mapName;
	job.fileName = mapName;
	job.jpegName = jpegName; 
	job.lastKnownDirectory = _lastKnownDirectory; 
        job.mapNameHtml = mapNameHtml;
        job.jpegNameHtml = jpegNameHtml;

  }  

	// to get the list of concepts in the ConceptMap
    //   
	public static String getListConcepts(ConceptMap cmap){
		
		
		// Builds the KEYWORDS meta content. It holds the author (if usable), a fixed list of
		// terms, the map name and up to 20 concept labels, joined by ", ", then cleaned of invalid
		// characters, escaped and flattened to one line.
		ConceptMap cm = cmap;   
		
		String listConcepts = "";
		String sTmp = "";
		 Enumeration concepts = cm.getConceptRefs(); 

		StringBuffer sb = new StringBuffer();
		int numConcepts = 0 ;   

		sTmp = cm.getResourceInfoRef().getResourceAuthor();    
		
			// The author name is replaced by the e-mail field when it is empty or contains '@'
			// after its first character. Whichever value results is appended only if it contains
			// no '@' at all.
			if ((sTmp == null) || (sTmp.length() <= 0) || (sTmp.indexOf("@") > 0))
					sTmp = cm.getResourceInfoRef().getResourceAuthorEmail();    

			if ((sTmp != null) && (sTmp.length() > 0) && (sTmp.indexOf("@") < 0))
				sb.append(sTmp).append(", "); 
		
        String conceptMapString = "Concept Map";
		// The localised term is used only when a PrivServer exists and is not remote. Otherwise
		// the English literal stays.
		if (PrivServer.getPrivServer() != null && !(PrivServer.getPrivServer().isRemote())) {
	    	conceptMapString = _i18n.getString("Concept_Map");
        } 
		
		sb.append(conceptMapString).append(", cmap, CmapTools, Acme");

		if ((sTmp = cm.getResourceInfoRef().getResourceName()) != null) sb.append(", ").append(sTmp);

		
		
		// At most 20 non-empty labels are used, and null or empty labels don't count. Whitespace
		// inside a label collapses, and each token is preceded by a space, so "Water\n cycle" adds
		// ",  Water cycle".
		while (concepts.hasMoreElements() && (numConcepts < 20))   
		{       
			Concept concept = (Concept)concepts.nextElement(); 
			if ((sTmp = concept.getLabel()) != null) 
			{
				if (sTmp.length()>0)  
				{     
					sb.append(", ");  
					StringTokenizer stk = new StringTokenizer(sTmp); 
					while (stk.hasMoreElements())    
					{   
						sb.append(" ").append(stk.nextToken());   
					}             
					numConcepts++;
				}
			}    
		} 
		 String temp = sb.toString();

		 // Order: characters from INVALID_CHARS become spaces first, then HTML escaping runs, then
		 // any remaining CR/LF sequences become spaces.
		 listConcepts = HTMLExportMod.eliminateChars(temp);
		 
		listConcepts = escapeHtml(listConcepts);

		// remove Windows, Unix and Mac line breaks
		listConcepts = listConcepts.replaceAll("\r\n"," ");
        listConcepts = listConcepts.replaceAll("\n"," ");
        listConcepts = listConcepts.replaceAll("\r"," ");

		return listConcepts;	

	} 
	// to get the list of propositions in each ConceptMap
	public static String getListPropositions(ConceptMap cmap) {
		
		// Builds the DESCRIPTION meta text. It starts with a header sentence (localised only on a
		// local PrivServer), then the map name, then the text of up to 20 propositions, each
		// introduced by a comma with its tokens joined by single spaces.
		ConceptMap cm = cmap;   
		
			String listPropositions = "";
			 Enumeration eProp = cm.getPropositionRefs();  
			String sTmp = "";  

			StringBuffer sb = new StringBuffer();

			 int numPropositions = 0;

			String javascriptHeader = "This Concept Map, created with Acme CmapTools, has information related to:";
			if (PrivServer.getPrivServer() != null && !(PrivServer.getPrivServer().isRemote())) {
			    javascriptHeader = _i18n.getString("JavaScript_Header");
            } 
			sb.append(javascriptHeader).append(" "); 
			
			sTmp = cm.getResourceInfoRef().getResourceName();

			if ((sTmp != null) && (sTmp.length() > 0))
			{
				sb.append(cm.getResourceInfoRef().getResourceName());
			}   
			
			while(eProp.hasMoreElements() && (numPropositions < 20))
			{
				sb.append(",");  

				StringTokenizer stk = new StringTokenizer(eProp.nextElement().toString());   
				while (stk.hasMoreElements())
				{ 
					sb.append(" ").append(stk.nextToken());  
				}
				numPropositions++;   
			}   
		   
		   String temp = sb.toString();  

		 listPropositions = HTMLExportMod.eliminateChars(temp);
		
		// The built text is escaped for use inside the quoted meta attribute, and line breaks
		// become spaces.
		listPropositions = escapeHtml(temp);
		// remove Windows, Unix and Mac line breaks
		listPropositions = listPropositions.replaceAll("\r\n"," ");
        listPropositions = listPropositions.replaceAll("\n"," ");
        listPropositions = listPropositions.replaceAll("\r"," ");  
		return listPropositions;
	}
	
	/**
	 * Fills the two meta lists that writeHTML prints into the head and the noscript block.
	 */
	public void getHtmlMetaTags(HTMLJob job){
		
		ConceptMap cmap = job.cMap; 
		job.listPropositions = HTMLExportMod.getListPropositions(cmap); 
		job.listConcepts = HTMLExportMod.getListConcepts(cmap);

	} 
//----------------------------------------------------------------------
	public static void getHtmlMetaTagsAut(HTMLJobAut jobA, ConceptMap cmap) {
		jobA.listPropositionsA = HTMLExportMod.getListPropositions(cmap);
		jobA.listConceptsA = HTMLExportMod.getListConcepts(cmap);
	}
//----------------------------------------------------------------------
	
	public void getImageMap(HTMLJob job) {

		// Builds the image map and hidden div tables for linking phrases and concepts. It copies
		// each linked resource file next to the export page and links .url resources to their
		// targets and .cmap links to sibling .html pages.
		String imageMap = "";
		String divList = "";
		String urlLine = "";
		File htmlFile = new File(job.fileName);

		// Copied resources go into the folder that holds the export file, taken from job.fileName.
		String rPath = htmlFile.getParent();

		//-----------------------------------------------------------
		GraphicalConceptMap gCMap = job.gCMap;
		ConceptMap cmap = job.cMap;
		ResourceInfo riCmap = cmap.getResourceInfoRef();
		 ObjectId CMserverId = riCmap.getCachedServerId();
		 ObjectId CMprojectId = riCmap.getCachedProjectId();
		boolean openInNewWindow = false;
		String mapName = job.mapName;
		job.imageMapName = mapName;
		// The map's name attribute must equal the img USEMAP value that writeHTML prints. Both are
		// built from job.mapNameHtml.
		imageMap = "<map name=\"" + job.mapNameHtml + "\">" + _endl;
		// division for LinkingPhrases

		Enumeration lps = cmap.getLinkingPhraseRefs();

		while (lps.hasMoreElements()) {

			LinkingPhrase lp = (LinkingPhrase) lps.nextElement();


			// prepString turns the object id into letters, digits and 'I'. The result prefixes
			// every div id for this element.
			String linkingName = HTMLExportMod.prepString(lp.getId().toString());


			Enumeration LPresources = lp.getResourceGroupRefs();

			while (LPresources.hasMoreElements()) {

				ResourceGroup resGroup = (ResourceGroup) LPresources.nextElement();

				Enumeration gresGroups = resGroup.getGraphicalRepRefs();

				while (gresGroups.hasMoreElements()) {
					 
					GraphicalResourceGroup grg = (GraphicalResourceGroup) gresGroups.nextElement();
					DrawingContext dc = job.scmc.getDrawingContext();     
					
					Rectangle r = grg.getBounds(dc);

					// Bounds are shifted by the drawing context translation into image
					// coordinates, and x2/y2 are the far corner. Rectangle (10,20,30,15) with
					// translation (5,5) gives coords 15,25,45,40.
					int x1 = (int) (r.x + dc.dTransX);
					int y1 = (int) (r.y + dc.dTransY);
					int x2 = x1 + r.width; 
					int y2 = y1 + r.height;

					// The div name is the element name, 'I', and the icon name from its fourth
					// character on, with the first '/' also turned into 'I'. "x12" and "abcdef/gh"
					// give "x12IdefIgh".
					String rName = linkingName + "I" + grg.getIconName().substring(3);

						int pos = 0;
						pos = rName.indexOf("/");

					String divName;
					if (pos != -1)
					{
					  String s1 = rName.substring(0,pos);
					  String s2 = rName.substring(pos+1);
					  divName = s1 + "I" + s2;
					} else divName = rName;

					// Each area's href and its onClick call to the page script's popUpEvt both
					// carry the div id. return false keeps the browser from following the href.
					imageMap = imageMap + "  <area shape=\"rect\"" + _endl;
	        imageMap = imageMap + "        href=\"" + divName + "\"" + _endl;
	        imageMap = imageMap + "        onClick=\"popUpEvt(event,'" + divName + "'); return false;\"" + _endl;
	        imageMap = imageMap + "        coords=\"" + x1 + "," + y1 + "," + x2 + "," + y2 + "\">" + _endl;

					// The div id must equal the name passed to popUpEvt. Divs start hidden and
					// absolutely positioned, and the script positions and reveals them.
					divList = divList + "<div id=\"" + divName + "\" ";
					divList = divList + "style=\"POSITION: absolute; Z-INDEX: 20; VISIBILITY: hidden; left: 0; top: 0;\">";
					divList = divList + _endl;
					divList = divList + "  <table border=1 cellpadding=1 cellspacing=0 bgcolor=\"#dddddd\">" + _endl;

					ResourceGroup rg = grg.getResourceGroupRef();
					Enumeration resLinks = rg.getResourceLinkRefs();
					
					while (resLinks.hasMoreElements())
					{

						ResourceLink rl = (ResourceLink) resLinks.nextElement();
						ResourceReference rRef = rl.getResourceReferenceRef();
						 ObjectId serverId = rRef.getServerId();
						 ObjectId folderId = rRef.getProjectId();
						 ObjectId resourceId = rRef.getResourceId();

						// Provisional local file name: the cached link name plus the extension
						// mapped from its MIME type, with invalid characters turned into spaces.
						String resourceFilename =
									HTMLExportMod.eliminateChars(rl.getCachedResourceName() +
									  MIMETypeFileInfoMapper.getFileExtension(rl.getCachedResourceMIMEType()));

							String resourceDescription = rl.getResourceDescription();


							ResourceInfo ri = null;  
							// When no reader can be obtained, the name becomes null and the link
							// gets a "Not Found" row instead of a hyperlink.
							ResourceReader rr = getResourceReader(riCmap, rl);    

							if (rr != null) {
							  ri = rr.getResourceInfo(); 
							}
							else {    
								 resourceFilename = null;
							}

						if (resourceFilename != null) {
							String resourcePath = rPath + "/" + resourceFilename;
							
							// URL resources are linked, not copied
							boolean copyResource = true;
							// A .url resource is not copied. Its href becomes the first line of
							// the resource, or a single space when that line can't be read.
							if(resourceFilename.endsWith(".url"))  {
								copyResource = false;
								
								try  {
									 resourceFilename = getUrlFromUrlResource(ri.getCachedServerId(),
																					ri.getCachedProjectId(),
																					resourceId, " ");
								}
								catch(RuntimeException xcp)  { xcp.printStackTrace();}
							} 
							try {  
								// A .cmap link points to the linked map's name plus ".html"
								// instead of a copied file.
								if (resourceFilename.endsWith(".cmap")) {
                                    resourceFilename = rl.getCachedResourceName() + ".html";
								}
                                                                else {if(!copyResource) {
                                                                    System.out.println("\n EH :: Don't copy URL resource \n");
                                                                }
                                                                else {
                                                                    // Other resources are copied next to the page,
                                                                    // unless a file with that name already exists there.
                                                                    saveResourceToLocalDisk(ri.getCachedServerId(),
                                                                                            ri.getCachedProjectId(),
                                                                                            resourceId, resourcePath);
                                                                }
                                                                }

								divList = divList + "    <tr>" + _endl;
								divList = divList + "      <td nowrap><font face=\"Geneva, Arial\" size=2>" + _endl;
                                                                // The href and title are escaped, so quotes or angle
                                                                // brackets in names cannot end the attribute early.
                                                                divList = divList + "      <a href=\"" + escapeHtml(resourceFilename) + " \"TITLE=\""+ escapeHtml(resourceDescription) +"\"";

                                                                if (openInNewWindow) {
								divList = divList + " target=\"_blank\"";
                                                                }

                                                                divList = divList + ">" +_endl;


								divList = divList + "      " + escapeHtml(rl.getResourceName()) + _endl;
								divList = divList + "      </a>" + _endl;
								divList = divList + "      </td>" + _endl;
								divList = divList + "    </tr>" + _endl;
							} 
							catch (Exception xcp) {
								 xcp.printStackTrace();
							}
						} 
						else {
							divList = divList + "    <tr>" + _endl;
							divList = divList + "      <td nowrap><font face=\"Geneva, Arial\" size=2>" + _endl;
							
							// The resource name is written unescaped in the "Not Found" row.
							divList = divList + "      " + rl.getResourceName() + ": Not Found" + _endl;
							divList = divList + "      </td>" + _endl;
							divList = divList + "    </tr>" + _endl;
						} 
					} // end writing resource sections inside div

					divList = divList + "  </table>" + _endl;
					divList = divList + "</div>" + _endl;

				} // end all graphical groups  

         } // end all resource groups

		} // end all linkingphrases      

		// divisions for Concepts.
		Enumeration concepts = cmap.getConceptRefs();   



		while (concepts.hasMoreElements()) {   

			Concept concept = (Concept) concepts.nextElement();

			// Concepts use the same naming, coordinate and div scheme as linking phrases above.
			String conceptName = HTMLExportMod.prepString(concept.getId().toString());


				 // A concept shortcut adds an area but no div: it links straight to the target
				 // map's ".html" page. A missing graphical view only skips the shortcut.
				 if (concept.hasShortCut()){
				  try{


						ResourceLink scl = concept.getShortcut();
						
						GraphicalConcept lgc = (GraphicalConcept) concept.getGraphicalRepRef(gCMap.getId());

						DrawingContext ldc = job.scmc.getDrawingContext();

						Rectangle lr = lgc.getShortcutBounds(ldc);

						int lx1 = (int) ( lr.x + ldc.dTransX);
						int ly1 = (int) ( lr.y + ldc.dTransY);
						int lx2 = lx1 + lr.width;
						int ly2 = ly1 + lr.height;

						 String targetCmap = scl.getCachedResourceName() + ".html";
						   String targetCmapDesc = escapeHtml(scl.getResourceDescription());

				imageMap = imageMap + "  <area shape=\"rect\"" + _endl;
				imageMap = imageMap + "        href=\"" + targetCmap + "\" TITLE=\"" + targetCmapDesc + "\"" + _endl;
				imageMap = imageMap + "        onClick=\"popUpEvt(event,'" + targetCmap + "'); return false;\"" + _endl;
				imageMap = imageMap + "        coords=\"" + lx1 + "," + ly1 + "," + lx2 + "," + ly2 + "\">" + _endl;
					

				}
				catch (ItemNotFoundXcp xcp) {

				xcp.printStackTrace();
				}


		 }


			Enumeration resources = concept.getResourceGroupRefs();

			while (resources.hasMoreElements()) {

				ResourceGroup resGroup = (ResourceGroup) resources.nextElement();

				Enumeration gresGroups = resGroup.getGraphicalRepRefs();

								while (gresGroups.hasMoreElements()){

				GraphicalResourceGroup grg = (GraphicalResourceGroup) gresGroups.nextElement();
				DrawingContext dc = job.scmc.getDrawingContext();
				Rectangle r = grg.getBounds(dc);
				int x1 = (int) (r.x + dc.dTransX);
				int y1 = (int) (r.y + dc.dTransY);
				int x2 = x1 + r.width;
				int y2 = y1 + r.height;

				// Same div naming rule as for linking phrases: element name, 'I', the icon name
				// from its fourth character, with the first '/' replaced.
				String rName = conceptName + "I" + grg.getIconName().substring(3);  

				int pos = 0;
				pos = rName.indexOf("/");

							String divName;
							if (pos != -1) {
								String s1 =   rName.substring(0,pos);   
								String s2 = rName.substring(pos+1);
								divName = s1 +"I"+ s2;
							} else divName = rName;

				imageMap = imageMap + "  <area shape=\"rect\"" + _endl;
				imageMap = imageMap + "        href=\"" + divName + "\"" + _endl;
				imageMap = imageMap + "        onClick=\"popUpEvt(event,'" + divName + "'); return false;\"" + _endl;
				imageMap = imageMap + "        coords=\"" + x1 + "," + y1 + "," + x2 + "," + y2 + "\">" + _endl;

				divList = divList + "<div id=\"" + divName + "\" ";
				divList = divList + "style=\"POSITION: absolute; Z-INDEX: 20; VISIBILITY: hidden; left: 0; top: 0;\">";
				divList = divList + _endl;
				divList = divList + "  <table border=1 cellpadding=1 cellspacing=0 bgcolor=\"#dddddd\">" + _endl;

				ResourceGroup rg = grg.getResourceGroupRef();
				Enumeration resLinks = rg.getResourceLinkRefs();



				while (resLinks.hasMoreElements()) {
			   
					ResourceLink rl = (ResourceLink) resLinks.nextElement();
					ResourceReference rRef = rl.getResourceReferenceRef();
					 ObjectId serverId = rRef.getServerId();
					 ObjectId folderId = rRef.getProjectId();
					 ObjectId resourceId = rRef.getResourceId();

										String resourceFilename =
									HTMLExportMod.eliminateChars(rl.getCachedResourceName()+
								  MIMETypeFileInfoMapper.getFileExtension(rl.getCachedResourceMIMEType()));

					String resourceDescription = rl.getResourceDescription();

					ResourceInfo ri = null;  

					ResourceReader rr = getResourceReader(riCmap, rl);
					if (rr != null){

					  ri = rr.getResourceInfo(); 
					}
					else {

                       // On a failed lookup, the description is also blanked along with the file
                       // name.
                       resourceFilename = null;
						resourceDescription = " ";
					}

				if (resourceFilename != null) {
					String resourcePath = rPath + "/" + resourceFilename;        

                   // URL resources are linked, not copied
                   boolean copyResource = true;

                   if(resourceFilename.endsWith(".url"))  {

                        copyResource = false;

                        try  {
                                resourceFilename = getUrlFromUrlResource(ri.getCachedServerId(),
                                                     ri.getCachedProjectId(),
                                                     resourceId, " ");
                        }
                        catch(RuntimeException xcp)  { xcp.printStackTrace();}

                 } 

					try {
                        if (resourceFilename.endsWith(".cmap")) 
				resourceFilename = rl.getCachedResourceName() + ".html";
                        
                        else {


                            if(!copyResource) {

                            System.out.println("\n EH :: Don't copy URL resource \n");

                            }

                            else { 
                                saveResourceToLocalDisk(ri.getCachedServerId(), 
                                                        ri.getCachedProjectId(), 
                                                        resourceId, resourcePath);
                            }
                        }

						divList = divList + "    <tr>" + _endl;
						divList = divList + "      <td nowrap><font face=\"Geneva, Arial\" size=2>" + _endl;
						divList = divList + "      <a href=\"" + escapeHtml(resourceFilename) + " \"TITLE=\""+ escapeHtml(resourceDescription) +"\"";


                                                if (openInNewWindow) {
                                                    divList = divList + " target=\"_blank\"";
                                                }

                                                divList = divList + ">" +_endl;


						divList = divList + "      " + escapeHtml(rl.getResourceName()) + _endl;
						divList = divList + "      </a>" + _endl;
						divList = divList + "      </td>" + _endl;
						divList = divList + "    </tr>" + _endl;
					} catch (Exception xcp) {
						 xcp.printStackTrace();
					}
				 }
					else {
						divList = divList + "    <tr>" + _endl;
						divList = divList + "      <td nowrap><font face=\"Geneva, Arial\" size=2>" + _endl;
				
						divList = divList + "      " + rl.getResourceName() + ": Not Found" + _endl;
						divList = divList + "      </td>" + _endl;
						divList = divList + "    </tr>" + _endl;
					}

				} // end writing resource sections inside div

				divList = divList + "  </table>" + _endl;
				divList = divList + "</div>" + _endl;  
		   } 

	   }

     } // end all concepts

	// One closing tag after both loops. job.imageMap and job.divList are what writeHTML prints.
	imageMap = imageMap + "</map>" + _endl;

	job.imageMap = imageMap;
	job.divList = divList;

   } // end of function getImageMap()


  /**
   * Variant for a given component that covers concepts only. Group areas use cmc's drawing context
   * with no translation, while shortcut areas use job.scmc with translation. File names come from
   * the fetched ResourceInfo, and copies go to job.lastKnownDirectory.
   */
  public void getImageMap(HTMLJob job, CMapComponent cmc) {

	String imageMap = "";
	String divList = "";
	String urlLine = "";
	

	//-----------------------------------------------------------
	GraphicalConceptMap gCMap = job.gCMap;
	ConceptMap cmap = job.cMap;
	ResourceInfo riCmap = cmap.getResourceInfoRef();
	 ObjectId CMserverId = riCmap.getCachedServerId();
	 ObjectId CMprojectId = riCmap.getCachedProjectId();
	DrawingContext drawingContext = cmc.getDrawingContext(); 
	// Redrawn before the bounds are read, so they reflect the component's current layout.
	cmc.redrawAll();
	String mapName = job.mapName;
	job.imageMapName = mapName;
	imageMap = "<map name=\"" + job.mapNameHtml + "\">" + _endl;


	// divisions for Concepts.
	Enumeration concepts = cmap.getConceptRefs();


	while (concepts.hasMoreElements()) {

	    Concept concept = (Concept) concepts.nextElement();

	    String conceptName = HTMLExportMod.prepString(concept.getId().toString());


			 if (concept.hasShortCut()){
			  try{


					ResourceLink scl = concept.getShortcut();

					GraphicalConcept lgc = (GraphicalConcept) concept.getGraphicalRepRef(gCMap.getId());


					DrawingContext ldc = job.scmc.getDrawingContext();

					Rectangle lr = lgc.getShortcutBounds(ldc);

					int lx1 = (int) ( lr.x + ldc.dTransX);
					int ly1 = (int) ( lr.y + ldc.dTransY);
					int lx2 = lx1 + lr.width;
					int ly2 = ly1 + lr.height;

					 String targetCmap = scl.getCachedResourceName() + ".html";
			   String targetCmapDesc = escapeHtml(scl.getResourceDescription());

			imageMap = imageMap + "  <area shape=\"rect\"" + _endl;
			imageMap = imageMap + "        href=\"" + targetCmap + "\" TITLE=\"" + targetCmapDesc + "\"" + _endl;
			imageMap = imageMap + "        onClick=\"popUpEvt(event,'" + targetCmap + "'); return false;\"" + _endl;
			imageMap = imageMap + "        coords=\"" + lx1 + "," + ly1 + "," + lx2 + "," + ly2 + "\">" + _endl;
				
		    }
		    catch (ItemNotFoundXcp xcp) {

					  xcp.printStackTrace();
			}


	    }


	    Enumeration resources = concept.getResourceGroupRefs();

	    while (resources.hasMoreElements()) {

		  ResourceGroup resGroup = (ResourceGroup) resources.nextElement();

		  Enumeration gresGroups = resGroup.getGraphicalRepRefs();

		  while (gresGroups.hasMoreElements()){

			GraphicalResourceGroup grg = (GraphicalResourceGroup) gresGroups.nextElement();

			Rectangle r = grg.getBounds(drawingContext);

			// Unlike the shortcut areas, these coordinates are the raw bounds from cmc's drawing
			// context, with no translation added.
			int x1 = r.x;
			int y1 = r.y;
			int x2 = x1 + r.width; 
			int y2 = y1 + r.height;

			String rName = conceptName + "I" + grg.getIconName().substring(3);

				int pos = 0;
				pos = rName.indexOf("/");

				String divName;
				if (pos != -1)
				{
				   String s1 = rName.substring(0,pos);
				   String s2 = rName.substring(pos+1);
				   divName = s1 + "I" + s2;
				} else divName = rName;

			File htmlFile = new File(job.fileName);
			String rPath = job.lastKnownDirectory;

			imageMap = imageMap + "  <area shape=\"rect\"" + _endl;
			imageMap = imageMap + "        href=\"" + divName + "\"" + _endl;
			imageMap = imageMap + "        onClick=\"popUpEvt(event,'" + divName + "'); return false;\"" + _endl;
			imageMap = imageMap + "        coords=\"" + x1 + "," + y1 + "," + x2 + "," + y2 + "\">" + _endl;

			divList = divList + "<div id=\"" + divName + "\" ";
				divList = divList + "style=\"POSITION: absolute; Z-INDEX: 20; VISIBILITY: hidden; left: 0; top: 0;\">";
			divList = divList + _endl;
			divList = divList + "  <table border=1 cellpadding=1 cellspacing=0 bgcolor=\"#dddddd\">" + _endl;

			ResourceGroup rg = grg.getResourceGroupRef();
			Enumeration resLinks = rg.getResourceLinkRefs();


			while (resLinks.hasMoreElements()) {

					       ResourceLink rl = (ResourceLink) resLinks.nextElement();
					       ResourceReference rRef = rl.getResourceReferenceRef();
						 ObjectId serverId = rRef.getServerId();
						 ObjectId folderId = rRef.getProjectId();
						 ObjectId resourceId = rRef.getResourceId();

					   String resourceFilename = null;
					   String resourceDesc = null;

					   ResourceInfo ri = null;

					   ResourceReader rr = getResourceReader(riCmap, rl);
					   if (rr != null) {

						 ri = rr.getResourceInfo();
						 // The name comes from the fetched ResourceInfo and its MIME type rather
						 // than the link's cached name. It stays null, giving a "Not Found" row,
						 // when no reader is found.
						 resourceFilename = ri.getResourceName() +
						   MIMETypeFileInfoMapper.getFileExtension(ri.getResourceMIMETypeRef());
						 resourceDesc = ri.getResourceDescription();

					   }

				  if (resourceFilename != null) {

							String resourcePath = rPath + "/" + resourceFilename;

									if(resourceFilename.endsWith(".url"))  {
										
										try  {
											resourceFilename = getUrlFromUrlResource(ri.getCachedServerId(),
																							ri.getCachedProjectId(),
																							resourceId, " ");
										}
										catch(RuntimeException xcp)  { xcp.printStackTrace();}
									}


							try {
								// A .cmap name gets its extension replaced, so "Plan.cmap" links
								// to "Plan.html".
								if (resourceFilename.endsWith(".cmap"))
									resourceFilename = resourceFilename.substring(0,resourceFilename.lastIndexOf(".cmap")) +
                                           ".html";

								else {
                                                                    if(!resourceFilename.endsWith(".url")) {
									saveResourceToLocalDisk(ri.getCachedServerId(),
																  ri.getCachedProjectId(),
																  resourceId, resourcePath);

                                                                    }
								}

					divList = divList + "    <tr>" + _endl;
					divList = divList + "      <td nowrap><font face=\"Geneva, Arial\" size=2>" + _endl;
					// Here the title comes from the fetched ResourceInfo's description, and both
					// attributes are escaped.
					divList = divList + "      <a HREF=\"" + escapeHtml(resourceFilename) + "\" TITLE=\"" + escapeHtml(resourceDesc) + "\">" + _endl;
					divList = divList + "      " + escapeHtml(rl.getResourceName()) + _endl;
					divList = divList + "      </a>" + _endl;
					divList = divList + "      </td>" + _endl;
					divList = divList + "    </tr>" + _endl;
							} catch (Exception xcp) {
									 xcp.printStackTrace();
							}
				} else {
					divList = divList + "    <tr>" + _endl;
					divList = divList + "      <td nowrap><font face=\"Geneva, Arial\" size=2>" + _endl;
					divList = divList + "      " + rl.getResourceName() + ": Not Found" + _endl;
					divList = divList + "      </td>" + _endl;
					divList = divList + "    </tr>" + _endl;
				}

	                } // end writing resource sections inside div

	                divList = divList + "  </table>" + _endl;
		        divList = divList + "</div>" + _endl;
			
		 }
	 } // end all resourcegroups
       } // end all concepts

	imageMap = imageMap + "</map>" + _endl;

	job.imageMap = imageMap;
	job.divList = divList;

   } // end of function getImageMap(HTMLJob job, CMapComponent cmc)
   
    /**
     * Reads the first line of a .url resource, which is taken as its target address. On any
     * failure the passed-in resourceFilename is returned unchanged; callers pass " ".
     */
    public String getUrlFromUrlResource(ObjectId serverId, ObjectId folderId, 
			ObjectId resourceId, String resourceFilename)
	{	
		try {
		
			GetResourceReaderRepEvt getResRep = null;
			
			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			
			GetResourceReaderEvt grre =
				new GetResourceReaderEvt(this,serverId, folderId, resourceId,
													"guest","guest",null);
			eventSync.addEventToPost(grre);
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			getResRep = 
				(GetResourceReaderRepEvt) eventSync.getReplyEvent();
			// A null reply, or an exception carried in the reply, is thrown and then caught below,
			// so the caller gets the fallback value.
			if (getResRep == null)
				throw new NullPointerException("HMTLExportMod::ResourceReader = null!");

			if (getResRep._exception != null)
			{
				throw getResRep._exception;
			}
    
			// The first line of a URL resource is the target URL
			ResourceReader reader = getResRep._resourceReader;
			// The reader's URL is opened as a stream, and only its first line is read.
			URL url = reader.getURLToResource();
			InputStream		is = url.openStream();
			BufferedReader	br = new BufferedReader(new InputStreamReader(is));
			resourceFilename = br.readLine();
			 
			 // Close the reader
			 reader.closeResource();   
		
		}
		catch(Exception xcp)  {  xcp.printStackTrace(); }
		
		return resourceFilename;
	}

    /**
     * Puts the trademark image next to the exported page, because the tail resource of the page
     * may reference it by file name.
     */
    public void copyLogo(HTMLJob job) throws Exception {

	String path;
	String pathLogoTemp;
	File logo;   

	_html.logoCopied = true;  
	pathLogoTemp = job.lastKnownDirectory;
	if (!(pathLogoTemp.endsWith("\\") || pathLogoTemp.endsWith("/")))
	  pathLogoTemp = pathLogoTemp + File.separator;
	// The logo is copied from the class's resources folder only when no file of that name exists
	// yet, in 1 KB chunks.
	path = pathLogoTemp + "CmapToolsTrademark.gif";
	logo = new File(path);
	if(!logo.exists()) {   

		BufferedInputStream isr = new BufferedInputStream(thisClass.getResourceAsStream("resources/CmapToolsTrademark.gif"));

		FileOutputStream f_out = new FileOutputStream(logo);  
		BufferedOutputStream b_out = new BufferedOutputStream(f_out);
			
		int bufSize = 1024;
		byte buffer[] = new byte[bufSize];
		int bRead = isr.read(buffer, 0, buffer.length);        
        
        while(bRead != -1) {                                                            
            b_out.write(buffer, 0 ,bRead);                                             
            bRead = isr.read(buffer, 0, buffer.length);                                 
        }    
		b_out.close(); 
		f_out.close();
	} 
    }
    // to save a resource to local disk 
    // based on the path and the serverId
    protected void saveResourceToLocalDisk(ObjectId serverId, ObjectId folderId, 
			ObjectId resourceId, String path) throws Exception {

		// Fetches a reader with one synchronous request under the guest account. A null reply or a
		// reply exception is thrown to the caller, whose catch prints it and drops that table row.
		EventSynchronizer eventSync = new EventSynchronizer(_core, this);
		GetResourceReaderRepEvt getResRep = null;
		GetResourceReaderEvt grre =
	    new GetResourceReaderEvt(this,serverId, folderId, resourceId,
				     "guest",
				     "guest",
				     null);
		
		eventSync.addEventToPost(grre);
		eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
		eventSync.setNrExpectedReplies(1);
		eventSync.setTimeout(-1);
		eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		getResRep = 
		    (GetResourceReaderRepEvt) eventSync.getReplyEvent();
		if (getResRep == null)
			throw new NullPointerException("HMTLExportMod::ResourceReader = null!");
		
		if (getResRep._exception != null)
		    {
			throw getResRep._exception;
		    }
		
		
		ResourceReader reader = getResRep._resourceReader;
		File file = new File(path);
		
		// An existing file is left untouched, so re-exporting into the same folder never
		// overwrites a copied resource.
		if (!file.exists())
		    {
			FileOutputStream f_out = new FileOutputStream(file);
			BufferedOutputStream b_out = new BufferedOutputStream(f_out);
			int bufsize = 32768;
			byte buffer[] = new byte[bufsize];
			int bRead;
			
			// A negative count from readResourceBytes ends the copy. Data moves in 32 KB chunks.
			while ((bRead = reader.readResourceBytes(buffer,0,bufsize))>=0) {
			    b_out.write(buffer,0,bRead);
			}
			
			b_out.close();
			f_out.close();
			
			// Close the reader       
			reader.closeResource();   

		    }
    }   
	

/**
 * Writes the page for the interactive export. The head holds the meta lists and inlined script,
 * the body the image map and JPEG, and after the tail resource come the hidden divs. Exceptions
 * only print a trace.
 */
public void writeHTML(HTMLJob job) {

	try {

                // Written as job.fileName plus ".html" in UTF-8, which matches the charset
                // declared in the meta line.
                PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(job.fileName + ".html"),"UTF8")));
		pw.println( "<HTML>" );
		pw.println( "<HEAD>" );
		
		pw.println( "  <TITLE>" + job.mapNameHtml + "</TITLE>" );
		
		pw.println( "  <meta NAME = \"GENERATOR\"          CONTENT = \"Acme CmapTools vr. 4.12 \">");
		pw.println( "  <meta NAME = \"KEYWORDS\"           CONTENT = \"" + job.listConcepts + "\">" );
		pw.println( "  <meta NAME = \"DESCRIPTION\"        CONTENT = \"" + job.listPropositions+"\">");
	
		pw.println( "  <meta NAME = \"AUTHOR\"             CONTENT = \"Acme CmapTools\">" );  
		pw.println( "  <meta HTTP-EQUIV = \"Content-Type\" CONTENT = \"text/html; charset = UTF-8\">" );
		
		
		pw.println( "  <script LANGUAGE=\"JavaScript1.2\">" );
		pw.println( "  <!--" );

		// viewer.js, noscript.html and htmltail.html are read from the class's resources folder
		// and inlined verbatim.
		URL url = thisClass.getResource("resources/viewer.js");
		pw.println(ImageLoader.returnStringData(url));
		pw.println( "  //-->" );  
		pw.println( "  </script>" );
		pw.println( "</HEAD>" );
		

 pw.println( "<BODY bgcolor=\"#FFFFFF\" leftmargin=\"0\" topmargin=\"0\">" );

		url = thisClass.getResource("resources/noscript.html"); 
		pw.println(ImageLoader.returnStringData(url));


		// The propositions are printed after the noscript resource text and before the closing
		// noscript tag that follows.
		pw.println( job.listPropositions);
		pw.println();
		pw.println( "</noscript>" );
		pw.println();
		pw.println( job.imageMap );
		pw.println( "<center>" );
		pw.println( "  <table width=* height=* cellpadding=0 cellspacing=0 border=0>");
		pw.println( "    <tr>" );
		pw.println( "      <td valign=center align=center>" );
		// USEMAP and the map name both come from mapNameHtml. SRC is the bare JPEG file name, so
		// the page and the image must stay in the same folder.
		pw.println( "        <img USEMAP=\"#" + job.mapNameHtml + "\"" );
		
				pw.println( "             SRC=\"" + job.jpegNameHtml + "\"" );
		pw.println( "             ALIGN=middle" );
		pw.println( "             BORDER=0" );
		pw.println( "             onClick=popDown();>" );

		url = thisClass.getResource("resources/htmltail.html"); 			
		pw.println(ImageLoader.returnStringData(url));
		// The hidden divs are printed after the tail resource.
		pw.println( job.divList );


		pw.close();

	}
	catch( Exception e ) {
		e.printStackTrace();
	}
}
 /**
  * Prints only while _debug is true, which is its initial value.
  */
 private void debugPrintln(String str) {
        if(_debug)
            System.out.println(str);
    }

		/**
		 * Returns the HTML parts stored with a map: five parts in the fixed order text, jpeg,
		 * index, head, foot, or htmltext alone when a copy can reuse the source page. Returns null
		 * for anything that is not a ConceptMap, or when the source reader can't be opened.
		 */
		public java.util.Vector getData(Object resource, java.util.Hashtable otherInfo)
		{
		String funcname = "HTMLExportMod::getData: ";
			debugPrintln(funcname);

			if (!(resource instanceof ConceptMap))
			{   
				debugPrintln(funcname + "Resource " + resource + " is not an instanceof ConceptMap, so we just return null.");
		 		return null;
			}

			ConceptMap cmap = (ConceptMap) resource;
                        int numParts = 5;
			Vector vHtml = new Vector(numParts);

			// Parts are identified by name. The copy path reads htmltext and htmljpeg back from
			// the source under these same names.
			PartWriterData pwdHtmlText = new PartWriterData("htmltext", "text/html", null);
			PartWriterData pwdHtmlJpeg = new PartWriterData("htmljpeg", "image/jpeg", null);
			PartWriterData pwdHtmlFoot = new PartWriterData("htmlfoot", "text/html", null);
			PartWriterData pwdHtmlIndex = new PartWriterData("htmlindex", "text/html", null);
			PartWriterData pwdHtmlHead = new PartWriterData("htmlhead", "text/html", null);

			ModuleEvt moduleEvt = (ModuleEvt) otherInfo.get("module.event");


		debugPrintln(funcname + "moduleEvt == " + moduleEvt);

			// Any other event type is only logged. A null event lands in the name fallback, then
			// in the regenerate path with a null destination server.
			if( !(moduleEvt instanceof CopyResourceEvt) && !(moduleEvt instanceof SaveResourceEvt)  )  {  
		 		String className = null;
				try  {
				  className =  moduleEvt.getClass().getName();
				}
				catch(Exception xcp)  { className = "core.event.ModuleEvt"; }

				debugPrintln("HTMLExport PartWriter expected a CopyResourceEvt or a SaveResourceEvt, not a " + className);
	     	}

			// For a My Cmaps destination, all five parts are returned marked for deletion.
			Boolean b = (Boolean) otherInfo.get("destination.is.my.cmaps");
			boolean dstIsMyCmaps = false;
			if (b != null)
			{  
				dstIsMyCmaps = b.booleanValue();
			}
			  
			if (dstIsMyCmaps)
			{ 
				debugPrintln(funcname + "The destination for the cmap is My Cmaps. Hence we should not save any HTML parts.");

				pwdHtmlText.setGeneratedData(new DeleteResourcePart());
				pwdHtmlJpeg.setGeneratedData(new DeleteResourcePart());
				pwdHtmlIndex.setGeneratedData(new DeleteResourcePart());
				pwdHtmlHead.setGeneratedData(new DeleteResourcePart());
				pwdHtmlFoot.setGeneratedData(new DeleteResourcePart());

				vHtml.add(0, pwdHtmlText);
				vHtml.add(1, pwdHtmlJpeg);
				vHtml.add(2, pwdHtmlIndex);
				vHtml.add(3, pwdHtmlHead);
				vHtml.add(4, pwdHtmlFoot);

				return vHtml;  
				}  

			debugPrintln(funcname + "The destination for the cmap is NOT My Cmaps. Hence we SHOULD save any HTML parts.");
			ObjectId dstServerId = null;
			
			// Copy path: the source page is reused if possible, with its links rewritten for the
			// destination server.
			if( (moduleEvt instanceof CopyResourceEvt) )  {  
				debugPrintln(funcname + "Since moduleEvt is an instanceof CopyResourceEvt, " +
					    "we will see if we can just fix up links in the HTMLText and just copy the entire JPEG");

				CopyResourceEvt evt = (CopyResourceEvt) moduleEvt;
				dstServerId = evt._dstServerId;   
				      
				RawClient rawClient = RawClient.getInstance();  
				ResourceReader primaryRR = null;   
				try  {
					  // The source map is read with the copy event's own account, ACL helper and
					  // progress reporter. Its two HTML parts are then looked up among the
					  // secondary readers by part name.
					  primaryRR = rawClient.getResourceReader(evt._srcServerId, evt._srcFolderId, evt._srcResourceId,
										null, evt._srcAccount, evt._srcPassword,
										(ACLXcpHelper) evt.getTrans("acl.xcp.helper"), evt._progressReporter);
				}
				catch(Exception xcp)  {xcp.printStackTrace();return null;}
			
				ResourceReader rrHtmlText = null;
				ResourceReader rrHtmlJpeg = null;   
				if( primaryRR != null )  {   
				  Hashtable secondaryRRs = primaryRR.getSecondaryResourceReaders();   

				  rrHtmlText = (ResourceReader) secondaryRRs.get("htmltext");
				  rrHtmlJpeg = (ResourceReader) secondaryRRs.get("htmljpeg");  
				}   

				int jpegLen = 0;
				int textLen = 0;
				Exception savedXcp = null; 

				if( (rrHtmlText != null ) && (rrHtmlJpeg != null ) )  
				{   
				  try  {
					jpegLen = (int) rrHtmlJpeg.getResourceLength();
					textLen = (int) rrHtmlText.getResourceLength();  
					}
					catch(ResioXcp xcp)  { xcp.printStackTrace(); } 
				
				// Reuse requires both parts to be present with a positive length. Only htmltext is
				// rewritten, and the returned vector holds that single part.
				if( (jpegLen > 0) && (textLen > 0) ) {

					byte[] htmlTextBytes = new byte[textLen];

				  try  
					   {
						rrHtmlText.readResourceBytes(htmlTextBytes, 0, textLen);
						
						rrHtmlText.closeResource();

						// updateLinks replaces old resource ids with the destination's. A null
						// result means it failed, and regeneration follows.
						Object newHtmlText = updateLinks(cmap, dstServerId, htmlTextBytes);
						if (newHtmlText == null)
							throw new Exception("The links in the htmltext could not be updated.");

						pwdHtmlText.setGeneratedData(newHtmlText);

						vHtml.add(0, pwdHtmlText); 

						return vHtml;
					}
					catch (Exception xcp)  { savedXcp = xcp; xcp.printStackTrace();
					
					}

				} 
				} 

				// Logs the first reason that applies, then falls through to regeneration.
				if(rrHtmlText == null)  {
					debugPrintln(funcname + "There was no htmltext ");
				}
				else if(rrHtmlJpeg == null) {
					debugPrintln(funcname + "There was no htmljpeg ");
				}
				else if(jpegLen <= 0)   {
					debugPrintln(funcname + "The length of the htmljpeg was " + jpegLen);
				}
				else if(textLen <= 0)  {
					debugPrintln(funcname + "The length of the htmltext was " + textLen);
				}
				else if(savedXcp != null)  {
					debugPrintln(funcname + "Something caused the exception " + savedXcp);
				}
				else {
					debugPrintln(funcname + "Something went wrong but we don't know what it was.");
				}

				debugPrintln(funcname + "Since copying the htmltext and htmljpeg failed, " +
					    " the next thing we'll do is to try to regenerate the entire htmlText and the entire htmljpeg.");
			}
			else {
			
			 // For a save, the destination server comes from the save event. For any other event
			 // it stays null.
			 if (moduleEvt instanceof SaveResourceEvt)
				dstServerId = ((SaveResourceEvt) moduleEvt)._serverId;
				
				debugPrintln(funcname + "Since moduleEvt is NOT an instanceof CopyResourceEvt, " +
					    "we will regenerate the entire htmltext and the entire htmljpeg");
			}

			// Regenerate all the HTML parts.
			CMapComponent cmc = new CMapComponent((GraphicalConceptMap)cmap.getSelectedGraphicalRepRef());
			// A new component over the map's selected graphical view feeds both the HTML job and
			// the JPEG export.
			HTMLJobAut jobA = new HTMLJobAut(cmap, cmc);  
			
			// Text and JPEG are always regenerated here. genAutHTML yields a byte array and
			// genAutHTMLjpeg a File in the scratch folder.
			pwdHtmlText.setGeneratedData(genAutHTML(jobA, cmap, dstServerId));
			pwdHtmlJpeg.setGeneratedData(genAutHTMLjpeg(jobA, cmap, cmc));

			boolean head = false, foot = false;

			String headerText = cmap.getHeaderText(); 

			// A null header or footer marks its part for deletion. Any non-null text, even an
			// empty one, produces the part.
			if (null != headerText) 
			{
				pwdHtmlHead.setGeneratedData(genAutHTMLhead(cmap));
				head = true;
			}
			else
				pwdHtmlHead.setGeneratedData(new DeleteResourcePart());

			String footerText = cmap.getFooterText();  

			if (null != footerText) 
			{ 
                               pwdHtmlFoot.setGeneratedData(genAutHTMLfoot(cmap));
				foot = true;
			}
			else
				pwdHtmlFoot.setGeneratedData(new DeleteResourcePart());	

			// The frameset index exists only when there is a header or footer to frame. With
			// neither, it is deleted.
			if ((null == headerText)&&(null == footerText))
				pwdHtmlIndex.setGeneratedData(new DeleteResourcePart());
			else
				pwdHtmlIndex.setGeneratedData(genAutHTMLindex(cmap, head, foot));

			// Same order as the My Cmaps branch: text, jpeg, index, head, foot.
			vHtml.add(0, pwdHtmlText);
			vHtml.add(1, pwdHtmlJpeg); 
	        vHtml.add(2, pwdHtmlIndex);
                vHtml.add(3, pwdHtmlHead);
	        vHtml.add(4, pwdHtmlFoot);
			return vHtml;
		}

    /**
     * Collects every resource link of the map: the shortcuts and resource-group links of both
     * linking phrases and concepts.
     */
    private Hashtable getAllResourceLinks(ConceptMap cm)  {
		Hashtable h = new Hashtable();

		Enumeration linkingPhrases = cm.getLinkingPhraseRefs();

		while ( linkingPhrases.hasMoreElements()) 
		{  

			LinkingPhrase lp = (LinkingPhrase) linkingPhrases.nextElement();

			if (lp.hasShortCut())
			{

				ResourceLink rl = lp.getShortcut();
	    			ResourceReference rRef = rl.getResourceReferenceRef();
	    			 ObjectId serverId = rRef.getServerId();
	    			 ObjectId refResourceId = rRef.getResourceId();
				// Keyed by the ResourceId each link references. A later link to the same id
				// replaces the earlier one, so each id keeps one link.
				h.put(refResourceId, rl);
			}


			Enumeration resources = lp.getResourceGroupRefs();

            while (resources.hasMoreElements()) 
            {

				ResourceGroup rg = (ResourceGroup) resources.nextElement();
								
				Enumeration resLinks = rg.getResourceLinkRefs();

				while (resLinks.hasMoreElements())
				{

					ResourceLink rl = (ResourceLink) resLinks.nextElement();
	    				ResourceReference rRef = rl.getResourceReferenceRef();

					 ObjectId refResourceId = rRef.getResourceId();
		 				h.put(refResourceId, rl);                        
  				}			
			}
		}                                                                      


		Enumeration concepts = cm.getConceptRefs();


		while (concepts.hasMoreElements()) 
        {
			Concept concept = ((Concept) concepts.nextElement());
			
			if (concept.hasShortCut())
			{
				 ResourceLink rl = concept.getShortcut();
	    			ResourceReference rRef = rl.getResourceReferenceRef();
	    			 ObjectId serverId = rRef.getServerId();
	    			 ObjectId refResourceId = rRef.getResourceId();
				h.put(refResourceId, rl);
			}

                     
			Enumeration resources = concept.getResourceGroupRefs();

			while (resources.hasMoreElements()) 
	        {
				ResourceGroup rg = (ResourceGroup) resources.nextElement();

				Enumeration resLinks = rg.getResourceLinkRefs();               

				while (resLinks.hasMoreElements())
	            {

					ResourceLink rl = (ResourceLink) resLinks.nextElement();
	    				ResourceReference rRef = rl.getResourceReferenceRef();
	    				 ObjectId serverId = rRef.getServerId();
	    				 ObjectId refResourceId = rRef.getResourceId();

						h.put(refResourceId, rl);
				}
			}  
		}
      
		return h;
    } 
  
  /**
   * Out-parameter filled by getResourceLinksMap and read by updateLinks for the first, whole-text
   * replacement of the map's own id.
   */
  private class CmapSpecificInfo  {  
	
    //old cmap rid (an objectId)
    public ObjectId _oldCmapRID; 
    
    //new cmap rid (an objectId)
    public ObjectId _newCmapRID; 
    
    // the resource link for the new cmap
    public ResourceLink _cmapResourceLink; 
  
  }



  /**
   * Returns a Hashtable mapping each oldRID (an ObjectId) contained in the HTMLText of the CMap
   * to a ResourceLink.
   */
  private Hashtable getResourceLinksMap(ConceptMap cmap, ObjectId dstServerId, CmapSpecificInfo csi)  {
    
	String funcname = "HTMLExportMod::getResourceLinksMap: "; 
	String serverHostname = URLFormatter.getHostname(dstServerId);
    
    ResourceInfo cmapRI = cmap.getResourceInfoRef();
    // A fresh project id is cached when none exists, because the map's own link below is built
    // with the cached one.
    if( cmapRI.getCachedProjectId() == null )  
      cmapRI.cacheProjectId(new ObjectId());
    
    Hashtable finalMap = new Hashtable();
	
    
    Vector otherOldCmapRIDs = new Vector();

    // The map's current ResourceId is its id on the destination. Old ids that map to it identify
    // the map itself.
    ObjectId newCmapRID = cmapRI.getResourceId();
    ObjectId oldCmapRID=null;
    ResourceLink cmapResourceLink = null;
	
    boolean dstIsVersion0 = false;
    ServerInfo sinfo = ServerList.getServerList().getServerInfo(dstServerId);
    // An unknown server, or one whose developer version is 5 or less, counts as version 0. Only
    // then do unmatched links get identity mappings at the end.
    if(sinfo == null || sinfo.getDeveloperVersion() <= 5) {
	dstIsVersion0 = true; 
    }
    
    // IdMap, a transient value on the map, maps each old ResourceId to its new id on the
    // destination. Without it there is nothing to rewrite, and null is returned.
    Hashtable idMap = (Hashtable) cmap.getTrans("IdMap");
    if( idMap == null)  {
      System.out.println(funcname +
		  "Error!! cmap.getTrans(FBHelper.ID_MAP_KEY) should always return an idMap Hashtable containing at least one element, " +
		  "because the RID of the map itself has now been mapped to a new RID on the destination server.");   
      System.out.println(funcname +
		  "Until this gets fixed, the htmltext won't get its URLs updated at all; I can't fix it because I " +
		  "don't know what the oldRID of the map was.");
      return null;
    }
    
    Hashtable allResLinks = getAllResourceLinks(cmap);
    
    //idMap maps oldRID to newRID.
    Enumeration e = idMap.keys();
    // With no links in the map, only the map's own id is looked for. The first old id whose new id
    // equals the map's id gets a link built for the map, and the loop stops there.
    if( allResLinks.size() == 0 ) {
	
	if( idMap.size() != 1 ) { 
	}  
	   
	while( e.hasMoreElements() ) {
	    
	    oldCmapRID = (ObjectId) e.nextElement();
      
	    ObjectId newRID = (ObjectId) idMap.get(oldCmapRID);
	    if(newRID.equals(newCmapRID))  {
		
		//Matched!
		ResourceReference cmapResRef = 
		    new ResourceReference(dstServerId, cmapRI.getCachedProjectId(), newRID);
		cmapResourceLink = new ResourceLink(cmapResRef, "label", "description", 
							   cmapRI.getResourceName(), cmapRI.getResourceMIMETypeRef(), new Vector());
		finalMap.put(oldCmapRID, cmapResourceLink);
		break;
	    }
	    
	
	} // while
    } 
    else 
	{
	  while(e.hasMoreElements())  {
	      
	    ObjectId oldRID = (ObjectId) e.nextElement();	
		

	    ObjectId newRID = (ObjectId) idMap.get(oldRID);
	    // allResLinks is keyed by the ids the links now reference. Removing by newRID pairs an old
	    // id with its link and leaves only the unmatched links behind.
	    ResourceLink rl = 
		(ResourceLink) allResLinks.remove(newRID);
	    if(rl != null)  {
		// Map it!
		finalMap.put(oldRID, rl);
		// The map's old id is recorded once. Further old ids mapping to the map are collected for
		// the warning below.
		if(newRID.equals(newCmapRID))  {  
		  if(oldCmapRID == null)
		    oldCmapRID = oldRID;
		  else if(!oldCmapRID.equals(oldRID))
		    otherOldCmapRIDs.addElement(oldRID);
		   
		}
	    }  
	    else  {

		//Couldn't find the resource --> maybe it is the map itself
		if(newRID.equals(newCmapRID))  {
		    
		    // No link points at newRID, but it is the map's own id, so a link for the map on the
		    // destination server is built and mapped.
		    if(oldCmapRID == null) {
		      oldCmapRID = oldRID;
		      ResourceReference cmapResRef = 
			new ResourceReference(dstServerId, cmapRI.getCachedProjectId(), newRID);
		      cmapResourceLink = new ResourceLink(cmapResRef, "label", "description", 
							  cmapRI.getResourceName(), cmapRI.getResourceMIMETypeRef(), new Vector());
		      finalMap.put(oldCmapRID, cmapResourceLink);
		    }
		    else if(!oldCmapRID.equals(oldRID))
		      otherOldCmapRIDs.addElement(oldRID);
		    
		  System.out.println(funcname + "The old Cmap RID is  " + oldRID + " and its new RID is " + newRID);
		}
		else  {
		  System.out.println(funcname + "Error: oldRID " + oldRID + " maps to newRID " +  newRID + " but this " +
			      "newRID does not map to any of the  ResourceLinks of this Cmap whose ResourceId is " + newCmapRID + " and " +
			      "whose serverId is " + dstServerId + " (" + serverHostname + ")");
		 
		}
	    }
	}
    }

    // The checks below only print diagnostics. The map is returned in every case.
    if(oldCmapRID == null)
      System.out.println(funcname + "Serious error: We didn't find the oldRID for the Cmap!");

    if(otherOldCmapRIDs.size() > 0) {
	
      System.out.println(funcname + "Strange error: In Cmap with RID " + newCmapRID + " on serverId " + dstServerId + 
		  " with hostname "  + serverHostname + 
		  " we already found a mapping for the Cmap's oldRID " + oldCmapRID + " and the Cmap's newRID " + newCmapRID + 
		  ". But we also found  other oldRIDs that map to newCmapRID " + newCmapRID + "namely: " + otherOldCmapRIDs);
    }

    
    if(finalMap.size() == 0) {
      System.out.println(funcname + "Serious error: We are returning a finalMap whose size is 0!");
    }
    
    // For version-0 destinations, every leftover link maps from its own unchanged id, so its rid
    // is rewritten to a URL on the destination.
    if(dstIsVersion0 && (allResLinks.size() > 0)) {
	
	// The remaining links keep their unchanged ResourceIds
      e = allResLinks.keys();
      while(e.hasMoreElements()) {

		Object unchangedRID = e.nextElement();
        ResourceLink rl = (ResourceLink) allResLinks.get(unchangedRID);
		
		finalMap.put(unchangedRID, rl);
      }
    }

    // Results for updateLinks. cmapResourceLink stays null when the map's id was matched through
    // an existing link.
    csi._oldCmapRID = oldCmapRID;
    csi._newCmapRID = newCmapRID;
    csi._cmapResourceLink = cmapResourceLink;

    return finalMap;
  }


  /**
   * Rewrites the stored htmltext for a new server in two passes: a regex pass over the whole text
   * for the map's own servlet URL, then a line pass that replaces each quoted URL containing a
   * mapped rid. Returns the new bytes, or null on any failure.
   */
  private Object updateLinks(ConceptMap cmap, ObjectId dstServerId, byte[] htmlTextBytes)  {
	String funcname = "HTMLExportMod::updateLinks: "; 

	try  {  

	  CmapSpecificInfo csi = new CmapSpecificInfo();
	  Hashtable linksMap = getResourceLinksMap(cmap, dstServerId, csi);

	  if( linksMap == null)  {
		throw new NullPointerException("Error!! getResourceLinksMap(cmap, dstServerId) " +
						   "should always return a linksMap Hashtable containing at least one element; " +
						   "i.e. the RID of the map itself has now been mapped to a new RID on the destination server.");
	  }
	
	 // First update the RID of the cmap itself
		 String htmlText = null;
	 htmlText = new String(htmlTextBytes, "UTF-8");

	  // The dots in the pattern are regex wildcards, so "../servlet/SBReadResourceServlet?rid=OLD"
	  // matches and becomes the same path with the map's new id.
	  Pattern p = Pattern.compile("...servlet.SBReadResourceServlet.rid=" + csi._oldCmapRID.toString());
	  Matcher m = p.matcher(htmlText);
		 htmlText = m.replaceAll("../servlet/SBReadResourceServlet?rid=" + csi._newCmapRID.toString());


		 // Re-encoded as UTF-8 bytes so the line pass reads the updated text.
		 htmlTextBytes = htmlText.getBytes("UTF-8");

		 htmlText = new String(htmlTextBytes, "UTF-8");

	  // Read the text line by line.
	  BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(htmlTextBytes), "UTF-8"));
	  
	  ByteArrayOutputStream baos 
		 = new ByteArrayOutputStream(1024);
	  
	  PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, "UTF-8"));
	  
	  String line = null;
	  
	  while( (line = br.readLine()) != null)  
	 { 
		
		// First see if the line has a RID (a.k.a. ResourceId) in it
	int ridIndex = line.indexOf("rid=");
	// Only lines containing "rid=" are examined. Each old id in the map is tried until one occurs
	// in the line.
	if(ridIndex >= 0)   
	{ 
	   Enumeration e = linksMap.keys();
	   while(e.hasMoreElements())
		   
		   {
				 Object oldRIDObj= e.nextElement();
				 ResourceLink rl = (ResourceLink) linksMap.get(oldRIDObj);

			 String oldRIDStr = ((ObjectId)oldRIDObj).toString();
		int ridIndex2 = line.indexOf("rid=" + oldRIDStr);
		if(ridIndex2 < 0)  continue;
		System.out.println("Examining line: " + line);

		System.out.println("ridIndex == " + ridIndex2);
		int lineLength = line.length();
		System.out.println("lineLength == " + lineLength);
		
		
		// Scans outward to the enclosing double quotes. In <a href="../x?rid=7">, the match at
		// index 14 gives quotes at 8 and 19, so the whole quoted URL is replaced and "<a href="
		// and ">" are kept.
		int leftQuote = ridIndex2-1;
		int rightQuote = ridIndex2+1;

		for(;(leftQuote >= 0) && (line.charAt(leftQuote) != '\"'); leftQuote--);
		for(;(rightQuote < lineLength) && (line.charAt(rightQuote) != '\"'); rightQuote++);

		// A rid= without quotes on both sides is not treated as a URL. That old id is skipped and
		// the next one is tried.
		if(leftQuote < 0)  
		{
			  System.out.println("Couldn't find a left quote in line '" + line + "', so presumably this is not a URL.");
			  continue;
		}
		if(rightQuote >= lineLength)  
		{
			  System.out.println("Couldn't find a right quote; rightIndex == " + rightQuote);
			  continue;
		}

		System.out.println("leftQuote == " + leftQuote);
		System.out.println("rightQuote == " + rightQuote);
		String urlToBeReplaced = line.substring(leftQuote, rightQuote+1);
		System.out.println("urlToBeReplaced == " + urlToBeReplaced);
		String str1 = line.substring(0, leftQuote);
		String str2 = line.substring(rightQuote+1, lineLength);
		
		System.out.println("str1 == line.substring(0, " + leftQuote + ") == '" + str1 + "'");
		System.out.println("str2 == line.substring(" + (rightQuote+1) + ", " + lineLength + ") == '" + str2 + "'");
		
		// The quoted value is replaced by a URL built for the destination server and the matched
		// link. Only the first matching id in a line is replaced.
		String newURL = URLFormatter.generateURL(dstServerId, rl); 
		String replacementLine = str1 + "\"" + newURL + "\"" + str2;
		System.out.println("replacementLine == " + replacementLine);

		line = replacementLine;
		break;
		   }
	   
	   
		}
	  
	  // Lines are written back with println, so line endings become the platform separator.
	  pw.println(line);
	  
	  } // while
	  
	  pw.flush();  
    pw.close();  
    br.close();
    
    // Returned as raw bytes, the form the htmltext part stores as generated data.
    return (Object) baos.toByteArray();
	
  } // in try

  catch(Exception xcp)
  {
	debugPrintln(funcname + "Failed to update the links in the htmltext, so we will have to regenerate it."); 
	 
	xcp.printStackTrace();

	return null;
  }
  }
    
    
	/**
	 * Reports text/html for any object. Returns null if constructing the MIMEType throws.
	 */
	public MIMEType getMIMEType(Object object)
	{
            try  {
		return new MIMEType("text/html");
            }
            catch(Exception xcp)  { return null; }
	}
    
    
	public void writePart (Object data, ResourceWriter resourceWriter)
	{


      }

    /**
     * Renders the map to a JPEG in the root scratch directory and records the names on the job.
     * Returns the file, or null after printing a trace on failure.
     */
    public static File writeJPEGAut(HTMLJobAut jobA, CMapComponent cmc) { 
	  
	  String mapName = "";     
	  String jpegName = "";
	  String jpegNameHtml = "";
	  String mapNameHtml = "";  

	  HTMLJobAut jpegJobA = jobA;

	  try {
		   mapName = jpegJobA.mapNameA;    
		   mapNameHtml = mapName; 
		
			// The output path is the scratch directory plus the map name plus ".jpg", so "Plants"
			// becomes scratch/Plants.jpg.
			String temp = WriteInfo.getRootScratchDirectory().toString();
		
			mapName = temp + File.separator + mapNameHtml;
					
			jpegName = mapName;
		   
		   if (!jpegName.toLowerCase().endsWith(".jpg"))
				jpegName = jpegName + ".jpg";         

            jpegNameHtml = jpegName;
            mapNameHtml = mapName;  

        
			// The image is rendered straight from the graphical map at quality 100, not from cmc's
			// painted state.
			SimpleCMapComp.exportMapToImageFile(cmc.getGraphicalConceptMapRef(),
					  jpegName,
					  100);

	    System.out.println("\n EHA :: Done Calling SimpleCMapComp.export...\n");

		File jpegFile = new File(jpegName);


	// jpegNameHtmlA gets the full scratch path here. writeHTMLAut later overwrites it with the
	// servlet address.
	jpegJobA.jpegNameA = jpegName; 
	jpegJobA.mapNameHtmlA = mapNameHtml;
	jpegJobA.jpegNameHtmlA = jpegNameHtml;

		return jpegFile;


	} // try 

	catch (Exception xcp) { 

		xcp.printStackTrace();
		return null;
	}
  } 
	//....................................................... 
	public String getCmapFooter(ConceptMap cm)
	  {
		  // Also caches the text in _footer, as getCmapHeader does in _header.
		  String tmp = cm.getFooterText();
		  _footer = tmp;
		  return _footer;
	  }

	 //--------------------------------------------------------  
	  public String getCmapHeader(ConceptMap cm)
	  {
		  String tmp = cm.getHeaderText(); 
		  _header = tmp; 
		  return _header;
	  }
//...................................................
	
	public byte[] genAutHTMLhead(ConceptMap cm) 
	{   
		String cmapName;  
		String headerText;

		String headerFile = "";
		ByteArrayOutputStream baos;

		
		try {   
			cmapName = cm.getResourceInfoRef().getResourceName();
			headerText = getCmapHeader(cm);

	    headerFile = headerFile + "<HTML>" + _endl;
		headerFile = headerFile + "     <HEAD>" +_endl;
		headerFile = headerFile + "<TITLE>" + escapeHtml(cmapName) + "</TITLE>" + _endl;
 
		 headerFile = headerFile + "     </HEAD>" +_endl;
		 headerFile = headerFile + "          <BODY>" + _endl;
		headerFile = headerFile + "                <CENTER>" + _endl; 
		headerFile = headerFile + " <Font size=\"2\" face=\"helvetica\" color=\"gray\">" + escapeHtml(headerText) + "</Font>" + _endl; 
		headerFile = headerFile + "                </CENTER>" + _endl;   
		headerFile = headerFile + "          </BODY>" + _endl; 
		headerFile = headerFile + "</HTML>" + _endl;    
 
		baos = new ByteArrayOutputStream( 10 * 1024);
		PrintWriter pw = new PrintWriter(baos);
		pw.println(headerFile);


		pw.close();

		return baos.toByteArray();

		} // try    
		//-----------------------------------------------------------------  
		catch (Exception e) { 
			
			e.printStackTrace();

			return null;
		} 

	}
//................................................
	public byte[] genAutHTMLfoot(ConceptMap cm) 
	{   
		String cmapName;  

		String footerText;

		String footerFile = "";
		ByteArrayOutputStream baos;

		
		try {   
			cmapName = cm.getResourceInfoRef().getResourceName();
			footerText = getCmapFooter(cm);

		footerFile = footerFile + "<HTML>" + _endl;
	footerFile = footerFile + "     <HEAD>" +_endl;
		footerFile = footerFile + "<Title>" + escapeHtml(cmapName) + "</Title>" + _endl;
 
	footerFile = footerFile + "     </HEAD>" +_endl;
	footerFile = footerFile + "          <BODY>" + _endl;
		footerFile = footerFile + "                <CENTER>" + _endl; 
		footerFile = footerFile + " <Font size=\"2\" face=\"helvetica\" color=\"gray\">" + escapeHtml(footerText) + "</Font>" + _endl; 
		footerFile = footerFile + "                </CENTER>" + _endl;  
		footerFile = footerFile + "          </BODY>" + _endl; 
		footerFile = footerFile + "</HTML>" + _endl;    
 
		       baos = new ByteArrayOutputStream( 10 * 1024);
		PrintWriter pw = new PrintWriter(baos);
		pw.println(footerFile);

		pw.close();

		       return baos.toByteArray();

		} // try    
		//-----------------------------------------------------------------  
		catch (Exception e) { 
			
			e.printStackTrace();

			return null;
		} 

	}
//-----------------------------------------------------
	public byte[] genAutHTMLindex(ConceptMap cm, boolean head, boolean foot) 
	{   
		String cmapName;  
		String cmapId;
		String cmapUrl;
		String headerFile;
		String footerFile;

		String indexFile = "";
		ByteArrayOutputStream baos;

		
		try {   
			new CMapComponent((GraphicalConceptMap)cm.getSelectedGraphicalRepRef()); 
			
			cmapId = cm.getResourceInfoRef().getResourceId().toString();  
			cmapName = cm.getResourceInfoRef().getResourceName();
			// Every frame loads a part of this same resource by part name, such as
			// "...?rid=ID&partName=htmlhead".
			String prefix = "../servlet/SBReadResourceServlet?rid="+cmapId+"&partName="; 
			cmapUrl = prefix+"htmltext";
			headerFile = prefix+"htmlhead";
			footerFile = prefix+"htmlfoot";

	    indexFile = indexFile + "<HTML>" + _endl;
		indexFile = indexFile + "<Title>" + escapeHtml(cmapName) + "</Title>" + _endl;
		// Rows: header and footer give "28,*,28", header only gives "28,*", footer only gives
		// "*,28". The 28-pixel rows hold the strips, and "*" takes the remaining height.
		if (head && foot)
			indexFile = indexFile + "  <FRAMESET rows=\"28,*,28\">" + _endl;
		else if (!foot)
			indexFile = indexFile + "  <FRAMESET rows=\"28,*\">" + _endl;
		else
			indexFile = indexFile + "  <FRAMESET rows=\"*,28\">" + _endl;

		if (head)
		{
		indexFile = indexFile + "  <frame NORESIZE    = \"noresize\" " + _endl; 
		indexFile = indexFile + "         SCROLLING   = \"no\" " + _endl; 
		indexFile = indexFile + "         FRAMEBORDER = \"0\"" + _endl; 
		indexFile = indexFile + "         MARGINWIDTH = \"0\" " + _endl;
		indexFile = indexFile + "         MARGINHEIGHT = \"0\" " + _endl;
		indexFile = indexFile + "         SRC          = \"" + headerFile + "\">" + _endl;
		}
		indexFile = indexFile + "  <frame NORESIZE    = \"noresize\" " + _endl; 
		indexFile = indexFile + "         SCROLLING   = \"yes\" " + _endl; 
		indexFile = indexFile + "         FRAMEBORDER = \"0\"" + _endl; 
		indexFile = indexFile + "         MARGINWIDTH = \"0\" " + _endl;
		indexFile = indexFile + "         MARGINHEIGHT = \"0\" " + _endl;
		indexFile = indexFile + "         SRC          = \"" + cmapUrl + "\">" + _endl;  
		if (foot)
		{
		 indexFile = indexFile + "  <frame NORESIZE    = \"noresize\" " + _endl; 
		 indexFile = indexFile + "         SCROLLING   = \"no\" " + _endl; 
		 indexFile = indexFile + "         FRAMEBORDER = \"0\"" + _endl; 
		 indexFile = indexFile + "         MARGINWIDTH = \"0\" " + _endl;
		 indexFile = indexFile + "         MARGINHEIGHT = \"0\" " + _endl;
		 indexFile = indexFile + "         SRC          = \"" + footerFile + "\">" + _endl;
		}
		indexFile = indexFile + "  </FRAMESET>" + _endl;
		indexFile = indexFile + "</HTML>" + _endl;    
 
		  baos = new ByteArrayOutputStream( 10 * 1024);
		PrintWriter pw = new PrintWriter(baos);
		pw.println(indexFile);

		pw.close();

		  return baos.toByteArray();

		} // try    
		//-----------------------------------------------------------------  
		catch (Exception e) { 
			
			e.printStackTrace();

			return null;
		} 

	}
//---------------------------------------------------------------------
		
public static byte[] genAutHTML (HTMLJobAut jobA, ConceptMap cmap, ObjectId dstServerId) 
	{
		
		HTMLExportMod.getHtmlMetaTagsAut(jobA, cmap);   
		if (!jobA.htmlViewerDisabled)
			getImageMapAut(jobA, cmap,dstServerId);     

		 return writeHTMLAut (jobA);
	} 

	public static File genAutHTMLjpeg (HTMLJobAut jobA, ConceptMap cmap, CMapComponent cmc) 
	{
		 return writeJPEGAut(jobA, cmc);  
	} 
//----------------------------------------------------------------------
	
	public static void getImageMapAut(HTMLJobAut jobA, ConceptMap cmap, ObjectId dstServerId) 
	{

		String funcname = "HTMLExportMod::getImageMapAut: ";
		String imageMap = "";
		String divList = "";
		String urlLine = "";
	
		GraphicalConceptMap gcm = (GraphicalConceptMap)cmap.getSelectedGraphicalRepRef();
					
	
		// The separate SimpleCMapComp is redrawn so its drawing context can supply bounds and the
		// map-to-component conversion.
		SimpleCMapComp scmc = new SimpleCMapComp(gcm);

		CMapComponent cmc = jobA.cMapCompA;

		scmc.redrawMap();    

		if (jobA.gCMapA == null) Exiting.exitWithMessage(funcname + "\n>**** EHA :: Didn't expect jobA.gCMap to be NULL.\n");
		if (jobA.cMapCompA == null) 
			Exiting.exitWithMessage(funcname + "\n>**** EHA :: Didn't expect jobA.cmapCompA to be null.\n");
		else  
			System.out.println("\n>**** EHA :: The mapNameA is: " + jobA.mapNameA + " The mapId is: " +
			   cmap.getResourceInfoRef().getResourceId().toString() + "\n\n");
		

		ResourceInfo riCmapA = cmap.getResourceInfoRef();
		 ObjectId CMserverId = riCmapA.getCachedServerId();
		 ObjectId CMprojectId = riCmapA.getCachedProjectId();

		String mapName = jobA.mapNameA;
		jobA.imageMapNameA = mapName;

		// The map name is escaped here and in writeHTMLAut's USEMAP, so the two still match.
		imageMap = "<map name=\"" + escapeHtml(jobA.mapNameA) + "\">" + _endl;


		// division for LinkingPhrases
		Enumeration linkingPhrases = cmap.getLinkingPhraseRefs();

		while ( linkingPhrases.hasMoreElements()) {

			LinkingPhrase lp = (LinkingPhrase) linkingPhrases.nextElement();
			
			String lpName = HTMLExportMod.prepString(lp.getId().toString());


			Enumeration resources = lp.getResourceGroupRefs();

            while (resources.hasMoreElements())

            {

				ResourceGroup resGroup = (ResourceGroup) resources.nextElement();

				Enumeration gresGroups = resGroup.getGraphicalRepRefs();

                while (gresGroups.hasMoreElements()) 
	            {
				
					GraphicalResourceGroup grg = (GraphicalResourceGroup) gresGroups.nextElement();

					DrawingContext dc = scmc.getDrawingContext();

					Rectangle r = scmc.convertFromMapToComponentSpace(grg.getBounds(dc));

			
					int x1 = r.x;
					int y1 = r.y;
					int x2 = x1 + r.width;
					int y2 = y1 + r.height;

					String rName = lpName + "I" + grg.getIconName().substring(3);

						int pos = 0;						
						pos = rName.indexOf("/");

					String divName;
					if (pos != -1) 
					{
					  String s1 = rName.substring(0,pos);
					  String s2 = rName.substring(pos+1);
					  divName = s1 + "I" + s2;
					} else divName = rName;
		
					imageMap = imageMap + "  <area shape=\"rect\"" + _endl;
		imageMap = imageMap + "        href=\"" + divName + "\"" + _endl;
		imageMap = imageMap + "        onClick=\"popUpEvt(event,'" + divName + "'); return false;\"" + _endl;
		imageMap = imageMap + "        coords=\"" + x1 + "," + y1 + "," + x2 + "," + y2 + "\">" + _endl;
					
		divList = divList + "<div id=\"" + divName + "\" ";
                divList = divList + "style=\"POSITION: absolute; Z-INDEX: 20; VISIBILITY: hidden; left: 0; top: 0;\">";
					divList = divList + _endl;
					divList = divList + "  <table border=1 cellpadding=1 cellspacing=0 bgcolor=\"#dddddd\">" + _endl;

					ResourceGroup rg = grg.getResourceGroupRef();
					Enumeration resLinks = rg.getResourceLinkRefs();  


					
					 while (resLinks.hasMoreElements()) {

						ResourceLink rl = (ResourceLink) resLinks.nextElement();
						ResourceReference rRef = rl.getResourceReferenceRef();
						 ObjectId serverId = rRef.getServerId();
						 ObjectId resourceId = rRef.getResourceId();

				// Links point straight to URLs on the destination server, built by URLFormatter
				// from the link alone.
				String resourceName =  URLFormatter.getResourceNameFromResourceLink(rl);            
				String resourceFilename =  URLFormatter.getResourceFilenameFromResourceLink(rl); 
				String resourceDesc = rl.getResourceDescription();
				String url = URLFormatter.generateURL(dstServerId, rl);
				divList = divList + "    <tr>" + _endl;
                divList = divList + "      <td nowrap><font face=\"Geneva, Arial\" size=2>" + _endl;
				divList = divList + "      <a href=\"" + url + "\" TITLE=\"" + escapeHtml(resourceDesc) + "\">"+ _endl;
				divList = divList + "      " + escapeHtml(resourceName) + _endl;
				divList = divList + "      </a>" + _endl;

				divList = divList + "      </td>" + _endl;
				divList = divList + "    </tr>" + _endl;

            } // end writing resource sections inside div	

						divList = divList + "  </table>" + _endl;
					divList = divList + "</div>" + _endl;     

				} // end all graphical groups  

            } // end all resource groups

                } // end all linkingphrases


			 // divisions for Concepts.
		Enumeration concepts = cmap.getConceptRefs();

				while (concepts.hasMoreElements())
				{    

					Concept concept = (Concept) concepts.nextElement();


					String conceptName = HTMLExportMod.prepString(concept.getId().toString());




					if (concept.hasShortCut()) {

					try  {


					ResourceLink scl = concept.getShortcut();  

					GraphicalConcept lgc = (GraphicalConcept) concept.getGraphicalRepRef(gcm.getId());
					DrawingContext ldc = scmc.getDrawingContext();
					Rectangle lr = scmc.convertFromMapToComponentSpace(lgc.getShortcutBounds(ldc));

					ResourceReference lrf = scl.getResourceReferenceRef();
					 ObjectId lserverId = lrf.getServerId();
					 ObjectId lresourceId = lrf.getResourceId();

					URLFormatter.getResourceFilenameFromResourceLink(scl);
					String url = URLFormatter.generateURL(dstServerId, scl);
					// Shortcut areas link to the target map's URL. Its escaped description, with a
					// trailing space, becomes the title.
					String resourceDesc = escapeHtml(scl.getResourceDescription()) + " ";
							
					// Shortcut bounds are converted to component space and then also shifted by
					// the drawing context translation, unlike the resource-group areas.
					int lx1 = (int) ( lr.x + ldc.dTransX);
					int ly1 = (int) ( lr.y + ldc.dTransY);
					int lx2 = lx1 + lr.width;       
					int ly2 = ly1 + lr.height; 

					imageMap = imageMap + "  <area shape=\"rect\"" + _endl;
					imageMap = imageMap + "        href=\"" + url + "\" TITLE=\"" + resourceDesc + "\"" + _endl;
					imageMap = imageMap + "        onClick=\"popUpEvt(event,'" + url + "'); return false;\"" + _endl;
					imageMap = imageMap + "        coords=\"" + lx1 + "," + ly1 + "," + lx2 + "," + ly2 + "\">" + _endl;

					 } //try 
					 catch (ItemNotFoundXcp xcp) {
					  xcp.printStackTrace(); 
					 } 
			
		            }  
	
					Enumeration resources = concept.getResourceGroupRefs();

		            while (resources.hasMoreElements())

		            {

					  ResourceGroup resGroup =(ResourceGroup)resources.nextElement();   
                     
					  Enumeration gresGroups = resGroup.getGraphicalRepRefs();
                      while (gresGroups.hasMoreElements())

                          {  

							GraphicalResourceGroup grg = (GraphicalResourceGroup) gresGroups.nextElement();
                                                        
										DrawingContext dc = scmc.getDrawingContext(); 

										Rectangle r = scmc.convertFromMapToComponentSpace(grg.getBounds(dc));
                                                        
                                                
										int x1 = r.x;
										
										int y1 = r.y;
										int x2 = x1 + r.width; 
										int y2 = y1 + r.height;  	

							String rName = conceptName + "I" + grg.getIconName().substring(3);


							int pos = 0;

							pos = rName.indexOf("/");

							String divName;
							if (pos != -1) {
							  String s1 =   rName.substring(0,pos);   
							  String s2 = rName.substring(pos+1);
							  divName = s1 +"I"+ s2;       
							} else divName = rName;    
														 


							imageMap = imageMap + "  <area shape=\"rect\"" + _endl;
							imageMap = imageMap + "        href=\"" + divName + "\"" + _endl;
							imageMap = imageMap + "        onClick=\"popUpEvt(event,'" + divName + "'); return false;\"" + _endl;
							imageMap = imageMap + "        coords=\"" + x1 + "," + y1 + "," + x2 + "," + y2 + "\">" + _endl;



							divList = divList + "<div id=\"" + divName + "\" ";
		                                        divList = divList + "style=\"POSITION: absolute; Z-INDEX: 20; VISIBILITY: hidden; left: 0; top: 0;\">";
							divList = divList + _endl;
							divList = divList + "  <table border=1 cellpadding=1 cellspacing=0 bgcolor=\"#dddddd\">" + _endl;


							ResourceGroup rg = grg.getResourceGroupRef();
							Enumeration resLinks = rg.getResourceLinkRefs();

							 while (resLinks.hasMoreElements()) {

							   ResourceLink rl = (ResourceLink) resLinks.nextElement();
							   ResourceReference rRef = rl.getResourceReferenceRef();
								 ObjectId serverId = rRef.getServerId();
								 ObjectId resourceId = rRef.getResourceId();

									String resourceFilename =  URLFormatter.getResourceFilenameFromResourceLink(rl); 

						String resourceDesc =  rl.getResourceDescription();

						String url = URLFormatter.generateURL(dstServerId, rl);
						
						divList = divList + "    <tr>" + _endl;
						divList = divList + "      <td nowrap><font face=\"Geneva, Arial\" size=2>" + _endl;
						divList = divList + "      <a href=\"" + url + "\" TITLE=\"" + escapeHtml(resourceDesc) + "\">"+ _endl;
						divList = divList + "      " + escapeHtml(rl.getResourceName()) + _endl;
						divList = divList + "      </a>" + _endl;
				
                        divList = divList + "      </td>" + _endl;
						   divList = divList + "    </tr>" + _endl;

					 } // end writing resource sections inside div
                        divList = divList + "  </table>" + _endl;
						divList = divList + "</div>" + _endl; 

                     }


		   }        

		
	   }
		   

		imageMap = imageMap + "</map>" + _endl;

		jobA.imageMapA = imageMap;
		jobA.divListA = divList;

	} // end of function getImageMapAut()
//----------------------------------------------------------------------
	public static byte[] writeHTMLAut(HTMLJobAut jobA) {

		try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream( 10 * 1024);

                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, "UTF8") );
					String serverJpeg = "";
					// The image is served as the htmljpeg part of this map, such as
					// "../servlet/SBReadResourceServlet?rid=ID&partName=htmljpeg".
					serverJpeg = "../servlet/" + "SBReadResourceServlet?rid=";
					serverJpeg = serverJpeg + jobA.cmaprId;
					serverJpeg = serverJpeg + "&partName=htmljpeg";

					jobA.jpegNameHtmlA = serverJpeg; 
                                        
		        	String htmlTitle = jobA.mapNameA;
					String htmlTitleFQ = jobA.cmapFQ;
			
                    // Remove line breaks from the fully qualified map name before
					// appending it to the title.
					if (htmlTitleFQ != null && htmlTitleFQ.length() > 0) {
                    	htmlTitleFQ = htmlTitleFQ.replaceAll("\r\n"," ");  
                        htmlTitleFQ = htmlTitleFQ.replaceAll("\n"," ");
						
						// The qualified name is appended unless the title already ends with it:
						// "Plants" and "Biology/Plants" give "Plants - Biology/Plants".
						if (!htmlTitle.endsWith(htmlTitleFQ)) {
							htmlTitle = htmlTitle + " - " + htmlTitleFQ;
                    	} //if
					} //if
                    

					pw.println( "<HTML>" );
				pw.println( "<HEAD>" );

		    pw.println( "  <TITLE>" + escapeHtml(htmlTitle) + " </TITLE>" );
					
					pw.println( "  <meta NAME = \"GENERATOR\"          CONTENT = \"Acme CmapTools vr. 5.0\">" );
					pw.println( "  <meta NAME = \"KEYWORDS\"           CONTENT = \"" + jobA.listConceptsA + "\">" );
					pw.println( "  <meta NAME = \"DESCRIPTION\"        CONTENT = \"" + jobA.listPropositionsA +
					    "\">");
					
					pw.println( "  <meta NAME = \"AUTHOR\"             CONTENT = \"Acme CmapTools\">" );
					pw.println( "  <meta HTTP-EQUIV = \"Content-Type\" CONTENT = \"text/html; charset = UTF-8\">" );
					
					pw.println( "  <script LANGUAGE=\"JavaScript1.2\">" );
					pw.println( "  <!--" );

		URL url = thisClass.getResource("resources/viewer.js");
					pw.println(ImageLoader.returnStringData(url));
					pw.println( "  //-->" );
					pw.println( "  </script>" );
					pw.println( "</HEAD>" );

				pw.println( "<BODY bgcolor=\"#FFFFFF\" leftmargin=\"0\" topmargin=\"0\">" );

	url = thisClass.getResource("resources/noscript.html"); 
					pw.println(ImageLoader.returnStringData(url));
					pw.println( jobA.listPropositionsA);

					pw.println();
					pw.println( "</noscript>" );
				pw.println();
				// With the viewer disabled, the map element is left out while the img still names
				// it in USEMAP.
				if (!jobA.htmlViewerDisabled)
					pw.println( jobA.imageMapA );     
				pw.println( "  <center>" );
				pw.println( "    <table width=* height=* cellpadding=0 cellspacing=0 border=0>");
				pw.println( "      <tr>" );
				pw.println( "        <td valign=center align=center>" );
				pw.println( "          <img USEMAP=\"#" + escapeHtml(jobA.mapNameA) + "\"" );
							
					pw.println( "               SRC=\"" + serverJpeg + "\"" );

				pw.println( "               ALIGN=middle" );
				pw.println( "               BORDER=0" );
				pw.println( "               onClick=popDown();>" );
				pw.println( "        </td>" );
				pw.println( "      </tr>" );
				pw.println( "      <tr>" );
				pw.println( "        <td valign=top align=right>" );
 				pw.println( "          <table cellpadding=0 cellspacing=0 border=0>" );
pw.println( "            <tr>" );
pw.println( "              <td align=right valign=middle>" );
 

// A second, fixed image map makes the 210x50 logo clickable. The logo image itself is requested
// from the servlet with getLogo.
pw.println( "                <map name=\"CMapToolsTrademark\">" ); 
pw.println( "                  <area shape=\"rect\"" );
pw.println( "                        href=\"http://www.vendor.example/\"" );
pw.println( "                        onClick=\"openResource(event,'http://www.vendor.example/', 0, 2); return false;\"" );
pw.println( "                        coords=\"1,1,210,50\">" );
pw.println( "                </map>" );    

pw.println( "              </td>" ); 
pw.println( "            </tr>" );
pw.println( "            <tr>" );
pw.println( "              <td ALIGN=right VALIGN=middle>" );
pw.println( "                <img USEMAP=\"#CMapToolsTrademark\"" );
pw.println( "                     SRC=\"../servlet/SBReadResourceServlet?getLogo\"" );
pw.println( "                     ALT=\"Acme CmapTools Trademark\" width=\"210\" height=\"50\"" ); 
pw.println( "                     ALIGN=middle" );
pw.println( "                     BORDER=0>" );
pw.println( "              </td>" );
pw.println( "              <td valign=middle>" );     
pw.println( "              </td>" );
pw.println( "            </tr>" );
pw.println( "          </table>" );
				pw.println( "        </td>" );
				pw.println( "      </tr>" );
				pw.println( "    </table>" );
				pw.println( "  </center>" );
				pw.println( "</BODY>" );
				pw.println( "</HTML>" );
				pw.println( jobA.divListA );
	       
			pw.close();

			return baos.toByteArray();
		}   
		catch( Exception e ) { 
			e.printStackTrace();  

			return null;
		}    
	}
//----------------------------------------------------------------------

	// encodes text for use in HTML element content and quoted attribute values
	private static String escapeHtml(String s)  {
			// Null passes through as null. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
			if (s == null) return null;
			StringBuilder sb = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++)  {
				char c = s.charAt(i);
				switch (c)  {
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&#39;"); break;
					default: sb.append(c);
				}
			}
			return sb.toString();
		}

	// replaces every character that is not an ASCII letter or digit with 'I'
	private static String prepString(String s)  {
			// Each character is narrowed to a byte before the test. "12-ab.cd" becomes "12IabIcd".
			StringBuffer sb = new StringBuffer(s);
			for(int i = 0; i < sb.length(); i++)  {
				byte ch = (byte) sb.charAt(i);
				if( !( ((ch >= 'a') && (ch <= 'z')) ||
					 ((ch >= 'A') && (ch <= 'Z')) || 
					 ((ch >= '1') && (ch <= '9')) || (ch == '0') ) )
					sb.setCharAt(i, 'I');
				}
			return sb.toString();
		}
		
    // Member Variables
	static public final String OPEN_LINKS_IN_NEW_WINDOW_KEY =
            "html.export.openLinksInNewWindow";
	/**
	 * Iframe sizing used by getEmbedCode: default size, the height each optional viewer part adds,
	 * and the padding added at the end.
	 */
	public static final int VIEWER_DEFAULT_WIDTH = 640;
	public static final int VIEWER_DEFAULT_HEIGHT = 480;
	public static final int VIEWER_TITLE_HEIGHT = 72;
	public static final int VIEWER_TOOLBAR_HEIGHT = 31;
	public static final int VIEWER_BORDER_HEIGHT = 2;
	public static final int VIEWER_FOOTER_HEIGHT = 68;
	public static final int VIEWER_IFRAME_HEIGHT_ADJ = 48;
	public static final int VIEWER_IFRAME_WIDTH_ADJ = 80;

	/**
	 * Turns on every debugPrintln call made in getData and updateLinks.
	 */
	private boolean _debug = true;
    private Hashtable _info = new Hashtable();
	private HTMLExportMod _thisModule;
	protected Core _core;
	protected CMapRenderMod _cmapRenderMod;
    
	/**
	 * Static, so the static keyword and description helpers can localise text. It is set by
	 * initialize.
	 */
	protected static I18N _i18n;
	protected HTMLExportMgr _html = null;
	/**
	 * Passed as the event source when saving and releasing locks from RequestChangesBeSaved.
	 */
	protected core.base.Module _thisMod = this;
	private HTMLJobAut _jobA;
	/**
	 * The last window seen by an activation or close event. Menu votes, dialog parents and the
	 * CMapWnd casts all use it.
	 */
	private CoreWnd _coreWnd;  
	/**
	 * The focused map component, set on cmap window activation and cleared on cmap window close.
	 * Most handlers dereference it without a null check.
	 */
	private CMapComponent _currentCMap;   
	private DrawingContext _drawingContext;

	public String _footer = " ";
	public String _header = " ";

	protected String _iconPath;
	protected ImageIcon _embedCodeIcon;
	/**
	 * True only between choosing "No" in the save prompt and the end of the next previewPage call.
	 */
	protected boolean _dontSave = false;

	/**
	 * Set by cmapURL. previewPage substitutes a default address when it is null.
	 */
	protected String _cmapUrl;
	/**
	 * Null whenever the map's server offers no viewer. It then hides the embed-code button and
	 * empties the embed code.
	 */
	protected String _cmapViewerUrl; // URL to the CmapViewer page
	protected boolean _toolbarWeb = false;
	
	protected JToolBar.Separator _tsepar = new JToolBar.Separator();
	protected JTextField _tURL = new JTextField();
	protected JButton _bview  = new JButton();
	protected Font _font =  GeneralUtils.FONT_TAHOMA_11; 

	// Button to retrieve a Cmap's embed code
	protected JButton _bdisplayEmbedCode = new JButton();
      private boolean _getParent = false;

	/**
	 * Static, shared by every instance. It remembers the last export folder for the next chooser.
	 */
	private static String _lastKnownDirectory = null;
	/**
	 * Set by writeJPEG when the chooser is dismissed, and read by MenuActionFired to stop the
	 * export.
	 */
	private boolean _cancelExport = false;

	public CMapSettings _cmapSettings;
  
	/**
	 * Platform line separator used between every generated HTML line.
	 */
	private static final String _endl = System.getProperty("line.separator");
	protected CoreWnd _folderBrowserWnd;
	protected boolean _localView;
	
	public CoreProgressDialog cpr = null; 

	/**
	 * The dialog displayed to the user consisting of the embed code for the
	 * particular map and query parameters to be attached to the URL.
	 */
	protected CoreDialog _displayEmbedCodeDialog;

	/**
	 * A field for displaying the embed code
	 */
	protected JTextArea _tEmbedCode;

	/**
	 * Checkboxes to represent the query parameters
	 */
	protected JCheckBox _chkTitle;
	protected JCheckBox _chkCmapBorder;
	protected JCheckBox _chkToolbar;
	protected JCheckBox _chkFooter;
	protected JCheckBox _chkAnnotationEnabled; 
	protected JCheckBox _chkScaleToFit;

	/**
	 * Characters that eliminateChars replaces with spaces in file names and keyword text.
	 */
	public static final String INVALID_CHARS = "\\<*<''+>/|:;\"_#" + "\n\r\f" ;
	public static final String NUMBERS = "0123456789" ;
    /**
     * Relative resource names such as "resources/viewer.js" resolve against this class's package
     * when looked up through it.
     */
    private static Class thisClass = HTMLExportMod.class;
}

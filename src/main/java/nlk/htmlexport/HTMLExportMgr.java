package nlk.htmlexport;

import core.base.Core;
import core.base.CoreMenuContainer;
import core.base.CoreWnd;
import core.event.MenuItemChosenEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.SysUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.JFileChooserPlus;

/**
 * Exports a selected folder and all its subfolders as HTML pages and images into one user-chosen
 * directory.
 */
public class HTMLExportMgr {

// Construction

	private HTMLExportMgr() {}

	/**
	 * Both arguments are required. The private no-argument constructor keeps callers from skipping
	 * them.
	 */
	public HTMLExportMgr( Core vcore,HTMLExportMod vmod ) {
		if ( vcore == null || vmod == null ) throw
			new IllegalArgumentException("Null argument creating ExportHTML Object");
		_vmod = vmod;
		_core = vcore;
		_folderFetcher = new FolderFetcher(_core, _vmod);
	}

	/**
	 * 	@param vnse ViewNodeSelectedEvt
	 * 
	 *  update object state
	 */

	protected synchronized void update( ViewNodeSelectedEvt vnse ) {
		// Only the event is kept. exportFolder later reads the folder flag and ids from it, so
		// update must run first.
		_vnse = vnse;
		ObjectId pid = _vnse._folderId;
		ObjectId rid = _vnse._resourceId;
		ObjectId sid = _vnse._serverId;
	}

	/**
	 * 	@param michevt MenuItemChosenEvt
	 *
	 * 	exportFolder() handles the exportation of all maps and  subfolders
	 *   within a concept map collection.
	 */

	protected void exportFolder( MenuItemChosenEvt michevt ) throws Exception {

		System.out.println("\n\n\n>***** EHF :: ==============================================\n");
	  	System.out.println("\n>***** EHF :: Exporting a folder\n ");
	  	
	  	ResourceInfo   vResInfo = null;
	  	ResourceInfo   vResFolInfo = null;
	  	ResourceInfo   vMomFolInfo = null;
	  	ResourceInfo   vMomInfo = null;
 
	  	CoreWnd vReqWnd= null;

		// verify exporter state	
		try {
			/**
			 * get menu container
			 */
		 	
			CoreMenuContainer mc = michevt.menuContainer;
			String contType = mc.getContainerType();
			
			// Only folder browser windows and their popup menus are handled. Any other container
			// returns without doing anything.
			if(!contType.startsWith("FolderBrowser") ){
				return;
			}
			if(contType.endsWith("BrowserWnd")){
				System.out.println(">***** EHF :: From a FolderBrowser Window");
			} else if(contType.endsWith("BrowserWndPopup")){
				System.out.println(">***** EHF :: From a FolderBrowser Popup menu");
			} else {
				System.out.println(">***** EHF :: Container Type unknown: "+ contType);
				return;
			}	

			System.out.println(">***** EHF :: I will check if I am in a folder");
			
			vReqWnd = getFolderBrowserWnd();
		
			vResInfo = getSelectedResInfo();
			
			if(!_vnse._isFolder) {
				return;
			}

			// folder to export selected.
			// Ask the user for a directory to place the exported folder
			HTMLGetFolderName();

			// show 'exporting' progress dialog
			String title = HTMLExportMod._i18n.getString( "Export_Folder_Window_Title" );
			// The message shows _directory as the chooser above left it. After a cancel this is
			// the previous choice.
			CoreProgressDialog cprf = new CoreProgressDialog( title,
					HTMLExportMod._i18n.getString( "Export_Folder_Dialog_Exporting" ) + _directory, "", CoreProgressDialog.TYPE_INDETERMINATE, null, true);
			cprf.showDialog(1,true);

			// An abort returns before any export starts. If the folder choice was cancelled,
			// folderSelected skips the export.
			if (cprf.checkAbort() ) {
				return;
			}

			// call the export functions
			if (folderSelected) {

				// perform export steps
				getFoldersAndCmaps(_vnse._serverId,_vnse._resourceId);

				// reset global variable
				logoCopied = false;

			}

			cprf.dispose();
	      		
		}catch( Exception xcp ){
			System.out.println("Xcp running FBWndEHFMenuItemHandler:");
			xcp.printStackTrace();

		}	
	}

	/**
	 * @method HTMLGetFolderName
	 * @return void
	 */

	public void HTMLGetFolderName() {
		// The chooser opens at the configured root folder. It then moves one level up, so the root
		// itself is listed as a selectable directory.
		String tempDirectory = (String) _vmod._cmapSettings.get("server.rootfolder");
		SysUtils.HandlePossibleJFileChooserBug();
		JFileChooser dirChoose = new JFileChooser(tempDirectory) {
			public void approveSelection() {
				int res = 0;
				// A missing directory is created only when the confirm answer is 0. Any other
				// answer leaves the chooser open.
				if ( getSelectedFile().exists() == false ) {
					res = CoreOptionPane.showConfirmDialog(this, HTMLExportMod._i18n.getString("Msg_Create_Folder") );
					if ( res == JOptionPane.YES_OPTION ) {
						getSelectedFile().mkdirs();
						super.approveSelection();
					}
				}else {
					super.approveSelection();
				}
			}
		};

		dirChoose.changeToParentDirectory();
		dirChoose.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		Dimension ddm  = dirChoose.getPreferredSize();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension dm = tk.getScreenSize();
		// Example: a 1920x1080 screen and a 500x400 chooser give 640-166+80 = 554 and 360-133+80 =
		// 307.
		int width = (dm.width / 3) - (ddm.width / 3) + 80;
		int height = (dm.height / 3) - (ddm.height / 3) + 80;
		dirChoose.setLocation(width,height);
		dirChoose.setVisible(true);
		dirChoose.setDialogTitle(HTMLExportMod._i18n.getString( "Export_Folder_Window_Title" ) );
		dirChoose.setName(HTMLExportMod._i18n.getString( "Export_Folder_Window_Title" ) );

		int returnVal = JFileChooserPlus.showSaveDialog_onSwingThread(dirChoose, dirChoose.getParent());
		// Return values other than approve or cancel leave folderSelected and _directory
		// unchanged.
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			folderSelected = true;
			_directory = dirChoose.getSelectedFile().toString();
		}else if ( returnVal == JFileChooser.CANCEL_OPTION ) {
			folderSelected = false;
			return;    // bail
		}

	}

	/**
	 * Gets a concept map for a particular resource, blocking until the reply arrives.
	 *
	 * @param serverId ID of server
	 * @param folderId ID of folder
	 * @param resourceId ID of resource
	 * @return cmap Concept map associated with the resource, or null on failure
	 */
	
	public ConceptMap getConceptMap(ObjectId serverId, ObjectId folderId, ObjectId resourceId) {
	
		GetResourceReaderEvt grre = new GetResourceReaderEvt(_vmod,
		                                                      serverId,
		                                                      folderId,
		                                                      resourceId,
		                                                      "guest",
		                                                      "guest", // TBD: Refactor to use security of current window if possible
		                                                      null);
	
		GetResourceReaderRepEvt grrevt = null;
		try {
			// Set up an event synchronizer to block until a reply is received
			EventSynchronizer eventSync = new EventSynchronizer(_core,_vmod);
			eventSync.reset();
			
			// Add the event to the queue
			eventSync.addEventToPost(grre);
			
			// Add the expected response event to the queue
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			
			// Expect one reply, no timeout
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
	
			// Go ahead and broadcast
			eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	
			// And block
			grrevt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
			
	
			// Returns null when no reply arrives, and also on any Exception or Error, including a
			// resource that is not a ConceptMap. Callers must handle null.
			if(grrevt == null) {
	            return null;
			}
	
			// Get the concept map
			ResourceReader rr = grrevt._resourceReader;
			return (ConceptMap) rr.readResource();
	
		} catch(Exception e) {
	
			e.printStackTrace();
			return null;
	
		} catch(Error err){
	
			err.printStackTrace();
			return null;
	
		}
		
	
	}

	/**
	 * method @exportmap
	 * @param serverId ObjectId
	 * @param folderId ObjectId
	 * @param resourceId ObjectId
	 * export map contained in outlying folder to user specified directory
	 */

	public void exportMap( ObjectId serverId, ObjectId folderId, ObjectId resourceId ) throws Exception {
	
		// First of all, get the concept map
		ObjectId sid = serverId;
		ObjectId fid= folderId;
		ObjectId rid= resourceId;
	
		// TODO: Dispose of the Concept Map after we're done
		ConceptMap cmap = getConceptMap(sid, fid, rid);
		if (cmap == null) {
			return;
		}
	
		// Write it out to the selected folder
		CMapComponent cmc = new CMapComponent((GraphicalConceptMap) cmap.getSelectedGraphicalRepRef());
	
		// The output directory is set on the job before any write step uses it.
		HTMLJob _job = new HTMLJob(cmc);
	
		// Set up the output dir
		_job.defaultExportDirectory = _directory;
	
		_vmod.writeJPEG(_job, cmc);
		_vmod.getImageMap(_job, cmc);
		_vmod.getHtmlMetaTags(_job);
		_vmod.writeHTML(_job);
	
		// The logo is copied only while logoCopied is false.
		if (logoCopied == false)
			_vmod.copyLogo(_job);
	
	}

	//  TODO needs Prog Monitor. implement as swing worker

	/*
	 This method handles the actual exporting of the maps and the subfolders within the
	 concept map collection.  It uses the getFolderTOC method of the FolderFetcher
	 */

	public void getFoldersAndCmaps( ObjectId sid, ObjectId rid ) {
	
		// Recursion is depth-first: subfolders are exported before the maps of the current folder.
		// Every map goes into the same _directory, with no subdirectories.
		try {
			// folder contents is returned as a list of ResourceInfo items
			Vector ftocVector = _folderFetcher.getFolderTOC(sid, rid, "guest","guest",null);
			if(ftocVector == null) {
	            return;
			}
	
			// separate folders and cmaps into two lists
			Vector folders = new Vector();
			Vector cmaps = new Vector();
			for( int idx = 0; idx < ftocVector.size(); ++idx) {
				// Folders are major type x-nlk-project. Maps must be major type x-cmap with minor
				// type x-storable. All other entries are skipped.
				if(((ResourceInfo)ftocVector.elementAt(idx)).getResourceMIMETypeRef().getMajorType()
				       .equalsIgnoreCase("x-nlk-project") ) {
	  				folders.add(ftocVector.elementAt(idx));
	  				ResourceInfo ri = (ResourceInfo) ftocVector.elementAt(idx);
					ObjectId ssid = ri.getCachedServerId();
					ObjectId fid= ri.getCachedProjectId();
					ObjectId rrid = ri.getResourceId();
					// recurse into the subfolder
					getFoldersAndCmaps(ssid,rrid);
				}
				else if(((ResourceInfo)ftocVector.elementAt(idx)).getResourceMIMETypeRef().getMajorType()
				       .equalsIgnoreCase("x-cmap")&&((ResourceInfo)ftocVector.elementAt(idx)).getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("x-storable") )
	    			cmaps.add(ftocVector.elementAt(idx));
	
			} //for
	
			//for each map inside folder, export the map
			for (int i = 0; i < cmaps.size(); i++) {
				ResourceInfo rInfo = ((ResourceInfo)cmaps.elementAt(i));
				ObjectId msid = rInfo.getCachedServerId();
				ObjectId mfid = rInfo.getCachedProjectId();
				ObjectId mrid= rInfo.getResourceId();
				// An exception from one map ends this folder's loop. The catch below logs it, and
				// the parent folder's loop goes on.
				exportMap(msid,mfid,mrid);
			}
	
		} catch (Exception e) {
			System.out.println("Printing stack trace in HTMLExportMgr::gettingFoldersAndCmaps");
	    	e.printStackTrace();
	  	}
	  	
	}

	public FolderBrowserWnd getFolderBrowserWnd() {
		return _fbWnd;
	}

	public ResourceInfo getSelectedResInfo() {
		// Returns null when no selection has been recorded.
		return _vnse == null? null:_vnse._resourceInfo;
	}

	public boolean selectionIsFolder() {
		return _vnse == null? false:_vnse._isFolder;
	}


	// instance members
	private Core _core = null;
	private HTMLExportMod _vmod = null;
	protected FolderFetcher _folderFetcher;
	private FolderBrowserWnd _fbWnd = null;
	private ViewNodeSelectedEvt _vnse= null;
  	private boolean _lastEnable = false;
  	private CMapSettings cmapSettings;
  	public String _directory;
  	public boolean folderSelected = false;
  	public boolean logoCopied = false;
}

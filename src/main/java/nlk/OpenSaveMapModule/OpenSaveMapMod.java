/*
 * Adds an "Open and save maps" item to the folder browser's Tools menu and, when it is chosen,
 * re-saves every concept map under the selected root folder. Selection and deselection events from
 * the folder browser vote the item on only while a root folder is selected. Choosing it asks for
 * the selected node, walks the folder's table of contents, descending into projects, then opens
 * each storable map (from an open window if there is one, else through a resource reader) and
 * posts a save. Every request to other modules is one event posted through an EventSynchronizer
 * that waits for a single matching reply.
 */
package nlk.OpenSaveMapModule;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.event.MenuItemChosenEvt;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;

/**Module that opens every concept map found under the selected root folder<br>
 * (descending into projects) and saves it back to its server.<br>
 */

public class OpenSaveMapMod implements core.base.Module {

	// ------------------------------------------------------------------------------


	public void initialize (Core core) throws Exception {

		// Every later request is posted through _core, so the module cannot work without it.
		if (core == null) {
			throw new NullPointerException ("core");
		}

		_core = core;
		this.initI18N(); // _i18N

		_openSave = "OpenSaveMapModule";
	}

	// this will initialize _i18N if not already initialized.
		public void initI18N() {
			if (_i18n == null)
				_i18N = new I18N(this);
		}

	/**
	 * Methods of the Module interface
	 */
		public String getName() {
			return "OpenSaveMapModule";
		}

		public String getVersion() {
			//gets svn checked out version
			String version = "$Revision$";
			// When the keyword is expanded, this strips the 11-character "$Revision: " prefix and
			// the trailing " $". For example, "$Revision: 42 $" gives "42".
			if (version.startsWith("$Revision: ") && version.length() >= 13)
				version = version.substring(11,version.length()-2);
			return version;
		}

		public String getDescription() {
			initI18N();
			return "Opens a map and close save it";
		}

		public void getFromCore () throws Exception {
		}

		public void registerDSTypes() throws Exception {
		}

		public void registerPopupTypes() throws Exception {
		}

		public void addMenus() throws Exception {

			//add new Tools menu
			MenuParams mp = new MenuParams ("Tools", 5000, KeyEvent.VK_T);
			// The item path "Tools/_htmlConvert" must match the string used in the enable-vote
			// registration, the event registration, the selection handlers and
			// handleMenuItemChosenEvents, or the item will not react.
			_core.addWndMenu(this, "FolderBrowserWnd",
							   "Tools", mp);

			//Main menu handler
			MenuItemParams mip = new MenuItemParams
				("Open and save maps", 700, KeyEvent.VK_C);
			_core.addWndMenuItem(this, "FolderBrowserWnd",
								   "Tools/_htmlConvert",
								   mip);
			// Registers the item for enable voting so the selection handlers below can turn it on
			// or off.
			_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd",
				"Tools/_htmlConvert", true);
		}

		public void handleCloseMenuValidator (MenuItemChosenEvt evt) {
			CoreWnd cwnd = (CoreWnd)evt.menuContainer;
			try { _core.destroyWnd (cwnd); }
			catch (Exception e) {
			e.printStackTrace ();
		}
		}

		public void addEvtHandlers() throws Exception {

			final int execType = 18;

			// Menu related
			MenuItemChosenEvt mice = new MenuItemChosenEvt();

			// The handler is passed as a method name in a string, so it must stay in step with
			// handleMenuItemChosenEvents.
			_core.registerForWndMenuItemEvt (this,
					 "FolderBrowserWnd", "Tools/_htmlConvert",
					 mice,
					 this, "handleMenuItemChosenEvents",
					 execType);

		   //------------------------------------------------------------------
			// FolderBrowser downward events
			_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(),
									 this, "handleViewNodeSelected",
									 Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

			// Deselection runs with the same synchronous, non-Swing flags as selection, so the
			// votes are applied in the order the events arrive.
			_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(),
									 this, "handleViewNodeDeselected",
									 Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		}



		public void addDSInstances() throws Exception {}

		public void initCompleted () {}

		public boolean okToTerminate() { return true; }

		public void preliminaryCleanup () throws Exception {}

		public void finalCleanup () {}

		public String getAuthorAddress () {return "support@mapping-tools.example";}

		public void handleMenuItemChosenEvents (MenuItemChosenEvt e) {

			System.out.println(e.menuSpec);
			// Only the registered item path starts the run, compared ignoring case; other menu
			// specs are only printed.
			if (e.menuSpec.equalsIgnoreCase("Tools/_htmlConvert")) {
				runMapSaver();
			}
		}

		public void runMapSaver() {
				System.out.println("Html export starting");

				GetSelectedViewNodeRepEvt gsvnre =null;

				ObjectId serverId = null;
				ObjectId folderId = null;
				try {
					// Posts GetSelectedViewNodeEvt and waits for exactly one
					// GetSelectedViewNodeRepEvt; saveMap and getConeptMap use the same
					// post-and-wait pattern.
					GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt (this);
					EventSynchronizer eventSync = new EventSynchronizer (_core, this);
					eventSync.reset();
					eventSync.addEventToPost(gsvne);
					eventSync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
					eventSync.setNrExpectedReplies(1);
					eventSync.setTimeout(-1);
					eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
					gsvnre = (GetSelectedViewNodeRepEvt)eventSync.getReplyEvent();
				} catch( Exception ex ){
					ex.printStackTrace();
				}


				// Only a root folder is processed; if any other node is selected, nothing is
				// opened or saved.
				if (gsvnre._isRootFolder) {
				// get the standard parameters from the folderBrowserWnd
					serverId = gsvnre._serverId;
					folderId = gsvnre._folderId;

					findCmaps(serverId,folderId);
				}

			System.out.println("Finished opening, saving maps");

		}

		/**
		 * Fetches the folder's table of contents as user guest, then consumes it entry by entry.
		 * Storable cmaps are opened and saved, and each project is handled by a recursive call
		 * that uses the project id as the folder id. For example, a root holding one map and a
		 * project with two maps gives three opens and three saves.
		 */
		public void findCmaps(ObjectId serverId, ObjectId folderId) {

			Vector toc = null;
			try {
				toc = new FolderFetcher(_core,this)
					.getFolderTOC(serverId,folderId,"guest","guest",null);
			}	catch (Exception e) {
				e.printStackTrace();
			}

			// now search the toc for the respective project or resource
			while (toc.size() > 0 ) {
				// Taking entries from the front drains the vector, so the loop ends once every
				// entry has been handled.
				ResourceInfo ri = (ResourceInfo) toc.remove(0);

				// test the resource for match
				if (   ri.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-cmap")
				    && ri.getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("x-storable")) {

					System.out.println("Opening cmap: " + ri.getResourceName());
					// The folderId passed here is that of the current level, which inside a
					// project is the project's own id.
					ConceptMap cmap = getConeptMap(serverId, folderId, ri.getResourceId());
					if(cmap != null){
						System.out.println("Saving map");
						boolean result = saveMap(cmap);
						if(result==false)
							System.out.println("Error saving the map '"+ri.getResourceName());
					}else{
						System.out.println("Error reading the map '"+ri.getResourceName());
					}


				} else if (  ri.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-nlk-project")) {
				// found a project, enumerate its resourses
					findCmaps(serverId, ri.getResourceId());
				}
			}
		}
		/**
		 * Saves to the server and project cached in the map's ResourceInfo, not to the folder the
		 * traversal came from. Returns true only when the reply carries no exception; an exception
		 * in the reply or any thrown exception gives false.
		 */
		protected boolean saveMap(ConceptMap cmap){
			try{
					ResourceInfo ri = cmap.getResourceInfoRef();
					SaveResourceEvt mapSave1 = new SaveResourceEvt (this,
						ri.getCachedServerId(),
						ri.getCachedProjectId(),
						ri, "guest", "guest",
						cmap, null);

					EventSynchronizer eventSync = new EventSynchronizer (_core, this);
					eventSync.reset();
					eventSync.addEventToPost(mapSave1);
					eventSync.addExpectedReplyEvent(new SaveResourceRepEvt());
					eventSync.setNrExpectedReplies(1);
					eventSync.setTimeout(-1);
					eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			   		SaveResourceRepEvt saveResRep = (SaveResourceRepEvt) eventSync.getReplyEvent();

					// Failure on the server side arrives as the reply's _exception rather than as
					// a thrown exception.
					if (saveResRep._exception != null) {
						saveResRep._exception.printStackTrace();;
						return false;
					} else {
						System.out.println("The map "+cmap.getResourceInfoRef().getResourceName()+" has been saved succesfully");
						cmap = null;
						return true;
					}
				} catch (Exception ex) { ex.printStackTrace(); cmap = null; return false; }

		}


		/**
		 * Here we figure out if a valid node was selected in the
		 * FolderBrowserWnd tree.  If we find that the node is a
		 * root folder then we enable the MenuItem.
		 */
		public void handleViewNodeSelected (BaseEvt evt) throws Exception {
			// Keeps the window that sent the event so the enable vote goes back to that window.
			ViewNodeSelectedEvt vnse = (ViewNodeSelectedEvt) evt;
			_folderBrowserWnd = vnse._folderBrowserWnd;
			_localView = vnse._isLocal; //not used

		   // Pre-Condition: This handler always has an event to deal with.
		   //                And, the selected node must be a folder.
			if (vnse._isRootFolder) {
					// Votes the item on under the same root-folder condition that runMapSaver
					// checks before it does any work.
					_folderBrowserWnd.setMenuItemEnableVote(
						this, "Tools/_htmlConvert", true);
			} else {
					_folderBrowserWnd.setMenuItemEnableVote(
						this,
						"Tools/_htmlConvert", false);
		  }
		}
		/**
		 * Any deselection votes the item off, whatever node was selected before.
		 */
		public void handleViewNodeDeselected (BaseEvt evt) throws Exception {
			ViewNodeDeselectedEvt vnde =
							  (ViewNodeDeselectedEvt)evt;
			_folderBrowserWnd = vnde._folderBrowserWnd;
			_folderBrowserWnd.setMenuItemEnableVote(
						this, "Tools/_htmlConvert", false);
		}

		/**
		 * open the conceptMap in memory. If the map is currently in
		 * memory then return the map, otherwise read it from a server.
		 *
		 * @return The requested ConceptMap or null if an error occured
		 */

		public ConceptMap getConeptMap(ObjectId serverId, ObjectId folderId, ObjectId resourceId) {

			// Open CMapWnd windows are searched first, matching on resource id, so a map already
			// in memory is saved from that window's copy rather than from a fresh read.
			Enumeration cmapWnds = null;
			try{ cmapWnds = _core.getAllWndInstances("CMapWnd"); } catch (Exception e) { e.printStackTrace(); }
			CMapComponentWndInterface wnd = null;
			while( cmapWnds.hasMoreElements() ){
				wnd = (CMapComponentWndInterface)  cmapWnds.nextElement();
				ResourceInfo cmapRi = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
				if( resourceId.equals(cmapRi.getResourceId()) ){
					return wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
				}
			}

			// No open window holds the map, so a resource reader for it is requested as user
			// guest.
			GetResourceReaderEvt grre = new GetResourceReaderEvt
				(this,
				 serverId,
				 folderId,
				 resourceId,
				 "guest",
				 "guest",
				 null);

			GetResourceReaderRepEvt grrevt = null;
			try {
				EventSynchronizer eventSync = new EventSynchronizer (_core, this);
				eventSync.reset();
				eventSync.addEventToPost(grre);
				eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
				eventSync.setNrExpectedReplies(1);
				eventSync.setTimeout(-1);
				eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

				grrevt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();

			// A missing reply yields null, which findCmaps reports as a read error.
			if(grrevt == null)
				return null;

			ResourceReader rr = grrevt._resourceReader;
			// A resource that is not a ConceptMap fails this cast, and the catch below turns that
			// into a null result as well.
			return (ConceptMap) rr.readResource();
			}catch(Exception e){e.printStackTrace(); return null;} catch(Error err){ err.printStackTrace(); return null; }
		}




		private I18N _i18n;
		protected core.base.Module _thisModule = this;
		/**
		 * Set by the latest selection or deselection event; the menu votes are sent to this
		 * window.
		 */
		protected CoreWnd _folderBrowserWnd;
		protected String _openSave;
		/**
		 * Assigned in initialize and used by every menu registration and event request in this
		 * module.
		 */
		protected Core _core;
		protected boolean _localView;
		protected I18N _i18N;
	}

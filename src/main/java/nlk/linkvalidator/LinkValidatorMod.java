/*
 * Integrates a link validator into the host core: it adds "validate links" menu items to folder
 * browser, concept map and popup menus, and turns them on or off as view nodes are selected. When
 * an item is chosen or a ValidateLinksEvt arrives, runValidator collects the target maps, folders
 * or place root folders into _selectedFB. It then asks the user to search and fix, search only, or
 * cancel, and starts workers that share one LinksWorkShop, with a ProgressWindow showing their
 * progress. The remaining helpers post requests and block on the replies through
 * EventSynchronizer, to read resources and to check where a linked resource lives. initialize must
 * run before addMenus and runValidator, since both use _core and _i18n without checking them.
 */
package nlk.linkvalidator;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosedEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreePath;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.linkvalidator.ValidateLinksEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.FolderNode;
import nlk.folderBrowser.PlaceNode;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;

/**
 * This is the main module class for the linkvalidator module.
 * 
 * 
 */
public class LinkValidatorMod implements Module {

	/**
	 * Created lazily by initI18N, so getName and getDescription work whether or not initialize has
	 * run.
	 */
	private I18N _i18n;

	/**
	 * Stores the core and resolves the localized label; later calls to _core would fail if this
	 * were skipped, which is why a null core is rejected at once.
	 */
	public void initialize(Core core) throws Exception {

		if (core == null) {
			throw new NullPointerException("core");
		}
		_core = core;
		initI18N();
		
		
		_valideLinks = new String(_i18n.getString("linkValidator"));
		_sessionRunning = false;
	}
	
	public void initI18N() {
		if (_i18n == null) {
			_i18n = new I18N("nlk.linkvalidator.encodings.LinkValidatorMod");
		}		
	}

	public String getName() {
		initI18N();
		return _i18n.getString("moduleName");
	}

	public String getVersion() {
		String version = "$Revision$"; //$NO-NLS-1$
		// strip the "$Revision: " prefix and " $" suffix when the keyword is expanded
		if (version.length() >= 13) {
			// The unexpanded keyword is 10 characters and is returned unchanged; an expanded one
			// such as "$Revision: 42 $" (15 characters) becomes substring(11, 13), which is "42".
			version = version.substring(11, version.length() - 2);
		}
		return version;
	}

	public String getDescription() {
		initI18N();
		return _i18n.getString("moduleDescription");
	}

	public void registerDSTypes() throws Exception {
		// do nothing
	}

	public void registerPopupTypes() throws Exception {
		// do nothing
	}

	/**
	 * The menu spec strings registered here must match those in addEvtHandlers and the
	 * equalsIgnoreCase checks in the handlers, or chosen items reach no code; uses _i18n directly,
	 * so initialize must have run.
	 */
	public void addMenus() throws Exception {
		MenuParams mp;
		MenuItemParams mip;

		mp = new MenuParams(_i18n.getString("tools"), 5000, 'T');
		_core.addWndMenu(this, "FolderBrowserWnd", "Tools", mp);

		// Add valideLinks submenu to Tools menu in FBWnd
		mip = new MenuItemParams(_i18n.getString("linkValidator"), 100, 'V');
		// The same item spec is added to both the folder browser and the concept map window, and
		// two different handlers tell them apart.
		_core.addWndMenuItem(this, "FolderBrowserWnd", "Tools/_valideLinks", mip);
		_core.addWndMenuItem(this, "CMapWnd", "Tools/_valideLinks", mip);

		// Add valideLinks submenu to FBWnd popup
		mip = new MenuItemParams(_i18n.getString("linkValidator"), 8500, 'V');
		_core.addPopupMenuItem(this, "FolderBrowserWndPopup", "_valideLinks", mip);

		mip = new MenuItemParams(_i18n.getString("menuItemClose"), 10050, 'C');
		_core.addWndMenuItem(this, "LinkValidatorWnd", "File/close", mip);

		// Voting lets handleViewNodeSelected and handleViewNodeDeselected turn the folder browser
		// item on or off as the selection changes.
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd",
				"Tools/_valideLinks", true);
		_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				"Tools/_valideLinks", true);
		_core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup",
				"_valideLinks", true);
	}

	public void handleCloseMenuValidator(MenuItemChosenEvt evt) {
		// Only registered for File/close in LinkValidatorWnd, so the container is expected to be
		// that window; a destroy failure is printed, not thrown.
		CoreWnd cwnd = (CoreWnd) evt.menuContainer;
		try {
			_core.destroyWnd(cwnd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handlers are named by string, so each name must match a public method below with the
	 * matching event parameter. The menu, popup and window handlers share one execution flag
	 * value, and the node selection handlers run synchronously off the Swing thread.
	 */
	public void addEvtHandlers() throws Exception {
		int execType = 18;

		// MenuItem Events from FolderBrowserWnd
		MenuItemChosenEvt mice = new MenuItemChosenEvt();
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
				"Tools/_valideLinks", mice, this, "handleMenuItemChosenEvents",
				execType);
		
		// MenuItem Events from CMapWnd
		_core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/_valideLinks", mice,
				this, "handleMenuItemChosenEventsInWnd",
				execType);

		// popup Events
		_core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup",
				"_valideLinks", mice, this, "handlePopupMenuItemEvts",
				execType);

		// MenuItem Close event in LinkValidatorWnd
		_core.registerForWndMenuItemEvt(this, "LinkValidatorWnd", "File/close",
				new MenuItemChosenEvt(), this, "handleCloseMenuValidator",
				execType);
		
		// The popup vote is copied from the window's vote when the popup opens, because the
		// selection handlers only vote on the window menu.
		_core.registerForPopupEvt(this, "FolderBrowserWndPopup",
				new PopupOpeningEvt(), this, "handlePopupOpenEvts", execType);

		// For ViewNode Type events
		_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this,
				"handleViewNodeSelected", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this,
				"handleViewNodeDeselected", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		// For WndClosedEvt for LinkValidatorWnd object
		_core.registerForWndEvt(this,"LinkValidatorWnd",new WndClosedEvt(), this,"handleWndClosedValidator",execType);
		//For ValidateLinksEvt
		_core.registerForModuleEvt(this,new ValidateLinksEvt(), this,"handleValidateLinksEvt",execType);
	}

	public void addDSInstances() throws Exception {
		// do nothing
	}

	public void getFromCore() throws Exception {
		// do nothing
	}
	public void initCompleted() {
		// do nothing
	}
	public boolean okToTerminate() {
		// just return true for this module
		return true;
	}
	public void preliminaryCleanup() throws Exception { // do nothing
	}
	public void finalCleanup() { // do nothing
	}

	public String getAuthorAddress() {
		return "devlist@mailinglist.example";
	}

	/**
	 * Ignores anything that is not a concept map and runs the validator on that one map, without a
	 * parent window and without reading a folder browser selection.
	 */
	public void handleValidateLinksEvt(ValidateLinksEvt vle)
	{
		// to get ResourceInfo object
		ResourceInfo ri = vle._ri;
		// make sure _ri object is a concept map
		if(!ri.getResourceMIMETypeRef().getMajorType().equals("x-cmap"))
		{
			// nothing to work with
			return;
		}
		// _ri object seems like concept map
		runValidator(ri, false);
	}

	/**
	 * Folder browser mode: the targets come from the window's current selection, and the window
	 * doubles as the dialog parent when the container is a CoreWnd.
	 */
	public void handleMenuItemChosenEvents(MenuItemChosenEvt e) {

		if (e.menuSpec.equalsIgnoreCase("Tools/_valideLinks")) // from
        // FolderBrowserWnd
        {
		    
			CoreWnd parent = null;
	        if ( e.menuContainer instanceof CoreWnd)
	            parent = (CoreWnd)e.menuContainer;

			runValidator(null, true, parent);
		} 
	}

	/**
	 * The focused map's ResourceInfo is resolved before the spec is checked, so a window without a
	 * focused map component fails here even for another spec.
	 */
	public void handleMenuItemChosenEventsInWnd(MenuItemChosenEvt e) {
		if(!(e.menuContainer instanceof CMapComponentWndInterface))
		{
			// Not Caller class of this event - just return
			return;
		}
		CMapComponentWndInterface wnd = (CMapComponentWndInterface)e.menuContainer;
		CMapComponent cmc = wnd.getCMapComponentInFocus();
		ResourceInfo ri = cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
		if (e.menuSpec.equalsIgnoreCase("Tools/_valideLinks")) // from
                                                            // CMapWnd
		{
            CoreWnd parent = null;
            if ( e.menuContainer instanceof CoreWnd)
                parent = (CoreWnd)e.menuContainer;

			runValidator(ri, false, parent);
		}

	}
	
	/**
	 * Runs the validator on the folder browser selection when the popup's
	 * "validate links" menu item is chosen.
	 */
	public void handlePopupMenuItemEvts(MenuItemChosenEvt evt) {
		if (!(evt.menuContainer instanceof CorePopup)) {
			return;
		}

		if (evt.menuSpec.equalsIgnoreCase("_valideLinks")) {
            CoreWnd parent = null;
            // A popup has no window of its own, so the window holding its component becomes the
            // parent and, in folder browser mode, the source of the selection.
            parent = ((CorePopup)evt.menuContainer).getComponentsWindow();
            
			runValidator(null, true, parent);
		}

	}

	public void runValidator(ResourceInfo ri, boolean isFolderBrowser) {
	    // Same as the three-argument form with no parent window.
	    runValidator(ri, isFolderBrowser, null);
	}

	/**
	 * Builds the dialog and workers, gathers the folder browser selection if asked, starts the
	 * finder, and then waits on the user's choice before starting the other workers and showing
	 * progress. Any exception is printed and the run ends quietly.
	 */
	public void runValidator(ResourceInfo ri, boolean isFolderBrowser, CoreWnd parent) {
		try {
			
			String title = _i18n.getString("warningDlgTitle");
			String message = _i18n.getString("warningDlg");
			String buttonSearchAndFix = _i18n.getString("buttonSearchAndFix");
			String buttonSearchOnly = _i18n.getString("buttonSearchOnly");
			String buttonCancel = _i18n.getString("buttonCancel");
			String[] options = { buttonSearchAndFix, buttonSearchOnly,
					buttonCancel };
			

			_core.getAllWndInstances("FolderBrowserWnd");
			// The dialog is only built here; it is shown after linksFinder has started, so
			// searching overlaps the user's decision.
			CoreOptionPane pane = new CoreOptionPane(title, message, parent, options,
					options[0]);

			// All workers share this one workshop, and cancelling it on the Cancel path is how the
			// already started finder is stopped.
			LinksWorkShop linksWorkShop = new LinksWorkShop(this);
			LinksFinder linksFinder = new LinksFinder(linksWorkShop, this,
					_core, ri);
			LinkValidator linkValidator = new LinkValidator(linksWorkShop, this,
					_core);

			// Replaced on every run, so targets from an earlier run never carry over.
			_selectedFB = new Vector();
			if (isFolderBrowser) {
				// The window the menu was chosen in is used; _folderBrowserWnd, set only by
				// handleViewNodeSelected, is the fallback when that window is not a folder browser.
				FolderBrowserWnd fbWnd = (parent instanceof FolderBrowserWnd)
						? (FolderBrowserWnd) parent : _folderBrowserWnd;
				// Only a tree or a thumbnail table is read; any other showing component leaves
				// selNodes null and nothing is added.
				Component showing = fbWnd.getComponentShowing();
				Vector selNodes = null;
				if (showing instanceof FBTree) {
					FBTree tree = (FBTree) showing;
					TreePath[] selPaths = tree.getSelectionPaths();
					// With no selection, the tree's root stands in, so the whole tree is
					// validated; with two selected paths, their two last components are used.
					if (selPaths != null && selPaths.length > 0) {
						selNodes = new Vector(selPaths.length);
						for (int i = 0; i < selPaths.length; i++) {
							selNodes.add(selPaths[i].getLastPathComponent());
			            }
					}
					else
			        {
						selNodes = new Vector();
						selNodes.add(tree.getModel().getRoot());
			        }
			    } else if (showing instanceof FBThumbTable) {
			    	FBThumbTable table = (FBThumbTable) showing;
			    	List nodes = table.getSelectedViewNodes();
			    	// As with the tree, an empty table selection falls back to the table's tree
			    	// model root.
			    	if (nodes.isEmpty() == false) {
			    		selNodes = new Vector(nodes);
			    	}
			    	else
			    	{
			    		selNodes = new Vector();
			    		selNodes.add(table.getTreeModel().getRoot());
			    	}
				}
				if (selNodes != null) {

					Iterator it = selNodes.iterator();
					while (it.hasNext()) {
						ViewNode vn = (ViewNode) it.next();
						if (vn instanceof ResourceNode) {
							ResourceInfo sourceMapResInfo = ((ResourceNode) vn)
									.getResourceInfo();
							String rnMajType = sourceMapResInfo
									.getResourceMIMETypeRef().getMajorType();
							// Resource nodes count only when they are concept maps ("x-cmap") or
							// "x-org" resources; any other type is skipped.
							if (!rnMajType.equals("x-cmap")
									&& !rnMajType.equals("x-org")) {
								continue;
							}
							_selectedFB.add(sourceMapResInfo);
							
							System.out.println("sourceMapResInfo: "
									+ sourceMapResInfo.getResourceName());

						} else if (vn instanceof FolderNode) {
							// Folders are added whatever their contents; there is no type filter
							// here, unlike resource nodes.
							ResourceInfo sourceMapFoldInf = ((FolderNode) vn).getResourceInfo();
							
							_selectedFB.add(sourceMapFoldInf);
							
							System.out.println("sourceMapFoldInf: "
									+ sourceMapFoldInf.getResourceName());

						}
						else if (vn instanceof PlaceNode) {
							PlaceNode pn = (PlaceNode)vn;
							PlaceInfo placeInfo = pn.getPlaceInfo();
							// Place info is fetched only once and cached on the node through
							// setPlaceInfo, so later runs skip this blocking request and its
							// dialog.
							if (placeInfo == null) {
								// use core progress dialog
								CoreProgressDialog cpd = new CoreProgressDialog(
										_i18n.getString("warningDlgTitle"), _i18n
												.getString("getPlaceInfo", new Object[] {
														pn.getServerInfo().getServerName()}),
										null, 1,
										fbWnd, true);

								cpd.showDialog(1, true, 1);
								GetPlaceInfoEvt gpie = new GetPlaceInfoEvt(
										this, pn.getServerInfo(), "guest",
										"guest", null);
								try {

									EventSynchronizer eventSync = new EventSynchronizer(
						                    _core, this);
						            eventSync.addEventToPost(gpie); 
						            eventSync.addExpectedReplyEvent(new GetPlaceInfoRepEvt()); 
						            eventSync.setNrExpectedReplies(1); 
						            eventSync.setTimeout( -1); 
						            // Blocks until the single GetPlaceInfoRepEvt arrives, with the
						            // timeout set to -1.
						            eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
						            GetPlaceInfoRepEvt gpire = (GetPlaceInfoRepEvt)eventSync.getReplyEvent();
									// A reply carrying an exception leaves placeInfo null, so the
									// place is skipped below rather than failing the run.
									if (gpire._xcp == null) {
										placeInfo = gpire._placeInfo;
										pn.setPlaceInfo(placeInfo);
									}
								} catch (Exception xcp) {
									xcp.printStackTrace();
								} finally {
									cpd.dispose();
									// An abort ends the whole run here, before the option dialog
									// is shown and before the finder is started.
									if (cpd.checkAbort()) {
										return;
									}
								}
							}
							if (placeInfo != null) {
								// A place counts through its root folder, the same way a selected
								// folder does.
								ResourceInfo rootResInf = placeInfo.getRootFolderInfo();
								_selectedFB.add(rootResInf);
							}
						}
						else {
							// next is to check if vn's user object is a resource
							Object obj = vn.getUserObject();
							// Any other node counts only if its user object is itself a
							// ResourceInfo.
							if (obj instanceof ResourceInfo) {
								_selectedFB.add(obj);
							}
							continue;
						}
					}
				}
			}
			
			ProgressWindow window = null;
			// Started before the dialog, so a Cancel must call cancelAll to stop it.
			linksFinder.start();
			boolean validatorIsLast = true;

			// Choices follow the options array: 0 is search and fix, 1 is search only, and any
			// other value, such as Cancel, cancels.
			int selection = pane.showMessage();
			if (selection == 0 || selection == 1) {
				if (selection == 0) {
					
					// The ProgressWindow flag always equals validatorIsLast: false when the fixer
					// and saver run after validation, true when the UrlValidator is the last
					// stage.
					window = new ProgressWindow(linksWorkShop, _core, this,false);
					LinksFixer linksFixer = new LinksFixer(linksWorkShop, this, _core);
					MapSaver mapSaver = new MapSaver(linksWorkShop, this, _core);
					linksFixer.start();
					mapSaver.start();
					validatorIsLast = false;
				} else {
				    
					window = new ProgressWindow(linksWorkShop, _core, this, true);
				}
			} else {
				linksWorkShop.cancelAll();
				return;
			}
			
		    window.setCoreWnd(parent);

			window.setLocation(300, 100);
			// The UrlValidator is told whether it is the last stage, so it knows if fixing and
			// saving follow it.
			UrlValidator urlValidator = new UrlValidator(linksWorkShop, this, _core, validatorIsLast);
			urlValidator.start();
			linkValidator.start();
			// The window is shown only after every worker has started.
			window.setVisible(true);

			
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	public void startManualFixing(LinksWorkShop linkWorkshop) {
		Vector nonFixedLinks = linkWorkshop.getNonFixedLinks();
		// The manual fixing window opens only when the workshop still holds links that were not
		// fixed; creation errors are printed.
		if (nonFixedLinks.size() > 0) {
			try {

				LinkValidatorWnd wnd = (LinkValidatorWnd) _core.createWnd(
						"LinkValidatorWnd", false);

				wnd.setLocation(300, 100);
				wnd.setVisible(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

	}
	
	/**
	 * Here is handle popup opens
	 */
	public void handlePopupOpenEvts(PopupOpeningEvt poe) {

		CorePopup cp = poe._corePopup;

		if (cp.getContainerType().equals("FolderBrowserWndPopup")) {
			try {
				// Relies on _folderBrowserWnd, which is set by the last ViewNodeSelectedEvt; any
				// exception here is printed and the popup vote is left as it was.
				cp.setMenuItemEnableVote(_thisModule,"_valideLinks", _folderBrowserWnd.getMenuItemEnableVote(_thisModule,
						"Tools/_valideLinks"));
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}

	}
	
	/**
	 * Here is handle ViewNode select event
	 */
	public void handleViewNodeSelected(BaseEvt evt) throws Exception {

		ViewNodeSelectedEvt vnse = (ViewNodeSelectedEvt) evt;

		// Remembers the window for runValidator and for popup voting.
		_folderBrowserWnd = (FolderBrowserWnd) vnse._folderBrowserWnd;
		_localView = vnse._isLocal;

		// The local branch reads _resourceInfo without a null check, while the remote branch
		// treats a null ResourceInfo as "not a map" unless the node is a folder.
		if (vnse._isLocal) {
			MIMEType mt = vnse._resourceInfo.getResourceMIMETypeRef();
			// The item is on for folders, concept maps and "x-org" resources and off for anything
			// else; for example, a selected image turns it off.
			if (vnse._isFolder
					|| mt.getMajorType().equalsIgnoreCase("x-cmap")
					|| mt.getMajorType().equalsIgnoreCase("x-org")) {
				_folderBrowserWnd.setMenuItemEnableVote(this,
						"Tools/_valideLinks", true);

			} else {
				_folderBrowserWnd.setMenuItemEnableVote(this,
						"Tools/_valideLinks", false);
			}
		} else {
			MIMEType mt = null;
			if (vnse._resourceInfo != null)
				mt = vnse._resourceInfo.getResourceMIMETypeRef();

			if (vnse._isFolder
					|| (mt != null && (mt.getMajorType().equalsIgnoreCase("x-cmap") || mt
							.getMajorType().equalsIgnoreCase("x-org")))) {
				_folderBrowserWnd.setMenuItemEnableVote(this,
						"Tools/_valideLinks", true);
			} else {
				_folderBrowserWnd.setMenuItemEnableVote(this,
						"Tools/_valideLinks", false);
			}

		}

	}

	/**
	 * Here is handle ViewNode unselect event
	 */
	public void handleViewNodeDeselected(BaseEvt evt) throws Exception {

		ViewNodeDeselectedEvt vnde = (ViewNodeDeselectedEvt) evt;
		// Votes on the window named in the event, not the remembered _folderBrowserWnd.
		FolderBrowserWnd folderBrowserWnd = (FolderBrowserWnd) vnde._folderBrowserWnd;
		folderBrowserWnd.setMenuItemEnableVote(this, "Tools/_valideLinks",
				false);

	}
	
	/**
	 * A null event still clears the session flag and _wnd but destroys no window.
	 */
	public void handleWndClosedValidator(WndClosedEvt evt) {
		try {
			_sessionRunning = false;
			if (evt != null){
				_core.destroyWnd(evt._coreWnd);				
			}
			_wnd = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for a reader for the link's referenced resource, using the builder's server, project
	 * and resource ids, and blocks for one reply. Returns null if posting or waiting throws.
	 */
	public GetResourceReaderRepEvt getResourceReaderRep(ResourceLinkBuilder rlinkB) {
		GetResourceReaderRepEvt grevt = null;

		ObjectId svrId = rlinkB.getResRefServerId();
		ObjectId prjId = rlinkB.getResRefProjectId();
		ObjectId resId = rlinkB.getResRefResId();
		try {
			GetResourceReaderEvt getResourceReaderEvt = new GetResourceReaderEvt(this, svrId,
					prjId, resId, "guest", "guest", null);
			EventSynchronizer eventSync = new EventSynchronizer(
	                    _core, this);
	            eventSync.addEventToPost(getResourceReaderEvt); 
	            eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt()); 
	            eventSync.setNrExpectedReplies(1); 
	            eventSync.setTimeout( -1); 
	            eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	            grevt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
			return grevt;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * True only when the map's server id equals the local server id; a failure to read the server
	 * list counts as not local.
	 */
	public boolean isLocalMap(ResourceLinkBuilder rlinkB) {
		boolean value = false;

		try {
			ObjectId localId = ServerList.getServerList().getLocalServerId();
			if (!localId.equals(rlinkB.getCmapServerId()))
				return false;
			
			return true;
		} catch (Exception xcp) {
			xcp.printStackTrace();

		}
		return value;
	}
	
	/**
	 * Same test as isLocalMap, applied to the server of the referenced resource instead of the
	 * map's server.
	 */
	public boolean isLocalResource(ResourceLinkBuilder rlinkB) {
		boolean value = false;

		try {
			ObjectId localId = ServerList.getServerList().getLocalServerId();
			if (!localId.equals(rlinkB.getResRefServerId()))
				return false;
			
			return true;
		} catch (Exception xcp) {
			xcp.printStackTrace();

		}
		return value;
	}
	
	
	/**
	 * The answer is passed back through the _isResource field, which is reset here and only ever
	 * set to true by resourceInFolder; calls that overlap share that field. Any failure yields
	 * false.
	 */
	public boolean isResourceInServer(ResourceLinkBuilder rlinkB) {
		_isResource = false;
		ResourceLink rl = rlinkB.getResourceLink();
		ResourceInfo ri = rl.getResourceGroupRef().getNodeRef().getConceptMapRef().getResourceInfoRef();
		try {
			GetResourceInfoEvt gfpr = new GetResourceInfoEvt(
						this, ri.getCachedServerId(),
						ri.getCachedProjectId(),
						ri.getCachedProjectId(),
						"guest",
		                "guest", null);
			
			EventSynchronizer eventSyncF = new EventSynchronizer(
	                _core, this);
	        eventSyncF.addEventToPost(gfpr); 
	        eventSyncF.addExpectedReplyEvent(new GetResourceInfoRepEvt()); 
	        eventSyncF.setNrExpectedReplies(1); 
	        eventSyncF.setTimeout( -1); 
	        eventSyncF.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	        GetResourceInfoRepEvt gri = (GetResourceInfoRepEvt)eventSyncF.getReplyEvent();

			// Searches the tree of the project returned in the reply for a resource with the
			// link's name.
			resourceInFolder(rlinkB,gri._resourceInfo);
			return _isResource;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Walks the folder contents depth first, going into each "x-nlk-project" entry and flagging an
	 * exact, case-sensitive name match. The walk does not stop at the first match. An exception
	 * ends only the current level, so a partial search can still report true.
	 */
	public void resourceInFolder(ResourceLinkBuilder rlinkB, ResourceInfo project) {
		try {
			FolderFetcher ffetcher = new FolderFetcher(_core, this);
			Vector ftocVector = ffetcher.getFolderTOC(project
			        .getCachedServerId(), project.getResourceId(),
			        "guest", 
			        "guest", null);
			   
			for (int idx = 0; idx < ftocVector.size(); idx++) {
			     ResourceInfo ri = (ResourceInfo)ftocVector.elementAt(idx);
                 String newType = ri.getResourceMIMETypeRef().getMajorType();
                 // For example, a project holding a subproject that contains "map1" sets the flag
                 // when the link names "map1", but not when it names "Map1".
                 if (newType.equals("x-nlk-project")) {
                     resourceInFolder(rlinkB,ri);
                 } else {
                     // check resource name
                     if (ri.getResourceName().equals(rlinkB.getRlinkResourceName())) {
                         _isResource = true;
                     }
                 }
			}
                     
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean _cancel = false;
	protected boolean _done = false;
	protected Core _core;
	/**
	 * Last window named by a selection event; runValidator falls back to it when its parent is not
	 * a folder browser.
	 */
	protected FolderBrowserWnd _folderBrowserWnd;
	protected LinkValidatorWnd _wnd = null;
	/**
	 * Another reference to this module, used for popup and window voting.
	 */
	protected Module _thisModule = this;
    protected String _valideLinks;
    private boolean _sessionRunning;
    
    // LV
    protected boolean _localView;
    /**
     * ResourceInfo targets gathered by the latest runValidator call from the folder browser
     * selection.
     */
    protected Vector _selectedFB;
    /**
     * Result flag shared by isResourceInServer and its recursive helper resourceInFolder.
     */
    private boolean _isResource;

}

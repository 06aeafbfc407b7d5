/*
 * Adds two Folder Browser menu commands to a host Core. The first walks the selected folder and
 * its subfolders and rebuilds each stored concept map: it selects all of the map, copies it,
 * pastes it into a fresh map and writes that map to a local XML file. The second writes a
 * plain-text report per selected folder, listing each map's propositions and counting the folder's
 * resources by MIME type. Menu events arrive on a non-Swing thread, and each command then starts
 * its own worker thread. Each blocking request to another module uses an EventSynchronizer that
 * waits for exactly one reply with no timeout. initialize must run before addMenus and
 * addEvtHandlers, because both use _core.
 */
package nlk.ReduceMap;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.EventSynchronizer;
import core.util.I18N;

import edu.cyverix.utils.logger.LogAdmin;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreePath;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Proposition;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.cmap.CMapCopySelectedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapPasteFromClipboardEvt;
import nlk.event.cmap.CMapSelectAllEntitiesEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.FolderNode;
import nlk.indexer.CMIndex;
import nlk.refactor.RefactorMod;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;
import nlk.util.SimpleCMapComp;
import nlk.util.xml.ConceptMapMarshaller;
import nlk.util.xml.xcm.XCMConceptMapMarshaller;
import nlk.xml.XMLResourceHandler;

public class ReduceMapMod implements Module {

	/**
	 * Menu paths inside the FolderBrowserWnd menu bar. Only menuLabel takes part in enable voting,
	 * so the Report item stays enabled whatever is selected.
	 */
	private final String menuLabel = "Tools/Reduce Maps",
	reportLabel="Tools/Report";
	private I18N _i18n;
	protected Core _core;
	protected CoreWnd _folderBrowserWnd;

	public ReduceMapMod() {
		super();
	}

	/**
	 * Stores the core that every later call goes through, and rejects null before anything else is
	 * set.
	 */
	public void initialize(Core c) throws Exception {
		if (c == null) throw new NullPointerException("core");
		_core = c;
		initI18N();
		_reduce = "ReduceMapModule";
	}

	public void initI18N() {
		if(_i18n == null) {
			_i18N = new I18N(this);
		}   
	}

	public String getName() { return "ReduceMapModule"; }

	public String getVersion() {
		String version = "$Revision$";
		// Strings of 13 or more characters lose their first 11 and last 2 characters: a
		// 16-character value keeps characters 11 to 13. The literal as written has 10 characters
		// and is returned unchanged.
		if (version.length() >= 13) version = version.substring(11, version.length()-2);
		return version;
	}

	public String getDescription() {
		initI18N();
		return "Opens a map, copies it, and close save it";
	}

	public void registerDSTypes() throws Exception {}

	public void registerPopupTypes() throws Exception {}

	public void addMenus() throws Exception {
		MenuItemParams mip = new MenuItemParams("Reduce Maps",700,null);
		// Both items go into the FolderBrowserWnd window. The item parameters carry the displayed
		// label, and the chosen event later reports the path given here as menuSpec.
		_core.addWndMenuItem(this, "FolderBrowserWnd", menuLabel, mip);
		mip = new MenuItemParams("Report",701,null);
		_core.addWndMenuItem(this, "FolderBrowserWnd", reportLabel, mip);

		// register for enabling the menu item
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", menuLabel, true);
	}

	/**
	 * Destroys the window that holds the chosen menu item. Any failure is printed and not
	 * rethrown, so the caller is not told.
	 */
	public void handleCloseMenuValidator(MenuItemChosenEvt evt) {	
		CoreWnd cwnd = (CoreWnd) evt.menuContainer;
		try {
			_core.destroyWnd(cwnd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addEvtHandlers() throws Exception {
		// Menu handlers are queued asynchronously on a non-Swing thread, so the work they start
		// does not block the user interface thread.
		final int execType = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;

		// register for the menu item
		MenuItemChosenEvt mice = new MenuItemChosenEvt();
		// One event prototype serves both items. handleMenuItemChosenEvents tells them apart by
		// menuSpec.
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", menuLabel, mice, this, "handleMenuItemChosenEvents", execType);
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", reportLabel, mice, this, "handleMenuItemChosenEvents", execType);

		
		// register for enabling the menu item
		_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this, "handleViewNodeSelected", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		// Selection and deselection events in the folder browser drive the enable vote of the
		// Reduce item. They are handled synchronously.
		_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this, "handleViewNodeDeselected", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	}

	public void addDSInstances() throws Exception {}

	public void getFromCore() throws Exception {}

	public void initCompleted() {}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getAuthorAddress() { return "dev-list@mapping.example"; }


	/**
	 * Dispatches on the menu path, ignoring case. For Report, the ResourceInfo of each selected
	 * tree node is collected. With no selection, ri stays null, and the report thread exits at
	 * once. For example, two selected folders give an array of length 2 and two reports.
	 */
	public void handleMenuItemChosenEvents(MenuItemChosenEvt e) {
		ResourceInfo[] ri=null;
		LogAdmin.println(e.menuSpec);
		if(e.menuSpec.equalsIgnoreCase(menuLabel)) {
			this.runMapSaver();
		}
		else if(e.menuSpec.equalsIgnoreCase("Tools/Report")){
			// get current selection
			FolderBrowserWnd fbw = (FolderBrowserWnd) e.menuContainer;
			// The casts assume the showing component is an FBTree and that each node is a
			// FolderNode. Any other component or node throws ClassCastException here.
			FBTree fbt = (FBTree) fbw.getComponentShowing();
			TreePath[] tp = fbt.getSelectionPaths();
			if(tp!=null) {
				ri = new ResourceInfo[tp.length];
				for(int i=0;i<tp.length;i++) {
					FolderNode fn = (FolderNode) tp[i].getLastPathComponent();
					ri[i] = fn.getResourceInfo();
				}
			} 
			this.runReport(ri);
		}
	}

	/**
	 * Runs the whole rebuild on a new thread. It asks the folder browser for the selected node and
	 * waits for the reply, then passes that node's server id and resource id, used as the folder
	 * id, to findCmaps.
	 */
	public void runMapSaver() {
		new Thread( 
				new Runnable() {
					public void run() {
						LogAdmin.println("Html export starting",LogAdmin.INFO);
						GetSelectedViewNodeRepEvt gsvnre= null;
						ObjectId serverId=null, folderId=null;
						try {
							GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt(_thisModule);
							// Create the EventSynchronizer and use it for receiving the reply event.
							// Set the number of expected reply events to 1.
							// Set timeout to Infinity (-1).
							EventSynchronizer eventSync = new EventSynchronizer(_core, _thisModule);
							eventSync.reset();
							eventSync.addEventToPost(gsvne);
							eventSync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
							eventSync.setNrExpectedReplies(1);
							eventSync.setTimeout(-1);
							eventSync.go(0,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

							// process the reply
							gsvnre = (GetSelectedViewNodeRepEvt)eventSync.getReplyEvent();
						} catch(Exception ex) {
							ex.printStackTrace();
						}
						// The selected node's resource id is used as the folder to walk.
						serverId = gsvnre._serverId;
						folderId = gsvnre._resourceId;
						findCmaps(serverId,folderId);
						LogAdmin.println("Finished opening, saving maps",LogAdmin.INFO);
					}
				} 
		).start();
	}

	/**
	 * Fetches the folder's contents as guest and uses them up from the front. Entries of type
	 * x-cmap/x-storable are rebuilt, x-nlk-project entries are walked recursively with the same
	 * serverId, and any other type is ignored. A failed step counts the map as failed and moves on
	 * to the next entry. Counters are local, so each folder level prints its own totals: a folder
	 * holding 3 maps and a subfolder with 2 prints "Found 2" for the subfolder before "Found 3"
	 * for itself.
	 */
	public void findCmaps(ObjectId serverId, ObjectId folderId) {
		Vector toc = null;
		try {
			toc = new FolderFetcher(_core,this).getFolderTOC(serverId,folderId, "guest", "guest", null);
		} catch (Exception e) {
			e.printStackTrace();
		} 

		int numcmaps=0, numfailed=0;

		// remove(0) empties the vector, so the loop ends once each entry has been taken.
		while(toc.size()>0) {
			ResourceInfo ri = (ResourceInfo) toc.remove(0);
			// If it is a concept map, copy it into a new map and save that one
			if(ri.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-cmap") && ri.getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("x-storable")) {
				numcmaps++;
				LogAdmin.println("Opening cmap: " + ri.getResourceName(),LogAdmin.INFO);
				// open the map
				ConceptMap cmap = getConceptMap(serverId,folderId,ri.getResourceId());
				if(cmap==null) {
					LogAdmin.println("Error reading the map '" + ri.getResourceName() + "'",LogAdmin.WARNING);
					numfailed++;
					continue;
				}
				
				
				// Copy and past the concept map.
				CMapComponent templateCMC = new CMapComponent((GraphicalConceptMap)cmap.getSelectedGraphicalRepRef());
				SimpleCMapComp scmc = new SimpleCMapComp((GraphicalConceptMap)cmap.getSelectedGraphicalRepRef());
				scmc.redrawMap();
				System.out.println("Selecting all entities...");
				// The steps run in this order: select all, copy to the clipboard, create the new
				// map, paste. The paste takes whatever the copy step put on the clipboard, so the
				// copy must come before it.
				CMapEvt sae = new CMapSelectAllEntitiesEvt();
				sae._cmapComp = templateCMC;
				try {
					_core.postModuleEvt(sae);
				} catch (Exception xcp) {
					System.out.println("stack trace in TemplateMod::selectAllEntities");
					xcp.printStackTrace();
					numfailed++;
					continue;
				}

				System.out.println("Copying to clipboard...");
				// Copy selection to clipboard.
				CMapEvt cme = new CMapCopySelectedEvt(this);
				if (cme != null) {
					cme._cmapComp = templateCMC;
					try {
						_core.postModuleEvt(cme);
					} catch (Exception xcp ) {
						System.out.println("stack trace in RefactorMod::copySelectedComponents");
						xcp.printStackTrace();
						numfailed++;
						continue;
					}				
				}

				// The new map is created with the same stored concept-map MIME type and receives
				// the source entry's ResourceInfo.
				CMapComponent newCmc = RefactorMod.getRefactorMod().newCMap(new MIMEType("x-cmap", "x-storable"), ri, false);
				System.out.println("Going to paste "  );
				CMapEvt cme2 = null; 
				cme2 = new CMapPasteFromClipboardEvt(this);
				cme2._cmapComp = newCmc; 
				try {
					_core.postModuleEvt(cme2);
				}  catch (Exception xcp ) {
					System.out.println("stack trace in RefactorMod::copySelectedComponents");
					xcp.printStackTrace();
					numfailed++;
					continue;
				}

				// The map saved is the new one behind the pasted component, not the source map.
				ConceptMap newCmap = newCmc.getGraphicalConceptMapRef().getConceptMapRef();
				
				if(cmap!=null) {
					LogAdmin.println("Saving map", LogAdmin.INFO);
					// Writes to a local XML file through saveMapXML rather than to the resource
					// store.
					boolean result = saveMapXML(newCmap);
					if(!result) {
						LogAdmin.println("Error saving the map '" + ri.getResourceName() + "'",LogAdmin.WARNING);
						numfailed++;
					}
				} else {
					LogAdmin.println("Error reading the map '" + ri.getResourceName() + "'",LogAdmin.WARNING);
					numfailed++;
					continue;
				}
			} else {
				if(ri.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-nlk-project")) {
					findCmaps(serverId,ri.getResourceId());
				}
			}

		}


		System.out.println("\n\n\nFound "+numcmaps+" cmaps, failed to reduce "+numfailed +"\n\n\n");

	}

	// Save the concept map
	/**
	 * Saves the current cmap as the current resource.
	 */
	protected boolean saveMap(ConceptMap cmap) {
		// Posts a SaveResourceEvt as guest to the server and project cached in the map's
		// ResourceInfo, then waits for one reply. An exception carried in the reply, or any
		// exception thrown here, gives false. Setting cmap to null only clears the local
		// parameter.
		try{
			ResourceInfo ri = cmap.getResourceInfoRef();
			SaveResourceEvt mapSave1 = new SaveResourceEvt(this,ri.getCachedServerId(),
					ri.getCachedProjectId(), ri, "guest","guest", cmap, null);

			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.reset();
			eventSync.addEventToPost(mapSave1);
			eventSync.addExpectedReplyEvent(new SaveResourceRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			SaveResourceRepEvt saveResRep = (SaveResourceRepEvt)eventSync.getReplyEvent();
			if(saveResRep._exception!=null) {
				saveResRep._exception.printStackTrace();
				return false;
			}
			LogAdmin.println("The map '" + cmap.getResourceInfoRef().getResourceName() + "' has been saved succesfully",LogAdmin.INFO);
			cmap = null;
			return true;
		}catch(Exception ex) {
			ex.printStackTrace();
			cmap=null;
			return false;
		}
	}
	

	// Save de CMap
	protected boolean saveMapXML (ConceptMap cmap){
		File f = null;
		ResourceInfo ri = cmap.getResourceInfoRef();
		// The file name is the resource's file name with ".xml" appended, so "Biology.cmap"
		// becomes "Biology.cmap.xml". A relative name resolves against the working directory.
		String xmlFileName= ri.getFilename() + ".xml";
		f = new File(xmlFileName);
		/* Export the cmap to the xml format */
		ConceptMapMarshaller cmm = null;
		
		try{
			FileOutputStream fos = new FileOutputStream(f);
			BufferedOutputStream bStream = new BufferedOutputStream(fos);
			// The handler is given the target file's directory and name alongside the marshaller.
			cmm = new XCMConceptMapMarshaller(new XMLResourceHandler(_core, this, f.getParent(), f.getName(), false));
			cmm.marshall(cmap, bStream);
			// bStream buffers on top of fos, so it is flushed before fos is closed directly.
			// Without the flush, buffered bytes would never reach the file.
			bStream.flush();		
			System.out.println("XMLMod: Exported CMap as XML to: " + f.getAbsoluteFile());
            fos.close();
            LogAdmin.println("The map '" + cmap.getResourceInfoRef().getResourceName() + "' has been saved succesfully",LogAdmin.INFO);
			cmap = null;
            return true;
		}catch(Exception ex) {
			ex.printStackTrace();
			cmap=null;
			return false;
		}
	}
	/**
	 * Remembers the window that sent the event, so the vote goes to that window. The Reduce item
	 * is voted enabled only when the selected node is a folder.
	 */
	public void handleViewNodeSelected(BaseEvt evt) throws Exception {
		ViewNodeSelectedEvt vnse = (ViewNodeSelectedEvt)evt;
		_folderBrowserWnd = vnse._folderBrowserWnd;
		_localView = vnse._isLocal;
		if(vnse._isFolder) {
			_folderBrowserWnd.setMenuItemEnableVote(this, menuLabel, true);
		}
		else {
			_folderBrowserWnd.setMenuItemEnableVote(this, menuLabel, false);
		}
	}

	/**
	 * Any deselection votes the Reduce item disabled in the sending window.
	 */
	public void handleViewNodeDeselected(BaseEvt evt) throws Exception {
		ViewNodeDeselectedEvt vnde = (ViewNodeDeselectedEvt)evt;
		_folderBrowserWnd = vnde._folderBrowserWnd;
		_folderBrowserWnd.setMenuItemEnableVote(this, menuLabel, false);
	}

	/**
	 * First scans every open CMapWnd and compares the resource id of its focused component's map.
	 * A match returns that open map. Otherwise it asks for a ResourceReader for the server, folder
	 * and resource as guest, and reads the map. It returns null when there is no reply, or when
	 * any Exception or Error occurs.
	 */
	public ConceptMap getConceptMap(ObjectId serverId, ObjectId folderId, ObjectId resourceId) {
		Enumeration cmapWnds = null;
		try {
			cmapWnds = _core.getAllWndInstances("CMapWnd");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		

		CMapComponentWndInterface wnd = null;

		while(cmapWnds.hasMoreElements()) {
			wnd = (CMapComponentWndInterface)cmapWnds.nextElement();
			ResourceInfo cmapRi = 	wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();

			if(resourceId.equals(cmapRi.getResourceId())) {
				return wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
			}
		}

		// Map is not in the current set of opened maps, so lets open it
		// Create the get resource reader event
		GetResourceReaderEvt grre = new GetResourceReaderEvt(this, serverId, folderId, resourceId,
				"guest","guest", null);			
		GetResourceReaderRepEvt grrevt = null;
		// try to get the concept map
		try{
			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.reset();
			eventSync.addEventToPost(grre);
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			grrevt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
			if(grrevt==null) {
				return null;
			}
			ResourceReader rr = grrevt._resourceReader;
			// The cast assumes the reader yields a ConceptMap. Anything else throws
			// ClassCastException, which the catch turns into null.
			return (ConceptMap)rr.readResource();
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}catch(Error err){
			err.printStackTrace();
			return null;
		}

	}

	
	
	
	
    
    /**
     * Reports on the folder-browser selection, using the same single-reply request as runMapSaver,
     * then calls generateReport with the selected node's server and resource ids.
     */
    public void runReport() {
        new Thread( 
            new Runnable() {
                public void run() {
                	LogAdmin.println("Report starting",LogAdmin.INFO);
                    GetSelectedViewNodeRepEvt gsvnre= null;
                    ObjectId serverId=null, folderId=null;
                    try {
                    GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt(_thisModule);
                    // Create the EventSynchronizer and use it for receiving the reply event.
    				// Set the number of expected reply events to 1.
    				// Set timeout to Infinity (-1).
    				EventSynchronizer eventSync = new EventSynchronizer(_core, _thisModule);
    				eventSync.reset();
    				eventSync.addEventToPost(gsvne);
    				eventSync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
    				eventSync.setNrExpectedReplies(1);
    				eventSync.setTimeout(-1);
    				eventSync.go(0,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
    				
    				// process the reply
    				gsvnre = (GetSelectedViewNodeRepEvt)eventSync.getReplyEvent();
            	} catch(Exception ex) {
            		ex.printStackTrace();
            	}
            	serverId = gsvnre._serverId;
                folderId = gsvnre._resourceId;
                generateReport(serverId,folderId);
                    LogAdmin.println("Finished opening, saving maps",LogAdmin.INFO);
                }
            } 
        ).start();
    }
    
    /**
     * Reports on each given entry in turn on one worker thread, with the entry's cached server id
     * and its own resource id as the folder. A null array ends the thread before any report is
     * written.
     */
    public void runReport(final ResourceInfo[] ri) {
        new Thread( 
            new Runnable() {
                public void run() {
                	LogAdmin.println("Report starting",LogAdmin.INFO);
                    ObjectId serverId=null, folderId=null;
                    if(ri==null) return;
                    for(int i=0;i<ri.length;i++) {
                    serverId = ri[i].getCachedServerId();
                    folderId = ri[i].getResourceId();
                    generateReport(serverId,folderId);
                    }
                    LogAdmin.println("Finished opening, saving maps",LogAdmin.INFO);
                }
            } 
        ).start();
    }
    
    
    /**
     * Reads the folder's contents from the local index and writes "<folder name>.txt" to the
     * working directory. For each map it writes the map's name, its propositions and a proposition
     * count, then ends the file with one tab-separated summary. Subfolders are not walked. For a
     * folder with 2 maps, 1 PDF, 1 image and 1 subfolder, the totals are 4 resources, 2 maps, 1
     * PDF and 1 image. A map that cannot be read is still counted as a resource and a map.
     */
    public void generateReport(ObjectId serverId, ObjectId folderId) {
	        Vector toc = null;
			try {
				toc = CMIndex.getLocalResources(folderId);
				int numcmaps=0;
				int numResources = 0;
		        int numfailed=0;
		        int numText = 0;
		        int numImage = 0;
		        int numVideo = 0;
		        int numAudio = 0;
		        int numPdf = 0;
		        int numWord = 0;
		        int numOther = 0;
		        
				// The placeholder is replaced by the folder's name once its ResourceInfo is read
				// from PrivServer.
				String filePath = "folder";
		        ResourceInfo fri = PrivServer.getPrivServer().getResourceInfo(folderId);
		        filePath = fri.getResourceName()+".txt";
		        // Opened with append off, so each run replaces an earlier report for a folder of
		        // the same name.
		        FileWriter fw = new FileWriter(filePath, false); 
		        BufferedWriter bw = new BufferedWriter(fw);   
		        while(toc.size()>0) {
		            ResourceInfo ri = (ResourceInfo) toc.remove(0);
		            numResources++;
		            String majorType = ri.getResourceMIMETypeRef().getMajorType();
		            String minorType = ri.getResourceMIMETypeRef().getMinorType();
		            // If it is a concept map, write its propositions to the report
		        
		            if(majorType.equalsIgnoreCase("x-cmap") && minorType.equalsIgnoreCase("x-storable")) {
		                numcmaps++;
		                LogAdmin.println("Opening cmap: " + ri.getResourceName(),LogAdmin.INFO);
		                // open the map
		                ConceptMap cmap = getConceptMap(serverId,folderId,ri.getResourceId());
		                if(cmap==null) {
		                	LogAdmin.println("Error reading the map '" + ri.getResourceName() + "'",LogAdmin.WARNING);
		                	numfailed++;
		                	continue;
		                }
		                
		                bw.write(ri.getResourceName());
		                bw.newLine();
		                bw.newLine();
		                int numProps=0;
		                for(Enumeration en = cmap.getPropositionRefs(); en.hasMoreElements();) {
		                	Proposition prop = (Proposition)en.nextElement();
		                	// Each proposition is written as its toString form with a tab
		                	// argument, one proposition per line.
		                	String strProp =prop.toString("\t");
		                	bw.write(strProp);
		                	bw.newLine();
		                	numProps++;
		                }
		                bw.write("Number of Propositions: "+numProps);
		                bw.newLine();
		                bw.write("Number of clear propositions: ");
		                bw.newLine();
		                bw.newLine();
		                bw.newLine();
		            } 
		            // otherwise count it by its MIME type
		            else if(majorType.equals("text")){
		            	numText++;
		            }
		            else if(majorType.equals("image")){
		            	numImage++;
		            }
		            else if(majorType.equals("video")){
		            	numVideo++;
		            }
		            else if(majorType.equals("audio")){
		            	numAudio++;
		            }
		            else if(majorType.equals("application")){
		            	if(minorType.equals("pdf")) numPdf++;
		            	else if(minorType.equals("msword")) numWord++;
		            	else numOther++;
		            }
		            else if(majorType.equals("x-nlk-project")){
		                // do nothing, it is a folder
		            	numResources--;
		            }
		            else {
						numOther++;
					}
		        }
		      
		        // A header row and a value row, both tab-separated, in matching column order.
		        bw.write("Total Resources"+"\t"+"Concept Maps"+"\t"+"PDF"+"\t"+"Word"+"\t"+"Text" +"\t"+ "Image" +"\t"+ "Video" +"\t"+"Audio"+"\t"+"Other");
		        bw.newLine();
		        bw.write(numResources+"\t"+numcmaps+"\t"+numPdf+"\t"+numWord+"\t"+numText +"\t"+ numImage +"\t"+ numVideo +"\t"+numAudio+"\t"+numOther);
		        bw.newLine();
		        bw.newLine();
		        bw.newLine();
		        bw.close();  
			} catch (ResioXcp resioXcp) {
				resioXcp.printStackTrace();
				// A ResioXcp ends only this report.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
	        
	        
	    }

	/**
	 * Anonymous Runnables need this reference, because inside them "this" is the Runnable rather
	 * than the module.
	 */
	protected Module _thisModule=this;
	/**
	 * Set to the module name in initialize.
	 */
	protected String _reduce;
	protected boolean _localView;
	/**
	 * Created lazily by initI18N, only when _i18n is null.
	 */
	protected I18N _i18N;

}

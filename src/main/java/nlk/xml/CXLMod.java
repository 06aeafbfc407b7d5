/*
 * Adds CXL import and export to the folder browser and concept map windows. Menu and popup entries
 * are registered with the core, and chosen items are dispatched reflectively to the hndl methods.
 * Selection events from the folder browser keep a list of selected concept maps. That list decides
 * whether the export entries are enabled and which maps a folder-browser export writes. Export
 * gets each map through a resource reader, obtained by posting an event and waiting for its reply,
 * then hands it to CXLExporter. Import reads a file through CXLImporter with a stream manager and
 * shows the result in a new window through another request/reply event.
 */
package nlk.xml;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.event.PopupOpeningEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmap.CMapWnd;
import nlk.event.autolayout.AutolayoutReqEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetLocalInfoEvt;
import nlk.event.resourceManager.GetLocalInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_Res_ResInfoEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.JFileChooserPlus;
import nlk.util.SimpleCMapComp;
import nlk.util.resourceChoosers.EditLinkDialog;

import org.xml.sax.SAXException;

/**
 * Core module whose lifecycle methods are called by the core; initialize must come before the menu
 * and event methods, since they use the _core it stores.
 */
public class CXLMod implements core.base.Module {
	protected Core _core;
	/**
	 * Always the same object as this, set in the constructor; passed as the owning module in popup
	 * votes and reader requests.
	 */
	protected CXLMod _thisModule;
	private I18N _i18N;
	/**
	 * Static, so it is shared by every instance and by import and export alike. It is null until
	 * the first approved chooser, and a null current directory makes JFileChooser open in its
	 * default directory.
	 */
	protected static File _lastSaveDirectory = null;
	/**
	 * Rebuilt on each selection event with only the resource infos whose MIME type reads
	 * x-cmap/x-storable. The selection handlers hold this object's monitor while changing it, and
	 * export copies it under the same lock.
	 */
	protected Vector<ResourceInfo> _cmapSelectedInViews = new Vector<ResourceInfo>();
	/**
	 * Set only by the selection handler; the folder-browser export reads it as the dialog and
	 * progress parent.
	 */
	protected CoreWnd _fbWnd = null;

	private static final String MODULE_NAME = "CXL Save/Load Module";
	private static final String VERSION = "$Revision$";
	private static final String DESCRIPTION = "This module saves/loads CMaps in CXL format.";

	private static final String AUTHOR_EMAIL_ADDRESS = "contact@vendor.example";

	private static final String CXL_FILETYPE = "CXL 1.0 Format";
	/**
	 * Both filters share the .cxl extension; export compares the chosen filter's description with
	 * CXL_FILETYPE2 to decide whether images go to separate files.
	 */
	private static final String CXL_FILETYPE2 = "CXL 1.0 Format (Separate Images)";
	private static final String[] CXL_FILEEXTS = { ".cxl" };

	public CXLMod() {
		_thisModule = this;
		_i18N = new I18N("nlk.xml.encodings.CXLMod");
	}

	public void initialize(Core c) throws Exception {
		_core = c;
	}

    public void registerDSTypes() throws Exception { }

    public void registerPopupTypes() throws Exception { }

	/**
	 * The same import item parameters serve both the window menu and the popup, and likewise for
	 * export. The folder-browser export entries start with a false enable vote; the selection and
	 * popup handlers later vote them on when at least one map is selected. The concept map
	 * window's export item takes no vote.
	 */
	public void addMenus() throws Exception {
		MenuParams mp = new MenuParams(_i18N.getString("importMenu"), 8000, KeyEvent.VK_M);
		_core.addWndMenu(this, "FolderBrowserWnd", "File/Import", mp);
		MenuItemParams mipImport = new MenuItemParams(_i18N.getString("xmlImportMenuItem"), 499, KeyEvent.VK_X);
		_core.addWndMenuItem(this, "FolderBrowserWnd", "File/Import/ImportCXL", mipImport);
		/*popup menu*/
		mp = new MenuParams(_i18N.getString("importMenu"), 7500, KeyEvent.VK_M);
		_core.addPopupMenu(this, "FolderBrowserWndPopup", "Import", mp);
		_core.addPopupMenuItem(this, "FolderBrowserWndPopup", "Import/ImportCXL", mipImport);

		MenuItemParams mipExport = new MenuItemParams(_i18N.getString("xmlExportMenuItem"), 1199, KeyEvent.VK_X);
		_core.addWndMenuItem(this, "CMapWnd", "File/Export/ExportCXL", mipExport);
		_core.addWndMenuItem(this, "FolderBrowserWnd", "File/Export/ExportCXL", mipExport);
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", "File/Export/ExportCXL", false);
		_core.addPopupMenuItem(this, "FolderBrowserWndPopup", "Export/ExportCXL", mipExport);
		_core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup", "Export/ExportCXL", false);
	}

	/* Invoked by Core reflectively */
	/* Here is where we determine which cmaps are selected */
	public synchronized void handleViewNodeSelectedEvt(ViewNodeSelectedEvt evt) throws Exception {
		// Clears the list before scanning, so a new selection replaces the old one. Any component
		// other than the tree or the thumbnail table leaves selNodes empty and the vote false.
		_fbWnd = evt._folderBrowserWnd;
		_cmapSelectedInViews.removeAllElements();

		Component component = ((FolderBrowserWnd)(evt._folderBrowserWnd)).getComponentShowing();
		Vector selNodes = new Vector();
		if(component instanceof FBTree) {
			TreePath[] tp = ((JTree)component).getSelectionPaths();
			// No tree selection: the list was just cleared, so the vote cast here is false.
			if(tp == null) {
		 		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Export/ExportCXL", !_cmapSelectedInViews.isEmpty());
				return;
			}

			// Each selected path contributes its last component, the node actually selected.
			for(int i=0; i<tp.length; i++) { selNodes.add(tp[i].getLastPathComponent()); }
		} else if(component instanceof FBThumbTable) {
			FBThumbTable table = (FBThumbTable)component;
			selNodes.addAll(table.getSelectedViewNodes());
		}

		/* now find the cmaps in the selected nodes */
		Iterator it = selNodes.iterator();
		while (it.hasNext()) {
			ViewNode vn = (ViewNode)it.next();
			if(vn instanceof ResourceNode) {
				ResourceInfo ri = ((ResourceNode)vn).getResourceInfo();
				// Only resource nodes with this MIME type count. For example, selecting two map
				// nodes and one node of another type leaves two entries and enables export.
				if(ri.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmap/x-storable")) {
					_cmapSelectedInViews.add(ri);
				}
			}
		}

		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Export/ExportCXL", !_cmapSelectedInViews.isEmpty());
	}

	/**
	 * Any deselection disables export and empties the list, whatever else remains selected.
	 */
	public synchronized void handleViewNodeDeselectedEvt(ViewNodeDeselectedEvt evt) throws Exception {
		evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Export/ExportCXL", false);
		_cmapSelectedInViews.removeAllElements();
	}

	/**
	 * Handler method names are strings the core matches reflectively, so renaming a handler means
	 * changing its string here as well.
	 */
	public void addEvtHandlers() throws Exception {
		String funcname = "CXLMod::addEvtHandlers: ";

		_core.registerForWndMenuItemEvt(this, "CMapWnd", "File/Export/ExportCXL", new MenuItemChosenEvt(), this, "hndlExportCXL", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "File/Import/ImportCXL", new MenuItemChosenEvt(), this, "hndlImportCXL", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", "Import/ImportCXL", new MenuItemChosenEvt(), this, "hndlImportCXL", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "File/Export/ExportCXL", new MenuItemChosenEvt(), this, "hndlFBExportCXL", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", "Export/ExportCXL", new MenuItemChosenEvt(), this, "hndlFBExportCXL", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForPopupEvt(this, "FolderBrowserWndPopup", new PopupOpeningEvt(), this, "hndlFBPopupOpenEvts", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this, "handleViewNodeDeselectedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this, "handleViewNodeSelectedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	}

	/**
	 * Recomputes the popup's export vote from the current list each time the popup opens; failures
	 * are printed and swallowed.
	 */
	public void hndlFBPopupOpenEvts(PopupOpeningEvt poe) {
		try {
			poe._corePopup.setMenuItemEnableVote(_thisModule, "Export/ExportCXL", !_cmapSelectedInViews.isEmpty());
		} catch(Exception xcp) {
			System.out.println("stack trace in CXLMod::hndlFBPopupOpenEvts");
			xcp.printStackTrace();
		}
	}

	/**
	 * Posts a reader request for the resource's cached server, project and resource id, then
	 * blocks until the single expected reply arrives. A missing reply becomes a
	 * NullPointerException, and an exception carried in the reply is rethrown. A returned reader
	 * therefore always comes from an error-free reply; the batch export passes an empty partName.
	 */
	public ResourceReader getResourceReader(ResourceInfo ri, String partName, CoreProgressDialog dlg) throws Exception {
		EventSynchronizer eventSync = new EventSynchronizer(_core, _thisModule);
		GetResourceReaderEvt grre = new GetResourceReaderEvt(_thisModule,
				ri.getCachedServerId(),
				ri.getCachedProjectId(),
				ri.getResourceId(),
				partName, "guest", "guest", dlg);
		eventSync.addEventToPost(grre);
		eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
		eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(-1);
        eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		GetResourceReaderRepEvt getResRep = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
		if(getResRep == null) {
			throw new NullPointerException(
					"CXLMod::getResourceReader:getResRep = null!");
		}
		if(getResRep._exception != null) {
			throw getResRep._exception;
		}
		return getResRep._resourceReader;
	}

	/**
	 * Returns {absolute path, chosen filter description}, or null when the user cancels. In folder
	 * mode a plain chooser picks a directory; in file mode the subclass below checks the name
	 * before accepting it.
	 */
	public String[] showExportFileChooserDialog(String path, boolean bIsFolder, Component dialogParent) {
		SysUtils.HandlePossibleJFileChooserBug();
		JFileChooser fc = null;

		if(bIsFolder) {
			fc = new JFileChooser();
		} else {
			// Validation runs inside approveSelection, so a refused name returns without calling
			// super and the chooser stays open.
			fc = new JFileChooser() {
				public void approveSelection() {
					// Starts at 0, which equals JOptionPane.YES_OPTION. A new file with a valid
					// name and an existing parent is therefore approved without any prompt.
					int res = 0;
					I18N dlgI18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");

					/*Verifying file extension*/
					File selectedFile = getSelectedFile();
					String filename = selectedFile.getPath();
					// The checks use the name with the extension added: typing notes tests
					// notes.cxl for overwrite and validity, matching the path returned later.
					if(!filename.toLowerCase().endsWith(".cxl")) {
						filename = filename+".cxl";
						selectedFile = new File(filename);
					}
					if(selectedFile.exists()) {
						res = CoreOptionPane.showConfirmDialog(null, dlgI18n.getString("OverWriteMsg"));
						if(res != JOptionPane.YES_OPTION) {
							return;
						}
					}
					// A missing parent folder gets the same invalid-name message as a bad
					// character. It forces res to cancel even after the user accepted the
					// overwrite prompt.
					if(!selectedFile.getParentFile().exists() || !EditLinkDialog.isResourceNameValid(selectedFile.getName())) {
						String[] args = { EditLinkDialog.getInvalidCharacterStringForDisplay() };
						CoreOptionPane.showMessageDialog(null, 
								dlgI18n.getString("ErrMsgNameContainsInvalidChar", args), dlgI18n.getString("ErrMsgInvalidName"), JOptionPane.ERROR_MESSAGE);
						res = JOptionPane.CANCEL_OPTION;
					}
					if(res == JOptionPane.YES_OPTION){
						super.approveSelection();
					}
				}
			};
		}
		fc.setCurrentDirectory(_lastSaveDirectory);

		// The separate-images filter is added first and the single-file filter last. cxlff ends up
		// holding the single-file filter, which setFileFilter then makes the default.
		XMLFileFilter cxlff = new XMLFileFilter(CXL_FILETYPE2, CXL_FILEEXTS);
		fc.addChoosableFileFilter(cxlff);
		cxlff = new XMLFileFilter(CXL_FILETYPE, CXL_FILEEXTS);
		fc.addChoosableFileFilter(cxlff);

		fc.setDialogTitle(_i18N.getString("exportDlgTitle"));
		if(bIsFolder) {
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);		
		} else {
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		// With the accept-all filter removed, the description returned in ret[1] is one of the two
		// CXL descriptions.
		fc.setAcceptAllFileFilterUsed(false);
		fc.setMultiSelectionEnabled(false);
		fc.setFileView(new XMLFileView());
		fc.setFileFilter(cxlff);
		if(path != null) {
			fc.setSelectedFile(new File(path));
		}

		int returnVal = JFileChooserPlus.showDialog_onSwingThread(fc, dialogParent, _i18N.getString("exportMenu"));

		File f = null;
		if(returnVal == JFileChooser.APPROVE_OPTION) { f = fc.getSelectedFile(); }
		// Cancel or a closed dialog leaves f null and returns null, which both export callers
		// treat as abort.
		if(f == null || f.getPath() == null) { return null; }

		String[] ret = new String[2];
		ret[0] = f.getAbsolutePath();
		ret[1] = fc.getFileFilter().getDescription();

		// Folder mode remembers the folder itself and file mode its parent, so the next chooser
		// opens there.
		if(bIsFolder) {
			_lastSaveDirectory = f;
		} else {
			_lastSaveDirectory = f.getParentFile();
		}
		// The extension check ignores case, so Map.CXL is kept as is while map becomes map.cxl;
		// folder paths are never changed.
		if(!bIsFolder && !ret[0].toLowerCase().endsWith(".cxl")) {
			ret[0] = ret[0] +".cxl";
		}
		return ret;
	}

	/**
	 * Holds the latest chooser result and is reset on each call.
	 */
	private String []_fcResult = null;
	public void hndlFBExportCXL(MenuItemEvt evt) {
		_fcResult = null;
		final Vector<ResourceInfo> selectedMaps;
		synchronized (this) {
			selectedMaps = new Vector<ResourceInfo>(_cmapSelectedInViews);
		}
		// One selected map asks for a file named after the map. Any other count asks for a folder
		// that receives one file per map.
		if(selectedMaps.size() == 1) {
			_fcResult = showExportFileChooserDialog(
					EditLinkDialog.cleanupInvalidResourceName(selectedMaps.firstElement().getResourceName()), false, _fbWnd.getContentPane());
		} else {
			_fcResult = showExportFileChooserDialog(null, true, _fbWnd.getContentPane());
		}
		if(_fcResult == null) { return; }

		// Export runs on a daemon thread so reading and writing maps does not block the menu
		// handler. The thread works on the chooser result held here and on the copy of
		// _cmapSelectedInViews taken above, so a new selection or a second export started while
		// this thread runs does not change what gets exported.
		final String []fcResult = _fcResult;
		Thread thrd = new Thread(new Runnable() {
			public void run() {
				boolean bOnlyOne = selectedMaps.size() == 1;
				// The separate-images choice comes from the filter description, not from the file
				// name.
				boolean bSeparateImages = fcResult[1].equals(CXL_FILETYPE2);
				CoreProgressDialog cpd = null;
				if(bOnlyOne) {
					cpd = new CoreProgressDialog(_i18N.getString("exportingCXLDlgTitle"),
							_i18N.getString("exportingCXLDlgMsg", new String[] { selectedMaps.firstElement().getResourceName() } ),
							fcResult[0], 1, _fbWnd, true);
				} else {
					cpd = new CoreProgressDialog(_i18N.getString("exportingCXLDlgTitle"),
							_i18N.getString("batchExportCXLDlgMsg", new String[] { "1", ""+selectedMaps.size(), selectedMaps.firstElement().getResourceName() } ),
							fcResult[0], 1, _fbWnd, true);
				}
				cpd.showDialog(1, true, 0);

				/*Make sure the destination path exists*/
				File dest = new File(fcResult[0]);
				// With one map, missing parent folders of the file are created. With several, the
				// code walks up to the nearest existing ancestor and exports there: a typed
				// /out/new with only /out present writes into /out.
				if(!dest.exists()) {
					if(bOnlyOne) {
						if(!dest.getParentFile().exists()) { dest.getParentFile().mkdirs(); }
					} else {
						while(!dest.exists()) { dest = dest.getParentFile(); }
						fcResult[0] = dest.getAbsolutePath();
					}
				}
				System.out.println("- Dest = "+dest.getAbsolutePath());
				dest = null;

				int i = 0;
				Vector<String> errors = new Vector<String>();
				// Each map is handled on its own. A failed read or write adds a message and
				// continues with the next map, so one bad map does not stop the batch.
				for(i=0; i<selectedMaps.size(); i++) {
					ResourceInfo ri = selectedMaps.elementAt(i);
					System.out.println("=  Batch Export to CXL  - "+ri.getResourceName()+" MT:"+
							ri.getResourceMIMETypeRef().toString());
					if(!bOnlyOne) {
						// Progress counts from 1; the third of seven maps shows 3 and 7.
						cpd.updateUpperMessage(_i18N.getString("batchExportCXLDlgMsg", new String[] { ""+(i+1), ""+selectedMaps.size() } ));
						cpd.updateLowerMessage(_i18N.getString("exportingCXLDlgMsg", new String[] { ri.getResourceName() } ));
					}
					ResourceReader rr = null;
					try {
						// A reader failure is printed and leaves rr null, which is reported as a
						// read error just below.
						rr = getResourceReader(ri, "", cpd);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(rr == null) {
						errors.add(_i18N.getString("batchExportReadError", new String[] { ri.getResourceName() } ));
						continue;
					}
					ConceptMap cm = null;
					try {
						Resource res = rr.readResource();
						// A resource that is not a ConceptMap is reported the same way as a read
						// failure.
						if(res instanceof ConceptMap) {
							cm = (ConceptMap)res;
						}
					} catch (ResioXcp e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(cm == null) {
						errors.add(_i18N.getString("batchExportReadError", new String[] { ri.getResourceName() } ));
						continue;
					}
					// Attaches the folder-browser resource info to the map before writing it.
					cm.setResourceInfoRef(ri);
					SimpleCMapComp.setResourceLinkURLs(cm);
					String filename = fcResult[0];
					if(!bOnlyOne) {
						// In batch mode the path is the folder, a separator, the cleaned resource
						// name and .cxl. Two maps whose cleaned names match get the same path.
						filename += File.separator+EditLinkDialog.cleanupInvalidResourceName(ri.getResourceName())+".cxl";
					}
					try {
						System.out.println("  =  writing CXL to : '"+File.separator+"' - "+filename);
						CXLExporter.writeEncodedMap(cm, filename, bSeparateImages, false);
					} catch(FileNotFoundException fnf) {
						fnf.printStackTrace();
						errors.add(_i18N.getString("batchExportExportError", new String[] { ri.getResourceName() } ));
						continue;
					} catch (SAXException e) {
						e.printStackTrace();
						errors.add(_i18N.getString("batchExportExportError", new String[] { ri.getResourceName() } ));
						continue;
					} catch (IOException e) {
						e.printStackTrace();
						errors.add(_i18N.getString("batchExportExportError", new String[] { ri.getResourceName() } ));
						continue;
					}
				}
				if(cpd != null) {
					cpd.dispose();
					cpd = null;
				}
				// All collected messages are shown in one dialog after the progress dialog closes,
				// one message per line.
				if(!errors.isEmpty()) {
					StringBuffer errorMsg = new StringBuffer();
					Enumeration<String> erren = errors.elements();
					while(erren.hasMoreElements()) {
						errorMsg.append(erren.nextElement());
						errorMsg.append("\n");
					}
					CoreOptionPane.showMessageDialog(_fbWnd.getDialogParentFrame(), errorMsg.toString(),
						_i18N.getString("exportErrorShort"), JOptionPane.ERROR_MESSAGE);
				}
				System.out.println("===>>> Finished Batch CXL Export!!! <<<===");
			}
		});
		// Daemon, so an export still running does not keep the JVM alive at exit.
		thrd.setDaemon(true);
		thrd.start();
	}

	/**
	 * Exports the map in focus in a concept map window. The window must implement
	 * CMapComponentWndInterface, and for the second lookup it must also be a CMapWnd. The
	 * suggested file name is the window title, cleaned of invalid characters.
	 */
	public void hndlExportCXL(MenuItemEvt evt) {
		CoreWnd cwnd = (CoreWnd)(evt.menuContainer);
		CMapComponent cmc = (((CMapComponentWndInterface)cwnd).getCMapComponentInFocus());
		GraphicalConceptMap gCMap = cmc.getGraphicalConceptMapRef();
		ConceptMap cMap = gCMap.getConceptMapRef();
		String cMapTitle = cMap.getResourceInfoRef().getResourceName();
		String []fcResult = showExportFileChooserDialog(EditLinkDialog.cleanupInvalidResourceName(cwnd.getTitle()), false, cmc);
		if(fcResult == null) { return; }

		boolean bSeparateImages = fcResult[1].equals(CXL_FILETYPE2);

		ConceptMap cmap = null;
		// A failed lookup of the focused map is reported as a read error.
		try {
			CMapWnd wnd = (CMapWnd)(evt.menuContainer);
			cmap = (wnd.getCMapComponentInFocus().getGraphicalConceptMapRef()).getConceptMapRef();
		} catch(Exception xcp) {
			xcp.printStackTrace();
			CoreOptionPane.showMessageDialog(cwnd.getDialogParentFrame(), _i18N.getString("exportReadError"),
					_i18N.getString("exportErrorShort"), JOptionPane.ERROR_MESSAGE);
		}

		String[] exportDlgArgs = new String[] { cwnd.getTitle() };
		CoreProgressDialog cpd = new CoreProgressDialog(_i18N.getString("exportingCXLDlgTitle"),
				_i18N.getString("exportingCXLDlgMsg", exportDlgArgs), fcResult[0],
				1, cwnd, true);
		cpd.showDialog(1, true, 0);

		try {
			System.out.println("CXLMod::hndlExportCXL: Saving in CXL format to file "+fcResult[0]);
			// Returns the names of the files written, which are printed when not null.
			String[] imgFileNames = CXLExporter.writeEncodedMap(cmap, fcResult[0], bSeparateImages, false);
			if(imgFileNames != null) {
				System.out.println("Exported Map to the Following files.");
				for(int i=0; i<imgFileNames.length; i++) {
					System.out.println("   - "+imgFileNames[i]);
				}
			}
			// Closed and nulled before the confirmation, so the check after the try block disposes
			// the dialog only on the failure path.
			cpd.dispose();
			cpd = null;
			System.out.println("CXLMod: Exported CMap as "+fcResult[1]+" to: "+fcResult[0]);
			CoreOptionPane.showMessageDialog(cwnd.getDialogParentFrame(), _i18N.getString("exportDone", exportDlgArgs),
					_i18N.getString("exportSuccessDlgTitle"), JOptionPane.INFORMATION_MESSAGE);
		} catch(Exception xcp) {
			xcp.printStackTrace();
			CoreOptionPane.showMessageDialog(cwnd.getDialogParentFrame(), _i18N.getString("exportWriteError"),
					_i18N.getString("exportErrorShort"), JOptionPane.ERROR_MESSAGE);
		}
		if(cpd != null) {
			cpd.dispose();
		}
	}

	/*Process event from File/ImportCXL menu item of FolderBrowserWnd*/
	public void hndlImportCXL(MenuItemEvt evt) {
		// Asks for one .cxl file and loads it. When parsing gives a map, it is shown in a new
		// window titled with the file name minus its last extension; on cancel or failure nothing
		// more is shown.
		SysUtils.HandlePossibleJFileChooserBug();
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);

		//set initial directory
		fc.setCurrentDirectory(_lastSaveDirectory);
		FileFilter ff = new XMLFileFilter(CXL_FILETYPE, CXL_FILEEXTS);
		fc.addChoosableFileFilter(ff);
		fc.setFileFilter(ff);
		// Pre-fills the name field with a *.cxl pattern.
		fc.setSelectedFile(new File("*.cxl"));
		fc.setFileView(new XMLFileView());

		CoreWnd fbWnd = null;
		try {
			// The first folder browser instance is the dialog parent; when the core reports the
			// window type as invalid, a new CoreWnd serves instead.
			Enumeration folderBrowserInstances = _core.getAllWndInstances("FolderBrowserWnd");
			fbWnd = (CoreWnd)folderBrowserInstances.nextElement();
		} catch(InvalidWndTypeXcp e) {
			fbWnd = new CoreWnd(_core);
		}
		
		fc.setDialogTitle(_i18N.getString("importDlgTitle"));
		int returnVal = JFileChooserPlus.showDialog_onSwingThread(fc, fbWnd.getContentPane(), _i18N.getString("importButtonLabel"));

		File f = null;
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			f = fc.getSelectedFile();
			System.out.println("CXLMod: File selected to import: "+f.getPath());

			if(f.getPath() == null) { System.out.println("File name or directory is null"); }
			else {
				_lastSaveDirectory = f.getParentFile();
				ConceptMap cm = null;
				cm = loadMapFromFile(f);
				if(cm != null) {
					System.out.println("CXLMod: Successfully retrieved cmap from XML.");
					String title = f.getName();
					// Strips only the last extension, and only when the dot is not the first
					// character: map.v2.cxl becomes map.v2, while .cxl stays .cxl.
					if(title.lastIndexOf('.')>0) {
						title = title.substring(0, title.lastIndexOf('.'));
					}
					displayConceptMapInNewWindow(title, cm);
				} else {
					System.out.println("CXLMod: loadMapFromFile returned a null cmap!");
				}
			}
		}
	}

	/**
	 * Supplies input streams to CXLImporter: the CXL file itself under the key cxl, opened in the
	 * constructor, and companion files named relative to the CXL file's folder, opened on demand.
	 * Streams stay in the table until closed by name, by instance, or all together by
	 * closeAllStreams.
	 */
	public class MyInputStreamManager implements CXLImporter.CXLInputStreamManager {
		protected File _cxl = null;
		protected Hashtable<String, FileInputStream> _htfis = new Hashtable<String, FileInputStream>();

		public MyInputStreamManager(File f) throws FileNotFoundException {
			_cxl = f;
			// Opening here makes a missing file fail at construction, which loadMapFromFile
			// reports as file not found.
			FileInputStream fis = new FileInputStream(_cxl);
			_htfis.put("cxl", fis);
		}

		public void closeAllStreams() {
			Enumeration<FileInputStream> efis = _htfis.elements();
			while(efis.hasMoreElements()) {
				try { efis.nextElement().close(); }
				catch(IOException e) { e.printStackTrace(); }
			}
			_htfis.clear();
		}

		public InputStream getCXLFileInputStream() {
			return (InputStream)_htfis.get("cxl");
		}

		/**
		 * A name already in the table, including cxl itself, returns the same stream instance,
		 * already read as far as earlier callers went. A name whose canonical path falls outside
		 * the CXL file's folder, such as ../other.png, returns null without opening anything. A
		 * file that cannot be opened also returns null.
		 */
		public InputStream getRelativeObjectInputStream(String objectName) {
			if(objectName == null) { return null; }
			FileInputStream fis = _htfis.get(objectName);
			if(fis == null) {
				File f = new File(_cxl.getParentFile(), objectName);
				try {
					if(!isInsideFolder(_cxl.getParentFile(), f)) { return null; }
					fis = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				_htfis.put(objectName, fis);
			}
			return fis;
		}

		/**
		 * Compares canonical paths, so .. segments are resolved first. The separator appended to
		 * the base keeps a sibling such as /maps2 from matching the folder /maps. A null folder
		 * stands for the current directory.
		 */
		private boolean isInsideFolder(File folder, File f) throws IOException {
			String base = (folder == null ? new File("") : folder).getCanonicalPath();
			if(!base.endsWith(File.separator)) { base = base + File.separator; }
			return f.getCanonicalPath().startsWith(base);
		}

		/**
		 * Removing before closing means a later request for the same name opens a fresh stream;
		 * unknown names are ignored.
		 */
		public void close(String objectName) {
			FileInputStream fis = _htfis.remove(objectName);
			if(fis == null) { return; }
			try { fis.close(); }
			catch (IOException e) { e.printStackTrace(); }
		}

		public void close(InputStream is) {
			//find the key whose stream is this exact instance (compared with ==) and close it
			Enumeration<String> objs = _htfis.keys();
			String object = null;
			while(objs.hasMoreElements()) {
				object = objs.nextElement();
				if(is == _htfis.get(object)) { close(object); return; }
			}
		}
	}

	/**
	 * Returns the parsed map or null. A missing file, an I/O error or a parse error shows a
	 * message dialog and gives null instead of throwing. After the importer returns or throws one
	 * of those exceptions, every stream the manager opened is closed.
	 */
	public ConceptMap loadMapFromFile(File f) {
		String funcname = "CXLMod::loadMapFromFile: ";
		MyInputStreamManager mism;
		try {
			mism = new MyInputStreamManager(f);
	    } catch(FileNotFoundException e) {
	    	e.printStackTrace();
	    	CoreOptionPane.showMessageDialog(null, _i18N.getString("importFileNotFound"),
					_i18N.getString("importError"), JOptionPane.ERROR_MESSAGE);
	    	return null;
	    }

	    ConceptMap cm = null;
	    CoreProgressDialog cpd = new CoreProgressDialog(
	    		_i18N.getString("importingCXLDlgTitle"),
				_i18N.getString("importingCXLDlgMsg"),
				f.getAbsolutePath(), 1, true);
		cpd.showDialog(0, true, 2);
		try {
			// A null map without an exception means the content was not recognized, and it is
			// reported as a format error too.
			cm = CXLImporter.getDecodedMapWithXcp(mism);
			cpd.setVisible(false);
			if(cm == null) {
				CoreOptionPane.showMessageDialog(null, _i18N.getString("importFileFormatError"),
						_i18N.getString("importErrorShort"), JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			CoreOptionPane.showMessageDialog(null, _i18N.getString("importFileFormatError"),
					_i18N.getString("importErrorShort"), JOptionPane.ERROR_MESSAGE);
		} catch (SAXException e1) {
			e1.printStackTrace();
			CoreOptionPane.showMessageDialog(null, _i18N.getString("importFileFormatError"),
					_i18N.getString("importErrorShort"), JOptionPane.ERROR_MESSAGE);
		}
		cpd.dispose();
		mism.closeAllStreams();
		System.out.println(funcname+"returning cm == "+cm);
		return cm;
	}

	public void displayConceptMapInNewWindow(String title, ConceptMap cm) {
		String funcname = "CXLMod::playConceptMapInNewWindow: ";
		System.out.println(funcname+"ConceptMap cm == " + cm);
		ResourceInfo riNew = null;
		String description = "Description";
		String name = title;
		String owner = "Owner";
		String creator = "Creator";

		// Takes the position-info transient from the map. Autolayout runs only when it is the
		// Boolean.FALSE instance, so a missing entry or TRUE keeps the stored positions.
		Boolean BAutoLayout = (Boolean)cm.removeTrans("HAS_ANY_POS_INFO");
		boolean bAutoLayout = (BAutoLayout == Boolean.FALSE);

		// A map without resource info gets a new one with placeholder description, owner and
		// creator. An existing one is refreshed and reused, and version errors are only printed.
		ResourceInfo cmRi = cm.getResourceInfoRef();
		if(cmRi == null) { //no RI in the CM
			riNew = new ResourceInfo(cm, name, description, owner, creator, new MIMEType("x-cmap","x-storable"));
		} else {
			/*first update any possible new transients*/
			try { cmRi.updateTransients(); }
			catch (IncompatibleVersionXcp incompatibleVersionXcp)
			{ incompatibleVersionXcp.printStackTrace(); }
			catch (EssentialFieldMissingXcp essentialFieldMissingXcp)
			{ essentialFieldMissingXcp.printStackTrace(); }
			catch (VersionMismatchXcp versionMismatchXcp)
			{ versionMismatchXcp.printStackTrace(); }
			riNew = cmRi;
		}
		// A fresh id is assigned in both branches, so the imported map never keeps the id its
		// resource info held before import.
		riNew.setNewResourceId(new ObjectId());
		riNew.putTrans("SAVED_ONCE", 0);
		riNew.putTrans("MAP_MODIFIED", 1);

		GetLocalInfoRepEvt glre = null;
		// Asks for the local resource info; its server id and resource id become the map's cached
		// server and project ids. If the request fails or the reply carries an exception, both are
		// cached as null.
		try{
			GetLocalInfoEvt gle = new GetLocalInfoEvt(this);
			EventSynchronizer es = new EventSynchronizer(_core, this);
			es.addEventToPost(gle);
			es.addExpectedReplyEvent(new GetLocalInfoRepEvt());
			es.setNrExpectedReplies(1);
			es.setTimeout(-1);
			es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			glre = (GetLocalInfoRepEvt)es.getReplyEvent();
		} catch(Exception xcp) { xcp.printStackTrace(); }
		ObjectId sId = null;
		ObjectId fId = null;
		if(glre != null && glre._exception == null) {
			sId = glre._resourceInfo.getCachedServerId();
			fId = glre._resourceInfo.getResourceId();
		}
		try { riNew.cacheServerId(sId); riNew.cacheProjectId(fId); }
		catch(Exception xcp) { xcp.printStackTrace(); }

		cm.setResourceInfoRef(riNew);

		System.out.println(funcname+"Posting a new ShowResourceInWnd_Res_ResInfoEvt");
		/*passing a cm to be shown in a new window*/
		ShowResourceInWnd_Res_ResInfoEvt srwe = new ShowResourceInWnd_Res_ResInfoEvt(this);
		srwe.resource = cm;
		srwe.resInfo = riNew;

		ResourceWndShownEvt rwse = null;
		// Blocks until the window reports that it is shown. A missing reply, or an exception
		// inside it, shows a display error and skips the layout step.
		try {
			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.addEventToPost(srwe);
			eventSync.addExpectedReplyEvent(new ResourceWndShownEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			rwse = (ResourceWndShownEvt)eventSync.getReplyEvent();
		} catch(Exception xcp) {
			xcp.printStackTrace();
			rwse = null;
		}
		if(rwse == null || rwse._xcp != null) {
			CoreOptionPane.showMessageDialog(null, _i18N.getString("importDisplayError"),
					_i18N.getString("displayErrorShort"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		System.out.println(funcname+"No exceptions after posting a new ShowResourceInWnd_Res_ResInfoEvt");

		// Layout needs the shown window, so it is requested only after the reply, on the map
		// component in focus, which is redrawn first.
		if(bAutoLayout) {
			CMapWnd cmw = (CMapWnd)rwse.resWnd;
			CMapComponent cmc = cmw.getCMapComponentInFocus();
			cmc.redrawAll();
			AutolayoutParameters alp = new AutolayoutParameters();
			alp._lineShape = 1;
			alp._minSpacingX = 25;
			alp._minSpacingY = 25;
			alp._hierarchicalMethod = true;
			AutolayoutReqEvt alre = new AutolayoutReqEvt(this, cmc, alp);
			try { _core.postModuleEvt(alre); }
			catch (EvtHandlersFailedXcp e)
			{ e.printStackTrace(); }
			catch (InvalidParameterXcp e)
			{ e.printStackTrace(); }
		}
	}

    /**
     * The remaining lifecycle hooks do nothing, and okToTerminate always allows shutdown.
     */
    public void addDSInstances() throws Exception { }

    public void getFromCore() throws Exception { }

    public void initCompleted() { }

	public String getName() { return MODULE_NAME; }

	public String getVersion() { return VERSION; }

	public String getDescription() { return DESCRIPTION; }

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception { }

	public void finalCleanup() { }

	public String getAuthorAddress() { return AUTHOR_EMAIL_ADDRESS; }
}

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

import org.json.JSONException;

/**
 * JSONMod is responsible for Saving and Loading to/from the JSON format.
 */
public class JSONMod implements core.base.Module {
    protected Core _core;

    protected JSONMod _thisModule;
    
    private I18N _i18N;

/**
 * Stores the directory that was used the last time a save operation was
 * performed. Useful in determining the default directory for the next save
 * operation.
 */
    protected static File _lastSaveDirectory = null;

    /**
     * Guarded by this. It is written by the synchronized selection handlers and copied under the
     * same lock before export.
     */
    protected Vector<ResourceInfo> _cmapSelectedInViews = new Vector<ResourceInfo>();
    /**
     * This is the Folder Browser window that sent the last selection event. It is used as the
     * parent of the batch export dialogs.
     */
    protected CoreWnd _fbWnd = null;
    
    public JSONMod() {
        _thisModule = this;
        _i18N = new I18N("nlk.xml.encodings.JSONMod");
    }

/**
 * The initialization routine for all module classes.
 */
    @Override
    public void initialize(Core c) throws Exception {
        _core = c;
    }

    /**
     * The module's name.
     */
    private static final String MODULE_NAME = "JSON Save/Load Module";

    /**
     * The module's version number.
     */
    private static final String VERSION = "$Revision: 1.13 $";

    /**
     * The module's description.
     */
    private static final String DESCRIPTION = "This module saves/loads CMaps in JSON format.";

    /**
     * The author's e-mail address.
     */
    private static final String AUTHOR_EMAIL_ADDRESS = "support@mapmaker.example";

    private static final String JSON_FILETYPE = "JSON 1.0 Format";
    private static final String[] JSON_FILEEXTS = { ".json" };

    /**
     * Implements the module Interface method that registers module data structure types.
     */
    @Override
    public void registerDSTypes() throws Exception {
    }

    /**
     * Implements the module Interface method that registers the module frames.
     */
    @Override
    public void registerPopupTypes() throws Exception {
    }

/**
 * Implementation of the module Interface method that 'adds' all menus to all
 * existing windows, that require a particular menu structure (no passive
 * windows). Adds the "Import/JSON..." menu item to the File menu of all
 * FolderBrowserWnd instances.
 */
    // Import and Export as Tags from the 'File' menu...
    public void addMenus() throws Exception {
        MenuParams mp = new MenuParams(_i18N.getString("importMenu"), 8000, KeyEvent.VK_M);
        _core.addWndMenu(_thisModule, "FolderBrowserWnd", "File/Import", mp);
        MenuItemParams mipImport = new MenuItemParams(_i18N.getString("jsonImportMenuItem"), 499, KeyEvent.VK_X);
        _core.addWndMenuItem(_thisModule, "FolderBrowserWnd", "File/Import/ImportJSON", mipImport);
        
        // Add the Import menu to the FolderBrowser popup menu.
        mp = new MenuParams(_i18N.getString("importMenu"), 7500, KeyEvent.VK_M);
        _core.addPopupMenu(_thisModule, "FolderBrowserWndPopup", "Import", mp);
        _core.addPopupMenuItem(_thisModule, "FolderBrowserWndPopup", "Import/ImportJSON",
            mipImport);
        
        // The same item parameters serve the CMapWnd menu, the Folder Browser menu and its popup.
        MenuItemParams mipExport = new MenuItemParams(_i18N.getString("jsonExportMenuItem"), 1199, KeyEvent.VK_X);
        _core.addWndMenuItem(_thisModule, "CMapWnd", "File/Export/ExportJSON", mipExport);
        _core.addWndMenuItem(_thisModule, "FolderBrowserWnd", "File/Export/ExportJSON", mipExport);
        // Enable voting starts at false, so Export stays disabled in the Folder Browser until a
        // concept map is selected.
        _core.registerForWndMenuItemEnableVoting(_thisModule, "FolderBrowserWnd",
                "File/Export/ExportJSON", false);
        _core.addPopupMenuItem(_thisModule, "FolderBrowserWndPopup", "Export/ExportJSON",
                mipExport);
        _core.registerForPopupMenuItemEnableVoting(_thisModule, "FolderBrowserWndPopup",
                "Export/ExportJSON", false);
    }

/**
 * Receives notifications of click events on CMaps and updates the
 * _cmapSelectedInViews variable to reflect information about newly selected
 * items in the Folder Browser.
 */
    public synchronized void handleViewNodeSelectedEvt(ViewNodeSelectedEvt evt) throws Exception {
        _fbWnd = evt._folderBrowserWnd;

        // Each selection event rebuilds the list from scratch, so it always reflects the current
        // selection only.
        _cmapSelectedInViews.removeAllElements();

        Component component = ((FolderBrowserWnd) evt._folderBrowserWnd).getComponentShowing();

        Vector selNodes = new Vector();
        if (component instanceof FBTree) {
            TreePath[] tp = ((JTree) component).getSelectionPaths();
            // JTree returns null when nothing is selected. The list was just cleared, so this
            // votes to disable Export.
            if (tp == null) {
                evt._folderBrowserWnd.setMenuItemEnableVote(_thisModule, "File/Export/ExportJSON", (_cmapSelectedInViews.isEmpty() == false));
                return;
            }
            for (int i = 0; i < tp.length; i++)
                selNodes.add(tp[i].getLastPathComponent());
        } else if (component instanceof FBThumbTable) {
            FBThumbTable table = (FBThumbTable) component;
            selNodes.addAll(table.getSelectedViewNodes());
        }
        Iterator it = selNodes.iterator();

        while (it.hasNext()) {
            ViewNode vn = (ViewNode) it.next();
            if (vn instanceof ResourceNode) {
                ResourceInfo ri = ((ResourceNode) vn).getResourceInfo();
                // Only resources of MIME type x-cmap/x-storable, compared without regard to case,
                // are exportable. Other nodes are ignored.
                if (ri.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmap/x-storable")) {
                    _cmapSelectedInViews.add(ri);
                }
            }
        }
        evt._folderBrowserWnd.setMenuItemEnableVote(_thisModule, "File/Export/ExportJSON", (_cmapSelectedInViews.isEmpty() == false));
    }

/**
 * Receives a notification of ViewNode deselection and updates the
 * _cmapSelectedInViews variable.
 */
    public synchronized void handleViewNodeDeselectedEvt(ViewNodeDeselectedEvt evt) throws Exception {
        // Any deselection disables Export and empties the list until the next selection event.
        evt._folderBrowserWnd.setMenuItemEnableVote(_thisModule, "File/Export/ExportJSON", false);
        _cmapSelectedInViews.removeAllElements();
    }

/**
 * Implementation of the module Interface method that registers for module
 * events requested and handled by JSONMod.
 *
 * @throws Exception
 *             if any error occurs during the execution of this method.
 */
    public void addEvtHandlers() throws Exception {
        String funcname = "JSONMod::addEvtHandlers: ";

        // Menu handlers run asynchronously off the Swing thread because they show modal dialogs
        // and wait on synchronous core events.
        _core.registerForWndMenuItemEvt(_thisModule, "CMapWnd", "File/Export/ExportJSON",
                new MenuItemChosenEvt(), _thisModule,
                "hndlExportJSON", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForWndMenuItemEvt(_thisModule, "FolderBrowserWnd",
                "File/Import/ImportJSON", new MenuItemChosenEvt(), _thisModule,
                "hndlImportJSON", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
        _core.registerForPopupMenuItemEvt(_thisModule, "FolderBrowserWndPopup",
                "Import/ImportJSON", new MenuItemChosenEvt(), _thisModule,
                "hndlImportJSON", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForWndMenuItemEvt(_thisModule, "FolderBrowserWnd",
                "File/Export/ExportJSON", new MenuItemChosenEvt(), _thisModule,
                "hndlFBExportJSON", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
        _core.registerForPopupMenuItemEvt(_thisModule, "FolderBrowserWndPopup",
                "Export/ExportJSON", new MenuItemChosenEvt(), _thisModule,
                "hndlFBExportJSON", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

        // The popup and selection handlers run synchronously, so the enable vote is set before the
        // menu is displayed.
        _core.registerForPopupEvt(_thisModule, "FolderBrowserWndPopup", new PopupOpeningEvt(),
                _thisModule, "hndlFBPopupOpenEvts", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(_thisModule, new ViewNodeDeselectedEvt(), this,
                "handleViewNodeDeselectedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        _core.registerForModuleEvt(_thisModule, new ViewNodeSelectedEvt(), this,
                "handleViewNodeSelectedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
    }

/*
 * The event handler for the PopupOpeningEvt from the Folder Browser popup menu.
 */
    public void hndlFBPopupOpenEvts(PopupOpeningEvt poe) {
        try {
            // The popup's Export item follows the current selection. Exceptions are only printed,
            // so the popup still opens.
            poe._corePopup.setMenuItemEnableVote(_thisModule, "Export/ExportJSON",
                    (_cmapSelectedInViews.isEmpty() == false));
        } catch (Exception xcp) {
            System.out.println("stack trace in JSONMod::hndlFBPopupOpenEvts");
            xcp.printStackTrace();
        }
    }

/*
 * Convenience method to get a {@link nlk.base.ResourceReader} for a parameter
 * from the resource manager. If the call is blocking, then this method should
 * not be called from the Java AWT Event Dispatching Thread.
 *
 * @param ri the ResourceInfo object associated with the resource
 * @param partName the name of the part of the resource to read
 * @param dlg a CoreDialog to block the events from the Swing Event Thread
 *     until the resource has been read.
 * @return the {@link ResourceReader}
 * @throws Exception if the {@link ResourceReader} could not be obtained
 */
    public ResourceReader getResourceReader(ResourceInfo ri, String partName, CoreProgressDialog dlg)
            throws Exception {
        EventSynchronizer eventSync = new EventSynchronizer(_core, _thisModule);
        // The reply is awaited synchronously, so this must not run on the Swing event thread.
        GetResourceReaderEvt grre = new GetResourceReaderEvt(_thisModule, ri.getCachedServerId(),
                ri.getCachedProjectId(), ri.getResourceId(), partName,
                "guest", "guest", dlg);
        eventSync.addEventToPost(grre);
        eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(-1);
        eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        GetResourceReaderRepEvt getResRep = (GetResourceReaderRepEvt) eventSync.getReplyEvent();
        // A missing reply is turned into an exception, and an exception carried in the reply is
        // rethrown, so callers get either a reader or an exception.
        if (getResRep == null)
            throw new NullPointerException("JSONMod::getResourceReader:getResRep = null!");
        if (getResRep._exception != null)
            throw getResRep._exception;
        return getResRep._resourceReader;
    }


    public String[] showExportFileChooserDialog(String path, boolean bIsFolder, Component dialogParent) {
        SysUtils.HandlePossibleJFileChooserBug();

        JFileChooser fc = null;
        if (bIsFolder) {
            fc = new JFileChooser();
        } else {
            fc = new JFileChooser() {
                @Override
                public void approveSelection() {
                    int res = JFileChooser.APPROVE_OPTION;
                    I18N dlgI18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");
                    
                    File selectedFile = getSelectedFile();
                    String filename = selectedFile.getPath();
                    // The extension is added before the existence check, so the overwrite prompt
                    // tests the file that will actually be written.
                    if (filename.toLowerCase().endsWith(".json") == false) {
                        filename += ".json";
                        selectedFile = new File(filename);
                    }
                    
                    if (selectedFile.exists()) {
                        res = CoreOptionPane.showConfirmDialog(null, dlgI18n.getString("OverWriteMsg"));
                        if (res != JFileChooser.APPROVE_OPTION) {
                            // Returning without calling super.approveSelection keeps the chooser
                            // open so the user can pick another name.
                            return;
                        }
                    }
                    
                    // The parent folder must exist and the name must pass the resource-name check.
                    // Otherwise an error is shown and the chooser stays open.
                    if (selectedFile.getParentFile().exists() && EditLinkDialog.isResourceNameValid(selectedFile.getName())) {
                        // Name is ok
                    } else {
                        String[] args = { EditLinkDialog.getInvalidCharacterStringForDisplay() };
                        CoreOptionPane.showMessageDialog(null, dlgI18n.getString("ErrMsgNameContainsInvalidChar", args), 
                                                    dlgI18n.getString("ErrMsgInvalidName"), JOptionPane.ERROR_MESSAGE);
                        res = JOptionPane.CANCEL_OPTION;
                    }
                            
                    if (res == JFileChooser.APPROVE_OPTION) {
                        super.approveSelection();
                    }
                }
            };
        }
        
        // A null directory makes JFileChooser start in the user's default directory.
        fc.setCurrentDirectory(_lastSaveDirectory);
        XMLFileFilter jsonff = new XMLFileFilter(JSON_FILETYPE, JSON_FILEEXTS);
        fc.addChoosableFileFilter(jsonff);
        fc.setDialogTitle(_i18N.getString("exportDlgTitle"));
        if (bIsFolder) {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        // Only the JSON filter is offered, so the description returned in ret[1] is always
        // JSON_FILETYPE.
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(false);
        fc.setFileView(new XMLFileView());
        fc.setFileFilter(jsonff);
        if (path != null) {
            fc.setSelectedFile(new File(path));
        }
            
        int returnVal = JFileChooserPlus.showDialog_onSwingThread(fc, dialogParent, _i18N.getString("exportMenu"));

        File f = null;

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            f = fc.getSelectedFile();
        }

        // Returns { absolute path, filter description }, or null when the dialog is cancelled.
        if ((f != null) && (f.getPath() != null)) {
            String[] ret = new String[2];
            ret[0] = f.getAbsolutePath(); // filename
            ret[1] = fc.getFileFilter().getDescription(); // description
            // Folder mode remembers the chosen folder itself, and file mode remembers its parent,
            // for the next dialog.
            if (bIsFolder) {
                _lastSaveDirectory = f;
            } else {
                _lastSaveDirectory = f.getParentFile();
            }

            // The extension is appended again here because approveSelection only adds ".json" to a
            // local copy and never calls setSelectedFile, so getSelectedFile still returns the
            // name as typed. For example, "out/map" comes back as "out/map" and becomes
            // "out/map.json".
            if (bIsFolder == false) {
                // TODO: Move this to approveSelection of the JFileChooser ?
                if (!ret[0].toLowerCase().endsWith(".json")) {
                    ret[0] += ".json";
                }
            }
            
            return ret;
        } else {
            return null;
        }
    }
    
    private String[] _fcResult = null;

    public void hndlFBExportJSON(MenuItemEvt evt) {
        _fcResult = null;
        
        final Vector<ResourceInfo> selectedMaps;
        // Take a copy under the same lock the selection handlers hold. The export thread then
        // iterates a fixed list while later clicks rewrite _cmapSelectedInViews.
        synchronized (this) {
            selectedMaps = new Vector<ResourceInfo>(_cmapSelectedInViews);
        }
        
        // Exactly one selected map asks for a file name, prefilled with the map's cleaned name.
        // Any other count asks for a target folder.
        if (selectedMaps.size() == 1) {
            _fcResult = showExportFileChooserDialog(
                    EditLinkDialog.cleanupInvalidResourceName(selectedMaps.firstElement().getResourceName()),
                    /*bIsFolder*/false,
                    _fbWnd.getContentPane()
                    );
        } else {
            _fcResult = showExportFileChooserDialog(
                    /*path*/null,
                    /*bIsFolder*/true,
                    _fbWnd.getContentPane()
                    );
        }
        
        if (_fcResult == null) {
            return;
        }
        
        // creates the thread so that when it can be later run
        // to perform the actual work of exporting the CMap
        final String[] fcResult = _fcResult;
        // The export runs on its own daemon thread so this handler returns at once. A daemon
        // thread does not keep the JVM alive if the application exits mid-export.
        Thread thrd = new Thread(new Runnable() {
            public void run() {
                boolean bOnlyOne = (selectedMaps.size()==1);
                
                /** TODO: Add a selectable separated image directory option here!!! */
                boolean bSeparateImages = false;
                
                CoreProgressDialog cpd = null; // Shows the progress of the batch export
                if (bOnlyOne) {
                    cpd = new CoreProgressDialog(_i18N.getString("exportingJSONDlgTitle"), 
                                               _i18N.getString("exportingJSONDlgMsg",
                                                               new String[] { selectedMaps.firstElement().getResourceName() }),
                                               fcResult[0], 1,
                                               _fbWnd, true);
                } else {
                    cpd = new CoreProgressDialog(_i18N.getString("exportingJSONDlgTitle"), 
                                               _i18N.getString("batchExportJSONDlgMsg",
                                                               new String[] {
                                                                   "1", 
                                                                   selectedMaps.size()+"", 
                                                                   selectedMaps.firstElement().getResourceName() 
                                                               }),
                                               fcResult[0], 1,
                                               _fbWnd, true);
                }
                cpd.showDialog(1, true, 0);
                
                // Setup the destination 'file/folder' for the JSONExporter to work with
                File dest = new File(fcResult[0]);
                // A single-file target gets its missing parent folders created. For a batch, a
                // folder that does not exist is replaced by its nearest existing ancestor, and
                // fcResult[0] is rewritten so every per-map path is built under that folder. For
                // example, /a/b/new with only /a present becomes /a.
                if (dest.exists() == false) {
                    if (bOnlyOne) {
                        if (!dest.getParentFile().exists()) {
                            dest.getParentFile().mkdirs();
                        }
                    } else {
                        File parent = dest;
                        while (!parent.exists()) {
                            parent = parent.getParentFile();
                        }
                        dest = parent;
                        fcResult[0] = dest.getAbsolutePath();
                    }
                }
                System.out.println("- Dest = "+dest.getAbsolutePath());
                dest = null; // TODO - remove this
                
                int i = 0;
                Vector<String> errors = new Vector<String>();

                // Loop through all the selected CMaps and export them as JSON
                for (i=0; i<selectedMaps.size(); i++) {
                    ResourceInfo ri = selectedMaps.elementAt(i);
                    System.out.println("=  Batch Export to JSON  - "+ri.getResourceName()+" MT:"+ri.getResourceMIMETypeRef().toString());

                    if (bOnlyOne == false) {
                        cpd.updateUpperMessage(_i18N.getString("batchExportJSONDlgMsg",
                                new String[] {"" + (i+1), "" + selectedMaps.size()}));
                        cpd.updateLowerMessage(_i18N.getString("exportingJSONDlgMsg",
                                new String[] {ri.getResourceName()}));
                    }

                    // Use the ResourceReader to fetch the CMap data from the file/server
                    ResourceReader rr = null;
                    // A map that cannot be read is recorded in errors and skipped. The batch
                    // continues with the next map.
                    try {
                        rr = getResourceReader(ri, "", cpd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (rr == null) {
                        errors.add(_i18N.getString("batchExportReadError", new String[]{ri.getResourceName()}));
                        continue;
                    }
                    
                    ConceptMap cm = null;
                    try {
                        Resource res = rr.readResource();
                        if (res instanceof ConceptMap) {
                            cm = (ConceptMap) res;
                        }
                    } catch (ResioXcp e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (cm == null) {
                        errors.add(_i18N.getString("batchExportReadError", new String[]{ri.getResourceName()}));
                        continue;
                    }
                    
                    // The map gets its ResourceInfo and link URLs set before it is written, so the
                    // exporter sees them.
                    cm.setResourceInfoRef(ri);
                    SimpleCMapComp.setResourceLinkURLs(cm);
                    
                    // Setup the destination 'file' for the JSONExporter to work with
                    String filename = fcResult[0];
                    if (!bOnlyOne) {
                        // In batch mode each map goes to <folder><separator><cleaned resource
                        // name>.json. Two maps whose names clean up to the same string write to
                        // the same file.
                        filename += 
                                File.separator + 
                                EditLinkDialog.cleanupInvalidResourceName(ri.getResourceName())+
                                ".json";
                    }
                    try {
                        System.out.println("  =  writing JSON to : '"+File.separator+"' - "+filename);
                        
                        JSONExporter.writeEncodedMap(cm, filename, bSeparateImages, false);
                        
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        errors.add(_i18N.getString("batchExportExportError", new String[]{ri.getResourceName()}));
                        continue;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errors.add(_i18N.getString("batchExportExportError", new String[]{ri.getResourceName()}));
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                        errors.add(_i18N.getString("batchExportExportError", new String[]{ri.getResourceName()}));
                        continue;
                    }
                }   // for selected cmaps

                // The progress dialog is disposed before any error dialog is shown, so it does not
                // stay above it.
                if (cpd != null) {
                    cpd.dispose();
                    cpd = null;
                }
                
                // Display the errors that occured if there were any
                if (errors.isEmpty() == false) {
                    // Every failed map contributes one line to a single error dialog shown at the
                    // end.
                    StringBuffer errorMsg = new StringBuffer();
                    
                    Enumeration<String> erren = errors.elements();
                    while (erren.hasMoreElements()) {
                        errorMsg.append(erren.nextElement());
                        errorMsg.append("\n");
                    }
                    CoreOptionPane.showMessageDialog(_fbWnd.getDialogParentFrame(),
                            errorMsg.toString(),
                            _i18N.getString("exportErrorShort"),
                            JOptionPane.ERROR_MESSAGE);
                }
                        
                System.out.println("===>>> Finished Batch JSON Export!!! <<<===");
            }
        });
        thrd.setDaemon(true);
        thrd.start();
    }

/**
 * Prompts for a filename and then exports a CMap as a JSON file. This requires
 * extracting the concept map represented by the selected CMapWnd.
 *
 * @param evt
 *            The MenuItemEvt for the selection of this method as an action of
 *            a menu item.
 */
    public void hndlExportJSON(MenuItemEvt evt) {
        // The window must implement CMapComponentWndInterface. This handler is registered only for
        // CMapWnd.
        CoreWnd cwnd = (CoreWnd) evt.menuContainer;
        
        CMapComponent cmc = ((CMapComponentWndInterface) cwnd).getCMapComponentInFocus();
        GraphicalConceptMap gCMap = cmc.getGraphicalConceptMapRef();
        ConceptMap cMap = gCMap.getConceptMapRef();
        cMap.getResourceInfoRef().getResourceName();
        
        String[] fcResult = showExportFileChooserDialog(EditLinkDialog.cleanupInvalidResourceName(cwnd.getTitle()), /*bIsFolder*/false, cmc);
        if (fcResult == null) return;
        
        /** TODO: Add a selectable separated image directory option here!!! */
        boolean bSeparateImages = false;
        
        ConceptMap cmap = null;
        
        try {
            CMapWnd wnd = (CMapWnd) evt.menuContainer;
            cmap = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
        } catch (Exception xcp) {
            xcp.printStackTrace();
            CoreOptionPane.showMessageDialog(cwnd.getDialogParentFrame(),
                    _i18N.getString("exportReadError"),
                    _i18N.getString("exportErrorShort"),
                    JOptionPane.ERROR_MESSAGE);
        }
        
        String[] exportDlgArgs = new String[] { cwnd.getTitle() };
        CoreProgressDialog cpd = new CoreProgressDialog(_i18N.getString("exportingJSONDlgTitle"), 
                                                  _i18N.getString("exportingJSONDlgMsg",
                                                                  exportDlgArgs),
                                                  fcResult[0], 1,
                                                  cwnd, true);
        cpd.showDialog(1, true, 0);
        
        try {
            System.out.println("JSONMod::hndlExportJSON: Saving in JSON format to file "+fcResult[0]);
            String[] imgFileNames = JSONExporter.writeEncodedMap(cmap, fcResult[0], bSeparateImages, false);
            
            // Print the names of the attached files for debugging purposes
            if (imgFileNames != null) {
                System.out.println("Exported Map to the Following files.");
                for (int i=0; i<imgFileNames.length; i++) {
                    System.out.println("   - "+imgFileNames[i]);
                }
            }
            
            // On success the progress dialog is closed before the confirmation and set to null.
            // The check below then closes it only on the failure path.
            cpd.dispose();
            cpd = null;
            System.out.println("JSONMod: Exported CMap as "+fcResult[1]+" to: "+fcResult[0]);
            
            CoreOptionPane.showMessageDialog(cwnd.getDialogParentFrame(),
                    _i18N.getString("exportDone", exportDlgArgs ),
                    _i18N.getString("exportSuccessDlgTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception xcp) {
            xcp.printStackTrace();
            CoreOptionPane.showMessageDialog(cwnd.getDialogParentFrame(),
                    _i18N.getString("exportWriteError"),
                    _i18N.getString("exportErrorShort"),
                    JOptionPane.ERROR_MESSAGE);
        }
        if (cpd != null) {
            cpd.dispose();
        }
    }


/**
* Imports a concept map from a JSON file.
*
* @param evt
* The MenuItemEvt for the selection of this method as an action of a
* menu item.
*/
    public void hndlImportJSON(MenuItemEvt evt) {
        SysUtils.HandlePossibleJFileChooserBug();

        JFileChooser fc = new JFileChooser();
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setCurrentDirectory(_lastSaveDirectory);
        FileFilter ff = new XMLFileFilter(JSON_FILETYPE, JSON_FILEEXTS);
        fc.addChoosableFileFilter(ff);
        fc.setFileFilter(ff);
        // The pattern "*.json" is preset as the file name shown in the chooser.
        fc.setSelectedFile(new File("*.json"));
        fc.setFileView(new XMLFileView());

        CoreWnd fbWnd = null;
        try {
            // The first Folder Browser window serves as the dialog parent. When that window type
            // is not registered, a passive CoreWnd stands in.
            Enumeration folderBrowserInstances = _core.getAllWndInstances("FolderBrowserWnd");
            fbWnd = (CoreWnd) folderBrowserInstances.nextElement();
        } catch (InvalidWndTypeXcp e) {
            fbWnd = new CoreWnd(_core); // passive window, just pass as parent
        }

        fc.setDialogTitle(_i18N.getString("importDlgTitle"));
        int returnVal = JFileChooserPlus.showDialog_onSwingThread(fc, fbWnd.getContentPane(),
                _i18N.getString("importButtonLabel"));

        File f = null;

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            f = fc.getSelectedFile();
            System.out.println("JSONMod: File selected to import: " + f.getPath());
            if (f.getPath() == null) {
                System.out.println("File name or directory is null");
            } else {
                // The import directory is shared with export through the static
                // _lastSaveDirectory.
                _lastSaveDirectory = f.getParentFile();
                
                ConceptMap cm = null;
                cm = loadMapFromFile(f);
                
                if (cm != null) {
                    System.out.println("JSONMod: Successfully retrieved cmap from JSON.");
                    String title = f.getName();
                    // The extension is stripped only when the dot is after the first character.
                    // "map.json" gives "map", while ".json" keeps its full name because
                    // lastIndexOf returns 0.
                    if (title.lastIndexOf('.') > 0) {
                        title = title.substring(0, title.lastIndexOf('.'));
                    }
                    displayConceptMapInNewWindow(title, cm);
                } else {
                    System.out.println("JSONMod: loadMapFromFile returned a null cmap!");
                }
            }
        }
    }

/**
 * This class is a manager for keeping and tracking InputStreams associated
 * with the .json resources. It keeps a hashtable of the open InputStreams.
 */
    public class MyInputStreamManager {
        protected File _json = null;
        /**
         * The key "json" holds the main file's stream. Every other key is an object name relative
         * to that file's folder.
         */
        protected Hashtable<String, FileInputStream> _htfis = new Hashtable<String, FileInputStream>();

        public MyInputStreamManager(File f) throws FileNotFoundException {
            _json = f; // track the original .json file
            FileInputStream fis = new FileInputStream(_json);
            _htfis.put("json", fis); // and track it as the .json
        }

        public void closeAllStreams() {
            // A stream that fails to close is printed and skipped. The table is then cleared, so
            // later close calls do nothing.
            Enumeration<FileInputStream> efis = _htfis.elements();
            while (efis.hasMoreElements()) {
                try {
                    efis.nextElement().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            _htfis.clear();
        }

        public InputStream getJSONFileInputStream() {
            return _htfis.get("json");
        }

        /**
         * Streams are cached by name, so a second call returns the same open stream. A file that
         * cannot be opened yields null and is not tracked. A name of "json" returns the main
         * file's stream.
         */
        public InputStream getRelativeObjectInputStream(String objectName) {
            if (objectName == null) {
                return null;
            }
            FileInputStream fis = _htfis.get(objectName);
            if (fis == null) {
                File f = new File(_json.getParentFile(), objectName);
                try {
                    fis = new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null; // could not find file, return null and do not track
                }
                _htfis.put(objectName, fis); // track this inputstream
            }
            return fis;
        }

        public void close(String objectName) {
            FileInputStream fis = _htfis.remove(objectName);
            if (fis == null) {
                return; // was not tracking such a stream
            }
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Matches by identity, so only a stream handed out by this manager is closed. Any other
         * stream is ignored.
         */
        public void close(InputStream is) {
            Enumeration<String> objs = _htfis.keys();
            String object = null;
            while (objs.hasMoreElements()) {
                object = objs.nextElement();
                if (is == _htfis.get(object)) {
                    close(object); // so, this inputstream was stored in there
                    return; // we are done here
                }
            }
        }
    } // end of MyInputStreamManager

    /**
     * A modified import function. Using a MyInputStreamManager to keep track of
     * open files (for multiple map related files).
     */
        public ConceptMap loadMapFromFile(File f) {
            String funcname = "JSONMod::loadMapFromFile: ";
            
            MyInputStreamManager mism;
            try {
                mism = new MyInputStreamManager(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file is reported here and null is returned, so no progress dialog is
                // opened.
                CoreOptionPane.showMessageDialog(null, _i18N.getString("importFileNotFound"),
                    _i18N.getString("importError"), javax.swing.JOptionPane.ERROR_MESSAGE);
                return null;
            }
            
            ConceptMap cm = null;
            CoreProgressDialog cpd = new CoreProgressDialog(_i18N.getString("importingJSONDlgTitle"),
                                                      _i18N.getString("importingJSONDlgMsg"),
                                                      f.getAbsolutePath(),
                                                      1, true);
            cpd.showDialog(0, true, 2);

            try {
                cm = JSONImporter.getDecodedMapWithXcp(mism.getJSONFileInputStream());
                // The progress dialog is hidden before any error message appears. A null map or a
                // parse error both show the format error and return null.
                cpd.setVisible(false);
                if (cm == null) {
                    CoreOptionPane.showMessageDialog(null, _i18N.getString("importFileFormatError"),
                        _i18N.getString("importErrorShort"), javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                CoreOptionPane.showMessageDialog(null, _i18N.getString("importFileFormatError"),
                    _i18N.getString("importErrorShort"), javax.swing.JOptionPane.ERROR_MESSAGE);
            } catch (JSONException e) {
                e.printStackTrace();
                CoreOptionPane.showMessageDialog(null, _i18N.getString("importFileFormatError"),
                      _i18N.getString("importErrorShort"), javax.swing.JOptionPane.ERROR_MESSAGE);
            }

            cpd.dispose();
            // The main file and any related streams opened during decoding are closed once
            // decoding has finished.
            mism.closeAllStreams();
            
            System.out.println(funcname + "returning cm == "+cm);
            return cm;
        }

    /**
     * Shows an imported concept map in a new window and lays it out
     * automatically when it carries no position information.
     *
     * @param title
     * The name given to the new resource.
     * @param cm
     * The imported concept map.
     */
        public void displayConceptMapInNewWindow(String title, ConceptMap cm) {
            String funcname = "JSONMod::playConceptMapInNewWindow: ";
            System.out.println(funcname + "ConceptMap cm == "+cm);
            ResourceInfo riNew = null;
            String description = "Description";
            String name = title;
            String owner = "Owner";
            String creator = "Creator";
            
            // Lay the map out automatically when it carries no position information
            Boolean BAutoLayout = (Boolean) cm.removeTrans("HAS_ANY_POS_INFO");
            // Only an explicit false stored under HAS_ANY_POS_INFO starts auto layout. A missing
            // entry yields null and leaves the map unlaid. The entry is removed so it does not
            // stay on the map's transients.
            boolean bAutoLayout = (BAutoLayout == Boolean.FALSE);
            
            // If it doesn't have a resource info then make a new resource info for it.
            ResourceInfo cmRi = cm.getResourceInfoRef();
            // A map without its own info gets one with placeholder description, owner and creator
            // and the x-cmap/x-storable type.
            if (cmRi == null) {
                riNew = new ResourceInfo(cm, name, description, owner, creator,
                    new MIMEType("x-cmap", "x-storable"));
            } else {
                try {
                    // Version or missing-field problems are only printed, and the map's existing
                    // info is used as it is.
                    cmRi.updateTransients();
                } catch (IncompatibleVersionXcp incompatibleVersionXcp) {
                    incompatibleVersionXcp.printStackTrace();
                } catch (EssentialFieldMissingXcp essentialFieldMissingXcp) {
                    essentialFieldMissingXcp.printStackTrace();
                } catch (VersionMismatchXcp versionMismatchXcp) {
                    versionMismatchXcp.printStackTrace();
                }
                riNew = cmRi;
            }
            
            // Generate a new resource ID
            riNew.setNewResourceId(new ObjectId());
            // Need to mark the resource info as not being saved.
            // Needs to be saved for the first time
            riNew.putTrans("SAVED_ONCE", 0);
            riNew.putTrans("MAP_MODIFIED", 1);

            // Put the Local Server and Project Ids in the resource info
            GetLocalInfoRepEvt glre = null;
            try {
                GetLocalInfoEvt gle = new GetLocalInfoEvt(_thisModule);
                EventSynchronizer es = new EventSynchronizer(_core, _thisModule);
                es.addEventToPost(gle);
                es.addExpectedReplyEvent(new GetLocalInfoRepEvt());
                es.setNrExpectedReplies(1);
                es.setTimeout(-1);
                es.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                glre = (GetLocalInfoRepEvt) es.getReplyEvent();
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
            ObjectId sId = null;
            ObjectId fId = null;
            // If the local info request fails, both ids stay null and null is still cached on the
            // new info.
            if (glre != null && glre._exception == null) {
                sId = glre._resourceInfo.getCachedServerId();
                fId = glre._resourceInfo.getResourceId();
            }
            try {
                riNew.cacheServerId(sId);
                riNew.cacheProjectId(fId);
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
            
            cm.setResourceInfoRef(riNew);
            
            // Show the New Concept Map for editing
            System.out.println(funcname + "Posting a new ShowResourceInWnd_Res_ResInfoEvt");
            ShowResourceInWnd_Res_ResInfoEvt srwe = new ShowResourceInWnd_Res_ResInfoEvt(_thisModule);
            srwe.resource = cm;
            srwe.resInfo = riNew;
            ResourceWndShownEvt rwse = null;
            try {
                EventSynchronizer eventSync = new EventSynchronizer(_core, _thisModule);
                eventSync.addEventToPost(srwe);
                eventSync.addExpectedReplyEvent(new ResourceWndShownEvt());
                eventSync.setNrExpectedReplies(1);
                eventSync.setTimeout(-1);
                eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                rwse = (ResourceWndShownEvt) eventSync.getReplyEvent();
            } catch (Exception xcp) {
                xcp.printStackTrace();
                rwse = null;
            }
            
            // An error is shown when no reply arrived or the window reported an exception. Auto
            // layout is only attempted for a window that was shown.
            if (rwse == null || rwse._xcp != null) {
                CoreOptionPane.showMessageDialog(null, _i18N.getString("importDisplayError"),
                        _i18N.getString("displayErrorShort"), javax.swing.JOptionPane.ERROR_MESSAGE);
            } else {
                System.out.println(funcname + "No exceptions after posting a new ShowResourceInWnd_Res_ResInfoEvt");
                if (bAutoLayout) {
                    // Make the call to do auto-layout here...
                    CMapWnd cmw = (CMapWnd)rwse.resWnd;
                    CMapComponent cmc = ((CMapComponentWndInterface) cmw).getCMapComponentInFocus();
                    cmc.redrawAll(); // Needs to be called before autolayout!
                    
                    // The layout is hierarchical with a minimum spacing of 25 on both axes.
                    AutolayoutParameters alp = new AutolayoutParameters();
                    alp._lineShape = 1;
                    alp._minSpacingX = 25;
                    alp._minSpacingY = 25;
                    alp._hierarchicalMethod = true;

                    AutolayoutReqEvt alre = new AutolayoutReqEvt(this, cmc, alp);
                    try {
                        _core.postModuleEvt(alre);
                    } catch (EvtHandlersFailedXcp e) {
                        e.printStackTrace();
                    } catch (InvalidParameterXcp e) {
                        e.printStackTrace();
                    }
                }
            }
        }


/**
 * Implementation of the module Interface method that instantiates module data
 * structures.
 */
    public void addDSInstances() throws Exception {
    }

/**
 * Implementation of the Interface method that requests data from other
 * modules.
 */
    public void getFromCore() throws Exception {
    }

/**
 * Implementation of the module Interface method that is called at the end of
 * the initialization stage (after all Modules performed their initialization).
 * This is a good place to do gui work that requires GUI structures outside the
 * module (such as adding a module specific menu item to an existing menu). The
 * Core does not support external modal dialogs before its initialization.
 * Also, before the Core reaches this stage, there is no guarantee that there
 * is any window (or all windows are really registered with the Core).
 */
    public void initCompleted() {
    }

/**
 * Returns the name of the module. It is for debug (printing/logging)
 * purposes and to identify the module.
 */
    @Override
    public String getName() {
        return MODULE_NAME;
    }

/**
 * Returns the version of the module. It is for debug (printing/logging)
 * purposes and to identify the module.
 */
    public String getVersion() {
        return VERSION;
    }

/**
 * Returns the description of the module. It is for debug (printing/logging)
 * purposes and to describe the module. The method is called to describe the
 * module to the user (for ex. in 'About' dialogs).
 */
    public String getDescription() {
        return DESCRIPTION;
    }

/**
 * Implementation of the module Interface method that returns if it's ok to
 * terminate. This module is always ok to terminate, so we return true.
 *
 * @return true since ok to terminate.
 */
    public boolean okToTerminate() {
        return true;
    }

    /**
     * Implementation of the module Interface method that is called before the
     * module is unloaded (not necessary and must not be called before closing
     * the module's windows).
     *
     * @throws Exception
     *             if any error occurs during the execution of this method.
     */
        public void preliminaryCleanup() throws Exception {
        }

/**
 * Implementation of the module Interface method that is called after the core
 * notified the modules to close all resources. The caller is allowed to call
 * only getName() and getVersion() from this module. Nothing to clean up here.
 */
    public void finalCleanup() {
    }

/**
 * Returns this module's AUTHOR_EMAIL_ADDRESS. It is called to allow users to
 * contact the module's authors.
 */
    public String getAuthorAddress() {
        return AUTHOR_EMAIL_ADDRESS;
    }

}

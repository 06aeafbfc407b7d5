/*
 * Adds Print and Print Preview items to the concept map window's File menu, and a batch print item
 * to the folder browser's File menu and popup, then prints maps through a Java PrinterJob. The
 * page format and the pages-wide and pages-high layout are static, so every instance shares them.
 * initCompleted loads them from the application settings and okToTerminate writes them back.
 * Folder browser selection events fill _cmapSelectedInViews with concept map resources and vote
 * the print items on or off. Choosing the batch item starts a daemon thread that loads each map
 * through a resource-reader event, previews and prints the first one with a dialog, then prints
 * the rest on the same printer job.
 */
package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.event.PopupOpeningEvt;
import core.exception.InvalidModuleNameXcp;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.CMapSettings;
import nlk.util.JComponentVista;
import nlk.util.SimpleCMapComp;

/**
 * _core is assigned only in initialize, so addMenus, addEvtHandlers, initCompleted and
 * okToTerminate all depend on initialize having run first.
 */
public class CMapPrintingMod implements core.base.Module
{
	public CMapPrintingMod ()
	{
		_name = "CMap Printing Module";
		_description = "This module manages the printing of Cmaps.";
		_version = "1.0";
		_authorEmailAddress = "maintainer@cmaps.example";
		// Menu texts, orders, mnemonics and shortcut keys all come from this bundle. The order
		// entries go through Integer.parseInt, so a non-numeric order entry makes addMenus throw.
		_i18N = new I18N ("nlk.cmap.encodings.CMapEditMod");
	}

	//////////////////////////////////////////////////////////////////////////
	//                  Methods defined in core.base.Module                 //

	public void addDSInstances () throws Exception
	{
	}

	public void addMenus () throws Exception
	{
                // The separator takes its position from its own order entry, so the preview and
                // print items can be placed on either side of it by their order values.
                MenuItemParams mip = new MenuSeparatorParams (Integer.parseInt (_i18N.getString ("File_2_Separator_Order")));
                _core.addWndMenuItem (this, "CMapWnd", "File/--2--", mip);
                
                mip = new MenuItemParams (
                                _i18N.getString ("File_PrintPreview_MenuItem_Text"),
                                Integer.parseInt (_i18N.getString ("File_PrintPreview_MenuItem_Order")),
                                SysUtils.getKeyCode (_i18N.getString ("File_PrintPreview_MenuItem_Mnemonic")));
                _core.addWndMenuItem (this, "CMapWnd", "File/PrintPreview", mip);

                mip = new MenuItemParams (
                                _i18N.getString ("File_Print_MenuItem_Text"),
                                Integer.parseInt (_i18N.getString ("File_Print_MenuItem_Order")),
                                SysUtils.getKeyCode (_i18N.getString ("File_Print_MenuItem_Mnemonic")),
                                SysUtils.getKeyStroke (_i18N.getString ("File_Print_MenuItem_ShortCutKey")));
                // Only Print gets a shortcut keystroke; Print Preview has just a mnemonic.
                _core.addWndMenuItem (this, "CMapWnd", "File/Print", mip);
                
                mip = new MenuItemParams (
                                _i18N.getString ("FB_File_Print_MenuItem_Text"),
                                Integer.parseInt (_i18N.getString ("FB_File_Print_MenuItem_Order")),
                                SysUtils.getKeyCode (_i18N.getString ("FB_File_Print_MenuItem_Mnemonic")),
                                SysUtils.getKeyStroke (_i18N.getString ("FB_File_Print_MenuItem_ShortCutKey")));
                _core.addWndMenuItem (this, "FolderBrowserWnd", "File/FB_Print", mip);

                mip = new MenuItemParams (
                                _i18N.getString ("FB_File_Print_MenuItem_Text"),
                                Integer.parseInt (_i18N.getString ("FB_File_Print_PopupMenuItem_Order")),
                                SysUtils.getKeyCode (_i18N.getString ("FB_File_Print_MenuItem_Mnemonic")));
                // The popup item reuses the menu item's text and mnemonic but has its own order
                // entry and no shortcut key.
                _core.addPopupMenuItem (this, "FolderBrowserWndPopup", "FB_Print", mip);

        }

        public void addEvtHandlers () throws Exception
	{
                // One event instance and one handler serve all four print items;
                // handleMenuItemChosenEvents tells them apart by the menu container and the menu
                // spec string.
                MenuItemChosenEvt mice = new MenuItemChosenEvt ();
                // This execution type is passed for every handler here and for readCMap's
                // synchronous wait in eventSync.go.
                int execTypeNonSwing = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;
                _core.registerForWndMenuItemEvt (this, "CMapWnd", 
                                "File/PrintPreview", mice, this, "handleMenuItemChosenEvents", 
                                execTypeNonSwing);
                _core.registerForWndMenuItemEvt (this, "CMapWnd", 
                                "File/Print", mice, this, "handleMenuItemChosenEvents", 
                                execTypeNonSwing);
                _core.registerForWndMenuItemEvt (this, "FolderBrowserWnd", 
                                "File/FB_Print", mice, this, "handleMenuItemChosenEvents", 
                                execTypeNonSwing);
                // The folder browser print item starts with a false enable vote, and stays that
                // way until handleViewNodeSelected finds at least one concept map in the
                // selection.
                _core.registerForWndMenuItemEnableVoting (this, "FolderBrowserWnd", "File/FB_Print", false);
                _core.registerForPopupMenuItemEvt (this, "FolderBrowserWndPopup", 
                                "FB_Print", mice, this, "handleMenuItemChosenEvents", 
                                execTypeNonSwing);
                // The popup item also starts with a false vote; hndlFBPopupOpenEvts recomputes it
                // each time the popup opens.
                _core.registerForPopupMenuItemEnableVoting (this, "FolderBrowserWndPopup", "FB_Print", false);

                // Selection and deselection run synchronously, so _cmapSelectedInViews is up to
                // date before a later menu choice reads it.
                _core.registerForModuleEvt (this, new ViewNodeSelectedEvt(), this, "handleViewNodeSelected", Core.EXEC_SYNC);
                _core.registerForModuleEvt (this, new ViewNodeDeselectedEvt(), this, "handleViewNodeDeselected", Core.EXEC_SYNC);

                _core.registerForPopupEvt (this, "FolderBrowserWndPopup", new PopupOpeningEvt(), this, "hndlFBPopupOpenEvts", execTypeNonSwing);
        }

	public void finalCleanup ()
	{
	}

	public String getAuthorAddress ()
	{
		return _authorEmailAddress;
	}

	public String getDescription ()
	{
		return _description;
	}

	public void getFromCore () throws Exception
	{
	}

	public String getName ()
	{
		return _name;
	}

	public String getVersion ()
	{
		return _version;
	}

	public void initCompleted ()
	{
            try {
                // If the edit module is missing or is not a CMapEditMod, _cem stays null and the
                // readiness check before printing is skipped. The lookup exceptions are swallowed
                // for the same reason.
                core.base.Module mod = _core.getModule("nlk.cmap.CMapEditMod");
                if (mod instanceof CMapEditMod) {
                    System.out.println ("=============>>>>>>>>>>>  Printing Mod has a handle to the CmapEditMod!!!!");
                    _cem = (CMapEditMod) mod;
                }
            } catch (InvalidModuleNameXcp xcp) {
            } catch (MissingResourceException e) {
            }
		      
            CMapSettings cmapSettings = (CMapSettings)_core.getAppSettings();
            if (cmapSettings != null) {
                String sTmp = null;
                // A stored DPI is pushed into the preview dialog's static setting; with no stored
                // value the dialog keeps its own default.
                Integer IDPI = (Integer)cmapSettings.get(PRINTER_DPI_VALUE);
                if (IDPI != null)
                    CMapPrintPreviewDLG.setPrinterDPI(IDPI);
                // The stored page format is either a Vector of seven Doubles or the
                // colon-separated string that okToTerminate writes. With no stored value, a
                // default PageFormat is used.
                Object pageFormatInfo = cmapSettings.get(PRINTER_PAGE_FORMAT);
                if (pageFormatInfo == null)
                    _pageFormat = new PageFormat();
                else {
                    if (pageFormatInfo instanceof Vector)
                        _pageFormat = getPageFormatFromVector((Vector)pageFormatInfo);
                    else if (pageFormatInfo instanceof String)
                        _pageFormat = getPageFormatFromString((String)pageFormatInfo);
                }
		// The border setting is applied only when the format did not come from the string form,
		// because that string already carries an imageable area.
		if (pageFormatInfo == null || !(pageFormatInfo instanceof String)) {
                    sTmp = (String)cmapSettings.get("editor.print.pageformat.border");
                    if (sTmp != null) {
                        // 36 is the fallback border in points; a value that fails to parse also
                        // falls back to it.
                        double dSize = 36;
                        try {
                             dSize = Double.parseDouble(sTmp.trim());
                        } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        dSize = 36;
                        }
                        // A negative border is flipped, so -18 becomes an 18 point border.
                        if (dSize < 0)
                            dSize = dSize * -1.0;
                        Paper p = _pageFormat.getPaper();
                        double x = dSize;  // Where in page area to start image (left,top)
                        double y = dSize;
                        // On a 612 by 792 point sheet with a 36 point border, the image area
                        // starts at 36,36 and measures 540 by 720.
                        double width = (p.getWidth() - (2 * dSize)); // How wide and high for the image
                        double height = (p.getHeight() - (2 * dSize)); // Assumes portrait orientation.
                        p.setImageableArea(x,y,width,height);
                        // The Paper is modified and set back because the new imageable area only
                        // takes effect once it is on the PageFormat.
                        _pageFormat.setPaper(p);
                    }
		}
            }
	}

	public void initialize (Core c) throws Exception
	{
		_core = c;
	}

	/**
	 * Always returns true: a failure while saving is printed and swallowed, so it never blocks
	 * termination.
	 */
	public boolean okToTerminate ()
	{
            CMapSettings cmapSettings = (CMapSettings)_core.getAppSettings();
            if (cmapSettings != null) {
                try {
                    Integer IDPI = CMapPrintPreviewDLG.getPrinterDPI();
                    cmapSettings.put(PRINTER_DPI_VALUE, IDPI);
                    // The format is saved as a string, so on the next start initCompleted takes
                    // the string branch and does not reapply the border setting.
                    cmapSettings.put(PRINTER_PAGE_FORMAT, getPageFormatAsString(_pageFormat));
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }
            return true;
	}

	public void preliminaryCleanup () throws Exception
	{
	}

	public void registerDSTypes () throws Exception
	{
	}

        public void registerPopupTypes () throws Exception
        {
        }

    /**
     * Cancel handler for the batch progress dialogs. Setting _cpd to null is the signal the batch
     * worker checks after each load, and the static _tempScmc lets it clean up a component that is
     * mid-print.
     */
    public class MyCancelActionListener implements ActionListener
        {

            public MyCancelActionListener (Thread t)
            {
                super ();
                _t = t;
            }

            public void actionPerformed (ActionEvent ae)
            {
                // The thread is interrupted only while it is still alive; the dialog and component
                // cleanup run either way.
                if (_t != null && _t.isAlive())
                    _t.interrupt();
                if (_cpd != null)
                {
                    _cpd.dispose();
                    _cpd = null;
                }
                if (SimpleCMapComp._tempScmc != null)
                {
                    SimpleCMapComp._tempScmc.cleanUpComputedData();
                    SimpleCMapComp._tempScmc = null;
                }
            }

            protected Thread _t = null;
        }

        public void handleMenuItemChosenEvents (MenuItemEvt e) {
            CMapComponent cmc = null;
            // A concept map window container takes the single-map path. Any other container falls
            // through to batch printing, but only when the folder browser selection holds at least
            // one map.
            if (e.menuContainer instanceof CMapComponentWndInterface) {    // Click from CMapWnd
                CMapComponentWndInterface ccwi = (CMapComponentWndInterface) e.menuContainer;
                CoreWnd cwnd = (CoreWnd) e.menuContainer;
                //Use this to get the CMapComponent that has input focus
                cmc = ccwi.getCMapComponentInFocus();

                // The edit module can veto printing of the focused map, for example when it is not
                // ready; the menu choice then does nothing.
                if (_cem != null) 
                    if (!_cem.readyForPrinting(cmc))
                        return;
                CMapEvt cme = null;

                if (e.menuSpec.equalsIgnoreCase("File/PrintPreview")) {

                    CMapPrintPreviewDLG previewDLG = new CMapPrintPreviewDLG(cwnd, ((CMapWnd)cwnd).getCMapComponentInFocus().getGraphicalConceptMapRef(), _i18N.getString("Print_Preview_Dialog_Title"), _pageFormat);
                    // The dialog is seeded with the layout from the last accepted preview, so the
                    // choices persist across previews.
                    previewDLG.setPageLayout(iPgsWide, iPgsHigh);

                    previewDLG.setVisible(true);

                    // A zero return leaves the shared format and layout untouched. Any other value
                    // adopts the dialog's choices, and a return of 2 also prints the map with
                    // them.
                    if(previewDLG.iRetVal!=0){
                            _pageFormat = previewDLG.getPageFormat();
                            iPgsWide = previewDLG.getPagesWide();
                            iPgsHigh = previewDLG.getPagesHigh();  
                            //set if not canceled
                            if (previewDLG.iRetVal == 2)
                                printMap(cmc.getGraphicalConceptMapRef());
                    }

                }else if (e.menuSpec.equalsIgnoreCase("File/Print")) {

                    // Print goes straight to printMap, which shows the platform print dialog and
                    // uses the current shared page format and layout.
                    printMap (cmc.getGraphicalConceptMapRef());
                }
            } 
            else if (_cmapSelectedInViews.size() > 0) {     // We have selections in the FolderBrowser Wnd.
//  Start of batch mode.
                
                System.out.println("==============>>>>>>>>>>>>>> Need to print the selected maps!!!");
                Thread printThread;
                Runnable printSelected = new Runnable ()
                {
                    public void run ()
                    {

                        // The error state is reset at the start of each batch so failures from an
                        // earlier batch are not reported again.
                        bError = false;
                        errorMsg = "";
                        // Only the first selected map is previewed, and its accepted page format
                        // and layout apply to every later map in the batch.
                        ResourceInfo ri = _cmapSelectedInViews.firstElement();
                        _cpd = new CoreProgressDialog (_i18N.getString ("Batch_Print_Progress_Dialog_Title"),
                                _i18N.getString ("Batch_Print_Loading_Map_Message", new String[] { ri.getResourceName() }),
                                null, CoreProgressDialog.TYPE_INDETERMINATE, _fbWnd, false);
                        // Cancel interrupts this worker thread and disposes _cpd. The code below
                        // checks _cpd for null after loading, so a cancel during loading ends
                        // the batch.
                        _cpd.addCancelActionListener (new MyCancelActionListener (Thread.currentThread()));
                        _cpd.showDialog (1, true);
                        
                        GraphicalConceptMap gcm = readCMap (ri, _cpd);
                        // A null _cpd here means Cancel was pressed during loading, so the whole
                        // batch ends without any message.
                        if (_cpd == null)
                            return;
                        _cpd.dispose();
                        _cpd = null;
                        
                        // If the first map cannot be read, the accumulated error text is shown and
                        // none of the remaining maps are printed.
                        if (bError || gcm == null)
                        {
                            CoreOptionPane.showMessage (_fbWnd,
                                                       _i18N.getString ("Batch_Print_Error_Dialog_Title"),
                                                       errorMsg, JOptionPane.INFORMATION_MESSAGE);
                        }
                        else
                        {
                                CMapPrintPreviewDLG previewDLG = new CMapPrintPreviewDLG(_fbWnd, gcm,  _i18N.getString ("Print_Preview_Dialog_Title"), _pageFormat, false);
                                previewDLG.setPageLayout(iPgsWide, iPgsHigh);

                                previewDLG.setVisible(true);
                                if(previewDLG.iRetVal!=0) {
                                   _pageFormat = previewDLG.getPageFormat();
                                   iPgsWide = previewDLG.getPagesWide();
                                   iPgsHigh = previewDLG.getPagesHigh();  
                                   //set if not canceled
                                   boolean bSuccess = false;
                                   if (previewDLG.iRetVal == 2)
                                   {
                                      // printMap assigns _pj and shows the print dialog. Only when
                                      // the user confirms does the loop below run, and
                                      // printAnother then reuses that job without asking again.
                                      bSuccess = printMap (gcm);
                                      if (bSuccess)
                                      {
                                          _cpd = new CoreProgressDialog (_i18N.getString ("Batch_Print_Progress_Dialog_Title"),
                                                                         _i18N.getString ("Batch_Print_Printing_Map_Messsage", new String[] { ri.getResourceName() }),
                                                                         null, CoreProgressDialog.TYPE_INDETERMINATE, _fbWnd, false);
                                          _cpd.addCancelActionListener (new MyCancelActionListener (Thread.currentThread()));
                                          _cpd.showDialog (1, true);
                                          // Loop through the remaining ones and print them.
                                          for (int i = 1; i < _cmapSelectedInViews.size(); i++)     // The first one was printed above
                                          {
                                                ri = _cmapSelectedInViews.elementAt(i);
                                                // Checking _cpd before and after each load lets
                                                // Cancel stop the batch between maps and right after
                                                // a load.
                                                if (_cpd == null)
                                                    return;
                                                _cpd.updateUpperMessage (_i18N.getString ("Batch_Print_Loading_Map_Message", new String[] { ri.getResourceName() }));
                                                gcm = readCMap (ri, _cpd);
                                                if (_cpd == null)
                                                    return;
                                                // An unreadable map is skipped. readCMap has already
                                                // set bError and appended its name to errorMsg, so
                                                // it is reported at the end.
                                                if (gcm == null)
                                                    continue;
                                                _cpd.updateUpperMessage (_i18N.getString ("Batch_Print_Printing_Map_Messsage", new String[] { ri.getResourceName() }));
                                                printAnother (gcm);
                                           }
                                          if (_cpd == null)
                                              return;
                                          _cpd.dispose();
                                          _cpd = null;
                                        }
                                   }

                                   // Any read failure shows the error text instead of the success
                                   // message. The success message is therefore reached only when
                                   // every selected map was read, so the selection size it reports
                                   // matches the maps that were sent.
                                   if (bError)
                                       CoreOptionPane.showMessage (_fbWnd,
                                                                   _i18N.getString ("Batch_Print_Error_Dialog_Title"),
                                                                   errorMsg, JOptionPane.INFORMATION_MESSAGE);
                                   else if (bSuccess)
                                       CoreOptionPane.showMessage (_fbWnd,
                                                                  _i18N.getString ("Batch_Print_Progress_Dialog_Title"),
                                                                  _i18N.getString ("Batch_Print_Dialog_Success_Message", new String[] { _cmapSelectedInViews.size() + "" }),
                                                                  JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    }
                };
                printThread = new Thread (printSelected);
                // As a daemon thread, the batch does not keep the JVM alive on exit. The menu
                // handler returns at once while the loading and printing go on here.
                printThread.setDaemon (true);
                printThread.start();            // Work is all done by different thread.
            }
        }
        
        /**
         * Loads one map by posting a resource-reader request and waiting synchronously for exactly
         * one reply. Every failure path sets bError, appends a line naming the resource to
         * errorMsg and returns null, so callers only need to test for null.
         */
        public GraphicalConceptMap readCMap (ResourceInfo ri, CoreProgressDialog dlg) {

            EventSynchronizer eventSync = null;
            GetResourceReaderRepEvt getResRep;
            try {
                eventSync = new EventSynchronizer (_thisMod._core, _thisMod);
                GetResourceReaderEvt grre = new GetResourceReaderEvt (_thisMod, ri.getCachedServerId(),
                                  ri.getCachedProjectId(), ri.getResourceId(), "",
                                  "guest", "guest", dlg);
                eventSync.addEventToPost(grre);
                eventSync.addExpectedReplyEvent (new GetResourceReaderRepEvt());
                eventSync.setNrExpectedReplies(1);
                // No timeout limit is applied to the reply wait.
                eventSync.setTimeout (-1);
                eventSync.go (0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            }
            catch (InvalidParameterXcp e1) {
                bError = true;
                errorMsg = errorMsg + _i18N.getString ("Batch_Print_Read_Error_Dialog_Message", new String[] { ri.getResourceName() });
                errorMsg += "\n";
                e1.printStackTrace();
                return null;
            }
            try {
                getResRep = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
            }
            catch (NoReplyEvtXcp e1) {
                bError = true;
                errorMsg = errorMsg + _i18N.getString ("Batch_Print_Read_Error_Dialog_Message", new String[] { ri.getResourceName() });
                errorMsg += "\n";
                e1.printStackTrace();
                return null;
            }
            
            // A missing reply and a reply that carries an exception are treated alike, as a read
            // failure for this resource.
            if (getResRep == null || getResRep._exception != null) {
                bError = true;
                errorMsg = errorMsg + _i18N.getString ("Batch_Print_Read_Error_Dialog_Message", new String[] { ri.getResourceName() });
                errorMsg += "\n";
                return null;
            }

            ConceptMap cm = null;
            try {
                // A reader exception, or a resource that is not a ConceptMap, leaves cm null, and
                // the check below turns that into a reported failure.
                Resource res = getResRep._resourceReader.readResource();
                if (res instanceof ConceptMap)
                    cm = (ConceptMap)res;
            } catch (ResioXcp e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (cm == null) {
                bError = true;
                errorMsg = errorMsg + _i18N.getString ("Batch_Print_Read_Error_Dialog_Message", new String[] { ri.getResourceName() });
                errorMsg += "\n";
                return null;
            } 
            // The map is linked back to its resource info and its link URLs are set before the
            // selected graphical representation is returned for printing.
            cm.setResourceInfoRef(ri);
            SimpleCMapComp.setResourceLinkURLs(cm);
            return (GraphicalConceptMap)cm.getSelectedGraphicalRepRef();
        }
        
        /**
         * Set only by printMap, so printAnother depends on printMap having run earlier in the same
         * batch.
         */
        protected PrinterJob _pj = null;
        /**
         * Prints a map with the same steps as printMap but without a dialog, on the job chosen for
         * the first map. Print errors are only logged, and the loop carries on.
         */
        public void printAnother (GraphicalConceptMap gcm) {

            // JComponent must be using to be able to 
            // use automated scaling of CMaps to optimize size to page properly.
            SimpleCMapComp scmc = new SimpleCMapComp(gcm);
            // Held statically so the cancel listener can clean up this component while printing is
            // in progress.
            SimpleCMapComp._tempScmc = scmc;    // Need to keep a reference to this in order to cleanup the computedData().
            scmc.drawHeadersAndFooters(true);
            scmc.setSize(scmc.getPreferredSize());
            JComponentVista vista = new JComponentVista(scmc, _pageFormat);
            // The map is scaled using the shared pages-wide and pages-high values from the last
            // accepted preview.
            vista.scaleToFit(iPgsWide, iPgsHigh);
            _pj.setPageable(vista);
            
            try{
                    //Print without the dialog box.
                    _pj.print();
            }catch(Exception xcp){
                    xcp.printStackTrace();
            }
            // Cleanup runs whether or not printing threw, and clearing _tempScmc afterwards stops
            // the cancel listener from cleaning up a finished component.
            scmc.cleanUpComputedData();
            SimpleCMapComp._tempScmc = null;
        }
        
        /**
         * Returns whether the user confirmed a print dialog. If the attribute dialog throws before
         * confirmation, a plain dialog is tried instead. If it was confirmed but printing then
         * throws, didPrint stays true and no retry is made.
         */
        public boolean printMap(GraphicalConceptMap gcm) {
            // This method of printing makes use of a pageable instance to 
            // accomplish the proper scaling of the images on the page.
            _pj = PrinterJob.getPrinterJob();

            // JComponent must be using to be able to 
            // use automated scaling of CMaps to optimize size to page properly.
            SimpleCMapComp scmc = new SimpleCMapComp(gcm);
            SimpleCMapComp._tempScmc = scmc;    // Need to keep a reference to this in order to cleanup the computedData().
            scmc.drawHeadersAndFooters(true);
            scmc.setSize(scmc.getPreferredSize());
            JComponentVista vista = new JComponentVista(scmc, _pageFormat);
            vista.scaleToFit(iPgsWide, iPgsHigh);
            _pj.setPageable(vista);

            boolean didPrint = false;

            // The attribute set collects the choices made in the dialog and passes them on to
            // print.
            PrintRequestAttributeSet attrSet = new HashPrintRequestAttributeSet();
            try{

                    //Present Print Dialog box and now use attributes if possible.
                    didPrint = _pj.printDialog(attrSet);	
                    if (didPrint)
                        _pj.print(attrSet);
            }
            catch(Exception xcp){
                //Retry without the print attributes.
                System.out.println ("CMapPrintingMod::printMap exception with attributes: "+xcp.getMessage ());
                xcp.printStackTrace();
                
                try {
                    // The retry runs only when no dialog was confirmed, so a job that failed after
                    // confirmation is not offered a second time.
                    if (!didPrint && _pj.printDialog()){
                            _pj.print();
                            didPrint = true;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // Reached only when the plain dialog or print also fails; didPrint is then
                    // false unless it was already true.
                    CoreOptionPane.showMessage(_i18N.getString("error"),"Could not access Linux printing system (CUPS). Please verify CUPS is installed or use File -> Export to save as PDF.",JOptionPane.ERROR_MESSAGE);
                }
            }
            
            // The component's computed data is released on every path, including both failure
            // paths.
            scmc.cleanUpComputedData();
            SimpleCMapComp._tempScmc = null;

            return (didPrint);
        }

        public void handleViewNodeSelected (ViewNodeSelectedEvt evt) {
                                            
            // The folder browser window is remembered here so the batch progress, preview and
            // message dialogs can use it as their parent.
            _fbWnd = evt._folderBrowserWnd;
            // The list is cleared first, so a new selection that holds no maps disables the print
            // item.
            _cmapSelectedInViews.removeAllElements();

            Component component = ((FolderBrowserWnd)evt._folderBrowserWnd).getComponentShowing();
            Vector selNodes = new Vector();

            if(component instanceof FBTree){

                    //Trees can have multiple nodes selected at a time        
                    TreePath[] tp = ((JTree)component).getSelectionPaths(); 

                     //Will also happen if a node is not selected
                     //to begin with.
                     if(tp==null){
                            try{
                                evt._folderBrowserWnd.setMenuItemEnableVote (this, "File/FB_Print", !_cmapSelectedInViews.isEmpty());
                            }catch(Exception e){
                            }
                            return;
                     }

                    for(int i=0;i<tp.length;i++){

                            //We have to get the last component in the path
                            //to get the node in question
                            selNodes.add  (tp[i].getLastPathComponent());
                    }
            }
            else if(component instanceof FBThumbTable){

                     FBThumbTable _tTable = (FBThumbTable)component;
                    selNodes.addAll( _tTable.getSelectedViewNodes());
            }

            Iterator it = selNodes.iterator();
            while(it.hasNext()){

                    ViewNode vn = (ViewNode)it.next();
                    // Only resource nodes whose MIME type matches x-cmap/x-storable, compared
                    // case-insensitively, are added; folders and other resource types are ignored.
                    if(vn instanceof ResourceNode){

                            ResourceInfo ri = ((ResourceNode)vn).getResourceInfo();
                            if (ri.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmap/x-storable"))
                                _cmapSelectedInViews.add (ri);
                    }
            }
            
            try{
                    // Failures of the enable vote are swallowed, so the selection list is still
                    // kept.
                    evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/FB_Print",!_cmapSelectedInViews.isEmpty());
            }catch(Exception e){

            }
        }
        
        public void handleViewNodeDeselected (ViewNodeDeselectedEvt evt) {
            
            // Any deselection empties the whole list and turns the menu item off, whatever was
            // still selected.
            _cmapSelectedInViews.removeAllElements ();

            try{
                    evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/FB_Print", false);
            }catch(Exception e){
            }
        }
        
        // Enable the popup print item only when Cmaps are selected
        public void hndlFBPopupOpenEvts(PopupOpeningEvt poe) {

            try {

                    // The vote reflects the selection stored by the most recent view-node event.
                    poe._corePopup.setMenuItemEnableVote(_thisMod,"FB_Print",!_cmapSelectedInViews.isEmpty());		

            }catch(Exception e) {    
                    e.printStackTrace();
            }
        }

        /**
         * Expects eight colon-separated fields, tag:orientation:width:height:x:y:w:h, as written
         * by getPageFormatAsString; the tag itself is not checked. Any other field count gives a
         * default PageFormat, and a field that is not a number throws NumberFormatException.
         */
        public PageFormat getPageFormatFromString (String sInfo) {

            PageFormat pf = new PageFormat ();
            System.out.println ("*************  Getting PageFormat from String: " + sInfo);
            Paper p;
            
            if (sInfo != null) {
                String[] args = sInfo.split(":");
                if (args.length == 8) {
                    // For example, "pfs:1:612.0:792.0:36.0:36.0:540.0:720.0" gives orientation 1,
                    // which is PageFormat.PORTRAIT, on a 612 by 792 sheet with a 540 by 720 image
                    // area at 36,36.
                    pf.setOrientation(Integer.parseInt(args[1]));
                    p = new Paper();
                    p.setSize (Double.parseDouble(args[2]), Double.parseDouble(args[3]));
                    p.setImageableArea (Double.parseDouble(args[4]), Double.parseDouble(args[5]), Double.parseDouble(args[6]), Double.parseDouble(args[7]));
                    pf.setPaper(p);
                }
            }
            return (pf);
        }
        
        public String getPageFormatAsString (PageFormat pf) {
            
            String sInfo;
            // A null format is written as the default PageFormat, so the stored string always has
            // all eight fields.
            if (pf == null)
                pf = new PageFormat ();
            
            sInfo = "pfs:" + pf.getOrientation() + ":" + pf.getPaper().getWidth() + ":" + pf.getPaper().getHeight();
            sInfo += ":" + pf.getPaper().getImageableX() + ":" + pf.getPaper().getImageableY() + ":" + pf.getPaper().getImageableWidth() + ":" + pf.getPaper().getImageableHeight();
            System.out.println ("*****************  Returning PageFormatAsString: " + sInfo);
            return (sInfo);
        }
        /**
         * Reads index 0 as the orientation, stored as a Double, indexes 1 and 2 as the paper size,
         * and 3 to 6 as the imageable area. A shorter Vector or non-Double elements throw.
         */
        public PageFormat getPageFormatFromVector (Vector vInfo) {
            
            System.out.println ("****************  Getting PageFormat From Vector: " + vInfo.toString());
            Paper p = new Paper();
            p.setSize((Double)vInfo.elementAt(1), (Double)vInfo.elementAt(2));
            p.setImageableArea ((Double)vInfo.elementAt(3), (Double)vInfo.elementAt(4), (Double)vInfo.elementAt(5), (Double)vInfo.elementAt(6));
            PageFormat pf = new PageFormat();
            pf.setPaper (p);
            // The orientation is applied after the paper, and the fractional part of the stored
            // Double is dropped.
            pf.setOrientation ((int)((Double)vInfo.elementAt(0)).doubleValue());
            return (pf);
        }
        
        /**
         * Builds the seven-element layout that getPageFormatFromVector reads, with the orientation
         * widened to a Double at index 0.
         */
        public Vector getVectorFromPageFormat (PageFormat pf) {
            
            Vector<Double> vInfo;
            if (pf == null)
                pf = new PageFormat ();

            vInfo = new Vector(7);
            vInfo.add (Double.valueOf(pf.getOrientation()));
            vInfo.add ((Double)pf.getPaper().getWidth());
            vInfo.add ((Double)pf.getPaper().getHeight());
            vInfo.add ((Double)pf.getPaper().getImageableX());
            vInfo.add ((Double)pf.getPaper().getImageableY());
            vInfo.add ((Double)pf.getPaper().getImageableWidth());
            vInfo.add ((Double)pf.getPaper().getImageableHeight());
            return (vInfo);
        }

	private CMapPrintingMod _thisMod = this;
	private I18N _i18N;
	private String _name;
	private String _description;
	private String _version;
	private String _authorEmailAddress;
	protected Core _core;
        public static final String PRINTER_DPI_VALUE = "printer.dpi.value";
        public static final String PRINTER_PAGE_FORMAT = "printer.page.format";
        /**
         * Static, so every instance shares it. It stays null until initCompleted assigns it, and
         * is replaced whenever a preview is accepted.
         */
        protected static PageFormat _pageFormat = null;
        /**
         * Both values default to a 1 by 1 page layout and are updated after each accepted preview.
         */
        protected static int iPgsWide = 1;
        protected static int iPgsHigh = 1;
        
        /**
         * Shared by the batch worker and readCMap: the worker resets both, and readCMap appends
         * one line per failed map.
         */
        protected boolean bError = false;
        protected String errorMsg = "";
        /**
         * Shared by the batch worker and the cancel listener; null means either no progress dialog
         * is open or Cancel was pressed.
         */
        protected CoreProgressDialog _cpd = null;
        /**
         * Holds only concept map resources from the last folder browser selection, in selection
         * order; the batch previews the first element.
         */
        protected Vector<ResourceInfo> _cmapSelectedInViews = new Vector<ResourceInfo> ();
        protected CoreWnd _fbWnd = null;
        protected CMapEditMod _cem = null;
}

/*
 * Lets exporter plug-ins add items under an Export menu in the CMap window, the folder browser
 * window and the folder browser popup, and opens an export dialog when one is chosen. A
 * registration event stores each exporter in a table keyed by its menu name and adds the matching
 * menu items. Folder browser selection events rebuild the list of selected resources whose MIME
 * type marks them as stored CMaps, and vote the folder browser items enabled only while that list
 * is non-empty; the popup-opening handler repeats that vote for the popup items. Menu handlers
 * build a dialog from either the focused map or a copy of the selected resource list and show it
 * on the Swing event thread.
 */
package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.event.PopupOpeningEvt;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapRegisterExporterEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

public class CMapExportMod implements core.base.Module
{
	public CMapExportMod()
	{
		_name               = "Cmap Export Module";
		_description        = "This module registers and manages Cmap exporters.";
		_version            = "1.0";
		_authorEmailAddress = "author@mail.example";

		// Bundle holding the menu texts, orders and mnemonics read by addMenus; a non-numeric
		// order string makes Integer.parseInt throw and addMenus fail.
		_i18N = new I18N("nlk.cmap.encodings.CMapExportMod");
	}

	public void addDSInstances()
	throws Exception {}

	public void addEvtHandlers()
	throws Exception
	{
		// Exporter registration runs asynchronously off the Swing thread, while the selection
		// handlers run synchronously so the enable votes are set before the selection event
		// returns.
		_core.registerForModuleEvt( this, new CMapRegisterExporterEvt(), this, "handleCMapRegisterExporter", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD );
		_core.registerForModuleEvt( this, new ViewNodeSelectedEvt(),     this, "handleViewNodeSelected",     Core.EXEC_SYNC );
		_core.registerForModuleEvt( this, new ViewNodeDeselectedEvt(),   this, "handleViewNodeDeselected",   Core.EXEC_SYNC );

		_core.registerForPopupEvt(this, "FolderBrowserWndPopup", new PopupOpeningEvt(), this, "hndlFBPopupOpenEvts", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	}

	public void addMenus()
	throws Exception
	{
		MenuParams mp;
		MenuItemParams mip;

		mp = new MenuParams(_i18N.getString("File_Export_Menu_Text"),
												Integer.parseInt(_i18N.getString("File_Export_Menu_Order")),
												SysUtils.getKeyCode(_i18N.getString("File_Export_Menu_Mnemonic")) );
		// Creates the Export submenu that every registered exporter's "File/Export/<menu>" item is
		// later added to.
		_core.addWndMenu( this, "CMapWnd", "File/Export", mp);

		mip = new MenuSeparatorParams(Integer.parseInt(_i18N.getString("File_3_Separator_Order")));
		_core.addWndMenuItem(this, "CMapWnd", "File/--3--", mip);

    mp = new MenuParams(_i18N.getString("File_Export_Menu_Text"),
												7999,
												SysUtils.getKeyCode(_i18N.getString("File_Export_Menu_Mnemonic")) );
    _core.addWndMenu( this, "FolderBrowserWnd", "File/Export", mp);

    //folder browser hierarchy popup menu support
    mp = new MenuParams(_i18N.getString("File_Export_Menu_Text"),
												7499,
												SysUtils.getKeyCode(_i18N.getString("File_Export_Menu_Mnemonic")) );
		_core.addPopupMenu( this, "FolderBrowserWndPopup", "Export", mp);
	}

	public void finalCleanup() {}

	public String getAuthorAddress() { return _authorEmailAddress; }

	public String getDescription() { return _description; }

	public void getFromCore()
	throws Exception {}

	@Override
	public String getName() { return _name; }

	public String getVersion() { return _version; }

	public void initCompleted() {}

	/**
	 * addEvtHandlers, addMenus and the registration handler all dereference _core, so they need
	 * this to have run first.
	 */
	public void initialize(Core c)
	throws Exception
	{
		_core = c;
	}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup()
	throws Exception {}

	public void registerDSTypes()
	throws Exception {}

	public void registerPopupTypes()
	throws Exception {}

	public void handleCMapRegisterExporter(CMapRegisterExporterEvt evt)
  {
    MenuItemChosenEvt mice = new MenuItemChosenEvt();

    // Events without an exporter are ignored, so no menu items appear for them.
    if (evt._ce!=null)
    {
      try
      {
        String menuSpec = "File/Export/" + evt._menu;
      	//adding this version for the folder browser popup menus
        String popupMenuSpec = "Export/" + evt._menu;
        // A second registration under the same menu name replaces the earlier exporter in the
        // table.
        _exporters.put(evt._menu, evt._ce);
        //for the CMapWnd
        _core.addWndMenuItem(this, "CMapWnd", menuSpec, evt._mip);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", menuSpec, mice, this, "handleExportMenuItemEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        //for the FolderBrowserWnd
        _core.addWndMenuItem(this, "FolderBrowserWnd", menuSpec, evt._mip);
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", menuSpec, mice, this, "handleFBExportMenuItemEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        // Folder browser items start with a disabled vote, so they stay off until a CMap resource
        // is selected.
        _core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", menuSpec, false);
        //for FolderBrowserWnd popup menu
        _core.addPopupMenuItem(this, "FolderBrowserWndPopup", popupMenuSpec, evt._mip);
        _core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", popupMenuSpec, mice, this, "handleFBExportMenuItemEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        _core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup", popupMenuSpec, false);
      }
      catch(Exception xcp) {xcp.printStackTrace();}
    }
  }

  public void handleViewNodeSelected(ViewNodeSelectedEvt evt)
  {
    _fbWnd = evt._folderBrowserWnd;
    _cmapSelectedInViews.removeAllElements();
    // Only a tree or a thumb table yields nodes; any other showing component leaves selNodes
    // empty, so every vote below is false.
    Component component = ((FolderBrowserWnd)evt._folderBrowserWnd).getComponentShowing();
    Vector selNodes = new Vector();
    if (component instanceof FBTree)
    {
      TreePath[] tp = ((JTree)component).getSelectionPaths();
      // No selection: the list was cleared above, so every vote here is false before returning.
      if (tp == null)
      {
        Enumeration<String> keys = _exporters.keys();
        while (keys.hasMoreElements())
        {
          String menuSpec = "File/Export/" + keys.nextElement();
          try { evt._folderBrowserWnd.setMenuItemEnableVote(this, menuSpec,  !_cmapSelectedInViews.isEmpty()); }
          catch (Exception e) {}
        }
        return;
      }
      for (int i=0; i<tp.length; i++)
      {
        // The last component of each selection path is the selected node itself.
        selNodes.add(tp[i].getLastPathComponent());
      }
    }
    else if (component instanceof  FBThumbTable)
    {
      FBThumbTable table = (FBThumbTable)component;
      selNodes.addAll(table.getSelectedViewNodes());
    }
    Iterator it = selNodes.iterator();
    while (it.hasNext())
    {
      ViewNode vn = (ViewNode)it.next();
      if (vn instanceof ResourceNode)
      {
        ResourceInfo ri = ((ResourceNode)vn).getResourceInfo();
        // Only resources of this MIME type, compared case-insensitively, count as exportable
        // CMaps.
        if (ri.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmap/x-storable"))
        {
          _cmapSelectedInViews.add(ri);
        }
      }
    }
    // One vote per registered menu name, enabled only when at least one CMap resource was found.
    Enumeration<String> keys = _exporters.keys();
    while (keys.hasMoreElements())
    {
      String menuSpec = "File/Export/" + keys.nextElement();
      try { evt._folderBrowserWnd.setMenuItemEnableVote(this, menuSpec,  !_cmapSelectedInViews.isEmpty()); }
      catch (Exception e) {}
    }
  }

  public void handleViewNodeDeselected(ViewNodeDeselectedEvt evt)
  {
    Enumeration<String> keys = _exporters.keys();
    while (keys.hasMoreElements())
    {
      String menuSpec = "File/Export/" + keys.nextElement();
      try { evt._folderBrowserWnd.setMenuItemEnableVote(this, menuSpec,  false); }
      catch (Exception e) {}
    }
    _cmapSelectedInViews.removeAllElements();
  }

  /**
   * Popup votes reuse the list built by the last selection event rather than reading the current
   * selection.
   */
  public void hndlFBPopupOpenEvts(PopupOpeningEvt poe)
  {
    Enumeration<String> keys = _exporters.keys();
    while (keys.hasMoreElements())
    {
      String popupMenuSpec = "Export/" + keys.nextElement();
      try { poe._corePopup.setMenuItemEnableVote(_thisMod, popupMenuSpec,  !_cmapSelectedInViews.isEmpty());}
      catch (Exception e) {e.printStackTrace();}
    }
  }

  public void handleFBExportMenuItemEvt(MenuItemEvt evt)
  {
  	System.out.println("CMEM::Handling Export from Folder Browser Menu Item - " + evt.menuSpec);
  	// The default extension is the last path segment, lowercased, e.g. "File/Export/PDF" or
  	// "Export/PDF" gives "pdf".
  	String fDefaultExt = evt.menuSpec.substring(evt.menuSpec.lastIndexOf('/') + 1).toLowerCase();
  	System.out.println("CMEM::Creating the CMapExportDlg");
  	// The dialog gets a copy of the list, so a selection change while it is open does not alter
  	// what it exports.
  	final CMapExportDlg exportDlg = new CMapExportDlg(this, (Vector)_cmapSelectedInViews.clone(), _fbWnd);

    System.out.println("CMEM::Calling showDialog on Swing Thread");
  	try {
  		// The handler runs off the Swing thread, so the dialog is shown on the event thread and
  		// this call blocks until showDialog returns.
  		SwingUtilities.invokeAndWait(new Runnable()
  				{
  					public void run()
  					{
  						System.out.println("CMEM::Calling HandlePossibleJFileChooserBug.");
  						SysUtils.HandlePossibleJFileChooserBug();
  						System.out.println("CMEM::Calling showDialog with default extension: " + fDefaultExt);
  						exportDlg.showDialog(fDefaultExt);
  					}
  				} );
  	}
  	catch (Exception xcp)
  	{
  		System.out.println("CMEM::Error Invoking showDialog on the Swing Thread!!");
  		xcp.printStackTrace();
  	}
  }

	public void handleExportMenuItemEvt(MenuItemEvt evt)
	{
		System.out.println("CMEM::Handling Export Menu Item - " + evt.menuSpec);;

		// The cast requires the window that owns the menu to implement CMapComponentWndInterface;
		// these items are registered only on the CMap window.
		CMapComponent cmc = ((CMapComponentWndInterface)evt.menuContainer).getCMapComponentInFocus();
    System.out.println("CMEM::Retrieved the currentCMap in Focus");

    // Posts events targeting the focused map that end any node text edit and clear its selection
    // before the dialog is opened.
    CMapStopTextEditNodeEvt cstee = new CMapStopTextEditNodeEvt(this);
    cstee._cmapComp = cmc;
    try {System.out.println("CMEM::Posting the CMapStopTextEditNodeEvt."); _core.postModuleEvt(cstee); }
    catch (Exception xcp) { xcp.printStackTrace(); }

    CMapDeselectAllEntitiesEvt cdae = new CMapDeselectAllEntitiesEvt(this);
    cdae._cmapComp = cmc;
    try {System.out.println("CMEM::Posting the CMapDeselectAllEntitiesEvt."); _core.postModuleEvt(cdae); }
    catch (Exception xcp) { xcp.printStackTrace(); }

    String fDefaultExt = evt.menuSpec.substring(evt.menuSpec.lastIndexOf('/') + 1).toLowerCase();

    System.out.println("CMEM::Creating the CMapExportDlg");
    final CMapExportDlg exportDlg = new CMapExportDlg(this, cmc);

    System.out.println("CMEM::Calling showDialog on Swing Thread");
    try {
    		SwingUtilities.invokeAndWait(new Runnable()
    				{
    					public void run()
    					{
    						System.out.println("CMEM::Calling HandlePossibleJFileChooserBug.");
    						SysUtils.HandlePossibleJFileChooserBug();
    						System.out.println("CMEM::Calling showDialog with default extension: " + fDefaultExt);
    						exportDlg.showDialog(fDefaultExt);
    					}
    				} );
    }
    catch (Exception xcp)
    {
    	System.out.println("CMEM::Error Invoking showDialog on the Swing Thread!!");
    	xcp.printStackTrace();
    }
	}

	/**
	 * Returns each distinct exporter once, although one exporter may sit under several menu names,
	 * e.g. registered as both "PDF" and "PNG".
	 */
	protected Enumeration getCMapExporters()
	{
		Vector<CMapExporter> exporters = new Vector<CMapExporter>(_exporters.size());
		Enumeration<CMapExporter> enexp = _exporters.elements();
		while (enexp.hasMoreElements())
		{
			CMapExporter cexp = enexp.nextElement();
			if (!exporters.contains(cexp))
			{
			  exporters.add(cexp);
			}
		}
		return exporters.elements();
	}

	/**
	 * Reference to this module used as the voter in the popup handler.
	 */
	private CMapExportMod _thisMod = this;
	private I18N _i18N;
	private String _name;
	private String _description;
	private String _version;
	private String _authorEmailAddress;
	protected Core _core;
	/**
	 * Maps each menu name from a registration event to the exporter that handles it.
	 */
	private Hashtable<String, CMapExporter> _exporters = new Hashtable<String, CMapExporter>();
	/**
	 * Resources of the CMap MIME type from the last folder browser selection; emptied on
	 * deselection.
	 */
	protected Vector<ResourceInfo> _cmapSelectedInViews  = new Vector<ResourceInfo>();
	/**
	 * Folder browser window from the last selection event, passed to dialogs opened from folder
	 * browser menus.
	 */
	protected CoreWnd _fbWnd = null;
}

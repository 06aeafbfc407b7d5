/*
 * Shows search results as a grid of thumbnails and lets the user open a result, locate its
 * containing folder, or drag it elsewhere. Callers fill the grid with addResources or addResource
 * and empty it with clearAll. mousePressed records the pressed entry in _lastRi. A double-click,
 * or the popup's "open" and "find" items, read that field and hand it to OpenResourceThread or
 * OpenContainingViewRunnable on daemon threads. Dragging goes through MyDragListener, which wraps
 * the table's selected entry in a TransferableSearchViewResult. In mode 1 the CLIP_ART tag is
 * stripped when results are added and appended again on the copy that is dragged.
 */
package nlk.searchView;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.cmap.CMapEditMod;
import nlk.event.folderBrowser.ShowContainingFolderEvt;
import nlk.event.folderBrowser.ShowContainingFolderRepEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceRepEvt;
import nlk.util.DragListener;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;
import nlk.util.resourceChoosers.ThumbSelectionModel;
import nlk.util.resourceChoosers.ThumbTable;
import nlk.util.resourceChoosers.ThumbTableModel;
import nlk.util.resourceChoosers.ViewEntry;

public 
class SearchResultsComp extends JPanel
                        implements MouseListener,
                                   ActionListener
{

  /**
   * Delegates with mode 0, in which addResources and createTransferable leave the CLIP_ART tag
   * untouched.
   */
  public 
  SearchResultsComp(I18N i18n, 
                    CoreWnd wnd, 
                    Core core, 
                    Module module)
  {
    this(i18n, wnd, core, module, 0);
  }

  /**
   * Only _iMode == 1 changes behaviour in this class; any other value acts like mode 0.
   */
  public 
  SearchResultsComp(I18N i18n, 
                    CoreWnd wnd, 
                    Core core, 
                    Module module, 
                    int iMode)
  {
    _i18N = i18n;
    _wnd = wnd;
    _core = core;
    _module = module;
    _iMode = iMode;

    // ---------------------------------------------------------
    // setup the panel 
    setLayout(new BorderLayout());

    // -- popup menu with "open" and "find" items
    _pm = new JPopupMenu();
    JMenuItem open = new JMenuItem(_i18N.getString("fileOpen"));
    // These action command strings are the ones actionPerformed compares against, so they must
    // stay in step with it.
    open.setActionCommand("open");
    open.addActionListener(this);
    JMenuItem find = new JMenuItem(_i18N.getString("Edit_FindInViews_MenuItem_Text"));
    find.setActionCommand("find");
    find.addActionListener(this);
    _pm.add(open);
    _pm.add(find);

    // -- create model
    _model = new ThumbTableModel();

    // -- create thumb view
    _table = new ThumbTable(_model, false);
    _table.setBorder(null);
    _table.setCellEditor(null);
    // Single selection means getSelectedViewEntry and the drag code only ever see one entry.
    _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The panel itself handles table mouse events; mousePressed must run before mouseClicked or
    // actionPerformed can find a resource in _lastRi.
    _table.addMouseListener(this);

    // --- create scroller and add stuff
    JScrollPane jsp = new JScrollPane(_table);
    jsp.setBorder(null);
    add(jsp);
    
    // -- add drag support
    new MyDragListener(_table);
  }

  /**
   * Removes every entry from the model; _lastRi is left as it was.
   */
  public void clearAll() 
  { _model.clearViewEntries(); }

  /**
   * Wraps each ResourceInfo of vRIs in a ViewEntry and appends them to the model in one batch;
   * every element must be a ResourceInfo or the cast throws. In mode 1 the passed-in objects
   * themselves are modified.
   */
  public void addResources(Vector vRIs) 
    { 
      Vector viewEntries = new Vector(vRIs.size());
      Iterator it = vRIs.iterator();
      ResourceInfo ri = null;
      String [] args = null;
      String tmp = null;
      while (it.hasNext())
      {
        ri = (ResourceInfo)it.next();

        // in clip art mode, strip the CLIP_ART tag from the other type info
        if ( (_iMode == 1) && (ri.getResourceOtherTypeInfo() != null) && (ri.getResourceOtherTypeInfo().indexOf("CLIP_ART") != -1))
        {
          // Example: "IMAGE|CLIP_ART|X" splits into IMAGE, CLIP_ART, X and is rebuilt as
          // "IMAGE|X"; the pipe is escaped because split takes a regular expression.
          args = ri.getResourceOtherTypeInfo().split("\\|");
          tmp = null;
          for (int i=0; i<args.length; i++)
          {
            if (!args[i].equals("CLIP_ART"))
            {
              if (tmp == null)
                tmp = args[i];
              else
                tmp = tmp + "|" + args[i];
            }
          }
          // tmp is still null only when every token equalled CLIP_ART, e.g. the value "CLIP_ART"
          // alone, so the field is cleared instead of being set to an empty string.
          if (tmp != null)
            ri.setResourceOtherTypeInfo(tmp);
          else
            ri.clearResource_OherTypeInfo();
        }

        viewEntries.add(new ViewEntry(ri));
      }

      _model.addViewEntries(viewEntries); 
    }

  /**
   * Wraps the single resource in a one-element Vector so the mode 1 tag handling in addResources
   * applies here too.
   */
  public void addResource(ResourceInfo ri) 
    { Vector v = new Vector(1); v.add(ri); addResources(v); }

  /**
   * Reads the selected cell back from the model. It returns null when no row or column is
   * selected, and when the cell holds anything that is not a ViewEntry, null included.
   */
  protected ViewEntry getSelectedViewEntry()
  {
    int row = _table.getSelectedRow();
    int col = _table.getSelectedColumn();
    if ( (row < 0) || (col < 0) )
      return null;
    Object value = _model.getValueAt(row, col);
    if ( (value == null)                    || 
         (!(value instanceof ViewEntry)) )
      return null;
    return (ViewEntry)value;
  }

  /**
   * Returns the entry last pressed in mousePressed, not the table's current selection.
   */
  protected ResourceInfo getSelectedResource()
  { return _lastRi; }

  public void mouseClicked(MouseEvent e)
  { 
    ResourceInfo ri = getSelectedResource();
    if (ri == null)
      return;
    // Single clicks only select, which mousePressed already did; a double-click on a pressed entry
    // opens it.
    if (e.getClickCount() != 2)
      return;

    // show resource
    Thread thrd = new Thread(new OpenResourceThread(ri));
    // The open runs on its own daemon thread, off the Swing event thread, and does not keep the
    // JVM alive on exit.
    thrd.setDaemon(true);
    thrd.start();
  }

  /**
   * Set by mousePressed and read by mouseClicked and actionPerformed; null after a press on empty
   * space.
   */
  protected ResourceInfo _lastRi = null;
  public void mousePressed(MouseEvent e)
  {
    ViewEntry entry = _table.getViewEntryAtPoint(e.getX(), e.getY());
    if (entry == null)
    {
      // Pressing empty space clears both the remembered resource and the table selection, so a
      // later double-click or menu action does nothing.
      _lastRi = null;
      _table.clearSelection();
      return;
    }

    int col = _table.columnAtPoint(e.getPoint());
    int row = _table.rowAtPoint(e.getPoint());
    ThumbSelectionModel selModel = _table.getThumbSelectionModel();
    // An already selected cell keeps the current selection; otherwise only the pressed cell
    // becomes selected.
    if (!selModel.isSelected(row, col))
      selModel.setOnlySelection(row, col);

    // selected last clicked ri
    _lastRi = entry.getResourceInfo();

    // The popup opens at the press point, on a single press that is a popup trigger or a right
    // click.
    if ( (e.getClickCount() == 1)                   && 
         (e.isPopupTrigger() || SysUtils.isRightClick(e)) )
      _pm.show(e.getComponent(), e.getX(), e.getY());
  }
  /**
   * Release, enter and exit events are ignored.
   */
  public void mouseReleased(MouseEvent e) { }
  public void mouseEntered(MouseEvent e) { }
  public void mouseExited(MouseEvent e) { }

  // ---------------------------------------------------------

  private 
  class MyDragListener extends DragListener
  {
    public MyDragListener(JComponent comp)
    { super(comp); }
    /**
     * No-op, since the results grid cannot be edited.
     */
    public void setEditable(boolean editable) { }

    /**
     * Ignores the coordinates and reports the table's current selection instead.
     */
    public Object getSelectionAtPoint(int x, int y)
    { return getSelectedViewEntry(); }
    public void clearSelection()
    { _table.clearSelection(); }

    /**
     * Returns null when nothing is selected; otherwise builds a one-element list holding the
     * selected resource.
     */
    public Transferable createTransferable()
    {
        ViewEntry ve = getSelectedViewEntry();
        if (ve == null)
          return null;
        Vector<ResourceInfo> viewNodes = new Vector<ResourceInfo>(1);
        ResourceInfo ri = ve.getResourceInfo();

        // in clip art mode, drag a copy tagged with CLIP_ART
        if (_iMode == 1)
        {
          // must create a new ResInfo for the particular mode
          ResourceInfo riCA = new ResourceInfo(ri.getId());
          // In mode 1 a separate ResourceInfo is built from every non-null field of the original,
          // so the entry shown in the table is not tagged.
          riCA.setNewResourceId(ri.getId());
          if (ri.getResourceName() != null)
            riCA.setResourceName(ri.getResourceName());
          if (ri.getFilename() != null)
            riCA.setFilename(ri.getFilename());
          if (ri.getResourceDescription() != null)
            riCA.setResourceDescription(ri.getResourceDescription());
          if (ri.getResourceOwner() != null)
            riCA.setResourceOwner(ri.getResourceOwner());
          if (ri.getResourceCreator() != null)
            riCA.setResourceCreator(ri.getResourceCreator());
          if (ri.getResourceMIMETypeRef() != null)
            riCA.setResourceMIMETypeRef(ri.getResourceMIMETypeRef());
          if (ri.getCachedServerId() != null)
            riCA.cacheServerId(ri.getCachedServerId());
          if (ri.getCachedProjectId() != null)
            riCA.cacheProjectId(ri.getCachedProjectId());
          if (ri.getKeywords() != null)
            riCA.setKeywords(ri.getKeywords());
          if (ri.getLocale() != null)
            riCA.setLocale(ri.getLocale());
          if (ri.getTimeResourceAddedRef() != null)
            riCA.setTimeResourceAddedRef(ri.getTimeResourceAddedRef());
          if (ri.getTimeResourceModifiedRef() != null)
            riCA.setTimeResourceModifiedRef(ri.getTimeResourceModifiedRef());
          // Appends the tag to the copy: "IMAGE" becomes "IMAGE|CLIP_ART", and a null value
          // becomes "CLIP_ART".
          if (ri.getResourceOtherTypeInfo() != null)
            riCA.setResourceOtherTypeInfo(ri.getResourceOtherTypeInfo() + "|CLIP_ART");
          else
            riCA.setResourceOtherTypeInfo("CLIP_ART");
          ri = riCA;
        }

        // The SEARCH_PANE_DND marker goes on the object being dragged: the table's own
        // ResourceInfo in mode 0, the copy in mode 1.
        ri.put("SEARCH_PANE_DND", Boolean.valueOf(true));
        viewNodes.add(ri);
        return new TransferableSearchViewResult(viewNodes);
    }

  }

  // ---------------------------------------------------------

  private 
  Vector getFolderPathForLocation(String location)
  {
    // Splits the location on '/' if it contains one, else on '\\'. It drops the last token and
    // returns the rest in reverse order. Example: "a/b/c.txt" gives a, b, c.txt; c.txt is skipped,
    // a is inserted at 0, then b at 0, giving [b, a]. A null location gives an empty Vector. A
    // location with neither separator is reported on stderr and also gives an empty Vector.
    Vector folderPath = new Vector();
    if (location == null)
      return folderPath;
    String delim = null;
    if (location.indexOf('/') >= 0)
    {
      delim = "/";
    }
    else if (location.indexOf('\\') >= 0)
    {
      delim = "\\";
    }
    if (delim != null)
    {
      StringTokenizer tokenizer = new StringTokenizer(location, delim);
      while (tokenizer.hasMoreTokens())
      {
        String token = tokenizer.nextToken();
        if (tokenizer.hasMoreTokens()) // skip the last token
          folderPath.insertElementAt(token, 0);
      }
    }
    else
    {
      System.err.println("getFolderPathForLocation: could not parse location: " + location);
    }
    return folderPath;
  }

  // ---------------------------------------------------------

  public 
  class TransferableSearchViewResult implements Transferable 
  {
    /**
     * Keeps the given list and builds a parallel list with one LinkEntry per resource, so
     * receivers can ask for either form. Each resource needs a non-null MIME type reference, whose
     * toString is called.
     */
    public TransferableSearchViewResult(Vector<ResourceInfo> ris)
    { 
      _resInfos = ris;

      // also provide LinkEntries for the same resources
      _linkEntries = new Vector(ris.size());
      ResourceInfo ri = null;
      Iterator<ResourceInfo> it = _resInfos.iterator();
      while (it.hasNext())
      {
        ri = it.next();
        // The reference is built from the cached server and project ids plus the resource id.
        ResourceReference rr = new ResourceReference(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId());
        // The link's folder path comes from the resource's filename, parsed by
        // getFolderPathForLocation.
        Vector path = getFolderPathForLocation(ri.getFilename());
        ResourceLink rl = new ResourceLink(rr, ri.getResourceName(), ri.getResourceDescription(),
                                           ri.getResourceName(), ri.getResourceMIMETypeRef(), path);
        _linkEntries.add(new LinkEntry(
                                       rl, 
                                       IconMapper.getAssociatedResourceGroupKey(ri.getResourceMIMETypeRef().toString())
                                      )
                        );
      }

      // The ResourceInfo list flavor is listed first, ahead of the folder-entry flavor.
      flavors = new DataFlavor[]{
                                 CMapEditMod.RESOURCEINFO_LIST_FLAVOR,
                                 FolderEntry.FOLDER_ENTRIES_FLAVOR
                                };
    }

    /**
     * Returns the stored Vectors themselves, not copies. Any other flavor throws
     * UnsupportedFlavorException, matching isDataFlavorSupported.
     */
    public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException,
             IOException
    {
      if (flavor.equals(CMapEditMod.RESOURCEINFO_LIST_FLAVOR))
        return _resInfos;
      else if (flavor.equals(FolderEntry.FOLDER_ENTRIES_FLAVOR))
        return _linkEntries;
      else
        throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors()
    { return flavors; }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    { return flavor.equals(CMapEditMod.RESOURCEINFO_LIST_FLAVOR)  ||
             flavor.equals(FolderEntry.FOLDER_ENTRIES_FLAVOR); }

    protected DataFlavor [] flavors;

    private Vector<ResourceInfo> _resInfos = null;
    private Vector _linkEntries = null;
  }

  // ---------------------------------------------------------

  public 
  class OpenResourceThread implements Runnable
  {
    /**
     * Keeps the resource; run passes its name, cached server and project ids and resource id, with
     * the window, core and module, to FolderFetcher.openResource.
     */
    public OpenResourceThread(ResourceInfo ri)
    { _ri = ri; }

    public void run()
    {
      System.out.println("***   Need to show the resource: " + _ri.getResourceName() + " : " + _ri.getResourceId());
      FolderFetcher.openResource(_ri.getResourceName(), _ri.getCachedServerId(), _ri.getCachedProjectId(), _ri.getResourceId(), _wnd, true, _core, _module);
    }

    protected ResourceInfo _ri = null;
  }

  public 
  class OpenContainingViewRunnable implements Runnable
  {
    /**
     * run makes two blocking event round trips in order: first the folder path of the resource,
     * then a request to show its containing folder. It is meant for a background thread, as
     * actionPerformed does.
     */
    public OpenContainingViewRunnable(ResourceInfo ri)
    { _ri = ri; }

    public void run()
    {
      if (_ri == null)
        return;

      System.out.println("***>>> Need to show the folder containing " + _ri.getResourceName());
      // show the folder containing res. ID
      // first we need the folderid of that res id w/ server+project
      // second we need to send ShowContainingFolderEvt

      // if no server then do nothing
      if (_ri.getCachedServerId() == null)
      {
        // Without a cached server id no request can be addressed, so the runnable only logs and
        // stops.
        System.out.println("***>>> unable to open FolderBrowerWnd for " + _ri.getResourceName());
        if (_ri.getCachedServerId() == null)
          System.out.println("***>>> ServerId is null.");
        return;
      }

      GetResourceInfoPathToResourceEvt griptre = null;
      GetResourceInfoPathToResourceRepEvt pathRepEvt = null;
      // Asks for the folder path by server and resource id; no project id is passed.
      griptre = new GetResourceInfoPathToResourceEvt(_module, _ri.getCachedServerId(), null, _ri.getResourceId(), "guest", "guest");
      try
      {
        // Posts the request and waits for one reply. A caught NoReplyEvtXcp or InvalidParameterXcp
        // is printed and leaves pathRepEvt null, which leads to the error dialog below.
        EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
        eventSync.addEventToPost(griptre);
        eventSync.addExpectedReplyEvent(new nlk.event.resourceManager.GetResourceInfoPathToResourceRepEvt());
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(-1);
        eventSync.go(0L, 17);
        pathRepEvt = (nlk.event.resourceManager.GetResourceInfoPathToResourceRepEvt)(eventSync.getReplyEvent());
      }
      catch (NoReplyEvtXcp e)
      { e.printStackTrace(); }
      catch (InvalidParameterXcp e)
      { e.printStackTrace(); }

      // if no path returned then show an error
      if ( (pathRepEvt == null)                        || 
           (pathRepEvt._exception != null)             || 
           (pathRepEvt._folderPath == null)            ||
           (pathRepEvt._folderPath.size() < 2) )
      {
        // show error message
        String [] args = new String[]{_ri.getResourceName()};
        // Shown when there is no reply, the reply carries an exception, or the path has fewer than
        // two elements; element 1 is needed next.
        String [] options = {_i18N.getString("Unable_To_Open_Error_Dialog_Ok_Text")};
        CoreOptionPane.showMessage(_wnd,
                                   _i18N.getString("Unable_To_Open_Error_Dialog_Title", args), 
                                   _i18N.getString("Unable_To_Open_Error_Dialog_Message"),
                                   options, options[0]);
        System.out.println("***>>> unable to open FolderBrowerWnd for " + _ri.getResourceName());
        Toolkit.getDefaultToolkit().beep();
        if ( (pathRepEvt != null) && (pathRepEvt._exception != null) )
          pathRepEvt._exception.printStackTrace();
        return;
      }

      // cache project id
      _ri.cacheProjectId(((ResourceInfo) (pathRepEvt._folderPath.elementAt(1))).getResourceId());

      // Element 1 of the returned path was cached above as the project id; the second event uses
      // it with the server and resource ids.
      ShowContainingFolderEvt evt = new ShowContainingFolderEvt(_module, _ri.getCachedServerId(), _ri.getCachedProjectId(), _ri.getResourceId());
      ShowContainingFolderRepEvt repEvt = null;
      try
      {
        // Same pattern as the first round trip. A null repEvt after a caught exception ends
        // silently; only a reply carrying _xcp shows the dialog.
        EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
        eventSync.addEventToPost(evt);
        eventSync.addExpectedReplyEvent(new nlk.event.folderBrowser.ShowContainingFolderRepEvt());
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(-1);
        eventSync.go(0L, 17);
        repEvt = (nlk.event.folderBrowser.ShowContainingFolderRepEvt)(eventSync.getReplyEvent());
      }
      catch (NoReplyEvtXcp e)
      { e.printStackTrace(); }
      catch (InvalidParameterXcp e)
      { e.printStackTrace(); }

      // process exceptions
      if ( (repEvt != null) && (repEvt._xcp != null) )
      {
        // show error message
        String [] args = new String[]{_ri.getResourceName()};
        String [] options = {_i18N.getString("Unable_To_Open_Error_Dialog_Ok_Text")};
        CoreOptionPane.showMessage(_wnd,
                                   _i18N.getString("Unable_To_Open_Error_Dialog_Title", args), 
                                   _i18N.getString("Unable_To_Open_Error_Dialog_Message"),
                                   options, options[0]);
        System.out.println("***>>> unable to open FolderBrowerWnd for " + _ri.getResourceName());
        Toolkit.getDefaultToolkit().beep();
        repEvt._xcp.printStackTrace();
        return;
      }
    }

    protected ResourceInfo _ri = null;
  }

  // ---------------------------------------------------------

  public void actionPerformed(ActionEvent e)
  {
    // Works on _lastRi, so nothing happens unless an entry was pressed first. Each command starts
    // its own daemon thread so the Swing thread is not blocked.
    ResourceInfo ri = getSelectedResource();
    if (ri == null)
      return;

    if (e.getActionCommand().equals("open"))
    {
      Thread thrd = new Thread(new OpenResourceThread(ri));
      thrd.setDaemon(true);
      thrd.start();
    }
    else if (e.getActionCommand().equals("find"))
    {
      Thread thrd = new Thread(new OpenContainingViewRunnable(ri));
      thrd.setDaemon(true);
      thrd.start();
    }
  }

  // ---------------------------------------------------------

  protected JPopupMenu _pm              = null;

  /**
   * Core, window and module are passed on to FolderFetcher, EventSynchronizer and the error
   * dialogs.
   */
  protected Core       _core = null;
  protected CoreWnd    _wnd  = null;
  protected Module     _module = null;
  protected I18N       _i18N;
  protected JTextArea  _jta          = null;
  protected ThumbTable _table        = null;
  protected ThumbTableModel _model   = null;
  /**
   * Mode 1 turns on CLIP_ART stripping in addResources and tagging in createTransferable.
   */
  protected int        _iMode        = 0;


}

package nlk.autolayout;

import core.base.Core;
import core.base.CoreCnt;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.WndOpenedEvt;
import core.util.EventSynchronizer;
import core.util.ImageLoader;
import core.util.SysUtils;

import edu.cyverix.ds.graph.AutoLayout;
import edu.cyverix.ds.graph.AutolayoutParameters;
import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;
import edu.cyverix.ds.graph.hvInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.Node;
import nlk.cmap.CMapWnd;
import nlk.event.autolayout.AutolayoutReqEvt;
import nlk.event.autolayout.AutolayoutReqReplyEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.GCMapModifiedLayoutEvt;
import nlk.navtool.CMapContextView;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.GeneralUtils;
import nlk.util.i18nWrapper;

/**
 * Module that adds Format/Autolayout... to every CMapWnd and answers AutolayoutReqEvt requests.
 * The fields below hold the state of one run and are emptied by clearGlobalVars when the dialog
 * closes.
 */
public class AutolayoutMod extends CoreCnt
    implements core.base.Module, ALDlgCaller
{
    /**
     * Filled by graphsFromCmap; nNodes reads its size, so nNodes cannot be called before a graph
     * has been built.
     */
    protected Hashtable _nodeIdMapper;  //only nodes that can be laid out
    protected GraphsFromCmap  _gfromc;
    protected Graph           _cmapGraph;  /* created by graphsFromCmap() */
    protected Graph           _selGraph;   /* created by graphsFromCmap() */
    protected AutolayoutDialog  _ADialog;
    protected Vector            _inBigNodes;
    protected GraphicalConceptMap  _GCMap;
    protected CMapComponent    _CMComp;
    protected int _canvasW, _canvasH;    /* created by graphsFromCmap() */
    /**
     * Barycenter of the selected nodes; selection-only layout places its result around this point.
     */
    protected double _baryX = 0.0, _baryY = 0.;    /* created by graphsFromCmap() */
    protected int _nselected = 0;
    protected CMapContextView _navTool = null;
    private Core _core;
    private AutolayoutMod _thisModule;
    private String _moduleName;
    private String _moduleInfo;
    private String _version;
    private String _description;
    private String _authorEmailAddress;
    protected RestoreInfoCMapLayout _origLayout = null;
    protected RestoreInfoCMapLayout _newrLayout = null;
    public AutolayoutParameters _aparams;
    protected JFrame _parentFrame = null;

    /* i18n handling */
    protected static i18nWrapper _i18n =
        new i18nWrapper("nlk.autolayout.encodings.AutolayoutMod");
    protected static String intl(String key) { return _i18n.getstr(key); }

    protected static final String FORMAT = intl("Format");
    protected static final String AUTOLAYOUT = intl("Autolayout");

    protected static final Dimension BUTTON_SIZE = GeneralUtils.BUTTON_SIZE;

    /**
     * Constructor
     *
     */
    public AutolayoutMod() {
        _thisModule = this;
        _moduleInfo = "Autolayout Module";
        _moduleName = getName();
        _description = getDescription();
        _version = "$Revision$";
        _authorEmailAddress= "dev-list@autolayout.example";
    }

    public void initialize(Core core) throws Exception {
        if (core == null) {
            throw new NullPointerException("core");
        }
        _core = core;
        _aparams = new AutolayoutParameters();
        _aparams._verbose = false;
    }

    @Override
    public String getName() {
        return intl("Module_Name");
    }

    public String getVersion() {
        return _version;
    }

    /**
     *  Return a brief description of the Module
     */
    public String getDescription() {
        String desc = intl("Module_Description");
        if (desc == null) {
            return "Provides autolayout functionality";
        }
        else {
            return desc;
        }
    }

    public void registerDSTypes() throws Exception {
    }

    public void registerPopupTypes() throws Exception {
    }

    public void addMenus() throws Exception {
        try {
            // The menu path "Format" must match the prefix of the item path used in addMenus and
            // addEvtHandlers.
            MenuParams mp = new MenuParams(FORMAT,2000,KeyEvent.VK_O);
            _core.addWndMenu(this, "CMapWnd", "Format",mp);
        }
        catch (Exception xcp) {
            // A failure here only skips creating the Format menu; the Autolayout item is still
            // added below.
            msg("AutolayoutMod is not adding the Format menu for CMapWnd");
        }
        KeyStroke shortcut_alayout = KeyStroke.getKeyStroke(KeyEvent.VK_L, SysUtils.metaMask());
        MenuItemParams mip
            = new MenuItemParams(AUTOLAYOUT+"...",5000, shortcut_alayout);
        _core.addWndMenuItem(this, "CMapWnd", "Format/"+AUTOLAYOUT+"...", mip);
    }

    public void addEvtHandlers() throws Exception {
        // Every registration below uses this same execution type.
        int execType = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;
        /*
         * register for specific requests:
         */
        _core.registerForModuleEvt(this, new AutolayoutReqEvt(),
            this, "handleAutolayoutReqEvt", execType);

        /* register for menu item chosen events referring to the Autolayout menu item
        in "CMapWnd" */
        _core.registerForWndMenuItemEvt(this, "CMapWnd",
                                        "Format/" + AUTOLAYOUT + "...",
                                        new MenuItemChosenEvt(),
                                        this, "AutolayoutMenuItemHandler",
                                        execType);

        // Register for VotingEnable events
        _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Format/"+AUTOLAYOUT+"...",false);

        // register for CMapDSChangedEvt events
        _core.registerForModuleEvt (this, new CMapDSChangedEvt(),
                this, "CMapDSChangedEvtHandler", execType);

        // register for CMapEntitySelectionEvt events
        _core.registerForModuleEvt(this,
                new CMapEntitySelectionEvt(), this,
                "CMapEntitySelectionEvtHandler", execType);

        // register for CMapWnd creation
        _core.registerForWndEvt(this, "CMapWnd", new WndOpenedEvt(), this,
                "CMapWndOpenedEvtHandler", execType);

    }

    public void addDSInstances() throws Exception {
        // no datastructures
    }

    public void getFromCore() throws Exception {
        /* nothing needed from core */
    }

    public void initCompleted() {
    }

    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() throws Exception {
    }

    public void finalCleanup() {
    }

    public String getAuthorAddress() {
        return _authorEmailAddress;
    }

    /**
     * CMapDSChangedEvt handler
     */
    public void CMapDSChangedEvtHandler(CMapDSChangedEvt cevt)
    {
      // check for members in map and set the Autolayout menu item accordingly
      setAutolayoutMenuItemStatusFor(cevt._cmapComp);
    }

    /**
     * CMapEntitySelectionEvt handler
     */
    public void CMapEntitySelectionEvtHandler(CMapEntitySelectionEvt cevt)
    {
        setAutolayoutMenuItemStatusFor(cevt._cmapComp);
    }

    /**
     * WndOpenedEvt handler
     */
    public void CMapWndOpenedEvtHandler(WndOpenedEvt e)
    {
        msg("Handling CMapWndOpenedEvt");
        CMapWnd cmapw = (CMapWnd) e._coreWnd;
        setAutolayoutMenuItemStatusFor(cmapw.getCMapComponentInFocus());
    }

    /**
     * Set Autolayout menu items status - to be called when entity is added or removed
     * from the map in focus.
     */
    private void setAutolayoutMenuItemStatusFor(CMapComponent cmc)
    {
        try {
          // A null component throws here; the exception is caught and printed, and the enable vote
          // is left as it was.
          CoreWnd cwnd = cmc.getContainingCoreWnd();

          if(cwnd!=null) {
            ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();

            // The item is enabled only while the map holds at least one concept or linking phrase.
            if(cmap.getNumConcepts()+cmap.getNumLinkingPhrases()>0)
                cwnd.setMenuItemEnableVote(this, "Format/"+AUTOLAYOUT+"...", true);
            else cwnd.setMenuItemEnableVote(this, "Format/"+AUTOLAYOUT+"...", false);
          }
        }
        catch (Exception xcp) {xcp.printStackTrace();}
    }

    /**
     * Autolayout Menu Item event handler
     */
    public synchronized void AutolayoutMenuItemHandler(MenuItemChosenEvt e)
    {
        // Menu containers other than concept map windows are ignored.
        if( !(e.menuContainer instanceof CMapComponentWndInterface) ) return;

        msg( "Autolayout Menu Item was selected" );
        // Dropped so that getNavTool builds a fresh view for the component of this run.
        _navTool = null;

        try {
            CMapWnd cw = (CMapWnd) e.menuContainer;
            _parentFrame = cw.getDialogParentFrame();
            _CMComp = cw.getCMapComponentInFocus(); /* get the CMapComponent from menuContainer */
            _GCMap = _CMComp.getGraphicalConceptMapRef();
            // Snapshot taken before any layout runs, so RestoreOrigLayout can bring back the
            // layout from before the dialog opened.
            _origLayout = new RestoreInfoCMapLayout(_GCMap);    /* for cancel/restore */

            graphsFromCmap();  /*Generate the _cmapGraph and _selGraph graph structures*/

            // No node can be laid out, so the dialog is never shown.
            if(nNodes()==0) {
                msgDlg(intl("Autolayout_message"), intl("No_nodes"));
                return;
            }
            // Applying to the selection only needs at least two selected nodes. With exactly one
            // selected node, only "selected on top" is offered.
            _aparams._applyToSelOnlyEnabled = (_nselected > 1);
            _aparams._applyToSelOnly = _aparams._applyToSelOnlyEnabled;
            _aparams._selOnTopEnabled = (_nselected > 0);

            _ADialog = new AutolayoutDialog(_thisModule);
            _ADialog.setDialogValuesFromParams ( _aparams );
            _ADialog.setVisible(true);
            // The parameters are read back once setVisible returns, so this run's choices carry
            // over to the next run.
            _aparams = _ADialog.getParamsFromDialog();
            _aparams._verbose = false;
        }
        catch (Exception xcp) {
            msg("Xcp running Autolayout menu item handler");
            xcp.printStackTrace();
            if(_ADialog != null) _ADialog.setVisible(false);
        }

        // Empties the per-run state so the next menu choice or request starts from nothing.
        clearGlobalVars();
    }

    /* this method clears all variables used by AutoLayoutMod. */
    private void clearGlobalVars()
    {
        _ADialog = null;
        _cmapGraph = null;            /* created by graphsFromCmap() */
        _selGraph = null;             /* created by graphsFromCmap() */
        _CMComp = null;
        _GCMap = null;
        _navTool = null;
        _nodeIdMapper = null;         /* created by graphsFromCmap() */
        _inBigNodes = null;           /* created by graphsFromCmap() */
        _origLayout = null;
        _newrLayout = null;
        _parentFrame = null;

        _gfromc = null;
    }


    /**
     * AutolayoutReqEvt event handler
     */
    public synchronized void handleAutolayoutReqEvt(AutolayoutReqEvt are) throws Exception {
         msg( "Handling AutolayoutReqEvt" );

         /* save existing AutolayoutParameters so they can be restored
            upon completion of the (requested) autolayout : */
         AutolayoutParameters saveParams = _aparams;

         // The request's parameters are used only for this run; the module's own parameters are
         // put back afterwards.
         _aparams = are.getAutolayoutParameters();
         // The component may be null; doAutolayout then targets the GraphicalConceptMap directly.
         _CMComp = are.getCMapComp();
         _GCMap = are.getGraphicalCMap();

         if(_GCMap == null)
          throw new IllegalArgumentException("Cannot run autolayout on a null GraphicalConceptMap");

          /* generate the _cmapGraph and _selGraph graph structures: */
          graphsFromCmap();

          // doAutolayout catches its own exceptions, so a reply is sent even when the layout
          // fails.
          doAutolayout();

        //reset the Autolayout Parameters
        _aparams=saveParams;

        //reply
        AutolayoutReqReplyEvt aReply = new AutolayoutReqReplyEvt(this,_GCMap);
        aReply._cmapComp = _CMComp;
        are.reply(aReply);

        // Empties the per-run state so the next request starts from nothing.
        clearGlobalVars();
    }

    /**
     * return true if any nodes are selected in the _GCMap
     */
    public boolean hasNodesSelected() {
        return _nselected > 0;
    }

    /**
     * return the number of nodes selected on the CMap.
     *  @return int : number of selected Nodes.
     */
    @Override
    public int nNodesSelected() {
        return _nselected;
    }

    /**
     * return the number of nodes in _GCMap that are laid out
     */
    public int nNodes() {
        return _nodeIdMapper.size();
    }

    /* TryNewLayout : run autolayout to try a new layout. This method is
       called from the ALDlg. */
    @Override
    public void TryNewLayout(AutolayoutParameters alp) {
        // The graphs are rebuilt on every try because the previous try has already changed the
        // map's layout.
        _aparams = alp;

        try {
            graphsFromCmap();
            doAutolayout();
        } catch(Exception xcp) {
            msg("Exception running autolayout:");
            xcp.printStackTrace();
        }
    }

    /* RestoreOrigLayout : called from ALDlg to restore the original layout. */
    @Override
    public void RestoreOrigLayout() {
        // Re-applies the snapshot taken when the dialog opened.
        CMapModifyLayoutEvt mlevt
            = new CMapModifyLayoutEvt(this, _CMComp, _origLayout, null);

        try {
            synchronize(mlevt, new CMapModifiedLayoutEvt());
            msg("Layout Restored Successfully!");
        } catch (Exception xcp) {
            msg("Xcp running synchronize() to restore layout :");
            xcp.printStackTrace();
        }
    }

    /**
     * "okayed" : called from ALDlg when the user arrives on his or her
     * decision to keep the modified layout.
     */
    @Override
    public void okayed() {
        // Unlike the tries and the restore, this passes the original layout along with the new
        // one.
        CMapModifyLayoutEvt mlevt
            = new CMapModifyLayoutEvt(this, _CMComp, _newrLayout, _origLayout);

        try {
            synchronize(mlevt, new CMapModifiedLayoutEvt());
            msg("New Layout Applied Successfully!");
        } catch (Exception xcp) {
            msg("Xcp running synchronize() to apply new layout :");
            xcp.printStackTrace();
        }
    }


    @Override
    public JFrame getParentFrame()          {return _parentFrame;}
    @Override
    public Object getNavTool()  {
        // The view is created lazily and only once a component is known.
        if(_navTool == null && _CMComp != null)
        _navTool=new CMapContextView(_CMComp);
        return (Object) _navTool;
    }
    @Override
    public ImageIcon [] getLineShapeIcons() {
        // The order is fixed: straight, polyline, bezier, spline. An entry is null if its image
        // failed to load.
        ImageIcon [] icons = new ImageIcon[4];
        icons[0] = loadIcon("straight-line.gif");
        icons[1] = loadIcon("polylines.gif");
        icons[2] = loadIcon("beziers-line.gif");
        icons[3] = loadIcon("splines.gif");
        return icons;
    }

    private ImageIcon loadIcon(String gifFileName) {
        try {
            return ImageLoader.getImageAsImageIcon(this, gifFileName);
        }
        catch (Exception xcp) {
            msg("XCP trying to load icon [" + gifFileName + "]");
            return null;
        }
    }

    /* doAutolayout: Just what it says it is. */
    private void doAutolayout()
    {
        try {
            // A request may supply only the component, so the map is fetched from it.
            if(_GCMap == null)  _GCMap = _CMComp.getGraphicalConceptMapRef();
            // An existing snapshot is kept, so repeated tries all restore to the layout from
            // before the first try.
            if(_origLayout == null) _origLayout = new RestoreInfoCMapLayout(_GCMap);
            msg("Invoking Autolayout");
            long t0 = System.currentTimeMillis(); /* for timing */
            AutoLayout AL = null;
            Rectangle r = null;
            Vector vGes = new Vector(11);

          // Selection-only mode needs both the enabled flag and the user's choice; otherwise the
          // whole map is laid out.
          if(_aparams._applyToSelOnlyEnabled && _aparams._applyToSelOnly) {
            AL = new AutoLayout(_selGraph, _aparams); /* invoke autolayout on _selGraph */

            /* shift the modified nodes and edges to a part of the screen where they belong
              in the visibility rectangle. Compute the displacements: */

              int w = AL.getMaxX() - AL.getMinX(); /* width */
             int h = AL.getMaxY() - AL.getMinY(); /* height */
              // The laid-out block is centered on the barycenter, and the offset is never below
              // 20. For example, barycenter (300, 200) with w=101 and h=61 gives deltax =
              // 300-51+20 = 269 and deltay = 200-31+20 = 189.
              int deltax = (int)Math.max(0., _baryX - ((w+1)/2)) + 20;
              int deltay = (int)Math.max(0., _baryY - ((h+1)/2)) + 20;

               msg("(minX, minY)--(maxX, maxY): ("+AL.getMinX()+","+AL.getMinY()+")--("+AL. getMaxX()+","+ AL.getMaxY()+")");
              msg("(w , h ) : ("+ w + ", " + h + ")");
              msg("(dx, dy) : ("+deltax + ", " + deltay + ")\n\n\n");

              /* apply the displacements to _selGraph vertices and edges: */
               for(Vertex v = _selGraph.getFirstVertex(); v != null; v = v.getNextVertex()) {
                    // Graphical nodes and connections are collected so the navigation view can be
                    // updated afterwards.
                    vGes.add( ((Node)((hvInfo)v.getObject()).getObject()).getSelectedGraphicalRepRef());
                   hvInfo hvi = (hvInfo)v.getObject();
                   hvi.setX(hvi.getX() + deltax);  /* translate the node/vertex */
                   hvi.setY(hvi.getY() + deltay);
                   for(Edge e = v.getFirstEdgeOut(); e != null; e = e.getNextOutEdge()) {
                       RestoreInfoEdge rie = (RestoreInfoEdge)e.getEdgeObject();
                       vGes.add(rie.getGraphicalConnection());
                       rie.translateEdge(deltax, deltay);  /* translate the edge */
                   }
               }

              /* generate the new RestoreInfoCMapLayout for the whole map */
              int newCanvasW = Math.max(_origLayout.getCanvasWidth(), w+deltax);
              int newCanvasH = Math.max(_origLayout.getCanvasHeight(), h+deltay);
              if(_GCMap.isCanvasSizeLocked()) {
                  newCanvasW = _GCMap.getCanvasWidth();
                  newCanvasH = _GCMap.getCanvasHeight();
              }
              _newrLayout
                  = new RestoreInfoCMapLayout(_selGraph, _GCMap,
                      _origLayout.getMinX(), _origLayout.getMinY(),
                      newCanvasW, newCanvasH);
          }
          else {
              AL = new AutoLayout(_cmapGraph, _aparams); /* invoke autolayout */
              // Runs after the layout so that nodes inside big nodes follow their containers' new
              // positions.
              _gfromc.shiftNodesInBigNodes(); /* "uncommit" the nodes that are inside Big Nodes */

              /* apply new coordinates to vertices and edges: */
              for(Vertex v = _cmapGraph.getFirstVertex(); v != null; v = v.getNextVertex()) {
                  vGes.add(((Node)((hvInfo)v.getObject()).getObject()).getSelectedGraphicalRepRef());
                  for(Edge e = v.getFirstEdgeOut(); e != null; e = e.getNextOutEdge()) {
                      RestoreInfoEdge rie = (RestoreInfoEdge)e.getEdgeObject();
                      if(rie != null)
                          vGes.add(rie.getGraphicalConnection());
                  }
              }

            // Leaves a 25-pixel margin around the bounding box of the laid-out map.
            int vminX = _gfromc.getMinX() - 25;
            int vminY = _gfromc.getMinY() - 25;
            int vmaxX = _gfromc.getMaxX() + 25;
            int vmaxY = _gfromc.getMaxY() + 25;

            /* get the size of the viewport, and the map bounding box: */
              if (_CMComp != null && _CMComp.getContainingScrollPane() != null)
              r = _CMComp.getContainingScrollPane().getVisibleRect();
            else r = new Rectangle(0,0,50,50);  /* just in case */
              // The canvas covers at least the visible viewport, so a small map does not shrink
              // the canvas below the view.
              int w = Math.max(r.width, vmaxX - vminX);
              int h = Math.max(r.height, vmaxY - vminY);
            //if the canvas size is locked then make sure that the canvas does not expand

              if(_GCMap.isCanvasSizeLocked()) {
                  w = _GCMap.getCanvasWidth();
                  h = _GCMap.getCanvasHeight();
              }

              _newrLayout
                  = new RestoreInfoCMapLayout(_cmapGraph, _GCMap, vminX, vminY,
                                              w, h);
          }

          /* apply the new coordinates to the CMapComponent: */
          try {
            CMapModifyLayoutEvt mlevt = null;

            // With no component, the event targets the map itself, and a different reply event is
            // awaited.
            if(_CMComp == null) {
                /* launch the modify layout event targeting the GraphicalConceptMap */
                mlevt = new CMapModifyLayoutEvt(this, _GCMap, _newrLayout);
                synchronize(mlevt, new GCMapModifiedLayoutEvt());
            } else {
                /* launch the modify layout event targeting the CMapComponent */
                mlevt = new CMapModifyLayoutEvt(this, _CMComp, _newrLayout, null);
                synchronize(mlevt, new CMapModifiedLayoutEvt());
            }
            msg("Layout Modified Successfully!");

            // The navigation view is updated only if the dialog has created it.
            if(_navTool != null) {
                _navTool.updateMap(vGes);
                _navTool.repaint();
            }
          } catch (Exception xcp) {
              msg("Xcp running synchronize() to modify layout :");
              xcp.printStackTrace();
          }
          // t0 is reused to hold the elapsed time in milliseconds.
          t0 = (System.currentTimeMillis() - t0);
          msg("*@*@ finished in " + t0 + " msecs.\n");
        }
        catch (Exception xcp) {
          msg("Xcp running Autolayout:");
            xcp.printStackTrace();
        }
    }


    /**
     * graphsFromCmap Method : builds the graph data structures used by
     * autolayout from _GCMap and _CMComp (through GraphsFromCmap), and copies
     * the results into this module's fields.
     */

    private void graphsFromCmap() throws Exception
    {
        // A new builder is made on every call, and all derived fields are replaced together from
        // it.
        _gfromc = new GraphsFromCmap(_GCMap, _CMComp);

        _nodeIdMapper = _gfromc._nodeIdMapper;
        _cmapGraph = _gfromc._cmapGraph;

        /***** values defined/used elsewhere *************************/
        _canvasH = _gfromc._canvasH;
        _canvasW = _gfromc._canvasW;
        _baryX = _gfromc._baryX;
        _baryY = _gfromc._baryY;
        _nselected = _gfromc._nselected;
        _selGraph = _gfromc._selGraph;
        _inBigNodes = _gfromc._inBigNodes;
    }



    /* synchronize method: posts evt and waits for one replyEvt */
    protected EventSynchronizer synchronize(ModuleEvt evt, ModuleEvt replyEvt) throws Exception {

        // A new synchronizer per call, so no reply state is carried over between posts.
        EventSynchronizer es = new EventSynchronizer(_core, _thisModule);
        es.reset();
        es.addEventToPost(evt);
        es.addExpectedReplyEvent(replyEvt);
        es.setNrExpectedReplies(1);
        es.setTimeout(-1);
        es.go(0L, Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

        return es;
    }

   /** msgDlg:
    */
    private void msgDlg(String title, String msg) {
        MsgDialog md = new MsgDialog(title, msg, true);
        md.setVisible(true);
    }
    /** 2 lines, same title
    */
    private void msgDlg(String title, String msg1, String msg2) {
        MsgDialog md = new MsgDialog(title, msg1, msg2, true);
        md.setVisible(true);
    }

    private static void msg(String m) {System.out.println("ALMOD: " + m);}
    private static void msgnoh(String m)   {System.out.println     (     m);}
}

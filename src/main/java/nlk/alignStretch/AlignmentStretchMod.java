/*
 * Adds Align and Stretch items to a Format menu in concept-map windows and repositions the
 * selected nodes of the focused map. The items are enabled by vote only while at least two concept
 * or linking-phrase nodes are selected. Each menu handler captures the map, the selected nodes,
 * their original coordinates and their barycenter into shared fields, snapshots the original
 * layout, and opens a dialog. doAlignment, doStretch, okStretch and cancelStretch then read those
 * fields. They build a RestoreInfoCMapLayout and post it as a CMapModifyLayoutEvt, waiting for one
 * CMapModifiedLayoutEvt reply, so a handler must run before any of them, and clearGlobalVars ends
 * the session.
 */
package nlk.alignStretch;

import core.base.Core;
import core.base.CoreCnt;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.util.EventSynchronizer;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

import nlk.autolayout.MsgDialog;
import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.util.CMapComponent;
import nlk.util.GeneralUtils;
import nlk.util.i18nWrapper;

public class AlignmentStretchMod extends CoreCnt implements core.base.Module {
    protected static i18nWrapper _i18n = new i18nWrapper("nlk.alignStretch.encodings.AlignStretchMod");

    /**
     * _selectedNodes and _selectionCoords are parallel: entry i of _selectionCoords is the
     * position node i had when the menu item was chosen. _stretchVRestoreInfos holds the latest
     * stretch preview, which okStretch reuses.
     */
    protected Vector _selectedNodes, _selectionCoords, _stretchVRestoreInfos;
    protected GraphicalConceptMap _GCMap;
    protected CMapComponent _CMComp;
  
    // Alignment settings

    protected int  _AlignLast   =4;
    protected boolean  _AlignEqEsp = false;
    protected boolean  _AlignFxdGap =false;
    protected int  _AlignGap =AlignmentDLG._gap;

    // canvas size
  
    protected int _canvasW, _canvasH;
  
    // Canvas dimensions resulting from the stretch.

    private int  _newWidth, _newHeight;

    // Will save the center of mass of the selected nodes:
  
    protected double _baryX=0.0,
	_baryY=0.0;

    // Number of selected nodes:
  
    protected int _nselected=0;

    private Core            _core;
    /**
     * Passed to the dialogs and to EventSynchronizer as the owning module.
     */
    private AlignmentStretchMod _thisModule = this;
  
    private String          _moduleName;
    private String          _moduleInfo       = intl     ("Module_info");
    private String          _version;
    private String          _description;
    private String          _authorEmailAddress;

    /**
     * Snapshot taken before a dialog opens; cancelStretch re-applies it, and applyChanges attaches
     * it as undo information when undo is requested.
     */
    private RestoreInfoCMapLayout _origLayout;

    private JFrame _pFrame; // used for dialog's parent
  
    protected static final String FORMAT_TXT =intl("Format_menu_item");
    protected static final String ALIGN_TXT  =intl("Align_menu_item");
    protected static final String STRETCH_TXT=intl("Stretch_menu_item");
  
    // Constructor
    public AlignmentStretchMod() {
	// getName and getDescription fall back to built-in text when the i18n lookup returns null.
	_moduleName  = getName    ();
	_description = getDescription ();
	_version     = "$Revision$";
	_authorEmailAddress = "alignstretch-dev@lists.example";
    }
 
    public void initialize(Core core) throws Exception {
	// Every menu and event registration goes through _core, so initialize must succeed before
	// addMenus or addEvtHandlers.
	if (core == null) throw new NullPointerException("core");
	_core = core;
    }
  
    public static String intl(String key) {
	return _i18n.getstr(key);
    }

    public String getName() {
	String name = intl("Module_name");
	if (name == null) return "AlignStretch: ";
	return name;
    }
  
    public String getVersion() {
	return _version;
    }
  
    public String getDescription() {
	String desc = intl("Module_description");
	if (desc == null) return "Provides Alignment/" + STRETCH_TXT +
			      " functionality";
	return desc;
    }
  
    public void registerDSTypes() throws Exception {
    }
  
    public void registerPopupTypes() throws Exception {
    }
  
    public void addMenus() throws Exception { 
	// A failure to create the Format menu is only logged, so the item additions below are still
	// attempted; their own failures propagate to the caller.
	try {
	    MenuParams mp = new MenuParams(FORMAT_TXT, 2000, 'O');
	    _core.addWndMenu(this, "CMapWnd", FORMAT_TXT, mp);
	} catch (Exception xcp) {
	    smsg("Alignment is not adding the Format menu for CMapWnd");
	}
    
	MenuItemParams mip = new MenuSeparatorParams(3999);
	// The menu paths built here must match those in addEvtHandlers and setAlignStretchMenuItemsFor
	// character for character, since items are identified by path.
	_core.addWndMenuItem(this, "CMapWnd",
			     FORMAT_TXT + "/--------", mip);

	mip = new MenuItemParams(ALIGN_TXT + "...", 4000, 'G');
	_core.addWndMenuItem(this, "CMapWnd", 
			     FORMAT_TXT + "/" + ALIGN_TXT + "...", mip);

	mip = new MenuItemParams(STRETCH_TXT + "...", 4500, 'E');
	_core.addWndMenuItem(this, "CMapWnd", 
			     FORMAT_TXT + "/" + STRETCH_TXT + "...", mip);
    }
  
    public void addEvtHandlers() throws Exception {
	int execType = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;

	// Handlers are named by string, so renaming AlignMenuItemHandler, StretchMenuItemHandler or
	// the two Evt handlers requires updating these registrations.
	_core.registerForWndMenuItemEvt(this, "CMapWnd",
					FORMAT_TXT + "/" + ALIGN_TXT + "...", 
					new MenuItemChosenEvt(), this, 
					"AlignMenuItemHandler", execType);	
	_core.registerForWndMenuItemEvt(this, "CMapWnd",
					FORMAT_TXT + "/" + STRETCH_TXT + "...", 
					new MenuItemChosenEvt(), this,
					"StretchMenuItemHandler", execType);	
	// Voting for Format/Align/Stretch menu items:
	_core.registerForWndMenuItemEnableVoting(this,"CMapWnd",
						 FORMAT_TXT + "/" + ALIGN_TXT   + "...",
						 false);
	_core.registerForWndMenuItemEnableVoting(this,"CMapWnd",
						 FORMAT_TXT + "/" + STRETCH_TXT + "...",
						 false);
	// Register to receive selections from cmaps:
	_core.registerForModuleEvt(this, new CMapEntitySelectionEvt(), 
				   this, "CMapEntitySelectionEvtHandler", execType );
	// Register for CMapDSChangedEvt so we can change menu items as focus goes
	// from one cmap to another:

	_core.registerForModuleEvt( this, new CMapDSChangedEvt(), 
				    this, "CMapDSChangedEvtHandler", execType );

    }

    public void addDSInstances() throws Exception { }
  
    public void getFromCore() throws Exception { }
  
    public void initCompleted() {
    }
  
    public boolean okToTerminate() {
	return true;
    }
  
    public void preliminaryCleanup() throws Exception { }
  
    public void finalCleanup() { }
  
    public String getAuthorAddress() {
	return _authorEmailAddress;
    }

    //*************************************************************************
    //---------------------------------------------------------------------------------------
    //                    CMapEntitySelectionEvt Handler
    //---------------------------------------------------------------------------------------
    //*************************************************************************
    // Every time a cmap selects or deselects entities, we get an event:
  
    public void CMapEntitySelectionEvtHandler(CMapEntitySelectionEvt cevt) {
	// Recomputes the enable vote for the component whose selection changed.
	setAlignStretchMenuItemsFor(cevt._cmapComp);
    }

    //*************************************************************************
    //---------------------------------------------------------------------------------------
    //                    CMapDSChangedEvt Handler
    //---------------------------------------------------------------------------------------
    //*************************************************************************
  
    public void CMapDSChangedEvtHandler( CMapDSChangedEvt cevt ) {
    	// Recomputes the vote for the newly focused map so the items reflect its selection rather
    	// than the previous map's.
    	setAlignStretchMenuItemsFor(cevt._cmapComp);
    }

    //*************************************************************************
    //*************************************************************************
  
    private void setAlignStretchMenuItemsFor(CMapComponent cmc) {
	CoreWnd cwnd = cmc.getContainingCoreWnd();
	Enumeration en = cmc.getSelectedGraphicalEntitys();
	try {
	    int nodesCount = 0;
	    // Only GraphicalConcept and GraphicalLinkingPhrase entities count, and counting stops at
	    // two because only that threshold matters. The menu handlers later count every
	    // GraphicalNode, so their own two-node check still applies.
	    while (en.hasMoreElements() && nodesCount < 2) {
		GraphicalEntity ge = (GraphicalEntity)en.nextElement();
		if (!((ge instanceof GraphicalConcept)) && !((ge instanceof GraphicalLinkingPhrase)))
		    continue;
		nodesCount++;
	    }
	    // Enable the Format/... menu items
	    if (nodesCount >= 2) {
		// Enable using a vote
		cwnd.setMenuItemEnableVote(this, FORMAT_TXT +
					   "/" + ALIGN_TXT   + "...", true);
		cwnd.setMenuItemEnableVote(this, FORMAT_TXT +
					   "/" + STRETCH_TXT + "...", true);
	    } else {
		// Disable using a vote
		cwnd.setMenuItemEnableVote(this, FORMAT_TXT +
					   "/" + ALIGN_TXT   + "...", false);
		cwnd.setMenuItemEnableVote(this, FORMAT_TXT +
					   "/" + STRETCH_TXT + "...", false);
	    }
	} catch (Exception e) {}
    }

    //*************************************************************************
    //---------------------------------------------------------------------------------------
    //                    STRETCH METHODS
    //---------------------------------------------------------------------------------------
    //*************************************************************************
  
    public void StretchMenuItemHandler(MenuItemChosenEvt e) throws Exception {
	smsg("Stretch Menu Item selected");
    
	// These vars will be needed by doStretch(), okStretch(), and cancelStretch():
	initializeGlobalVars( e );
    
	if(_nselected<2) {
	    msg( intl("Stretch_message"), intl("Please_select_two") );
	    return;
	}

	// Taken before any preview is applied, so cancel can restore it and okStretch can offer it as
	// undo.
	_origLayout = new RestoreInfoCMapLayout( _GCMap, _selectedNodes, 
						 _canvasW, _canvasH ) ;
    
	StretchDialog sd = new StretchDialog(_pFrame, _thisModule);
    
	sd.setVisible(true);
    }

    /**
     * Initialize several global vars.
     */
    private void initializeGlobalVars(MenuItemChosenEvt e) {
	// The cast holds because both handlers are registered only for CMapWnd menus.
	CMapWnd cw = (CMapWnd)e.menuContainer;
	_pFrame = cw.getDialogParentFrame();
	_CMComp = cw.getCMapComponentInFocus();
	_GCMap  = _CMComp.getGraphicalConceptMapRef();
	_canvasW  = _GCMap.getCanvasWidth();
	_canvasH  = _GCMap.getCanvasHeight();
      
	// Resets the stretch result size so a new session never inherits a grown canvas from an
	// earlier one.
	_newWidth=_canvasW;
	_newHeight=_canvasH;
      
	_baryX=0.0;
	_baryY=0.0;
      
	_selectedNodes   = new Vector();
	_selectionCoords = new Vector();
	Enumeration en = _CMComp.getSelectedGraphicalEntitys();
	while (en.hasMoreElements()) {
	    GraphicalEntity ge = (GraphicalEntity)en.nextElement();
      
	    // Non-node entities are skipped, which keeps _selectedNodes and _selectionCoords
	    // index-aligned.
	    if (ge instanceof GraphicalNode) {
		GraphicalNode vnode = (GraphicalNode) ge;
		_selectedNodes.addElement(vnode);
		_selectionCoords.addElement(new Point(vnode.getX(),
						      vnode.getY()));
      
		_baryX += (double)vnode.getX();
		_baryY += (double)vnode.getY();
	    }
	}
	_nselected =_selectedNodes.size();
      
	//Calculate geometry
	if (_nselected>0) {
	    _baryX /= _nselected;
	    _baryY /= _nselected;
	}
    }

    /**
     * exp(s*LOG_BASE) equals 1.3^(s/5), so every 5 slider units scale distances by 1.3: s=10 gives
     * 1.69, s=0 gives 1, s=-5 gives about 0.77.
     */
    private static final double LOG_BASE=Math.log(1.3)/5.0; 
  
    /**
     * Previews one stretch by scaling each node's original offset from the barycenter, shrinking
     * the slider and restarting when a node would cross the left or top edge. It applies the
     * result without undo.
     */
    protected synchronized void doStretch(StretchDialog sd) {
	// Limit things to avoid getting stuck.

	GraphicalNode v;
	int newx, newy;
      
	// Only the first _nselected slots are used.
	int[] anewx=new int[_nselected+1];
	int[] anewy=new int[_nselected+1];
      
	int retries=0;
      
	_newWidth=_canvasW; _newHeight=_canvasH;

	// Setting i to -1 restarts the pass at node 0 after the loop increment. The retries bound
	// stops the pass after 15 restarts even if some node still does not fit.
	for(int i=0;i<_nselected && retries<15;i++) {
	    v=(GraphicalNode) _selectedNodes.elementAt(i);
	    Point p=(Point) _selectionCoords.elementAt(i);
      
	    anewx[i]=p.x;
	    anewy[i]=p.y;
      
	    // Calculate new coordinates
      
	    double lx,ly,newlx,newly;
	    // Offsets are taken from the coordinates saved at menu time, so repeated previews do not
	    // compound.
	    lx=p.x - _baryX;
	    ly=p.y - _baryY;
      
	    // The factor to multiply the distances from the barycenter by

	    double newcoef = Math.exp(sd._new * LOG_BASE); 
      
	    // Each axis is scaled only when its dialog flag is set; the other axis keeps its original
	    // offset.
	    newlx = sd._chgX ? newcoef * lx : lx;
	    newly = sd._chgY ? newcoef * ly : ly;
      
	    newx=(int) Math.round(_baryX + newlx);
	    newy=(int) Math.round(_baryY + newly);
      
	    // getX is treated as the node center, so the left edge is x minus half the width rounded
	    // up. If it goes negative, the slider drops to 85 percent (20 becomes 17, then 14) and the
	    // whole pass reruns.
	    if( newx-((v.getWidth()+1)/2)<0 ) {
		sd.changeSlider((int)(0.85*sd._new));
		i=-1;
		retries++;
	    } else {
		if( newy-((v.getHeight()+1)/2)<0 ) {
		    sd.changeSlider((int)(0.85*sd._new));
		    i=-1;
		    retries++;
		} else {
		    anewx[i]=newx; anewy[i]=newy;
		    // The canvas grows to hold each node's right and bottom edge but never shrinks below
		    // the size it had at menu time.
		    _newWidth=Math.max(newx+((v.getWidth()+1)/2),_newWidth);
		    _newHeight=Math.max(newy+((v.getHeight()+1)/2),_newHeight);
		}
	    }
	}

	// If the retries ran out before a full pass, fall back to the original layout.
	if(retries>=15) {
	    // After 15 restarts the slider is zeroed and every node keeps its original position on the
	    // original canvas.
	    sd.changeSlider(0);
	    for(int i=0;i<_nselected;i++) {
		Point p=(Point) _selectionCoords.elementAt(i);
		anewx[i]=p.x; anewy[i]=p.y;
	    }
	    _newWidth=_canvasW; _newHeight=_canvasH;
	}

	// make a vector of RestoreInfoNodes representing the new result
	_stretchVRestoreInfos = new Vector( _nselected );
	for(int i=0;i<_nselected;i++) {
	    v=(GraphicalNode) _selectedNodes.elementAt(i);
	    _stretchVRestoreInfos.addElement(new RestoreInfoNode(v, anewx[i], anewy[i]));
	}
	RestoreInfoCMapLayout stretchNewLayout = new RestoreInfoCMapLayout( _GCMap, _stretchVRestoreInfos, 
									    _newWidth, _newHeight ) ;
	// Applied without undo so that dragging the slider adds no undo entries; okStretch re-posts
	// the same layout with undo.
	applyChanges( stretchNewLayout, "Stretch", false );
    }
  
    /**
     * Depends on doStretch having filled _stretchVRestoreInfos and the new size, and must run
     * before clearGlobalVars because applyChanges reads _CMComp and _origLayout. One undo returns
     * to the pre-dialog layout.
     */
    protected void okStretch() {
	RestoreInfoCMapLayout stretchNewLayout = new RestoreInfoCMapLayout( _GCMap, _stretchVRestoreInfos, 
									    _newWidth, _newHeight ) ;
	applyChanges( stretchNewLayout, "Stretch", true );
	smsg("Stretch was okayed!!!");
	clearGlobalVars();
    }
  
    protected void cancelStretch(StretchDialog sd) {
	smsg("Stretch was cancelled");
	// Re-posts the snapshot without undo, erasing any applied preview.
	applyChanges( _origLayout, "Stretch", false );
	clearGlobalVars();
    }

    //*************************************************************************
    //---------------------------------------------------------------------------------------
    //                    ALIGN METHODS
    //---------------------------------------------------------------------------------------
    //*************************************************************************
    public void AlignMenuItemHandler( MenuItemChosenEvt e ) throws Exception {
	smsg("Align Menu Item selected");
    
	// Initialize global vars and parent frame object 
	initializeGlobalVars( e );
    
	// Fail if less than two selected
	if(_nselected < 2) {
	    msg( intl("Align_message"), intl("Please_select_two") );
	    return;
	}

	// Save current arrangement & sizes
	_origLayout = new RestoreInfoCMapLayout( _GCMap, _selectedNodes, 
						 _canvasW, _canvasH );
    
	// Show dialog
	AlignmentDLG ad=new AlignmentDLG(_pFrame, _thisModule);
    
	// Unlike stretch, alignment has no preview step; the dialog's settings are consumed by
	// doAlignment.
	ad.run();
    }
  
    /**
     * Places the selected nodes relative to the guiding rectangle, optionally spacing them evenly
     * along the stacking axis, and applies the result once with undo.
     */
    protected synchronized void doAlignment( AlignmentDLG ad ) {
	smsg("Doing alignment of selected nodes");

	DrawingContext dc = _CMComp.getDrawingContext();
    
	// Left, center and right stack the boxes in a column, while the other alignments place them in
	// a row.
	boolean vertical=(ad._iAlignment==AlignmentDLG.ALIGNMENT_CENTER ||
			  ad._iAlignment==AlignmentDLG.ALIGNMENT_LEFT ||
			  ad._iAlignment==AlignmentDLG.ALIGNMENT_RIGHT);
      
	Vector v=null;
	// gn is the first node in selection order, not sorted order; its bounds become
	// guidingRectangle.
	GraphicalNode gn 
	    = (GraphicalNode) _selectedNodes.elementAt(0);
      
	// sort the nodes in selection vector:
	v = GeneralUtils.sortNodesByCoords
	    (_selectedNodes,vertical,1,dc);
      
	// guidingRectangle will be the bounding rectangle of the first selected box.
	GraphicalNode first=(GraphicalNode) v.elementAt(0);
      
	int nelems=v.size(), gap;
      
	// lastx, lasty: position where the next box starts
	int lastx, lasty;

	Rectangle guidingRectangle=gn.getBounds(dc);
	Rectangle firstRectangle=first.getBounds(dc);
      
	// Pre-compute gap [spacing between nodes] to uniformly space nodes:

	if(ad._uniformSep && !ad._fixedGapFlag) {
	    int nboxes=0;
	    int lboxes=0;
	    int ltotal;
	    int vmin=0;
	    int vmax=0;
	    for(int i=0;i<nelems;i++) {
		Object obj= v.elementAt(i);
		if(obj instanceof GraphicalNode) {
		    nboxes++;
		    gn=(GraphicalNode)obj;
		    Rectangle curRect=gn.getBounds(dc);
		    if (gn instanceof GraphicalConcept) {
		    }
		    int vauxmin, vauxmax, l;
		    if(vertical) {
			vauxmin=curRect.y;
			l=curRect.height;
		    } else {
			vauxmin=curRect.x;
			l=curRect.width;
		    }
		    lboxes+=l;
		    vauxmax=vauxmin+l;
		    // nboxes==1 seeds the span with the first box so the zero defaults never count.
		    if(vmin>vauxmin || nboxes==1) vmin=vauxmin;
		    if(vmax<vauxmax || nboxes==1) vmax=vauxmax;
		}
	    }
	    ltotal=vmax-vmin;
	    if(ltotal>lboxes && nboxes>=2) {
		gap=1+(ltotal-lboxes)/(nboxes-1);
	    } else {
		// With overlapping boxes or fewer than two, a fixed gap of 5 is used.
		gap=5;
	    }
	// AlignmentDLG._gap is the static variable that will have the
	// gap from user input.
	} else {
	    gap=ad._gap;
	}
      
	if(vertical) {
	    lastx = guidingRectangle.x + guidingRectangle.width + gap - 1;
	    // boxes are stacked starting at the top of the first sorted box
	    lasty = firstRectangle.y;
	} else {
	    // A row starts at the left edge of the first sorted box.
	    lastx = firstRectangle.x;
	    lasty = guidingRectangle.y + guidingRectangle.height + gap - 1;
	}

	int newWidth=_GCMap.getCanvasWidth();
	int newHeight=_GCMap.getCanvasHeight();
      
	int newX,newY;

	Vector vselNewRestoreInfos = new Vector(v.size()+1);

	for(int i = 0; i < nelems; i++) {
	    gn     = (GraphicalNode) v.elementAt(i);  // boxes
        
	    gn.getBounds(dc);
	    Rectangle curRect=gn.getBounds(dc);
        
	    if (gn instanceof GraphicalConcept) {
	    }

	    // Positions are computed as box centers; unless a case below overrides it, a node keeps
	    // its current center.
	    newX=curRect.x+curRect.width/2;
	    newY=curRect.y+curRect.height/2;

	    // Besides the cross-axis alignment, each box advances the stacking cursor by its length
	    // plus gap-1. For example, LEFT with guiding x 40 and width 60 sets newX to 70.
	    if(AlignmentDLG._uniformSep) {
		switch (ad._iAlignment) {
		case AlignmentDLG.ALIGNMENT_LEFT:
		    newX=guidingRectangle.x+curRect.width/2;
		    newY=lasty+curRect.height/2;
		    lasty+=curRect.height+gap-1;
		    break;
		case AlignmentDLG.ALIGNMENT_CENTER:
		    newX=guidingRectangle.x+guidingRectangle.width/2;
		    newY=lasty+curRect.height/2;
		    lasty+=curRect.height+gap-1;
		    break;
		case AlignmentDLG.ALIGNMENT_RIGHT:
		    newX=guidingRectangle.x+guidingRectangle.width-curRect.width/2;
		    newY=lasty+curRect.height/2;
		    lasty+=curRect.height+gap-1;
		    break;
		case AlignmentDLG.ALIGNMENT_TOP:
		    newY=guidingRectangle.y+curRect.height/2;
		    newX=lastx+curRect.width/2;
		    lastx+=curRect.width+gap-1;
		    break;
		case AlignmentDLG.ALIGNMENT_MIDDLE:
		    newY=guidingRectangle.y+guidingRectangle.height/2;
		    newX=lastx+curRect.width/2;
		    lastx+=curRect.width+gap-1;
		    break;
		case AlignmentDLG.ALIGNMENT_BOTTOM:
		    newY=guidingRectangle.y+guidingRectangle.height-curRect.height/2;
		    newX=lastx+curRect.width/2;
		    lastx+=curRect.width+gap-1;
		    break;
		default:
		    break;
		}
	    } else {
		// Without uniform separation only the cross-axis coordinate changes; the stacking-axis
		// coordinate keeps the box's current center.
		switch (ad._iAlignment) {
		case AlignmentDLG.ALIGNMENT_LEFT:
		    newX=guidingRectangle.x+curRect.width/2;
		    break;
		case AlignmentDLG.ALIGNMENT_CENTER:
		    newX=guidingRectangle.x+guidingRectangle.width/2;
		    break;
		case AlignmentDLG.ALIGNMENT_RIGHT:
		    newX=guidingRectangle.x+guidingRectangle.width-curRect.width/2;
		    break;
		case AlignmentDLG.ALIGNMENT_TOP:
		    newY=guidingRectangle.y+curRect.height/2;
		    break;
		case AlignmentDLG.ALIGNMENT_MIDDLE:
		    newY=guidingRectangle.y+guidingRectangle.height/2;
		    break;
		case AlignmentDLG.ALIGNMENT_BOTTOM:
		    newY=guidingRectangle.y+guidingRectangle.height-curRect.height/2;
		    break;
		default:
		    break;
		}
	    }
      
	    gn.getBounds(dc);

	    // The canvas only grows, never shrinks, when a placed box would extend past it.
	    if((newX+curRect.width) > newWidth){ 
		newWidth=newX+curRect.width;
	    }

	    if( (newY+curRect.height) > newHeight ) {
		newHeight=newY+curRect.height;
	    }

	    vselNewRestoreInfos.addElement( new RestoreInfoNode(gn,newX,newY) ); 

	}

	RestoreInfoCMapLayout selNewLayout = new RestoreInfoCMapLayout( _GCMap, vselNewRestoreInfos,
									newWidth, newHeight ) ;
      
	// Applied with _origLayout as undo information, then the session fields are dropped.
	applyChanges( selNewLayout, "Alignment", true );
	clearGlobalVars();
    }
  
    private void applyChanges( RestoreInfoCMapLayout newLayout, String action, boolean undo ) {
	CMapModifyLayoutEvt mlevt;
	// With undo true, _origLayout is sent as restore information; otherwise null is sent.
	mlevt = new CMapModifyLayoutEvt( this, _CMComp,
					 newLayout, (undo ? _origLayout : null ) );
      
	try {
	    // Blocks until the reply arrives. Failures are logged and not rethrown, so callers still
	    // go on to clear their state.
	    synchronize( (ModuleEvt) mlevt, (ModuleEvt) new CMapModifiedLayoutEvt() );
	} catch (Exception xcp) {
	    smsg( "Xcp running synchronize() to apply " + action );
	    xcp.printStackTrace();
	}
    }
    //*************************************************************************
    //*************************************************************************
    protected EventSynchronizer synchronize(ModuleEvt evt, 
					    ModuleEvt replyEvt) throws Exception {
	// A fresh synchronizer per call posts the one event and expects exactly one reply of the given
	// type.
	EventSynchronizer es = new EventSynchronizer(_core, _thisModule);
    
	es.reset();
	es.addEventToPost(evt);
	es.addExpectedReplyEvent(replyEvt);
	es.setNrExpectedReplies(1);
	es.setTimeout(-1);
	es.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
    
	return es;
    }
  
    /**
     * Drops the map and selection references; _nselected, _selectionCoords and
     * _stretchVRestoreInfos are left as they are.
     */
    private void clearGlobalVars() {
	_CMComp=null;
	_GCMap=null;
	_selectedNodes=null;
	_origLayout=null;
    }
  
    // Is there any selected node?
    public boolean hasNodesSelected() {
	return _nselected>0;
    }
  
    // How many selected nodes?
    public int nNodesSelected() {
	return _nselected;
    }
  
    protected void smsg(String msg) {
	// Console trace with a fixed prefix; no dialog is shown.
	System.out.println("ALIGNSTRETCH: " + msg);
    }
  
    // Wrapper for an 'ok' dialog:
    private void msg( String title, String msg ) {
	MsgDialog md = new MsgDialog(title,msg,true);
	md.setVisible(true);
    }
  
    private void msg( String title, String msg1, String msg2 ) {
	MsgDialog md = new MsgDialog( title, msg1, msg2, true );
	md.setVisible(true);
    }
}

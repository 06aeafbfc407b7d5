package nlk.cmap;

import core.base.Core;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapCenteredViewPortEvt;
import nlk.event.cmap.CMapCopyEntityEvt;
import nlk.event.cmap.CMapCopySelectedEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeselectEntityEvt;
import nlk.event.cmap.CMapDragSelectEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapHideResourceLinksEvt;
import nlk.event.cmap.CMapLassoSelectEvt;
import nlk.event.cmap.CMapMapEditModeSetEvt;
import nlk.event.cmap.CMapMergeNodesEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyConnectionDirectionEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityEditLockEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyEntityTransparencyEvt;
import nlk.event.cmap.CMapModifyEntityVisibilityEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.CMapOrphanResourceGroupEvt;
import nlk.event.cmap.CMapPasteFromClipboardEvt;
import nlk.event.cmap.CMapRegisterListenersEvt;
import nlk.event.cmap.CMapRemoveNodeFromBigNodeEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRepaintEntityEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSetMapEditModeEvt;
import nlk.event.cmap.CMapSetRolloverFocusEvt;
import nlk.event.cmap.CMapShowResourceLinksEvt;
import nlk.event.cmap.CMapStartNewConnectionEvt;
import nlk.event.cmap.CMapStartTextEditNodeEvt;
import nlk.event.cmap.CMapStopNewConnectionEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.cmap.CMapUpdateNewConnectionEvt;
import nlk.event.cmap.GCMapModifiedLayoutEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.CMapUpdateListener;

/**
 * This module takes events concerned with the rendering of entities and modifying them in a CMapComponent.
 */
public class CMapRenderMod implements core.base.Module, CMapUpdateListener {
	protected Core _core;

	/**
	 * The core stored here is used later when handlers are registered and settings are read, so
	 * this must run first.
	 */
	public void initialize(Core c) throws Exception {
		_core = c;
	}

	@Override
	public String getName() {
		return "CMap Rendering Module";
	}

	public String getVersion()
	{  
		// An expanded keyword such as "$Revision: 123 $" is cut to "123" by dropping the
		// 11-character prefix and the 2-character trailer; the bare 10-character keyword is
		// returned unchanged.
		String version = "$Revision$";     
		// strip the keyword prefix and trailer when the revision has been expanded
		if (version.length() > 13)
			version = version.substring(11, version.length() - 2);
		return version;
	}   
	
	public String getDescription() {
		return "This Module is responsible for Rendering Concept Maps and handling the Core Events that are used to dynamically modify them.";
	}
	
	public void registerDSTypes() throws Exception {
		// No DSTypes that this Module is concerned with
	}

	public void registerPopupTypes() throws Exception {
		// No PopupTypes that this Module is concerned with
	}
	
	public void addMenus() throws Exception {
		// No menus that this Module involves (by itself)
	}
	
	public void addEvtHandlers() throws Exception { 
		// Every handler in this module is registered with the same execution type.
		int execType = 5;
		
	  	// Each handler is given by name as a string, so renaming a handler method requires
	  	// changing its string here too.
	  	_core.registerForModuleEvt(this, new CMapRegisterListenersEvt(), this, "hndlRegisterListeners", execType);
	  	_core.registerForModuleEvt(this, new CMapCopyEntityEvt(), this, "hndlCopyEntity", execType);
	  	_core.registerForModuleEvt(this, new CMapPasteFromClipboardEvt(), this, "hndlPasteFromClipboard", execType);
	  	_core.registerForModuleEvt(this, new CMapSelectEntityEvt(), this, "hndlSelectEntity", execType);
	  	_core.registerForModuleEvt(this, new CMapDeselectEntityEvt(), this, "hndlDeselectEntity", execType);
	  	_core.registerForModuleEvt(this, new CMapStartTextEditNodeEvt(), this, "hndlStartTextEditNode", execType);
	  	_core.registerForModuleEvt(this, new CMapStopTextEditNodeEvt(), this, "hndlStopTextEditNode", execType);
	  	_core.registerForModuleEvt(this, new CMapModifyEntityLocationEvt(), this, "hndlModifyEnitityLocation", execType);
	  	_core.registerForModuleEvt(this, new CMapModifyEntityEditLockEvt(), this, "hndlModifyEntityEditLock", execType);
	  	_core.registerForModuleEvt(this, new CMapAddEntityEvt(), this, "hndlAddEntity", execType);
	  	_core.registerForModuleEvt(this, new CMapStartNewConnectionEvt(), this, "hndlStartNewConnection", execType);
	  	_core.registerForModuleEvt(this, new CMapUpdateNewConnectionEvt(), this, "hndlUpdateNewConnection", execType);
	  	_core.registerForModuleEvt(this, new CMapStopNewConnectionEvt(), this, "hndlStopNewConnection", execType);
	  	_core.registerForModuleEvt(this, new CMapDeleteEntityEvt(), this, "hndlDeleteEntity", execType);
	  	_core.registerForModuleEvt(this, new CMapRepaintEntityEvt(), this, "hndlRepaint", execType);
	  	_core.registerForModuleEvt(this, new CMapModifyEntityCtrlPtEvt(), this, "hndlModifyCtrlPt", execType);	
 	  	_core.registerForModuleEvt(this, new CMapShowResourceLinksEvt(), this, "hndlShowResourceLinks", execType);
	  	_core.registerForModuleEvt(this, new CMapSetRolloverFocusEvt(), this, "hndlSetRolloverFocus", execType);
	  	_core.registerForModuleEvt(this, new CMapHideResourceLinksEvt(), this, "hndlHideResourceLinks", execType);
	  	_core.registerForModuleEvt(this, new CMapLassoSelectEvt(), this, "hndlLassoSelect", execType);	
	  	_core.registerForModuleEvt(this, new CMapDragSelectEvt(), this, "hndlDragSelect", execType);
	  	_core.registerForModuleEvt(this, new CMapModifyEntityTextEvt(), this, "hndlModifyEntityText", execType);
	  	_core.registerForModuleEvt(this, new CMapAddStylesEvt(), this, "hndlAddStyles", execType);
	  	_core.registerForModuleEvt(this, new CMapRemoveStylesEvt(), this, "hndlRemoveStyles", execType);
	  	_core.registerForModuleEvt(this, new CMapAddNodeToBigNodeEvt(), this, "hndlAddNodeToBigNode", execType);
	  	_core.registerForModuleEvt(this, new CMapRemoveNodeFromBigNodeEvt(), this, "hndlRemoveNodeFromBigNode", execType);
	  	_core.registerForModuleEvt(this, new CMapExpandShrinkBigNode(), this, "hndlExpandShrinkBigNode", execType);
	  	_core.registerForModuleEvt(this, new CMapMergeNodesEvt(), this, "hndlMergeNodes", execType);
	  	_core.registerForModuleEvt(this, new CMapReplaceEntityEvt(), this, "hndlReplaceEntity", execType);
	  	_core.registerForModuleEvt(this, new CMapModifyEntityVisibilityEvt(), this, "hndlEntityVisibilityEvts", execType);
	  	_core.registerForModuleEvt(this, new CMapCenterViewPortEvt(), this, "hndlCenterViewPortEvt", execType);		
	  	_core.registerForModuleEvt(this, new CMapModifyLayoutEvt(), this, "hndlCMapModifyLayoutEvt", execType);		
	  	_core.registerForModuleEvt(this, new CMapModifyEntityTransparencyEvt(), this, "hndlEntityTransparencyEvts", execType);
	  	_core.registerForModuleEvt(this, new CMapOrphanResourceGroupEvt(), this, "hndlCMapOrphanResourceGroupEvt", execType);
	  	_core.registerForModuleEvt(this, new CMapSetMapEditModeEvt(), this, "hndlSetMapEditModeEvt", execType);
	  	_core.registerForModuleEvt(this, new CMapModifyConnectionDirectionEvt(), this, "hndlCMapModifyConnectionDirectionEvt", execType);
   }
		
	public void addDSInstances() throws Exception {
		// no DSInstances that this Module is dependent on.
	}

	public void getFromCore() throws Exception {
		// no DSInstances that this Module must retrieve from Core
	}

	public void initCompleted() {
		// Without app settings, _workingDir stays an empty string.
		CMapSettings cmapSettings = (CMapSettings) _core.getAppSettings();
		if (cmapSettings != null)
			_workingDir = cmapSettings.getWorkingDirectory();
	}
	
	public boolean okToTerminate() {
		return true;
	}
	
	public void preliminaryCleanup() throws Exception {
		// nothing to be taken care of.
	}
	
	public void finalCleanup() {
		// nothing to be taken care of.	
	}
	
	public String	getAuthorAddress()
	{
		return "maintainer@cmap.example";
    }
	
		///////////////////////////////////////////
		// Internal Workings for This Module    //
		/////////////////////////////////////////
		
		// These values need to be stored between events, but are only useful during the processing on one mouse drag.
	public CMapComponent _cmcOrigin = null; 
	public Point _ptOrigin = null;
	public CMapComponent _cmcLastUpdate = null;										
  	protected String _origText = "????"; // must be unique so we can detect changes and then update values.
  	protected Vector _origTextStyles = null;
  	protected Vector _origGroupNodes = null;
  	protected Vector _origGroupNodeCenters = null;
 	protected String _workingDir = "";
	
	
	//////////////////////////////////////////
	// Event Handlers for This Module       //
	/////////////////////////////////////////

	public void hndlSetMapEditModeEvt(CMapSetMapEditModeEvt cme) {
		// Mode 0 permits everything; mode 3 permits only modules named in the list, mode 4 defers
		// to the authenticator, and any other nonzero mode refuses the change.
		if (cme._cmapComp.getEditMode() != 0) {
			boolean bEditable = false;
			int editMode = cme._cmapComp.getEditMode();
			if (editMode == 3) {
				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
					bEditable = true;
			} else if (editMode == 4) {
				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme))
					bEditable = true;
			}
			
			if (bEditable == false) {
				// this module is attempting to change the edit mode, but it isn't allowed.
				CMapMapEditModeSetEvt replyEvt = new CMapMapEditModeSetEvt(this);
				// The refusal reply copies the request's action id, component and name so the
				// requester can match it, and _xcp marks it as refused.
				replyEvt._actionId = cme._actionId;
				replyEvt._cmapComp = cme._cmapComp;
				replyEvt._name = cme._name;
				replyEvt._xcp = new InvalidEditModeXcp();	
				cme.reply(replyEvt);
				return;
			}
		}
			
		// Mode, module list and authenticator are replaced together, so a null list or
		// authenticator in the request clears the old one.
		cme._cmapComp.setEditMode(cme._editMode);
		cme._cmapComp.setEditModeModuleList(cme._moduleList);
		cme._cmapComp.setEditModeCMapEventAuthenticator(cme._evtAuthenticator);
		CMapMapEditModeSetEvt cmems = new CMapMapEditModeSetEvt();
		cmems._actionId = cme._actionId;
		cmems._cmapComp = cme._cmapComp;
		cmems._name = cme._name;
		cme.reply(cmems);
	}
	
	public void hndlCenterViewPortEvt(CMapCenterViewPortEvt cvpevt) {
		boolean bEditable = true;
		// Only mode 4 can block centering; every other mode, including 2 and 3, lets it through.
		if (cvpevt._cmapComp.getEditMode() == 4) {
			CMapEventAuthenticator evtAuth = cvpevt._cmapComp.getEditModeCMapEventAuthenticator();
			if (evtAuth.isEventAllowed(cvpevt) == false)
				bEditable = false;
		}
		if (bEditable == false) {
			// the event is not allowed in the current edit mode.
			CMapCenteredViewPortEvt replyEvt = new CMapCenteredViewPortEvt(this);
			replyEvt._actionId = cvpevt._actionId;
			replyEvt._cmapComp = cvpevt._cmapComp;
			replyEvt._name = cvpevt._name;
			replyEvt._xcp = new InvalidEditModeXcp();	
			cvpevt.reply(replyEvt);
			return;			
		}
		// A failure to center is only logged, and a success reply is still sent.
		try {
			System.out.println("Running CMapRenderMod.hndlCenterViewPortEvt()");
			cvpevt._cmapComp.centerInViewableArea(cvpevt._x, cvpevt._y);
		} catch (Exception xcp) {
			System.out.println("Exception trying to center viewport:");
			xcp.printStackTrace();
		}
		
		// The success reply carries the request itself rather than copying its action id,
		// component and name.
		CMapCenteredViewPortEvt centeredEvt = new CMapCenteredViewPortEvt(this);
		centeredEvt._centerViewPortRequestingEvt = cvpevt;
		cvpevt.reply(centeredEvt);
	}
	
	public void hndlCMapModifyLayoutEvt(CMapModifyLayoutEvt mlevt) {
		// A null component is allowed here, and then the edit-mode check is skipped entirely.
		if (mlevt._cmapComp != null && mlevt._cmapComp.getEditMode() != 0) {
			boolean bEditable = false;
			int editMode = mlevt._cmapComp.getEditMode();
			if (editMode == 3) {
				Vector ModList = mlevt._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(mlevt.getOriginatingModule().getName()))
					bEditable = true;
			} else if (editMode == 4) {
				CMapEventAuthenticator evtAuth = mlevt._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(mlevt))
					bEditable = true;
			}
			
			if (bEditable == false) {
				// the event is not allowed in the current edit mode.
				CMapModifiedLayoutEvt replyEvt = new CMapModifiedLayoutEvt(this);
				replyEvt._actionId = mlevt._actionId;
				replyEvt._cmapComp = mlevt._cmapComp;
				replyEvt._ge = mlevt._gcmap;
				replyEvt._name = mlevt._name;
				replyEvt._xcp = new InvalidEditModeXcp();	
				mlevt.reply(replyEvt);
				return;
			}
		}		
		
		try {
			System.out.println("CMapRenderMod: running hndlCMapModifyLayoutEvt()");
			CMapComponent cmc = mlevt._cmapComp;
			GraphicalConceptMap gcmap = mlevt._gcmap;
			RestoreInfoCMapLayout ricmap = mlevt._newLayout;
			
			// Every node and control point is shifted by the layout minimum so the layout's
			// top-left lands at zero, e.g. minX 40 turns a node at x 100 into x 60.
			int minX = ricmap.getMinX();
			int minY = ricmap.getMinY();
			
			Enumeration vn = ricmap.getRestoreInfosNodes();
			while (vn.hasMoreElements()) {
				RestoreInfoNode rin = (RestoreInfoNode)vn.nextElement();
				GraphicalNode gn = rin.getGNode();
				gn.getNodeRef();
				gn.setX(rin.getX() - minX);
				gn.setY(rin.getY() - minY);
				gn.setExpandedStatus(rin.getExpanded());
			}
			
			Enumeration ve = ricmap.getRestoreInfosEdges();
			while (ve.hasMoreElements()) {
				RestoreInfoEdge rie = (RestoreInfoEdge)ve.nextElement();
				
				GraphicalConnection gc = rie.getGraphicalConnection();
				StyleSheet ss = gc.getStyleSheet();
				if (ss == null) {
					ss = new StyleSheet();
					gc.setStyleSheet(ss);
				}
				
				// translate the layout edge style into a connection line style
				int i = rie.getStyle();
				// Layout styles 3, 2 and 4 become line styles 3, 4 and 5; any other value falls
				// back to 1.
				int j = 0;
				if (i == 3)
					j = 3;
				else if (i == 2)
					j = 4;
				else if (i == 4) 
					j = 5;
				else
					j = 1;
				ss.put("nlk.base.graphicalconnection.line.style", Integer.valueOf(j));
				
				// Old control points are cleared first so the connection ends up with only the
				// layout's points.
				gc.removeAllControlPoints();
				
				Enumeration ep = rie.getPoints();
				Enumeration ec = rie.getSavedCoordinates();
	
				// The saved coordinates are read in step with the points, so there must be at
				// least as many of them as points; a shortfall throws, the outer catch logs it,
				// and edges already processed keep their new points.
				while (ep.hasMoreElements()) {
					ExtPoint extp = (ExtPoint)ep.nextElement();
					Point p = (Point)ec.nextElement();
	
					extp.x = p.x - minX;
					extp.y = p.y - minY;
	
					gc.addControlPointRef(extp);
				}
			}

			// The canvas needs the larger of the layout size and the far edge of the map's edit
			// bounds, e.g. a layout 800 wide whose bounds end at x 950 gives 950.
			int w = mlevt._newLayout.getCanvasWidth(); // use original layout sizes
			int h = mlevt._newLayout.getCanvasHeight();
			if (cmc != null) {
				Rectangle r = new Rectangle();
				r.setFrame(gcmap.getEditBounds2D(cmc.getDrawingContext()));
				w = Math.max(r.x + r.width, w);
				h = Math.max(r.y + r.height, h);
			}
			// A locked canvas keeps its size, but the component below is still enlarged to fit the
			// content.
			if (gcmap.isCanvasSizeLocked() == false) {
				gcmap.setCanvasWidth(w);
				gcmap.setCanvasHeight(h);
			}
			if (cmc != null) {
				Dimension d = cmc.getSize();
				// The component only grows: each side becomes the larger of its current and needed
				// size, e.g. current 1000x400 and needed 800x600 give 1000x600.
				if (d.width < w || d.height < h) {
					if (d.width > w) w = d.width;
					if (d.height > h) h = d.height;
					cmc.setSize(w,h);
					// Validating the enclosing window makes the new size take effect in the
					// surrounding layout.
					Window window = SwingUtilities.getWindowAncestor(cmc);
					if (window != null) {
						window.validate();
					}
				}
								
				cmc.redrawAll();

				JScrollPane jsp = cmc.getContainingScrollPane();
				if (jsp != null)
					jsp.revalidate();
			}
		} catch (Exception xcp) {
			System.out.println("CMapRenderMod: Xcp running hnldCMapModifyLayoutEvt:");
		    xcp.printStackTrace();
		}

		// With no component the map was changed without a view, so a different reply type is sent
		// and it carries no undo event.
		if (mlevt._cmapComp == null) {
			GCMapModifiedLayoutEvt gmle = new GCMapModifiedLayoutEvt(this);
			gmle._actionId = mlevt._actionId;
			gmle._gcmap = mlevt._gcmap;
			gmle._modifyLayoutRequestingEvt = mlevt;
			System.out.println("CMapRenderMod: About to post GCMapModifiedLayoutEvt");
			mlevt.reply(gmle);
			System.out.println("CMapRenderMod: GCMapModifiedLayoutEvt has been post");
		} else {
			CMapModifiedLayoutEvt modifiedLayoutEvt = new CMapModifiedLayoutEvt(this);
			modifiedLayoutEvt._actionId = mlevt._actionId;
			modifiedLayoutEvt._cmapComp = mlevt._cmapComp;
			modifiedLayoutEvt._name = mlevt._name;
			modifiedLayoutEvt._modifyLayoutRequestingEvt = mlevt;			
			// Without a previous layout the reply carries the map in _ge; with one it carries
			// instead an undo event built from both layouts.
			if (mlevt._prvLayout == null) {
				modifiedLayoutEvt._ge = mlevt._gcmap;
			} else {
				CMapModifyLayoutEvt undoLayoutEvt = new CMapModifyLayoutEvt(this, mlevt._cmapComp, mlevt._prvLayout, mlevt._newLayout);
				undoLayoutEvt._actionId = mlevt._actionId;
				undoLayoutEvt._name = mlevt._name;
				undoLayoutEvt._cmapComp = mlevt._cmapComp;
				modifiedLayoutEvt._undoEvents.add(undoLayoutEvt);
			}
			System.out.println("CMapRenderMod: About to post CMapModifiedLayoutEvt");
			mlevt.reply(modifiedLayoutEvt);
			System.out.println("CMapRenderMod: CMapModifiedLayoutEvt has been post");
		}
	}
	
	public void hndlCMapOrphanResourceGroupEvt(CMapOrphanResourceGroupEvt orge) {
		if (orge._cmapComp.getEditMode() != 0) {
			boolean bEditable = false;
			int editMode = orge._cmapComp.getEditMode();
			if (editMode == 3) {
				Vector ModList = orge._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(orge.getOriginatingModule().getName()))
					bEditable = true;
			} else if (editMode == 4) {
				CMapEventAuthenticator evtAuth = orge._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(orge))
					bEditable = true;
			}
			
			// A refusal here ends the handler without sending any reply, unlike the other
			// handlers.
			if (bEditable == false) {
				// the event is not allowed in the current edit mode.
				return;
			}
		}		
		
		// Only resource groups can be orphaned; any other entity kind is ignored without a reply.
		if (orge._cmapComp != null && orge._ge != null && orge._ge instanceof GraphicalResourceGroup) {
			orge._cmapComp.orphanResourceGroup((GraphicalResourceGroup)orge._ge);
			return;
		}
	}

	public void hndlCopyEntity(CMapCopyEntityEvt cme) {
		boolean bEditable = true;
		// Mode 2 blocks copying and mode 4 defers to the authenticator; mode 3 does not restrict
		// copying, since its module list is not consulted.
		if (cme._cmapComp.getEditMode() == 2)
			bEditable = false;
		if (cme._cmapComp.getEditMode() == 4) {
			CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
			if (evtAuth.isEventAllowed(cme) == false)
				bEditable = false;
		}
		if (bEditable == false) {
			return;
		}
		
		// The selection subtype copies every selected node and ignores _ge; otherwise only the
		// given entity is copied, and a null entity copies nothing.
		if (cme instanceof CMapCopySelectedEvt) {
			cme._cmapComp.copySelectedNodes();
		} else {
			if (cme._ge != null)
				cme._cmapComp.copyGraphicalEntity(cme._ge);
		}
	}
	
}

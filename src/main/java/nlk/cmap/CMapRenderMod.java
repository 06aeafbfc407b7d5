/*
 * Applies concept map editing requests arriving from the core to a CMapComponent and its graphical
 * entities, and answers most of them with a result event. addEvtHandlers binds every request type
 * to a handler method by name; a handler first checks the component's edit mode, then changes the
 * map through CMapComponent or directly on entities, and fills the result's undo list with the
 * requests that would reverse the change. Two groups of fields carry state between calls: the
 * connection-drag fields link the start, update and stop of a new connection across components,
 * and the _orig fields carry a node's pre-edit state from hndlStartTextEditNode to whichever
 * handler ends the edit. Selection changes, whether requested or reported through
 * selectionChanged, become typed select and deselect events through
 * generateSelectionChangedEvents.
 */
package nlk.cmap;

import core.base.Core;
import core.base.Module;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddConnectionCtrlPtEvt;
import nlk.event.cmap.CMapAddEntityCtrlPtEvt;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.event.cmap.CMapAddLinkingPhraseEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddResourcesEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapBidirectionalValueChangedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapCenteredViewPortEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptDeletedEvt;
import nlk.event.cmap.CMapConceptDeselectedEvt;
import nlk.event.cmap.CMapConceptSelectedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtAddedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtRemovedEvt;
import nlk.event.cmap.CMapConnectionDeselectedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapConnectionSelectedEvt;
import nlk.event.cmap.CMapCopyEntityEvt;
import nlk.event.cmap.CMapCopySelectedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeleteSelectedEntitiesEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapDeselectEntityEvt;
import nlk.event.cmap.CMapDeselectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDragSelectEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntityEditLockModifiedEvt;
import nlk.event.cmap.CMapEntityHiddenEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapEntityShownEvt;
import nlk.event.cmap.CMapEntitySmartlyHiddenEvt;
import nlk.event.cmap.CMapEntitySmartlyShownEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapEntityStylesRemovedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEntityTransparencyModifiedEvt;
import nlk.event.cmap.CMapEntityTransparencySmartlySetEvt;
import nlk.event.cmap.CMapEntityVisibilityModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapHideEntityEvt;
import nlk.event.cmap.CMapHideResourceLinksEvt;
import nlk.event.cmap.CMapHideVectorOfEntitiesEvt;
import nlk.event.cmap.CMapLassoSelectEvt;
import nlk.event.cmap.CMapLinkingPhraseAddedEvt;
import nlk.event.cmap.CMapLinkingPhraseDeletedEvt;
import nlk.event.cmap.CMapLinkingPhraseDeselectedEvt;
import nlk.event.cmap.CMapLinkingPhraseSelectedEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapMapEditModeSetEvt;
import nlk.event.cmap.CMapMergeNodesEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyConceptTextEvt;
import nlk.event.cmap.CMapModifyConnectionCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyConnectionDirectionEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityEditLockEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapModifyEntityRelativeLocationEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyEntityTransparencyEvt;
import nlk.event.cmap.CMapModifyEntityVisibilityEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.CMapModifyLinkingPhraseTextEvt;
import nlk.event.cmap.CMapModifySelectedRelativeLocationEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesEditLockEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapNewConnectionStartedEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapOrphanResourceGroupEvt;
import nlk.event.cmap.CMapPasteFromClipboardEvt;
import nlk.event.cmap.CMapRegisterListenersEvt;
import nlk.event.cmap.CMapRemoveConnectionCtrlPtEvt;
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRemoveNodeFromBigNodeEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapRepaintAllEntitiesEvt;
import nlk.event.cmap.CMapRepaintEntityEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapResourceGroupAddedEvt;
import nlk.event.cmap.CMapResourceLinkAddedEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapReverseVectorOfConnectionsEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapReversedVectorOfConnectionsEvt;
import nlk.event.cmap.CMapSelectAllConceptsEvt;
import nlk.event.cmap.CMapSelectAllConnectionsEvt;
import nlk.event.cmap.CMapSelectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectAllLinkingPhrasesEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.event.cmap.CMapSetMapEditModeEvt;
import nlk.event.cmap.CMapSetRolloverFocusEvt;
import nlk.event.cmap.CMapSetVectorOfEntitiesTransparencyEvt;
import nlk.event.cmap.CMapShowEntityEvt;
import nlk.event.cmap.CMapShowResourceLinksEvt;
import nlk.event.cmap.CMapShowVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSmartlyHideEntityEvt;
import nlk.event.cmap.CMapSmartlyHideVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSmartlySetEntityTransparencyEvt;
import nlk.event.cmap.CMapSmartlySetVectorOfEntitiesTransparencyEvt;
import nlk.event.cmap.CMapSmartlyShowEntityEvt;
import nlk.event.cmap.CMapSmartlyShowVectorOfEntitiesEvt;
import nlk.event.cmap.CMapStartDragSelectEvt;
import nlk.event.cmap.CMapStartLassoSelectEvt;
import nlk.event.cmap.CMapStartNewConnectionEvt;
import nlk.event.cmap.CMapStartTextEditNodeEvt;
import nlk.event.cmap.CMapStopDragSelectEvt;
import nlk.event.cmap.CMapStopLassoSelectEvt;
import nlk.event.cmap.CMapStopNewConnectionEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.cmap.CMapUpdateDragSelectEvt;
import nlk.event.cmap.CMapUpdateLassoSelectEvt;
import nlk.event.cmap.CMapUpdateNewConnectionEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeselectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesEditLockModifiedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesHiddenEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesShownEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSmartlyHiddenEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSmartlyShownEvt;
import nlk.event.cmap.CMapVectorOfEntitiesTransparencySetEvt;
import nlk.event.cmap.CMapVectorOfEntitiesTransparencySmartlySetEvt;
import nlk.event.cmap.CMapVectorOfNodesAddedToBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesRemovedFromBigNodeEvt;
import nlk.event.cmap.GCMapModifiedLayoutEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidEditModeXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapListener;
import nlk.util.CMapSettings;
import nlk.util.CMapUpdateListener;
import nlk.util.ComponentToImageFile;
import nlk.util.IconMapper;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.nodeTextHandlers.TextEditHandler;
import nlk.util.resourceChoosers.FileSystemEntry;

/**
 * This module takes events concerned with the rendering of entities and modifying them in a CMapComponent.
 * <p>
 * Handles concept map edit events and answers each one through cme.reply. The _orig fields hold
 * the state of one text edit at a time, set by hndlStartTextEditNode and overwritten by the next
 * edit.
 * <p>
 * Render module for concept map edits. Each handler checks edit rights, applies the change to the
 * event's CMapComponent and replies with a result event that carries undo events. Some paths
 * return without replying at all.
 * <p>
 * Each handler answers with a reply carrying the request's _actionId, _cmapComp and _name. On
 * failure the reply holds an _xcp. On success it holds undo events that reverse the change.
 * <p>
This Conceptual map module component. Handles conceptual map events that
displays a view of the map to the user.
 * <p>A module for rendering a CMap and handling events that require access at a
 * GraphicalConceptMap level.</p>
 */
public class CMapRenderMod implements core.base.Module, CMapUpdateListener {
	/**
	 * Core instance handed in by initialize; every registration in addEvtHandlers and every
	 * postModuleEvt call goes through it, so initialize has to run before either of them.
	 */
	protected Core _core;

	/**
	 * Only stores the core reference; handler registration is done separately by addEvtHandlers,
	 * which depends on this field already being set.
	 */
	public void initialize(Core c) throws Exception {
		_core = c;
	}

	@Override
	public String getName() {
		// Any edit-mode module list that should admit events originating from this module must
		// contain this exact string, because the specified-editors checks compare the originating
		// module's getName() by equality.
		return "CMap Rendering Module";
	}

	public String getVersion()
	{  
		// The keyword is trimmed only when it has been expanded: the unexpanded form is 10
		// characters, fails the length test and is returned unchanged, while a longer expanded
		// form loses its first 11 and its last 2 characters.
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
	
	/**
	 * Each registration names its handler by string, so the string must match the public method
	 * name exactly as spelled, including hndlModifyEnitityLocation; a renamed method is not caught
	 * by the compiler. Several handlers branch on subclasses of the registered event, so one
	 * registration serves a whole family of related requests.
	 */
	public void addEvtHandlers() throws Exception { 
		// Both core flags are OR-ed into one mask that every registration below shares.
		int execType = Core.EXEC_SYNC | Core.EXEC_ANY_THREAD;
		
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

	/**
	 * Runs after initialization; the cast assumes the core's application settings are a
	 * CMapSettings. When no settings exist _workingDir keeps its initial value and pasted
	 * clipboard images are saved relative to it.
	 */
	public void initCompleted() {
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
	/**
	 * Start point of the connection being drawn, in the origin component's map coordinates;
	 * hndlStartNewConnection replaces the raw press point with connection point 0 of the node when
	 * the drag starts on a node, and hndlUpdateNewConnection converts it into other components.
	 */
	public Point _ptOrigin = null;
	/**
	 * Component that most recently received an update for the current drag; it differs from
	 * _cmcOrigin once the pointer has moved into another CMapComponent, and the update and stop
	 * handlers use that difference to end the extra rubber band drawn there.
	 */
	public CMapComponent _cmcLastUpdate = null;										
	/**
	 * Read by hndlStopTextEditNode as the text to restore on undo. Together with _origTextStyles
	 * it must hold the pre-edit state when a text edit stops.
	 * <p>
	 * Undo data for a text edit interrupted by a BigNode expand or shrink. The group vectors are
	 * consumed and reset to null when used.
	 */
  	protected String _origText = "????"; // must be unique so we can detect changes and then update values.
  	/**
  	 * String forms of the node's local styles at the start of the edit. hndlStopTextEditNode
  	 * clones it into its undo request, so a start has to have run before the first stop;
  	 * hndlExpandShrinkBigNode does not use it.
  	 */
  	protected Vector _origTextStyles = null;
	/**
	 * Parallel to _origGroupNodeCenters: index i of one matches index i of the other. Both are
	 * null when the edited node has no parent group node.
	 * <p>
	 * Parallel to _origGroupNodeCenters: entity i is restored to center i. Both are cleared after
	 * one use, so their undo is emitted only once.
	 */
  	protected Vector _origGroupNodes = null;
  	/**
  	 * Each point is built from a node's getX() and getY() at edit start, and the pair of lists is
  	 * sent as the entity and point lists of a vector location request that puts the group back
  	 * where it was.
  	 */
  	protected Vector _origGroupNodeCenters = null;
 	/**
 	 * Set from CMapSettings in initCompleted and used only to build the path of a pasted clipboard
 	 * image; every such paste writes the same file name there, so a later paste overwrites the
 	 * file of an earlier one.
 	 */
 	protected String _workingDir = "";
	
	
	//////////////////////////////////////////
	// Event Handlers for This Module       //
	/////////////////////////////////////////

	public void hndlSetMapEditModeEvt(CMapSetMapEditModeEvt cme) {
		// The component's current mode, not the requested one, decides whether the change is
		// allowed: under EM_EDIT any module may change it, while under a restrictive mode only a
		// listed module or an authenticator-approved event can lift it. Any other mode value, such
		// as a view mode, matches neither inner branch and so refuses the change.
		if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
			boolean bEditable = false;
			int editMode = cme._cmapComp.getEditMode();
			if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
					bEditable = true;
			} else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme))
					bEditable = true;
			}
			
			// A refusal replies with InvalidEditModeXcp and leaves the mode, the module list and
			// the authenticator exactly as they were.
			if (bEditable == false) {
				// this module is attempting to change the edit mode, but it isn't allowed.
				CMapMapEditModeSetEvt replyEvt = new CMapMapEditModeSetEvt(this);
				replyEvt._actionId = cme._actionId;
				replyEvt._cmapComp = cme._cmapComp;
				replyEvt._name = cme._name;
				replyEvt._xcp = new InvalidEditModeXcp();	
				cme.reply(replyEvt);
				return;
			}
		}
			
		// All three settings are replaced together from the request, so a request that leaves the
		// module list or the authenticator null clears whatever was set before.
		cme._cmapComp.setEditMode(cme._editMode);
		cme._cmapComp.setEditModeModuleList(cme._moduleList);
		cme._cmapComp.setEditModeCMapEventAuthenticator(cme._evtAuthenticator);
		CMapMapEditModeSetEvt cmems = new CMapMapEditModeSetEvt();
		cmems._actionId = cme._actionId;
		cmems._cmapComp = cme._cmapComp;
		cmems._name = cme._name;
		cme.reply(cmems);
	}
	
	/**
	 * Only the authenticator mode can refuse centering; EM_EDIT, the specified-editors mode and
	 * the view modes all let it through without consulting the module list.
	 */
	public void hndlCenterViewPortEvt(CMapCenterViewPortEvt cvpevt) {
		boolean bEditable = true;
		if (cvpevt._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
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
		// A failure while centering is printed and swallowed; the success reply below is still
		// sent, and it carries no exception.
		try {
			System.out.println("Running CMapRenderMod.hndlCenterViewPortEvt()");
			cvpevt._cmapComp.centerInViewableArea(cvpevt._x, cvpevt._y);
		} catch (Exception xcp) {
			System.out.println("Exception trying to center viewport:");
			xcp.printStackTrace();
		}
		
		// Unlike the refusal reply, this one copies no action id, component or name; it links back
		// to the request only through the requesting event it carries.
		CMapCenteredViewPortEvt centeredEvt = new CMapCenteredViewPortEvt(this);
		centeredEvt._centerViewPortRequestingEvt = cvpevt;
		cvpevt.reply(centeredEvt);
	}
	
	public void hndlCMapModifyLayoutEvt(CMapModifyLayoutEvt mlevt) {
		// The edit-mode gate applies only when a component is present; a layout request for a bare
		// GraphicalConceptMap without a component is never refused.
		if (mlevt._cmapComp != null && mlevt._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
			boolean bEditable = false;
			int editMode = mlevt._cmapComp.getEditMode();
			if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
				Vector ModList = mlevt._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(mlevt.getOriginatingModule().getName()))
					bEditable = true;
			} else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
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
			
			// Every node and bend point is shifted by the layout's minimum coordinates so the
			// layout's top-left corner lands at the origin; for example with minX 40 a node stored
			// at x 140 is placed at x 100.
			int minX = ricmap.getMinX();
			int minY = ricmap.getMinY();
			
			Enumeration vn = ricmap.getRestoreInfosNodes();
			while (vn.hasMoreElements()) {
				RestoreInfoNode rin = (RestoreInfoNode)vn.nextElement();
				GraphicalNode gn = rin.getGNode();
				gn.getNodeRef();
				gn.setX(rin.getX() - minX);
				gn.setY(rin.getY() - minY);
				// The expanded state is restored along with the position, so big nodes that were
				// collapsed in the stored layout come back collapsed.
				gn.setExpandedStatus(rin.getExpanded());
			}
			
			Enumeration ve = ricmap.getRestoreInfosEdges();
			while (ve.hasMoreElements()) {
				RestoreInfoEdge rie = (RestoreInfoEdge)ve.nextElement();
				
				GraphicalConnection gc = rie.getGraphicalConnection();
				// A connection without a style sheet gets a fresh one attached first, so the line
				// style written below always has a sheet to go into.
				StyleSheet ss = gc.getStyleSheet();
				if (ss == null) {
					ss = new StyleSheet();
					gc.setStyleSheet(ss);
				}
				
				// translate the layout edge style into a connection line style
				int i = rie.getStyle();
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
				
				// Existing bend points are removed before the stored ones are added back, so the
				// connection ends up with exactly the layout's control points rather than old and
				// new ones mixed.
				gc.removeAllControlPoints();
				
				Enumeration ep = rie.getPoints();
				Enumeration ec = rie.getSavedCoordinates();
	
				// Points and saved coordinates are read in lockstep, so the saved coordinates must
				// have at least as many entries as the points; the ExtPoint objects themselves are
				// moved in place and re-attached to the connection by reference.
				while (ep.hasMoreElements()) {
					ExtPoint extp = (ExtPoint)ep.nextElement();
					Point p = (Point)ec.nextElement();
	
					extp.x = p.x - minX;
					extp.y = p.y - minY;
	
					gc.addControlPointRef(extp);
				}
			}

			// The canvas size starts from the layout's own dimensions and, with a component
			// present, grows to cover the right and bottom edges of the map's edit bounds; for an
			// 800 by 600 layout whose bounds start at x 50 with width 900, the width becomes 950.
			int w = mlevt._newLayout.getCanvasWidth(); // use original layout sizes
			int h = mlevt._newLayout.getCanvasHeight();
			if (cmc != null) {
				Rectangle r = new Rectangle();
				r.setFrame(gcmap.getEditBounds2D(cmc.getDrawingContext()));
				w = Math.max(r.x + r.width, w);
				h = Math.max(r.y + r.height, h);
			}
			// A locked canvas keeps its stored size even though the component below may still be
			// enlarged to fit the map.
			if (gcmap.isCanvasSizeLocked() == false) {
				gcmap.setCanvasWidth(w);
				gcmap.setCanvasHeight(h);
			}
			if (cmc != null) {
				Dimension d = cmc.getSize();
				// The component only ever grows: when either dimension is too small, each one is
				// raised to the larger of its current and required value. A 1000 by 400 component
				// that needs 950 by 600 becomes 1000 by 600.
				if (d.width < w || d.height < h) {
					if (d.width > w) w = d.width;
					if (d.height > h) h = d.height;
					cmc.setSize(w,h);
					// Validating the window and later revalidating the scroll pane make the new
					// component size visible to layout and scrolling.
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
			// Any failure while applying the layout is only printed; the reply below is still sent
			// and holds no exception.
			System.out.println("CMapRenderMod: Xcp running hnldCMapModifyLayoutEvt:");
		    xcp.printStackTrace();
		}

		// Without a component the reply is the GCMap variant, which carries the action id, the map
		// and the request but no name and no undo.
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
			// Undo is offered only when the request carries the previous layout; the undo request
			// is built from the previous and the new layouts in that argument order. Without a
			// previous layout the reply names the map in _ge and has no undo.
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
		// Same gate as the other editing handlers, but a refusal returns silently: this handler
		// never replies, whether it refuses, acts or ignores the request.
		if (orge._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
			boolean bEditable = false;
			int editMode = orge._cmapComp.getEditMode();
			if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
				Vector ModList = orge._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(orge.getOriginatingModule().getName()))
					bEditable = true;
			} else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
				CMapEventAuthenticator evtAuth = orge._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(orge))
					bEditable = true;
			}
			
			if (bEditable == false) {
				// the event is not allowed in the current edit mode.
				return;
			}
		}		
		
		// Only a GraphicalResourceGroup is acted on; any other entity kind, or a missing entity,
		// is ignored.
		if (orge._cmapComp != null && orge._ge != null && orge._ge instanceof GraphicalResourceGroup) {
			orge._cmapComp.orphanResourceGroup((GraphicalResourceGroup)orge._ge);
			return;
		}
	}

	public void hndlCopyEntity(CMapCopyEntityEvt cme) {
		// Copying is refused only in EM_VIEW_NO_COPY or when the authenticator rejects it; every
		// other mode, including other view modes, allows it. Refusal and success alike send no
		// reply.
		boolean bEditable = true;
		if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_VIEW_NO_COPY)
			bEditable = false;
		if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
			CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
			if (evtAuth.isEventAllowed(cme) == false)
				bEditable = false;
		}
		if (bEditable == false) {
			return;
		}
		
		// The copy-selected subtype ignores _ge and copies the component's current selection; the
		// plain request copies _ge and does nothing when it is null.
		if (cme instanceof CMapCopySelectedEvt) {
			cme._cmapComp.copySelectedNodes();
		} else {
			if (cme._ge != null)
				cme._cmapComp.copyGraphicalEntity(cme._ge);
		}
	}

	// User interaction is being handled here:
	public void hndlPasteFromClipboard(CMapPasteFromClipboardEvt cme) {

		// Check first if edit mode allows this editing operation:
		if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {

			// Editing allowed?
			boolean bEditable = false;

			// Unlike the copy check, any mode other than EM_EDIT refuses a paste unless the
			// originating module is listed or the authenticator approves the event.
			int editMode = cme._cmapComp.getEditMode();
			if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {

				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName())) {
					bEditable = true;
				}
			}
			else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {

				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {
					bEditable = true;
				}
			}

			// A refusal is reported as a generic data-changed reply carrying InvalidEditModeXcp.
			if (!bEditable) {

				// Reply back with a DSChanged event with exception returned:
				CMapDSChangedEvt replyEvt = new CMapDSChangedEvt(this);
				replyEvt._actionId = cme._actionId;
				replyEvt._cmapComp = cme._cmapComp;
				replyEvt._name = cme._name;
				replyEvt._xcp = new InvalidEditModeXcp();
				cme.reply(replyEvt);
				return;
			}
		}
				
		// Get current selection for undo events:
		Vector vOldSelected = new Vector(10);
		// The selection is copied before pasting, because both the paste and the deselect-all
		// further down change it; the copy decides the resource parent and the text to restore on
		// undo.
		Enumeration enSel = cme._cmapComp.getSelectedGraphicalEntitys();
		while (enSel.hasMoreElements()) {
			vOldSelected.add(enSel.nextElement());
		}
		
		// A single locked node cannot be pasted into:
		if (vOldSelected.size() == 1 &&
			vOldSelected.firstElement() instanceof GraphicalNode) {
			
			// Pasting onto a single locked node stops here, without a reply and without reading
			// the clipboard.
			if (((GraphicalNode) vOldSelected.firstElement()).getNodeRef().getNodeLocked())
				return;
		}

		// Get original text of selected nodes:
		String origText = "????";
		// origText keeps its placeholder unless the first selected entity is a node; it becomes
		// the undo text when the paste rewrites a node's label.
		if (!vOldSelected.isEmpty() &&
			vOldSelected.firstElement() instanceof GraphicalNode) {

			GraphicalNode gn = (GraphicalNode) vOldSelected.firstElement();
			origText = gn.getNodeLabel();			
		}
		
		// Check clipboard for image (and not string) flavor using JVM facilities:
		Transferable scbt = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(cme._cmapComp);
		// The image branch is taken only when the clipboard offers an image and no text; content
		// that also has a text form goes to the component's own paste below.
		if (scbt != null &&
			scbt.isDataFlavorSupported(DataFlavor.imageFlavor) && 
			!scbt.isDataFlavorSupported(DataFlavor.stringFlavor)) {
		
			// Create new folder entries for resources:
			Vector folderEntries = new Vector(1);
			
			// Save current image as a simple image file in the working directory:
			try {
				// First build an image from clipboard content:
				String name = _workingDir + File.separator + "image.jpg";
								
				// The image is rendered through an ImageIcon in a JLabel sized to the icon and
				// saved with ComponentToImageFile, passing 90 as its third argument; the written
				// file is then wrapped as a FileSystemEntry with the icon for its MIME type.
				Image img = (Image) scbt.getTransferData(DataFlavor.imageFlavor);
				if (img != null) {
																			
					ImageIcon icon = new ImageIcon(img);

					JLabel l = new JLabel(icon);				
					l.setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
					
					File file = new File(name);
					ComponentToImageFile.save(l, file.getPath(), 90);
					
					MIMEType mimeType = MIMETypeFileInfoMapper.getMIMEType(file);
					folderEntries.addElement(new FileSystemEntry(file, IconMapper.getAssociatedIcon(mimeType)));
				}
			} catch (IOException xcp) {
				xcp.printStackTrace();
			} catch (UnsupportedFlavorException xcp) {
				xcp.printStackTrace();
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}

			if (!folderEntries.isEmpty()) {
			
				// One selected node? Use it as a resource parent:
				GraphicalEntity ge = null;
				// A single selected node becomes the resource's parent; with no selection, several
				// selected entities or a non-node, the concept map itself is used.
				if (vOldSelected.size() == 1 && 
					vOldSelected.firstElement() instanceof GraphicalNode) {
					
					ge = (GraphicalEntity) vOldSelected.firstElement();
				}
				else {
					// Use the concept map itself as a resource parent:
					ge = cme._cmapComp.getGraphicalConceptMapRef();
				}
				
				// Bring the containing core wnd to the front:
				cme._cmapComp.getContainingCoreWnd().toFront();

				// Post the add resources event for the saved file:
				CMapAddResourcesEvt addEvt = new CMapAddResourcesEvt(this, folderEntries, ge, cme._cmapComp);
				// The resource is added by posting a new request to the core rather than by
				// replying, so the image branch produces no reply of its own; posting failures are
				// only printed.
				try {
					_core.postModuleEvt(addEvt);
				} catch (EvtHandlersFailedXcp e) {
					e.printStackTrace();
				} catch (InvalidParameterXcp e) {
					e.printStackTrace();
				}
			}
		}
		else {	
			// Use default handler to paste from clipboard to map:
			Object obj = cme._cmapComp.pasteFromClipboard();

			// The component's paste returns null when nothing was pasted, a node when text went
			// into an existing node, or the added entities either as a Vector or as a Hashtable
			// split into normal and transient lists.
			if (obj == null) {
				return;
			}
			else if (obj instanceof GraphicalNode) {
								
				CMapEntityTextModifiedEvt cmte = null;
				CMapModifyEntityTextEvt undoEvt = null;

				// The node kind picks matching reply and undo subtypes: a concept gets concept
				// events and a linking phrase gets linking phrase events.
				if (obj instanceof GraphicalConcept) {

					cmte = new CMapConceptTextModifiedEvt(this);
					undoEvt = new CMapModifyConceptTextEvt(this);
				}
				else if (obj instanceof GraphicalLinkingPhrase) {

					cmte = new CMapLinkingPhraseTextModifiedEvt(this);
					undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
				}

				cmte._actionId = cme._actionId;
				cmte._cmapComp = cme._cmapComp;
				cmte._ge = (GraphicalEntity) obj;
				cmte._name = cme._name;
				// The reply carries the label as it is after the paste, while the undo request
				// puts origText back on the same node.
				cmte._text = ((GraphicalNode) obj).getNodeLabel();

				undoEvt._actionId = cme._actionId;
				undoEvt._cmapComp = cme._cmapComp;
				undoEvt._ge = (GraphicalEntity) obj;
				undoEvt._name = cme._name;
				undoEvt._text = origText;
				cmte._undoEvents.add(undoEvt);
				
				// Enqueue event:
				cme.reply(cmte);
			}
			else if (obj instanceof Hashtable || obj instanceof Vector) {

				Hashtable ht = null;
				Vector vAdded = null;
				Vector vTransAdded = null;
				
				// Extract vector elements:
				if (obj instanceof Hashtable) {
					
					// The Hashtable form keeps normal and transient entities apart; the bare
					// Vector form is treated as all normal.
					ht = (Hashtable) obj;
										
					// Newly added GraphicalEntity:
					vAdded = (Vector) ht.get("normal_entities");
					vTransAdded = (Vector) ht.get("transient_entities");
				}
				else {
					vAdded = (Vector) obj;
				}

				// Vector to hold all newly added entities:
				Vector vAll = new Vector(11);

				// Check if only transients have been added:
				boolean bTransient = true;

				// bTransient stays true only when no normal entity was added, so pasting only
				// transients marks the reply transient, while a single normal entity among them
				// clears the flag.
				if (vAdded != null) {
					
					if (!vAdded.isEmpty()) {
					
						vAll.addAll(vAdded);
						bTransient = false;
					}
				}
				
				if (vTransAdded != null) {

					vAll.addAll(vTransAdded);
				}
							
				CMapEntityAddedEvt cmea = null;
				
				CMapDeleteEntityEvt undoEvt = null;
				
				// Send out EntityAdded events. Common fields:
				if (!vAll.isEmpty()) {
										
					// Extract first element only:
					GraphicalEntity ge = (GraphicalEntity) vAll.elementAt(0);
					
					// Several entities give vector events; the undo deletes a clone of the list,
					// so the reply and the undo never share one Vector.
					if (vAll.size() > 1) {
						
						// Vector of entities added:
						cmea = new CMapVectorOfEntitiesAddedEvt(this);
						((CMapVectorOfEntitiesAddedEvt) cmea)._vEntities = vAll;
						cmea._ge = null;
						
						// Delete multiple entities:
						undoEvt = new CMapDeleteVectorOfEntitiesEvt(this);
						((CMapDeleteVectorOfEntitiesEvt) undoEvt)._vEntities = (Vector) vAll.clone();
					}
					else {
						// Delete one entity:
						undoEvt = new CMapDeleteEntityEvt(this);
						undoEvt._ge = ge;

						// Proper type to be added based on ge type:
						if (ge instanceof GraphicalConcept) {
							cmea = new CMapConceptAddedEvt(this);
						}
						else if (ge instanceof GraphicalConnection) {
							cmea = new CMapConnectionAddedEvt(this);
						}
						else if (ge instanceof GraphicalLinkingPhrase) {
							cmea = new CMapLinkingPhraseAddedEvt(this);
						}
						else if (ge instanceof GraphicalResourceGroup) {
							cmea = new CMapResourceGroupAddedEvt(this);
						}
						else if (ge instanceof GraphicalResourceLink) {
							cmea = new CMapResourceLinkAddedEvt(this);
						}
						else {
							cmea = new CMapEntityAddedEvt(this);
						}
						
						// Single graphical entity added:
						cmea._ge = ge;
					}
				
					ObjectId actionId = cme._actionId;
					// A fresh id is made when the request has none, so the added, replaced and
					// deleted replies below share one action; the selection replies further down
					// use the request's own id unchanged, even when it is null.
					if (actionId == null) {
						actionId = new ObjectId();
					}

					cmea._actionId = actionId;
					cmea._cmapComp = cme._cmapComp;
					cmea._name = cme._name;
					cmea._bTransient = bTransient;

					undoEvt._actionId = actionId;
					undoEvt._cmapComp = cme._cmapComp;
					undoEvt._name = cme._name;
					cmea._undoEvents.add(undoEvt);
	
					// Enqueue event:
					cme.reply(cmea);
					
					// Convenience handling for replace node case:
					if (vAdded != null) {
						
						// Single foreground node added?
						if (vAdded.size() == 1 && vAll.size() == 1) {
							
							// One selection present?
							Enumeration en = cme._cmapComp.getSelectedGraphicalEntitys();
							// Replacement applies only when exactly one normal entity was pasted
							// with nothing transient, and the component then has exactly one
							// selected entity of the same kind, concept for concept or linking
							// phrase for linking phrase; the selection is read after the paste.
							// The pasted node takes the old one's place, and two more replies
							// follow: replaced, whose undo swaps back, then deleted, whose undo
							// re-adds the old node.
							if (en.hasMoreElements()) {
								
								// Get currently selected entity:
								GraphicalEntity geOld = (GraphicalEntity) en.nextElement();

								if (geOld != null && !en.hasMoreElements()) {
									
									if ((ge instanceof GraphicalConcept && geOld instanceof GraphicalConcept) ||
										(ge instanceof GraphicalLinkingPhrase && geOld instanceof GraphicalLinkingPhrase)) {
									
										// Replace node entity:
										cme._cmapComp.replaceNode((GraphicalNode) geOld, (GraphicalNode) ge);

										// Send out module notification:
										CMapEntityReplacedEvt cmre = new CMapEntityReplacedEvt(this);
										cmre._actionId = actionId;
										cmre._cmapComp = cme._cmapComp;
										cmre._ge = geOld;
										cmre._geNew = ge;
										cmre._name = cme._name;
										
										// Compose undo evt:
										CMapReplaceEntityEvt undoEvt2 = new CMapReplaceEntityEvt(this);
										undoEvt2._actionId = actionId;
										undoEvt2._cmapComp = cme._cmapComp;
										undoEvt2._ge = ge;
										undoEvt2._geNew = geOld;
										undoEvt2._name = cme._name;
										cmre._undoEvents.add(undoEvt2);
										
										cme.reply(cmre);
										
										// Notify deletion of the old node:
										CMapEntityDeletedEvt cmed = null;
										CMapAddEntityEvt undoEvt3 = null;
										
										// Anything that is not a concept here is a linking phrase,
										// because the kind check above admitted only those two.
										if (geOld instanceof GraphicalConcept) {
											cmed = new CMapConceptDeletedEvt(this);
											undoEvt3 = new CMapAddConceptEvt(this);
										}
										else {
											cmed = new CMapLinkingPhraseDeletedEvt(this);
											undoEvt3 = new CMapAddLinkingPhraseEvt(this);
										}
										
										// Send out event:
										cmed._actionId = actionId;
										cmed._cmapComp = cme._cmapComp;
										cmed._ge = geOld;
										cmed._name = cme._name;
										
										undoEvt3._actionId = actionId;
										undoEvt3._cmapComp = cme._cmapComp;
										undoEvt3._ge = geOld;
										undoEvt3._name = cme._name;
										cmed._undoEvents.add(undoEvt3);
										
										cme.reply(cmed);
									}
								}
							}
						}
					}
	
					// De-select all nodes:
					Hashtable htChanged = cme._cmapComp.unSelectAllGraphicalEntitys();							

					// Deselecting everything and then selecting every pasted entity, transients
					// included, leaves exactly the pasted set selected; each step's changes go out
					// as their own deselect and select replies, in that order.
					Vector vEvts = generateSelectionChangedEvents(htChanged, cme._cmapComp);
					for (Enumeration evts = vEvts.elements(); evts.hasMoreElements();) {
						CMapEvt cmevt = (CMapEvt) evts.nextElement();
						cmevt._actionId = cme._actionId;
						cme.reply(cmevt);
					}

					// Select added nodes:
					htChanged = cme._cmapComp.selectVectorOfEntities(vAll);
					
					vEvts = generateSelectionChangedEvents(htChanged, cme._cmapComp);
					for (Enumeration evts = vEvts.elements(); evts.hasMoreElements();) {
						CMapEvt cmevt = (CMapEvt) evts.nextElement();
						cmevt._actionId = cme._actionId;
						cme.reply(cmevt);
					}
				}
			}
		}
	}
	
	/**
	 * Only the authenticator mode can refuse a selection; every other mode, view modes included,
	 * allows it. Each subtype maps to one CMapComponent selection call, and the component's table
	 * of changed entities, keyed by selection name, is turned into typed select and deselect
	 * replies.
	 */
	public void hndlSelectEntity(CMapSelectEntityEvt cme) {
		
		// First check if event generation allowed:
		if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
		
			CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
			if (!evtAuth.isEventAllowed(cme)) {
				
				// Reply back with a Selected event with exception returned:
				CMapEntitySelectedEvt replyEvt = new CMapEntitySelectedEvt(this);
				replyEvt._actionId = cme._actionId;
				replyEvt._cmapComp = cme._cmapComp;
				replyEvt._name = cme._name;
				replyEvt._xcp = new InvalidEditModeXcp();
				cme.reply(replyEvt);
				return;
			}
		}
		
		if ((cme != null) && (cme._cmapComp != null)) {
			CMapComponent cmc = cme._cmapComp;
			Hashtable htChanged = null;
			
			if (cme instanceof CMapSelectAllConceptsEvt) {
				htChanged = cmc.selectAllConcepts(cme._name);
			} 
			else if (cme instanceof CMapSelectAllLinkingPhrasesEvt) {
				htChanged = cmc.selectAllLinkingPhrases(cme._name);
			} 
			else if (cme instanceof CMapSelectAllConnectionsEvt) {
				htChanged = cmc.selectAllConnections(cme._name);
			} 
			else if (cme instanceof CMapSelectAllEntitiesEvt) {
				htChanged = cmc.selectAllGraphicalEntities(cme._name);
			}
			else if (cme instanceof CMapSelectVectorOfEntitiesEvt) {
				
				// The vector and single-entity forms pass _name through as well, so selection is
				// tracked per selection name.
				htChanged = cmc.selectVectorOfEntities(
						((CMapSelectVectorOfEntitiesEvt) cme)._vEntities, cme._name);
			}
			else {
				htChanged = cmc.selectGraphicalEntity(cme._ge, cme._name);
			}
			
			// A null change table means nothing changed and no reply is sent.
			if (htChanged != null) {
				Vector vEvts = generateSelectionChangedEvents(htChanged, cme._cmapComp);
				for (Enumeration evts = vEvts.elements(); evts.hasMoreElements();) {
					CMapEvt cmevt = (CMapEvt) evts.nextElement();
					cmevt._actionId = cme._actionId;
					cme.reply(cmevt);
				}
			}
			return;
		}
	}
	
	/**
	 * Deselection follows the same rule as selection: only the authenticator can refuse.
	 * Deselect-all is scoped to the request's name, whereas the vector and single forms pass no
	 * name to the component.
	 */
	public void hndlDeselectEntity(CMapDeselectEntityEvt cme) {
		
		// First check if event generation allowed:
		if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
		
			CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
			if (!evtAuth.isEventAllowed(cme)) {
				
				// Reply back with a Deselected event with exception returned:
				CMapEntityDeselectedEvt replyEvt = new CMapEntityDeselectedEvt(this);
				replyEvt._actionId = cme._actionId;
				replyEvt._cmapComp = cme._cmapComp;
				replyEvt._name = cme._name;
				replyEvt._xcp = new InvalidEditModeXcp();
				cme.reply(replyEvt);
				return;
			}
		}
		
		CMapComponent cmc = cme._cmapComp;
		Hashtable htChanged = null;
		if (cme instanceof CMapDeselectAllEntitiesEvt) {
			htChanged = cmc.unSelectAllGraphicalEntitys(cme._name);
		}
		else if (cme instanceof CMapDeselectVectorOfEntitiesEvt) {
			htChanged = cmc.unSelectVectorOfEntities(
					((CMapDeselectVectorOfEntitiesEvt) cme)._vEntities);
		} 
		else {
			htChanged = cmc.unSelectGraphicalEntity(cme._ge);
		}
		
		// Every generated reply gets the request's action id, so all changes from one deselection
		// share one action.
		if (htChanged != null) {
			Vector vEvts = generateSelectionChangedEvents(htChanged, cme._cmapComp);
			for (Enumeration evts = vEvts.elements(); evts.hasMoreElements();) {
				CMapEvt cmevt = (CMapEvt) evts.nextElement();
				cmevt._actionId = cme._actionId;
				cme.reply(cmevt);
			}
		}		
	}
		
	/**
	 * Records the node's state before a text edit and hands the edit to the component. A refusal,
	 * a locked node or a non-node entity all return without a reply, and in those cases the _orig
	 * fields keep their previous values.
	 */
	public void hndlStartTextEditNode(CMapStartTextEditNodeEvt cme) {

		// Check first if edit mode allows this operation:
		if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {

			// Editing allowed?
			boolean bEditable = false;

			int editMode = cme._cmapComp.getEditMode();
			if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {

				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName())) {
					bEditable = true;
				}
			}
			else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {

				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {
					bEditable = true;
				}
			}

			if (!bEditable) {
				return;
			}
		}

		CMapComponent cmc = cme._cmapComp;
		if (cme._ge instanceof GraphicalNode) {

			// Locked nodes cannot be edited:
			if (((GraphicalNode) cme._ge).getNodeRef().getNodeLocked())
				return;
			
			// Extract original text and text styles used:
			_origGroupNodes = null;
			_origGroupNodeCenters = null;

			// Text and style strings are taken before startTextEditNode runs, so they describe the
			// node as it was before editing.
			_origText = ((GraphicalNode) cme._ge).getNodeLabel();
			_origTextStyles = new Vector(5);
			for (Enumeration en = ((GraphicalNode) cme._ge).getLocalStyles(); en.hasMoreElements();)
				_origTextStyles.add(en.nextElement().toString());

			// For a node inside a group, every descendant of the parent group and its current
			// position are captured; the edited node is put at index 0 if the descendants do not
			// include it. For example descendants A and B while editing C give nodes C, A, B and
			// three positions in that order. An empty descendant list leaves no location data.
			GraphicalNode gn = cme._cmapComp.getParentGroupNode((GraphicalNode) cme._ge);
			if (gn != null) {
				_origGroupNodes = cme._cmapComp.getAllDescendants(gn);

				if ((_origGroupNodes != null)
						&& (!_origGroupNodes.isEmpty())) {

					// Make sure child ge is contained in _origGroupNodes:
					if (!_origGroupNodes.contains(cme._ge))
						_origGroupNodes.insertElementAt(cme._ge, 0);

					_origGroupNodeCenters = new Vector(_origGroupNodes.size());

					// Extract original center of all nodes:
					for (int i = 0; i < _origGroupNodes.size(); i++) {
						// gn is reused here, so after the loop it holds the last descendant rather
						// than the parent group node.
						gn = (GraphicalNode) _origGroupNodes.elementAt(i);
						_origGroupNodeCenters.add(new ExtPoint(gn.getX(), gn.getY()));
					}
				}
				else {
					_origGroupNodes = null;
				}
			}
			cmc.startTextEditNode((GraphicalNode) cme._ge, cme._kevt);
		}
	}

    /*
    * Handle methods
    */
    /**
    * additional processing:
    * the event reply will contain undo events for:
    * - changes in the associated text
    * - location of the group node centered on nodes associated with
    *   modified concept
    * the event reply will NOT contain undo events for:
    * - the group node itself
    */
    public void hndlStopTextEditNode(CMapStopTextEditNodeEvt cme)
    {
        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
        {
            // Only the authenticator mode can refuse stopping an edit; every other mode lets a
            // running edit end.
            CMapEventAuthenticator evtAuth = cme._cmapComp.
                getEditModeCMapEventAuthenticator();

            if (evtAuth.isEventAllowed(cme) == false)
            {
                CMapEntityTextModifiedEvt replyEvt =
                    new CMapEntityTextModifiedEvt(this);
                replyEvt._actionId = cme._actionId;
                replyEvt._cmapComp = cme._cmapComp;
                replyEvt._name = cme._name;
                replyEvt._xcp = new InvalidEditModeXcp();
                cme.reply(replyEvt);
                return;
            }

        }

        CMapComponent cmc = cme._cmapComp;

        // The component returns the node whose edit ended; null means no edit was running, and
        // nothing is replied.
        GraphicalNode gn = cmc.stopTextEditNode();
        if (gn == null) return;

        CMapEntityTextModifiedEvt cmtm = null;
        CMapModifyEntityTextEvt undoEvt = null;
        // Any node that is not a concept is handled as a linking phrase.
        if (gn instanceof GraphicalConcept)
        {
            cmtm = new CMapConceptTextModifiedEvt(this);
            undoEvt = new CMapModifyConceptTextEvt(this);
        }
        else
        {
            cmtm = new CMapLinkingPhraseTextModifiedEvt(this);
            undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
        }
        cmtm._actionId = cme._actionId;
        cmtm._cmapComp = cme._cmapComp;
        cmtm._name = cme._name;
        cmtm._ge = gn;
        // Reply text and style strings are read back from the node after the edit, while the undo
        // side comes from the _orig fields, so the two describe after and before of the same edit
        // only when hndlStartTextEditNode started it.
        cmtm._text = gn.getNodeLabel();
        cmtm._localStyles = new Vector<>(5);
        Enumeration en = gn.getLocalStyles();
        while (en.hasMoreElements())
        {
            cmtm._localStyles.add(en.nextElement().toString());
        }

        undoEvt._actionId = cme._actionId;
        undoEvt._cmapComp = cme._cmapComp;
        undoEvt._ge = gn;
        undoEvt._name = cme._name;
        undoEvt._text = _origText;
        undoEvt._localStyles = (Vector) _origTextStyles.clone();
        cmtm._undoEvents.add(undoEvt);

        // The group location undo is attached once and both fields are then cleared, so a later
        // stop or expand-shrink cannot emit it a second time.
        if (_origGroupNodes != null)
        {
            CMapModifyVectorOfEntitiesLocationEvt undoCmvel =
                new CMapModifyVectorOfEntitiesLocationEvt(this);
            undoCmvel._actionId = cme._actionId;
            undoCmvel._cmapComp = cme._cmapComp;
            undoCmvel._vEntities = _origGroupNodes;
            undoCmvel._vExtPointValues = _origGroupNodeCenters;
            cmtm._undoEvents.add(undoCmvel);
            _origGroupNodeCenters = null;
            _origGroupNodes = null;
        }
        cme.reply(cmtm);
    }

    /**
     * Moves one entity, a list of entities or the current selection, and replies with the new
     * positions plus an undo that puts every moved entity back.
     */
    public void hndlModifyEnitityLocation(CMapModifyEntityLocationEvt cme)
    {
        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT)
        {
            boolean bEditable = false;
            int editMode = cme._cmapComp.getEditMode();

            if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS)
            {

                Vector ModList = cme._cmapComp.getEditModeModuleList();
                // A missing module list refuses the move, and any mode other than the two checked
                // here refuses it as well.
                if (ModList == null) bEditable = false;
                else if (ModList.contains
                    (cme.getOriginatingModule().getName()))
                    bEditable = true;

            }
            else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
            {
                CMapEventAuthenticator evtAuth = cme._cmapComp.
                    getEditModeCMapEventAuthenticator();
                if (evtAuth.isEventAllowed(cme)) bEditable = true;
            }

            if (bEditable == false) {

                CMapEntityLocationModifiedEvt replyEvt =
                    new CMapEntityLocationModifiedEvt(this);

                replyEvt._actionId = cme._actionId;
                replyEvt._cmapComp = cme._cmapComp;
                replyEvt._ge = cme._ge;
                replyEvt._name = cme._name;
                replyEvt._xcp = new InvalidEditModeXcp();
                cme.reply(replyEvt);
                return;
            }
        }

        CMapComponent cmc = cme._cmapComp;
        Hashtable htMoved = null;
        Vector vMoved = null;

        Vector vOrigLoc = null;
        Vector vNewLoc = null;

        if (cme instanceof CMapModifyEntityRelativeLocationEvt)
        {
            // Relative moves are honoured only for the selection; any other relative-location
            // subtype is dropped without a reply.
            if (!(cme instanceof CMapModifySelectedRelativeLocationEvt))
            {
                return;
            }

            // The component reports the move under three keys: moved entities, their original
            // positions and their new positions, index for index. When the moved list is null or
            // empty there is no reply.
            htMoved = cmc.moveSelectedGraphicalEntitysBy(cme._x, cme._y);
            vMoved = (Vector) htMoved.get("moved_entities");
            vOrigLoc = (Vector) htMoved.get("orig_pos_info");
            vNewLoc = (Vector) htMoved.get("new_pos_info");
            if (vMoved == null || vMoved.isEmpty()) return;
            // end if SelectedRelativeLocationEvt event
        }
        else if (cme instanceof CMapModifyVectorOfEntitiesLocationEvt)
        {
            CMapModifyVectorOfEntitiesLocationEvt cmvel =
                (CMapModifyVectorOfEntitiesLocationEvt) cme;

            htMoved = cmc.moveGraphicalEntitiesTo
                (cmvel._vEntities, cmvel._vExtPointValues);
            vMoved = (Vector) htMoved.get("moved_entities");
            vOrigLoc = (Vector) htMoved.get("orig_pos_info");
            vNewLoc = (Vector) htMoved.get("new_pos_info");
            if (vMoved == null || vMoved.isEmpty()) return;

        }
        else
        {
            // For a single entity vOrigLoc first carries the requested target (_x, _y) into
            // moveGraphicalEntitiesTo, and is then replaced by the original positions the
            // component returns.
            vMoved = new Vector<>(1);
            vMoved.add(cme._ge);
            vOrigLoc = new Vector<>(1);
            vOrigLoc.add(new ExtPoint(cme._x, cme._y));

            htMoved = cmc.moveGraphicalEntitiesTo(vMoved, vOrigLoc);
            vMoved = (Vector) htMoved.get("moved_entities");
            vOrigLoc = (Vector) htMoved.get("orig_pos_info");
            vNewLoc = (Vector) htMoved.get("new_pos_info");
            if (vMoved == null || vMoved.isEmpty()) return;
        }

        // A missing transient flag is read as not transient.
        Boolean BTransient = (Boolean) htMoved.get("is_transient_action");
        if (BTransient == null) BTransient = false;

        CMapEntityLocationModifiedEvt cmle = null;

        // More than one moved entity gives a vector reply carrying the new positions; exactly one
        // gives a plain reply with that entity and its new x and y.
        if (vMoved.size() > 1)
        {
            cmle = new CMapVectorOfEntitiesLocationModifiedEvt(this);
            ((CMapVectorOfEntitiesLocationModifiedEvt) cmle)._vEntities =
                vMoved;
            cmle._ge = null;
            ((CMapVectorOfEntitiesLocationModifiedEvt) cmle)._vExtPointValues =
                vNewLoc;
        }
        else
        {
            ExtPoint pt = (ExtPoint) vNewLoc.elementAt(0);
            cmle = new CMapEntityLocationModifiedEvt(this);
            cmle._ge = (GraphicalEntity) vMoved.elementAt(0);
            cmle._x = pt.x;
            cmle._y = pt.y;
        }

        cmle._name = cme._name;
        cmle._actionId = cme._actionId;
        cmle._cmapComp = cme._cmapComp;
        cmle._bTransient = BTransient;

        // Undo is skipped when the request carries the shared ignore id, compared by reference;
        // otherwise it is always a vector location request restoring the original positions, even
        // for a single entity.
        if (cme._actionId != null
            && cme._actionId == CMapEvt.ignoreActionId);
        else if (vMoved == null || vMoved.isEmpty());
        else
        {
            CMapModifyVectorOfEntitiesLocationEvt undoEvt =
                new CMapModifyVectorOfEntitiesLocationEvt(this);
            undoEvt._actionId = cme._actionId;
            undoEvt._cmapComp = cme._cmapComp;
            undoEvt._ge = cme._ge;
            undoEvt._name = cme._name;
            undoEvt._vEntities = vMoved;
            undoEvt._vExtPointValues = vOrigLoc;
            undoEvt._x = cme._x;
            undoEvt._y = cme._y;
            cmle._undoEvents.add(undoEvt);
        }
        cme.reply(cmle);
    }

    /**
     * Locks or unlocks entities and replies with the affected ones plus an undo carrying the
     * opposite lock value.
     */
    public void hndlModifyEntityEditLock(CMapModifyEntityEditLockEvt cme)
    {
        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT)
        {
            boolean bEditable = false;
            int editMode = cme._cmapComp.getEditMode();

            if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS)
            {

                Vector ModList = cme._cmapComp.getEditModeModuleList();
                if (ModList == null) bEditable = false;
                else if (ModList.contains
                    (cme.getOriginatingModule().getName()))
                    bEditable = true;

            }
            else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
            {
                CMapEventAuthenticator evtAuth = cme._cmapComp.
                    getEditModeCMapEventAuthenticator();
                if (evtAuth.isEventAllowed(cme)) bEditable = true;
            }

            if (bEditable == false) {

                CMapEntityEditLockModifiedEvt replyEvt =
                    new CMapEntityEditLockModifiedEvt(this);

                replyEvt._actionId = cme._actionId;
                replyEvt._cmapComp = cme._cmapComp;
                replyEvt._ge = cme._ge;
                replyEvt._name = cme._name;
                replyEvt._xcp = new InvalidEditModeXcp();
                cme.reply(replyEvt);
                return;
            }
        }

        Vector vEntities = null;
        // A single entity is wrapped in a one-element list so both forms go through
        // changeEntityEditLockTo.
        if (cme instanceof CMapModifyVectorOfEntitiesEditLockEvt)
        {
            vEntities = ((CMapModifyVectorOfEntitiesEditLockEvt) cme).
                _vEntities;
        }
        else
        {
            vEntities = new Vector<>(1);
            vEntities.add(cme._ge);
        }

        // The list returned by the component replaces the requested one and is what the reply and
        // the undo name; when it is null or empty no reply at all is sent.
        vEntities = cme._cmapComp.changeEntityEditLockTo
            (vEntities, cme._locked);

        if (vEntities == null || vEntities.isEmpty());
        else
        {
            // The reply is always the vector subtype, even for one entity, and is never transient.
            CMapVectorOfEntitiesEditLockModifiedEvt cmle =
                new CMapVectorOfEntitiesEditLockModifiedEvt(this);
            cmle._vEntities = vEntities;
            cmle._name = cme._name;
            cmle._actionId = cme._actionId;
            cmle._cmapComp = cme._cmapComp;
            cmle._bTransient = false;
            cmle._locked = cme._locked;

            if (cme._actionId != null
                && cme._actionId == CMapEvt.ignoreActionId);
            else
            {
                CMapModifyVectorOfEntitiesEditLockEvt undoEvt =
                    new CMapModifyVectorOfEntitiesEditLockEvt(this);
                undoEvt._actionId = cme._actionId;
                undoEvt._cmapComp = cme._cmapComp;
                undoEvt._vEntities = vEntities;
                undoEvt._name = cme._name;
                // Undo applies the inverted lock flag to the same returned list, unless the
                // request carries the shared ignore id.
                undoEvt._locked = !cme._locked;
                cmle._undoEvents.add(undoEvt);
            }
            cme.reply(cmle);
        }
    }

    /**
     * Adds entities together with the nodes and connections they bring along, then replies with
     * one added event whose undo deletes everything that was added.
     */
    public void hndlAddEntity(CMapAddEntityEvt cme)
    {
        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT)
        {
            // Same gate as the other editing handlers: outside EM_EDIT only a listed module or an
            // authenticator-approved event may add entities.
            boolean bEditable = false;
            int editMode = cme._cmapComp.getEditMode();

            if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS)
            {

                Vector ModList = cme._cmapComp.getEditModeModuleList();
                if (ModList == null) bEditable = false;
                else if (ModList.contains
                    (cme.getOriginatingModule().getName()))
                    bEditable = true;

            }
            else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
            {
                CMapEventAuthenticator evtAuth = cme._cmapComp.
                    getEditModeCMapEventAuthenticator();
                if (evtAuth.isEventAllowed(cme)) bEditable = true;
            }

            if (bEditable == false) {

                CMapEntityAddedEvt replyEvt =
                    new CMapEntityAddedEvt(this);

                replyEvt._actionId = cme._actionId;
                replyEvt._cmapComp = cme._cmapComp;
                replyEvt._ge = cme._ge;
                replyEvt._name = cme._name;
                replyEvt._xcp = new InvalidEditModeXcp();
                cme.reply(replyEvt);
                return;
            }
        }

        CMapComponent cmc = cme._cmapComp;
        Exception aXcp = null;

        Vector vEntitiesAdded = null;
        Vector vEntitiesToAdd = null;
        if (cme instanceof CMapAddVectorOfEntitiesEvt)
        {
            vEntitiesToAdd = ((CMapAddVectorOfEntitiesEvt) cme)._vEntities;
        }
        else
        {
            vEntitiesToAdd = new Vector<>(2);
            vEntitiesToAdd.add(cme._ge);
        }

        // The request list is split into nodes and connections; a node already collected is
        // skipped, and entities of other kinds stay in the list untouched.
        Vector vConnections = new Vector<>(10);
        Vector vNodes = new Vector<>(10);
        Enumeration en = vEntitiesToAdd.elements();
        GraphicalEntity ge = null;
        while (en.hasMoreElements())
        {
            // indentify all nodes and connections
            ge = (GraphicalEntity) en.nextElement();
            if (vNodes.contains(ge))
            {}
            else if (ge instanceof GraphicalNode)
            {
                vNodes.add(ge);
            }
            else if (ge instanceof GraphicalConnection)
            {
                vConnections.add(ge);
            }
        }

        // The map's id is the key for looking up each model object's graphical counterpart in this
        // map.
        ObjectId contId =
            cme._cmapComp.getGraphicalConceptMapRef().getId();
        // examine node "links" determine if "links" should 
        // be added as well to this graphical concept map
        while (!vNodes.isEmpty())
        {
            GraphicalNode gn = (GraphicalNode)
                vNodes.firstElement();
            vNodes.remove(gn);
            if (vEntitiesToAdd.contains(gn)) {}
            else
            {
                vEntitiesToAdd.add(gn);
            }
            if (gn.getNodeRef().isBigNode())
            {
                // big node
                // get each node within it
                // if node has graphical representation in this concept map
                // add its graphical representation to vNodes vector if not
                // already present
                en = gn.getNodeRef().getNodeWithinBigNodeRefs();
                while (en.hasMoreElements())
                {
                    Node n = (Node) en.nextElement();
                    try
                    {
                        // will throw exception if Node has no graphical
                        // representation within this graphical concept map
                        GraphicalNode gnk =
                            (GraphicalNode) n.getGraphicalRepRef(contId);
                        if (vNodes.contains(gnk)) {}
                        else
                        {
                            vNodes.add(gnk);
                        }
                    }
                    catch (Exception e)
                    {}
                }
            }
            // get each incoming connect
            // if has graphical rep in concept map
            // add its gc repr
            // if not present in vConnections, add it
            en = gn.getNodeRef().getIncomingConnectionRefs();
            while (en.hasMoreElements())
            {
                Connection con = (Connection) en.nextElement();
                try
                {
                    // will throw exception if Connection has no graphical
                    // representation within this graphical concept map
                    GraphicalConnection gcon =
                        (GraphicalConnection) con.getGraphicalRepRef(contId);
                    if (vConnections.contains(gcon)) {}
                    else
                    {
                        vConnections.add(gcon);
                    }
                }
                catch (Exception e)
                {}
            }
            // get each outgoing connect
            // if has graphical rep in concept map
            // add its gc repr
            // if not present in vConnections, add it
            en = gn.getNodeRef().getOutgoingConnectionRefs();
            while (en.hasMoreElements())
            {
                Connection con = (Connection) en.nextElement();
                try
                {
                    // will throw exception if Connection has no graphical
                    // representation within this graphical concept map
                    GraphicalConnection gcon =
                        (GraphicalConnection) con.getGraphicalRepRef(contId);
                    if (vConnections.contains(gcon)) {}
                    else
                    {
                        vConnections.add(gcon);
                    }
                }
                catch (Exception e)
                {}
            }
        }

        // remove the connections if already in list,
        // or if they are already present from final list
        en = vConnections.elements();
        while (en.hasMoreElements())
        {
            GraphicalConnection gcon = (GraphicalConnection) en.nextElement();
            boolean found = true;
            while (found) found = vEntitiesToAdd.remove(gcon);
            // add the remaining connection if this is a new connection
            // to this graph
            if (null == cme._cmapComp.getGraphicalEntity(gcon.getId()))
            {
                vEntitiesToAdd.add(gcon);
            }
        }

        try
        {
            // Exceptions from the component are kept and reported in the reply rather than
            // propagated to the caller.
            vEntitiesAdded = cmc.addVectorOfGraphicalEntities
                (vEntitiesToAdd, cme._geAddTo, cme._bTransient, true);
        }
        catch (Exception xcp)
        {
            aXcp = xcp;
        }

        // An empty result counts as failure and is reported as an invalid _ge parameter.
        if (aXcp == null && (vEntitiesAdded == null ||
            vEntitiesAdded.size() <= 0))
        {
            aXcp = new nlk.exception.InvalidParameterXcp("_ge");
        }

        CMapEntityAddedEvt cmea = null;
        CMapDeleteEntityEvt undoEvt = null;
        ge = cme._ge;

        if (aXcp == null)
        {
            // Undo deletes the list the component returned, which includes the nodes and
            // connections pulled in above, not only the requested ones.
            undoEvt = new CMapDeleteVectorOfEntitiesEvt(this);
            undoEvt._actionId = cme._actionId;
            undoEvt._cmapComp = cme._cmapComp;
            undoEvt._ge = cme._ge;
            undoEvt._name = cme._name;
            ((CMapDeleteVectorOfEntitiesEvt) undoEvt)._vEntities =
                vEntitiesAdded;

            // Several added entities give a vector reply with a clone of the list; one entity
            // gives the subtype for its class, and the reply's _ge becomes that entity instead of
            // the request's.
            if (vEntitiesAdded.size() > 1)
            {
                cmea = new CMapVectorOfEntitiesAddedEvt(this);
                ((CMapVectorOfEntitiesAddedEvt) cmea)._vEntities =
                    (Vector) vEntitiesAdded.clone();
            }
            else
            {
                ge = (GraphicalEntity) vEntitiesAdded.firstElement();
                if (ge instanceof GraphicalConcept)
                {
                    cmea = new CMapConceptAddedEvt(this);
                }
                else if (ge instanceof GraphicalConnection)
                {
                    cmea = new CMapConnectionAddedEvt(this);
                }
                else if (ge instanceof GraphicalLinkingPhrase)
                {
                    cmea = new CMapLinkingPhraseAddedEvt(this);
                }
                else if (ge instanceof GraphicalResourceGroup)
                {
                    cmea = new CMapResourceGroupAddedEvt(this);
                }
                else if (ge instanceof GraphicalResourceLink)
                {
                    cmea = new CMapResourceLinkAddedEvt(this);
                }
                else
                {
                    cmea = new CMapEntityAddedEvt(this);
                }
            }
        }
        else
        {
            // On failure the reply is the generic added event carrying the exception and no undo.
            cmea = new CMapEntityAddedEvt(this);
        }

        cmea._actionId = cme._actionId;
        cmea._cmapComp = cme._cmapComp;
        cmea._name = cme._name;
        cmea._ge = ge;
        cmea._xcp = aXcp;
        cmea._bTransient = cme._bTransient;
        if (undoEvt != null)
        {
            cmea._undoEvents.add(undoEvt);
        }
        cme.reply(cmea);
    }

    /**
     * Starts drawing a new connection. The reply is always sent: a refusal only sets its
     * exception, and the drag state is then left untouched.
     */
    public void hndlStartNewConnection
            (CMapStartNewConnectionEvt cme)
    {
        CMapNewConnectionStartedEvt reply =
            new CMapNewConnectionStartedEvt(this);
        reply._actionId = cme._actionId;
        reply._cmapComp = cme._cmapComp;
        reply._ge = cme._ge;
        reply._name = cme._name;
        reply._xcp = null;

        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT)
        {
            boolean bEditable = false;
            int editMode = cme._cmapComp.getEditMode();

            if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS)
            {

                Vector ModList = cme._cmapComp.getEditModeModuleList();
                if (ModList == null) bEditable = false;
                else if (ModList.contains
                    (cme.getOriginatingModule().getName()))
                    bEditable = true;

            }
            else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
            {
                CMapEventAuthenticator evtAuth = cme._cmapComp.
                    getEditModeCMapEventAuthenticator();
                if (evtAuth.isEventAllowed(cme)) bEditable = true;
            }

            if (bEditable == false)
                reply._xcp = new InvalidEditModeXcp();
        }

        if (reply._xcp == null)
        {
            // Origin and last-updated component both start as this component, so updates arriving
            // here need no coordinate conversion.
            _cmcOrigin = _cmcLastUpdate = cme._cmapComp;
            _ptOrigin = cme._pt;
            if (cme._ge instanceof GraphicalNode)
            {
                // Starting on a node anchors the stored origin at the node's connection point 0,
                // although the component itself is started with the raw press point and the
                // requested end index.
                _ptOrigin = ((GraphicalNode)
                    cme._ge).getConnectionPoint
                        (cme._cmapComp.getDrawingContext(), 0);
            }
            _cmcOrigin.startNewConnection(cme._ge, cme._pt, cme._iEnd);
        }

        cme.reply(reply);
    }


	/**
	*
	* hndl Update New Connection
	*
	*/

	public void hndlUpdateNewConnection(CMapUpdateNewConnectionEvt cme) {
		// An update with no recorded start adopts this component as the origin, leaving _ptOrigin
		// as it was.
		if (_cmcOrigin == null)
			_cmcOrigin = _cmcLastUpdate = cme._cmapComp;
		// When the pointer moves from one foreign component straight into another, the rubber band
		// in the previous one is stopped and tracking falls back to the origin.
		if ( _cmcLastUpdate != null && _cmcLastUpdate != _cmcOrigin && _cmcLastUpdate != cme._cmapComp ) {
			_cmcLastUpdate.stopNewConnection();
			_cmcLastUpdate = _cmcOrigin;
		}

		Point pt = cme._pt;
		// In a foreign component the pointer is converted from map to component to screen to
		// origin component to map, and the origin's line follows it; the origin point travels the
		// opposite way and starts a second line in this component with end index 1, so both
		// components show the connection.
		if (_cmcOrigin != cme._cmapComp) {
			Point ptTmp = cme._cmapComp.MapToComponent(pt);
			SwingUtilities.convertPointToScreen(ptTmp, cme._cmapComp);
			SwingUtilities.convertPointFromScreen(ptTmp, _cmcOrigin);
			ptTmp = _cmcOrigin.ComponentToMap(ptTmp);
			_cmcOrigin.updateNewConnection(ptTmp);
			ptTmp = _cmcOrigin.MapToComponent(_ptOrigin);
			SwingUtilities.convertPointToScreen(ptTmp, _cmcOrigin);
			SwingUtilities.convertPointFromScreen(ptTmp, cme._cmapComp);

			ptTmp = cme._cmapComp.ComponentToMap(ptTmp);
			cme._cmapComp.startNewConnection(ptTmp, pt, 1);

			_cmcLastUpdate = cme._cmapComp;
		}
		// The current component's own line is always updated with the raw point, which is all that
		// happens while the pointer stays in the origin.
		cme._cmapComp.updateNewConnection(cme._pt);
	}

	/**
	*
	* hndl Stop New Connection
	*
	*/

	public void hndlStopNewConnection(CMapStopNewConnectionEvt cme) {
		// Ends the drag with no edit-mode check and no reply; the line is stopped in this
		// component and, when it differs from the origin, in the last-updated one, and then all
		// drag state is reset.
		CMapComponent cmc = cme._cmapComp;
		cmc.stopNewConnection();
		if ( _cmcLastUpdate != _cmcOrigin)
			_cmcLastUpdate.stopNewConnection();
		_cmcLastUpdate = null;
		_cmcOrigin = null;
		_ptOrigin = null;
	}

	/**
	*
	* hndl Delete Entity
	*
	*/

	public void hndlDeleteEntity(CMapDeleteEntityEvt cme) {
		// The reply is always the vector-deleted subtype and starts out transient;
		// generateUndoEventsForRemovedEntitys later sets the flag from what was removed.
		CMapVectorOfEntitiesDeletedEvt cmeReply = new CMapVectorOfEntitiesDeletedEvt(this);
		cmeReply._actionId = cme._actionId;
		cmeReply._cmapComp = cme._cmapComp;
		cmeReply._ge = cme._ge;
		cmeReply._name = cme._name;
		cmeReply._bTransient = true;

		// A refusal reuses the prepared reply, only adding the exception.
		if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
			boolean bEditable = false;
			int editMode = cme._cmapComp.getEditMode();
			if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
					bEditable = true;
			}
			else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme))
					bEditable = true;
			}
			if (!bEditable) {
				cmeReply._xcp = new InvalidEditModeXcp();
				cme.reply(cmeReply);
				return;
			}
		}

		CMapComponent cmc = cme._cmapComp;
		Hashtable htRemoved = null;
		// Three forms: delete the selection, delete a list, or delete _ge alone.
		if (cme instanceof CMapDeleteSelectedEntitiesEvt)
			htRemoved = cmc.removeSelectedEntities();
		else if(cme instanceof CMapDeleteVectorOfEntitiesEvt)
			htRemoved = cmc.removeVectorOfEntities(((CMapDeleteVectorOfEntitiesEvt)cme)._vEntities);
		else
		htRemoved = cmc.removeGraphicalEntity(cme._ge);

		// The reply's entity list is everything removed, transient entities first.
		cmeReply._vEntities = generateUndoEventsForRemovedEntitys(htRemoved, cmeReply);
		cme.reply(cmeReply);
	}

	/**
	* Generates CMapAddVectorOfEntitiesEvt, CMapAddNodeToBigNodeEvt CMap events and adds to CMapDSChangedEvt
	**/
	protected Vector generateUndoEventsForRemovedEntitys(Hashtable htRemoved, CMapDSChangedEvt cmeReply) {
		// Turns the component's removal table into undo requests added to cmeReply and returns
		// every removed entity, transient ones before normal ones. With a null table it returns an
		// empty list and adds nothing.
		Vector vAll = new Vector(11);
		Vector vRemovedGEs = null;
		Vector vTransientGEs = null;
		Vector vBigNodeNChildGEs = null;
		if (htRemoved != null) {
			vRemovedGEs = (Vector)htRemoved.get("normal_entities");
			vTransientGEs = (Vector)htRemoved.get("transient_entities");
			vBigNodeNChildGEs = (Vector)htRemoved.get("bignode_n_child");
		}

		// Each parent-child pair that was separated gets an undo putting the child back into its
		// parent; for a grouped parent the undo also carries the group type and the child's
		// current group order, and that parent's layout is recomputed once after all pairs.
		if (vBigNodeNChildGEs != null && !vBigNodeNChildGEs.isEmpty() ) {
			Vector<GraphicalNode> vGroupNodesToRecompute = new Vector<GraphicalNode>(5);
			Enumeration en = vBigNodeNChildGEs.elements();
			while (en.hasMoreElements()) {
				CMapComponent.BigNodeNChild bnc = (CMapComponent.BigNodeNChild)en.nextElement();
				if (bnc.child != null && bnc.parent != null && bnc.parent instanceof GraphicalNode) {
					GraphicalNode parent = (GraphicalNode)bnc.parent;
					// A null or 0 group type means an ungrouped parent, which needs no layout
					// recompute and no order in its undo.
					if ( parent.getNodeRef().getGroupType() != null &&
								parent.getNodeRef().getGroupType().intValue() != 0 &&
								!vGroupNodesToRecompute.contains(parent) ) {
						vGroupNodesToRecompute.add(parent);
					}
					CMapAddNodeToBigNodeEvt undoEvt = new CMapAddNodeToBigNodeEvt(this);
					undoEvt._actionId = cmeReply._actionId;
					undoEvt._cmapComp = cmeReply._cmapComp;
					undoEvt._ge = bnc.child;
					undoEvt._geBigNode = (GraphicalNode)bnc.parent;
					Integer type = parent.getNodeRef().getGroupType();
					if (type != null && type.intValue() != 0) {
						undoEvt._groupType = type;
						if (bnc.child instanceof GraphicalNode)
							undoEvt._groupOrderStartingPosition = ((GraphicalNode)bnc.child).getNodeRef().getGroupOrder();
					}
					cmeReply._undoEvents.add(undoEvt);
				}
			}
			for (int i=0; i < vGroupNodesToRecompute.size(); i++ ) {
				cmeReply._cmapComp.recomputeGroupNodeLocations(vGroupNodesToRecompute.elementAt(i));
			}
		}

		// Transient and normal entities get separate re-add undos, the transient one flagged as
		// such. The reply's transient flag ends up false whenever normal entities were removed,
		// because they are handled last: 2 transient and 3 normal give two undos, a returned list
		// of 5 and a non-transient reply.
		if (vTransientGEs != null && !vTransientGEs.isEmpty() ) {
			vAll.addAll(vTransientGEs);
			CMapAddVectorOfEntitiesEvt undoEvt = new CMapAddVectorOfEntitiesEvt(this);
			undoEvt._actionId = cmeReply._actionId;
			undoEvt._cmapComp = cmeReply._cmapComp;
			undoEvt._ge = cmeReply._ge;
			undoEvt._name = cmeReply._name;
			undoEvt._vEntities = (Vector)vTransientGEs.clone();
			undoEvt._bTransient = true;
			cmeReply._undoEvents.add(undoEvt);
			cmeReply._bTransient = true;
		}

		if (vRemovedGEs != null && !vRemovedGEs.isEmpty() ) {
			vAll.addAll(vRemovedGEs);
			CMapAddVectorOfEntitiesEvt undoEvt = new CMapAddVectorOfEntitiesEvt(this);
			undoEvt._actionId = cmeReply._actionId;
			undoEvt._cmapComp = cmeReply._cmapComp;
			undoEvt._ge = cmeReply._ge;
			undoEvt._name = cmeReply._name;
			undoEvt._vEntities = (Vector)vRemovedGEs.clone();
			cmeReply._undoEvents.add(undoEvt);
			cmeReply._bTransient = false;
		}

		return vAll;
	}

	/**
	*
	* hndl Repaint Entity
	*
	*/

	public void hndlRepaint(CMapRepaintEntityEvt cme) {
		// Repainting is refused only by the authenticator, and the refusal is silent; this handler
		// never replies.
		boolean bEditable = true;
		if (cme != null && cme._cmapComp != null) {
     		if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
              	CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
					if (evtAuth.isEventAllowed(cme)) {}
					else
						bEditable = false;
     		}
		}
		if (!bEditable) return;

		CMapComponent cmc = cme._cmapComp;

		// Repaint-all redraws the whole component; otherwise only _ge is redrawn.
		if (cme instanceof CMapRepaintAllEntitiesEvt)
			cmc.redrawAll();
		else
		cmc.redrawEntity(cme._ge);
	}

	/**
	*
	* hndl Modify Control Point
	*
	*/

	public void hndlModifyCtrlPt(CMapModifyEntityCtrlPtEvt cme) {
		// Any mode other than EM_EDIT refuses control point changes unless the module is listed or
		// the authenticator approves; the refusal uses the plain control-point-modified reply.
		if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
			boolean bEditable = false;
			int editMode = cme._cmapComp.getEditMode();
			if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
					bEditable = true;
			}
			else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme))
					bEditable = true;
			}
			if (!bEditable) {
				CMapEntityCtrlPtModifiedEvt cmeReply = new CMapEntityCtrlPtModifiedEvt(this);
				cmeReply._actionId = cme._actionId;
				cmeReply._cmapComp = cme._cmapComp;
				cmeReply._ge = cme._ge;
				cmeReply._name = cme._name;
				cmeReply._xcp = new InvalidEditModeXcp();
				cme.reply(cmeReply);
				return;
			}
		}

		CMapComponent cmc = cme._cmapComp;
		if (cme._ge instanceof GraphicalNode) {
			CMapEvt undoEvt = null;
			// The component returns the control point's previous position, an x of -9999 meaning
			// nothing moved; only a real move that is not under the ignore id gets an undo moving
			// the point back there.
			Point ptOrig = cmc.moveGraphicalEntityCtrlPtTo(cme._ge,cme._ctrlPt,cme._x,cme._y);
			if (ptOrig.x != -9999 && 
				(cme._actionId == null || cme._actionId != CMapEvt.ignoreActionId)) {
				CMapModifyEntityCtrlPtLocationEvt mccle = new CMapModifyEntityCtrlPtLocationEvt(this);
				mccle._actionId = cme._actionId;
				mccle._cmapComp = cme._cmapComp;
				mccle._ctrlPt = cme._ctrlPt;
				mccle._ge = cme._ge;
				mccle._name = cme._name;
				mccle._x = ptOrig.x;
				mccle._y = ptOrig.y;
				undoEvt = mccle;
			}

			CMapEntityCtrlPtLocationModifiedEvt cmcpm = 
					new CMapEntityCtrlPtLocationModifiedEvt(this);
			cmcpm._actionId = cme._actionId;
			cmcpm._cmapComp = cme._cmapComp;
			cmcpm._ge = cme._ge;
			cmcpm._ctrlPt = cme._ctrlPt;
			cmcpm._name = cme._name;
			// The reply echoes the requested coordinates, not positions read back from the node.
			cmcpm._x = cme._x;
			cmcpm._y = cme._y;
			if ( undoEvt != null )
				cmcpm._undoEvents.add(undoEvt);
			cme.reply(cmcpm);
		}
		else if (cme._ge instanceof GraphicalConnection) {
			// Connection requests are dispatched on subtype; a subtype not handled below, or an
			// entity that is neither node nor connection, produces no reply.
			GraphicalConnection gcn = (GraphicalConnection) cme._ge;
			if (cme instanceof CMapModifyConnectionCtrlPtLocationEvt) {
				CMapEvt undoEvt = null;
				// A _NodeConnectionPt of -1 means a bend point of the connection is moved by
				// coordinates; any other value picks an attachment position on an end node,
				// control point 0 meaning the first end and any other index the second.
				if (((CMapModifyConnectionCtrlPtLocationEvt)cme)._NodeConnectionPt == -1) {
					Point ptOrig = cmc.moveGraphicalConnectionCtrlPtTo((GraphicalConnection)cme._ge,
										cme._ctrlPt,cme._x,cme._y);
					if (ptOrig.x != -9999 &&
						(cme._actionId == null || cme._actionId != CMapEvt.ignoreActionId)) {
						CMapModifyConnectionCtrlPtLocationEvt mccle = 
							new CMapModifyConnectionCtrlPtLocationEvt(this);
						mccle._actionId = cme._actionId;
						mccle._cmapComp = cme._cmapComp;
						mccle._ctrlPt = cme._ctrlPt;
						mccle._ge = cme._ge;
						mccle._name = cme._name;
						mccle._x = ptOrig.x;
						mccle._y = ptOrig.y;
						undoEvt = mccle;
					}
				}
				else {
					// The previous attachment position is read before being overwritten so the
					// undo can restore it; that undo sets x and y to -1 and carries the old
					// position, for example restoring position 2 after it was changed to 5.
					int iOrigPt = 0;
					if ( cme._ctrlPt == 0 ) {
						iOrigPt = ((GraphicalConnection)cme._ge).getFirstNodeConnectionPointPos();
						((GraphicalConnection)cme._ge).setFirstNodeConnectionPointPos(
							((CMapModifyConnectionCtrlPtLocationEvt)cme)._NodeConnectionPt);
					}
					else {
						iOrigPt = ((GraphicalConnection)cme._ge).getSecondNodeConnectionPointPos();
						((GraphicalConnection)cme._ge).setSecondNodeConnectionPointPos(
							((CMapModifyConnectionCtrlPtLocationEvt)cme)._NodeConnectionPt);
					}

					// Changing the attachment position goes directly to the connection rather than
					// through a component move method, so the connection is redrawn here.
					cme._cmapComp.redrawEntity(cme._ge);

					if (cme._actionId == null ||
						cme._actionId != CMapEvt.ignoreActionId) {
						CMapModifyConnectionCtrlPtLocationEvt mccle =
							new CMapModifyConnectionCtrlPtLocationEvt(this);
						mccle._actionId = cme._actionId;
						mccle._cmapComp = cme._cmapComp;
						mccle._ctrlPt = cme._ctrlPt;
						mccle._ge = cme._ge;
						mccle._name = cme._name;
						mccle._x = -1;
						mccle._y = -1;
						mccle._NodeConnectionPt = iOrigPt;
						undoEvt = mccle;
					}
				}

				CMapConnectionCtrlPtLocationModifiedEvt cmcpm =
                                        new CMapConnectionCtrlPtLocationModifiedEvt(this);
	                        cmcpm._actionId = cme._actionId;
                        	cmcpm._cmapComp = cme._cmapComp;
	                        cmcpm._ge = cme._ge;
        	                cmcpm._ctrlPt = cme._ctrlPt;
				// The reply copies _NodeConnectionPt, so listeners can tell a bend move, marked
				// -1, from an attachment change.
				cmcpm._NodeConnectionPt = ((CMapModifyConnectionCtrlPtLocationEvt)cme)._NodeConnectionPt;
                	        cmcpm._name = cme._name;
                        	cmcpm._x = cme._x;
	                        cmcpm._y = cme._y;
				if ( undoEvt != null )
					cmcpm._undoEvents.add(undoEvt);
        	                cme.reply(cmcpm);
			}
			else if(cme instanceof CMapAddEntityCtrlPtEvt) {
				//  add Control Point
				cmc.addGraphicalConnectionCtrlPtTo((GraphicalConnection)cme._ge,
											cme._ctrlPt,cme._x,cme._y);
				// Adding a bend point is undone by removing the point at the same index.
				CMapEvt undoEvt = null;
				if (cme._actionId == null ||
					cme._actionId != CMapEvt.ignoreActionId) {
					CMapRemoveConnectionCtrlPtEvt rcce = new CMapRemoveConnectionCtrlPtEvt(this);
					rcce._actionId = cme._actionId;
					rcce._cmapComp = cme._cmapComp;
					rcce._ctrlPt = cme._ctrlPt;
					rcce._ge = cme._ge;
					rcce._name = cme._name;
					undoEvt = rcce;
				}
				CMapConnectionCtrlPtAddedEvt cmcpm =
						new CMapConnectionCtrlPtAddedEvt(this);
				cmcpm._actionId = cme._actionId;
				cmcpm._cmapComp = cme._cmapComp;
				cmcpm._ge = cme._ge;
				cmcpm._ctrlPt = cme._ctrlPt;
				cmcpm._name = cme._name;
				cmcpm._x = cme._x;
				cmcpm._y = cme._y;
				if ( undoEvt != null )
					cmcpm._undoEvents.add(undoEvt);
				cme.reply(cmcpm);
			}
			else if(cme instanceof CMapRemoveEntityCtrlPtEvt) {
				//  remove Control Point
				Point ptOrig =
						cmc.removeGraphicalConnectionCtrlPtFrom((GraphicalConnection)cme._ge,
															cme._ctrlPt);
				CMapEvt undoEvt = null;
				// Removal returns the removed point, -9999 meaning nothing was removed; otherwise
				// the undo inserts it again at the same index and coordinates.
				if ( ptOrig.x != -9999 &&
					(cme._actionId == null || cme._actionId != CMapEvt.ignoreActionId)) {
					CMapAddConnectionCtrlPtEvt acce = new CMapAddConnectionCtrlPtEvt(this);
					acce._actionId = cme._actionId;
					acce._cmapComp = cme._cmapComp;
					acce._ctrlPt = cme._ctrlPt;
					acce._ge = cme._ge;
					acce._name = cme._name;
					acce._x = ptOrig.x;
					acce._y = ptOrig.y;
					undoEvt = acce;
				}
				CMapConnectionCtrlPtRemovedEvt cmcpm =
						new CMapConnectionCtrlPtRemovedEvt(this);
				cmcpm._actionId = cme._actionId;
				cmcpm._cmapComp = cme._cmapComp;
				cmcpm._ge = cme._ge;
				cmcpm._ctrlPt = cme._ctrlPt;
				cmcpm._name = cme._name;
				if ( undoEvt != null )
					cmcpm._undoEvents.add(undoEvt);
				cme.reply(cmcpm);
			}
		}
	}

	public void hndlShowResourceLinks(CMapShowResourceLinksEvt cme) {
		// Showing and hiding resource links and setting rollover focus share one rule: only the
		// authenticator can refuse, refusal is silent, and none of them replies. The popup opens
		// only for a resource group.
		boolean bEditable = true;
     	if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
                CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {}
				else
					bEditable = false;
     	}
		if (!bEditable) return;
		if (cme != null && cme._cmapComp != null && cme._ge instanceof GraphicalResourceGroup) {
			CMapComponent cmc = cme._cmapComp;
			cmc.showResourceGroupLinksPopup((GraphicalResourceGroup)cme._ge);
		}
	}

	public void hndlHideResourceLinks(CMapHideResourceLinksEvt cme) {
		// Hiding needs no entity; any open links popup of the component is closed.
		boolean bEditable = true;
     	if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
                CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {}
				else
					bEditable = false;
     	}
		if (!bEditable) return;
		if (cme != null && cme._cmapComp != null)
			cme._cmapComp.hideResourceGroupLinksPopup();
	}

	public void hndlSetRolloverFocus(CMapSetRolloverFocusEvt cme) {
		// Rollover focus is set to _ge exactly as given, with no type check.
		boolean bEditable = true;
     	if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
                CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {}
				else
					bEditable = false;
     	}
		if (!bEditable) return;
		if (cme != null && cme._cmapComp != null)
			cme._cmapComp.setRolloverFocus(cme._ge);
	}

	/**
	 * Wires a component to this module: each call builds a fresh CMapListener bound to the core
	 * and this module, and registers this module as update listener so selectionChanged receives
	 * the component's selection reports. No edit-mode check applies.
	 */
	public void hndlRegisterListeners(CMapRegisterListenersEvt cme) {
		if (cme != null && cme._cmapComp != null) {
			CMapComponent cmc = cme._cmapComp;
			CMapListener cml = new CMapListener(cmc, _core, this);
			cmc.addCMapListener(cml);
			cmc.addCMapUpdateListener(this);
		}
	}

	public void hndlLassoSelect(CMapLassoSelectEvt cme) {
		// Lasso steps follow the silent, authenticator-only rule; each phase subtype maps to one
		// component call, and stopping takes no coordinates.
		boolean bEditable = true;
		if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
                CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {}
				else
					bEditable = false;
		}
		if (!bEditable) return;
		if (cme != null && cme._cmapComp != null) {
			if (cme instanceof CMapStartLassoSelectEvt) {
				cme._cmapComp.startLassoSelection(cme._x, cme._y);
			}
			else if (cme instanceof CMapStopLassoSelectEvt) {
				cme._cmapComp.stopLassoSelection();
			}
			else if (cme instanceof CMapUpdateLassoSelectEvt) {
				cme._cmapComp.updateLassoSelection(cme._x, cme._y);
			}
		}
	}

  /**
   * Handle drag selection start, update and stop.
   *
   * @param cme the <code>CMapDragSelectEvt</code> details
   */
  public void hndlDragSelect(CMapDragSelectEvt cme) {
    boolean bEditable = true;
    // verify permission to work with the CMap
    if (cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
      CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
      if (!evtAuth.isEventAllowed(cme))
        bEditable = false;
    }
    if (!bEditable)
      return;

    // Unlike the lasso, stopping a drag selection passes the final coordinates to the component.
    if (cme != null && cme._cmapComp != null) {
      if (cme instanceof CMapStartDragSelectEvt)
        cme._cmapComp.startDragSelection(cme._x, cme._y);
      else if (cme instanceof CMapStopDragSelectEvt)
        cme._cmapComp.stopDragSelection(cme._x, cme._y);
      else if (cme instanceof CMapUpdateDragSelectEvt)
        cme._cmapComp.updateDragSelection(cme._x, cme._y);
    }
  }

  /**
   * Update the text property of a graphical node.
   *
   * @param cme the <code>CMapModifyEntityTextEvt</code> details
   */
  public void hndlModifyEntityText(CMapModifyEntityTextEvt cme) {
    // Any mode but EM_EDIT refuses a text change unless the module is listed or the authenticator
    // approves.
    if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
      // verify permission to modify the CMap
      boolean bEditable = false;
      int editMode = cme._cmapComp.getEditMode();
      if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
        Vector ModList = cme._cmapComp.getEditModeModuleList();
        if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
          bEditable = true;
      } else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
        CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
        if (evtAuth.isEventAllowed(cme))
          bEditable = true;
      }

      if (!bEditable) {
        CMapEntityTextModifiedEvt replyEvt = new CMapEntityTextModifiedEvt(this);
        replyEvt._actionId = cme._actionId;
        replyEvt._cmapComp = cme._cmapComp;
        replyEvt._ge = cme._ge;
        replyEvt._name = cme._name;
        replyEvt._xcp = new InvalidEditModeXcp();
        cme.reply(replyEvt);
        return;
      }
    }

    // A missing component, entity or text, a non-node entity or a locked node all end here without
    // a reply.
    if (cme._cmapComp != null && cme._ge != null && cme._text != null) {
      // only allow GraphicalNodes (requires cast)
      if (cme._ge instanceof GraphicalNode) {
        if (!(((GraphicalNode) cme._ge).getNodeRef().getNodeLocked())) {
          GraphicalNode gn = (GraphicalNode) cme._ge;
          Node n = gn.getNodeRef();
          String origText = n.getLabel();
          Vector origLocalStyles = new Vector(5);

          Enumeration en = gn.getLocalStyles();
          // Styles count as unchanged only when every current style string is in the requested
          // list and both lists have the same length. A null requested list counts as a change
          // when the node has styles and as no change when it has none. For example current a, b
          // against requested b, a is unchanged; against a, b, c it is changed.
          boolean bSameStyles = true;
          String sStyle = null;
          // no local styles passed in, but the node has some
          if (cme._localStyles == null && en.hasMoreElements()) {
            bSameStyles = false;
          } else {
            while (en.hasMoreElements()) {
              sStyle = en.nextElement().toString();
              origLocalStyles.add(sStyle);
              if (!cme._localStyles.contains(sStyle))
                bSameStyles = false;
            }
          }
          if (bSameStyles && 
            (cme._localStyles != null) && 
            (origLocalStyles.size() != cme._localStyles.size()))
          {
            // compare lengths of local styles
            bSameStyles = false;
          }
          
          // don't change anything if it's the same text and styles
          if (cme._text.equals(origText) && bSameStyles)
            return; // don't create undo events

          // The label is written on the model node and the styles on its graphical node; the undo
          // carries the label and style strings captured before.
          n.setLabel(cme._text);
          gn.setLocalStyles(cme._localStyles);

          // redraw the entity
          cme._cmapComp.redrawEntity(gn);

          // since nothing failed, we will reply with the proper event type
          CMapEntityTextModifiedEvt cmtm = null;
          CMapModifyEntityTextEvt undoEvt = null;
          if (gn instanceof GraphicalConcept) {
            cmtm = new CMapConceptTextModifiedEvt(this);
            undoEvt = new CMapModifyConceptTextEvt(this);
          } else {
            cmtm = new CMapLinkingPhraseTextModifiedEvt(this);
            undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
          }
          cmtm._actionId = cme._actionId;
          cmtm._cmapComp = cme._cmapComp;
          cmtm._name = cme._name;
          cmtm._ge = gn;
          cmtm._text = cme._text;
          cmtm._localStyles = cme._localStyles;

          // set the undo event
          undoEvt._actionId = cme._actionId;
          undoEvt._cmapComp = cme._cmapComp;
          undoEvt._ge = gn;
          undoEvt._name = cme._name;
          undoEvt._text = origText;
          undoEvt._localStyles = origLocalStyles;
          cmtm._undoEvents.add(undoEvt);

          cme.reply(cmtm);
        }
      }
    }
  }

  /**
   * Add styles to an entity.
   *
   * @param cme the <code>CMapAddStylesEvt</code> details
   */
  public void hndlAddStyles(CMapAddStylesEvt cme) {
    // Any mode other than EM_EDIT refuses styling unless the module is listed or the authenticator
    // approves; an entity that is, or whose parent is, edit-locked then returns without a reply.
    if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT)
    {
      // verify permission to perform styling on entity
      boolean bEditable = false;
      int editMode = cme._cmapComp.getEditMode();
      if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS)
      {
        Vector ModList = cme._cmapComp.getEditModeModuleList();
        if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
          bEditable = true;
      }
      else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
      {
        CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
        if (evtAuth.isEventAllowed(cme))
          bEditable = true;
      }

      if (!bEditable)
      {
        CMapEntityStylesAddedEvt replyEvt = new CMapEntityStylesAddedEvt(this);
        replyEvt._actionId = cme._actionId;
        replyEvt._cmapComp = cme._cmapComp;
        replyEvt._ge = cme._ge;
        replyEvt._name = cme._name;
        replyEvt._xcp = new InvalidEditModeXcp();
        cme.reply(replyEvt);
        return;
      }	
    }

    // if the modification is locked, then return
    if (CMapComponent.isEntityOrParentEditLocked(cme._ge))
      return;

    // partial styling of the selected text while in text edit mode
    if (cme._cmapComp.isInTextEditMode() &&
      cme._ge != null &&
      cme._ge instanceof GraphicalNode)
    {
      // In text edit mode with only part of the text selected, styles go onto the selected
      // character range as local runs instead of the whole node; the editor's undo point is
      // recorded first.
      TextEditHandler teh = cme._cmapComp.getTextEditHandler();
      if (!teh.isAllSelected())
      {
        GraphicalNode gn = (GraphicalNode) cme._ge;
        boolean bHandled = false;

        teh.addToUndo();
        
        Enumeration en = cme._styles.getAllKeys();
        String key = null;
        AttributedCharacterIterator.Attribute attrib = null;
        Object value = null;
        int iSelStart = teh.getSelectionStart();
        int iSelEnd = teh.getSelectionEnd();
        // With no selection range the handler returns without styling and without a reply, after
        // the editor undo point has already been added.
        if ((iSelStart == -1) || (iSelEnd == -1)) {
          iSelStart = iSelEnd = teh.getCursorPos();
          return;
        }

        while (en.hasMoreElements()) {
          // set those that will be special cases
          attrib = null;
          value = null;
          key = (String) en.nextElement();
          // Keys are matched by suffix, so any prefix naming the node type is accepted.
          if (key.endsWith("text.font.name")) {
            attrib  = TextAttribute.FAMILY;
            value   = cme._styles.get(key);
            if (value != null) {
              gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
              bHandled = true;
            }
          } else if (key.endsWith("text.font.size")) {
              attrib  = TextAttribute.SIZE;
              Integer I = (Integer) cme._styles.get(key);
              // TextAttribute.SIZE is given a float, so the Integer size is converted first; for
              // example 14 becomes 14.0.
              value   = (float) I.intValue();
              if (value != null) {
                gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                bHandled = true;
              }
          } else if (key.endsWith("text.color")) {
              attrib  = TextAttribute.FOREGROUND;
              value   = cme._styles.get(key);
              if (value != null) {
                gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                bHandled = true;
              }
          } else if (key.endsWith("text.font.style")) {
              value = cme._styles.get(key);
              if (value != null && value instanceof Integer) {
                int style = ((Integer)value).intValue();
                bHandled = true;

                // the high byte selects which of weight, posture and underline to apply
                if (0 == (style & 0xFF00)  ||  0 != (style & 0x0010)) {
                  attrib = TextAttribute.WEIGHT;
                  value = ((0 != (style & 0x0001)) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
                  gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                }
                if (0 == (style & 0xFF00)  ||  0 != (style & 0x0020)) {
                  attrib = TextAttribute.POSTURE;
                  value = ((0 != (style & 0x0002)) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
                  gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                }
                if (0 == (style & 0xFF00)  ||  0 != (style & 0x0040)) {
                  attrib = TextAttribute.UNDERLINE;
                  value = ((0 != (style & 0x0004)) ? TextAttribute.UNDERLINE_LOW_ONE_PIXEL : GraphicalNode.UNDERLINE_OFF);
                  gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                }
              }
          }
        }
        // Only when some key was applied to the selection does the handler stop here, without
        // reply or undo; otherwise it falls through to styling the whole entity.
        if (bHandled) {
          // redraw the entity
          cme._cmapComp.redrawEntity(cme._ge);
          return;  // don't create undo events
        }
      }
    }

    // The reply shares the request's style sheet object, so the font style fix-up further down
    // shows in the reply too.
    CMapEntityStylesAddedEvt cmrply = new CMapEntityStylesAddedEvt(this);
    cmrply._actionId       = cme._actionId;
    cmrply._cmapComp       = cme._cmapComp;
    cmrply._name           = cme._name;
    cmrply._ge             = cme._ge;
    cmrply._styles         = cme._styles;
    cmrply._bModifyDefault = cme._bModifyDefault;

    if (cme._cmapComp != null && cme._ge != null && cme._styles != null) {
      StyleSheet ss = cme._ge.getStyleSheet();
      Enumeration enkeys = null;

      // if the entity is a concept map and change all graphical objects default styles is specified.
      if (cme._ge instanceof GraphicalConceptMap && cme._bReplaceAll) {
        GraphicalConceptMap gcm = (GraphicalConceptMap) cme._ge;
        gcm.getConceptMapRef();

        Enumeration en = cme._cmapComp.getAllGraphicalEntitys();
        while (en.hasMoreElements()) {
          GraphicalEntity ge = (GraphicalEntity) en.nextElement();
          // it is possible for ConceptMaps to be here (contained by other maps)
          if (ge instanceof GraphicalConceptMap)
            continue;

          // the add stylesheet to the undo_stack
          StyleSheet gess = ge.getStyleSheet();
          if (gess != null) {
            // construct new styles that will be set (keep things like bitmaps and lines)
            StyleSheet newSS = new StyleSheet();
            newSS.setParent(cme._styles);
            // keep the node's background bitmap
            if (ge instanceof GraphicalNode) {
              // Concepts use the concept prefix; every other node kind uses the linking phrase
              // prefix.
              String prefix = "nlk.base.graphicallinkingphrase.";
              if (ge instanceof GraphicalConcept)
                prefix = "nlk.base.graphicalconcept.";
              // first copy the bitmap
              Object obj = gess.get(prefix + "background.bitmap");
              Integer mode = (Integer) gess.get(prefix + "background.bitmap.draw_mode");
              // copy the original bitmap if there is one and its draw mode is not 1
              if ((mode == null || mode.intValue() != 1) &&
                  obj != null)
              {                
                newSS.put(prefix + "background.bitmap", obj);
                if (mode != null)
                  newSS.put(prefix + "background.bitmap.draw_mode", mode);
                if (null != (obj = gess.get(prefix + "background.bitmap.layout")))
                  newSS.put(prefix + "background.bitmap.layout", obj);
              }
            } else if (ge instanceof GraphicalConnection) {
              Object obj = gess.get("nlk.base.graphicalconnection.line.style");
              if (obj != null)
                newSS.put("nlk.base.graphicalconnection.line.style", obj);
            }
            gess.clearParent();

            // set up the undo event
            CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
            undoEvt._actionId       = cme._actionId;
            undoEvt._cmapComp       = cme._cmapComp;
            undoEvt._ge             = ge;
            undoEvt._name           = cme._name;
            undoEvt._bReplaceAll    = true;
            undoEvt._styles         = gess;
            cmrply._undoEvents.add(undoEvt);

            // set the new style sheet
            ge.setStyleSheet(newSS);
          }
        }

        // The requested sheet becomes both the drawing context's sheet and the map's own, and a
        // final undo restores the map's previous sheet saved in ss.
        cme._cmapComp.getDrawingContext().styleSheet = cme._styles;
        gcm.setStyleSheet(cme._styles);
        gcm.clearLatestChangesStyleSheet();

        // undo event restoring the map's previous style sheet
        {
        CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
        undoEvt._actionId       = cme._actionId;
        undoEvt._cmapComp       = cme._cmapComp;
        undoEvt._ge             = cme._ge;
        undoEvt._name           = cme._name;
        undoEvt._bReplaceAll    = true;
        undoEvt._styles         = ss; // must be local var, because it was replaced with cme._styles
        cmrply._undoEvents.add(undoEvt);
        }
      } else {

        // remove the node's local text styles that the new styles override
        if (ss != null && cme._ge != null && cme._ge instanceof GraphicalNode) {
          boolean bRemoveSomeLocalStyles = false;
          GraphicalNode gn = (GraphicalNode) cme._ge;
          String origText = gn.getNodeRef().getLabel();

          Vector origLocalStyles = new Vector(5);
          Enumeration en = gn.getLocalStyles();
          while (en.hasMoreElements()) {
            origLocalStyles.add(((en.nextElement()).toString()));
          }

          enkeys = cme._styles.getAllKeys();
          String attrib = null;
          String attrib2 = null;
          String attrib3 = null;
          while (enkeys.hasMoreElements()) {
            // set those that will be special cases
            String key = (String) enkeys.nextElement();
            attrib = null;
            attrib2 = null;
            if (key.endsWith("text.font.name")) {
              attrib  = "|FAMILY|";
            } else if (key.endsWith("text.font.size")) {
              attrib  = "|SIZE|";
            } else if (key.endsWith("text.color")) {
              attrib  = "|FOREGROUND|";
            } else if (key.endsWith("text.font.style")) {
              Object value = cme._styles.get(key);
              if (value != null && value instanceof Integer) {
                int style = ((Integer)value).intValue();
                if (0 != (style & 0xFF00)) {
                  // the high byte selects a single style element
                  if (0 != (style & 0x0010))
                    attrib = "|WEIGHT|";
                  else if (0 != (style & 0x0020))
                    attrib = "|POSTURE|";
                  else if (0 != (style & 0x0040))
                    attrib = "|UNDERLINE|";
                }
              }
              if (attrib == null) {
                attrib = "|WEIGHT|";
                attrib2 = "|POSTURE|";
                attrib3 = "|UNDERLINE|";
              }
            }
            if (origLocalStyles != null && attrib != null) {
              en = origLocalStyles.elements();
              String slsi = null;
              while (en.hasMoreElements())
              {
                slsi = (String) en.nextElement();
                // A run is matched by substring search in its string form.
                if (slsi.indexOf(attrib) != -1 ||
                   (attrib2 != null && slsi.indexOf(attrib2) != -1) ||
                   (attrib3 != null && slsi.indexOf(attrib3) != -1) )
                {
                  gn.localStylesRemoveStyleInfo(slsi);
                  bRemoveSomeLocalStyles = true;
                }
              }
            }
          }
          // If any run was removed, an undo restores the node's earlier label and its full list of
          // run strings.
          if (bRemoveSomeLocalStyles)
          {
            // Add undo event for text
            CMapModifyEntityTextEvt undoEvt = null;
            // must create right type
            if (gn instanceof GraphicalConcept)
              undoEvt = new CMapModifyConceptTextEvt(this);
            else
              undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
            undoEvt._actionId        = cme._actionId;
            undoEvt._cmapComp        = cme._cmapComp;
            undoEvt._ge              = cme._ge;
            undoEvt._name            = cme._name;
            undoEvt._text            = origText;
            undoEvt._localStyles     = origLocalStyles;
            cmrply._undoEvents.add(undoEvt);
          }
        }

        // Add undo event for previous style sheet, and insert local styles
        StyleSheet ssAdded = null;
        StyleSheet ssRemoved = null;
        
        // Undo needs to remove the parent info copied into the entity's style sheet
        boolean bNamedStyle = cme._styles.getName() != null && 
          // a style sheet with this name is not treated as a named style
          !cme._styles.getName().equalsIgnoreCase("akljapsfioub;klvcxz9p8797q2oihnvzxc-9v78a-7s43") &&
          // unless it's a concept map
          !(cme._ge instanceof GraphicalConceptMap);
        // A style counts as named when its name is not the fixed sentinel and the entity is not a
        // map. If the entity's sheet already inherits from a parent, that parent is detached and
        // each key the entity supports that the parent holds is offered to the sheet with
        // putIfNotThere; the undo adds the old parent back and removes the keys recorded here.
        if (bNamedStyle && ss != null && ss.getParent() != null) {
          StyleSheet parent = ss.getParent();
          ss.clearParent();
          String[] ssPossibleKeys = cme._ge.getStyleSheetKeys();
          Object obj = null;
          Vector vParentKeys = parent.getAllKeysVector();
          for (int i = 0; i < ssPossibleKeys.length; i++) {
            if (vParentKeys.contains(ssPossibleKeys[i])) {
              obj = parent.get(ssPossibleKeys[i]);
              // Only keys for which putIfNotThere returns true are recorded for the removal undo.
              if (obj != null && ss.putIfNotThere(ssPossibleKeys[i], obj)) {
                if (ssAdded == null)
                  ssAdded = new StyleSheet();
                ssAdded.put(ssPossibleKeys[i], obj);
              }
            }
          }
          ssRemoved = parent;
          
          // handle undo event for removing style sheet
          if (ssRemoved != null) {
            CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
            undoEvt._actionId   = cme._actionId;
            undoEvt._cmapComp   = cme._cmapComp;
            undoEvt._name       = cme._name;
            undoEvt._ge         = cme._ge;
            undoEvt._styles     = ssRemoved;
            cmrply._undoEvents.add(undoEvt);
            ssRemoved = null;
         }
          // handle undo event for adding style sheet
          if (ssAdded != null) {
            CMapRemoveStylesEvt undoEvt = new CMapRemoveStylesEvt(this);
            undoEvt._actionId   = cme._actionId;
            undoEvt._cmapComp   = cme._cmapComp;
            undoEvt._name       = cme._name;
            undoEvt._ge         = cme._ge;
            undoEvt._styles     = ssAdded;
            cmrply._undoEvents.add(undoEvt);
            ssAdded = null;
          }
        }
        
        // REMOVE entries from stylesheet that apply to styles to be added.
        if (ss != null) {
          String fixKey = null;
          Object fixObject = null;
          // for every key in 'cme._styles'
          //     if key.endsWith("text.font.style"), and the one being removed from local is a font stlye,
          //         fix the returned one to include the other stuff
          enkeys = cme._styles.getAllKeys();
          while (enkeys.hasMoreElements()) {
            String key = (String) enkeys.nextElement();
            // Keys the sheet holds itself, rather than through its parent, are removed and saved
            // for an undo that adds them back.
            StyleSheet ssCnt = ss.getStyleSheetContainingKey(key);
            if (ssCnt == ss) {  // containing stylesheet is not parent
              Object obj = ss.get(key);
              if (obj != null) {
                if (ssRemoved == null)
                  ssRemoved = new StyleSheet();
                ss.remove(key);  // remove existing one from active styles
                ssRemoved.put(key, obj);
                if (key.endsWith("text.font.style") && obj instanceof Integer) {
                  Object value = cme._styles.get(key);
                  if (value != null && value instanceof Integer) {
                    int style = ((Integer)value).intValue();
                    // With a selector in the high byte, the new font style changes only the
                    // selected part and keeps the others from the old value. For example old
                    // 0x0003 and new 0x0110: masking leaves 0x10, so bit 0x1 comes from the new
                    // value, 0, and the rest from the old, 0x0002, giving 0x0002, not bold but
                    // still oblique.
                    if (0 != (style & 0xFF00)) {
                      style &= 0xFF;
                      // replace the selected element, keeping the others from the current style
                      if (0 != (style & 0x0010))
                        style = (style & 0x0001) | (0xFFFE & ((Integer) obj).intValue());
                      else if (0 != (style & 0x0020))
                        style = (style & 0x0002) | (0xFFFD & ((Integer) obj).intValue());
                      else if (0 != (style & 0x0040))
                        style = (style & 0x0004) | (0xFFFB & ((Integer) obj).intValue());
                    }
                    // fix up in replied version, adjusting enc style for previous style settings, for changed element(s)
                    fixKey = key;
                    fixObject = Integer.valueOf(style);
                  }
                }
              }
            }
          }
          // The merged value is written back into the request's sheet, which the reply shares, so
          // the copy step below and the reply's listeners see it.
          if (fixKey != null)
            cme._styles.put(fixKey, fixObject);
          
          // handle undo event for removing styles
          if (ssRemoved != null) {
            CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
            undoEvt._actionId   = cme._actionId;
            undoEvt._cmapComp   = cme._cmapComp;
            undoEvt._name       = cme._name;
            undoEvt._ge         = cme._ge;
            undoEvt._styles     = ssRemoved;
            cmrply._undoEvents.add(undoEvt);
            ssRemoved = null;
          }
        }

        // create a local style sheet if the entity has none
        if (ss == null) {
          ss = new StyleSheet();
          ss.setParent(cme._cmapComp.getGraphicalConceptMapRef().getStyleSheet());
          cme._ge.setStyleSheet(ss);
        }
        
        // a named style becomes the parent; otherwise its entries are copied
        if (bNamedStyle) {
          ss.setParent(cme._styles);
          ssAdded = cme._styles;
        } else {
        enkeys = cme._styles.getAllKeys();
        while (enkeys.hasMoreElements()) {
          String key = (String) enkeys.nextElement();
          Object obj = cme._styles.get(key);
          // add the new style
          if (obj != null) {
            if (ssAdded == null)
              ssAdded = new StyleSheet();
            ssAdded.put(key, obj);
            ss.put(key,obj);
          }
        }
        }

        // handle undo event for adding styles
        if (ssAdded != null) {
          CMapRemoveStylesEvt undoEvt = new CMapRemoveStylesEvt(this);
          undoEvt._actionId   = cme._actionId;
          undoEvt._cmapComp   = cme._cmapComp;
          undoEvt._name       = cme._name;
          undoEvt._ge         = cme._ge;
          undoEvt._styles     = ssAdded;
          cmrply._undoEvents.add(undoEvt);
          ssAdded = null;
        }
      }
      // The entity is redrawn once after all changes; the undos sit in the reply in the order text
      // runs, replaced parent, copied keys, removed keys, added keys.
      cme._cmapComp.redrawEntity(cme._ge);
      cme.reply(cmrply);
    } else {
      nlk.exception.InvalidParameterXcp xcp = new nlk.exception.InvalidParameterXcp("_cmapComp, _ge, or styles is NULL");
      cmrply._xcp = xcp;
      cme.reply(cmrply);
    }
  }

    public void hndlRemoveStyles(CMapRemoveStylesEvt cme) 
    {
      // Any mode other than EM_EDIT refuses unless the module is listed or the authenticator
      // approves; an edit-locked entity then returns without a reply.
      if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
        // we are in some edit mode so see if the event is allowed
        boolean bEditable = false;
        int editMode = cme._cmapComp.getEditMode();

        if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS)
        {
          // we are in edit module mode - see if the module in the event 
          // is in the allowed module list
          java.util.Vector ModList = cme._cmapComp.getEditModeModuleList();
          if (ModList != null) {
            if (ModList.contains(cme.getOriginatingModule().getName()))
              bEditable = true;
          }
        }
        else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
        {
          // we are in edit event mode - see if the event is
          // allowed by the authenticator
          CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
          if (evtAuth.isEventAllowed(cme))
            bEditable = true;
        }

        if (!bEditable)
        {
          CMapEntityStylesRemovedEvt replyEvt = new CMapEntityStylesRemovedEvt(this);
          
          replyEvt._actionId  = cme._actionId;
          replyEvt._cmapComp  = cme._cmapComp;
          replyEvt._ge        = cme._ge;
          replyEvt._name      = cme._name;
          
          replyEvt._xcp       = new InvalidEditModeXcp();
  
          cme.reply(replyEvt);
          return;
        }
      }
      
      if (CMapComponent.isEntityOrParentEditLocked(cme._ge))
        return;

      
        CMapEntityStylesRemovedEvt cmrply = new CMapEntityStylesRemovedEvt(this);
  
        cmrply._actionId  = cme._actionId;
        cmrply._cmapComp  = cme._cmapComp;
        cmrply._ge        = cme._ge;
        cmrply._name      = cme._name;
        cmrply._styles    = cme._styles;
        
        cmrply._bModifyDefault = false;
  
        if (cme._cmapComp != null && cme._ge != null && cme._styles != null)
        {
          StyleSheet ss = cme._ge.getStyleSheet();
          // An entity without its own sheet has nothing to remove and gets an invalid-parameter
          // reply.
          if (ss == null)
          {
            nlk.exception.InvalidParameterXcp xcp = new nlk.exception.InvalidParameterXcp("_ge has no currently defined style sheet");
            cmrply._xcp = xcp;
            cme.reply(cmrply);
            return;
          }
          
          // first see if the style defines the defaults
          if (cme._styles.getName() == null || cme._styles.getName().equalsIgnoreCase("akljapsfioub;klvcxz9p8797q2oihnvzxc-9v78a-7s43"))
          {
            // An unnamed sheet, or one carrying the fixed sentinel name, is treated as a set of
            // keys: each is removed from the entity's own sheet and the removed values form an
            // undo that adds them back. The entity is redrawn and the undo added only when at
            // least one key was present.
            StyleSheet ssRemoved = new StyleSheet();
            boolean bModified = false;
            
            for (Enumeration en = cme._styles.getAllKeys(); en.hasMoreElements();)
            {
              String key = (String)en.nextElement();
              Object value = ss.remove(key);

              if (value != null)
              {
                ssRemoved.put(key, value);
                bModified = true;
              }
            }

            if (bModified)
            {
              cme._cmapComp.redrawEntity(cme._ge);
              
              CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
              undoEvt._actionId = cme._actionId;
              undoEvt._cmapComp = cme._cmapComp;
              undoEvt._ge = cme._ge;
              undoEvt._name = cme._name;
              undoEvt._styles = ssRemoved;
              
              cmrply._undoEvents.add(undoEvt);
            }
          }
          else
          {
            // if cme._styles is the parent in ss, you have to remove the parent
            // from ss and add back in the graph root as the parent in ss
            
            if (ss.getParent() == cme._styles)
            {
              // A named sheet is removed only when it is the current parent: the map's sheet
              // becomes the parent again and the undo re-adds the named one. This path does not
              // redraw, and a named sheet that is not the parent changes nothing.
              ss.clearParent();
              ss.setParent(cme._cmapComp.getGraphicalConceptMapRef().getStyleSheet());

              CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
              undoEvt._actionId = cme._actionId;
              undoEvt._cmapComp = cme._cmapComp;
              undoEvt._ge = cme._ge;
              undoEvt._name = cme._name;
              undoEvt._styles = cme._styles;
              
              cmrply._undoEvents.add(undoEvt);
            }
          }
          
          cme.reply(cmrply);
          return;
        }
        else
        {
          nlk.exception.InvalidParameterXcp xcp = new nlk.exception.InvalidParameterXcp("_cmapComp, _ge, or styles is NULL");
          cmrply._xcp = xcp;
          cme.reply(cmrply);
          return;
        }
    }
    
    

    /**
     * This method will add the child <code>Node</code>s specified in the
     * event to the parent <code>Node</code> specified in the event.
     * 
     * If a child <code>GraphicalNode</code> has a parent already, it will be
     * removed and added to the new parent. If the event sets a group type,
     * the child <code>Node</code>s get increasing GroupOrders and the
     * locations of the group are recomputed.
     * 
     * A <code>CMapRemoveVectorOfNodesFromBigNodeEvt</code> for the newly
     * added children, a <code>CMapAddVectorOfNodesToBigNodeEvt</code> per old
     * parent <code>Node</code> and, if locations were recomputed, a
     * <code>CMapModifyVectorOfEntitiesLocationEvt</code> will be added to the
     * list of <code>CMapEvt</code>s flagged as undo events in the reply
     * <code>Event</code>.
     * 
     * @param cme
     *            - the <code>Event</code> describing the parent and the initial
     *            children to be added
     * @see nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt
     */
    public void hndlAddNodeToBigNode(CMapAddNodeToBigNodeEvt cme)
    {
      if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
        // we are in some edit mode so see if the event is allowed
        boolean bEditable = false;
        int editMode = cme._cmapComp.getEditMode();

        if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS)
        {
          // we are in edit module mode - see if the module in the event 
          // is in the allowed module list
          java.util.Vector ModList = cme._cmapComp.getEditModeModuleList();
          if (ModList != null) {
            if (ModList.contains(cme.getOriginatingModule().getName()))
              bEditable = true;
          }
        }
        else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
        {
          // we are in edit event mode - see if the event is
          // allowed by the authenticator
          CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
          if (evtAuth.isEventAllowed(cme))
            bEditable = true;
        }

        if (!bEditable)
        {
          CMapVectorOfNodesAddedToBigNodeEvt replyEvt = new CMapVectorOfNodesAddedToBigNodeEvt(this);
          
          replyEvt._actionId  = cme._actionId;
          replyEvt._cmapComp  = cme._cmapComp;
          replyEvt._ge        = cme._ge;
          replyEvt._name      = cme._name;
          
          replyEvt._xcp       = new InvalidEditModeXcp();
  
          cme.reply(replyEvt);
          return;
        }
      }
      
        // Parameter checks follow the edit-mode gate, and each failure replies with an
        // invalid-parameter exception.
        CMapVectorOfNodesAddedToBigNodeEvt reply = new CMapVectorOfNodesAddedToBigNodeEvt(this);
      
        reply._actionId   = cme._actionId;
        reply._cmapComp   = cme._cmapComp;
        reply._ge         = null;
        reply._geBigNode  = cme._geBigNode;
        reply._name       = cme._name;
        reply._vNodes     = null;
        
        if (cme._cmapComp == null)
        {
          reply._xcp = new nlk.exception.InvalidParameterXcp("_cmapComp == null");
          cme.reply(reply);
          return;
        }
        
        if (cme._geBigNode == null)
        {
          reply._xcp = new nlk.exception.InvalidParameterXcp("_geBigNode == null");
          cme.reply(reply);
          return;
        }
        
        if (!(cme._geBigNode instanceof GraphicalNode))
        {
          reply._xcp = new nlk.exception.InvalidParameterXcp("_geBigNode is not an instanceof GraphicalNode");
          cme.reply(reply);
          return;
        }

        Vector vEntitys = null;
        
        // A single entity is accepted only when it is a node; otherwise the list stays null and
        // the request fails as empty.
        if (cme instanceof CMapAddVectorOfNodesToBigNodeEvt)
           vEntitys = ((CMapAddVectorOfNodesToBigNodeEvt)cme)._vNodes;
        else if (cme._ge != null && cme._ge instanceof GraphicalNode)
        {
          vEntitys = new Vector(1);
          vEntitys.add(cme._ge);
        }
        
        if (vEntitys != null && !vEntitys.isEmpty())
        {
          reply._vNodes = vEntitys;
          
          Hashtable htModified = new Hashtable(3);
          Vector vModified = new Vector(vEntitys.size());
          // The graphical parent's model node, read through getEntityRef, is what group type,
          // order and membership are set on.
          Node  geBigNode  = (Node)cme._geBigNode.getEntityRef();
          int grpOrder     = cme._groupOrderStartingPosition;
          
          // required code to offset the grpOrder
          Integer iOldGrpType = geBigNode.getGroupType();
          // When the requested group type differs from the parent's current one, null counting as
          // 0, the parent takes the new type with order 0 and the start position is clamped to the
          // children already there: out of range becomes the child count, then 0 becomes 1. For
          // example a start of 7 with 3 children becomes 3. A start below 1 always becomes 1.
          if (iOldGrpType == null)
            iOldGrpType = 0;
          
          if (iOldGrpType.intValue() != cme._groupType)
          {
            geBigNode.setGroupType(cme._groupType);
            geBigNode.setGroupOrder(0);
            
            // try to use the group order set by the event if between 1 and the max
            if (grpOrder < 1 || grpOrder > geBigNode.getNodeWithinBigNodeCount())
              grpOrder = geBigNode.getNodeWithinBigNodeCount();
            
            if (grpOrder == 0)
              grpOrder = 1;
          }
          
          // start at position 1 always
          if (grpOrder < 1) grpOrder = 1;
          
          // loop through all the entities to be added and add them to the Big
          // the group order is only set if there is a group type
          for (Enumeration en = vEntitys.elements(); en.hasMoreElements();)
          {
            Object obj = en.nextElement();
            if (obj instanceof GraphicalNode)
            {
              GraphicalNode gnChild = (GraphicalNode)obj;
              Node nChild = gnChild.getNodeRef();
              
              // A child already in this parent is skipped. A child with another parent is recorded
              // under that parent for an undo that puts it back and is still passed to
              // addNodeToBigNode; a child without a parent is recorded as newly added.
              Node bigNode = nChild.getParentBigNodeRef();
              if (bigNode != null)
              {
                if (bigNode == geBigNode)
                  continue;
                
                try
                {
                  // The old parent is looked up in this map; a lookup failure is printed and the
                  // child is not recorded for put-back, but the add below still runs.
                  GraphicalNode bigGNode = (GraphicalNode)bigNode.getGraphicalRepRef(cme._cmapComp.getGraphicalConceptMapRef().getId());
                  
                  Vector v = (Vector)htModified.get(bigGNode);
                  if (v == null)
                  {
                    v = new Vector(3);
                    htModified.put(bigGNode, v);
                  }
                  
                  v.add(gnChild);
                }
                catch (Exception xcp)
                {
                  xcp.printStackTrace();
                }
              }
              else
                vModified.add(gnChild);
              
              try
              {
                // Orders are assigned only for a grouped request and increase per added child, for
                // example 3, 4 and 5 for three children starting at 3.
                if (cme._groupType != 0)
                  nChild.setGroupOrder(grpOrder++);
                
                geBigNode.getNodeWithinBigNodesConnected();
                geBigNode.addNodeToBigNode(nChild);
              }
              catch (Exception xcp)
              {
                xcp.printStackTrace();
              }
            }
          }
          
          // The remove undo lists only the children that had no parent before; its group type is
          // the parent's previous one, or -1 when that was 0.
          if (!vModified.isEmpty())
          {
            // setup the remove event for all the newly added children
            CMapRemoveVectorOfNodesFromBigNodeEvt undo = new CMapRemoveVectorOfNodesFromBigNodeEvt(cme.getOriginatingModule());
            undo._actionId = cme._actionId;
            undo._cmapComp = cme._cmapComp;
            undo._geBigNode = cme._geBigNode;
            undo._name = cme._name;
            undo._vNodes = vModified;
            undo._groupType = iOldGrpType != null && iOldGrpType != 0 ? iOldGrpType.intValue() : -1;
            reply._undoEvents.add(undo);
            
            // For a grouped request the layout is recomputed, and the undo restoring old positions
            // is added only when the original positions cover every moved entity.
            if (cme._groupType != 0)
            {
              // recompute the group node locations
              Hashtable htMoved = cme._cmapComp.recomputeGroupNodeLocations(cme._geBigNode);
              if (htMoved != null)
              {
                Vector vMoved = (Vector)htMoved.get("moved_entities");
                Vector vOrigPos = (Vector)htMoved.get("orig_pos_info");
                
                if (vMoved != null && vMoved.size() > 0 && vOrigPos != null &&
                    vOrigPos.size() >= vMoved.size())
                {
                  CMapModifyVectorOfEntitiesLocationEvt undoEvt = new CMapModifyVectorOfEntitiesLocationEvt(this);
                  undoEvt._actionId  = cme._actionId;
                  undoEvt._cmapComp  = cme._cmapComp;
                  undoEvt._ge        = cme._ge;
                  undoEvt._name      = cme._name;
                  undoEvt._vEntities = vMoved;
                  undoEvt._vExtPointValues = vOrigPos;
                  undoEvt._x         = -1;
                  undoEvt._y         = -1;
                  
                  reply._undoEvents.add(undoEvt);
                }
              }
            }
          }
          
          // redraw the old parent nodes and add undo events that put the nodes back
          cme._cmapComp.getGraphicalConceptMapRef().getDrawOrderListOfGEs(cme._cmapComp.getDrawingContext(), true);
          cme._cmapComp.redrawEntity(cme._geBigNode);
          
          for (Enumeration en = htModified.keys(); en.hasMoreElements();)
          {
            GraphicalNode gn = (GraphicalNode)en.nextElement();
            cme._cmapComp.redrawEntity(gn);
            
            CMapAddVectorOfNodesToBigNodeEvt undoEvt = new CMapAddVectorOfNodesToBigNodeEvt(cme.getOriginatingModule());
            undoEvt._actionId = cme._actionId;
            undoEvt._cmapComp = cme._cmapComp;
            undoEvt._geBigNode = gn;
            undoEvt._name = cme._name;
            undoEvt._vNodes = (Vector)htModified.get(gn);
       
            reply._undoEvents.add(undoEvt);
          }
          
          cme.reply(reply);
        }
        else
        {
          reply._xcp = new nlk.exception.InvalidParameterXcp("No GraphicalNodes specified to be added");
          cme.reply(reply);
          return;
        }
    }
    

    /**
     * This method will remove the child <code>Node</code>s specified in the
     * event from their parent <code>Node</code>s. If the event specifies a
     * parent <code>Node</code>, only its children are removed.
     * 
     * A parent <code>Node</code> in the list whose GroupType is neither 0
     * nor 2 is ungrouped instead: with more than one child, its first child
     * becomes the new parent of the other children; with one child, that
     * child is removed from it.
     * 
     * Parents of a group type get their group node locations recomputed, the
     * others are redrawn. A <code>CMapAddVectorOfNodesToBigNodeEvt</code> per
     * parent <code>Node</code> and a
     * <code>CMapRemoveVectorOfNodesFromBigNodeEvt</code> per new parent will
     * be added to the list of <code>CMapEvt</code>s flagged as undo events in
     * the reply <code>Event</code>.
     * 
     * @param cme
     *            - the <code>Event</code> describing the parent and the
     *            children to be removed
     * @see nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt
     */
    public void hndlRemoveNodeFromBigNode(CMapRemoveNodeFromBigNodeEvt cme)
    {
      if (cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
        // we are in some edit mode so see if the event is allowed
        boolean bEditable = false;
        int editMode = cme._cmapComp.getEditMode();

        if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS)
        {
          // we are in edit module mode - see if the module in the event 
          // is in the allowed module list
          java.util.Vector ModList = cme._cmapComp.getEditModeModuleList();
          if (ModList != null) {
            if (ModList.contains(cme.getOriginatingModule().getName()))
              bEditable = true;
          }
        }
        else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR)
        {
          // we are in edit event mode - see if the event is
          // allowed by the authenticator
          CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
          if (evtAuth.isEventAllowed(cme))
            bEditable = true;
        }

        if (!bEditable)
        {
          CMapVectorOfNodesRemovedFromBigNodeEvt replyEvt = new CMapVectorOfNodesRemovedFromBigNodeEvt(this);
          
          replyEvt._actionId  = cme._actionId;
          replyEvt._cmapComp  = cme._cmapComp;
          replyEvt._ge        = cme._ge;
          replyEvt._name      = cme._name;
          
          replyEvt._xcp       = new InvalidEditModeXcp();
  
          cme.reply(replyEvt);
          return;
        }
      }
      
        // Only a missing component is checked up front; the rest of the request is validated while
        // walking the list.
        CMapVectorOfNodesRemovedFromBigNodeEvt reply = new CMapVectorOfNodesRemovedFromBigNodeEvt(this);
      
        reply._actionId   = cme._actionId;
        reply._cmapComp   = cme._cmapComp;
        reply._ge         = null;
        reply._geBigNode  = cme._geBigNode;
        reply._name       = cme._name;
        reply._vNodes     = null;
        
        if (cme._cmapComp == null)
        {
          reply._xcp = new nlk.exception.InvalidParameterXcp("_cmapComp == null");
          cme.reply(reply);
          return;
        }
        
        
        Vector vEntitys = null;
        
        if (cme instanceof CMapRemoveVectorOfNodesFromBigNodeEvt)
          vEntitys = ((CMapRemoveVectorOfNodesFromBigNodeEvt)cme)._vNodes;
        else if (cme._ge != null)
        {
          vEntitys = new Vector(1);
          vEntitys.add(cme._ge);
        }
        
        if (vEntitys != null && !vEntitys.isEmpty())
        {
          // Three tables drive the work: htModified maps each touched parent to the nodes an undo
          // must put back, htGroupTypes keeps each such parent's group type from before the
          // change, and vUnGroupParents holds grouped parents to dissolve after the first pass.
          reply._vNodes = vEntitys;
          
          // this Vector Event I will add as an undo for a tree node parent
          Vector<CMapEvt> vOtherUndoEvents = new Vector<CMapEvt>();
          
          // used so we can recompute all the locations of any group 
          // parent we removed a child from if type is TREE or LIST
          Hashtable htModified = new Hashtable(3);
          Hashtable htGroupTypes = new Hashtable(3);
          Vector<GraphicalNode> vUnGroupParents = new Vector<GraphicalNode>();
          
          // don't include removal of group parents
          for (Enumeration en = vEntitys.elements(); en.hasMoreElements();)
          {
            GraphicalEntity ge = (GraphicalEntity)en.nextElement();
            if (!(ge instanceof GraphicalNode))
              continue;
            
            Node n = (Node)ge.getEntityRef();
            if (n == null)
              continue;
            
            // if have children nodes that will be removed and we are a group type,
            // then we have to unGroup the parent nodes first and not remove any
            // of the children
            if (n.isBigNode() && n.getGroupType() != null && 
                n.getGroupType() != 0 &&
                n.getGroupType() != 2)
            {
              // add this parent to a list to be ungrouped after the first loop
              vUnGroupParents.add((GraphicalNode)ge);
              // A grouped parent whose type is neither 0 nor 2 is dissolved in the second pass
              // instead of being taken out of its own parent.
              continue;
            }
            
            // see what big node the child had
            Node bigNode = n.getParentBigNodeRef();
            if (bigNode == null)
              continue;
            
            try {
              GraphicalNode bigGNode = (GraphicalNode)bigNode.getGraphicalRepRef(cme._cmapComp.getGraphicalConceptMapRef().getId());
              
              // When the request names a parent, children of any other parent are left alone.
              if (cme._geBigNode != null)
              {
                if (bigGNode != cme._geBigNode)
                  continue;
              }
              
              Vector v = (Vector)htModified.get(bigGNode);
              if (v == null)
              {
                v = new Vector(3);
                htModified.put(bigGNode, v);
                
                // save the old grp type
                if (bigNode.getGroupType() != null)
                  htGroupTypes.put(bigGNode, bigNode.getGroupType());
              }
              
              v.add(ge);
              
              // The child leaves its parent, loses its group order and is redrawn; a failure is
              // printed and the child is skipped.
              bigNode.removeNodeFromBigNode(n.getId());
              n.setGroupOrder(0);
              cme._cmapComp.redrawEntity(ge);
            }
            catch (Exception xcp) {
              xcp.printStackTrace();
            }
          }
          
          // Now ungroup the group parents: with more than one child, the
          // first child becomes the new parent of the other children;
          // with one child, that child is just removed from the parent
          for (Enumeration en = vUnGroupParents.elements();en.hasMoreElements();)
          {
            GraphicalNode gn = (GraphicalNode)en.nextElement();
            Node n = gn.getNodeRef();
            
            // now ungroup n, by either taking its children out of the tree or making a new parent
            if (n == null || !n.isBigNode())
              continue;
            
            Vector v = (Vector)htModified.get(gn);
            if (v == null)
            {
              v = new Vector(1);
              htModified.put(gn, v);
              
              // save the old grp type
              if (n.getGroupType() != null)
                htGroupTypes.put(gn, n.getGroupType());
            }
            
            // With two or more children the first becomes the new parent: it leaves the old one,
            // inherits its group type and receives every other child with order 0, and its layout
            // is recomputed. The children are copied into a list first so the old parent can be
            // emptied while iterating. The undo for this removes those children again.
            if (n.getNodeWithinBigNodeCount() > 1)
            {
              // if 2 or more children, then take one of them out and make it
              // the new parent, setting the group to the same value, then
              // adding the other children to it
              Node newParent = (Node)n.getNodeWithinBigNodeRefs().nextElement();
              GraphicalNode newGNParent = null;
              try {
                newGNParent = (GraphicalNode)newParent.getGraphicalRepRef(cme._cmapComp.getGraphicalConceptMapRef().getId());

                v.add(newGNParent);
                n.removeNodeFromBigNode(newParent.getId());
              }
              catch (ItemNotFoundXcp xcp1) {
                continue;
              }
              
              newParent.setGroupType(n.getGroupType());
              
              // copy the children into a Vector, so can safely remove 
              // the children from parent
              Enumeration children = n.getNodeWithinBigNodeRefs();
              Vector vChildren = new Vector(n.getNodeWithinBigNodeCount());
              while (children.hasMoreElements())
              {
                try {
                  vChildren.add(((Node)children.nextElement()).getGraphicalRepRef(
                    cme._cmapComp.getGraphicalConceptMapRef().getId()));
                }
                catch (ItemNotFoundXcp xcp1) {}
              }
              
              children = vChildren.elements();
              while (children.hasMoreElements())
              {
                GraphicalNode childGN = (GraphicalNode)children.nextElement();
                Node child = childGN.getNodeRef();
                v.add(childGN);
                
                try {
                  n.removeNodeFromBigNode(child.getId());
                }
                catch (ItemNotFoundXcp xcp1) {}
                
                child.setGroupOrder(0);
                
                try {
                  newParent.addNodeToBigNode(child);
                }
                catch (DuplicateElementXcp xcp) {}
              }
              
              
              cme._cmapComp.recomputeGroupNodeLocations(newGNParent);
              
              // add any other child you removed as an undo
              CMapRemoveVectorOfNodesFromBigNodeEvt undoEvt = new CMapRemoveVectorOfNodesFromBigNodeEvt(cme.getOriginatingModule());
              undoEvt._actionId = cme._actionId;
              undoEvt._cmapComp = cme._cmapComp;
              undoEvt._name = cme._name;
              undoEvt._vNodes = vChildren;
              vOtherUndoEvents.add(undoEvt);
            }
            else if (n.getNodeWithinBigNodeCount() == 1)
            {
              // just add the child to the total child list
              Node onlyChild = (Node)n.getNodeWithinBigNodeRefs().nextElement();
              // A sole child is simply taken out and recorded for the put-back undo; a lookup
              // failure skips the parent.
              try {
                v.add((GraphicalNode)onlyChild.getGraphicalRepRef(
                  cme._cmapComp.getGraphicalConceptMapRef().getId()));
              }
              catch (Exception xcp1) { continue; }
              
              try {
                n.removeNodeFromBigNode(onlyChild.getId());
              }
              catch (ItemNotFoundXcp xcp1) {}
            }
          }
          

          // update all of the old parent nodes and add undo events that put the nodes back
          cme._cmapComp.getGraphicalConceptMapRef().getDrawOrderListOfGEs(cme._cmapComp.getDrawingContext(), true);
          
          // Each touched parent is recomputed if it was grouped and redrawn otherwise, then gets
          // an undo re-adding its recorded nodes with its old group type and, for groups, the
          // first recorded node's current group order as the start, 0 when unset.
          for (Enumeration en1 = htModified.keys(); en1.hasMoreElements();)
          {
            GraphicalNode bigGNode = (GraphicalNode)en1.nextElement();
    
            Integer groupType = (Integer)htGroupTypes.get(bigGNode);
            boolean bIsGroup = groupType != null && groupType != 0;
            
            if (bIsGroup)
              cme._cmapComp.recomputeGroupNodeLocations(bigGNode);
            else
              cme._cmapComp.redrawEntity(bigGNode);
            
            CMapAddVectorOfNodesToBigNodeEvt undoEvt = new CMapAddVectorOfNodesToBigNodeEvt(cme.getOriginatingModule());
            undoEvt._actionId = cme._actionId;
            undoEvt._cmapComp = cme._cmapComp;
            undoEvt._geBigNode = bigGNode;
            undoEvt._name = cme._name;
            undoEvt._groupType = bIsGroup ? groupType.intValue(): 0;
            undoEvt._vNodes = (Vector)htModified.get(bigGNode);
            
            if (bIsGroup)
            {
              Integer groupOrder = ((GraphicalNode)undoEvt._vNodes.firstElement()).getNodeRef().getGroupOrder();
              undoEvt._groupOrderStartingPosition = groupOrder == null ? 0 : groupOrder.intValue();
            }
            
            reply._undoEvents.add(undoEvt);
          }
          
          // New-parent undos follow all put-back undos in the reply.
          reply._undoEvents.addAll(vOtherUndoEvents);
          cme.reply(reply);
        }
        else
        {
          reply._xcp = new nlk.exception.InvalidParameterXcp("No GraphicalNodes specified to be removed");
          cme.reply(reply);
          return;
        }
    }

  public void hndlExpandShrinkBigNode(CMapExpandShrinkBigNode cme) {
    // Only the authenticator can refuse; refusal replies with the expanded-state reply carrying
    // the exception.
    boolean bEditable = true;
    if(cme._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
      CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
      if(!evtAuth.isEventAllowed(cme)) bEditable = false;
    }
    if(!bEditable) {
      CMapBigNodeExpandedStateChangedEvt replyEvt = new CMapBigNodeExpandedStateChangedEvt(this);
      replyEvt._actionId = cme._actionId;
      replyEvt._cmapComp = cme._cmapComp;
      replyEvt._ge = cme._ge;
      replyEvt._name = cme._name;
      replyEvt._xcp = new nlk.exception.InvalidEditModeXcp();
      cme.reply(replyEvt);
      return;
    }
    // A request without a node entity or without a component ends here without a reply.
    if(cme._ge!=null && cme._ge instanceof GraphicalNode && cme._cmapComp!=null) {
      //stop any text editing in progress
      GraphicalNode gn = cme._cmapComp.stopTextEditNode();
      if(gn != null) {
        CMapEntityTextModifiedEvt cmtm = null;
        CMapModifyEntityTextEvt undoEvt = null;
        if(gn instanceof GraphicalConcept) {
          cmtm = new CMapConceptTextModifiedEvt(this);
          undoEvt = new CMapModifyConceptTextEvt(this);
        } else {
          cmtm = new CMapLinkingPhraseTextModifiedEvt(this);
          undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
        }
        cmtm._cmapComp = cme._cmapComp;
        cmtm._name = cme._name;
        cmtm._ge = gn;
        cmtm._text = gn.getNodeLabel();
        //undoEvt is a CMapModifyEntityTextEvt with the originating
        // entity, and _origText
        undoEvt._actionId = cme._actionId;
        undoEvt._cmapComp = cme._cmapComp;
        undoEvt._ge = gn;
        undoEvt._name = cme._name;
        undoEvt._text = _origText;
        cmtm._undoEvents.add(undoEvt);
        if(_origGroupNodes!=null) {
          //undo restores the original locations of the group nodes
          CMapModifyVectorOfEntitiesLocationEvt undoCmvel = 
            new CMapModifyVectorOfEntitiesLocationEvt(this);
          undoCmvel._actionId = cme._actionId;
          undoCmvel._cmapComp = cme._cmapComp;
          undoCmvel._vEntities = _origGroupNodes;
          undoCmvel._vExtPointValues = _origGroupNodeCenters;
          cmtm._undoEvents.add(undoCmvel);
          _origGroupNodeCenters = null;
          _origGroupNodes = null;
        }
        try {
          _core.postModuleEvt(cmtm);
        } catch(Exception xcp) {
          xcp.printStackTrace();
        }
      }
      gn = (GraphicalNode) cme._ge;
      CMapBigNodeExpandedStateChangedEvt reply = new CMapBigNodeExpandedStateChangedEvt(this);
      reply._actionId = cme._actionId;
      reply._cmapComp = cme._cmapComp;
      reply._ge = cme._ge;
      reply._name = cme._name;
      reply._bRequiresPerms = false;
      //test to see if expandedState changed
      if(cme._bExpand != gn.isExpanded()) {
        gn.setExpandedStatus(cme._bExpand);
        // drawing order needs to be recalculated
        cme._cmapComp.getGraphicalConceptMapRef().getDrawOrderListOfGEs(
                                           cme._cmapComp.getDrawingContext(),
                                           true
                                           );
        if(cme._bRepaintRequested) cme._cmapComp.redrawEntity(gn);
        //undo restores the previous expanded state
        CMapExpandShrinkBigNode undoEvt = new CMapExpandShrinkBigNode(this);
        undoEvt._actionId = cme._actionId;
        undoEvt._bExpand = !cme._bExpand;
        undoEvt._cmapComp = cme._cmapComp;
        undoEvt._ge = cme._ge;
        undoEvt._name = cme._name;
        reply._undoEvents.add(undoEvt);
      } else {
        //state unchanged: mark the reply to be ignored
        reply._actionId = CMapExpandShrinkBigNode.ignoreActionId;
      }
      cme.reply(reply);
      return;
    }
  }

  /**Merges the given nodes into the target node and replies with undo events
   * for the entities that were added, moved into BigNodes and removed.
   */
  public void hndlMergeNodes(CMapMergeNodesEvt cme) {
    // The reply is prepared first and reused for every failure; its merged list is the requested
    // one.
    CMapNodesMergedEvt replyEvt = new CMapNodesMergedEvt();
    replyEvt._actionId = cme._actionId;
    replyEvt._cmapComp = cme._cmapComp;
    replyEvt._ge = cme._ge;
    replyEvt._name = cme._name;
    replyEvt._vNodesMerged = cme._vNodesToMerge;
    // The edit-mode gate is skipped when no component is given, and that case is then refused as
    // an invalid parameter.
    if(cme._cmapComp != null && cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
      boolean bEditable = false;
      int editMode = cme._cmapComp.getEditMode();
      if(editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
        Vector ModList = cme._cmapComp.getEditModeModuleList();
        if((ModList != null) && (ModList.contains(cme.getOriginatingModule().getName()))) {
          bEditable = true;
        }
      } else if(editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
        CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
        if(evtAuth.isEventAllowed(cme))  bEditable = true;
      }
      if(!bEditable) {
        replyEvt._xcp = new nlk.exception.InvalidEditModeXcp();
        cme.reply(replyEvt);
        return;
      }
    }
    if(cme._cmapComp==null) {
      replyEvt._xcp =
        new nlk.exception.InvalidParameterXcp("_cmapComp = null");
      cme.reply(replyEvt);
      return;
    }
    if(cme._ge==null) {
      replyEvt._xcp =
        new nlk.exception.InvalidParameterXcp("_ge = null");
      cme.reply(replyEvt);
      return;
    }
    if(cme._vNodesToMerge==null) {
      replyEvt._xcp =
        new nlk.exception.InvalidParameterXcp("_vNodesToMerge = null");
      cme.reply(replyEvt);
      return;
    }
    if(!(cme._ge instanceof GraphicalNode)) {
      replyEvt._xcp =
        new nlk.exception.InvalidParameterXcp("_ge is not an instanceof GraphicalNode");
      cme.reply(replyEvt);
      return;
    }
    if(((GraphicalNode) cme._ge).getNodeRef().getNodeLocked()) {
      replyEvt._xcp =
        new nlk.exception.InvalidParameterXcp("_ge is Edit Locked");
      cme.reply(replyEvt);
      return;
    }
    // The component's result table drives the undos: added transients and added normal entities
    // are deleted again, children moved between big nodes are re-added to their former big node,
    // and removals are undone through generateUndoEventsForRemovedEntitys. Each group sets the
    // transient flag in that order, so the last non-empty group decides.
    Hashtable htUpdatedInfo = cme._cmapComp.mergeNodes((GraphicalNode) cme._ge, 
                                         cme._vNodesToMerge);
    Vector vAdded = (Vector) htUpdatedInfo.get("added_normal_entities_key");
    Vector vTransAdded = (Vector) htUpdatedInfo.get("added_transient_entities_key");
    Hashtable htMovedBigNodeKids = (Hashtable) htUpdatedInfo.get("bignode_n_kids");
    if(vTransAdded != null && !vTransAdded.isEmpty()) {
      //these are transients...
      CMapDeleteVectorOfEntitiesEvt undoEvt =
        new CMapDeleteVectorOfEntitiesEvt(this);
      undoEvt._actionId = cme._actionId;
      undoEvt._cmapComp = cme._cmapComp;
      undoEvt._name = cme._name;
      undoEvt._vEntities = vTransAdded;
      replyEvt._undoEvents.add(undoEvt);
      replyEvt._bTransient = true;

    }
    if(vAdded != null && !vAdded.isEmpty()) {
      // need to un-add these from the cmap
      CMapDeleteVectorOfEntitiesEvt undoEvt =
        new CMapDeleteVectorOfEntitiesEvt(this);
      undoEvt._actionId = cme._actionId;
      undoEvt._cmapComp = cme._cmapComp;
      undoEvt._name = cme._name;
      undoEvt._vEntities = vAdded;
      replyEvt._undoEvents.add(undoEvt);
      replyEvt._bTransient = false;
    }
    if(htMovedBigNodeKids != null && !htMovedBigNodeKids.isEmpty()) {
      Enumeration keys = htMovedBigNodeKids.keys();
      while(keys.hasMoreElements()) {
        GraphicalNode gnn = (GraphicalNode) keys.nextElement();
        Vector vChildren = (Vector) htMovedBigNodeKids.get(gnn);
        CMapAddVectorOfNodesToBigNodeEvt undoEvt =
          new CMapAddVectorOfNodesToBigNodeEvt(this);
        undoEvt._actionId = cme._actionId;
        undoEvt._cmapComp = cme._cmapComp;
        undoEvt._name = cme._name;
        undoEvt._geBigNode = gnn;
        undoEvt._vNodes = vChildren;
        replyEvt._undoEvents.add(undoEvt);
        replyEvt._bTransient = false;
      }
    }
    generateUndoEventsForRemovedEntitys(htUpdatedInfo, replyEvt);
    cme.reply(replyEvt);
  }
  
  public void hndlReplaceEntity(CMapReplaceEntityEvt cme) {
    // Any mode other than EM_EDIT refuses replacement unless the module is listed or the
    // authenticator approves.
    if(cme._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
      boolean bEditable = false;
      int editMode = cme._cmapComp.getEditMode();
      if(editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
        Vector ModList = cme._cmapComp.getEditModeModuleList();
        if((ModList != null) && (ModList.contains(cme.getOriginatingModule().getName()))) {
          bEditable = true;
        }
      } else if(editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
        CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
        if(evtAuth.isEventAllowed(cme))  bEditable = true;
      }
      if(!bEditable) {
        CMapEntityReplacedEvt replyEvt = new CMapEntityReplacedEvt(this);
        replyEvt._actionId = cme._actionId;
        replyEvt._cmapComp = cme._cmapComp;
        replyEvt._ge = cme._ge;
        replyEvt._name = cme._name;
        replyEvt._xcp = new nlk.exception.InvalidEditModeXcp();
        cme.reply(replyEvt);
        return;
      }
    }
    // A missing component or entity ends silently; a locked old node is refused with an edit-mode
    // exception.
    if(cme._cmapComp==null || cme._ge==null || cme._geNew==null) return;
    
    if(cme._ge instanceof GraphicalNode &&
      ((GraphicalNode) cme._ge).getNodeRef().getNodeLocked()) {
      CMapEntityReplacedEvt replyEvt = new CMapEntityReplacedEvt(this);
      replyEvt._actionId = cme._actionId;
      replyEvt._cmapComp = cme._cmapComp;
      replyEvt._ge = cme._ge;
      replyEvt._name = cme._name;
      replyEvt._xcp = new nlk.exception.InvalidEditModeXcp();
      cme.reply(replyEvt);
      return;
    }

    // Both entities must be of the same kind, concept, linking phrase or connection; a mismatch
    // ends without a reply.
    if(! ((cme._ge instanceof GraphicalConcept &&
           cme._geNew instanceof GraphicalConcept) ||
          (cme._ge instanceof GraphicalLinkingPhrase &&
           cme._geNew instanceof GraphicalLinkingPhrase) ||
          (cme._ge instanceof GraphicalConnection &&
           cme._geNew instanceof GraphicalConnection)))
    {
      return;
    }

    // Both replies share one action id, made fresh when the request has none.
    ObjectId actionId = cme._actionId;
    if(actionId == null) actionId = new ObjectId();

    Hashtable htRemoved = null;
    // Nodes go through replaceNode and connections through replaceConnection; each returns a
    // removal table for the undo step below.
    if(cme._ge instanceof GraphicalNode)
      htRemoved = cme._cmapComp.replaceNode((GraphicalNode) cme._ge,
                                            (GraphicalNode) cme._geNew);
    else
      htRemoved = cme._cmapComp.replaceConnection((GraphicalConnection) cme._ge,
                                                  (GraphicalConnection) cme._geNew);

    CMapEntityReplacedEvt cmre = new CMapEntityReplacedEvt(this);
    cmre._actionId = actionId;
    cmre._cmapComp = cme._cmapComp;
    cmre._ge = cme._ge;
    cmre._geNew = cme._geNew;
    cmre._name = cme._name;

    // undo swaps the two entities back
    CMapReplaceEntityEvt undoEvt2 = new CMapReplaceEntityEvt(this);
    undoEvt2._actionId = actionId;
    undoEvt2._cmapComp = cme._cmapComp;
    undoEvt2._ge = cme._geNew;
    undoEvt2._geNew = cme._ge;
    undoEvt2._name = cme._name;
    cmre._undoEvents.add(undoEvt2);
    // The replaced reply goes out first with an undo swapping the entities back, then a deleted
    // reply with undos for whatever the replacement removed.
    cme.reply(cmre);

     CMapVectorOfEntitiesDeletedEvt replyEvt = new CMapVectorOfEntitiesDeletedEvt(this);
    replyEvt._actionId = actionId;
    replyEvt._cmapComp = cme._cmapComp;
    replyEvt._ge = cme._ge;
    replyEvt._name = cme._name;
    replyEvt._bTransient = true;
    replyEvt._vEntities = generateUndoEventsForRemovedEntitys(htRemoved, replyEvt);
    cme.reply(replyEvt);
  }

  /**@return returns a Vector of selection and deselection events for the
   *         entities in the Vectors of htChanged (containing the correct type of Evt for the
   *         particular type of Entity), with deselection events first.
   */
  protected Vector generateSelectionChangedEvents(Hashtable htChanged, CMapComponent cmc) {
    // Keys are selection names, and the default name is turned into null. Deselect events are
    // moved ahead of select events; inserting each at the front reverses their relative order, so
    // events S1, D1, D2 come out as D2, D1, S1.
    Vector vEvts = new Vector(1);
    Enumeration keys = htChanged.keys();
    while(keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      Vector vChanged = (Vector) htChanged.get(key);
      if(key.equals("__default.name__")) key = null;
      // The per-name overload empties each changed list from the table as it sorts it.
      vEvts.addAll(generateSelectionChangedEvents(vChanged, key, cmc));
    }
    Vector vSorted = new Vector(vEvts.size());
    Enumeration en = vEvts.elements();
    while(en.hasMoreElements()) {
      Object obj = en.nextElement();
      //deselect events must precede select events...
      if(obj instanceof CMapEntityDeselectedEvt) vSorted.insertElementAt(obj, 0);
      else vSorted.addElement(obj);
    }
    return vSorted;
  }
  
  /**
   * Splits one name's changed entities into those now selected and those not; the passed list is
   * modified and ends as the deselected ones. For example changed A, B and C with only B selected
   * give a vector deselect of A and C followed by a single typed select event for B.
   */
  protected Vector generateSelectionChangedEvents(Vector vChanged, String sName, CMapComponent cmc) {
    Vector vEvts = new Vector(2);
    CMapEntitySelectionEvt cme = null;
    Enumeration en = cmc.getSelectedGraphicalEntitys(sName);
    Vector vSelected = new Vector(10);
    while(en.hasMoreElements()) {
      GraphicalEntity ge = (GraphicalEntity) en.nextElement();
      if(vChanged.contains(ge)) {
        vChanged.remove(ge);
        vSelected.addElement(ge);
      }
    }
    if(!vChanged.isEmpty()) {
      // One entity gets the event subtype for its class; several get the vector event with _ge
      // null.
      if(vChanged.size() > 1) {
        cme = new CMapVectorOfEntitiesDeselectedEvt(this);
        ((CMapVectorOfEntitiesDeselectedEvt)cme)._vEntities = vChanged;
        cme._ge = null; 
      } else {
        GraphicalEntity ge = (GraphicalEntity) vChanged.elementAt(0);
        if(ge instanceof GraphicalConcept) {
          cme = new CMapConceptDeselectedEvt(this);
        } else if(ge instanceof GraphicalConnection) {
          cme = new CMapConnectionDeselectedEvt(this);
        } else if(ge instanceof GraphicalLinkingPhrase) {
          cme = new CMapLinkingPhraseDeselectedEvt(this);
        } else {
          cme = new CMapEntityDeselectedEvt(this);
        }
        cme._ge = ge; 
      }
      cme._cmapComp = cmc;
      cme._name = sName;
      vEvts.addElement(cme);
    }
    if(!vSelected.isEmpty()) {
      if(vSelected.size() > 1) {
        cme = new CMapVectorOfEntitiesSelectedEvt(this);
        ((CMapVectorOfEntitiesSelectedEvt)cme)._vEntities = vSelected;
        cme._ge = null; 
      } else {
        GraphicalEntity ge = (GraphicalEntity) vSelected.elementAt(0);
        if(ge instanceof GraphicalConcept) {
          cme = new CMapConceptSelectedEvt(this);
        } else if(ge instanceof GraphicalConnection) {
          cme = new CMapConnectionSelectedEvt(this);
        } else if(ge instanceof GraphicalLinkingPhrase) {
          cme = new CMapLinkingPhraseSelectedEvt(this);
        } else {
          cme = new CMapEntitySelectedEvt(this);
        }
        cme._ge = ge; 
      }
      cme._cmapComp = cmc;
      cme._name = sName;
      vEvts.addElement(cme);
    }
    return vEvts;
  }

  /**
   * Posts selection and deselection events for the changed entities,
   * all sharing one action id.
   */
  @Override
  public void selectionChanged(CMapComponent cmc, Hashtable htChanged) {
    // Missing or empty input posts nothing.
    if(cmc==null || htChanged==null || htChanged.isEmpty()) return;
    Vector vEvts = generateSelectionChangedEvents(htChanged, cmc);
    Enumeration en = vEvts.elements();
    ObjectId actionId = new ObjectId();
    while(en.hasMoreElements()) {
      try {
        CMapEvt cme = (CMapEvt) en.nextElement();
        // give these the same actionId, so undo treats them as one action
        cme._actionId = actionId;
        // Events are posted rather than replied, and a failure for one event is printed without
        // stopping the rest.
        _core.postModuleEvt(cme);
      } catch(Exception xcp) {
        System.out.println("stack trace in CMapRenderMod::selectionChanged");
        xcp.printStackTrace();
      }
    }
  }

    /**
     * Handles requests to change the visibility of entities.
     */
    public void hndlEntityVisibilityEvts(CMapModifyEntityVisibilityEvt e) {
        // in edit mode 4 the event must be authorized first
        boolean bEditable = true;
        // Only the authenticator can refuse; every other mode lets visibility change.
        if (e._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
            CMapEventAuthenticator evtAuth;
            evtAuth =
                    e._cmapComp.getEditModeCMapEventAuthenticator();
            if (!evtAuth.isEventAllowed(e))
                bEditable = false;
        }
        if (!bEditable) {
            // immediately reply that request was rejected
            CMapEntityVisibilityModifiedEvt replyEvt;
            replyEvt = new CMapEntityVisibilityModifiedEvt(this);
            replyEvt._actionId = e._actionId;
            replyEvt._cmapComp = e._cmapComp;
            replyEvt._ge = e._ge;
            replyEvt._name = e._name;
            replyEvt._xcp = new InvalidEditModeXcp();
            e.reply(replyEvt);
            return;
        }
        CMapEntityVisibilityModifiedEvt replyEvent = null;
        // Smart variants show or hide related entities too and redraw everything; their replies
        // list the entities returned by the smart helpers.
        if (e instanceof CMapSmartlyShowVectorOfEntitiesEvt evt) {
            Vector v = new Vector(3);
            Enumeration en = evt._vEntities.elements();
            while (en.hasMoreElements())
                v.addAll(smartlyShowEntity((GraphicalEntity) en.nextElement(),
                        e._cmapComp, e._actionId));
            evt._cmapComp.redrawAll();
            replyEvent = new CMapVectorOfEntitiesSmartlyShownEvt();
            ((CMapVectorOfEntitiesSmartlyShownEvt) replyEvent)._vEntities = v;
        } else if (e instanceof CMapSmartlyHideVectorOfEntitiesEvt) {
            Vector v = new Vector(3);
            CMapSmartlyHideVectorOfEntitiesEvt evt1 = (CMapSmartlyHideVectorOfEntitiesEvt) e;
            Enumeration en = evt1._vEntities.elements();
            while (en.hasMoreElements())
                v.addAll(smartlyHideEntity((GraphicalEntity) en.nextElement(),
                        e._cmapComp, e._actionId));
            evt1._cmapComp.redrawAll();
            replyEvent = new CMapVectorOfEntitiesSmartlyHiddenEvt();
            ((CMapVectorOfEntitiesSmartlyHiddenEvt) replyEvent)._vEntities = v;
        } else if (e instanceof CMapSmartlyShowEntityEvt) {
            replyEvent = new CMapEntitySmartlyShownEvt();
            ((CMapEntitySmartlyShownEvt) replyEvent)._vEntities =
                    smartlyShowEntity(((CMapSmartlyShowEntityEvt) e)._ge,
                            e._cmapComp, e._actionId);
            e._cmapComp.redrawAll();
        } else if (e instanceof CMapSmartlyHideEntityEvt) {
            replyEvent = new CMapEntitySmartlyHiddenEvt();
            ((CMapEntitySmartlyHiddenEvt) replyEvent)._vEntities =
                    smartlyHideEntity(((CMapSmartlyHideEntityEvt) e)._ge,
                            e._cmapComp, e._actionId);
            e._cmapComp.redrawAll();
        } else if (e instanceof CMapShowVectorOfEntitiesEvt evt2) {
            Enumeration en = evt2._vEntities.elements();
            while (en.hasMoreElements()) {
                GraphicalEntity ge = (GraphicalEntity) en.nextElement();
                // Plain show only touches entities reported transparent; plain hide only touches
                // visible ones and collapses an expanded node first.
                if (ge.isTransparent())
                    ge.setEntityVisible(true);
            }
            evt2._cmapComp.redrawAll();
            replyEvent = new CMapVectorOfEntitiesShownEvt();
            ((CMapVectorOfEntitiesShownEvt) replyEvent)._vEntities = evt2._vEntities;
        } else if (e instanceof CMapHideVectorOfEntitiesEvt evt3) {
            Enumeration en = evt3._vEntities.elements();
            while (en.hasMoreElements()) {
                GraphicalEntity ge = (GraphicalEntity) en.nextElement();
                if (ge.isVisible()) {
                    if (ge instanceof GraphicalNode && ((GraphicalNode) ge).isExpanded())
                        ((GraphicalNode) ge).setExpandedStatus(false);
                    ge.setEntityVisible(false);
                }
            }
            evt3._cmapComp.redrawAll();
            replyEvent = new CMapVectorOfEntitiesHiddenEvt();
            ((CMapVectorOfEntitiesHiddenEvt) replyEvent)._vEntities = evt3._vEntities;
        } else if (e instanceof CMapShowEntityEvt evt4) {
            if (evt4._ge.isTransparent()) {
                evt4._ge.setEntityVisible(true);
                evt4._cmapComp.redrawEntity(evt4._ge);
            }
            replyEvent = new CMapEntityShownEvt();
        } else if (e instanceof CMapHideEntityEvt evt5) {
            if (evt5._ge.isVisible()) {
                if (evt5._ge instanceof GraphicalNode && ((GraphicalNode) evt5._ge).isExpanded())
                    ((GraphicalNode) evt5._ge).setExpandedStatus(false);
                evt5._ge.setEntityVisible(false);
                evt5._cmapComp.redrawEntity(evt5._ge);
            }
            replyEvent = new CMapEntityHiddenEvt();
        } else { CMapModifyEntityVisibilityEvt evt6 = e;
            // The base request sets visibility directly to _visible without checking the current
            // state.
            evt6._ge.setEntityVisible(evt6._visible);
            evt6._cmapComp.redrawEntity(evt6._ge);
            replyEvent = new CMapEntityVisibilityModifiedEvt();
            replyEvent._visible = evt6._visible;
        }
        if (replyEvent != null) {
            // Every success reply copies the action id, the component and _ge, but not the name.
            replyEvent._actionId = e._actionId;
            replyEvent._cmapComp = e._cmapComp;
            replyEvent._ge = e._ge;
            e.reply(replyEvent);
        }
    }

    /**
     * Recursive method to show connections and linking phrases that are connected to each other on the cmap
     */
    public Vector smartlyShowEntity(GraphicalEntity ge, CMapComponent cmc, ObjectId actionId) {
        // Returns every entity this call made visible, recursion included.
        Vector v = new Vector(3);
        ObjectId gcId = ge.getGraphicalContainerId();
        // A connection is shown only when neither end node is transparent.
        if (ge instanceof GraphicalConnection) {
            System.out.println("GraphicalConnection");
            GraphicalConnection gc = (GraphicalConnection) ge;
            if (!gc.getFirstGraphicalNodeRef().isTransparent() && !gc.getSecondGraphicalNodeRef().isTransparent())
                if (ge.isTransparent()) {
                    ge.setEntityVisible(true);
                    v.addElement(ge);
                }
        } else if (ge instanceof GraphicalLinkingPhrase) {
            // A linking phrase is shown only when it has at least one incoming connection from a
            // non-transparent node and one outgoing connection to a non-transparent node; then the
            // phrase, its big node children and those connections are shown.
            Vector vCon1 = new Vector(2);
            Vector vCon2 = new Vector(2);
            GraphicalLinkingPhrase glp = (GraphicalLinkingPhrase) ge;
            Node n = glp.getNodeRef();
            GraphicalConnection gc;
            Enumeration en = n.getIncomingConnectionRefs();
            while (en.hasMoreElements()) {
                try {
                    gc = (GraphicalConnection) (((Connection) en.nextElement()).getGraphicalRepRef(gcId));
                    if (!gc.getFirstGraphicalNodeRef().isTransparent())
                        vCon1.addElement(gc);
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
            en = n.getOutgoingConnectionRefs();
            while (en.hasMoreElements()) {
                try {
                    gc = (GraphicalConnection) (((Connection) en.nextElement()).getGraphicalRepRef(gcId));
                    if (!gc.getSecondGraphicalNodeRef().isTransparent())
                        vCon2.addElement(gc);
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
            if (!vCon1.isEmpty() && !vCon2.isEmpty()) {
                if (ge.isTransparent()) {
                    ge.setEntityVisible(true);
                    v.addElement(ge);
                    if (n.isBigNode()) {
                        Enumeration en2 = n.getNodeWithinBigNodeRefs();
                        while (en2.hasMoreElements()) {
                            try {
                                v.addAll(smartlyShowEntity((((Entity) en2.nextElement()).getGraphicalRepRef(gcId)), cmc, actionId));
                            } catch (ItemNotFoundXcp xcp) {
                                xcp.printStackTrace();
                            }
                        }
                    }
                }
                en = vCon1.elements();
                while (en.hasMoreElements()) {
                    gc = (GraphicalConnection) en.nextElement();
                    if (gc.isTransparent()) {
                        gc.setEntityVisible(true);
                        v.addElement(gc);
                    }
                }
                en = vCon2.elements();
                while (en.hasMoreElements()) {
                    gc = (GraphicalConnection) en.nextElement();
                    if (gc.isTransparent()) {
                        gc.setEntityVisible(true);
                        v.addElement(gc);
                    }
                }
            }
        } else {
            // Any other node is shown if transparent, together with its big node children; then
            // each incoming connection leads to its source phrase when the source is a linking
            // phrase, or else to the connection itself, and outgoing connections likewise to their
            // target, so the phrase rules decide what appears.
            if (ge instanceof GraphicalNode) {
                if (ge.isTransparent()) {
                    ge.setEntityVisible(true);
                    v.addElement(ge);
                    Node n = ((GraphicalNode) ge).getNodeRef();
                    if (n.isBigNode()) {
                        Enumeration en = n.getNodeWithinBigNodeRefs();
                        while (en.hasMoreElements()) {
                            try {
                                v.addAll(smartlyShowEntity((((Entity) en.nextElement()).getGraphicalRepRef(gcId)), cmc, actionId));
                            } catch (ItemNotFoundXcp xcp) {
                                xcp.printStackTrace();
                            }
                        }
                    }
                }
                GraphicalNode gn = (GraphicalNode) ge;
                Node n = gn.getNodeRef();
                Connection c;
                Enumeration en = n.getIncomingConnectionRefs();
                while (en.hasMoreElements()) {
                    c = (Connection) en.nextElement();
                    try {
                        if (c.getFirstNodeRef() instanceof LinkingPhrase)
                            v.addAll(smartlyShowEntity(c.getFirstNodeRef().getGraphicalRepRef(gcId), cmc, actionId));
                        else
                            v.addAll(smartlyShowEntity(c.getGraphicalRepRef(gcId), cmc, actionId));
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
                en = n.getOutgoingConnectionRefs();
                while (en.hasMoreElements()) {
                    c = (Connection) en.nextElement();
                    try {
                        if (c.getSecondNodeRef() instanceof LinkingPhrase)
                            v.addAll(smartlyShowEntity(c.getSecondNodeRef().getGraphicalRepRef(gcId), cmc, actionId));
                        else
                            v.addAll(smartlyShowEntity(c.getGraphicalRepRef(gcId), cmc, actionId));
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
            } else {
                // Entities that are neither connection nor node are shown on their own.
                if (ge.isTransparent()) {
                    ge.setEntityVisible(true);
                    v.addElement(ge);
                }
            }
        }
        return v;
    }

    /**
     * This method checks if there are and other visible connections to the linking phrases and nodes that originally connected the node that is hidden
     */
    public Vector smartlyHideEntity(GraphicalEntity ge, CMapComponent cmc, ObjectId actionId) {
        // Returns every entity hidden by this call. An entity already hidden returns an empty
        // list, which ends recursion that comes back round to it.
        Vector v = new Vector(3);
        if (!ge.isVisible())
            return v;
        ge.setEntityVisible(false);
        v.addElement(ge);
        // only nodes carry a node reference; connections have none
        Node node = ge instanceof GraphicalNode ? ((GraphicalNode) ge).getNodeRef() : null;
        ObjectId gcId = ge.getGraphicalContainerId();
        // A big node takes its children with it.
        if (node != null && node.isBigNode()) {
            Enumeration en = node.getNodeWithinBigNodeRefs();
            while (en.hasMoreElements()) {
                try {
                    v.addAll(smartlyHideEntity(((Entity) en.nextElement()).getGraphicalRepRef(gcId), cmc, actionId));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
        }
        if (ge instanceof GraphicalConnection) {
            GraphicalConnection gc = (GraphicalConnection) ge;
            GraphicalNode gn1 = gc.getFirstGraphicalNodeRef();
            GraphicalNode gn2 = gc.getSecondGraphicalNodeRef();
            Enumeration en;
            // An end that is a visible linking phrase is hidden when none of its connections on
            // the far side is still visible: the first end's outgoing connections and the second
            // end's incoming ones. For example a phrase whose outgoing connections are C1, just
            // hidden, and C2, still visible, stays.
            if (gn1.isVisible() && (gn1 instanceof GraphicalLinkingPhrase)) {
                boolean hidenode = true;
                Node n = gn1.getNodeRef();
                en = n.getOutgoingConnectionRefs();
                while (en.hasMoreElements()) {
                    try {
                        Connection c = (Connection) en.nextElement();
                        if (c.getGraphicalRepRef(gcId).isVisible()) {
                            hidenode = false;
                            break;
                        }
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
                if (hidenode)
                    v.addAll(smartlyHideEntity(gn1, cmc, actionId));
            }
            if (gn2.isVisible() && (gn2 instanceof GraphicalLinkingPhrase)) {
                boolean hidenode = true;
                Node n = gn2.getNodeRef();
                en = n.getIncomingConnectionRefs();
                while (en.hasMoreElements()) {
                    try {
                        Connection c = (Connection) en.nextElement();
                        if (c.getGraphicalRepRef(gcId).isVisible()) {
                            hidenode = false;
                            break;
                        }
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
                if (hidenode)
                    v.addAll(smartlyHideEntity(gn2, cmc, actionId));
            }
        } else if (ge instanceof GraphicalNode) {
            // Hiding a node hides all its incoming and outgoing connections, which in turn may
            // hide linking phrases left with nothing visible.
            GraphicalNode gn = (GraphicalNode) ge;
            Enumeration en = gn.getNodeRef().getIncomingConnectionRefs();
            while (en.hasMoreElements()) {
                try {
                    v.addAll(smartlyHideEntity(((Entity) en.nextElement()).getGraphicalRepRef(gcId), cmc, actionId));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
            en = gn.getNodeRef().getOutgoingConnectionRefs();
            while (en.hasMoreElements()) {
                try {
                    v.addAll(smartlyHideEntity(((Entity) en.nextElement()).getGraphicalRepRef(gcId), cmc, actionId));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
        }
        return v;
    }

    /**
     * Handles requests to change the transparency of entities.
     */
    public void hndlEntityTransparencyEvts(CMapModifyEntityTransparencyEvt e) {

        // in edit mode 4 the event must be authorized first
        boolean bEditable = true;
        // Only the authenticator can refuse a transparency change.
        if (e._cmapComp.getEditMode() == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
            CMapEventAuthenticator evtAuth;
            evtAuth =
                    e._cmapComp.getEditModeCMapEventAuthenticator();
            if (!evtAuth.isEventAllowed(e))
                bEditable = false;
        }
        if (!bEditable) {
            // immediately reply that request was rejected
            CMapEntityTransparencyModifiedEvt replyEvt;
            replyEvt = new CMapEntityTransparencyModifiedEvt(this);
            replyEvt._actionId = e._actionId;
            replyEvt._cmapComp = e._cmapComp;
            replyEvt._ge = e._ge;
            replyEvt._name = e._name;
            replyEvt._xcp = new InvalidEditModeXcp();
            e.reply(replyEvt);
            return;
        }

        CMapEntityTransparencyModifiedEvt replyEvent = null;
        // Smart variants propagate the level and redraw everything, replying with the vector the
        // helper returns; plain variants set the level only on the named entities.
        if (e instanceof CMapSmartlySetVectorOfEntitiesTransparencyEvt evt) {
            Vector v = new Vector(3);
            Enumeration en = evt._vEntities.elements();
            while (en.hasMoreElements())
                v.addAll(smartlySetEntityTransparency((GraphicalEntity) en.nextElement(), e._cmapComp,
                        e._actionId, evt._transparency));
            evt._cmapComp.redrawAll();
            replyEvent = new CMapVectorOfEntitiesTransparencySmartlySetEvt();
            ((CMapVectorOfEntitiesTransparencySmartlySetEvt) replyEvent)._vEntities = v;
        } else if (e instanceof CMapSmartlySetEntityTransparencyEvt evt1) {
            replyEvent = new CMapEntityTransparencySmartlySetEvt();
            ((CMapEntityTransparencySmartlySetEvt) replyEvent)._vEntities =
                    smartlySetEntityTransparency(evt1._ge, evt1._cmapComp,
                            evt1._actionId, evt1._transparency);
            evt1._cmapComp.redrawAll();
        } else if (e instanceof CMapSetVectorOfEntitiesTransparencyEvt evt2) {
            Enumeration en = evt2._vEntities.elements();
            while (en.hasMoreElements()) {
                GraphicalEntity ge = (GraphicalEntity) en.nextElement();
                ge.setTransparencyLevel(evt2._transparency);
            }
            evt2._cmapComp.redrawAll();
            replyEvent = new CMapVectorOfEntitiesTransparencySetEvt();
            ((CMapVectorOfEntitiesTransparencySetEvt) replyEvent)._vEntities = evt2._vEntities;
        } else { CMapModifyEntityTransparencyEvt evt3 = e;
            evt3._ge.setTransparencyLevel(evt3._transparency);
            evt3._cmapComp.redrawEntity(evt3._ge);
            replyEvent = new CMapEntityTransparencyModifiedEvt();
        }

        if (replyEvent != null) {
            replyEvent._actionId = e._actionId;
            replyEvent._cmapComp = e._cmapComp;
            replyEvent._ge = e._ge;
            // Every success reply echoes the requested level along with the action id, component
            // and _ge.
            replyEvent._transparency = e._transparency;
            e.reply(replyEvent);
        }
    }

    public Vector smartlySetEntityTransparency(GraphicalEntity ge, CMapComponent cmc, ObjectId actionId, float transparency) {
        Vector v = new Vector(3);
        // An entity already at the requested level, compared by exact float equality, ends the
        // call at once, which keeps recursion from revisiting it.
        if (ge.getTransparencyLevel() == transparency) {
            return (v);
        } else {
            ge.setTransparencyLevel(transparency);
        }
        ObjectId gcId = ge.getGraphicalContainerId();
        /* if this graphical entity is a big node -- change the transparency level of its children */
        if (ge instanceof GraphicalNode) {
            Node n = ((GraphicalNode) ge).getNodeRef();
            if (n.isBigNode()) {
                Enumeration en = n.getNodeWithinBigNodeRefs();
                while (en.hasMoreElements()) {
                    try {
                        GraphicalEntity temp = ((Entity) en.nextElement()).getGraphicalRepRef(gcId);
                        v.addAll(smartlySetEntityTransparency(temp, cmc, actionId, transparency));
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
            }
        }
        if (ge instanceof GraphicalConnection) {
            GraphicalConnection gc = (GraphicalConnection) ge;
            GraphicalNode gn1 = gc.getFirstGraphicalNodeRef();
            GraphicalNode gn2 = gc.getSecondGraphicalNodeRef();
            /* if this GraphicalConnection is the only one which depends on
             * the first GraphicalNode to be visable -- change its visability
             * accordingly */
            if (gn1.getTransparencyLevel() != transparency) {
                if (gn1 instanceof GraphicalLinkingPhrase) {
                    boolean hidenode = true;
                    Node n = gn1.getNodeRef();
                    Enumeration en = n.getOutgoingConnectionRefs();
                    while (en.hasMoreElements()) {
                        try {
                            Connection c = (Connection) en.nextElement();
                            if (c.getGraphicalRepRef(gcId).getTransparencyLevel() == transparency) {
                                continue;
                            }
                            hidenode = false;
                        } catch (ItemNotFoundXcp xcp) {
                            xcp.printStackTrace();
                            continue;
                        }
                        break;
                    }
                    if (hidenode) {
                        v.addAll(smartlySetEntityTransparency(gn1, cmc, actionId, transparency));
                    }
                }
            }
            /* if this GraphicalConnection is the only one which depends on
             * the second GraphicalNode to be visable -- change its visability
             * accordingly */
            if (gn2.getTransparencyLevel() != transparency) {
                if (gn2 instanceof GraphicalLinkingPhrase) {
                    boolean hidenode = true;
                    Node n = gn2.getNodeRef();
                    Enumeration en = n.getIncomingConnectionRefs();
                    while (en.hasMoreElements()) {
                        try {
                            Connection c = (Connection) en.nextElement();
                            if (c.getGraphicalRepRef(gcId).getTransparencyLevel() == transparency) {
                                continue;
                            }
                            hidenode = false;
                        } catch (ItemNotFoundXcp xcp) {
                            xcp.printStackTrace();
                            continue;
                        }
                        break;
                    }
                    if (hidenode) {
                        v.addAll(smartlySetEntityTransparency(gn2, cmc, actionId, transparency));
                    }
                }
            }
        } else if (ge instanceof GraphicalNode) {
            // A node passes the level to all its incoming and outgoing connections, which in turn
            // may carry it on to linking phrases.
            GraphicalNode gn = (GraphicalNode) ge;
            Enumeration en = gn.getNodeRef().getIncomingConnectionRefs();
            while (en.hasMoreElements()) {
                try {
                    GraphicalEntity temp = ((Entity) en.nextElement()).getGraphicalRepRef(gcId);
                    v.addAll(smartlySetEntityTransparency(temp, cmc, actionId, transparency));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
            en = gn.getNodeRef().getOutgoingConnectionRefs();
            while (en.hasMoreElements()) {
                try {
                    GraphicalEntity temp = ((Entity) en.nextElement()).getGraphicalRepRef(gcId);
                    v.addAll(smartlySetEntityTransparency(temp, cmc, actionId, transparency));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
        }
        return (v);
    }

    public void hndlCMapModifyConnectionDirectionEvt(CMapModifyConnectionDirectionEvt evt) {
        // Any mode other than EM_EDIT refuses unless the module is listed or the authenticator
        // approves.
        if (evt._cmapComp.getEditMode() != CMapSetMapEditModeEvt.EM_EDIT) {
            boolean bEditable = false;
            /* verify that the requester can edit (modify the direction of a connection) the
             * canvas map component */
            int editMode = evt._cmapComp.getEditMode();
            if (editMode == CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS) {
                /* originating module must be in specified list */
                Vector ModList = evt._cmapComp.getEditModeModuleList();
                if (ModList != null && ModList.contains(evt.getOriginatingModule().getName())) {
                    bEditable = true;
                }
            } else if (editMode == CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR) {
                /* the map's event authenticator decides */
                CMapEventAuthenticator evtAuth = evt._cmapComp.getEditModeCMapEventAuthenticator();
                if (evtAuth.isEventAllowed(evt)) {
                    bEditable = true;
                }
            }
            if (!bEditable) {
                CMapConnectionDirectionModifiedEvt replyEvt = new CMapConnectionDirectionModifiedEvt(this);
                replyEvt._actionId = evt._actionId;
                replyEvt._cmapComp = evt._cmapComp;
                replyEvt._ge = evt._ge;
                replyEvt._name = evt._name;
                replyEvt._xcp = new InvalidEditModeXcp();
                evt.reply(replyEvt);
                return;
            }
        }

        CMapConnectionDirectionModifiedEvt replyEvt = null;
        if (evt instanceof CMapReverseVectorOfConnectionsEvt) {
            replyEvt = new CMapReversedVectorOfConnectionsEvt(this);
            replyEvt._actionId = evt._actionId;
            replyEvt._cmapComp = evt._cmapComp;
            replyEvt._name = evt._name;
            replyEvt._ge = evt._ge;

            Vector entities = ((CMapReverseVectorOfConnectionsEvt) evt)._vEntities;
            ((CMapReversedVectorOfConnectionsEvt) replyEvt)._vEntities = entities;

            // Each entry is reversed as a node or as a connection; a failure or unsupported entry
            // sets the reply's exception and the loop goes on, so the last failure is the one
            // reported. The undo, the same reversal request again, is added only when nothing
            // failed.
            for (int i = 0; i < entities.size(); i++) {
                GraphicalEntity ge = (GraphicalEntity) entities.elementAt(i);
                if (ge instanceof GraphicalNode) {
                    try {
                        evt._cmapComp.reverseConnectionDirection((GraphicalNode) ge);
                    } catch (Exception xcp2) {
                        replyEvt._xcp = xcp2;
                    }
                } else if (ge instanceof GraphicalConnection) {
                    try {
                        evt._cmapComp.reverseConnectionDirection((GraphicalConnection) ge);
                    } catch (Exception xcp2) {
                        replyEvt._xcp = xcp2;
                    }
                } else {
                    replyEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge");
                }
            }
            if (replyEvt._xcp == null) {
                CMapReverseVectorOfConnectionsEvt undoEvt = new CMapReverseVectorOfConnectionsEvt(this);
                undoEvt._actionId = evt._actionId;
                undoEvt._cmapComp = evt._cmapComp;
                undoEvt._ge = evt._ge;
                undoEvt._name = evt._name;
                undoEvt._vEntities = entities;
                replyEvt._undoEvents.add(undoEvt);
            }
        } else if (evt instanceof CMapReverseConnectionDirectionEvt) {
            replyEvt = new CMapReversedConnectionDirectionEvt(this);
            replyEvt._actionId = evt._actionId;
            replyEvt._cmapComp = evt._cmapComp;
            replyEvt._name = evt._name;
            replyEvt._ge = evt._ge;
            // A single reversal follows the same rule, and its undo repeats the same request.
            if (evt._ge instanceof GraphicalNode) {
                try {
                    evt._cmapComp.reverseConnectionDirection((GraphicalNode) evt._ge);
                } catch (Exception xcp2) {
                    replyEvt._xcp = xcp2;
                }
            } else if (evt._ge instanceof GraphicalConnection) {
                try {
                    evt._cmapComp.reverseConnectionDirection((GraphicalConnection) evt._ge);
                } catch (Exception xcp2) {
                    replyEvt._xcp = xcp2;
                }
            } else {
                replyEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge");
            }
            if (replyEvt._xcp == null) {
                CMapReverseConnectionDirectionEvt undoEvt = new CMapReverseConnectionDirectionEvt(this);
                undoEvt._actionId = evt._actionId;
                undoEvt._cmapComp = evt._cmapComp;
                undoEvt._ge = evt._ge;
                undoEvt._name = evt._name;
                replyEvt._undoEvents.add(undoEvt);
            }
        } else if (evt instanceof CMapSetBidirectionalValueEvt) {
            replyEvt = new CMapBidirectionalValueChangedEvt(this);
            replyEvt._actionId = evt._actionId;
            replyEvt._cmapComp = evt._cmapComp;
            replyEvt._name = evt._name;
            replyEvt._ge = evt._ge;
            if (evt._ge instanceof GraphicalConnection) {
                GraphicalConnection gc = ((GraphicalConnection) evt._ge);
                boolean bRequestedDirection = ((CMapSetBidirectionalValueEvt) evt)._bidirectional;
                // Bidirectionality is changed, redrawn and given an undo with the opposite value
                // only when it differs from the request; a non-connection entity is an invalid
                // parameter.
                if (gc.getConnectionRef().isBidirectional() != bRequestedDirection) {
                    gc.getConnectionRef().setBidirectional(bRequestedDirection);
                    evt._cmapComp.redrawEntity(gc);
                    CMapSetBidirectionalValueEvt undoEvt = new CMapSetBidirectionalValueEvt(this);
                    undoEvt._actionId = evt._actionId;
                    undoEvt._cmapComp = evt._cmapComp;
                    undoEvt._bidirectional = !bRequestedDirection;
                    undoEvt._ge = evt._ge;
                    undoEvt._name = evt._name;
                    replyEvt._undoEvents.add(undoEvt);
                }
            } else {
                replyEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge");
            }
        }
        // Any other subtype is answered with an UnsupportedOperationException.
        if (replyEvt == null) {
            replyEvt = new CMapConnectionDirectionModifiedEvt(this);
            replyEvt._actionId = evt._actionId;
            replyEvt._cmapComp = evt._cmapComp;
            replyEvt._name = evt._name;
            replyEvt._ge = evt._ge;
            replyEvt._xcp = new UnsupportedOperationException("Event not supported.");
        }
        // Every path past the gate ends in exactly one reply.
        evt.reply(replyEvt);
    }

}

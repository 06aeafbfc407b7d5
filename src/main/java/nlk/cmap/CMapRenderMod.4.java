package nlk.cmap;

import core.base.Core;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.SwingUtilities;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.event.cmap.CMapAddConnectionCtrlPtEvt;
import nlk.event.cmap.CMapAddEntityCtrlPtEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapConnectionCtrlPtAddedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtRemovedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeleteSelectedEntitiesEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapHideResourceLinksEvt;
import nlk.event.cmap.CMapLassoSelectEvt;
import nlk.event.cmap.CMapModifyConnectionCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapRegisterListenersEvt;
import nlk.event.cmap.CMapRemoveConnectionCtrlPtEvt;
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRepaintAllEntitiesEvt;
import nlk.event.cmap.CMapRepaintEntityEvt;
import nlk.event.cmap.CMapSetRolloverFocusEvt;
import nlk.event.cmap.CMapShowResourceLinksEvt;
import nlk.event.cmap.CMapStartLassoSelectEvt;
import nlk.event.cmap.CMapStopLassoSelectEvt;
import nlk.event.cmap.CMapStopNewConnectionEvt;
import nlk.event.cmap.CMapUpdateLassoSelectEvt;
import nlk.event.cmap.CMapUpdateNewConnectionEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapListener;
import nlk.util.CMapUpdateListener;

/** 
This Conceptual map module component. Handles conceptual map events that
displays a view of the map to the user.
*/
public class CMapRenderMod implements core.base.Module, CMapUpdateListener {

	protected Core _core = null;
	
	public CMapComponent _cmcOrigin = null;
	public Point _ptOrigin = null;
	public CMapComponent _cmcLastUpdate = null;
	

	/**
	*
	* hndl Update New Connection
	*
	*/

	public void hndlUpdateNewConnection(CMapUpdateNewConnectionEvt cme) {
		// The first update of a drag fixes the origin component. Both fields stay set until
		// hndlStopNewConnection clears them.
		if (_cmcOrigin == null)
			_cmcOrigin = _cmcLastUpdate = cme._cmapComp;
		// The pointer has left a foreign component that was showing a mirrored line. That line is
		// stopped, and tracking falls back to the origin.
		if ( _cmcLastUpdate != null && _cmcLastUpdate != _cmcOrigin && _cmcLastUpdate != cme._cmapComp ) {
			_cmcLastUpdate.stopNewConnection();
			_cmcLastUpdate = _cmcOrigin;
		}

		Point pt = cme._pt;
		// When the pointer is over a different component, the line is drawn in both places. Each
		// point goes map to component to screen to the other component to map, because each
		// component has its own map coordinates.
		if (_cmcOrigin != cme._cmapComp) {
			Point ptTmp = cme._cmapComp.MapToComponent(pt);
			SwingUtilities.convertPointToScreen(ptTmp, cme._cmapComp);
			SwingUtilities.convertPointFromScreen(ptTmp, _cmcOrigin);
			ptTmp = _cmcOrigin.ComponentToMap(ptTmp);
			// The origin's line is stretched toward the pointer's position, given in the origin's
			// map coordinates.
			_cmcOrigin.updateNewConnection(ptTmp);
			// _ptOrigin is the start point in the origin's map coordinates. It is carried into the
			// target so the mirrored line starts where the real one did.
			ptTmp = _cmcOrigin.MapToComponent(_ptOrigin);
			SwingUtilities.convertPointToScreen(ptTmp, _cmcOrigin);
			SwingUtilities.convertPointFromScreen(ptTmp, cme._cmapComp);

			ptTmp = cme._cmapComp.ComponentToMap(ptTmp);
			cme._cmapComp.startNewConnection(ptTmp, pt, 1);

			_cmcLastUpdate = cme._cmapComp;
		}
		// The component under the pointer is always updated, whether or not it is the origin.
		cme._cmapComp.updateNewConnection(cme._pt);
	}

	/**
	*
	* hndl Stop New Connection
	*
	*/

	public void hndlStopNewConnection(CMapStopNewConnectionEvt cme) {
		CMapComponent cmc = cme._cmapComp;
		cmc.stopNewConnection();
		// A component that received a mirrored line must also be stopped. When both fields are
		// null they compare equal, so nothing extra is stopped.
		if ( _cmcLastUpdate != _cmcOrigin)
			_cmcLastUpdate.stopNewConnection();
		// The drag state is cleared so the next update starts a new origin.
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
		CMapVectorOfEntitiesDeletedEvt cmeReply = new CMapVectorOfEntitiesDeletedEvt(this);
		cmeReply._actionId = cme._actionId;
		cmeReply._cmapComp = cme._cmapComp;
		cmeReply._ge = cme._ge;
		cmeReply._name = cme._name;
		// This is the default only. generateUndoEventsForRemovedEntitys sets it to false when
		// normal entities were removed.
		cmeReply._bTransient = true;

		// Edit mode 0 allows everything. Mode 3 allows only modules whose name is in the edit mode
		// module list. Mode 4 defers to the authenticator. Any other nonzero mode always refuses.
		if (cme._cmapComp.getEditMode() != 0) {
			boolean bEditable = false;
			int editMode = cme._cmapComp.getEditMode();
			if (editMode == 3) {
				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
					bEditable = true;
			}
			else if (editMode == 4) {
				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme))
					bEditable = true;
			}
			// A refused delete still replies, with _xcp set and no entities removed.
			if (!bEditable) {
				cmeReply._xcp = new InvalidEditModeXcp();
				cme.reply(cmeReply);
				return;
			}
		}

		CMapComponent cmc = cme._cmapComp;
		Hashtable htRemoved = null;
		// The two more specific event types are tested first. Anything else removes only the
		// single entity _ge.
		if (cme instanceof CMapDeleteSelectedEntitiesEvt)
			htRemoved = cmc.removeSelectedEntities();
		else if(cme instanceof CMapDeleteVectorOfEntitiesEvt)
			htRemoved = cmc.removeVectorOfEntities(((CMapDeleteVectorOfEntitiesEvt)cme)._vEntities);
		else
		htRemoved = cmc.removeGraphicalEntity(cme._ge);

		cmeReply._vEntities = generateUndoEventsForRemovedEntitys(htRemoved, cmeReply);
		cme.reply(cmeReply);
	}

	/**
	* Generates CMapAddVectorOfEntitiesEvt, CMapAddNodeToBigNodeEvt CMap events and adds to CMapDSChangedEvt
	**/
	protected Vector generateUndoEventsForRemovedEntitys(Hashtable htRemoved, CMapDSChangedEvt cmeReply) {
		// The returned list holds transient entities first, then normal ones. A null or empty
		// removal table gives an empty list and adds no undo events.
		Vector vAll = new Vector(11);
		Vector vRemovedGEs = null;
		Vector vTransientGEs = null;
		Vector vBigNodeNChildGEs = null;
		if (htRemoved != null) {
			vRemovedGEs = (Vector)htRemoved.get("normal_entities");
			vTransientGEs = (Vector)htRemoved.get("transient_entities");
			vBigNodeNChildGEs = (Vector)htRemoved.get("bignode_n_child");
		}

		if (vBigNodeNChildGEs != null && !vBigNodeNChildGEs.isEmpty() ) {
			Vector<GraphicalNode> vGroupNodesToRecompute = new Vector<GraphicalNode>(5);
			Enumeration en = vBigNodeNChildGEs.elements();
			while (en.hasMoreElements()) {
				// Each pair records a child taken out of a big node. Pairs with a null child, or a
				// parent that is not a GraphicalNode, get no undo event.
				CMapComponent.BigNodeNChild bnc = (CMapComponent.BigNodeNChild)en.nextElement();
				if (bnc.child != null && bnc.parent != null && bnc.parent instanceof GraphicalNode) {
					GraphicalNode parent = (GraphicalNode)bnc.parent;
					// The contains check keeps each grouped parent in the list once. It is then
					// recomputed a single time, even if several of its children were removed.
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
					// For a grouped parent, the undo event also keeps the group type and the
					// child's group order, so the child can go back to its old position.
					if (type != null && type.intValue() != 0) {
						undoEvt._groupType = type;
						if (bnc.child instanceof GraphicalNode)
							undoEvt._groupOrderStartingPosition = ((GraphicalNode)bnc.child).getNodeRef().getGroupOrder();
					}
					cmeReply._undoEvents.add(undoEvt);
				}
			}
			// Layout is recomputed only after all pairs are processed, so the group orders read
			// above are the ones from before recomputation.
			for (int i=0; i < vGroupNodesToRecompute.size(); i++ ) {
				cmeReply._cmapComp.recomputeGroupNodeLocations(vGroupNodesToRecompute.elementAt(i));
			}
		}

		if (vTransientGEs != null && !vTransientGEs.isEmpty() ) {
			vAll.addAll(vTransientGEs);
			CMapAddVectorOfEntitiesEvt undoEvt = new CMapAddVectorOfEntitiesEvt(this);
			undoEvt._actionId = cmeReply._actionId;
			undoEvt._cmapComp = cmeReply._cmapComp;
			undoEvt._ge = cmeReply._ge;
			undoEvt._name = cmeReply._name;
			// The undo event gets its own copy of the list, separate from the one added to the
			// returned vector.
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
			// If normal entities were removed, the reply is non-transient, even when transient
			// ones were removed too.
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
		boolean bEditable = true;
		if (cme != null && cme._cmapComp != null) {
     		// Only edit mode 4 can block a repaint. All other modes always repaint.
     		if (cme._cmapComp.getEditMode() == 4) {
              	CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
					if (evtAuth.isEventAllowed(cme)) {}
					else
						bEditable = false;
     		}
		}
		if (!bEditable) return;

		CMapComponent cmc = cme._cmapComp;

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
		// The same edit-mode rules apply as in hndlDeleteEntity. A refusal replies with an
		// InvalidEditModeXcp.
		if (cme._cmapComp.getEditMode() != 0) {
			boolean bEditable = false;
			int editMode = cme._cmapComp.getEditMode();
			if (editMode == 3) {
				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
					bEditable = true;
			}
			else if (editMode == 4) {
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
		// For nodes, every event of this type is handled as a control point move.
		if (cme._ge instanceof GraphicalNode) {
			CMapEvt undoEvt = null;
			Point ptOrig = cmc.moveGraphicalEntityCtrlPtTo(cme._ge,cme._ctrlPt,cme._x,cme._y);
			// An x of -9999 means no original point was returned, so no undo event is made. Events
			// carrying ignoreActionId never produce undo events.
			if (ptOrig.x != -9999 && 
				(cme._actionId == null || cme._actionId != CMapEvt.ignoreActionId)) {
				CMapModifyEntityCtrlPtLocationEvt mccle = new CMapModifyEntityCtrlPtLocationEvt(this);
				mccle._actionId = cme._actionId;
				mccle._cmapComp = cme._cmapComp;
				mccle._ctrlPt = cme._ctrlPt;
				mccle._ge = cme._ge;
				mccle._name = cme._name;
				// The undo event moves the point back to where it was before this move.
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
			cmcpm._x = cme._x;
			cmcpm._y = cme._y;
			if ( undoEvt != null )
				cmcpm._undoEvents.add(undoEvt);
			cme.reply(cmcpm);
		}
		else if (cme._ge instanceof GraphicalConnection) {
			GraphicalConnection gcn = (GraphicalConnection) cme._ge;
			if (cme instanceof CMapModifyConnectionCtrlPtLocationEvt) {
				CMapEvt undoEvt = null;
				// -1 means a free control point moved by coordinates. Any other value selects an
				// attachment position on the node at one end of the connection.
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
					int iOrigPt = 0;
					// Control point 0 is the first end. Every other index is treated as the second
					// end.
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

					// The setters change the connection directly, so it has to be redrawn here.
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
						// An x and y of -1, together with the old position, mark the undo event as
						// an attachment change rather than a coordinate move.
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
				CMapEvt undoEvt = null;
				if (cme._actionId == null ||
					cme._actionId != CMapEvt.ignoreActionId) {
					// Adding a control point is undone by removing the control point at the same
					// index.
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
				if ( ptOrig.x != -9999 &&
					(cme._actionId == null || cme._actionId != CMapEvt.ignoreActionId)) {
					// Removal is undone by adding a point back at the same index with its old
					// coordinates.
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
		boolean bEditable = true;
     	// Only edit mode 4 can block this. A refusal returns silently, without a reply.
     	if (cme._cmapComp.getEditMode() == 4) {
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
		boolean bEditable = true;
     	if (cme._cmapComp.getEditMode() == 4) {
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
		boolean bEditable = true;
     	// Only edit mode 4 can block this. A refusal returns silently, without a reply.
     	if (cme._cmapComp.getEditMode() == 4) {
                CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {}
				else
					bEditable = false;
     	}
		if (!bEditable) return;
		if (cme != null && cme._cmapComp != null)
			cme._cmapComp.setRolloverFocus(cme._ge);
	}

	public void hndlRegisterListeners(CMapRegisterListenersEvt cme) {
		if (cme != null && cme._cmapComp != null) {
			CMapComponent cmc = cme._cmapComp;
			CMapListener cml = new CMapListener(cmc, _core, this);
			// Registering this module as an update listener routes the component's update
			// callbacks to this handler.
			cmc.addCMapListener(cml);
			cmc.addCMapUpdateListener(this);
		}
	}

	public void hndlLassoSelect(CMapLassoSelectEvt cme) {
		boolean bEditable = true;
		// Only edit mode 4 can block lasso selection. A refusal returns silently, without a reply.
		if (cme._cmapComp.getEditMode() == 4) {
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
}

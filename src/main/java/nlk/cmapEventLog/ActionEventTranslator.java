package nlk.cmapEventLog;

import java.util.Enumeration;
import java.util.Vector;

import core.base.Module;
import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtVector;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.ObjectId;
import nlk.base.StyleSheet;
import nlk.comment.CommentMod;
import nlk.event.cmap.CMapAddEntityCtrlPtEvt;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDeselectEntityEvt;
import nlk.event.cmap.CMapDeselectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapMergeNodesEvt;
import nlk.event.cmap.CMapModifyConnectionCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyConnectionDirectionEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapModifyEntityStylesEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.event.comment.CMapModifyEntityCommentInfoEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.BigNodeAction;
import nlk.util.storableEvents.ConnectionDirectionModifiedAction;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityAddedAction;
import nlk.util.storableEvents.EntityDeletedAction;
import nlk.util.storableEvents.EntityDeselectedAction;
import nlk.util.storableEvents.EntityLayoutAction;
import nlk.util.storableEvents.EntityMergedAction;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.EntityReplacedAction;
import nlk.util.storableEvents.EntitySelectedAction;

/**
 * Translate an EntityAction, which is easily converted to an XML representation, 
 * into a CMapEvt which executes the appropriate event.
 *
 */
public class ActionEventTranslator {

	/** Returns <code>true</code> if the action is marked as 
	 * being transient.  Actions set the transient attribute as
	 * a (name, value) pair, so this <code>method</code> determines if an 
	 * action is marked as being transient
	 * @param action Action to test for being transient
	 * @return true if the <code>action</code> is marked transient, <code>false</code> otherwise
	 */
	public boolean isTransient( Action action ) {
		
		// A missing "_bTransient" attribute counts as not transient; a value that is not a Boolean
		// would fail the cast with ClassCastException.
		if ((Boolean)action.get("_bTransient") != null) {
			Boolean tran = (Boolean) action.get("_bTransient");
			return tran.booleanValue();
		}
		else return false;
	}
	
	
	/**
	 * Gets a CMapEvt from an Action
	 * @param action Action to derive the event from
	 * @param cmc CMapComponent associated with the action
	 * @param module Module that created the action
	 */
	public CMapEvt getEvent( Action action, 
				     CMapComponent cmc, 
				     Module module ) throws IncompatibleVersionXcp,
							    EssentialFieldMissingXcp,
							    VersionMismatchXcp {
		
		// Stays null for an action type not listed below, so callers must handle a null event.
		CMapEvt evt = null;
		
		if  (action instanceof EntityAddedAction) 
			evt = getAddEntityEvent((EntityAddedAction)action, cmc, module);
		else if (action instanceof EntityDeletedAction) 
			evt = getDeleteEntityEvent((EntityDeletedAction)action, cmc, module);
		else if (action instanceof EntityModifiedAction)
			evt = getModifyEntityEvent((EntityModifiedAction)action, cmc, module);
		else if (action instanceof EntityReplacedAction)
			evt = getReplaceEntityEvent((EntityReplacedAction)action, cmc, module);
		else if (action instanceof EntityMergedAction)
			evt = getMergeNodesEvent((EntityMergedAction)action, cmc, module);
		else if (action instanceof EntitySelectedAction)
			evt = getSelectEntityEvent((EntitySelectedAction)action, cmc, module);
		else if (action instanceof EntityDeselectedAction)
			evt = getDeselectEntityEvent((EntityDeselectedAction)action, cmc, module);
		else if (action instanceof BigNodeAction)
			evt = getBigNodeEvent((BigNodeAction)action, cmc, module);
		else if (action instanceof ControlPointAction)               
			evt = getModifyEntityControlPointEvent((ControlPointAction)action, cmc, module);
		else if (action instanceof ConnectionDirectionModifiedAction)
			evt = getModifyConnectionDirectionEvent( (ConnectionDirectionModifiedAction) action, cmc, module);
		else if (action instanceof EntityLayoutAction)
			evt = getModifyLayoutEvent( (EntityLayoutAction) action, cmc, module);
		
		// The event id is copied only when an event was built; unknown or unresolved actions give
		// null without one.
		if (evt != null)
			evt._actionId = action.getEventId(); //set the event id of the event from the actionId
		
		return evt;
	}

	
	
	/**
	 * Converts an add action to an add entity event
	 * @param action EntityAddedAction to convert into a CMapAddEntityEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The AddEntityEvent corresponding to <code>action</code>
	 */
	public CMapAddEntityEvt getAddEntityEvent( EntityAddedAction action, 
				   				  			   CMapComponent cmc, 
				   				  			   Module module )throws IncompatibleVersionXcp,
															  EssentialFieldMissingXcp,
															  VersionMismatchXcp {
		
		Vector eventEntities = action.getVectorOfEntities();
		CMapAddVectorOfEntitiesEvt entityEvt = null;
		
		if (eventEntities != null && eventEntities.size() > 0){    
			if (eventEntities != null && eventEntities.size() > 0) {
				// Ids inside the entities are turned into references to live objects before the
				// duplicate check below reads them.
				cmc.ConvertIDsToRefs(eventEntities);
	 
				
				GraphicalEntity ge;
				int i = 0;
				while (i < eventEntities.size()) {
					ge = (GraphicalEntity) eventEntities.get(i);
					// Entities whose id already resolves in the component are dropped so replaying
					// an add does not create duplicates; i only advances when nothing was removed,
					// since removal shifts the next element into slot i.
					if (ge.getId() != null && cmc.getGraphicalEntity(ge.getIdNonTransient()) != null) {
			 			// already added -- remove from list
			 			eventEntities.remove(i);
			 		}
					else // reference was converted, go to next index location
						i++;
				} // end of while
	            
				entityEvt = new CMapAddVectorOfEntitiesEvt(module);
				entityEvt._cmapComp = cmc;
				
				// ??? Should we ever include transient information from the nodes
				// in the action. That is if the node (concept) is so transient do we 
				// want to include information about????
				
				entityEvt._bTransient = action.getTransientValue();
				entityEvt._vEntities = eventEntities;
				entityEvt._name = action.getClientUserName();
				// This overwrites the value set from getTransientValue() two lines earlier, so the
				// "_bTransient" field of the action decides.
				entityEvt._bTransient = isTransient(action);
				for (int j=0; j < entityEvt._vEntities.size(); j++) {
					
					ge = (GraphicalEntity) entityEvt._vEntities.elementAt(j);
					
					// handle the case where a graphical node has been set to 
					// expanded - Note this is NOT a drill down
					
					
					if (ge instanceof GraphicalNode) {
						GraphicalNode gn = (GraphicalNode) ge;
						// The "expanded_node" attribute is removed from the entity as it is
						// applied, so it does not stay among the entity's own attributes after
						// replay.
						Boolean expanded = (Boolean) ge.remove("expanded_node");
						if (expanded != null) {
            				gn.setExpandedStatus(expanded);
						}
					}
					
				}
				return entityEvt;
			}
		}
		// Returned when the action carries no entities, or null instead of a vector.
		return null;
	}
	
	/**
	 * Converts a delete action to a delete entity event
	 * @param action EntityDeletedAction to convert into a CMapDeleteEntityEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The DeleteEntityEvent corresponding to <code>action</code>
	 */
	public CMapDeleteEntityEvt getDeleteEntityEvent( EntityDeletedAction action, 
													 CMapComponent cmc, 
													 Module module ) {
			
		// Ids that do not resolve are skipped, so only the entities still present are deleted; if
		// none remain no event is made.
		Vector eventEntities = getEntitiesFromIds(action.getVectorOfEntities(), cmc);
		CMapDeleteVectorOfEntitiesEvt entityEvt = null;
		if (eventEntities != null && eventEntities.size() > 0) {
			entityEvt = new CMapDeleteVectorOfEntitiesEvt(module);	
			entityEvt._vEntities = eventEntities;
			entityEvt._cmapComp = cmc;
			entityEvt._name = action.getClientUserName();
			return entityEvt;
		}

		return null;
	}
	
	/**
	 * Converts a action based modify action to a modify entity event
	 * @param action EntityModifiedAction to convert into a CMapModifyEntityEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The CMapModifyEntityEvt corresponding to <code>action</code>
	 */
	public CMapModifyEntityEvt getModifyEntityEvent( EntityModifiedAction action, 
													 CMapComponent cmc, 
													 Module module ) {
		CMapModifyEntityEvt modifyEntityEvt = null;
		// The id is interned so the == tests below compare string identity; this only matches
		// because Java interns string literals, so an id not passed through intern() would match
		// none of the branches.
		String actionId = action.getActionId().intern();
		if (actionId == "103")
		{
			// Location moves of several entities travel as one id vector plus a parallel vector of
			// point values; the three-argument lookup keeps the two vectors aligned by dropping
			// the values of ids that no longer resolve.
			Vector[] result = getEntitiesFromIds( action.getVectorOfEntities(), cmc, action.getVExtPointValues() );
			Vector geVector = result[0];
			Vector extVector = result[1];
			
			if (geVector != null && geVector.size() > 0) {
				CMapModifyVectorOfEntitiesLocationEvt evt = new CMapModifyVectorOfEntitiesLocationEvt(module);
				evt._vEntities = geVector;
				evt._vExtPointValues = extVector;
				modifyEntityEvt = evt;
			}
			
		} else {
			// Every branch other than the multi-entity move works on one entity; if its id does
			// not resolve no event is built and null is returned.
			GraphicalEntity ge = getEntityFromId(action.getEntityId(), cmc);
			
			if (ge != null) {
				
				if ( actionId == "104") {
					CMapModifyEntityLocationEvt locationEvt;
	
					locationEvt =  new CMapModifyEntityLocationEvt(module);
					locationEvt._x = action.getPoint().x;
					locationEvt._y = action.getPoint().y;
					locationEvt._cmapComp = cmc;
					locationEvt._ge = ge;
					modifyEntityEvt =  locationEvt;
	
				}else if (actionId == "101") {
					
					CMapModifyEntityTextEvt textEvt = new CMapModifyEntityTextEvt(module);
					textEvt._text = action.getText();
					textEvt._ge = ge;		
					textEvt._cmapComp = cmc;
					// Local styles are optional; a missing style leaves the text event with null
					// local styles.
					ExtVector vLStyles = (ExtVector) action.getStyle();
					textEvt._localStyles = vLStyles == null ? null : vLStyles.getVector();
					
					modifyEntityEvt = textEvt;
					
				}else if (actionId == "607") {
					
					CMapAddStylesEvt addStylesEvt = new CMapAddStylesEvt(module);
					addStylesEvt._bModifyDefault = action.getModifyDefault();
					addStylesEvt._cmapComp = cmc;
					addStylesEvt._ge = ge;
					addStylesEvt._styles = (StyleSheet) action.getStyle();
					
					modifyEntityEvt = addStylesEvt;
					
				}else if (actionId == "606") {
					
					CMapRemoveStylesEvt removeStylesEvt = new CMapRemoveStylesEvt(module);
					removeStylesEvt._bModifyDefault = action.getModifyDefault();
					removeStylesEvt._cmapComp = cmc;
					removeStylesEvt._ge = ge;
					removeStylesEvt._styles = (StyleSheet) action.getStyle();
					
					modifyEntityEvt = removeStylesEvt;
					
				}else if (actionId == "102") {
					
					CMapModifyEntityStylesEvt modifyStylesEvt = new CMapModifyEntityStylesEvt(module);
					modifyStylesEvt._bModifyDefault = action.getModifyDefault();
					modifyStylesEvt._cmapComp = cmc;
					modifyStylesEvt._ge = ge;
					modifyStylesEvt._styles = (StyleSheet) action.getStyle();
					
					modifyEntityEvt = modifyStylesEvt;
					
				}else if (actionId == "105") {
	
					CMapModifyEntityCommentInfoEvt commentEvt = new  CMapModifyEntityCommentInfoEvt(module);
					commentEvt._cmapComp = cmc;
					commentEvt._ge = ge;
					
					commentEvt._displayText = (String) action.getField(CommentMod.COMMENT_DISPLAY);
					commentEvt._doNoDisplayText = (String) action.getField(CommentMod.COMMENT_NOT_DISPLAY);
					
					modifyEntityEvt = commentEvt;
				}
			} 
		}
		
		// Component and user name are set here for every kind of modify event, including the
		// multi-move event that did not set its component above.
		if (modifyEntityEvt != null) {
			modifyEntityEvt._cmapComp = cmc;
			modifyEntityEvt._name = action.getClientUserName();
			return modifyEntityEvt;
		} else
			return null;
	}
	
	
	/**
	 * Converts a action replace  action to a replace entity event
	 * @param action EntityReplacedAction to convert into a CMapReplaceEntityEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The ReplaceEntityEvent corresponding to <code>action</code>
	 */
	public CMapReplaceEntityEvt getReplaceEntityEvent( EntityReplacedAction action, 
	    										CMapComponent cmc, 
	    										Module module    ) {
			
		CMapReplaceEntityEvt cmapEvt;
	
		// Both the old and the new entity must already exist in the component; if either is
		// missing the replace is dropped.
		GraphicalEntity geOld = getEntityFromId(action.getOldEntityId(),cmc);
		GraphicalEntity geNew = getEntityFromId(action.getNewEntityId(),cmc);
		
	    if(geOld != null && geNew != null) {
	    	
	    	cmapEvt = new CMapReplaceEntityEvt(module);
	    	cmapEvt._cmapComp = cmc;
	    	cmapEvt._ge = geOld;
	    	cmapEvt._geNew = geNew;
	    	cmapEvt._name = action.getClientUserName();
	
	        return cmapEvt;
	    } else return null;
	}
	
	/**
	 * Converts a action of node merges action to a merge entity event
	 * @param action EntityMergedAction to convert into a CMapMergeNodesEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The MergeEntityEvent corresponding to <code>action</code>
	 */
	public CMapMergeNodesEvt getMergeNodesEvent( EntityMergedAction action, 
												 CMapComponent cmc, 
												 Module module ) {
		
		CMapMergeNodesEvt entityEvt;    
		Vector entities = getEntitiesFromIds(action.getVectorOfEntities(), cmc);   
		GraphicalEntity ge = getEntityFromId(action.getGraphicalEntityId(), cmc);
		
		
		// A merge needs the target entity and at least one resolved node to merge into it.
		if(ge != null && entities != null && entities.size() > 0) {        
		
			entityEvt = new CMapMergeNodesEvt(module);
	    	entityEvt._cmapComp = cmc;
	 		entityEvt._ge = ge;		
	    	entityEvt._vNodesToMerge = entities;
	    	entityEvt._name = action.getClientUserName();
			return entityEvt;
		}
		return null;
	}
	
	/**
	 * Converts a action of node selected action to a select entity event
	 * @param action EntitySelectedAction to convert into a CMapSelectEntityEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The CMapSelectEntityEvt corresponding to <code>action</code>
	 */
	public CMapSelectEntityEvt getSelectEntityEvent( EntitySelectedAction action, 
			                                         CMapComponent cmc, 
			                                         Module module ) {

	    CMapSelectVectorOfEntitiesEvt cmapEvt;

    	Vector selectedEntities =  getEntitiesFromIds( action.getVectorOfEntities(), cmc);
    	
	    if(selectedEntities != null && selectedEntities.size() > 0 ) {
	    	cmapEvt = null;  
	    	
	    	if (selectedEntities.size() > 0) {
	    	    cmapEvt = new CMapSelectVectorOfEntitiesEvt(module);
	    		cmapEvt._vEntities = selectedEntities;
	    		cmapEvt._name = action.getClientUserName();
	    		cmapEvt._cmapComp = cmc;

	    	}
	        
	        return cmapEvt;
	    } else return null;
	}

	
	/**
	 * Converts a action of node deselected action to a deselect entity event
	 * @param action EntityDeselectedAction to convert into a CMapDeselectEntityEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The CMapDeselectEntityEvt corresponding to <code>action</code>
	 */
	public CMapDeselectEntityEvt getDeselectEntityEvent( EntityDeselectedAction action, 
	                                                     CMapComponent cmc, 
	                                                     Module module ) {
		
		CMapDeselectVectorOfEntitiesEvt cmapEvt;
		
		Vector deselectedEntities =  getEntitiesFromIds(action.getVectorOfEntities(), cmc);
			    
		if(deselectedEntities != null && deselectedEntities.size() > 0 ) {
			cmapEvt = null;
			if (deselectedEntities.size() > 0) {
				cmapEvt = new CMapDeselectVectorOfEntitiesEvt(module);
				cmapEvt._vEntities = deselectedEntities;
				cmapEvt._name = action.getClientUserName();
			    cmapEvt._cmapComp = cmc;
			}
	        
	        return cmapEvt;
	    } else return null;
	}

	
	
	/**
	 * Converts a action of big node actions to a  entity event
	 * @param action BigNodeAction to convert into a CMapEntityEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The CMapEntityEvt corresponding to <code>action</code>
	 */
	public CMapEntityEvt getBigNodeEvent( BigNodeAction action, 
										  CMapComponent cmc, 
										  Module module ) {
		
		CMapEntityEvt cmapEvt;

		// Interned for the same identity comparisons as in getModifyEntityEvent.
		String actionId = action.getActionId().intern();
		cmapEvt = null;
		// Handle Expand Separately because it does not have a list of Entities
		
		if (actionId == "401") {
			GraphicalEntity ge = getEntityFromId(action.getNodeId(),cmc);
			if( ge != null) {
				CMapExpandShrinkBigNode expEvt =  new CMapExpandShrinkBigNode(module);
				expEvt._bExpand = action.isNodeExpanded();
				// Looked up again directly from the component, not through the ge resolved just
				// above.
				expEvt._ge = cmc.getGraphicalEntity(action.getNodeId());
				cmapEvt = expEvt;
			}
		} else {
			Vector nodes =  getEntitiesFromIds(action.getVectorOfEntities(), cmc);
		
			if( nodes != null && nodes.size() > 0 ) {
				cmapEvt = null;
				
				// Handle Add/Remove Nodes
				if (actionId == "402") {
					
					// With no big-node id in the action no event is built for "402".
					if ( action.getNodeId() != null ) {
						GraphicalEntity ge = getEntityFromId(action.getNodeId(), cmc);
						if (ge != null) {
							if ( ge instanceof GraphicalNode)  {
								CMapAddVectorOfNodesToBigNodeEvt addEvt =  new CMapAddVectorOfNodesToBigNodeEvt(module);
								addEvt._geBigNode = (GraphicalNode) ge;
								addEvt._vNodes = nodes;
								cmapEvt = addEvt;
							} else {
								System.out.println("AcitonEventTranslator:getBigNodeEvent " +
										"Error BigNode is not a node");
							}
						} else {
							// big node not found: create a delete event for the nodes
							CMapDeleteVectorOfEntitiesEvt deleteEvt = 
								new CMapDeleteVectorOfEntitiesEvt(module);
							deleteEvt._vEntities = nodes;
							cmapEvt = deleteEvt;
						}
					}
				} else if (actionId == "403") {
					CMapRemoveVectorOfNodesFromBigNodeEvt remEvt =  
						new CMapRemoveVectorOfNodesFromBigNodeEvt(module);
					remEvt._vNodes = nodes;
					cmapEvt = remEvt;
				}
			}
		}
		if (cmapEvt != null){
			cmapEvt._cmapComp = cmc;
			cmapEvt._name = action.getClientUserName();
			return cmapEvt;
		} else return null;
		
	}
	
	
	/**
	 * Converts a action of Control Point Modification actions to a CMapModifyEntityCtrlPtEvt event
	 * @param action ControlPointAction to convert into a CMapModifyEntityCtrlPtEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The CMapModifyEntityCtrlPtEvt corresponding to <code>action</code>
	 */
	public CMapModifyEntityCtrlPtEvt getModifyEntityControlPointEvent(ControlPointAction action, 
			CMapComponent cmc, 
			Module module   ) {
		
		String actionId; 
		
		CMapModifyEntityCtrlPtEvt cmapEvt ;
		
		GraphicalEntity ge = getEntityFromId(action.getGraphicalEntity(), cmc);

		// Unresolved entity means no event; an action id other than 301, 302 or 303 also returns
		// null.
		if(ge != null) {
			
			cmapEvt = null;
			actionId = action.getActionId().intern();
			
			if (actionId == "301") {
				
				// Moving a control point on a connection also carries the point where it meets the
				// node.
				if (ge instanceof GraphicalConnection) {
					
					CMapModifyConnectionCtrlPtLocationEvt connEvt = 
						new CMapModifyConnectionCtrlPtLocationEvt(module);
					connEvt._NodeConnectionPt = action.getNodeConnectionPt();
					cmapEvt = connEvt;
				} else {
					cmapEvt = new CMapModifyEntityCtrlPtLocationEvt(module);
				}
			} else if (actionId == "303") {
				cmapEvt = new CMapAddEntityCtrlPtEvt(module);
			} else if (actionId == "302") {
				cmapEvt = new CMapRemoveEntityCtrlPtEvt(module);
			} 

			
			if (cmapEvt != null) {
				
				cmapEvt._cmapComp = cmc;
				cmapEvt._x = action.getX();
				cmapEvt._y = action.getY();
				cmapEvt._ctrlPt = action.getCtrlPt();
				cmapEvt._ge = ge;
				cmapEvt._name = action.getClientUserName();
			}

			return cmapEvt;

		} else return null;

	}
	
	/**
	 * Translates direction Modification actions to a action to direction modification (sub) event
	 * @param action ConnectionDirectionModifiedAction to convert into a CMapModifyConnectionDirectionEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action
	 * @return The CMapModifyConnectionDirectionEvt corresponding to <code>action</code>
	 */
	public CMapModifyConnectionDirectionEvt getModifyConnectionDirectionEvent( 
			ConnectionDirectionModifiedAction action, 
			CMapComponent cmc, 
			Module module   ) {
		
		String actionId; 
		CMapModifyConnectionDirectionEvt modifiedEvt ;
		
		GraphicalEntity ge = getEntityFromId(action.getEntityId(), cmc);

		if(ge != null) {
			
			modifiedEvt = null;
			actionId = action.getActionId().intern();
			
			// Only "701" and "702" are handled; any other id gives null.
			if (actionId == "701") {
				CMapSetBidirectionalValueEvt bidirectionalEvt =
					new CMapSetBidirectionalValueEvt(module);
				bidirectionalEvt._bidirectional = action._biDirectionalValue;
				modifiedEvt = bidirectionalEvt;
			} else if (actionId == "702") {
				modifiedEvt = new CMapReverseConnectionDirectionEvt(module);
			}

			if (modifiedEvt != null) {
				modifiedEvt._cmapComp = cmc;
				modifiedEvt._ge = ge;
				modifiedEvt._name = action.getClientUserName();
				return modifiedEvt;
			}
		} // end if
		
		return null;

	}
	
	
	/**
	 * Translates a ModifyLayoutAction to a Layout change event.
	 * @param action EntityLayoutAction to convert into a CMapModifyLayoutEvt
	 * @param cmc CMapComponent to perform the event
	 * @param module Module that originated the action 
	 * @return The CMapModifyLayoutEvt corresponding to <code>action</code>
	 */
	
	public CMapModifyLayoutEvt getModifyLayoutEvent (EntityLayoutAction action, CMapComponent cmc, Module module) {
		
		Vector prevInfo = action.getPrevCanvasInfo();
		// Each canvas info vector holds height at index 0 and width at index 1, both as decimal
		// strings; a value that does not parse throws NumberFormatException.
		int prevCanvasWidth = Integer.parseInt((String) prevInfo.get(1)); 
		int prevCanvasHeight = Integer.parseInt((String) prevInfo.get(0)); 
		
		Vector newInfo = action.getNewCanvasInfo();
		int newCanvasWidth = Integer.parseInt((String) newInfo.get(1)); 
		int newCanvasHeight = Integer.parseInt((String) newInfo.get(0)); 
	
 		ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
		
	    Vector nodeInfos;
	    Vector edgeInfos;
	
	    RestoreInfoCMapLayout prevLayout = null;
	    // A width of -1 marks that no previous layout was recorded, so prevLayout stays null.
	    if (prevCanvasWidth != -1 ) {
	    	nodeInfos = getReconstructedRestoreInfoNode( action.getPrevNodes().elements(), cmap);
	    	edgeInfos = getReconstructedRestoreInfoEdge( action.getPrevEdges().elements(), cmap);
	    	prevLayout = new RestoreInfoCMapLayout( cmc.getGraphicalConceptMapRef(), nodeInfos, edgeInfos, prevCanvasWidth, prevCanvasHeight);
	    }
	    
	    RestoreInfoCMapLayout newLayout = null;
	    // Likewise a new width of -1 leaves newLayout null; the event is built either way.
	    if (newCanvasWidth != -1) {
	    	nodeInfos = getReconstructedRestoreInfoNode( action.getNewNodes().elements(), cmap);
	    	edgeInfos = getReconstructedRestoreInfoEdge( action.getNewEdges().elements(), cmap);           
	    	newLayout = new RestoreInfoCMapLayout( cmc.getGraphicalConceptMapRef(), nodeInfos, edgeInfos, newCanvasWidth, newCanvasHeight);           
	    }
	    
	    CMapModifyLayoutEvt evt = new CMapModifyLayoutEvt(module, cmc, newLayout, prevLayout);
	    evt._name = action.getClientUserName();
		
	    
		return evt;    
	}
	
	
	
	/**
	 * Each element is a vector of [id string, type, x string, y string]; a type other than
	 * "Concept" is looked up as a linking phrase. Nodes that are not found are still added with a
	 * null node.
	 */
	private Vector getReconstructedRestoreInfoNode( Enumeration nodeInfo, ConceptMap cmap) {
		
		Vector result = new Vector();
		Vector currentInfo;
		
		ObjectId nodeId;
		String nodeType;
		
		while(nodeInfo.hasMoreElements()) {
			
			currentInfo = (Vector) nodeInfo.nextElement();
			nodeId = new ObjectId((String)(currentInfo.get(0))); 
			nodeType = (String)(currentInfo.get(1));
			
			GraphicalNode gn = (GraphicalNode) getGraphicalNodeFromId( nodeId, cmap, nodeType);
		    
			int x =  Integer.parseInt((String)(currentInfo.get(2)));
			int y =  Integer.parseInt((String)(currentInfo.get(3)));
			
			result.add( new RestoreInfoNode(gn, x, y));
			
		}
		
		return result;
	}

	/**
	 * Each element is a vector of [id string, points, extra points, style as decimal string];
	 * connections that are not found are still added with a null connection.
	 */
	private Vector getReconstructedRestoreInfoEdge( Enumeration edgeInfo, ConceptMap cmap) {
		Vector result = new Vector();
		Vector currentInfo;
		ObjectId edgeId;
		
		while(edgeInfo.hasMoreElements()) {
			
			currentInfo = (Vector) edgeInfo.nextElement();
			edgeId = new ObjectId((String)(currentInfo.get(0))); 
			
			GraphicalConnection gconn = getGraphicalConnectionFromId( edgeId, cmap);
		    
			Vector vPts = (Vector)currentInfo.get(1);
			Vector vPtsXP = (Vector)currentInfo.get(2);
			Integer style = Integer.valueOf((String)(currentInfo.get(3)));
			
			result.add( new RestoreInfoEdge(gconn, vPts, vPtsXP, style));
			
		}
		return result;
		
	}
	
	private GraphicalConnection getGraphicalConnectionFromId( ObjectId id,  ConceptMap cmap) {
		GraphicalConnection result = null;
		
		try {
			Connection conn = cmap.getConnectionRef( id ); 
			// Takes the first graphical representation of the connection; only a missing
			// connection is caught, not one without any representation.
			result = (GraphicalConnection) conn.getGraphicalRepRefs().nextElement();
		} catch (ItemNotFoundXcp xcp) {
			result = null;
		}
	
		return result;
		
	}
	
	private GraphicalEntity getGraphicalNodeFromId( ObjectId id,  ConceptMap cmap, String type) {
		GraphicalEntity result = null;
		
		// Only the exact string "Concept" selects concepts; any other type, including a different
		// case, is treated as a linking phrase.
		if (type.equals("Concept")) {
			
			try {
				Concept cpt = cmap.getConceptRef( id ); 
				result = (GraphicalEntity) cpt.getGraphicalRepRefs().nextElement();

			} catch (ItemNotFoundXcp xcp) {
				result = null; 
			}
			
		} else {
			try {
				LinkingPhrase lp = cmap.getLinkingPhraseRef( id );
				result = (GraphicalEntity) lp.getGraphicalRepRefs().nextElement();

			} catch (ItemNotFoundXcp xcp) {
				result = null; 
			}
		}
		
		return result;
	}
	

	/** This  provide a declarative fascade for instances in which
	 * events want to extract a graphicalEntity from a CMap, without 
	 * worrying about checks.
	 * <pre>
	 * if (_cmapComp != null && _id != null) {
	 *     GraphicalEntity ge;
	 *     ge = _cmapComp.getGraphicalEntity( _id );
	 *     if (ge != null) {
	 *			...
	 *     }
	 * }
	 *  </pre>
	 * This will and should become
	 * <pre>
	 * GraphicalEntity ge;
	 * ge = ActionEventTranslator.getEntityFromId( _id, _cmapComp);
	 * if(ge != null) {
	 *   ....
	 * }
	 * @param entityOrEntityId - incoming id if it is not an ObjectId, then the routine checks if
	 * the object is a graphicalEntity whose id is meaningful
	 */
	public static GraphicalEntity getEntityFromId(Object entityOrEntityId, CMapComponent cmap) {
		// Accepts either an id or an entity carrying one; anything else is logged and gives null,
		// and a null argument throws NullPointerException at the toString call.
		if (entityOrEntityId instanceof ObjectId) {
			return getEntityFromId( (ObjectId) entityOrEntityId, cmap);
		} else  if (entityOrEntityId instanceof GraphicalEntity) {
			return getEntityFromId(((GraphicalEntity) entityOrEntityId).getId(), cmap);
		} else {
			System.out.println("ActionEventTranslator:getEntityFromId "+
								"Entity NOT Found ID="+entityOrEntityId.toString());
		}
		return null;
	}


	/** This  provide a declarative fascade for instances in which
	 * events want to extract a graphicalEntity from a CMap, without 
	 * worrying about checks.
	 * <pre>
	 * if (_cmapComp != null && _id != null) {
	 *     GraphicalEntity ge;
	 *     ge = _cmapComp.getGraphicalEntity( _id );
	 *     if (ge != null) {
	 *			...
	 *     }
	 * }
	 *  </pre>
	 * This will and should become
	 * <pre>
	 * GraphicalEntity ge;
	 * ge = ActionEventTranslator.getEntityFromId( _id, _cmapcomp);
	 * if(ge != null) {
	 *   ....
	 * }
	 * @param entityId - an objectId representing an object
	 */
	public static GraphicalEntity getEntityFromId( ObjectId entityId, CMapComponent cmap) {
		// Logs when the id is not present in the component and still returns null so callers can
		// skip the action.
		GraphicalEntity entity = cmap.getGraphicalEntity(entityId);
		if (entity == null) {
			System.out.println("ActionEventTranslator:getEntityFromId "+
								"Entity NOT Found ID="+entityId);
		}
		return entity;
	}
	
	
	/**
	 * Converts a vector of ids to a vector of data
	 * @param ids The objectIds to convert to entities
	 * @param cmap CMapComponent from which to extract objects with ids
	 * @return A Vector of GraphicalEntities
	 */
	public static Vector getEntitiesFromIds( Vector ids, CMapComponent cmap ) {
		// Properties are not wanted here, so only the entity vector of the pair is returned; it is
		// null for a null or empty id vector.
		return getEntitiesFromIds(ids, cmap, null)[0];
	}
	
	
	/**
	 * Converts a vector of ids to a vector of GraphicalEntities
	 * @param ids A vector of ObjectIds or GraphicalEntities from which the subcomponent can
	 * extract GraphicalEntities
	 * @param cmap CMapComponent from which to extract objects with ids
	 * @param properties - a vector of values that correspond to the ids vector
	 * @return A Vector[2] holding the Entities found for the ids, and a second Vector
	 * of the matching properties. Either element is null when there was nothing to convert
	 * or no properties were given.
	 */
	public static Vector[] getEntitiesFromIds( Vector  ids, 
			  								   CMapComponent cmap, 
			  								   Vector properties ) {
		
		Vector result = null;
	    Vector newProperties = null;
	   
	    // Result stays null for a null or empty id vector; newProperties is null too when no
	    // properties were given.
	    if( ids != null && ids.size() > 0 ) {
	            
	        result = new Vector(ids.size());
	        
	        if (properties != null) {
	        	newProperties = new Vector(ids.size());
	        } 
	 
	        // Elements that are neither ids nor entities, and ids that do not resolve, are
	        // skipped, so the result can be shorter than ids.
	        for (int i = 0; i < ids.size(); i++) {
	        	
	            Object obj = ids.elementAt(i);
	            ObjectId id = null;
	        
	            if (obj instanceof ObjectId) {
	            	id = ((ObjectId) obj);
	            } else if (obj instanceof GraphicalEntity) {
	                id = ((GraphicalEntity) obj).getId();
	            }
	            
	            if (id != null && cmap != null) {
	                GraphicalEntity entity = cmap.getGraphicalEntity( id );
	                
	                if (entity != null) {
	                    result.add(entity);
	                    
 	                    if ( (properties != null) && (newProperties != null) ) {
		                    // if the array is valid
		                    // copy the property and add to the 
		                    // second array
		                    if (i < properties.size()) {
		                    	 newProperties.add(properties.elementAt(i));
		                    }
 	                    }
	                }
	                else {
	                        System.out.println("ActionEventTranslator:getEntitiesFromIds "+
								"Entity NOT Found ID="+id);
	                }
	            }
	        }
 	    }
	    return new Vector[]{result, newProperties};
	}

	
}

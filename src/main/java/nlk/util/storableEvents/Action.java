package nlk.util.storableEvents;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.BaseStorableObject;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapAddEntityCtrlPtEvt;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapBidirectionalValueChangedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtAddedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtRemovedEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapEntityStylesRemovedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.event.cmap.CMapVectorOfNodesAddedToBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesRemovedFromBigNodeEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * <p>This class specifies actions used for undo / redo operations.
 */
public class Action extends BaseStorableObject {

/*
	--- The 0xx series denotes Registry actions ---
*/
	
	public static final String ENTITY_ADDED_ACTION_ID = "001";
	public static final String ENTITY_DELETED_ACTION_ID = "002";

/*
	--- The 1xx series denotes ge actions ---
	--- Using xx = 00 is reserved ---
*/
	
	public static final String ENTITY_TEXT_MODIFIED_ACTION_ID = "101";
	public static final String ENTITY_STYLES_MODIFIED_ACTION_ID = "102";
	public static final String ENTITY_VECTOR_LOCATION_MODIFIED_ACTION_ID = "103";
	public static final String ENTITY_LOCATION_MODIFIED_ACTION_ID = "104";
	public static final String ENTITY_COMMENT_INFO_MODIFIED_ACTION_ID = "105";

/*
	--- The 2xx series denotes GroundedCMapActions ---
*/

	public static final String ENTITY_LAYOUT_ACTION = "201";
        
/*
	--- The 3xx series is for connections ---
*/
	public static final String CTRL_PT_LOCATION_MODIFIED = "301";
	public static final String CTRL_PT_REMOVED = "302";
	public static final String CTRL_PT_ADDED = "303";

/*
	--- The 4xx series is for bignodes ---
	--- Using xx = 00 is reserved ---
*/
	public static final String BIG_NODE_EXPANDED_STATE_CHANGED = "401";
	public static final String VECTOR_OF_NODES_ADDED_TO_BIG_NODES = "402";
	public static final String VECTOR_OF_NODES_REMOVED_FROM_BIG_NODES = "403";
	
/*
	--- The 5xx series is for other ---
	--- Using xx = 00 is reserved ---
*/

	public static final String ENTITY_REPLACE_ACTION_ID = "501";

/*
	--- The 6xx series denotes USER ONLY AND DOES NOT GENERATE UNDO ACTIONS ---
	--- Using xx = 00 is reserved ---
*/
	public static final String ENTITY_SELECTED_ACTION_ID = "601";
	public static final String ENTITY_DESELECTED_ACTION_ID = "602";
	public static final String ENTITY_DROPPED_ACTION_ID = "603";
	public static final String ENTITY_VECTOR_DROPPED_ACTION_ID = "604";
	public static final String ENTITY_DRAWING_ACTION_ID = "605";
	public static final String ENTITY_STYLES_REMOVED_ACTION_ID = "606";
	public static final String ENTITY_STYLES_ADDED_ACTION_ID = "607";
	
/*
	--- The 7xx series denotes Connection actions ---
	--- Using xx = 00 is reserved ---
*/
		
	public static final String CONNECTION_BIDIRECTIONAL_VALUE_CHANGED_ACTION_ID = "701";
	public static final String CONNECTION_REVERSED_DIRECTION_ACTION_ID = "702";

	/**
	 * <p>Constructs an Action.  Note that {@link #getEventId()} will be null until {@link #setEventId(ObjectId)}
	 * is called.</p>
	 * @param actionId the phony id of <code>this</code>
	 * @param clientUserName the user name of the client in which the original event is generated.
	 * @param vEntities the entities effected by <code>this</code>.
	 * @param subclassHashtableSize the number of transient fields in subclasses.
	 */
	public Action(
			String actionId, String clientUserName,
			Vector vEntities, int subclassHashtableSize) {
		// The base table is sized for this class's six stored fields plus those the subclass
		// declares; a subclass must pass its own count.
		super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
		// Creation time is taken before the argument checks and is overwritten by updateTransients
		// when restored from storage.
		_time = System.currentTimeMillis();
		
		// Both are stored with put on every updateHashtable without a null check, so they are
		// required here; clientUserName may be null.
		if (actionId == null) {
			throw new NullPointerException("actionId");
		} else if (vEntities == null) {
			throw new NullPointerException("vEntities");
		}

		_actionId = actionId;
		_clientUserName = clientUserName;
		// Copies the caller's vector into an ExtVector, so later changes to the caller's vector do
		// not reach this action.
		_vectorOfEntities = new ExtVector(vEntities);
	} 
	
	/**
	 * <p>Returns the action identifier of <code>this</code>.</p>
	 * @return the action identifier of <code>this</code>.
	 */
	public String getActionId() {
		return(_actionId);	
	}

	/**
	 * <p>Returns the event identifier of <code>this</code>.</p>
	 * @return the event identifier of <code>this</code>.
	 */
	public ObjectId getEventId() {
		return(_eventId);	
	}

	/**
	 * <p>Returns the user name of the client in which the original event is generated.</p>
	 * @return the user name of the client in which the original event is generated.
	 */
	public String getClientUserName() {
		return(_clientUserName);	
	}

	/**
	 * <p>Returns the entities effected by <code>this</code>.
	 * Note that <b>you should not call methods which
	 * change the underlying vector!</b></p>
	 * @return the entities effected by <code>this</code>.
	 */
	public Vector getVectorOfEntities() {
		// Hands out the underlying vector directly, so changes made by the caller alter the stored
		// entities.
		return _vectorOfEntities.getVector();	
	}

	/**
	 * <p>Returns the actions which will undo <code>this</code>.</p>
	 * @return the actions which will undo <code>this</code>.
	 */	
	public Vector getUndoActions() {
		if (_undoActions != null) {
			return _undoActions.getVector();
		} else {
			return null;
		}
	}

	/**
	 * <p>Returns the system time at which <code>this</code>
	 * was created.</p>
	 * @return the system time at which <code>this</code>
	 * was created.
	 */	
	public long getTime() {
		return _time;
	}
	
	/**
	 * <p>Returns true if making else false.</p>
	 * @return true if making else false.
	 */	
	public boolean isMaking() {
		return _making;
	}

	/**
	 * <p>Sets making.</p>
	 * @param making making.
	 */	
	public void setMaking(boolean making) {
		_making = making;
	}
	
	/**
	 * <p>Gets name.</p>
	 * @return name.
	 */	
	public String getName() {
		return _name;
	}

	/**
	 * <p>Sets name.</p>
	 * @param name name.
	 */	
	public void setName(String name) {
		_name = name;
	}

	public String getRealId() {
		return getActionId();
	}	
	
	/**
	 * <p>Sets the event identifier of <code>this</code>.</p>
	 * @param eventId the event identifier of <code>this</code>.
	 */
	public void setEventId(ObjectId eventId) {
		_eventId = eventId;
	}
	
	/**
	 * <p>Sets the user name of the client in which the original event is generated.</p>
	 * @param clientUserName the user name of the client in which the original event is generated.
	 */
	public void setClientUserName(String clientUserName) {
		_clientUserName = clientUserName;	
	}

	/**
	 * <p>Sets the actions which will undo <code>this</code>, built from the given undo events.</p>
	 * @param undoEvents the undo events.
	 * @param actionHandler the handler which turns the events into actions.
	 */
	public void setUndoActions(Vector undoEvents, StorableEventHandler actionHandler) {
		// Null or empty input leaves any earlier undo actions in place rather than clearing them.
		if (undoEvents == null || undoEvents.size() < 1) {
			return;
		}
		
		// Each undo request event is turned into the matching "done" event and passed to the
		// handler; events of unknown type, or ones the handler maps to null, are skipped, so the
		// result can be shorter than the input.
		_undoActions = new ExtVector();
		
		int size = undoEvents.size();
		int i;
		for (i = 0; i < size; ++i) {
			Action action = null;

			if (undoEvents.elementAt(i) instanceof CMapEvt) {
				CMapEvt e = (CMapEvt) undoEvents.elementAt(i);
			
				if (e instanceof CMapReplaceEntityEvt) {
					CMapReplaceEntityEvt replaceEvt
					= (CMapReplaceEntityEvt) e;
					
					// The old and new entities are swapped, so replaying the undo puts back the
					// entity this action replaced.
					CMapEntityReplacedEvt undoEvt2 = new CMapEntityReplacedEvt();
					undoEvt2._actionId = replaceEvt._actionId;
					undoEvt2._cmapComp = replaceEvt._cmapComp;
					undoEvt2._ge = replaceEvt._geNew;
					undoEvt2._geNew = replaceEvt._ge;
					undoEvt2._name = replaceEvt._name;
					
					action =
					actionHandler.handleCMapEntityReplacedEvt(undoEvt2);						
				} else if (e instanceof CMapModifyEntityCtrlPtEvt) {

					if (e instanceof CMapModifyEntityCtrlPtLocationEvt) {
						CMapConnectionCtrlPtLocationModifiedEvt cmcpm = new CMapConnectionCtrlPtLocationModifiedEvt();
						CMapModifyEntityCtrlPtLocationEvt ctrlPtLocationEvt = (CMapModifyEntityCtrlPtLocationEvt)e;
						cmcpm._actionId = ctrlPtLocationEvt._actionId;
						cmcpm._ge = ctrlPtLocationEvt._ge;
						cmcpm._ctrlPt = ctrlPtLocationEvt._ctrlPt;
						cmcpm._name = ctrlPtLocationEvt._name;
						cmcpm._x = ctrlPtLocationEvt._x;
						cmcpm._y = ctrlPtLocationEvt._y;
					
						action = 
						actionHandler.handleCMapEntityCtrlPtModifiedEvt(cmcpm); 
					} else if (e instanceof CMapAddEntityCtrlPtEvt) {
						CMapAddEntityCtrlPtEvt ctrlPtAddEvt = (CMapAddEntityCtrlPtEvt) e;
								
						CMapConnectionCtrlPtAddedEvt cmcpm = new CMapConnectionCtrlPtAddedEvt();						
						cmcpm._actionId = ctrlPtAddEvt._actionId;
						cmcpm._ge = ctrlPtAddEvt._ge;
						cmcpm._ctrlPt = ctrlPtAddEvt._ctrlPt;
						cmcpm._name = ctrlPtAddEvt._name;
						cmcpm._x = ctrlPtAddEvt._x;
						cmcpm._y = ctrlPtAddEvt._y;
							
						action = 
						actionHandler.handleCMapEntityCtrlPtModifiedEvt(cmcpm); 							
					} else if (e instanceof CMapRemoveEntityCtrlPtEvt) {
						CMapRemoveEntityCtrlPtEvt ctrlPtRemoveEvt = (CMapRemoveEntityCtrlPtEvt) e;
						
						CMapConnectionCtrlPtRemovedEvt cmcpm = new CMapConnectionCtrlPtRemovedEvt();						
						cmcpm._actionId = ctrlPtRemoveEvt._actionId;
						cmcpm._ge = ctrlPtRemoveEvt._ge;
						cmcpm._ctrlPt = ctrlPtRemoveEvt._ctrlPt;
						cmcpm._name = ctrlPtRemoveEvt._name;
														
						action = 
						actionHandler.handleCMapEntityCtrlPtModifiedEvt(cmcpm); 							
					}
				} else if (e instanceof CMapBigNodeExpandedStateChangedEvt) {
					CMapBigNodeExpandedStateChangedEvt bigNodeExpandedEvt
					= (CMapBigNodeExpandedStateChangedEvt) e;

					// A fresh id is written onto the caller's event in place, so the passed-in
					// event is changed.
					bigNodeExpandedEvt._actionId
					= new ObjectId();
					
					action =
					actionHandler.handleCMapBigNodeExpandedStateChangedEvt(bigNodeExpandedEvt);					
				} else if (e instanceof CMapAddNodeToBigNodeEvt) {
					CMapAddNodeToBigNodeEvt addNodeEvt
					= (CMapAddNodeToBigNodeEvt) e;

					CMapVectorOfNodesAddedToBigNodeEvt cvobn =
					new CMapVectorOfNodesAddedToBigNodeEvt();

					cvobn._actionId = addNodeEvt._actionId;
					cvobn._cmapComp = addNodeEvt._cmapComp;
					cvobn._ge = addNodeEvt._ge;

					// A single-node request is wrapped in a one-element vector so the handler
					// always receives a node list.
					if (e instanceof CMapAddVectorOfNodesToBigNodeEvt) {
						cvobn._vNodes = ((CMapAddVectorOfNodesToBigNodeEvt) addNodeEvt)._vNodes;
					} else {
						cvobn._vNodes = new Vector<>();
						cvobn._vNodes.add(addNodeEvt._ge);
					}

					cvobn._geBigNode = addNodeEvt._geBigNode;
					cvobn._name = addNodeEvt._name;
	
					action =
					actionHandler.handleCMapBigNodeChildrenModifiedEvt(cvobn);					
				} else if (e instanceof CMapRemoveVectorOfNodesFromBigNodeEvt) {
					CMapRemoveVectorOfNodesFromBigNodeEvt removeNodesEvt
					= (CMapRemoveVectorOfNodesFromBigNodeEvt) e;
	
					CMapVectorOfNodesRemovedFromBigNodeEvt cvnr =
					new CMapVectorOfNodesRemovedFromBigNodeEvt();		
					
					cvnr._actionId = removeNodesEvt._actionId;
					cvnr._cmapComp = removeNodesEvt._cmapComp;
					cvnr._ge = removeNodesEvt._ge;
					cvnr._geBigNode = removeNodesEvt._geBigNode;
					cvnr._name = removeNodesEvt._name;
					cvnr._vNodes = removeNodesEvt._vNodes;
	
					action =
					actionHandler.handleCMapBigNodeChildrenModifiedEvt(cvnr);
	
				} else if (e instanceof CMapModifyEntityEvt) {
					
					if (e instanceof CMapModifyVectorOfEntitiesLocationEvt) {
						CMapModifyVectorOfEntitiesLocationEvt modifyLocationEvt = (CMapModifyVectorOfEntitiesLocationEvt)e;
						
						CMapVectorOfEntitiesLocationModifiedEvt cmle = new CMapVectorOfEntitiesLocationModifiedEvt();
						cmle._actionId = modifyLocationEvt._actionId;
						cmle._cmapComp = modifyLocationEvt._cmapComp;
						cmle._ge = modifyLocationEvt._ge;
						cmle._name = modifyLocationEvt._name;
						cmle._vEntities = modifyLocationEvt._vEntities;
						cmle._vExtPointValues = modifyLocationEvt._vExtPointValues;
						cmle._x = modifyLocationEvt._x;
						cmle._y = modifyLocationEvt._y;
						
						action = actionHandler.handleCMapEntityModifiedEvt(cmle);
					} else if (e instanceof CMapModifyEntityTextEvt) {
						
						CMapModifyEntityTextEvt modifyTextEvt = (CMapModifyEntityTextEvt)e;
						CMapEntityTextModifiedEvt cmte = new CMapEntityTextModifiedEvt();
						cmte._actionId = modifyTextEvt._actionId;
						cmte._ge = modifyTextEvt._ge;
						cmte._name = modifyTextEvt._name;
						cmte._text = modifyTextEvt._text;
						
						action = actionHandler.handleCMapEntityModifiedEvt(cmte);
						
					} else if (e instanceof CMapAddStylesEvt) {
						CMapAddStylesEvt addStylesEvt = (CMapAddStylesEvt)e;
						
						// These style events copy no action id or name, unlike the other branches.
						CMapEntityStylesAddedEvt	csae = new CMapEntityStylesAddedEvt();
						csae._ge = addStylesEvt._ge;
						csae._styles = addStylesEvt._styles;
						csae._bModifyDefault = addStylesEvt._bModifyDefault;
						
						action = actionHandler.handleCMapEntityStylesModifiedEvt(csae);						
					} else if (e instanceof CMapRemoveStylesEvt) {
						CMapRemoveStylesEvt removeStylesEvt = (CMapRemoveStylesEvt)e;
						
						CMapEntityStylesRemovedEvt	csre = new CMapEntityStylesRemovedEvt();
						csre._ge = removeStylesEvt._ge;
						csre._styles = removeStylesEvt._styles;
						csre._bModifyDefault = removeStylesEvt._bModifyDefault;

						action = actionHandler.handleCMapEntityStylesModifiedEvt(csre);
					} else if (e instanceof CMapReverseConnectionDirectionEvt) {
						CMapReverseConnectionDirectionEvt reverseDirEvt = (CMapReverseConnectionDirectionEvt)e;
						CMapReversedConnectionDirectionEvt cmte = new CMapReversedConnectionDirectionEvt();
						cmte._actionId = reverseDirEvt._actionId;
						cmte._ge = reverseDirEvt._ge;
						cmte._name = reverseDirEvt._name;
						action = actionHandler.handleCMapConnectionDirectionModifiedEvt(cmte);
					} else if (e instanceof CMapSetBidirectionalValueEvt) {
						CMapSetBidirectionalValueEvt setBidirEvt = (CMapSetBidirectionalValueEvt)e;
						CMapBidirectionalValueChangedEvt cmte = new CMapBidirectionalValueChangedEvt();
						cmte._actionId = setBidirEvt._actionId;
						cmte._ge = setBidirEvt._ge;
						cmte._name = setBidirEvt._name;
						action = actionHandler.handleCMapConnectionDirectionModifiedEvt(cmte);
						// The bidirectional flag is set on the returned action, which is cast to
						// ConnectionDirectionModifiedAction; a handler returning another Action
						// type would cause a ClassCastException.
						if (action != null) {
							((ConnectionDirectionModifiedAction)action)._biDirectionalValue = setBidirEvt._bidirectional;
						}
					}
				 
				}  else if (e instanceof CMapAddEntityEvt) {
					CMapAddEntityEvt addEntityEvt
					= (CMapAddEntityEvt) e;

					CMapVectorOfEntitiesAddedEvt cmea =
						new CMapVectorOfEntitiesAddedEvt();
						cmea._actionId = addEntityEvt._actionId;
						cmea._cmapComp = addEntityEvt._cmapComp;
						cmea._name = addEntityEvt._name;
						
						// A single-entity add is normalised to a one-element vector, as for
						// deletes below.
						if (addEntityEvt instanceof CMapAddVectorOfEntitiesEvt) {
							cmea._vEntities = ((CMapAddVectorOfEntitiesEvt) addEntityEvt)._vEntities;
						} else {
							cmea._vEntities = new Vector<>();
							cmea._vEntities.add(addEntityEvt._ge);
						}
						
						cmea._bTransient = addEntityEvt._bTransient;
					
					action =
					actionHandler.handleCMapEntityAddedEvt(cmea);						
				} else if (e instanceof CMapDeleteEntityEvt) {
					CMapDeleteEntityEvt deleteEntityEvt
					= (CMapDeleteEntityEvt) e;

					CMapVectorOfEntitiesDeletedEvt cmed =
						new CMapVectorOfEntitiesDeletedEvt();
			
						cmed._actionId = deleteEntityEvt._actionId;
						cmed._cmapComp = deleteEntityEvt._cmapComp;
						// Deletes built for undo are always marked transient, whatever the request
						// event held.
						cmed._bTransient = true;
						
						if (deleteEntityEvt instanceof CMapDeleteVectorOfEntitiesEvt) {
							cmed._vEntities = ((CMapDeleteVectorOfEntitiesEvt) deleteEntityEvt)._vEntities;
						} else {
							cmed._vEntities = new Vector<>();
							cmed._vEntities.add(deleteEntityEvt._ge);
						}
					
					action = actionHandler.handleCMapEntityDeletedEvt(cmed);						
				} else if (e instanceof CMapModifyLayoutEvt) {
					CMapModifyLayoutEvt modifyLayoutEvt = (CMapModifyLayoutEvt)e;
					
					CMapModifiedLayoutEvt modifiedLayoutEvt = new CMapModifiedLayoutEvt();
					modifiedLayoutEvt._actionId = modifyLayoutEvt._actionId;
					modifiedLayoutEvt._cmapComp = modifyLayoutEvt._cmapComp;
					modifiedLayoutEvt._name = modifyLayoutEvt._name;
					// The requesting event is kept so the handler can reach the full layout
					// request.
					modifiedLayoutEvt._modifyLayoutRequestingEvt = modifyLayoutEvt;
					modifiedLayoutEvt._ge = modifyLayoutEvt._gcmap;
					
					action = actionHandler.handleCMapModifiedLayoutEvt(modifiedLayoutEvt);
				}
			} else if (undoEvents.elementAt(i) instanceof CMapReplaceVisibleMapEvt) {
				CMapReplaceVisibleMapEvt replaceVisibleMapEvt = (CMapReplaceVisibleMapEvt)undoEvents.elementAt(i);					
				// Reuses this action's id and gives no client user name.
				action = new ReplaceCMapAction(getActionId(), null, replaceVisibleMapEvt._cmap);				
			}	
			
			if (action != null) {
				_undoActions.addElement(action);	
			}
		}
	}

	/**
	 * <p>Sets the actions which will undo <code>this</code>.</p>
	 * @param undoActions the undo actions.
	 */
	public void setUndoActions(Vector undoActions) {
		// Copies the elements into a new ExtVector; a null or empty vector keeps the previous undo
		// actions.
		if (undoActions == null || undoActions.size() < 1) {
			return;
		}
		
		_undoActions = new ExtVector();
		Enumeration e = undoActions.elements();
		while(e.hasMoreElements()) {
			_undoActions.addElement(e.nextElement());
		}
	}
	
	/**
	 * <p>Replaces the entities effected by <code>this</code> and stores them.</p>
	 * @param entities the entities effected by <code>this</code>.
	 */
	public void setEntitiesVector(ExtVector entities) {
		_vectorOfEntities = entities;
		// Stored immediately as well, unlike other setters, which rely on updateHashtable.
		put(VECTOR_OF_ENTITIES_KEY, _vectorOfEntities);
	}
	
	/** {@inheritDoc} */
	public void updateHashtable() {
		super.updateHashtable();
		// Optional fields are only written when set, so after restoring they read back as null.
		if (_eventId != null) {
			put(EVENT_ID_KEY, _eventId);
		}
		put(ACTION_ID_KEY, _actionId);
		if (_clientUserName != null) {
			put(CLIENT_USER_NAME_KEY, _clientUserName);
		}
		put(VECTOR_OF_ENTITIES_KEY, _vectorOfEntities);
		if (_undoActions != null) {
			put(UNDO_ACTIONS_KEY, _undoActions);
		}
		// The long is auto-boxed, which updateTransients reads back as Long.
		put(TIME_KEY, _time);
	}

	/** {@inheritDoc} */
	public void updateTransients()
		throws EssentialFieldMissingXcp, IncompatibleVersionXcp,
		VersionMismatchXcp {
		super.updateTransients();
		_eventId = (ObjectId) get(EVENT_ID_KEY);
		_actionId = (String) get(ACTION_ID_KEY);
		_clientUserName = (String) get(CLIENT_USER_NAME_KEY);
		_vectorOfEntities = (ExtVector) get(VECTOR_OF_ENTITIES_KEY);
		_undoActions = (ExtVector) get(UNDO_ACTIONS_KEY);
		// The time entry must be present: a missing entry makes the unboxing throw a
		// NullPointerException.
		_time = ((Long) get(TIME_KEY)).longValue();		
	}
	
	private transient ObjectId _eventId = null;
	private transient String _actionId;
	private transient String _clientUserName;
	private transient ExtVector _vectorOfEntities;
	private transient ExtVector _undoActions;
	private transient long _time;
	
	public boolean _making = true;
	public String _name;
	
	private static final String EVENT_ID_KEY = "event_id";
	private static final String ACTION_ID_KEY = "action_id";
	private static final String CLIENT_USER_NAME_KEY = "client_user_name";
	private static final String VECTOR_OF_ENTITIES_KEY = "vector_of_entities";
	private static final String UNDO_ACTIONS_KEY = "undo_actions";
	private static final String TIME_KEY = "time";
	/**
	 * Counts the six stored fields above; it must change whenever a stored field is added or
	 * removed.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 6;
	private static final long serialVersionUID = -298962474055523611L;
	

	
}

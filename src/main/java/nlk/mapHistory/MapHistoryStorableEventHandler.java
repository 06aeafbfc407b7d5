/*
 * Translates between concept map events and storable history actions in both directions. Each
 * handleCMap...Evt method reads a map event and resolves the acting user through getUserIDFromEvt.
 * It replaces graphical entities by their ids or by copies, tags the action with a short numeric
 * code, copies the event id, and hands over the event's undo events together with this handler.
 * The handle...Action methods read those codes back and build fresh map events against a given
 * CMapComponent, finding entities by id in its live map, so each code needs a matching branch on
 * both sides. Whole-map snapshots, taken when recording starts and replayed by replace actions,
 * also carry over transient entities, resource groups and links, which are kept separately in each
 * object's property table.
 */
package nlk.mapHistory;

import core.base.Core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.annotate.AnnotateGraphicalEntity;
import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.ExtVector;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapAddEntityCtrlPtEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapBidirectionalValueChangedEvt;
import nlk.event.cmap.CMapBigNodeChildrenModifiedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtRemovedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntityEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEntityStylesRemovedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapMergeNodesEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyConnectionCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyConnectionDirectionEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapModifyEntityStylesEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.event.cmap.CMapVectorOfNodesAddedToBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesRemovedFromBigNodeEvt;
import nlk.event.drawing.DrawingUpdateEvent;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.Cloner;
import nlk.util.UserInfo;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.BigNodeAction;
import nlk.util.storableEvents.ConnectionDirectionModifiedAction;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityAddedAction;
import nlk.util.storableEvents.EntityDeletedAction;
import nlk.util.storableEvents.EntityDeselectedAction;
import nlk.util.storableEvents.EntityDrawingAction;
import nlk.util.storableEvents.EntityLayoutAction;
import nlk.util.storableEvents.EntityMergedAction;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.EntityReplacedAction;
import nlk.util.storableEvents.EntitySelectedAction;
import nlk.util.storableEvents.ReplaceCMapAction;
import nlk.util.storableEvents.StorableEventHandler;

/** Turns map events into storable actions and stored actions back into map events */
public class MapHistoryStorableEventHandler implements StorableEventHandler
{
    /**
     * Passed to the constructor of every map event this handler builds.
     */
    private core.base.Module _module;
    /**
     * Used to read the application settings for the user account, and in handleBigNodeAction to
     * post an extra expand event.
     */
    private Core _core;

    //action id marking the start of a recording
    public static final String START_RECORDING = "800";

    /** Creates a new instance of MapHistoryStorableEventHandler */
    public MapHistoryStorableEventHandler(core.base.Module module, Core inCore) {
        _module = module;
        _core = inCore;
    }

    //method to generate an intial 800 replace cmap event for start recording
    public ReplaceCMapAction handleStartRecording(ConceptMap cmap) {
        // The account from the app settings becomes the action's user; when UserInfo gives null,
        // the action is created with a null user instead of failing.
        CMapSettings cmapSettings = (CMapSettings) _core.getAppSettings();
        UserInfo userInfo = UserInfo.getUserInfo(cmapSettings);

        // The action and its undo event both hold this one object returned by Cloner.deepCopy, not
        // cmap itself.
        ConceptMap cmapClone = (ConceptMap) Cloner.deepCopy(cmap);
      
        //copy transient listener noded and resourcegroups because those are only
        //attached as client properties to their respective conecpts and resourcegroups
        copyTransientEntities(cmap, cmapClone);
      
        //create replace cmap action
        ReplaceCMapAction action = new ReplaceCMapAction(START_RECORDING,
                                                         userInfo == null ? null : userInfo.getAccount(),
                                                         cmapClone);

        //--- create the undo event
        Vector undoEvents = new Vector();
        // Undoing the start-of-recording action is a replace-visible-map event carrying that same
        // copied map.
        CMapReplaceVisibleMapEvt crvm = new CMapReplaceVisibleMapEvt(_module);
        try {
            crvm._cmap = cmapClone;
        } catch(Exception xcp) {
            xcp.printStackTrace();
        }
        undoEvents.add(crvm);
        action.setUndoActions(undoEvents,
                              this);
        
        return action;
    }
    
    @Override
    public BigNodeAction handleCMapBigNodeChildrenModifiedEvt(CMapBigNodeChildrenModifiedEvt e) {
			
			BigNodeAction action = null;
			Vector nodeIds = null;
			
			//get the userID
			String name = getUserIDFromEvt(e);
						
    	// Code 402 marks nodes added to a big node and 403 marks nodes removed;
    	// handleBigNodeAction reads the same codes back. Only node ids are stored, in the order of
    	// _vNodes. A null _geBigNode is recorded as a null node id, and on replay a null id skips
    	// the big-node lookup. Any other subtype leaves action null.
    	if (e instanceof CMapVectorOfNodesAddedToBigNodeEvt)
    	{
    		nodeIds = geEntitiesToIds(((CMapVectorOfNodesAddedToBigNodeEvt)e)._vNodes);
    		
    		if (e._geBigNode != null)
    			action = new BigNodeAction("402", name, e._geBigNode.getId(), nodeIds);
    		else
    			action = new BigNodeAction("402", name, null, nodeIds);
    	}
    	
    	else if (e instanceof CMapVectorOfNodesRemovedFromBigNodeEvt)
    	{
    		nodeIds = geEntitiesToIds(((CMapVectorOfNodesRemovedFromBigNodeEvt)e)._vNodes);
    		
    		if (e._geBigNode != null)
    			action = new BigNodeAction("403", name, e._geBigNode.getId(), nodeIds);
    		else
    			action = new BigNodeAction("403", name, null, nodeIds);
    	}
			
      // Only a recognised subtype gets an event id and undo events; otherwise null goes back to
      // the caller.
      if (action != null)
      {
				action.setEventId(e._actionId);
				
				//setup the undo events
				action.setUndoActions(e._undoEvents, this);
      }
	
			return action;
    }
         
    @Override
    public EntityModifiedAction handleCMapEntityStylesModifiedEvt(CMapEntityModifiedEvt e) {
			
			EntityModifiedAction action = null;
			
			//get the userID
			String name = getUserIDFromEvt(e);
    	
    	// The added (607) and removed (606) cases are tested before the general styles case (102),
    	// so an event matching both gets the more specific code. Each action stores the entity id,
    	// the _bModifyDefault flag and the style sheet, and handleEntityModifiedAction rebuilds
    	// add, remove or modify style events from these codes.
    	if (e instanceof CMapEntityStylesAddedEvt)
    	{
    		CMapEntityStylesModifiedEvt stylesEvt = (CMapEntityStylesModifiedEvt)e;
    		
    		action = new EntityModifiedAction("607", name, e._ge.getId(), stylesEvt._bModifyDefault, stylesEvt._styles);
    	}
    	
    	else if (e instanceof CMapEntityStylesRemovedEvt)
    	{
    		CMapEntityStylesModifiedEvt stylesEvt = (CMapEntityStylesModifiedEvt)e;
    		
    		action = new EntityModifiedAction("606", name, e._ge.getId(), stylesEvt._bModifyDefault, stylesEvt._styles);
    	}
    	
    	else if (e instanceof CMapEntityStylesModifiedEvt)
    	{
    		CMapEntityStylesModifiedEvt stylesEvt = (CMapEntityStylesModifiedEvt)e;
    		
    		action = new EntityModifiedAction("102", name, e._ge.getId(), stylesEvt._bModifyDefault, stylesEvt._styles);
    	}
    		
			
			// handleCMapEntityModifiedEvt returns this action as it is for every style event, so
			// the event id and undo events have to be set here.
			if (action != null)
			{
				action.setEventId(e._actionId);
				
				//setup the undo events
				action.setUndoActions(e._undoEvents, this);
			}
			
			return action;
    }    
    
    @Override
    public BigNodeAction handleCMapBigNodeExpandedStateChangedEvt(CMapBigNodeExpandedStateChangedEvt e) {
			BigNodeAction action = null;
			
			//get the userID
			String name = getUserIDFromEvt(e);
			
			// Code 401 stores the state the node is in after the change, read from the node via
			// isExpanded; handleBigNodeAction replays it as an expand or shrink to that state.
			action = new BigNodeAction("401", name, e._ge.getId(), ((GraphicalNode)e._ge).isExpanded());

			action.setEventId(e._actionId);
		
			//without an action id, build an own undo event that restores
			//the previous expanded state
			if (e._actionId == null)
			{
					// Example: if the node is now expanded (true), the undo event carries a node
					// set to false, so undoing shrinks it. The flag is flipped on the object
					// returned by Cloner.deepCopy, not on e._ge.
					CMapBigNodeExpandedStateChangedEvt newE = new CMapBigNodeExpandedStateChangedEvt(_module);
					
					Vector undoEvents = new Vector();
					
					newE._ge = (GraphicalNode)Cloner.deepCopy(e._ge);
					((GraphicalNode)newE._ge).setExpandedStatus(!((GraphicalNode)e._ge).isExpanded());
					// _actionId is null in this branch, so the undo event carries null as well.
					newE._actionId = e._actionId;
			
					undoEvents.add(newE);
					
					action.setUndoActions(undoEvents, this);
			}
			//otherwise copy undo events from event
			else
				action.setUndoActions(e._undoEvents, this);
				
			return action;
	}
	
	@Override
	public ControlPointAction handleCMapEntityCtrlPtModifiedEvt(CMapEntityCtrlPtModifiedEvt e) {
    
		ControlPointAction action = null;
		
		//get the userID
		String name = getUserIDFromEvt(e);
		
		// Codes: 301 moved control point, 302 removed, 303 added. Only a connection's location
		// change carries a node connection point; every other case stores -1.
		// handleControlPointAction later uses only the id of the stored entity to find the live
		// one.
		if (e instanceof CMapEntityCtrlPtLocationModifiedEvt)
		{
			int nodeConPt = -1;
			// Tested inside the location branch, so moving a connection's control point still maps
			// to 301 but also records _NodeConnectionPt.
			if (e instanceof CMapConnectionCtrlPtLocationModifiedEvt)
			{
				nodeConPt = ((CMapConnectionCtrlPtLocationModifiedEvt)e)._NodeConnectionPt;
			}
			action = new ControlPointAction("301", name, e._ctrlPt, nodeConPt, e._x, e._y, e._ge);
		}
		
		else if (e instanceof CMapEntityCtrlPtRemovedEvt)
		{
			action = new ControlPointAction("302", name, e._ctrlPt, -1, e._x, e._y, e._ge);
		}
		
		else if (e instanceof CMapEntityCtrlPtAddedEvt)
		{
			action = new ControlPointAction("303", name, e._ctrlPt, -1, e._x, e._y, e._ge);
		}
		
		if (action != null)
		{
			action.setEventId(e._actionId);
			
			//setup the undo events
			action.setUndoActions(e._undoEvents, this);
		}
		
		return action;
  }
	
	@Override
	public EntityAddedAction handleCMapEntityAddedEvt(CMapEntityAddedEvt e)
	{
		//create clones of entities and change to ids
		Vector vEntities = MapHistory.getEntities(e);
		try
		{
			vEntities = e._cmapComp.CloneAndConvertToIDs(vEntities);
			e._cmapComp.ConvertIDsToRefs(vEntities);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		//get the userID
		String name = getUserIDFromEvt(e);


		// Code 001; handleEntityAddedAction turns it back into an add-vector event with the same
		// transient flag.
		EntityAddedAction action = new EntityAddedAction("001",
                                                     name,
                                                     vEntities,
                                                     e._bTransient);
     
		action.setEventId(e._actionId);
		
		//setup the undo events
		action.setUndoActions(e._undoEvents, this);

		return action;
	}
	
	@Override
	public EntityDeletedAction handleCMapEntityDeletedEvt(CMapEntityDeletedEvt e)
	{
		//change entities to ids
		Vector vEntities = MapHistory.getEntities(e);
		try
		{
			vEntities = geEntitiesToIds(vEntities);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		//get the userID
		String name = getUserIDFromEvt(e);
		
		EntityDeletedAction action = new EntityDeletedAction("002", name, vEntities);
		
		action.setEventId(e._actionId);
		
		//setup the undo events
		action.setUndoActions(e._undoEvents, this);
		
		// At this point the undo list holds Action objects. For each EntityAddedAction among them,
		// every GraphicalConnection it holds has its id taken out of the outgoing list of its
		// first node and the incoming list of its second node. A failure for one connection is
		// printed, and the loop goes on with the next entity; other entities and action types are
		// left alone.
		if (action.getUndoActions() != null)
		{
			for (Enumeration undoActionEnum = action.getUndoActions().elements(); undoActionEnum.hasMoreElements();) 
			{
					Action a = (Action)undoActionEnum.nextElement();
					
					if (a instanceof EntityAddedAction)
					{
						if (((EntityAddedAction)a).getVectorOfEntities() != null)
						{
							for (Enumeration geEnum = ((EntityAddedAction)a).getVectorOfEntities().elements(); geEnum.hasMoreElements();) 
							{
								Object obj = geEnum.nextElement();
								if (obj instanceof GraphicalConnection)
								{
									try
									{
										//get from and to nodes for each graphical connection undo add event, then remove
										//the connection from their outgoing and incoming references respectively
										Connection c = ((GraphicalConnection)obj).getConnectionRef();
										c.getFirstNodeRef().removeOutgoingConnection(c.getId());
										c.getSecondNodeRef().removeIncomingConnection(c.getId());
									}
									catch (Exception e1)
									{
										System.out.println("MapHistoryStorableEvtHandler::handleCMapEntityDeletedEvt:: ERROR cleaning up " +
																			 "deleted connection backpointers " + ((GraphicalConnection)obj).getId());
									}
								}
							}
						}
					}
			}
		}
		
		return action;		
	}	
	
	@Override
	public EntityLayoutAction handleCMapModifiedLayoutEvt(CMapModifiedLayoutEvt e)
	{
		//get the userID
		String name = getUserIDFromEvt(e);
		
		// Code 201 keeps the previous and new layouts as plain vectors of canvas size, node
		// positions and edge routes, built by the get...Information helpers. A null layout on
		// either side becomes width and height -1 with empty node and edge lists, and
		// handleEntityLayoutAction turns that back into a null layout.
		EntityLayoutAction action = new EntityLayoutAction("201",
                                                       name,
                                                       getCanvasInformation(e._modifyLayoutRequestingEvt._prvLayout),
                                                       getCanvasInformation(e._modifyLayoutRequestingEvt._newLayout),
                                                       getRestoreInfoNodeInformation(e._modifyLayoutRequestingEvt._prvLayout),
                                                       getRestoreInfoNodeInformation(e._modifyLayoutRequestingEvt._newLayout),
                                                       getRestoreInfoEdgeInformation(e._modifyLayoutRequestingEvt._prvLayout),
                                                       getRestoreInfoEdgeInformation(e._modifyLayoutRequestingEvt._newLayout));
		
		action.setEventId(e._actionId);
		
		//setup the undo events
		action.setUndoActions(e._undoEvents, this);
		
		return action;
	}
	
	@Override
	public EntityModifiedAction handleCMapEntityModifiedEvt(CMapEntityModifiedEvt e)
	{
		EntityModifiedAction action = null;
		
		//get the userID
		String name = getUserIDFromEvt(e);
		
		// Every style event is passed to handleCMapEntityStylesModifiedEvt and returned at once,
		// since that method already sets the event id and undo events.
		if (e instanceof CMapEntityStylesModifiedEvt)
		{
			action = handleCMapEntityStylesModifiedEvt(e);
			return action;
		}
		
		else if (e instanceof CMapEntityTextModifiedEvt)
		{
			// Code 101 stores the new text and, when present, the local styles wrapped in an
			// ExtVector; handleEntityModifiedAction unwraps them with getVector.
			action = new EntityModifiedAction("101", name, e._ge.getId(), ((CMapEntityTextModifiedEvt)e)._text,
                                        ((CMapEntityTextModifiedEvt)e)._localStyles==null ? null : new ExtVector(((CMapEntityTextModifiedEvt)e)._localStyles));
		}
		
		else if (e instanceof CMapVectorOfEntitiesLocationModifiedEvt)
		{
			// Code 103 records a group move: entity ids in event order, plus a new Vector holding
			// the event's _vExtPointValues. This branch is tested before the single-entity
			// location branch.
			Vector vEntities = geEntitiesToIds(((CMapVectorOfEntitiesLocationModifiedEvt)e).getEntities());
			Vector vExtPoints = new Vector( ((CMapVectorOfEntitiesLocationModifiedEvt)e)._vExtPointValues);
			
			action = new EntityModifiedAction("103", name, vEntities, vExtPoints);
		}
		
		else if (e instanceof CMapEntityLocationModifiedEvt)
		{
			// Code 104 stores the position read from the entity after the move, for nodes and
			// annotations alike; other entity types have no branch here.
			int x, y;
			
			if (e._ge instanceof GraphicalNode)
			{
				x = ((GraphicalNode)((CMapEntityLocationModifiedEvt)e)._ge).getX();
				y = ((GraphicalNode)((CMapEntityLocationModifiedEvt)e)._ge).getY();
				
				action = new EntityModifiedAction("104", name, e._ge.getId(), x, y);
			}
			
			else if (e._ge instanceof AnnotateGraphicalEntity)
			{
				x = ((AnnotateGraphicalEntity)((CMapEntityLocationModifiedEvt)e)._ge).getX();
				y = ((AnnotateGraphicalEntity)((CMapEntityLocationModifiedEvt)e)._ge).getY();
			
				action = new EntityModifiedAction("104", name, e._ge.getId(), x, y);
			}
		}
		
		
		action.setEventId(e._actionId);
		
		//setup the undo events
		action.setUndoActions(e._undoEvents, this);
		
		return action;
		
	}
	
	@Override
	public EntityReplacedAction handleCMapEntityReplacedEvt(CMapEntityReplacedEvt e)
	{
		//get the userID
		String name = getUserIDFromEvt(e);

		// Code 501 stores only the old and new entity ids, and handleEntityReplacedAction looks
		// both up in the target map.
		EntityReplacedAction action = new EntityReplacedAction("501", name, e._ge.getId(), e._geNew.getId());

		action.setEventId(e._actionId);

		//setup the undo events
		action.setUndoActions(e._undoEvents, this);

		return action;
	}

	/**
	 * Stores the ids of the merged nodes and the resulting entity as returned by Cloner.deepCopy.
	 * Any exception is printed and null is returned. handleEntityMergedAction replays it by
	 * looking the merged ids and the result's id up in the target map.
	 */
	public EntityMergedAction handleCMapNodesMergedEvt(CMapNodesMergedEvt e)
	{
        EntityMergedAction action = null;
        
        //get the userID
        String name = getUserIDFromEvt(e);

        try {
            Vector vMergedEntityIds = geEntitiesToIds(e._vNodesMerged);
            GraphicalEntity resultingGE = (GraphicalEntity) Cloner.deepCopy(e._ge);
            
            action = new EntityMergedAction("501", name, vMergedEntityIds, resultingGE);
    
            action.setEventId(e._actionId);
        
            //setup the undo events
            action.setUndoActions(e._undoEvents, this);
        } catch(Exception e1) {
            e1.printStackTrace();
        }

		return action;
	}

	@Override
	public ConnectionDirectionModifiedAction handleCMapConnectionDirectionModifiedEvt(CMapConnectionDirectionModifiedEvt e)
	{
			ConnectionDirectionModifiedAction action = null;

			//get the userID
			String clientName = getUserIDFromEvt(e);

			// 702 records a reversal with only the connection id; 701 records a bidirectional
			// change and reads the new value from the connection itself. Other subtypes return
			// null before an event id or undo events are set.
			if (e instanceof CMapReversedConnectionDirectionEvt)
					action = new ConnectionDirectionModifiedAction("702", clientName, e._ge.getId());

			else if (e instanceof CMapBidirectionalValueChangedEvt)
			{
					CMapBidirectionalValueChangedEvt evt = (CMapBidirectionalValueChangedEvt) e;
					action = new ConnectionDirectionModifiedAction("701", clientName, evt._ge.getId());

					action._biDirectionalValue = ((GraphicalConnection)evt._ge).getConnectionRef().isBidirectional();
			}
			else
					return null;

			action.setEventId(e._actionId);

			//setup the undo events
			action.setUndoActions(e._undoEvents, this);

			return action;
	}

    //* In this method, we only do nothing, return null (indicates no action)
    @Override
    public EntitySelectedAction  handleCMapEntitySelectedEvt(CMapEntitySelectedEvt e) {
        return null;
    }
    //* In this method, we only do nothing, return null (indicates no action)
    @Override
    public EntityDeselectedAction   handleCMapEntityDeselectedEvt(CMapEntityDeselectedEvt e) {
        return null;
    }
    //* In this method, we only do nothing, return null (indicates no action)
    @Override
    public EntityDrawingAction		handleDrawingEvt(DrawingUpdateEvent e) {
        return null;
    }
   
    public CMapReplaceVisibleMapEvt handleReplaceCMapAction(Action action, CMapComponent cmc)
    {
        // action must be a ReplaceCMapAction or the cast fails. The event receives the result of
        // Cloner.deepCopy on the stored map, never the stored map itself.
        CMapReplaceVisibleMapEvt crvme = new CMapReplaceVisibleMapEvt(_module);
        // The resource info of the map now shown is cloned onto the copy below, so the replaced
        // map keeps the live map's resource info instead of whatever the recorded map carried.
        ConceptMap origCmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
        //perform deep copy of entire conceptmap to assign copy to the event
        crvme._cmap = (ConceptMap) Cloner.deepCopy(((ReplaceCMapAction)action).getConceptMap());
        
        copyResourceInfo(origCmap, crvme._cmap);

        //copy transient listener nodes amd resourcegroups since transients are client properties of the respective objects
        //in the conceptmap
        copyTransientEntities(((ReplaceCMapAction)action).getConceptMap(), crvme._cmap);
        crvme._cmapComp = cmc;
        return crvme;
    }
   
	//make sure node creation events come through sequentially by using the lock
	@Override
	public synchronized CMapEvt handleEntityAddedAction(EntityAddedAction action, CMapComponent cmc)
	{		
		// The method is synchronized on this handler, so add, merge and delete replays through the
		// same handler never run at the same time. Entities go through the same clone-to-ids then
		// ids-to-refs step used during recording, this time against cmc. An exception in either
		// conversion is printed and null is returned.
		CMapAddVectorOfEntitiesEvt entityEvt = null;
     
		try
		{
			//clone, convert ids to refs
			Vector eventEntities = cmc.CloneAndConvertToIDs(action.getVectorOfEntities());
			cmc.ConvertIDsToRefs(eventEntities);

			//create the cmap event
			entityEvt = new CMapAddVectorOfEntitiesEvt(_module);
			entityEvt._cmapComp = cmc;
			entityEvt._bTransient = action.getTransientValue();
			entityEvt._vEntities = eventEntities;
			entityEvt._name = action.getClientUserName();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return entityEvt;
    }

	//make sure node merged events come through sequentially by using the lock
	public synchronized CMapEvt handleEntityMergedAction(EntityMergedAction action, CMapComponent cmc)
	{
		// Merged ids that geIdsToEntities cannot find in cmc are dropped with a message, so the
		// event may name fewer nodes than were recorded. The resulting node is looked up by the id
		// the action holds.
		CMapMergeNodesEvt entityEvt = null;
     
		try
		{
			Vector eventEntities = action.getVectorOfEntities();
			eventEntities = geIdsToEntities(eventEntities, cmc);

			// create the cmap event
			entityEvt = new CMapMergeNodesEvt(_module);
			entityEvt._cmapComp = cmc;
			entityEvt._ge = cmc.getGraphicalEntity(action.getGraphicalEntityId());
			entityEvt._vNodesToMerge = eventEntities;
			entityEvt._name = action.getClientUserName();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return entityEvt;
    }
    
    @Override
    public CMapEvt handleConnectionDirectionModifiedAction(ConnectionDirectionModifiedAction action, CMapComponent cmc) 
    {
        
	CMapModifyConnectionDirectionEvt modifiedEvt = null;
	
	// 701 sets the recorded bidirectional value, and 702 only asks for a reversal. Any other code
	// returns null.
	if (action.getActionId().equals("701"))
	{
		modifiedEvt = new CMapSetBidirectionalValueEvt(_module);
		((CMapSetBidirectionalValueEvt)modifiedEvt)._bidirectional = action._biDirectionalValue;
	}
	else if (action.getActionId().equals("702"))
			modifiedEvt = new CMapReverseConnectionDirectionEvt(_module);
	else
			return modifiedEvt;

	 modifiedEvt._cmapComp = cmc;
	 modifiedEvt._ge = cmc.getGraphicalEntity(action.getEntityId());

	 // Unlike the other replay events built in this handler, this one is tagged with
	 // CMapEvt.ignoreActionId.
	 modifiedEvt._actionId = CMapEvt.ignoreActionId;
	 
	 modifiedEvt._name = action.getClientUserName();

	 return modifiedEvt;
    }
     
	//make sure deleting nodes comes through sequentially by locking
	@Override
	public synchronized CMapEvt handleEntityDeletedAction(EntityDeletedAction action, CMapComponent cmc)
    {
		// Ids not found in cmc are only dropped with a message, so the delete event names just the
		// entities still present.
		CMapDeleteVectorOfEntitiesEvt entityEvt = new CMapDeleteVectorOfEntitiesEvt(_module);
		Vector eventEntities = geIdsToEntities(action.getVectorOfEntities(), cmc);
		entityEvt._vEntities = eventEntities;
		entityEvt._cmapComp = cmc;
		entityEvt._name = action.getClientUserName();
		
		return entityEvt;
    }
    
    @Override
    public CMapEvt handleControlPointAction(ControlPointAction action, CMapComponent cmc)
    {
		CMapModifyEntityCtrlPtEvt cmapEvt = null;
						
		// Only the id of the stored entity is used, and the event targets the live entity in cmc
		// with that id. When none is found, a message is printed and null is returned.
		GraphicalEntity ge = cmc.getGraphicalEntity(((GraphicalEntity)(action.getGraphicalEntity())).getId());

		if (ge != null)
		{
				// On a connection, 301 gives the connection-specific location event with its node
				// connection point; on any other entity it gives the generic one. 303 adds and 302
				// removes a control point, and an unknown code leaves cmapEvt null.
				if (action.getActionId().equalsIgnoreCase("301"))
				{
						if (ge instanceof GraphicalConnection)
						{
								cmapEvt = new CMapModifyConnectionCtrlPtLocationEvt(_module);
								((CMapModifyConnectionCtrlPtLocationEvt)cmapEvt)._NodeConnectionPt = action.getNodeConnectionPt();
						}
						else
							cmapEvt = new CMapModifyEntityCtrlPtLocationEvt(_module);
				}
				else if (action.getActionId().equalsIgnoreCase("303"))
				{
						cmapEvt = new CMapAddEntityCtrlPtEvt(_module);
				}
				else if (action.getActionId().equalsIgnoreCase("302"))
				{
						cmapEvt = new CMapRemoveEntityCtrlPtEvt(_module);
				}
		}
		else
				System.out.println("MapHistoryStorableEvtHandler::handleControlPointAction: ERROR - ge not found in cmap for id "+((GraphicalEntity)(action.getGraphicalEntity())).getId());
				
		if (cmapEvt != null)
		{
			// Coordinates and control-point index are copied for every code, removal included.
			cmapEvt._cmapComp = cmc;
			cmapEvt._x = action.getX();
			cmapEvt._y = action.getY();
			cmapEvt._ctrlPt = action.getCtrlPt();
		  cmapEvt._ge = ge;
			cmapEvt._name = action.getClientUserName();
		}
				
		return cmapEvt;
    }
    
    @Override
    public CMapEvt handleEntityModifiedAction(EntityModifiedAction action, CMapComponent cmc)
    {
		CMapEntityEvt entityEvt = null;
	 try {
		
		// 103 needs no single entity: the ids are resolved in cmc, with unknown ones dropped, and
		// the point values are copied into a new Vector.
		if (action.getActionId().equalsIgnoreCase("103"))
		{
			Vector geVector = geIdsToEntities(action.getVectorOfEntities(), cmc);
			Vector extVector = new Vector( action.getVExtPointValues());
			
			entityEvt = new CMapModifyVectorOfEntitiesLocationEvt(_module);
			((CMapModifyVectorOfEntitiesLocationEvt)entityEvt)._vEntities = geVector;
			((CMapModifyVectorOfEntitiesLocationEvt)entityEvt)._vExtPointValues = extVector;
			entityEvt._cmapComp = cmc;			
		}
		else
		{
			// Every other code looks up one entity. If it is not found, this is only reported and
			// the event is still built with a null _ge.
			GraphicalEntity ge = cmc.getGraphicalEntity(action.getEntityId());
			
			if (ge == null)
				System.out.println("MapHistoryStorableEvtHandler::handleEntityModifiedAction ERROR entity not found with ID "+action.getEntityId());
			
			if (action.getActionId().equalsIgnoreCase("104"))
			{
					CMapModifyEntityLocationEvt locationEvt = new CMapModifyEntityLocationEvt(_module);
					locationEvt._x = action.getPoint().x;
					locationEvt._y = action.getPoint().y;
					locationEvt._cmapComp = cmc;
					locationEvt._ge = ge;

					entityEvt = locationEvt;
			}
			
			else if (action.getActionId().equalsIgnoreCase("101"))
			{
					CMapModifyEntityTextEvt textEvt = new CMapModifyEntityTextEvt(_module);
					textEvt._text = action.getText();
					textEvt._ge = ge;
					textEvt._cmapComp = cmc;
			
					// handleCMapEntityModifiedEvt stored the local styles wrapped in an ExtVector;
					// null stays null.
					ExtVector vLStyles = (ExtVector)action.getStyle();
					textEvt._localStyles = (vLStyles == null) ? null : vLStyles.getVector();
					
					entityEvt = textEvt;
			}
			
			else if (action.getActionId().equalsIgnoreCase("607"))
			{
					// 607, 606 and 102 differ only in the event class (add, remove or replace
					// styles); each gets the stored StyleSheet and the modify-default flag.
					CMapAddStylesEvt addStylesEvt = new CMapAddStylesEvt(_module);
					addStylesEvt._bModifyDefault = action.getModifyDefault();
					addStylesEvt._cmapComp = cmc;
					addStylesEvt._ge = ge;
					addStylesEvt._styles = (StyleSheet)action.getStyle();
					
					entityEvt = addStylesEvt;
			}
			
			else if (action.getActionId().equalsIgnoreCase("606"))
			{
					CMapRemoveStylesEvt removeStylesEvt = new CMapRemoveStylesEvt(_module);
					removeStylesEvt._bModifyDefault = action.getModifyDefault();
					removeStylesEvt._cmapComp = cmc;
					removeStylesEvt._ge = ge;
					removeStylesEvt._styles = (StyleSheet)action.getStyle();
					
					entityEvt = removeStylesEvt;
			}
			
			else if (action.getActionId().equalsIgnoreCase("102"))
			{
					CMapModifyEntityStylesEvt modifyStylesEvt = new CMapModifyEntityStylesEvt(_module);
					modifyStylesEvt._bModifyDefault = action.getModifyDefault();
					modifyStylesEvt._cmapComp = cmc;
					modifyStylesEvt._ge = ge;
					modifyStylesEvt._styles = (StyleSheet)action.getStyle();
					
					entityEvt = modifyStylesEvt;
			}
		}
		
		// An unknown code leaves entityEvt null. Any exception is printed, and whatever was
		// assigned before it is returned.
		if (entityEvt != null)
		{
			entityEvt._name = action.getClientUserName();
		}			
	 }
		catch (Exception ixcp) {ixcp.printStackTrace();}
		
		return entityEvt;
    }
    
    @Override
    public CMapEvt handleEntityLayoutAction(EntityLayoutAction action, CMapComponent cmc) {
			EntityLayoutAction layoutAction = action;

			// Canvas vectors hold the height at index 0 and the width at index 1, both as strings,
			// as written by getCanvasInformation. Example: ["600", "800"] gives height 600 and
			// width 800.
			Vector prevInfo = layoutAction.getPrevCanvasInfo();
			int prevCanvasWidth = Integer.parseInt((String)prevInfo.get(1));
			int prevCanvasHeight= Integer.parseInt((String)prevInfo.get(0));

			Vector newInfo = layoutAction.getNewCanvasInfo();
			int newCanvasWidth = Integer.parseInt((String)newInfo.get(1));
			int newCanvasHeight= Integer.parseInt((String)newInfo.get(0));

			RestoreInfoCMapLayout prevLayout = null;
			
			// A width of -1 means no layout was recorded for that side, so the layout stays null.
			// Nodes and edges are rebuilt against cmc's current concept map.
			if (prevCanvasWidth != -1)
					prevLayout = new RestoreInfoCMapLayout(cmc.getGraphicalConceptMapRef(),
                                                 getReconstructedRestoreInfoNode(layoutAction.getPrevNodes().elements(),
                                                                                 cmc.getGraphicalConceptMapRef().getConceptMapRef()),
                                                 getReconstructedRestoreInfoEdge(layoutAction.getPrevEdges().elements(),
                                                                                 cmc.getGraphicalConceptMapRef().getConceptMapRef()),
                                                 prevCanvasWidth, prevCanvasHeight);

			RestoreInfoCMapLayout newLayout = null;
			
			if (newCanvasWidth != -1)
					newLayout = new RestoreInfoCMapLayout(cmc.getGraphicalConceptMapRef(),
                                                 getReconstructedRestoreInfoNode(layoutAction.getNewNodes().elements(),
                                                                                 cmc.getGraphicalConceptMapRef().getConceptMapRef()),
                                                 getReconstructedRestoreInfoEdge(layoutAction.getNewEdges().elements(),
                                                                                 cmc.getGraphicalConceptMapRef().getConceptMapRef()),
                                                 newCanvasWidth, newCanvasHeight);

			// The constructor takes the new layout first and the previous layout second.
			CMapModifyLayoutEvt entityEvt = new CMapModifyLayoutEvt(_module,
                                                              cmc,
                                                              newLayout,
                                                              prevLayout);


			entityEvt._name = action.getClientUserName();
			return entityEvt;
    }
    
    @Override
    public CMapEvt handleBigNodeAction(BigNodeAction action, CMapComponent cmc)
    {
			
			CMapEvt cmapEvt = null;
			
			try
			{
   		// 401 expands or shrinks to the recorded state; 402 adds and 403 removes the listed nodes
   		// from a big node.
   		if (action.getActionId().equalsIgnoreCase("401"))
			{
					CMapExpandShrinkBigNode expEvt = new CMapExpandShrinkBigNode(_module);
					expEvt._bExpand = action.isNodeExpanded();

					expEvt._ge = cmc.getGraphicalEntity(action.getNodeId());

					cmapEvt = expEvt;
			}
			
			else if (action.getActionId().equalsIgnoreCase("402"))
			{
					CMapAddVectorOfNodesToBigNodeEvt addEvt = new CMapAddVectorOfNodesToBigNodeEvt(_module);
			
					// When a big node is named, an expand event for it is posted through _core
					// during this call, before the add event is returned. A failure to post is
					// printed, and the add event is still built.
					if (action.getNodeId() != null)
					{
							addEvt._geBigNode = (GraphicalNode)cmc.getGraphicalEntity(action.getNodeId());
							
							CMapExpandShrinkBigNode expEvt = new CMapExpandShrinkBigNode(_module);
							expEvt._bExpand = true;
							expEvt._ge = cmc.getGraphicalEntity(action.getNodeId());
							expEvt._cmapComp = cmc;
							try
							{
									_core.postModuleEvt(expEvt);
							}
							catch(Exception xcp) {xcp.printStackTrace();}
					}
					
					//retrieve graphical entities from cmc
					addEvt._vNodes = geIdsToEntities((action.getVectorOfEntities()), cmc);

					cmapEvt = addEvt;
			}
			
			else if (action.getActionId().equalsIgnoreCase("403"))
			{
					// The remove event gets no big node, only the nodes found in cmc.
					CMapRemoveVectorOfNodesFromBigNodeEvt remEvt = new CMapRemoveVectorOfNodesFromBigNodeEvt(_module);

					//retrieve graphical entities from cmc
					remEvt._vNodes = geIdsToEntities((action.getVectorOfEntities()), cmc);
					
					cmapEvt = remEvt;
			}
			
			// The component and user name are set for all three codes; an unknown code returns
			// null.
			if (cmapEvt != null)
			{
				cmapEvt._cmapComp = cmc;
				cmapEvt._name = action.getClientUserName();
			}
			}
			catch(Exception e) {e.printStackTrace();}

			return cmapEvt;
    }

	@Override
	public CMapEvt handleEntityReplacedAction(EntityReplacedAction action, CMapComponent cmc)
	{
		CMapReplaceEntityEvt cmapEvt = null;

		// Both ids are looked up in cmc, and either entity may be null if not present.
		cmapEvt = new CMapReplaceEntityEvt(_module);
		cmapEvt._cmapComp = cmc;
		cmapEvt._ge = cmc.getGraphicalEntity(action.getOldEntityId());
		cmapEvt._geNew = cmc.getGraphicalEntity(action.getNewEntityId());
		cmapEvt._name = action.getClientUserName();

		return cmapEvt;
	}

    @Override
    public CMapEvt  handleEntitySelectedAction(EntitySelectedAction action, CMapComponent cmc)
    {
        return null;
    }

    @Override
    public CMapEvt  handleEntityDeselectedAction(EntityDeselectedAction action, CMapComponent cmc)
    {
        return null;
    }

    @Override
    public void     handleEntityDrawingAction(EntityDrawingAction action, CMapComponent cmc)
    {
    }
   
    /**
     * Sets on tgtCmap the result of ResourceInfo.clone() for srcCmap's resource info. A
     * CloneNotSupportedException is printed, and tgtCmap keeps its own info.
     */
    public void copyResourceInfo(ConceptMap srcCmap, ConceptMap tgtCmap)
    {
			try 
			{
				tgtCmap.setResourceInfoRef((ResourceInfo)srcCmap.getResourceInfoRef().clone());
      }
			catch(CloneNotSupportedException e1) {e1.printStackTrace();}
    }

    /**
     * The steps run in this order: map-level transient entities, then transient resource groups of
     * concepts, then those of linking phrases, then transient links of resource groups. Each step
     * looks target objects up by source id, so tgtCmap is expected to be a copy of srcCmap; a
     * concept or linking phrase not found in it is skipped.
     */
    public void copyTransientEntities(ConceptMap srcCmap, ConceptMap tgtCmap)
    {
        //--- copy transient entities from src cmap to tgt cmap
        copyConceptMapTransientEntities(srcCmap, tgtCmap);
        //--- copy transient resource groups from concepts in cmap to tgt cmap
        copyNodeTransientResourceGroups(srcCmap, tgtCmap, Concept.class);
        //--- copy transient resource groups from linking phrases in cmap to tgt cmap
        copyNodeTransientResourceGroups(srcCmap, tgtCmap, LinkingPhrase.class);
        //--- copy transient resource links from resource groups in cmap to tgt cmap
        copyResourceGroupTransientResourceLinks(srcCmap, tgtCmap);
    }
   
    /**
     * Returns the ids in the same order, one per element, so every element of geVector must be a
     * GraphicalEntity.
     */
    private Vector geEntitiesToIds(Vector geVector)
    {
		Vector idVector = new Vector(geVector.size());
		GraphicalEntity ge;
	
		for (int i=0;i<geVector.size();i++)
		{
			ge = (GraphicalEntity)geVector.elementAt(i);
			idVector.add(ge.getId());
		}
	
		return idVector;
    }
   
    /**
     * Ids with no entity in cmc are printed and skipped, so the result can be shorter than
     * idVector, and positions no longer line up with it. Example: ids [a, b, c] with b not found
     * give two entities, for a and c.
     */
    private Vector geIdsToEntities(Vector idVector, CMapComponent cmc)
    {
		Vector geVector = new Vector(idVector.size());
		GraphicalEntity ge;

		for (int i=0;i<idVector.size();i++)
		{
			ge = cmc.getGraphicalEntity((ObjectId) idVector.elementAt(i));
			if (ge != null)
					geVector.add(ge);
			else
					System.out.println("MapHistoryStorableEvtHandler:::geIdsToEntites - graphical entity not found for id "+
							(ObjectId)idVector.elementAt(i));
		}

		return geVector;
    }
   
    private void copyResourceGroupTransientResourceLinks(ConceptMap srcCmap, ConceptMap tgtCmap)
		{
		// The table passed to each clone call pairs the source map and its selected graphical
		// representation with the target's.
		Hashtable cloneHt = new Hashtable();
		cloneHt.put(srcCmap, tgtCmap);
		cloneHt.put(srcCmap.getSelectedGraphicalRepRef(), tgtCmap.getSelectedGraphicalRepRef());
                
		// Each resource group's transient links come from two places:
		// getTransientResourceLinkRefs, and the vector saved earlier under
		// RESOURCEGROUP_TRANSIENT_LINKS_KEY. A saved link whose id is already gathered is skipped,
		// so a link found in both is copied once. Groups with no transient links are skipped.
		for (Enumeration srcResGrpEnum = srcCmap.getResourceGroupRefs(); srcResGrpEnum.hasMoreElements();)
		{
				ResourceGroup srcRg = (ResourceGroup)srcResGrpEnum.nextElement();
				ExtVector srcTransResLinkVector = new ExtVector();
				
				for (Enumeration srcRgTransEnum = srcRg.getTransientResourceLinkRefs(); srcRgTransEnum.hasMoreElements();)
				{
						ResourceLink srcRl = (ResourceLink)srcRgTransEnum.nextElement();
						srcTransResLinkVector.addElement(srcRl);
				}
				
				ExtVector savedSrcTransLinkVector = (ExtVector)srcRg.get(RESOURCEGROUP_TRANSIENT_LINKS_KEY);

				if (savedSrcTransLinkVector != null)
				{
					for (int s = 0; s < savedSrcTransLinkVector.size(); s++)
					{
						//make sure its not already in the listener translink vector
						ResourceLink srl = (ResourceLink)savedSrcTransLinkVector.elementAt(s);
						if (!srcTransResLinkVector.containsElementWithId(srl.getId()))
							srcTransResLinkVector.addElement(srl);
					}
				}

				if (srcTransResLinkVector.size() == 0)
						continue;
				
				try
				{
						ExtVector transResLinkVector = new ExtVector();
						// Each link is cloned with the table, added to the target group as a
						// transient link, and also saved under the key in that group, so a later
						// copy from this target finds it again. An exception ends copying for this
						// group only; it is printed and the key is then not set.
						ResourceGroup tgtRg = tgtCmap.getResourceGroupRef(srcRg.getId());
						
						for (Enumeration transResLinkEnum = srcTransResLinkVector.elements(); transResLinkEnum.hasMoreElements();)
						{
								ResourceLink rl = (ResourceLink)transResLinkEnum.nextElement();
								ResourceLink cloneRl = (ResourceLink)rl.clone(cloneHt);
								
								tgtRg.addTransientResourceLinkRef(cloneRl);
								transResLinkVector.addElement(cloneRl);
						}
						
						tgtRg.put(RESOURCEGROUP_TRANSIENT_LINKS_KEY, transResLinkVector);
				}
				catch(Exception e)
				{
						e.printStackTrace();
				}
		}
    }

    private void copyConceptMapTransientEntities(ConceptMap srcCmap, ConceptMap tgtCmap)
    {
        Hashtable cloneHt = new Hashtable();
        cloneHt.put(srcCmap, tgtCmap);
        cloneHt.put(srcCmap.getSelectedGraphicalRepRef(), tgtCmap.getSelectedGraphicalRepRef());
        
        // Transient entities are gathered from getTransientEntityRefs and from the vector saved
        // under CONCEPTMAP_TRANSIENT_ENTITIES_KEY, skipping saved ones whose id is already
        // gathered. With none at all, the target is left untouched.
        ExtVector srcTransVector = new ExtVector();
        Enumeration srcTransEntEnum = srcCmap.getTransientEntityRefs();

        while (srcTransEntEnum.hasMoreElements())
		    {
        	srcTransVector.addElement(srcTransEntEnum.nextElement());
        }

      	ExtVector savedSrcTransVector = (ExtVector)srcCmap.get(CONCEPTMAP_TRANSIENT_ENTITIES_KEY);

    		if (savedSrcTransVector != null)
				{
			      for (int s = 0; s < savedSrcTransVector.size(); s++)
		        {
			    		//make sure its not already in the listener transvector
		    			Entity se = (Entity)savedSrcTransVector.elementAt(s);
		    			if (!srcTransVector.containsElementWithId(se.getId()))
		        		srcTransVector.addElement(se);		
		        }
        }

        if (srcTransVector.size() == 0)
            return;

        ExtVector tgtTransVector = new ExtVector();

        srcTransEntEnum = srcTransVector.elements();
        while (srcTransEntEnum.hasMoreElements())
        {
            try
            {
                Entity srcTransEnt = (Entity)srcTransEntEnum.nextElement();
                // The clone and its selected graphical representation are given back the source
                // ids, so the target holds each transient under the same ids as the source. An
                // exception skips only this entity.
                Entity cloneTransEnt = (Entity)srcTransEnt.clone(cloneHt);
                cloneTransEnt.setIdToNewId(srcTransEnt.getId());
                cloneTransEnt.getSelectedGraphicalRepRef().setIdToNewId(srcTransEnt.getSelectedGraphicalRepRef().getId());
                tgtCmap.addTransientEntityRef(cloneTransEnt);

                tgtTransVector.addElement(cloneTransEnt);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
      
        // The key is set even if some clones failed, holding only the ones that succeeded.
        tgtCmap.put(CONCEPTMAP_TRANSIENT_ENTITIES_KEY, tgtTransVector);
    }

    private void copyNodeTransientResourceGroups(ConceptMap srcCmap, ConceptMap tgtCmap, Class nodeClass)
    {
        Hashtable cloneHt = new Hashtable();
        cloneHt.put(srcCmap, tgtCmap);
        cloneHt.put(srcCmap.getSelectedGraphicalRepRef(), tgtCmap.getSelectedGraphicalRepRef());

        Enumeration srcNodeEnum = null;
        // nodeClass selects concepts or linking phrases; any other class returns without copying.
        if (nodeClass.equals(Concept.class))
            srcNodeEnum = srcCmap.getConceptRefs();
        else if (nodeClass.equals(LinkingPhrase.class))
            srcNodeEnum = srcCmap.getLinkingPhraseRefs();
        else
            return;

        while (srcNodeEnum.hasMoreElements())
        {
            Node srcNode = (Node)srcNodeEnum.nextElement();
            Node tgtNode = null;
            try
            {
                // A node not found in tgtCmap raises ItemNotFoundXcp, which is printed, and the
                // node is skipped.
                if (nodeClass.equals(Concept.class))
                    tgtNode = tgtCmap.getConceptRef(srcNode.getId());
                else if (nodeClass.equals(LinkingPhrase.class))
                    tgtNode = tgtCmap.getLinkingPhraseRef(srcNode.getId());
                else
                    continue;
            }
            catch(ItemNotFoundXcp e1)
            {
                e1.printStackTrace();
                continue;
            }
          
          	// Transient groups come from getTransientResourceGroupRefs plus those saved under
          	// NODE_TRANSIENT_RESOURCEGROUPS_KEY, leaving out saved groups whose id is already
          	// present. A node with none is skipped.
          	ExtVector srcTransResGrpVector = new ExtVector();
            Enumeration srcTransResGrpEnum = srcNode.getTransientResourceGroupRefs();
            while (srcTransResGrpEnum.hasMoreElements())
            {
                ResourceGroup srcRg = (ResourceGroup)srcTransResGrpEnum.nextElement();

		        	srcTransResGrpVector.addElement(srcRg);
            }
          
          	ExtVector savedSrcResGrpVector = (ExtVector)srcNode.get(NODE_TRANSIENT_RESOURCEGROUPS_KEY);

    			  if (savedSrcResGrpVector != null)
			      {
			            for (int r = 0; r < savedSrcResGrpVector.size(); r++)
				        {
			            	ResourceGroup savedSrcRg = (ResourceGroup)savedSrcResGrpVector.elementAt(r);

				    			if (!srcTransResGrpVector.containsElementWithId(savedSrcRg.getId()))
				        		srcTransResGrpVector.addElement(savedSrcRg);
				        }
        	}
          
          	if (srcTransResGrpVector.size() == 0)
                continue;

            ExtVector tgtTransResGroupVector = new ExtVector();

            srcTransResGrpEnum = srcTransResGrpVector.elements();
            while (srcTransResGrpEnum.hasMoreElements())
            {
                try
                {
                    ResourceGroup rg = (ResourceGroup)srcTransResGrpEnum.nextElement();
                    // Each group is cloned with the shared table and added to the target node; a
                    // failure skips only that group.
                    ResourceGroup cloneRg = (ResourceGroup)rg.clone(cloneHt);
                
                    tgtNode.addTransientResourceGroupRef(cloneRg);
                    tgtTransResGroupVector.addElement(cloneRg);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Saved on the target node under the key, so the next copy from it finds these groups.
            tgtNode.put(NODE_TRANSIENT_RESOURCEGROUPS_KEY, tgtTransResGroupVector);
        }
    }

    /**
     * The event's own _name wins, and only when it is null is the account from the application
     * settings used. Null comes back when both are absent.
     */
    protected String getUserIDFromEvt(CMapEvt e)
    { 
      //get the userID
      String id = e._name;
      
      if (id == null) {
          //derive the user account from the app settings
          CMapSettings cmapSettings = (CMapSettings) _core.getAppSettings();
          UserInfo userInfo = UserInfo.getUserInfo(cmapSettings);
          
          if (userInfo != null)
              id = userInfo.getAccount();
      }

			return id;
    }
    
    private Vector getCanvasInformation(RestoreInfoCMapLayout cmapLayout)
    {
			// Index 0 holds the height and index 1 the width, both as strings. A null layout gives
			// ["-1", "-1"], which handleEntityLayoutAction reads as no layout.
			Vector result = new Vector();
			
			if (cmapLayout != null)
			{
					result.add(0, String.valueOf(cmapLayout.getCanvasHeight()));
					result.add(1, String.valueOf(cmapLayout.getCanvasWidth()));
			}
			else
			{
					result.add(0, String.valueOf(-1));
					result.add(1, String.valueOf(-1));
			}
								 
			return result;
    }
    
    private Vector getRestoreInfoEdgeInformation(RestoreInfoCMapLayout cmapLayout)
    {
			Vector result = new Vector();
			
			Enumeration elems;
			RestoreInfoEdge redge;
			Vector edgeVector;
			Vector points;
			Vector coord;
			// Each edge becomes [connection id string, points, saved coordinates, style as
			// string], the order getReconstructedRestoreInfoEdge reads back. Points and
			// coordinates are copied element by element into new vectors, and a null layout gives
			// an empty list.
			if (cmapLayout != null)
			{
					elems = cmapLayout.getRestoreInfosEdges();
				while (elems.hasMoreElements())
				{
					redge = (RestoreInfoEdge)elems.nextElement();
					edgeVector = new Vector();
					
					edgeVector.add(0, redge.getGraphicalConnection().getConnectionRef().getId().toString());
					
					points = new Vector();
					Enumeration pointElems = redge.getPoints();
					while (pointElems.hasMoreElements())
					{
						points.addElement(pointElems.nextElement());
					}
					
					edgeVector.add(1, points);
					
					coord = new Vector();
					Enumeration coordElems = redge.getSavedCoordinates();
					while (coordElems.hasMoreElements())
					{
						coord.addElement(coordElems.nextElement());
					}
					
					edgeVector.add(2, coord);
					
					edgeVector.add(3, String.valueOf(redge.getStyle().intValue()));
					
					result.add(edgeVector);
				}
			}
								 
			return result;
    }
    
    private Vector getRestoreInfoNodeInformation(RestoreInfoCMapLayout cmapLayout)
    {
			Vector result = new Vector();
			
			Enumeration elems;
			RestoreInfoNode rin;
			Node node;
			Vector nodeVector;
			// Each node becomes [node id string, class name without package, x, y], with x and y
			// as strings. getReconstructedRestoreInfoNode reads them in that order and uses the
			// class name to choose a concept or linking phrase lookup.
			if (cmapLayout != null)
			{
					elems = cmapLayout.getRestoreInfosNodes();
				while (elems.hasMoreElements())
				{
					rin = (RestoreInfoNode)elems.nextElement();
					
					node = rin.getGNode().getNodeRef();
					
					nodeVector = new Vector();
					
					nodeVector.add(0, node.getId().toString());
					nodeVector.add(1, getClassNameWithoutPackage(node.getClass()));
					nodeVector.add(2, String.valueOf(rin.getX()));
					nodeVector.add(3, String.valueOf(rin.getY()));
					
					result.add(nodeVector);
				}
			}
								 
			return result;
    }
    
    //strips the package prefix from the class description
    private String getClassNameWithoutPackage(Class className)
    {
			// Class.toString() gives "class " plus the full name. When Package.toString() is just
			// "package " plus the package name, starting at that string's length minus one lands
			// on the first letter of the simple name. Example: for nlk.base.Concept, "package
			// nlk.base" has 16 characters, and "class nlk.base.Concept" from index 15 is
			// "Concept".
			return className.toString().substring(className.getPackage().toString().length() - 1, className.toString().length());
    }
    
    private Vector getReconstructedRestoreInfoEdge(Enumeration edgeInfo, ConceptMap cmap)
    {
			Vector result = new Vector();
			
			while (edgeInfo.hasMoreElements())
			{
					Vector currentInfo = (Vector)edgeInfo.nextElement();
					
					// Each entry is the four-part vector from getRestoreInfoEdgeInformation. The
					// connection is resolved in cmap by id and is null when the lookup fails,
					// since failures are swallowed.
					ObjectId edgeId = new ObjectId((String)currentInfo.get(0));
					
					GraphicalConnection gconn = getGraphicalConnectionFromId(edgeId, cmap);
					
					Vector vPts = (Vector)currentInfo.get(1);
					Vector vPtsXP = (Vector)currentInfo.get(2);
					Integer style = Integer.valueOf((String)currentInfo.get(3));
					
					result.add(new RestoreInfoEdge(gconn, vPts, vPtsXP, style));
			}
			
			return result;
    }
    
    private Vector getReconstructedRestoreInfoNode(Enumeration nodeInfo, ConceptMap cmap)
    {
			Vector result = new Vector();
			
			while (nodeInfo.hasMoreElements())
			{				
					Vector currentInfo = (Vector)nodeInfo.nextElement();
					
					// Any type other than "Concept" is looked up as a linking phrase. x and y are
					// parsed back from strings, and a node not found gives a RestoreInfoNode with
					// a null node.
					ObjectId nodeId = new ObjectId((String)currentInfo.get(0));
					
					String nodeType = (String)currentInfo.get(1);
					
					GraphicalNode gn = (GraphicalNode)getGraphicalNodeFromId(nodeId, cmap, nodeType);
					
					int x = Integer.parseInt((String)currentInfo.get(2));
					int y = Integer.parseInt((String)currentInfo.get(3));
					
					result.add(new RestoreInfoNode(gn, x, y));
			}
			
			return result;
    }
    
    private GraphicalEntity getGraphicalNodeFromId(ObjectId id, ConceptMap cmap, String type)
    {
			GraphicalEntity result = null;
			
			// Only "Concept" is matched exactly; every other type string goes to the linking
			// phrase branch. The node's first graphical representation is taken, and any
			// exception, such as an unknown id or no representation, leaves null.
			if (type.equals("Concept"))
			{
					try {
							Concept cpt = cmap.getConceptRef(id);
							
							result = (GraphicalEntity)cpt.getGraphicalRepRefs().nextElement();
					} catch(Exception e)
					{
					}
			}
			else //LinkingPhrase
			{
					try {
							LinkingPhrase lp = cmap.getLinkingPhraseRef(id);
			
							result = (GraphicalEntity)lp.getGraphicalRepRefs().nextElement();
					} catch(Exception e) {
					}
					
			}
			
			return result;
    }
    
    private GraphicalConnection getGraphicalConnectionFromId(ObjectId id, ConceptMap cmap)
    {
			GraphicalConnection result = null;
			
			// The connection's first graphical representation is returned; any failure in the
			// lookup, enumeration or cast gives null.
			try {
					Connection conn = cmap.getConnectionRef(id);
					result = (GraphicalConnection)conn.getGraphicalRepRefs().nextElement();
			} catch(Exception e) {}
			
			return result;
    }

    private static ResourceGroup _lastResourceGroup = null;

    /** Key under which the saved transient entities are stored in the conceptmap */
    public static final String CONCEPTMAP_TRANSIENT_ENTITIES_KEY = "conceptmap_transient_entities";
    /**
     * Key in each resource group's property table for its saved transient links, read and written
     * by copyResourceGroupTransientResourceLinks.
     */
    public static final String RESOURCEGROUP_TRANSIENT_LINKS_KEY = "resourcegroup_transient_links";
    /**
     * Key in each concept's or linking phrase's property table for its saved transient resource
     * groups, read and written by copyNodeTransientResourceGroups.
     */
    public static final String NODE_TRANSIENT_RESOURCEGROUPS_KEY = "node_transient_resourcegroups";
}

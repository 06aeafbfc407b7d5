/*
 * Converts between local concept-map editing events and serializable action records for a
 * collaboration session, in both directions. The outgoing handlers (handleCMap…Evt,
 * handleDrawingEvt) turn an event into an action tagged with a string code and the local user
 * name, with entity references replaced by ObjectIds. The incoming handlers (handle…Action)
 * resolve those ids against the given CMapComponent and build an event owned by the parent module
 * and named after the sending user; several return null when no referenced entity exists locally.
 * Location changes share state: each move bumps a counter and records a serialized-size estimate,
 * and a move of several entities caches a copy that a later drop event finalizes and resets.
 * Layouts are flattened into nested Vectors of strings, and handleEntityLayoutAction rebuilds them
 * against the local ConceptMap.
 */
package nlk.synCollab.utils;

import core.base.Core;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PositionalEntity;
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
import nlk.event.cmap.CMapDeselectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapDroppedVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtRemovedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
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
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyConnectionDirectionEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeselectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.event.cmap.CMapVectorOfNodesAddedToBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesRemovedFromBigNodeEvt;
import nlk.event.drawing.DrawingUpdateEvent;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.synCollab.client.CollaborationMod;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.BigNodeAction;
import nlk.util.storableEvents.ConnectionDirectionModifiedAction;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityAddedAction;
import nlk.util.storableEvents.EntityDeletedAction;
import nlk.util.storableEvents.EntityDeselectedAction;
import nlk.util.storableEvents.EntityDrawingAction;
import nlk.util.storableEvents.EntityLayoutAction;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.EntityReplacedAction;
import nlk.util.storableEvents.EntitySelectedAction;
import nlk.util.storableEvents.StorableEventHandler;

/**
 * Keeps per-client state: the three constructor values are used by every conversion, while the
 * location fields link move events to the drop handlers that follow them.
 */
public class CollaborationStorableEventHandler implements StorableEventHandler {
    /**
     * Fails fast with a NullPointerException naming the argument, so no later handler needs to
     * check _core, _parentModule or _clientUserName.
     */
    public CollaborationStorableEventHandler(Core core, CollaborationMod mod, String userName) {
        if (core == null) {
            throw new NullPointerException("core");
        }
        if (mod == null) {
            throw new NullPointerException("mod");
        }
        if (userName == null) {
            throw new NullPointerException("userName");
        }

        _core = core;
        _parentModule = mod;
        _clientUserName = userName;
    }

    @Override
    public BigNodeAction handleCMapBigNodeChildrenModifiedEvt(CMapBigNodeChildrenModifiedEvt cmapbigchildevt) {
        // Collects the ids of the affected children, not the entities. Code "402" means children
        // added and "403" means children removed; any other subtype leaves actionId empty and the
        // id vector empty.
        Vector vector = new Vector();
        String actionId = "";
        if (cmapbigchildevt instanceof CMapVectorOfNodesAddedToBigNodeEvt) {
            actionId = "402";
            // The for header does all the work: each step appends the next node's id, so the loop
            // body is empty.
            for (Enumeration enumeration = ((CMapVectorOfNodesAddedToBigNodeEvt)cmapbigchildevt)._vNodes.elements(); enumeration.hasMoreElements(); vector.addElement(((GraphicalEntity) enumeration.nextElement()).getId()));
        } else if (cmapbigchildevt instanceof CMapVectorOfNodesRemovedFromBigNodeEvt) {
            actionId = "403";
            for (Enumeration enumeration = ((CMapVectorOfNodesRemovedFromBigNodeEvt)cmapbigchildevt)._vNodes.elements(); enumeration.hasMoreElements(); vector.addElement(((GraphicalEntity) enumeration.nextElement()).getId()));
        }
        // A missing big node is sent as a null id; the incoming "403" path in handleBigNodeAction
        // also sets the big node to null.
        if (cmapbigchildevt._geBigNode != null) {
            return new BigNodeAction(actionId, _clientUserName, cmapbigchildevt._geBigNode.getId(), vector);
        } else {
            return new BigNodeAction(actionId, _clientUserName, null, vector);
        }
    }

    @Override
    public BigNodeAction handleCMapBigNodeExpandedStateChangedEvt(CMapBigNodeExpandedStateChangedEvt cmapbigevt) {
        // Sends the node's expanded state as it is after the change, under code "401"; the cast
        // requires _ge to be a GraphicalNode.
        return new BigNodeAction("401", _clientUserName, cmapbigevt._ge.getId(), ((GraphicalNode)cmapbigevt._ge).isExpanded());
    }

    @Override
    public ControlPointAction handleCMapEntityCtrlPtModifiedEvt(CMapEntityCtrlPtModifiedEvt cmapctrlptevt) {
        // The location subtype is tested first. nodeConPt stays -1 unless the event is a
        // connection control point location event, in which case it carries that event's node
        // connection point. Removed ("302") and added ("303") always send -1, and any other
        // subtype returns null.
        if (cmapctrlptevt instanceof CMapEntityCtrlPtLocationModifiedEvt) {
            int nodeConPt = -1;
            if (cmapctrlptevt instanceof CMapConnectionCtrlPtLocationModifiedEvt) {
                nodeConPt = ((CMapConnectionCtrlPtLocationModifiedEvt)cmapctrlptevt)._NodeConnectionPt;
            }
            return new ControlPointAction("301", _clientUserName, cmapctrlptevt._ctrlPt, nodeConPt, cmapctrlptevt._x, cmapctrlptevt._y, cmapctrlptevt._ge);
        }
        if (cmapctrlptevt instanceof CMapEntityCtrlPtRemovedEvt) {
            return new ControlPointAction("302", _clientUserName, cmapctrlptevt._ctrlPt, -1, cmapctrlptevt._x, cmapctrlptevt._y, cmapctrlptevt._ge);
        }
        if (cmapctrlptevt instanceof CMapEntityCtrlPtAddedEvt) {
            return new ControlPointAction("303", _clientUserName, cmapctrlptevt._ctrlPt, -1, cmapctrlptevt._x, cmapctrlptevt._y, cmapctrlptevt._ge);
        } else {
            return null;
        }
    }

    @Override
    public EntityAddedAction handleCMapEntityAddedEvt(CMapEntityAddedEvt cmapaddentevt) {
        // A single entity is wrapped in a one-element vector, so both event shapes go through the
        // same CloneAndConvertToIDs call.
        Vector vector = null;
        if (cmapaddentevt instanceof nlk.event.cmap.CMapVectorOfEntitiesAddedEvt) {
            vector = ((CMapVectorOfEntitiesAddedEvt)cmapaddentevt)._vEntities;
        } else {
            vector = new Vector(1);
            vector.add(cmapaddentevt._ge);
        }
        // The component's CloneAndConvertToIDs produces the vector that is sent under code "001",
        // together with the event's transient flag.
        vector = cmapaddentevt._cmapComp.CloneAndConvertToIDs(vector);
        return new EntityAddedAction("001", _clientUserName, vector, cmapaddentevt._bTransient);
    }

    @Override
    public EntityDeletedAction handleCMapEntityDeletedEvt(CMapEntityDeletedEvt cmapdelentevt) {
        Vector vector = new Vector();
        if (cmapdelentevt instanceof nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt) {
            // The vector event's _vEntities is sent as it is, while the single case sends an id.
            // The incoming side accepts either form through removeNonExistingEntitiesFromVector.
            vector = ((CMapVectorOfEntitiesDeletedEvt)cmapdelentevt)._vEntities;
        } else {
            vector.add(cmapdelentevt._ge.getId());
        }
        return new EntityDeletedAction("002", _clientUserName, vector);
    }

    @Override
    public EntitySelectedAction handleCMapEntitySelectedEvt(CMapEntitySelectedEvt cmapselentevt) {
        Vector vector = new Vector();
        if (cmapselentevt instanceof nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt) {
            // Same shape as deletion: the vector form is passed through and the single form
            // becomes one id, sent under "601".
            vector = ((CMapVectorOfEntitiesSelectedEvt)cmapselentevt)._vEntities;
        } else {
            vector.add(cmapselentevt._ge.getId());
        }
        return new EntitySelectedAction("601", _clientUserName, vector);
    }

    @Override
    public EntityDeselectedAction handleCMapEntityDeselectedEvt(CMapEntityDeselectedEvt cmapdeselentevt) {
        Vector vector = new Vector();
        if (cmapdeselentevt instanceof nlk.event.cmap.CMapVectorOfEntitiesDeselectedEvt) {
            // Mirrors selection, with code "602".
            vector = ((CMapVectorOfEntitiesDeselectedEvt)cmapdeselentevt)._vEntities;
        } else {
            vector.add(cmapdeselentevt._ge.getId());
        }
        return new EntityDeselectedAction("602", _clientUserName, vector);
    }

    @Override
    public EntityDrawingAction handleDrawingEvt(DrawingUpdateEvent drawingevt) {
        // The image is passed through unchanged under "605". On the incoming side,
        // handleEntityDrawingAction posts the rebuilt event itself instead of returning it.
        return new EntityDrawingAction("605",_clientUserName, drawingevt._image);
    }

    @Override
    public EntityLayoutAction handleCMapModifiedLayoutEvt(CMapModifiedLayoutEvt cmapLayoutevt) {

        // Each of the previous and new layouts is flattened by the three helpers. A null layout
        // yields "-1" canvas values and empty node and edge vectors, which
        // handleEntityLayoutAction reads as no layout.
        return new EntityLayoutAction("201", _clientUserName, getCanvasInformation(cmapLayoutevt._modifyLayoutRequestingEvt._prvLayout),
                                                            getCanvasInformation(cmapLayoutevt._modifyLayoutRequestingEvt._newLayout),
                                                            getRestoreInfoNodeInformation(cmapLayoutevt._modifyLayoutRequestingEvt._prvLayout),
                                                            getRestoreInfoNodeInformation(cmapLayoutevt._modifyLayoutRequestingEvt._newLayout),
                                                            getRestoreInfoEdgeInformation(cmapLayoutevt._modifyLayoutRequestingEvt._prvLayout),
                                                            getRestoreInfoEdgeInformation(cmapLayoutevt._modifyLayoutRequestingEvt._newLayout));



    }

    @Override
    public EntityModifiedAction handleCMapEntityModifiedEvt(CMapEntityModifiedEvt cmapentmodevt) {
        EntityModifiedAction entityaction = null;
        // Text ("101"), styles added ("607"), styles removed ("606") and styles modified ("102")
        // each become a single action flagged "finalAction". Location events are delegated and
        // flagged "droppableAction" instead, and any other subtype returns null.
        if (cmapentmodevt instanceof CMapEntityTextModifiedEvt) {
            entityaction = new EntityModifiedAction("101", _clientUserName, cmapentmodevt._ge.getId(), ((CMapEntityTextModifiedEvt)cmapentmodevt)._text);
            entityaction.addField("finalAction", true);
        } else {
        if (cmapentmodevt instanceof CMapEntityStylesAddedEvt) {
            CMapEntityStylesAddedEvt stylesevt = (CMapEntityStylesAddedEvt)cmapentmodevt;
            entityaction = new EntityModifiedAction("607", _clientUserName, cmapentmodevt._ge.getId(), stylesevt._bModifyDefault, stylesevt._styles);
            entityaction.addField("finalAction", true);
        } else {
        if (cmapentmodevt instanceof CMapEntityStylesRemovedEvt) {
            CMapEntityStylesRemovedEvt stylesevt = (CMapEntityStylesRemovedEvt)cmapentmodevt;
            entityaction = new EntityModifiedAction("606", _clientUserName, cmapentmodevt._ge.getId(), stylesevt._bModifyDefault, stylesevt._styles);
            entityaction.addField("finalAction", true);
        } else {
        if (cmapentmodevt instanceof CMapEntityStylesModifiedEvt) {
            CMapEntityStylesModifiedEvt stylesevt = (CMapEntityStylesModifiedEvt)cmapentmodevt;
            entityaction = new EntityModifiedAction("102", _clientUserName, cmapentmodevt._ge.getId(), stylesevt._bModifyDefault, stylesevt._styles);
            entityaction.addField("finalAction", true);
        } else {
        // Only these two subtypes reach handleEntityLocationModifiedEvt, which is why that method
        // can assume its action is non-null.
        if (cmapentmodevt instanceof CMapVectorOfEntitiesLocationModifiedEvt || cmapentmodevt instanceof CMapEntityLocationModifiedEvt) {
            entityaction = handleEntityLocationModifiedEvt(cmapentmodevt);
        }}}}}
        return entityaction;
    }

    @Override
    public EntityReplacedAction handleCMapEntityReplacedEvt(CMapEntityReplacedEvt cmapreploldentevt) {
        // Only the two ids travel; the receiver looks both up in its own map.
        return new EntityReplacedAction("501", _clientUserName, cmapreploldentevt._ge.getId(), cmapreploldentevt._geNew.getId());
    }

    @Override
    public EntityModifiedAction handleCMapEntityStylesModifiedEvt(CMapEntityModifiedEvt cmapentmodevt) {
        // Always returns null; style changes are converted in handleCMapEntityModifiedEvt under
        // "102", "606" and "607".
        return null;
    }

    @Override
    public ConnectionDirectionModifiedAction handleCMapConnectionDirectionModifiedEvt(CMapConnectionDirectionModifiedEvt cmapconmod) {
        // A reversal ("702") carries only the connection id. A bidirectional change ("701") also
        // carries the new flag, which is read from the originating event; the cast requires that
        // event to be a CMapSetBidirectionalValueEvt. Other subtypes return null.
        if (cmapconmod instanceof CMapReversedConnectionDirectionEvt) {
            return new ConnectionDirectionModifiedAction("702", _clientUserName, cmapconmod._ge.getId());
        }
        if (cmapconmod instanceof CMapBidirectionalValueChangedEvt) {
            ConnectionDirectionModifiedAction conaction = new ConnectionDirectionModifiedAction("701", _clientUserName, ((CMapBidirectionalValueChangedEvt)cmapconmod)._ge.getId());
            conaction._biDirectionalValue = ((CMapSetBidirectionalValueEvt)((CMapBidirectionalValueChangedEvt)cmapconmod).getOriginatingEvt())._bidirectional;
            return conaction;
        } else {
            return null;
        }
    }

    @Override
    public CMapEvt handleEntityAddedAction(EntityAddedAction entityaddedaction, CMapComponent cmapcomp) {
        try {
            // ConvertIDsToRefs is given the action's own vector, and that same vector object
            // becomes _vEntities, so the event holds whatever the conversion leaves in it.
            cmapcomp.ConvertIDsToRefs(entityaddedaction.getVectorOfEntities());
            CMapAddVectorOfEntitiesEvt cmapaddevt = new CMapAddVectorOfEntitiesEvt(_parentModule);
            cmapaddevt._cmapComp = cmapcomp;
            cmapaddevt._bTransient = entityaddedaction.getTransientValue();
            cmapaddevt._vEntities = entityaddedaction.getVectorOfEntities();
            cmapaddevt._name = entityaddedaction.getClientUserName();
            // Every incoming event rebuilt in this class carries the sender's name and
            // CMapEvt.ignoreActionId.
            cmapaddevt._actionId = CMapEvt.ignoreActionId;
            return cmapaddevt;
        }
        catch (IncompatibleVersionXcp ixcp) {
            // Version and missing-field exceptions are logged by name, and any other exception
            // prints its stack trace. Every failure path ends with null.
            System.out.println("CollaborationStorableEventHandler::handleEntityAddedAction: IncompatibleVersionXcp on handleEntityAddedAction");
        }
        catch (EssentialFieldMissingXcp excp) {
            System.out.println("CollaborationStorableEventHandler::handleEntityAddedAction: EssentialFieldMissingXcp on handleEntityAddedAction");
        }
        catch (VersionMismatchXcp vxcp) {
            System.out.println("CollaborationStorableEventHandler::handleEntityAddedAction: VersionMismatchXcp on handleEntityAddedAction");
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
        return null;
    }

    @Override
    public CMapEvt handleEntitySelectedAction(EntitySelectedAction entityselectedaction, CMapComponent cmapComp) {
        CMapSelectVectorOfEntitiesEvt cmapvectorevent = null;
        // Remote ids are resolved to local entities. If none of them exists here, no event is
        // built and null is returned.
        Vector selectedEntities = removeNonExistingEntitiesFromVector(entityselectedaction.getVectorOfEntities(), cmapComp);
        if (selectedEntities.size() > 0) {
            cmapvectorevent = new CMapSelectVectorOfEntitiesEvt(_parentModule);
            cmapvectorevent._vEntities = selectedEntities;
            cmapvectorevent._name = entityselectedaction.getClientUserName();
            cmapvectorevent._cmapComp = cmapComp;
            cmapvectorevent._actionId = CMapEvt.ignoreActionId;
        }
        return cmapvectorevent;
    }

    @Override
    public CMapEvt handleEntityDeselectedAction(EntityDeselectedAction entitydeselectedaction, CMapComponent cmapComp) {
        CMapDeselectVectorOfEntitiesEvt cmapvectorevent = null;
        // Same filtering as selection: an all-unknown list yields null.
        Vector deselectedEntities = removeNonExistingEntitiesFromVector(entitydeselectedaction.getVectorOfEntities(), cmapComp);
        if (deselectedEntities.size() > 0) {
            cmapvectorevent = new CMapDeselectVectorOfEntitiesEvt(_parentModule);
            cmapvectorevent._vEntities = deselectedEntities;
            cmapvectorevent._name = entitydeselectedaction.getClientUserName();
            cmapvectorevent._cmapComp = cmapComp;
            cmapvectorevent._actionId = CMapEvt.ignoreActionId;
        }
        return cmapvectorevent;
    }

    @Override
    public CMapEvt handleEntityDeletedAction(EntityDeletedAction entitydeletedaction, CMapComponent cmapComp) {
        CMapDeleteVectorOfEntitiesEvt cmapvectorevent = null;
        // Only entities still present locally are deleted, so a list that contains only unknown
        // ids yields null instead of an empty delete.
        Vector deletedEntities = removeNonExistingEntitiesFromVector(entitydeletedaction.getVectorOfEntities(), cmapComp);
        if (deletedEntities.size() > 0) {
            cmapvectorevent = new CMapDeleteVectorOfEntitiesEvt(_parentModule);
            cmapvectorevent._vEntities = deletedEntities;
            cmapvectorevent._cmapComp = cmapComp;
            cmapvectorevent._name = entitydeletedaction.getClientUserName();
            cmapvectorevent._actionId = CMapEvt.ignoreActionId;
        }
        return cmapvectorevent;
    }

    @Override
    public CMapEvt handleControlPointAction(ControlPointAction controlpointaction, CMapComponent cmapComp) {
        CMapModifyEntityCtrlPtEvt cmapctrlptevt = null;
        // The action carries a whole entity, but only its id is used; the event targets the local
        // entity with that id.
        ObjectId graphicalEntityId = ((GraphicalEntity)controlpointaction.getGraphicalEntity()).getId();
        GraphicalEntity ge = cmapComp.getGraphicalEntity(graphicalEntityId);
        if (ge != null) {
            // "301" becomes a location change, "303" an added point and "302" a removed point,
            // matching the codes produced by handleCMapEntityCtrlPtModifiedEvt.
            if (controlpointaction.getActionId().equals("301"))
                cmapctrlptevt = new CMapModifyEntityCtrlPtLocationEvt(_parentModule);
            else
            if (controlpointaction.getActionId().equals("303"))
                cmapctrlptevt = new CMapAddEntityCtrlPtEvt(_parentModule);
            else
            if (controlpointaction.getActionId().equals("302"))
                cmapctrlptevt = new CMapRemoveEntityCtrlPtEvt(_parentModule);
        }
        // ge and cmapctrlptevt are null if the entity is missing or the id is unknown, and null is
        // then returned.
        if (cmapctrlptevt == null) {
            return null;
        }
        cmapctrlptevt._cmapComp = cmapComp;
        cmapctrlptevt._x = controlpointaction.getX();
        cmapctrlptevt._y = controlpointaction.getY();
        cmapctrlptevt._ctrlPt = controlpointaction.getCtrlPt();
        cmapctrlptevt._ge = ge;
        cmapctrlptevt._name = controlpointaction.getClientUserName();
        cmapctrlptevt._actionId = CMapEvt.ignoreActionId;
        return cmapctrlptevt;
    }

    @Override
    public CMapEvt handleEntityModifiedAction(EntityModifiedAction entitymodifiedaction, CMapComponent cmapComp) {
        CMapEvt entityevent = null;
        String eventName = entitymodifiedaction.getActionId();
        // "103" and "604" are moves of several entities. The loop removes ids with no local entity
        // from the action's own vector and steps i back so the element that shifted into slot i is
        // checked next. Example: for ids [A, X, B] with X missing, at i=1 X is removed, i drops to
        // 0 and the increment returns it to 1, now pointing at B, so vector ends as the local A
        // and B.
        if (eventName.equals("103") || eventName.equals("604")) {
            Vector vector = new Vector();
            for (int i = 0; i < entitymodifiedaction.getVectorOfEntities().size(); i++) {
                ObjectId entityid = (ObjectId)entitymodifiedaction.getVectorOfEntities().elementAt(i);
                if (cmapComp.getGraphicalEntity(entityid) == null) {
                    entitymodifiedaction.getVectorOfEntities().removeElementAt(i);
                    i--;
                    continue;
                }
                vector.add(cmapComp.getGraphicalEntity(entityid));
            }
            // An event is built only if at least one id survives; the extension point values are
            // passed on as they are.
            if (entitymodifiedaction.getVectorOfEntities().size() > 0) {
                entityevent = new CMapModifyVectorOfEntitiesLocationEvt(_parentModule);
                ((CMapModifyVectorOfEntitiesLocationEvt)entityevent)._vEntities = vector;
                ((CMapModifyVectorOfEntitiesLocationEvt)entityevent)._vExtPointValues = entitymodifiedaction.getVExtPointValues();
                entityevent._cmapComp = cmapComp;
            }
        } else {
        // Every other code addresses a single entity by its id.
        GraphicalEntity graphicalentity = cmapComp.getGraphicalEntity(entitymodifiedaction.getEntityId());
        // Without braces this if governs the whole else-if chain below, so a missing entity or an
        // unknown id leaves entityevent null, and null is then returned after the chain.
        if (graphicalentity != null)
        if (eventName.equals("104") || eventName.equals("603")) {
            // "104" (move) and "603" (drop) both become a location change to the point carried by
            // the action.
            CMapModifyEntityLocationEvt cmapentloc = new CMapModifyEntityLocationEvt(_parentModule);
            cmapentloc._x = entitymodifiedaction.getPoint().x;
            cmapentloc._y = entitymodifiedaction.getPoint().y;
            cmapentloc._cmapComp = cmapComp;
            cmapentloc._ge = graphicalentity;
            entityevent = cmapentloc;
        } else
        if (eventName.equals("101")) {
            CMapModifyEntityTextEvt cmaptext = new CMapModifyEntityTextEvt(_parentModule);
            cmaptext._text = entitymodifiedaction.getText();
            cmaptext._ge = graphicalentity;
            cmaptext._cmapComp = cmapComp;
            entityevent = cmaptext;
        } else
        if (eventName.equals("606")) {
            CMapRemoveStylesEvt removestylesevent = new CMapRemoveStylesEvt(_parentModule);
            removestylesevent._bModifyDefault = entitymodifiedaction.getModifyDefault();
            removestylesevent._cmapComp = cmapComp;
            removestylesevent._ge = graphicalentity;
            // The cast requires the carried style to be a StyleSheet; the same holds in the add
            // branch.
            removestylesevent._styles = (StyleSheet)entitymodifiedaction.getStyle();
            entityevent = removestylesevent;
        } else
        if (eventName.equals("607") || eventName.equals("102")) {
            CMapAddStylesEvt addstyleevent = new CMapAddStylesEvt(_parentModule);
            addstyleevent._bModifyDefault = entitymodifiedaction.getModifyDefault();
            addstyleevent._cmapComp = cmapComp;
            addstyleevent._ge = graphicalentity;
            addstyleevent._styles = (StyleSheet)entitymodifiedaction.getStyle();
            entityevent = addstyleevent;
        }
        }
        // Returns null when no branch above built an event.
        if (entityevent == null) {
            return null;
        }
        entityevent._name = entitymodifiedaction.getClientUserName();
        entityevent._actionId = CMapEvt.ignoreActionId;
        return entityevent;
    }

    @Override
    public CMapEvt handleEntityLayoutAction(EntityLayoutAction ela, CMapComponent cmapComp) {
        EntityLayoutAction layoutAction = ela;
        Vector prevInfo = layoutAction.getPrevCanvasInfo();
        // Index 1 holds the width and index 0 the height, in the order getCanvasInformation writes
        // them. The strings are parsed as ints, so a non-numeric value throws
        // NumberFormatException.
        int prevCanvasWidth = Integer.parseInt((String)prevInfo.get(1));
        int prevCanvasHeight = Integer.parseInt((String)prevInfo.get(0));
        Vector newInfo = layoutAction.getNewCanvasInfo();
        int newCanvasWidth = Integer.parseInt((String)newInfo.get(1));
        int newCanvasHeight = Integer.parseInt((String)newInfo.get(0));
        // Node and edge ids are resolved against the ConceptMap behind the component's graphical
        // map.
        ConceptMap cmap = cmapComp.getGraphicalConceptMapRef().getConceptMapRef();
        RestoreInfoCMapLayout prevLayout = null;
        // A width of -1 marks a layout the sender did not have, and that layout stays null; the
        // height is not checked.
        if (prevCanvasWidth != -1) {
            Vector nodeInfos = getReconstructedRestoreInfoNode(layoutAction.getPrevNodes().elements(), cmap);
            Vector edgeInfos = getReconstructedRestoreInfoEdge(layoutAction.getPrevEdges().elements(), cmap);
            prevLayout = new RestoreInfoCMapLayout(cmapComp.getGraphicalConceptMapRef(), nodeInfos, edgeInfos, prevCanvasWidth, prevCanvasHeight);
        }
        RestoreInfoCMapLayout newLayout = null;
        if (newCanvasWidth != -1) {
            Vector nodeInfos = getReconstructedRestoreInfoNode(layoutAction.getNewNodes().elements(), cmap);
            Vector edgeInfos = getReconstructedRestoreInfoEdge(layoutAction.getNewEdges().elements(), cmap);
            newLayout = new RestoreInfoCMapLayout(cmapComp.getGraphicalConceptMapRef(), nodeInfos, edgeInfos, newCanvasWidth, newCanvasHeight);
        }
        // The constructor takes the new layout before the previous one.
        CMapModifyLayoutEvt evt = new CMapModifyLayoutEvt(_parentModule, cmapComp, newLayout, prevLayout);
        evt._name = layoutAction.getClientUserName();
        evt._actionId = CMapEvt.ignoreActionId;
        return evt;
    }

    @Override
    public void handleEntityDrawingAction(EntityDrawingAction eda, CMapComponent cmapComp) {
        try {
            // Posts the event to core directly, so the caller gets nothing back; any exception is
            // printed and swallowed.
            DrawingUpdateEvent evt = new DrawingUpdateEvent(_parentModule,
                    eda.getImage(), cmapComp);
            _core.postModuleEvt(evt);
        }
        catch (Exception xcp) {
            System.out.println("CollaborationClient :: Exception while posting CMapDrawingEvt");
            xcp.printStackTrace();
        }
    }

    @Override
    public CMapEvt handleBigNodeAction(BigNodeAction bigaction, CMapComponent cmapComp) {
        CMapEvt cmapevent = null;
        // "401" expands or shrinks the local node with the sender's flag.
        if (bigaction.getActionId().equals("401")) {
            CMapExpandShrinkBigNode cmapexpevt = new CMapExpandShrinkBigNode(_parentModule);
            cmapexpevt._bExpand = bigaction.isNodeExpanded();
            cmapexpevt._ge = cmapComp.getGraphicalEntity(bigaction.getNodeId());
            cmapevent = cmapexpevt;
        } else if (bigaction.getActionId().equals("402")) {
            CMapAddVectorOfNodesToBigNodeEvt cmapaddvectorevent = new CMapAddVectorOfNodesToBigNodeEvt(_parentModule);
            // "402": the parent and each child are resolved locally. Child ids are rebuilt from
            // their string form with new ObjectId(toString()), and a child not found here is added
            // as null.
            ObjectId parentId = bigaction.getNodeId();
            cmapaddvectorevent._geBigNode = (GraphicalNode)cmapComp.getGraphicalEntity(parentId);
            Enumeration enumeration = bigaction.getVectorOfEntities().elements();
            Vector vector = new Vector();
            while (enumeration.hasMoreElements())  {
                ObjectId currentId = new ObjectId(enumeration.nextElement().toString());
                vector.addElement(cmapComp.getGraphicalEntity(currentId));
            }
            // Before the add event is returned, a separate event that expands the parent is posted
            // to core here. Any failure while posting it is ignored.
            CMapExpandShrinkBigNode cmapexpevt = new CMapExpandShrinkBigNode(_parentModule);
            cmapexpevt._bExpand = true;
            cmapexpevt._ge = cmapComp.getGraphicalEntity(parentId);
            cmapexpevt._cmapComp = cmapComp;
            try {
                _core.postModuleEvt(cmapexpevt);
            } catch (Exception ex) {
            }
            cmapaddvectorevent._vNodes = vector;
            cmapevent = cmapaddvectorevent;
        } else if (bigaction.getActionId().equals("403")) {
            // "403" carries no parent, so the big node is left null, as the outgoing side may also
            // send it.
            CMapRemoveVectorOfNodesFromBigNodeEvt cmapremovevectorevent = new CMapRemoveVectorOfNodesFromBigNodeEvt(_parentModule);
            cmapremovevectorevent._geBigNode = null;
            Enumeration enumeration = bigaction.getVectorOfEntities().elements();
            Vector vector = new Vector();
            while (enumeration.hasMoreElements())  {
                ObjectId currentId = new ObjectId(enumeration.nextElement().toString());
                vector.addElement(cmapComp.getGraphicalEntity(currentId));
            }
            cmapremovevectorevent._vNodes = vector;
            cmapevent = cmapremovevectorevent;
        }
        // The shared fields are set once, for whichever branch ran.
        cmapevent._cmapComp = cmapComp;
        cmapevent._name = bigaction.getClientUserName();
        cmapevent._actionId = CMapEvt.ignoreActionId;
        return cmapevent;
    }

    @Override
    public CMapEvt handleEntityReplacedAction(EntityReplacedAction entityreplacedaction, CMapComponent cmapComp) {
        CMapReplaceEntityEvt cmapreplaceevent = new CMapReplaceEntityEvt(_parentModule);
        cmapreplaceevent._cmapComp = cmapComp;
        // Both entities are looked up by id; either may be null when absent here, and the event is
        // still returned.
        cmapreplaceevent._ge = cmapComp.getGraphicalEntity(entityreplacedaction.getOldEntityId());
        cmapreplaceevent._geNew = cmapComp.getGraphicalEntity(entityreplacedaction.getNewEntityId());
        cmapreplaceevent._name = entityreplacedaction.getClientUserName();
        cmapreplaceevent._actionId = CMapEvt.ignoreActionId;
        return cmapreplaceevent;
    }

    @Override
    public CMapEvt handleConnectionDirectionModifiedAction(ConnectionDirectionModifiedAction conndirmods, CMapComponent cmapComp) {
        CMapModifyConnectionDirectionEvt modifiedEvt = null;
        // "701" sets the carried bidirectional flag, "702" reverses the direction, and any other
        // code returns null before the component is touched.
        if (conndirmods.getActionId().equals("701")) {
            modifiedEvt = new CMapSetBidirectionalValueEvt(_parentModule);
            ((CMapSetBidirectionalValueEvt) modifiedEvt)._bidirectional = conndirmods._biDirectionalValue;
        } else if (conndirmods.getActionId().equals("702")) {
            modifiedEvt = new CMapReverseConnectionDirectionEvt(_parentModule);
        } else {
            return modifiedEvt;
        }
        modifiedEvt._cmapComp = cmapComp;
        modifiedEvt._ge = cmapComp.getGraphicalEntity(conndirmods.getEntityId());
        modifiedEvt._actionId = CMapEvt.ignoreActionId;
        return modifiedEvt;
    }

    /**
     * Finalizes a move of several entities when they are dropped. A null or empty event, or no
     * cached move, yields null. Otherwise ids in the cached action that are not among the dropped
     * entities are removed in place, stepping the index back after each removal. Example: cached
     * ids [A, B, C] with A and C dropped removes B and keeps [A, C].
     */
    public EntityModifiedAction handleCMapDroppedVectorOfEntitiesEvt(CMapDroppedVectorOfEntitiesEvt e) {
        EntityModifiedAction action = null;
        if (e._vEntities == null || e._vEntities.size() == 0) {
            return action;
        }
        // Taking the cached action also clears the cache, resets both location fields and marks
        // the action "finalAction".
        action = getFinalEntityLocationModifiedAction();
        if (action == null) {
            return action;
        }
        for (int actionEntities = 0; actionEntities < action.getVectorOfEntities().size(); actionEntities++) {
            boolean found = false;
            ObjectId actionEntityId = (ObjectId) action.getVectorOfEntities().elementAt(actionEntities);
            for (int eventEntities = 0; eventEntities < e._vEntities.size(); eventEntities++) {
                ObjectId evtEntityId = ((GraphicalEntity) e._vEntities.elementAt(eventEntities)).getId();
                if (actionEntityId.equals(evtEntityId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                action.getVectorOfEntities().removeElementAt(actionEntities);
                --actionEntities;
            }
        }
        return action;
    }

    public EntityModifiedAction handleCMapDroppedEntityEvt(CMapDroppedEntityEvt e) {
        // Guards against a missing event, entity or mouse event, returning null.
        if (e == null || e._ge == null || e._mevt == null) {
            return null;
        }
        // The mouse position is the default; a PositionalEntity replaces it with its own X and Y.
        int x = e._mevt.getX();
        int y = e._mevt.getY();
        if (e._ge instanceof PositionalEntity) {
            x = ((PositionalEntity) e._ge).getX();
            y = ((PositionalEntity) e._ge).getY();
        }
        EntityModifiedAction action = new EntityModifiedAction("603", _clientUserName, e._ge.getId(), x, y);
        // Attaches the size and count gathered from the drag's earlier moves, then resets both.
        // Example: after three move actions the drop sends counter "3", and the next drag starts
        // again from 0.
        action.addField("locationEvtSize", String.valueOf(_locationModifiedSize));
        action.addField("locationEvtCounter", String.valueOf(_locationModifiedCounter));
        _locationModifiedCounter = 0;
        _locationModifiedSize = 0;
        return action;
    }

    /**
     * Builds the droppable action for a move.
     */
    private EntityModifiedAction handleEntityLocationModifiedEvt(CMapEntityModifiedEvt cmapentmodevt) {
        EntityModifiedAction entityaction = null;
        if (cmapentmodevt instanceof CMapVectorOfEntitiesLocationModifiedEvt) {
            CMapVectorOfEntitiesLocationModifiedEvt vectorevent = (CMapVectorOfEntitiesLocationModifiedEvt)cmapentmodevt;
            // For several entities, their ids are sent under "103" with the extension point
            // values. A copy with its own id vector is cached, so the filtering in
            // handleCMapDroppedVectorOfEntitiesEvt does not change the vector of the action
            // already returned; the extension point vector is shared.
            Vector vEntities = new Vector(vectorevent._vEntities.size());
            Vector extPointValues = vectorevent._vExtPointValues;
            for (Enumeration enumeration = ((CMapVectorOfEntitiesLocationModifiedEvt)cmapentmodevt)._vEntities.elements(); enumeration.hasMoreElements(); vEntities.add(((GraphicalEntity)enumeration.nextElement()).getId()));
            entityaction = new EntityModifiedAction("103", _clientUserName, vEntities, extPointValues);
            _cachedEntityModifiedAction = new EntityModifiedAction("103", _clientUserName, new Vector(vEntities), extPointValues);
        } else
        if (cmapentmodevt instanceof CMapEntityLocationModifiedEvt) {
            CMapEntityLocationModifiedEvt locationevent = (CMapEntityLocationModifiedEvt)cmapentmodevt;
            // A single entity is sent under "104" with its new coordinates and is not cached.
            entityaction = new EntityModifiedAction("104", _clientUserName, cmapentmodevt._ge.getId(), locationevent._x, locationevent._y);
        }
        // The size is the serialized byte count of the action before the extra fields are added.
        // The counter counts move actions since the last reset, and both are attached as strings.
        _locationModifiedSize = estimateObjectSize(entityaction);
        _locationModifiedCounter++;
        entityaction.addField("locationEvtSize", String.valueOf(_locationModifiedSize));
        entityaction.addField("locationEvtCounter", String.valueOf(_locationModifiedCounter));
        entityaction.addField("droppableAction", true);
        return entityaction;
    }

    private Vector getCanvasInformation(RestoreInfoCMapLayout cmapLayout) {
        Vector result = new Vector();
        if (cmapLayout != null) {
            // Height goes at index 0 and width at index 1. Example: a 600-high, 800-wide canvas
            // gives ["600", "800"], and a null layout gives ["-1", "-1"].
            result.add(0, String.valueOf(cmapLayout.getCanvasHeight()));
            result.add(1, String.valueOf(cmapLayout.getCanvasWidth()));
        } else {
            result.add(0, String.valueOf(-1));
            result.add(1, String.valueOf(-1));
        }
        return result;
    }

    /**
     * Each edge becomes [connection id string, points vector, saved coordinates vector, style as a
     * string], the order getReconstructedRestoreInfoEdge reads back.
     */
    private Vector getRestoreInfoEdgeInformation(RestoreInfoCMapLayout cmapLayout) {
        Vector result = new Vector();
        if (cmapLayout != null) {
            Enumeration elems = cmapLayout.getRestoreInfosEdges();
            while (elems.hasMoreElements()) {
                RestoreInfoEdge redge = (RestoreInfoEdge) elems.nextElement();
                Vector edgeVector = new Vector();
                edgeVector.add(0, redge.getGraphicalConnection().getConnectionRef().getId().toString());
                Vector points = new Vector();
                // These for headers copy each enumeration into a Vector, so their bodies are
                // empty.
                for (Enumeration pointElems = redge.getPoints(); pointElems.hasMoreElements(); points.addElement(pointElems.nextElement())) {
                }
                edgeVector.add(1, points);
                Vector coord = new Vector();
                for (Enumeration coordElems = redge.getSavedCoordinates(); coordElems.hasMoreElements(); coord.addElement(coordElems.nextElement())) {
                }
                edgeVector.add(2, coord);
                edgeVector.add(3, String.valueOf(redge.getStyle().intValue()));
                result.add(edgeVector);
            }
        }
        return result;
    }

    /**
     * Each node becomes [id string, class name without package, x, y], with the numbers as
     * strings. The class name later selects the concept or linking-phrase lookup.
     */
    private Vector getRestoreInfoNodeInformation(RestoreInfoCMapLayout cmapLayout) {
        Vector result = new Vector();
        if (cmapLayout != null) {
            Enumeration elems = cmapLayout.getRestoreInfosNodes();
            while (elems.hasMoreElements()) {
                RestoreInfoNode rin = (RestoreInfoNode) elems.nextElement();
                Node node = rin.getGNode().getNodeRef();
                Vector nodeVector = new Vector();
                nodeVector.add(0, node.getId().toString());
                nodeVector.add(1, getClassNameWithoutPackage(node.getClass()));
                nodeVector.add(2, String.valueOf(rin.getX()));
                nodeVector.add(3, String.valueOf(rin.getY()));
                result.add(nodeVector);
            }
        }
        return result;
    }

    private String getClassNameWithoutPackage(Class className) {
        // The offset is the package string's length minus one. Example: for "class
        // nlk.base.Concept", "package nlk.base" is 16 long, so substring(15) gives "Concept".
        return className.toString().substring(className.getPackage().toString().length() - 1, className.toString().length());
    }

    /**
     * Serializes the object into memory and returns the byte count as a rough size, or 0 when
     * serialization throws. The count is read right after writeObject.
     */
    private int estimateObjectSize(Object o) {
        int size = 0;
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(byteOutput);
            output.writeObject(o);
            size = byteOutput.size();
            byteOutput.close();
            output.close();
        } catch (Exception xcp) {
            System.out.println("CollaborationStorableEventHandler::estimateObjectSize: Exception while calculating object size.");
            xcp.printStackTrace();
        }
        return size;
    }

    /**
     * Accepts elements that are GraphicalEntity or ObjectId and returns, in input order, the local
     * entities found for them, not the input objects. Unresolved elements are dropped, and an
     * empty input gives an empty result.
     */
    private Vector removeNonExistingEntitiesFromVector(Vector vector, CMapComponent cmc) {
        Enumeration elems = vector.elements();
        Vector resultVector = new Vector();
        while (elems.hasMoreElements()) {
            ObjectId currentId = null;
            Object nextObject = elems.nextElement();
            if (nextObject instanceof GraphicalEntity) {
                currentId = ((GraphicalEntity) nextObject).getId();
            } else if (nextObject instanceof ObjectId) {
                currentId = (ObjectId) nextObject;
            }
            GraphicalEntity ge = cmc.getGraphicalEntity(currentId);
            if (ge != null) {
                resultVector.add(ge);
            }
        }
        return resultVector;
    }

    /**
     * Reverses getRestoreInfoEdgeInformation. An unknown connection id still adds an entry, with a
     * null connection.
     */
    private Vector getReconstructedRestoreInfoEdge(Enumeration edgeInfo, ConceptMap cmap) {
        Vector result = new Vector();
        while (edgeInfo.hasMoreElements()) {
            Vector currentInfo = (Vector) edgeInfo.nextElement();
            ObjectId edgeId = new ObjectId((String) currentInfo.get(0));
            GraphicalConnection gconn = getGraphicalConnectionFromId(edgeId, cmap);
            Vector vPts = (Vector) currentInfo.get(1);
            Vector vPtsXP = (Vector) currentInfo.get(2);
            Integer style = Integer.valueOf((String) currentInfo.get(3));
            result.add(new RestoreInfoEdge(gconn, vPts, vPtsXP, style));
        }
        return result;
    }

    /**
     * Reverses getRestoreInfoNodeInformation, parsing x and y back to ints; an unknown id gives a
     * null node in the entry.
     */
    private Vector getReconstructedRestoreInfoNode(Enumeration nodeInfo, ConceptMap cmap) {
        Vector result = new Vector();
        while (nodeInfo.hasMoreElements()) {
            Vector currentInfo = (Vector) nodeInfo.nextElement();
            ObjectId nodeId = new ObjectId((String) currentInfo.get(0));
            String nodeType = (String) currentInfo.get(1);
            GraphicalNode gn = (GraphicalNode) getGraphicalNodeFromId(nodeId, cmap, nodeType);
            int x = Integer.parseInt((String) currentInfo.get(2));
            int y = Integer.parseInt((String) currentInfo.get(3));
            result.add(new RestoreInfoNode(gn, x, y));
        }
        return result;
    }

    private GraphicalConnection getGraphicalConnectionFromId(ObjectId id, ConceptMap cmap) {
        GraphicalConnection result = null;
        try {
            Connection conn = cmap.getConnectionRef(id);
            // Takes the first graphical representation of the connection; a connection not found
            // yields null.
            result = (GraphicalConnection) conn.getGraphicalRepRefs().nextElement();
        } catch (ItemNotFoundXcp xcp) {
        }
        return result;
    }

    private GraphicalEntity getGraphicalNodeFromId(ObjectId id, ConceptMap cmap, String type) {
        GraphicalEntity result = null;
        // Only the exact name "Concept" selects a concept lookup; any other name is looked up as a
        // linking phrase. Either lookup returns the first graphical representation, or null when
        // not found.
        if (type.equals("Concept")) {
            try {
                Concept cpt = cmap.getConceptRef(id);
                result = (GraphicalEntity) cpt.getGraphicalRepRefs().nextElement();
            } catch (ItemNotFoundXcp xcp) {
            }
        } else {
            try {
                LinkingPhrase lp = cmap.getLinkingPhraseRef(id);
                result = (GraphicalEntity) lp.getGraphicalRepRefs().nextElement();
            } catch (ItemNotFoundXcp xcp) {
            }
        }
        return result;
    }

    /**
     * Hands out the cached move action once: the cache is cleared, both location fields are reset
     * and the action is marked final. Later calls return null until the next move of several
     * entities.
     */
    private EntityModifiedAction getFinalEntityLocationModifiedAction() {
        EntityModifiedAction action = _cachedEntityModifiedAction;
        if (action != null) {
            _locationModifiedCounter = 0;
            _locationModifiedSize = 0;
            _cachedEntityModifiedAction = null;
            action.addField("finalAction", true);
        }
        return action;
    }
    /**
     * Number of move actions built since the last drop or finalization.
     */
    protected int _locationModifiedCounter = 0;
    /**
     * Serialized size of the most recent move action, in bytes.
     */
    protected int _locationModifiedSize = 0;
    private core.base.Module _parentModule;
    /**
     * Copy of the latest "103" action, waiting for the drop that finalizes it.
     */
    private EntityModifiedAction _cachedEntityModifiedAction;
    private Core _core;
    private String _clientUserName;

}

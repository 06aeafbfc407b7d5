package nlk.cmap;
import core.exception.InvalidParameterXcp;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import nlk.base.Connection;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityEditLockModifiedEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapLinkingPhraseAddedEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapModifyConceptTextEvt;
import nlk.event.cmap.CMapModifyEntityEditLockEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapModifyEntityRelativeLocationEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLinkingPhraseTextEvt;
import nlk.event.cmap.CMapModifySelectedRelativeLocationEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesEditLockEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapNewConnectionStartedEvt;
import nlk.event.cmap.CMapResourceGroupAddedEvt;
import nlk.event.cmap.CMapResourceLinkAddedEvt;
import nlk.event.cmap.CMapStartNewConnectionEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesEditLockModifiedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapUpdateListener;

/**
 * Render module for concept map edits. Each handler checks edit rights, applies the change to the
 * event's CMapComponent and replies with a result event that carries undo events. Some paths
 * return without replying at all.
 */
public class CMapRenderMod implements core.base.Module, CMapUpdateListener
{

    public CMapComponent _cmcOrigin = null;

    public Point _ptOrigin = null;

    public CMapComponent _cmcLastUpdate = null;

    /**
     * Read by hndlStopTextEditNode as the text to restore on undo. Together with _origTextStyles
     * it must hold the pre-edit state when a text edit stops.
     */
    protected String _origText = "????";

    /**
     * Must be non-null when a text edit stops, because hndlStopTextEditNode clones it
     * unconditionally.
     */
    protected Vector _origTextStyles = null;

    /**
     * Parallel to _origGroupNodeCenters: entity i is restored to center i. Both are cleared after
     * one use, so their undo is emitted only once.
     */
    protected Vector _origGroupNodes = null;

    protected Vector _origGroupNodeCenters = null;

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
        if (cme._cmapComp.getEditMode() == 4)
        {
            // Only edit mode 4 is checked here. In every other mode, stopping a text edit goes
            // ahead.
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

        // A null node ends the handler without any reply.
        GraphicalNode gn = cmc.stopTextEditNode();
        if (gn == null) return;

        CMapEntityTextModifiedEvt cmtm = null;
        CMapModifyEntityTextEvt undoEvt = null;
        // Any node that is not a concept is treated as a linking phrase.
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
        cmtm._text = gn.getNodeLabel();
        // Styles are stored as their toString form.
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
        // The clone keeps the undo event's styles independent of later changes to the field.
        undoEvt._localStyles = (Vector) _origTextStyles.clone();
        cmtm._undoEvents.add(undoEvt);

        if (_origGroupNodes != null)
        {
            CMapModifyVectorOfEntitiesLocationEvt undoCmvel =
                new CMapModifyVectorOfEntitiesLocationEvt(this);
            undoCmvel._actionId = cme._actionId;
            undoCmvel._cmapComp = cme._cmapComp;
            // These vectors are handed to the undo event as they are. The fields are nulled right
            // after, so this module no longer refers to them.
            undoCmvel._vEntities = _origGroupNodes;
            undoCmvel._vExtPointValues = _origGroupNodeCenters;
            cmtm._undoEvents.add(undoCmvel);
            _origGroupNodeCenters = null;
            _origGroupNodes = null;
        }
        cme.reply(cmtm);
    }

    public void hndlModifyEnitityLocation(CMapModifyEntityLocationEvt cme)
    {
        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() != 0)
        {
            // Rights rule: mode 0 allows everything. Mode 3 allows only modules named in the
            // edit-mode module list. Mode 4 asks the authenticator. Any other nonzero mode denies.
            boolean bEditable = false;
            int editMode = cme._cmapComp.getEditMode();

            if (editMode == 3)
            {

                Vector ModList = cme._cmapComp.getEditModeModuleList();
                // With no module list, mode 3 denies every module.
                if (ModList == null) bEditable = false;
                else if (ModList.contains
                    (cme.getOriginatingModule().getName()))
                    bEditable = true;

            }
            else if (editMode == 4)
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
            if (!(cme instanceof CMapModifySelectedRelativeLocationEvt))
            {
                // Relative moves other than moves of the selection are dropped with no reply.
                return;
            }

            // The result table holds parallel vectors under "moved_entities", "orig_pos_info" and
            // "new_pos_info". An optional "is_transient_action" flag sits beside them.
            htMoved = cmc.moveSelectedGraphicalEntitysBy(cme._x, cme._y);
            vMoved = (Vector) htMoved.get("moved_entities");
            vOrigLoc = (Vector) htMoved.get("orig_pos_info");
            vNewLoc = (Vector) htMoved.get("new_pos_info");
            // If nothing moved, no reply is sent.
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
            // vOrigLoc first carries the target point (cme._x, cme._y) as the destination. It is
            // then replaced by the positions the entity had before the move.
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

        // A missing transient flag counts as false.
        Boolean BTransient = (Boolean) htMoved.get("is_transient_action");
        if (BTransient == null) BTransient = false;

        CMapEntityLocationModifiedEvt cmle = null;

        // Several moved entities get a vector event with _ge left null. A single one gets its new
        // x/y taken from the first new position.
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

        // Events carrying CMapEvt.ignoreActionId, matched by reference, get no undo event.
        if (cme._actionId != null
            && cme._actionId == CMapEvt.ignoreActionId);
        else if (vMoved == null || vMoved.isEmpty());
        else
        {
            // Undo is always a vector location event that puts every moved entity back at its
            // original position, even for a single entity.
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

    public void hndlModifyEntityEditLock(CMapModifyEntityEditLockEvt cme)
    {
        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() != 0)
        {
            // Same rights rule as for location changes.
            boolean bEditable = false;
            int editMode = cme._cmapComp.getEditMode();

            if (editMode == 3)
            {

                Vector ModList = cme._cmapComp.getEditModeModuleList();
                if (ModList == null) bEditable = false;
                else if (ModList.contains
                    (cme.getOriginatingModule().getName()))
                    bEditable = true;

            }
            else if (editMode == 4)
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

        // The returned vector replaces the requested one. When it is null or empty, no reply is
        // sent at all.
        vEntities = cme._cmapComp.changeEntityEditLockTo
            (vEntities, cme._locked);

        if (vEntities == null || vEntities.isEmpty());
        else
        {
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
                // Undo sets the opposite lock state on the same entities.
                undoEvt._locked = !cme._locked;
                cmle._undoEvents.add(undoEvt);
            }
            cme.reply(cmle);
        }
    }

    public void hndlAddEntity(CMapAddEntityEvt cme)
    {
        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() != 0)
        {
            // Same rights rule as for location changes.
            boolean bEditable = false;
            int editMode = cme._cmapComp.getEditMode();

            if (editMode == 3)
            {

                Vector ModList = cme._cmapComp.getEditModeModuleList();
                if (ModList == null) bEditable = false;
                else if (ModList.contains
                    (cme.getOriginatingModule().getName()))
                    bEditable = true;

            }
            else if (editMode == 4)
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

        Vector vConnections = new Vector<>(10);
        Vector vNodes = new Vector<>(10);
        Enumeration en = vEntitiesToAdd.elements();
        GraphicalEntity ge = null;
        while (en.hasMoreElements())
        {
            // indentify all nodes and connections
            ge = (GraphicalEntity) en.nextElement();
            // Only nodes and connections are sorted out here. Other entities stay in
            // vEntitiesToAdd as they are.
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

        ObjectId contId =
            cme._cmapComp.getGraphicalConceptMapRef().getId();
        // examine node "links" determine if "links" should 
        // be added as well to this graphical concept map
        while (!vNodes.isEmpty())
        {
            // Worklist: each node taken off vNodes is made sure to be in vEntitiesToAdd. Nodes
            // inside a big node that have a representation in this map are queued. The node's
            // incoming and outgoing connections that have one are collected.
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
            // Every copy of the connection is removed. It is re-added once, and only if the
            // component does not already hold it, so connections end up after all nodes and
            // existing ones are not added twice.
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
            vEntitiesAdded = cmc.addVectorOfGraphicalEntities
                (vEntitiesToAdd, cme._geAddTo, cme._bTransient, true);
        }
        catch (Exception xcp)
        {
            aXcp = xcp;
        }

        // An add that throws nothing but yields no entities is still reported as a failure on
        // "_ge".
        if (aXcp == null && (vEntitiesAdded == null ||
            vEntitiesAdded.size() <= 0))
        {
            aXcp = new nlk.exception.InvalidParameterXcp("_ge");
        }

        CMapEntityAddedEvt cmea = null;
        CMapDeleteEntityEvt undoEvt = null;
        // On failure or a multi-entity add, the reply names the requested _ge. A single add names
        // the entity actually added.
        ge = cme._ge;

        if (aXcp == null)
        {
            // Undo deletes exactly the entities that were added, not the ones requested.
            undoEvt = new CMapDeleteVectorOfEntitiesEvt(this);
            undoEvt._actionId = cme._actionId;
            undoEvt._cmapComp = cme._cmapComp;
            undoEvt._ge = cme._ge;
            undoEvt._name = cme._name;
            ((CMapDeleteVectorOfEntitiesEvt) undoEvt)._vEntities =
                vEntitiesAdded;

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
                    // Fallback for an added entity of none of the listed kinds.
                    cmea = new CMapEntityAddedEvt(this);
                }
            }
        }
        else
        {
            // On failure the reply is a plain added event carrying the exception, and no undo
            // event is attached.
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

    public void hndlStartNewConnection
            (CMapStartNewConnectionEvt cme)
    {
        // A reply is always sent. Missing rights set _xcp on it instead of returning early.
        CMapNewConnectionStartedEvt reply =
            new CMapNewConnectionStartedEvt(this);
        reply._actionId = cme._actionId;
        reply._cmapComp = cme._cmapComp;
        reply._ge = cme._ge;
        reply._name = cme._name;
        reply._xcp = null;

        // do we have necessary rights to 
        // perform action
        if (cme._cmapComp.getEditMode() != 0)
        {
            // Same rights rule as for location changes.
            boolean bEditable = false;
            int editMode = cme._cmapComp.getEditMode();

            if (editMode == 3)
            {

                Vector ModList = cme._cmapComp.getEditModeModuleList();
                if (ModList == null) bEditable = false;
                else if (ModList.contains
                    (cme.getOriginatingModule().getName()))
                    bEditable = true;

            }
            else if (editMode == 4)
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
            // Records where the connection began. _cmcLastUpdate starts as the origin component.
            _cmcOrigin = _cmcLastUpdate = cme._cmapComp;
            _ptOrigin = cme._pt;
            if (cme._ge instanceof GraphicalNode)
            {
                // From a node, the origin is its connection point 0 in the component's drawing
                // context rather than the raw point. startNewConnection still receives cme._pt.
                _ptOrigin = ((GraphicalNode)
                    cme._ge).getConnectionPoint
                        (cme._cmapComp.getDrawingContext(), 0);
            }
            _cmcOrigin.startNewConnection(cme._ge, cme._pt, cme._iEnd);
        }

        cme.reply(reply);
    }
}

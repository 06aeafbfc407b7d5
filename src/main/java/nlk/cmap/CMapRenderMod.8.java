package nlk.cmap;

import core.base.Module;
import java.util.Enumeration;
import java.util.Vector;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapEntityHiddenEvt;
import nlk.event.cmap.CMapEntityShownEvt;
import nlk.event.cmap.CMapEntitySmartlyHiddenEvt;
import nlk.event.cmap.CMapEntitySmartlyShownEvt;
import nlk.event.cmap.CMapEntityTransparencyModifiedEvt;
import nlk.event.cmap.CMapEntityTransparencySmartlySetEvt;
import nlk.event.cmap.CMapEntityVisibilityModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapHideEntityEvt;
import nlk.event.cmap.CMapHideVectorOfEntitiesEvt;
import nlk.event.cmap.CMapModifyEntityTransparencyEvt;
import nlk.event.cmap.CMapModifyEntityVisibilityEvt;
import nlk.event.cmap.CMapSetVectorOfEntitiesTransparencyEvt;
import nlk.event.cmap.CMapShowEntityEvt;
import nlk.event.cmap.CMapShowVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSmartlyHideEntityEvt;
import nlk.event.cmap.CMapSmartlyHideVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSmartlySetEntityTransparencyEvt;
import nlk.event.cmap.CMapSmartlySetVectorOfEntitiesTransparencyEvt;
import nlk.event.cmap.CMapSmartlyShowEntityEvt;
import nlk.event.cmap.CMapSmartlyShowVectorOfEntitiesEvt;
import nlk.event.cmap.CMapVectorOfEntitiesHiddenEvt;
import nlk.event.cmap.CMapVectorOfEntitiesShownEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSmartlyHiddenEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSmartlyShownEvt;
import nlk.event.cmap.CMapVectorOfEntitiesTransparencySetEvt;
import nlk.event.cmap.CMapVectorOfEntitiesTransparencySmartlySetEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapUpdateListener;

public class CMapRenderMod implements Module, CMapUpdateListener {

    /**
     * Handles requests to change the visibility of entities.
     */
    public void hndlEntityVisibilityEvts(CMapModifyEntityVisibilityEvt e) {
        // in edit mode 4 the event must be authorized first
        boolean bEditable = true;
        // Only edit mode 4 consults the authenticator; every other mode accepts all requests.
        if (e._cmapComp.getEditMode() == 4) {
            CMapEventAuthenticator evtAuth;
            evtAuth =
                    e._cmapComp.getEditModeCMapEventAuthenticator();
            if (!evtAuth.isEventAllowed(e))
                bEditable = false;
        }
        // The rejection reply carries an InvalidEditModeXcp, and no entity has been changed at
        // this point.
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
        // The smart variants reply with the entities the recursion actually changed. This can
        // include entities that were never requested and omit requested ones that were left as
        // they were.
        if (e instanceof CMapSmartlyShowVectorOfEntitiesEvt evt) {
            Vector v = new Vector(3);
            Enumeration en = evt._vEntities.elements();
            while (en.hasMoreElements())
                v.addAll(smartlyShowEntity((GraphicalEntity) en.nextElement(),
                        e._cmapComp, e._actionId));
            // The recursion may touch entities anywhere on the map, so everything is redrawn once
            // after all changes.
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
                // Only transparent entities are made visible; the others are left untouched. The
                // reply still echoes the full requested vector.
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
                    // An expanded node is collapsed before it is hidden.
                    if (ge instanceof GraphicalNode && ((GraphicalNode) ge).isExpanded())
                        ((GraphicalNode) ge).setExpandedStatus(false);
                    ge.setEntityVisible(false);
                }
            }
            evt3._cmapComp.redrawAll();
            replyEvent = new CMapVectorOfEntitiesHiddenEvt();
            ((CMapVectorOfEntitiesHiddenEvt) replyEvent)._vEntities = evt3._vEntities;
        } else if (e instanceof CMapShowEntityEvt evt4) {
            // A single plain change redraws only that entity, since nothing else is modified.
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
        } else if (e instanceof CMapModifyEntityVisibilityEvt evt6) {
            // Visibility is set unconditionally here, unlike the show and hide branches above.
            evt6._ge.setEntityVisible(evt6._visible);
            evt6._cmapComp.redrawEntity(evt6._ge);
            replyEvent = new CMapEntityVisibilityModifiedEvt();
            replyEvent._visible = evt6._visible;
        }
        if (replyEvent != null) {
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
        Vector v = new Vector(3);
        // Representations are looked up in the same graphical container as ge, so the recursion
        // never leaves this map view.
        ObjectId gcId = ge.getGraphicalContainerId();
        if (ge instanceof GraphicalConnection) {
            System.out.println("GraphicalConnection");
            GraphicalConnection gc = (GraphicalConnection) ge;
            // A connection is shown only when neither end node is transparent. Otherwise it stays
            // as it is, even if it was requested directly.
            if (!gc.getFirstGraphicalNodeRef().isTransparent() && !gc.getSecondGraphicalNodeRef().isTransparent())
                if (ge.isTransparent()) {
                    ge.setEntityVisible(true);
                    v.addElement(ge);
                }
        } else if (ge instanceof GraphicalLinkingPhrase) {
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
                    // Nodes nested in a big node are shown only when the phrase itself changes
                    // state here.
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
                // The qualifying connections on both sides are shown even when the phrase itself
                // was already non-transparent.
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
            // A node's connections are walked even if the node was not transparent. Through a
            // linking phrase the recursion goes to the phrase so that the phrase and its
            // connections appear together; otherwise it goes to the connection alone.
            if (ge instanceof GraphicalNode) {
                if (ge.isTransparent()) {
                    ge.setEntityVisible(true);
                    v.addElement(ge);
                    Node n = ((GraphicalNode) ge).getNodeRef();
                    // Nested nodes of a big node are shown along with it, each by the same
                    // recursive rules.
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
        Vector v = new Vector(3);
        // An entity that is already hidden yields an empty vector. This is the only point where
        // the mutual recursion ends.
        if (!ge.isVisible())
            return v;
        // The entity is marked hidden before any recursion, so the early return above stops cycles
        // such as node, connection, phrase, connection, node. The end-phrase checks below also
        // rely on this connection already counting as hidden.
        ge.setEntityVisible(false);
        v.addElement(ge);
        // only nodes carry a node reference; connections have none
        Node node = ge instanceof GraphicalNode ? ((GraphicalNode) ge).getNodeRef() : null;
        ObjectId gcId = ge.getGraphicalContainerId();
        // Nodes nested in a big node are hidden along with it.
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
            // A linking phrase at the source end is hidden only when none of its outgoing
            // connections is still visible. For example, hiding P->B in A->P->B hides P, and
            // through P also A->P, while the concept A stays visible.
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
            // A linking phrase at the target end is hidden only when none of its incoming
            // connections is still visible. Concept nodes at either end are never hidden from
            // here.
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
            // Hiding a node hides every connection touching it, and each of those then hides any
            // end phrase left without visible links. For example, hiding A in A->P->B hides A->P,
            // then P and P->B, and leaves B visible.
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
        // As with visibility, only edit mode 4 requires authorization.
        if (e._cmapComp.getEditMode() == 4) {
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
                // Every entity gets the same level with no condition. The reply echoes the
                // requested vector.
                ge.setTransparencyLevel(evt2._transparency);
            }
            evt2._cmapComp.redrawAll();
            replyEvent = new CMapVectorOfEntitiesTransparencySetEvt();
            ((CMapVectorOfEntitiesTransparencySetEvt) replyEvent)._vEntities = evt2._vEntities;
        } else if (e instanceof CMapModifyEntityTransparencyEvt evt3) {
            evt3._ge.setTransparencyLevel(evt3._transparency);
            evt3._cmapComp.redrawEntity(evt3._ge);
            replyEvent = new CMapEntityTransparencyModifiedEvt();
        }

        if (replyEvent != null) {
            replyEvent._actionId = e._actionId;
            replyEvent._cmapComp = e._cmapComp;
            replyEvent._ge = e._ge;
            // The requested transparency is copied into every reply, including replies for the
            // smart variants.
            replyEvent._transparency = e._transparency;
            e.reply(replyEvent);
        }
    }

}

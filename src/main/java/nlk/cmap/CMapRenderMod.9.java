package nlk.cmap;

import java.util.Enumeration;
import java.util.Vector;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapBidirectionalValueChangedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapModifyConnectionDirectionEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapReverseVectorOfConnectionsEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapReversedVectorOfConnectionsEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapUpdateListener;

public class CMapRenderMod
        implements core.base.Module, CMapUpdateListener {

    /**
     * Sets ge and every entity whose visibility hangs on it to the same transparency, staying
     * within ge's graphical container. The Vector returned is built only from the Vectors of the
     * recursive calls.
     */
    public Vector smartlySetEntityTransparency(GraphicalEntity ge, CMapComponent cmc, ObjectId actionId, float transparency) {
        Vector v = new Vector(3);
        // This early return ends the recursion. A node recurses into its connections, and a
        // connection recurses back into its linking phrases. Without it those calls would loop for
        // ever. The comparison uses exact float equality.
        if (ge.getTransparencyLevel() == transparency) {
            return (v);
        } else {
            // The level must be set before recursing. The linking-phrase checks below then see
            // this connection as already matching, and the node branch stops when it reaches it
            // again.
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
                        // An entity with no representation in this container is skipped, and the
                        // rest are still processed.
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
                    // Stays true only if every outgoing connection of gn1 that is drawn in this
                    // container already has the target level. Connections not drawn here are
                    // ignored, so if none are drawn here the phrase takes the new level.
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
                        // Reached only when a connection differs. One is enough to keep the phrase
                        // at its current level.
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
                    // Mirrors the gn1 case, but checks the incoming connections of the second
                    // node.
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
            GraphicalNode gn = (GraphicalNode) ge;
            // A node's connections are updated in both directions. The linking-phrase branch above
            // carries the change on to the phrases at their other ends.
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
        // Edit mode 0 needs no check. Mode 3 checks the module list and mode 4 asks the
        // authenticator. Any other nonzero mode leaves bEditable false, so the request is refused.
        if (evt._cmapComp.getEditMode() != 0) {
            boolean bEditable = false;
            /* verify that the requester can edit (modify the direction of a connection) the
             * canvas map component */
            int editMode = evt._cmapComp.getEditMode();
            if (editMode == 3) {
                /* originating module must be in specified list */
                Vector ModList = evt._cmapComp.getEditModeModuleList();
                if (ModList != null && ModList.contains(evt.getOriginatingModule().getName())) {
                    bEditable = true;
                }
            } else if (editMode == 4) {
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
                // A refused request still gets exactly one reply, carrying InvalidEditModeXcp, and
                // nothing is changed.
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

            // A failure does not stop the loop. Later entities are still reversed, and _xcp keeps
            // only the last exception.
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
            // The undo event is added only when every entity succeeded. If only some were
            // reversed, the reply carries no undo. Reversing the same entities again undoes the
            // change.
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
            // Reversing is its own inverse, so the undo event is the same request again.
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
                // If the value already matches, there is no change, no redraw and no undo event,
                // and the reply carries no exception.
                if (gc.getConnectionRef().isBidirectional() != bRequestedDirection) {
                    gc.getConnectionRef().setBidirectional(bRequestedDirection);
                    evt._cmapComp.redrawEntity(gc);
                    CMapSetBidirectionalValueEvt undoEvt = new CMapSetBidirectionalValueEvt(this);
                    undoEvt._actionId = evt._actionId;
                    undoEvt._cmapComp = evt._cmapComp;
                    // The undo event restores the previous value, which is the opposite of the
                    // requested one.
                    undoEvt._bidirectional = !bRequestedDirection;
                    undoEvt._ge = evt._ge;
                    undoEvt._name = evt._name;
                    replyEvt._undoEvents.add(undoEvt);
                }
            } else {
                replyEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge");
            }
        }
        // Any other event type still gets a reply, carrying UnsupportedOperationException.
        if (replyEvt == null) {
            replyEvt = new CMapConnectionDirectionModifiedEvt(this);
            replyEvt._actionId = evt._actionId;
            replyEvt._cmapComp = evt._cmapComp;
            replyEvt._name = evt._name;
            replyEvt._ge = evt._ge;
            replyEvt._xcp = new UnsupportedOperationException("Event not supported.");
        }
        evt.reply(replyEvt);
    }
}

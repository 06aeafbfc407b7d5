package nlk.cmap;

import core.base.Core;
import core.exception.InvalidParameterXcp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapConceptDeselectedEvt;
import nlk.event.cmap.CMapConceptSelectedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionDeselectedEvt;
import nlk.event.cmap.CMapConnectionSelectedEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapLinkingPhraseDeselectedEvt;
import nlk.event.cmap.CMapLinkingPhraseSelectedEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapMergeNodesEvt;
import nlk.event.cmap.CMapModifyConceptTextEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLinkingPhraseTextEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeselectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapUpdateListener;

/**
 * <p>A module for rendering a CMap and handling events that require access at a
 * GraphicalConceptMap level.</p>
 */
public class CMapRenderMod implements core.base.Module, CMapUpdateListener
{
  protected Core _core;
  /**
   * Undo data for a text edit interrupted by a BigNode expand or shrink. The group vectors are
   * consumed and reset to null when used.
   */
  protected String _origText = "????";
  protected Vector _origGroupNodes = null, _origGroupNodeCenters = null;

  public void hndlExpandShrinkBigNode(CMapExpandShrinkBigNode cme) {
    boolean bEditable = true;
    // Only edit mode 4 is checked here, and a refused event still gets a reply carrying
    // InvalidEditModeXcp.
    if(cme._cmapComp.getEditMode() == 4) {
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
    // If _ge is null, not a GraphicalNode, or _cmapComp is null, the method returns without
    // sending any reply.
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
          // The captured group locations are cleared once attached, so they end up in exactly one
          // undo.
          _origGroupNodeCenters = null;
          _origGroupNodes = null;
        }
        // The text change is posted before the expand reply is sent. A failed post is only logged,
        // and the expand still proceeds.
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
        // The undo performs the opposite expand or shrink on the same entity.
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
    // The reply is filled in first so that every early rejection carries the request's action id,
    // entity and name.
    CMapNodesMergedEvt replyEvt = new CMapNodesMergedEvt();
    replyEvt._actionId = cme._actionId;
    replyEvt._cmapComp = cme._cmapComp;
    replyEvt._ge = cme._ge;
    replyEvt._name = cme._name;
    replyEvt._vNodesMerged = cme._vNodesToMerge;
    // Edit mode 0 skips the permission check. Mode 3 requires the originating module's name in the
    // edit-mode module list, mode 4 asks the event authenticator, and any other nonzero mode is
    // rejected.
    if(cme._cmapComp != null && cme._cmapComp.getEditMode() != 0) {
      boolean bEditable = false;
      int editMode = cme._cmapComp.getEditMode();
      if(editMode == 3) {
        Vector ModList = cme._cmapComp.getEditModeModuleList();
        if((ModList != null) && (ModList.contains(cme.getOriginatingModule().getName()))) {
          bEditable = true;
        }
      } else if(editMode == 4) {
        CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
        if(evtAuth.isEventAllowed(cme))  bEditable = true;
      }
      if(!bEditable) {
        replyEvt._xcp = new nlk.exception.InvalidEditModeXcp();
        cme.reply(replyEvt);
        return;
      }
    }
    // Null checks come after the edit-mode check, which is itself skipped when _cmapComp is null.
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
    // A locked target node refuses the merge even when the edit mode allows it.
    if(((GraphicalNode) cme._ge).getNodeRef().getNodeLocked()) {
      replyEvt._xcp =
        new nlk.exception.InvalidParameterXcp("_ge is Edit Locked");
      cme.reply(replyEvt);
      return;
    }
    Hashtable htUpdatedInfo = cme._cmapComp.mergeNodes((GraphicalNode) cme._ge, 
                                         cme._vNodesToMerge);
    Vector vAdded = (Vector) htUpdatedInfo.get("added_normal_entities_key");
    Vector vTransAdded = (Vector) htUpdatedInfo.get("added_transient_entities_key");
    Hashtable htMovedBigNodeKids = (Hashtable) htUpdatedInfo.get("bignode_n_kids");
    // Transient additions are handled before normal ones. If both are present, _bTransient ends up
    // false because the normal-entity block runs last.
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
    // Each BigNode that lost children gets its own undo event putting those children back.
    // Hashtable enumeration order is unspecified.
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
    // The helper appends undo events for removed entities to the reply. Its return value is not
    // needed here.
    generateUndoEventsForRemovedEntitys(htUpdatedInfo, replyEvt);
    cme.reply(replyEvt);
  }
  
  public void hndlReplaceEntity(CMapReplaceEntityEvt cme) {
    if(cme._cmapComp.getEditMode() != 0) {
      boolean bEditable = false;
      int editMode = cme._cmapComp.getEditMode();
      if(editMode == 3) {
        Vector ModList = cme._cmapComp.getEditModeModuleList();
        if((ModList != null) && (ModList.contains(cme.getOriginatingModule().getName()))) {
          bEditable = true;
        }
      } else if(editMode == 4) {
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
    // Missing parameters end the call silently with no reply.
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

    // Only like-for-like replacements are handled: concept for concept, linking phrase for linking
    // phrase, connection for connection. Any other pairing returns without a reply.
    if(! ((cme._ge instanceof GraphicalConcept &&
           cme._geNew instanceof GraphicalConcept) ||
          (cme._ge instanceof GraphicalLinkingPhrase &&
           cme._geNew instanceof GraphicalLinkingPhrase) ||
          (cme._ge instanceof GraphicalConnection &&
           cme._geNew instanceof GraphicalConnection)))
    {
      return;
    }

    ObjectId actionId = cme._actionId;
    // A single action id is shared by both replies and the undo event, so they are treated as one
    // action even when the request had none.
    if(actionId == null) actionId = new ObjectId();

    Hashtable htRemoved = null;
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
    cme.reply(cmre);

     // A second reply lists the entities removed by the replacement, marked transient, with their
     // undo events from the helper.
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
    Vector vEvts = new Vector(1);
    Enumeration keys = htChanged.keys();
    while(keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      Vector vChanged = (Vector) htChanged.get(key);
      // The "__default.name__" key stands for the null selection name.
      if(key.equals("__default.name__")) key = null;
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
   * Mutates vChanged: entities still selected under sName are moved out of it into vSelected, and
   * whatever is left is treated as deselected. At most two events come back, a deselection and
   * then a selection. One entity gets a type-specific event, and several get a vector event with
   * _ge null.
   */
  protected Vector generateSelectionChangedEvents(Vector vChanged, String sName, CMapComponent cmc) {
    Vector vEvts = new Vector(2);
    CMapEntitySelectionEvt cme = null;
    Enumeration en = cmc.getSelectedGraphicalEntitys(sName);
    Vector vSelected = new Vector(10);
    while(en.hasMoreElements()) {
      GraphicalEntity ge = (GraphicalEntity) en.nextElement();
      // Matching uses the entity's equals, and the match is removed from vChanged.
      if(vChanged.contains(ge)) {
        vChanged.remove(ge);
        vSelected.addElement(ge);
      }
    }
    if(!vChanged.isEmpty()) {
      if(vChanged.size() > 1) {
        cme = new CMapVectorOfEntitiesDeselectedEvt(this);
        ((CMapVectorOfEntitiesDeselectedEvt)cme)._vEntities = vChanged;
        cme._ge = null; 
      } else {
        // Exactly one entity remains here, so the event type follows its class. Anything that is
        // not a concept, connection or linking phrase gets the generic entity event.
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
    // A null component, a null map or an empty map posts nothing.
    if(cmc==null || htChanged==null || htChanged.isEmpty()) return;
    Vector vEvts = generateSelectionChangedEvents(htChanged, cmc);
    Enumeration en = vEvts.elements();
    ObjectId actionId = new ObjectId();
    while(en.hasMoreElements()) {
      try {
        CMapEvt cme = (CMapEvt) en.nextElement();
        // give these the same actionId, so undo treats them as one action
        cme._actionId = actionId;
        _core.postModuleEvt(cme);
      } catch(Exception xcp) {
        // A failing post is logged, and the remaining events are still posted.
        System.out.println("stack trace in CMapRenderMod::selectionChanged");
        xcp.printStackTrace();
      }
    }
  }
}

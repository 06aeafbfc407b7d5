package nlk.cmap;
import core.exception.InvalidParameterXcp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapEntityStylesRemovedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapRemoveNodeFromBigNodeEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesAddedToBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesRemovedFromBigNodeEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidEditModeXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapUpdateListener;

/**
 * Each handler answers with a reply carrying the request's _actionId, _cmapComp and _name. On
 * failure the reply holds an _xcp. On success it holds undo events that reverse the change.
 */
public class CMapRenderMod implements core.base.Module, CMapUpdateListener {

    /**
     * Removes styles from an entity. Styles named like the defaults are removed key by key from
     * the entity's own sheet. Any other sheet is only detached when it is the current parent.
     */
    public void hndlRemoveStyles(CMapRemoveStylesEvt cme) 
    {
      // Mode 0 skips these checks. Any non-zero mode other than 3 or 4 leaves bEditable false, so
      // the event is refused.
      if (cme._cmapComp.getEditMode() != 0) {
        // we are in some edit mode so see if the event is allowed
        boolean bEditable = false;
        int editMode = cme._cmapComp.getEditMode();

        if (editMode == 3)
        {
          // we are in edit module mode - see if the module in the event 
          // is in the allowed module list
          java.util.Vector ModList = cme._cmapComp.getEditModeModuleList();
          if (ModList != null) {
            // The module is matched by its name, not by object identity.
            if (ModList.contains(cme.getOriginatingModule().getName()))
              bEditable = true;
          }
        }
        else if (editMode == 4)
        {
          // we are in edit event mode - see if the event is
          // allowed by the authenticator
          CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
          if (evtAuth.isEventAllowed(cme))
            bEditable = true;
        }

        if (!bEditable)
        {
          // A refused request is answered with an InvalidEditModeXcp and carries no styles and no
          // undo events.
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
      
      // Unlike every other exit, this one sends no reply.
      if (CMapComponent.isEntityOrParentEditLocked(cme._ge))
        return;

      
        CMapEntityStylesRemovedEvt cmrply = new CMapEntityStylesRemovedEvt(this);
  
        cmrply._actionId  = cme._actionId;
        cmrply._cmapComp  = cme._cmapComp;
        cmrply._ge        = cme._ge;
        cmrply._name      = cme._name;
        cmrply._styles    = cme._styles;
        
        // This handler always reports that the defaults were not modified.
        cmrply._bModifyDefault = false;
  
        // A missing component, entity or style set is answered with an InvalidParameterXcp.
        if (cme._cmapComp != null && cme._ge != null && cme._styles != null)
        {
          StyleSheet ss = cme._ge.getStyleSheet();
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
            // ssRemoved gets only keys that had a non-null value in the entity's sheet, so the
            // undo re-adds exactly what was removed. For example, requesting keys a and b when the
            // sheet holds only a gives ssRemoved {a}.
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

            // The redraw and the undo happen only if some key was actually removed. Otherwise the
            // reply carries no undo event.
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
              ss.clearParent();
              // The detached sheet is replaced by the map's own style sheet as parent.
              ss.setParent(cme._cmapComp.getGraphicalConceptMapRef().getStyleSheet());

              CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
              undoEvt._actionId = cme._actionId;
              undoEvt._cmapComp = cme._cmapComp;
              undoEvt._ge = cme._ge;
              undoEvt._name = cme._name;
              // The undo re-adds the same sheet object that was detached.
              undoEvt._styles = cme._styles;
              
              cmrply._undoEvents.add(undoEvt);
            }
          }
          
          // A sheet that is neither the defaults nor the current parent changes nothing, and the
          // reply has no undo event.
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
      // Mode 0 skips these checks. Any non-zero mode other than 3 or 4 refuses the event.
      if (cme._cmapComp.getEditMode() != 0) {
        // we are in some edit mode so see if the event is allowed
        boolean bEditable = false;
        int editMode = cme._cmapComp.getEditMode();

        if (editMode == 3)
        {
          // we are in edit module mode - see if the module in the event 
          // is in the allowed module list
          java.util.Vector ModList = cme._cmapComp.getEditModeModuleList();
          if (ModList != null) {
            if (ModList.contains(cme.getOriginatingModule().getName()))
              bEditable = true;
          }
        }
        else if (editMode == 4)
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
      
        // _ge is always null in this reply. _vNodes is filled only once a non-empty list is found.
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
        
        // The parent must be a GraphicalNode because its entity is used as a Node below.
        if (!(cme._geBigNode instanceof GraphicalNode))
        {
          reply._xcp = new nlk.exception.InvalidParameterXcp("_geBigNode is not an instanceof GraphicalNode");
          cme.reply(reply);
          return;
        }

        Vector vEntitys = null;
        
        // The vector form uses only its _vNodes. The single form uses _ge only when it is a
        // GraphicalNode.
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
          Node  geBigNode  = (Node)cme._geBigNode.getEntityRef();
          // A null group type on the parent is treated as 0.
          int grpOrder     = cme._groupOrderStartingPosition;
          
          // required code to offset the grpOrder
          Integer iOldGrpType = geBigNode.getGroupType();
          if (iOldGrpType == null)
            iOldGrpType = 0;
          
          // The parent's type and order are reset only when the group type changes. In that case
          // the requested start is kept only if it lies in 1 to the current child count, taken
          // before the new children are added. For example, with 4 children a start of 2 stays 2
          // and a start of 0 becomes 4. With no children it becomes 0 and then 1.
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
            // Non-GraphicalNode elements are skipped here but remain in reply._vNodes.
            if (obj instanceof GraphicalNode)
            {
              GraphicalNode gnChild = (GraphicalNode)obj;
              Node nChild = gnChild.getNodeRef();
              
              Node bigNode = nChild.getParentBigNodeRef();
              if (bigNode != null)
              {
                // A child already in this parent is skipped. It is not reordered and gets no undo
                // entry.
                if (bigNode == geBigNode)
                  continue;
                
                try
                {
                  // If the old parent's rep can't be found, the child is still added below but is
                  // not recorded for an add-back undo.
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
                // Orders are consecutive from the start position, for example 3, 4, 5 for three
                // children starting at 3. With group type 0 the child's order is left alone.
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
          
          // vModified holds only children that had no parent before. Children taken from another
          // parent are undone by adding them back to that parent instead.
          if (!vModified.isEmpty())
          {
            // setup the remove event for all the newly added children
            CMapRemoveVectorOfNodesFromBigNodeEvt undo = new CMapRemoveVectorOfNodesFromBigNodeEvt(cme.getOriginatingModule());
            undo._actionId = cme._actionId;
            undo._cmapComp = cme._cmapComp;
            undo._geBigNode = cme._geBigNode;
            undo._name = cme._name;
            undo._vNodes = vModified;
            // This is the parent's old group type, or -1 when it was 0. iOldGrpType is never null
            // here because a null type was replaced by 0.
            undo._groupType = iOldGrpType != null && iOldGrpType != 0 ? iOldGrpType.intValue() : -1;
            reply._undoEvents.add(undo);
            
            // Locations are recomputed only when at least one child had no previous parent. If
            // every child came from another parent, no location undo is produced.
            if (cme._groupType != 0)
            {
              // recompute the group node locations
              Hashtable htMoved = cme._cmapComp.recomputeGroupNodeLocations(cme._geBigNode);
              if (htMoved != null)
              {
                Vector vMoved = (Vector)htMoved.get("moved_entities");
                Vector vOrigPos = (Vector)htMoved.get("orig_pos_info");
                
                // A location undo is only built when both lists are present and there is an
                // original position for every moved entity.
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
                  // The undo takes its positions per entity from _vExtPointValues.
                  undoEvt._x         = -1;
                  undoEvt._y         = -1;
                  
                  reply._undoEvents.add(undoEvt);
                }
              }
            }
          }
          
          // redraw the old parent nodes and add undo events that put the nodes back
          cme._cmapComp.getGraphicalConceptMapRef().getDrawOrderListOfGEs(cme._cmapComp.getDrawingContext(), true);
          // The draw order is rebuilt first so that the redraws below use the new nesting.
          cme._cmapComp.redrawEntity(cme._geBigNode);
          
          // There is one add-back undo per old parent, holding exactly the children taken from it.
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
          // An empty or missing list, or a single _ge that is not a GraphicalNode, is answered
          // with an error.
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
      // Mode 0 skips these checks. Any non-zero mode other than 3 or 4 refuses the event.
      if (cme._cmapComp.getEditMode() != 0) {
        // we are in some edit mode so see if the event is allowed
        boolean bEditable = false;
        int editMode = cme._cmapComp.getEditMode();

        if (editMode == 3)
        {
          // we are in edit module mode - see if the module in the event 
          // is in the allowed module list
          java.util.Vector ModList = cme._cmapComp.getEditModeModuleList();
          if (ModList != null) {
            if (ModList.contains(cme.getOriginatingModule().getName()))
              bEditable = true;
          }
        }
        else if (editMode == 4)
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
        
        // The vector form uses only its _vNodes. The single form uses _ge whatever its type.
        if (cme instanceof CMapRemoveVectorOfNodesFromBigNodeEvt)
          vEntitys = ((CMapRemoveVectorOfNodesFromBigNodeEvt)cme)._vNodes;
        else if (cme._ge != null)
        {
          vEntitys = new Vector(1);
          vEntitys.add(cme._ge);
        }
        
        if (vEntitys != null && !vEntitys.isEmpty())
        {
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
            // Every element must be a GraphicalEntity. Elements that are not GraphicalNodes, or
            // that have no Node, are skipped.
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
              // Parents with a group type other than 0 or 2 are only deferred for ungrouping. They
              // are not removed from their own parent. A type 2 parent is handled like any other
              // child.
              continue;
            }
            
            // see what big node the child had
            Node bigNode = n.getParentBigNodeRef();
            // A node without a parent has nothing to be removed from.
            if (bigNode == null)
              continue;
            
            try {
              GraphicalNode bigGNode = (GraphicalNode)bigNode.getGraphicalRepRef(cme._cmapComp.getGraphicalConceptMapRef().getId());
              
              if (cme._geBigNode != null)
              {
                // When the event names a parent, children of any other parent are left where they
                // are.
                if (bigGNode != cme._geBigNode)
                  continue;
              }
              
              Vector v = (Vector)htModified.get(bigGNode);
              if (v == null)
              {
                v = new Vector(3);
                // The parent's group type is saved when its first child is seen. Later it decides
                // between recomputing locations and redrawing, and it supplies the undo's group
                // type.
                htModified.put(bigGNode, v);
                
                // save the old grp type
                if (bigNode.getGroupType() != null)
                  htGroupTypes.put(bigGNode, bigNode.getGroupType());
              }
              
              v.add(ge);
              
              bigNode.removeNodeFromBigNode(n.getId());
              // A removed child no longer has a group position.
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
            
            // A grouped parent can already have an entry here if some of its own children were
            // removed in the first loop. In that case the same Vector keeps collecting nodes for
            // its undo.
            Vector v = (Vector)htModified.get(gn);
            if (v == null)
            {
              v = new Vector(1);
              htModified.put(gn, v);
              
              // save the old grp type
              if (n.getGroupType() != null)
                htGroupTypes.put(gn, n.getGroupType());
            }
            
            // With two or more children the first one enumerated becomes the new parent. With
            // exactly one, that child is simply removed. A parent with no children gets only an
            // empty undo entry.
            if (n.getNodeWithinBigNodeCount() > 1)
            {
              // if 2 or more children, then take one of them out and make it
              // the new parent, setting the group to the same value, then
              // adding the other children to it
              Node newParent = (Node)n.getNodeWithinBigNodeRefs().nextElement();
              GraphicalNode newGNParent = null;
              try {
                newGNParent = (GraphicalNode)newParent.getGraphicalRepRef(cme._cmapComp.getGraphicalConceptMapRef().getId());

                // The new parent is recorded with the other children, so the add-back undo for n
                // puts it back as a child of n.
                v.add(newGNParent);
                n.removeNodeFromBigNode(newParent.getId());
              }
              catch (ItemNotFoundXcp xcp1) {
                // The lookup failed before anything was removed, so this parent keeps all its
                // children.
                continue;
              }
              
              // The new parent inherits n's group type.
              newParent.setGroupType(n.getGroupType());
              
              // copy the children into a Vector, so can safely remove 
              // the children from parent
              Enumeration children = n.getNodeWithinBigNodeRefs();
              // The children are snapshotted first because they are removed from n while being
              // moved.
              Vector vChildren = new Vector(n.getNodeWithinBigNodeCount());
              while (children.hasMoreElements())
              {
                try {
                  // A child with no graphical rep in this map is left out of the snapshot and
                  // stays under n.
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
                // Every moved child is also recorded for n's add-back undo, and vChildren becomes
                // the undo that takes them out of newParent.
                v.add(childGN);
                
                try {
                  n.removeNodeFromBigNode(child.getId());
                }
                catch (ItemNotFoundXcp xcp1) {}
                
                child.setGroupOrder(0);
                
                try {
                  // A child already under the new parent is left as is.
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
          
          // Grouped parents get their locations recomputed, the others are only redrawn. Each gets
          // an undo that adds its recorded nodes back with the old group type.
          for (Enumeration en1 = htModified.keys(); en1.hasMoreElements();)
          {
            GraphicalNode bigGNode = (GraphicalNode)en1.nextElement();
    
            Integer groupType = (Integer)htGroupTypes.get(bigGNode);
            // A missing or 0 group type counts as ungrouped. Type 2 parents count as grouped here.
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
              // The start position is read after removal. Children removed in the first loop had
              // their group order set to 0, so in that case the undo starts at position 0.
              Integer groupOrder = ((GraphicalNode)undoEvt._vNodes.firstElement()).getNodeRef().getGroupOrder();
              undoEvt._groupOrderStartingPosition = groupOrder == null ? 0 : groupOrder.intValue();
            }
            
            reply._undoEvents.add(undoEvt);
          }
          
          // The add-back events for old parents come first in the list, followed by the events
          // that empty each new parent.
          reply._undoEvents.addAll(vOtherUndoEvents);
          cme.reply(reply);
        }
        else
        {
          // An empty or missing list is answered with an error.
          reply._xcp = new nlk.exception.InvalidParameterXcp("No GraphicalNodes specified to be removed");
          cme.reply(reply);
          return;
        }
    }

}

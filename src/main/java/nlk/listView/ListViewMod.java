/*
 * Keeps one list view panel per concept map window in step with that window's map, and turns
 * selections made in the panel into selection and scrolling requests on the map. Map events reach
 * handlers registered in addEvtHandlers. Each handler goes from the event's component to its
 * window, finds that window's panel in the shared hashtable, and forwards added, deleted or
 * retitled concepts, linking phrases and propositions to it. Side panel events create a panel and
 * store it under its window, fill it when its button is activated, and drop it when the side panel
 * is destroyed. Panel events come back through eventDispatched, which finds the owning window by
 * scanning the table and posts deselect, select and center events through the core.
 */
package nlk.listView;

import core.base.Core;
import core.util.I18N;

import java.awt.Rectangle;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.Proposition;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapLinkingPhraseAddedEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapPropositionAddedEvt;
import nlk.event.cmap.CMapPropositionDeletedEvt;
import nlk.event.cmap.CMapPropositionEvt;
import nlk.event.cmap.CMapPropositionTextModifiedEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonActivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelDestroyedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.event.listView.ConceptCreatedEvt;
import nlk.event.listView.ListViewPanelEvt;
import nlk.event.listView.ListViewPanelListener;
import nlk.event.listView.NodeListSelectionChangedEvt;
import nlk.event.listView.OutlineSelectionChangedEvt;
import nlk.event.listView.PropositionListSelectionChangedEvt;
import nlk.event.listView.TextPropositionCreatedEvt;
import nlk.listView.gui.ListViewPanel;
import nlk.util.CMapComponent;

/**
 * Provide the List View functionality.
 */
public class ListViewMod implements core.base.Module, ListViewPanelListener {
   /**
    * Checks whether the map history module class can be loaded; if it can, its name is kept so
    * processEvent can skip the map events that module posts. If Class.forName throws, the
    * exception is printed and the name stays null, so processEvent lets every event through.
    */
   public ListViewMod () {
      String mapHistoryModName = "nlk.mapHistory.MapHistoryMod";
      try {
         Class auxClass = Class.forName (mapHistoryModName);
         if (auxClass != null) {
            _recorderModClassName = mapHistoryModName;
         }
      } catch (Exception ex) {
         ex.printStackTrace ();
      }
   }
   
   /**
    * @throws Exception - if a DS instance cannot be added.
    * @see core.base.Module#addDSInstances()
    */
   public void addDSInstances () throws Exception {
   }

   /**
    * @throws Exception - if a menu cannot be added.
    * @see core.base.Module#addMenus()
    */
   public void addMenus () throws Exception {
   }

   /**
    * @see core.base.Module#finalCleanup()
    */
   public void finalCleanup () {
   }

   /**
    * @throws Exception - if an error occurs.
    * @see core.base.Module#getFromCore()
    */
   public void getFromCore () throws Exception {
   }

   /**
    * @see core.base.Module#initCompleted()
    */
   public void initCompleted () {
   }

   /**
    * @see core.base.Module#initialize(Core)
    */
   public void initialize (Core core) throws Exception {
      // The core reference must be set here before addEvtHandlers or any handler runs, since all
      // of them post or register through it; initI18N loads the shared bundle that supplies the
      // side panel button tooltip.
      _core = core;
      this.initI18N ();
   }

   /**
    * @see core.base.Module#okToTerminate()
    */
   public boolean okToTerminate () {
      // The module holds no unsaved state, so it never blocks termination.
      return true;
   }

   /**
    * @throws Exception - if an error occurs.
    * @see core.base.Module#preliminaryCleanup()
    */
   public void preliminaryCleanup () throws Exception {
   }

   /**
    * @throws Exception - if a DS type cannot be registered.
    * @see core.base.Module#registerDSTypes()
    */
   public void registerDSTypes () throws Exception {
   }

   /**
    * @throws Exception - if a pop up type cannot be registered.
    * @see core.base.Module#registerPopupTypes()
    */
   public void registerPopupTypes () throws Exception {
   }

   /**
    * @see core.base.Module#getAuthorAddress()
    */
   public String getAuthorAddress () {
      return "author@mail.example";
   }

   /**
    * @see core.base.Module#getDescription()
    */
   public String getDescription () {
      return "ListViewMod";
   }

   /**
    * @see core.base.Module#getName()
    */
   public String getName () {
      return "ListViewMod";
   }

   /**
    * @see core.base.Module#getVersion()
    */
   public String getVersion () {
      return "$Revision$";
   }

   /**
    * @see core.base.Module#addEvtHandlers().
    */
   public void addEvtHandlers () throws Exception {
      // The same execution type is passed for every registration below: the handlers change the
      // panels' lists and trees, so they run on the Swing event thread.
      int execType = Core.EXEC_ASYNC | Core.EXEC_SWING_THREAD;

      // Each registration names a base event type, and the handlers test the concrete subtype with
      // instanceof; for example, handleEntityAddedEvt receives CMapEntityAddedEvt and branches on
      // whether it is a CMapConceptAddedEvt or a CMapLinkingPhraseAddedEvt.
      _core.registerForModuleEvt (this, new CMapSidePanelEvt (), this, "handleCMapSidePanelEvt", execType);
      _core.registerForModuleEvt (this, new CMapEntityTextModifiedEvt (), this, "handleEntityTextModifiedEvt", execType);
      _core.registerForModuleEvt (this, new CMapEntityAddedEvt (), this, "handleEntityAddedEvt", execType);
      _core.registerForModuleEvt (this, new CMapEntityDeletedEvt (), this, "handleEntityDeletedEvt", execType);
      _core.registerForModuleEvt (this, new CMapVectorOfEntitiesAddedEvt (), this, "handleVectorOfEntitiesAddedEvt", execType);
      _core.registerForModuleEvt (this, new CMapVectorOfEntitiesDeletedEvt (), this, "handleVectorOfEntitiesDeletedEvt", execType);
      _core.registerForModuleEvt (this, new CMapPropositionEvt (), this, "handleCMapPropositionEvt", execType);
   }

   /**
    * Handle the CMapSidePanelEvt.
    * @param evt CMapSidePanelEvt
    */
   public void handleCMapSidePanelEvt (CMapSidePanelEvt evt) {
      // The owning window is the key under which the panel is stored in, and later looked up from,
      // the panel table.
      CMapWnd cmw = evt.getOwnerCMapWnd ();
      CMapSidePanel sidePanel = evt.getCMapSidePanel ();
      if (evt instanceof CMapSidePanelCreatedEvt) {
         try {
            ListViewPanel lvp = new ListViewPanel ();

            Class c = ListViewMod.class;
            // The image path is resolved relative to this class's package; if the resource is
            // missing, an empty icon is used so the button can still be added.
            URL imgURL = c.getResource ("gui/images/sidePanelButton.gif");
            ImageIcon sidePanelImg = null;
            if (imgURL != null) {
               sidePanelImg = new ImageIcon (imgURL);
            } else {
               sidePanelImg = new ImageIcon ();
            }
            // The same icon is given for all three button images, and the panel type and position
            // constants place the button within the side panel.
            sidePanel.addSidePanelButton (sidePanelImg, sidePanelImg, sidePanelImg,
                                          _i18n.getString ("ListViewPanel_Tip"),
                                          ListViewMod.LIST_VIEW_PANEL_TYPE, lvp, this, ListViewMod.LIST_VIEW_PANEL_BUTTON_POS);

            // The panel is stored only after the button was added; if addSidePanelButton throws,
            // nothing is stored and later map events for this window stop at the panel lookup.
            _viewPanelsHT.put (cmw, lvp);
            // Registering as listener routes the panel's selection and creation events back to
            // eventDispatched.
            lvp.addListViewPanelListener (this);
         } catch (Exception ex) {
            ex.printStackTrace ();
         }
      } else if (evt instanceof CMapSidePanelDestroyedEvt) {
         remove (cmw);
      } else if (evt instanceof CMapSidePanelButtonActivatedEvt) {
         // Activating the button refills the panel from the concept map of the window's component
         // in focus.
         initializeListView (cmw);
      }
   }

   /**
    * Handle the CMapEntityAddedEvt.
    * @param evt CMapEntityAddedEvt.
    */
   public void handleEntityAddedEvt (CMapEntityAddedEvt evt) {
      if (!processEvent (evt)) {
         // It's an Undo/Redo event: ignore it.
         return;
      }

      // Every map handler takes the same path: component, then containing window, then panel. A
      // missing window or a window without a list view panel ends handling without any effect.
      CMapComponent cmc = evt._cmapComp;
      CMapWnd cmw = (CMapWnd)cmc.getContainingCoreWnd ();
      if (cmw == null) {
         return;
      }
      ListViewPanel lvp = (ListViewPanel)_viewPanelsHT.get (cmw);
      if (lvp == null) {
         return;
      }

      if (evt instanceof CMapConceptAddedEvt) {
         // The panel works on model objects, so the graphical concept is unwrapped; the cast
         // relies on a concept-added event carrying a GraphicalConcept.
         Concept conc = ((GraphicalConcept)evt._ge).getConceptRef ();
         lvp.addConcept (conc);
      } else if (evt instanceof CMapLinkingPhraseAddedEvt) {
         LinkingPhrase lp = ((GraphicalLinkingPhrase)evt._ge).getLinkingPhraseRef ();
         lvp.addLinkingPhrase (lp);
      }
   }

   /**
    * Handle the CMapEntityDeletedEvt.
    * @param evt CMapEntityDeletedEvt.
    */
   public void handleEntityDeletedEvt (CMapEntityDeletedEvt evt) {
      if (!processEvent (evt)) {
         // It's an Undo/Redo event: ignore it.
         return;
      }

      CMapComponent cmc = evt._cmapComp;
      CMapWnd cmw = (CMapWnd)cmc.getContainingCoreWnd ();
      if (cmw == null) {
         return;
      }
      ListViewPanel lvp = (ListViewPanel)_viewPanelsHT.get (cmw);
      if (lvp == null) {
         return;
      }
      // Here the branch uses the entity's runtime type rather than the event subtype; entities
      // that are neither concepts nor linking phrases are ignored.
      GraphicalEntity ge = evt._ge;
      if (ge instanceof GraphicalConcept) {
         lvp.removeConcept (((GraphicalConcept)ge).getConceptRef ());
      } else if (ge instanceof GraphicalLinkingPhrase) {
         lvp.removeLinkingPhrase (((GraphicalLinkingPhrase)ge).getLinkingPhraseRef ());
      }
   }

   /**
    * Handle the CMapEntityTextModifiedEvt.
    * @param evt CMapEntityTextModifiedEvt.
    */
   public void handleEntityTextModifiedEvt (CMapEntityTextModifiedEvt evt) {
      if (!processEvent (evt)) {
         // It's an Undo/Redo event: ignore it.
         return;
      }
      CMapComponent cmc = evt._cmapComp;
      CMapWnd cmw = (CMapWnd)cmc.getContainingCoreWnd ();
      if (cmw == null) {
         return;
      }
      ListViewPanel lvp = (ListViewPanel)_viewPanelsHT.get (cmw);
      if (lvp == null) {
         return;
      }

      // The previous text is taken from the first CMapModifyEntityTextEvt in the undo list. For
      // example, undo events [other, modify with text "dog"] give oldText "dog". With no such
      // event, an empty string is passed to the panel.
      String oldText = "";
      for (int i = 0; i < evt._undoEvents.size (); i++) {
         Object obj = evt._undoEvents.get (i);
         if (obj instanceof CMapModifyEntityTextEvt) {
            CMapModifyEntityTextEvt modifyEvt = (CMapModifyEntityTextEvt)obj;
            oldText = modifyEvt._text;
            break;
         }
      }

      if (evt instanceof CMapConceptTextModifiedEvt) {
         Concept conc = ((GraphicalConcept)evt._ge).getConceptRef ();
         lvp.modifyConceptText (conc, oldText);
      } else if (evt instanceof CMapLinkingPhraseTextModifiedEvt) {
         LinkingPhrase lp = ((GraphicalLinkingPhrase)evt._ge).getLinkingPhraseRef ();
         lvp.modifyLinkingPhraseText (lp, oldText);
      }
   }

   /**
    * Handle the CMapVectorOfEntitiesDeletedEvt.
    * @param evt CMapVectorOfEntitiesDeletedEvt.
    */
   public void handleVectorOfEntitiesDeletedEvt (CMapVectorOfEntitiesDeletedEvt evt) {
      if (!processEvent (evt)) {
         // It's an Undo/Redo event: ignore it.
         return;
      }
      // A null entity vector is ignored. The added-vector handler below does the same.
      if (evt.getEntities () == null) {
         return;
      }
      CMapComponent cmc = evt._cmapComp;
      CMapWnd cmw = (CMapWnd)cmc.getContainingCoreWnd ();
      if (cmw == null) {
         return;
      } 
      ListViewPanel lvp = (ListViewPanel)_viewPanelsHT.get (cmw);
      if (lvp == null) {
         return;
      }

      // Entities are removed one at a time, in vector order; any entity type other than concept or
      // linking phrase is skipped.
      for (Enumeration entities = evt.getEntities().elements(); entities.hasMoreElements(); ) {
         GraphicalEntity ge = (GraphicalEntity)entities.nextElement ();
         if (ge instanceof GraphicalConcept) {
            lvp.removeConcept (((GraphicalConcept)ge).getConceptRef ());
         } else if (ge instanceof GraphicalLinkingPhrase) {
            lvp.removeLinkingPhrase (((GraphicalLinkingPhrase)ge).getLinkingPhraseRef ());
         }
      }
   }

   /**
    * Handle the CMapVectorOfEntitiesAddedEvt.
    * @param evt CMapVectorOfEntitiesAddedEvt.
    */
   public void handleVectorOfEntitiesAddedEvt (CMapVectorOfEntitiesAddedEvt evt) {
      if (!processEvent (evt)) {
         // It's an Undo/Redo event: ignore it.
         return;
      }
      CMapComponent cmc = evt._cmapComp;
      CMapWnd cmw = (CMapWnd)cmc.getContainingCoreWnd ();
      if (cmw == null) {
         return;
      } 
      ListViewPanel lvp = (ListViewPanel)_viewPanelsHT.get (cmw);
      // Unlike the deleted-vector handler, the null entity vector is checked together with the
      // panel lookup.
      if (lvp == null || evt.getEntities () == null) {
         return;
      }

      for (Enumeration entities = evt.getEntities().elements(); entities.hasMoreElements(); ) {
        GraphicalEntity ge = (GraphicalEntity)entities.nextElement ();
        if (ge instanceof GraphicalConcept) {
          lvp.addConcept (((GraphicalConcept)ge).getConceptRef ());
        } else if (ge instanceof GraphicalLinkingPhrase) {
          lvp.addLinkingPhrase (((GraphicalLinkingPhrase)ge).getLinkingPhraseRef ());
        }
      }
   }

   /**
    * Handle the CMapPropositionEvt.
    * @param evt CMapPropositionEvt.
    */
   public void handleCMapPropositionEvt (CMapPropositionEvt evt) {
      if (!processEvent (evt)) {
         // It's an Undo/Redo event: ignore it.
         return;
      }
      CMapComponent cmc = evt._cmapComp;
      CMapWnd cmw = (CMapWnd)cmc.getContainingCoreWnd ();
      if (cmw == null) {
         return;
      } 
      ListViewPanel lvp = (ListViewPanel)_viewPanelsHT.get (cmw);
      // The proposition is read before the panel check, and the branches below only run when a
      // panel exists for the window.
      Proposition prop = evt._prop;

      // Each proposition change is also printed to standard output, with the proposition ID for
      // additions and deletions.
      if (lvp != null) {
         if (evt instanceof CMapPropositionAddedEvt) {
            System.out.println ("ListViewMod :: CMapPropositionAddedEvt received. ID = [" + prop.getId ().toString () + "]");
            lvp.addProposition (prop);
         } else if (evt instanceof CMapPropositionDeletedEvt) {
            System.out.println ("ListViewMod :: CMapPropositionDeletedEvt received. ID = [" + prop.getId ().toString () + "]");
            lvp.removeProposition (prop);
         } else if (evt instanceof CMapPropositionTextModifiedEvt) {
            System.out.println ("ListViewMod :: CMapPropositionTextModifiedEvt received.");
            lvp.updateProposition (prop);
         }
      }
   }

   /**
    * Handle the ListViewPanelEvt
    * @see nlk.event.listView.ListViewPanelListener#eventDispatched(nlk.event.listView.ListViewPanelEvt)
    */
   public void eventDispatched (ListViewPanelEvt evt) {
      // The panel is the event source, and its window is found by a reverse lookup in the panel
      // table.
      ListViewPanel lvp = evt.getSource ();
      CMapWnd cmw = lookupContainingWindow (lvp);
      // Selection and insertion act on the window's component in focus.
      CMapComponent cmc = cmw.getCMapComponentInFocus ();
   
      if (evt instanceof NodeListSelectionChangedEvt) {
         NodeListSelectionChangedEvt nodeEvt = (NodeListSelectionChangedEvt)evt;
         Vector nodes = nodeEvt.getList ();

         // A deselect-all event is posted before the select event for the panel's current list.
         deselectAllNodes (cmc);
         selectVectorOfEntities (nodes, cmc);

         // The view is recentered only for a single selected node, and only when its first
         // graphical representation lies outside the viewable rectangle. For example, with a
         // viewable area at (0,0) of size 800x600 and a node at (900,100), the view centers on
         // (900,100).
         if (nodes.size () == 1) {
            Node node = (Node)nodes.get (0);
            GraphicalNode gn = (GraphicalNode)node.getGraphicalRepRefs ().nextElement ();
            Rectangle rect = cmc.getViewableArea ();
            
            if (!rect.contains (gn.getX (), gn.getY ())) {
               centerOnPosition (cmc, gn.getX (), gn.getY ());
            }
         }
         
      } else if (evt instanceof PropositionListSelectionChangedEvt) {
         PropositionListSelectionChangedEvt propEvt = (PropositionListSelectionChangedEvt)evt;
         Vector props = propEvt.getList ();

         deselectAllNodes (cmc);
         // A proposition selection selects every connection and node of each proposition, not the
         // proposition itself.
         selectVectorOfPropositions (props, cmc);

         // Only the first node of the first selected proposition decides whether the view is
         // recentered.
         if (!props.isEmpty ()) {
            Proposition propAux = (Proposition)props.get (0);
            Node[] nodes = propAux.getNodes ();
            Node node = nodes[0];
            GraphicalNode gn = (GraphicalNode)node.getGraphicalRepRefs ().nextElement ();
            Rectangle rect = cmc.getViewableArea ();
            
            if (!rect.contains (gn.getX (), gn.getY ())) {
               centerOnPosition (cmc, gn.getX (), gn.getY ());
            }
         }

      } else if (evt instanceof OutlineSelectionChangedEvt) {
         Vector nodes = ((OutlineSelectionChangedEvt)evt).getList ();
         deselectAllNodes (cmc);

         // Collects the connections whose two ends are both among the selected nodes, adding each
         // connection only once. For example, with nodes A and B selected and connections A->B and
         // B->C, only A->B is kept.
         Node node;
         Vector connections = new Vector ();
         for (int i = 0; i < nodes.size (); i++) {
            node = (Node) nodes.get (i);
            for (Enumeration en = node.getOutgoingConnectionRefs (); en.hasMoreElements (); ) {
               Connection conn = (Connection)en.nextElement ();
               // The loop variable node is reused for the connection's target; the outer loop
               // re-reads it from the vector at each step, so the outer walk is not affected.
               node = conn.getSecondNodeRef ();
               if (nodes.contains (node) && !connections.contains (conn)) {
                  connections.add (conn);
               }
            }
         }
         // Nodes and connections are sent as two separate select events, nodes first.
         selectVectorOfEntities (nodes, cmc);
         selectVectorOfEntities (connections, cmc);
         
         if (!nodes.isEmpty ()) {
            Node nodeAux = (Node)nodes.get (0);
            GraphicalNode gnAux = (GraphicalNode)nodeAux.getGraphicalRepRefs ().nextElement ();
            Rectangle rect = cmc.getViewableArea ();
            if (!rect.contains (gnAux.getX (), gnAux.getY ())) {
               centerOnPosition (cmc, gnAux.getX (), gnAux.getY ());
            }
         }
      } else if (evt instanceof TextPropositionCreatedEvt) {
         TextPropositionCreatedEvt textEvt = (TextPropositionCreatedEvt)evt;
         System.out.println ("ListViewMod :: new Prop [" + textEvt._originConceptText 
               + " -> " + textEvt._linkingPhraseText 
               + " -> " + textEvt._targetConceptText +"]"); 
         // A helper bound to the focused component and the core inserts the origin concept,
         // linking phrase and target concept from the panel's texts.
         InsertPropositionHelper iph = new InsertPropositionHelper(cmc, _core);
         iph.insertProposition(textEvt._originConceptText, textEvt._linkingPhraseText, textEvt._targetConceptText);
      } else if (evt instanceof ConceptCreatedEvt) {
         ConceptCreatedEvt conceptEvt = (ConceptCreatedEvt)evt;
         InsertPropositionHelper iph = new InsertPropositionHelper(cmc, _core);
         // The new concept is tied to the focused component's concept map before it is wrapped in
         // a graphical concept and handed to the helper.
         Concept conc = new Concept(conceptEvt._conceptText);
         conc.setConceptMapRef(cmc.getGraphicalConceptMapRef().getConceptMapRef());
         GraphicalConcept gc = new GraphicalConcept(conc);
         iph.addConceptVert(gc);
      }
   }
      
   /**
    * Tell the CMapWnd to select a vector of entities.
    * @param entities Vector
    * @param cmc CMapComponent
    */
   public void selectVectorOfEntities (Vector entities, CMapComponent cmc) {
      // Null or empty input posts nothing, so after a preceding deselect the map is left with no
      // selection.
      if (entities == null || entities.isEmpty ()) {
         return;
      }
      // Each model entity is replaced by the first of its graphical representations, which
      // requires every entity to have at least one.
      Vector vAux = new Vector (entities.size ());
      for (Enumeration en = entities.elements (); en.hasMoreElements (); ) {
         Entity entity = (Entity)en.nextElement ();
         vAux.add (entity.getGraphicalRepRefs ().nextElement ());
      }

      // The selection itself is done by whoever handles this posted event; posting failures are
      // printed and not passed to the caller.
      CMapSelectVectorOfEntitiesEvt evt = new CMapSelectVectorOfEntitiesEvt (this);
      evt._cmapComp = cmc;
      evt._vEntities = vAux;
      try {
         _core.postModuleEvt (evt);
      } catch (Exception ex) {
         ex.printStackTrace ();
      }
   }
      
   /**
    * Tell the CMapWnd to deselect all the nodes.
    * @param cmc CMapComponent
    */
   public void deselectAllNodes (CMapComponent cmc) {
      CMapDeselectAllEntitiesEvt evt = new CMapDeselectAllEntitiesEvt (this);
      evt._cmapComp = cmc;
      try {
        _core.postModuleEvt(evt);
      } catch (Exception ex) {
        ex.printStackTrace ();
      }
   }
      
   /**
    * Select a vector of propositions.
    * @param props Vector.
    * @param cmc CMapComponent.
    */
   public void selectVectorOfPropositions (Vector props, CMapComponent cmc) {
      // The capacity is only an initial guess of about five entries per proposition; the vector
      // grows if more connections and nodes are added.
      Vector vAux = new Vector (props.size () * 5);

      for (int i = 0; i < props.size (); i++) {
         Proposition prop = (Proposition)props.elementAt (i);
         
         // Add the connections of the proposition
         Enumeration en = prop.getConnectionRefs ();
         while (en.hasMoreElements ()) {
            vAux.add (en.nextElement ());
         }

         // Add the nodes of the proposition
         Node[] nodes = prop.getNodes ();
         for (int j = 0; j < nodes.length; j++) {
            vAux.add (nodes[j]);
         }
      }

      selectVectorOfEntities (vAux, cmc);
   }
      
   /**
    * Tell the CMapWnd to center the view port on a give position.
    * @param cmc CMapComponent.
    * @param x int
    * @param y int
    */
   public void centerOnPosition (CMapComponent cmc, int x, int y) {
      // Like selection, centering is requested through a posted event, and posting failures are
      // only printed.
      CMapCenterViewPortEvt evt = new CMapCenterViewPortEvt (this, cmc, x, y);
      try {
        _core.postModuleEvt(evt);
      } catch (Exception ex) {
        ex.printStackTrace ();
      }
   }

   /**
    * Get the CMapWnd which contains the ListViewPanel.
    * @param lvp ListViewPanel.
    * @return CMapWnd.
    */
   public CMapWnd lookupContainingWindow (ListViewPanel lvp) {
      CMapWnd cmw = null;
      // Linear scan over the windows that stops at the first one whose panel equals lvp; the
      // result is null when no window owns the panel.
      for (Enumeration en = _viewPanelsHT.keys(); cmw == null && en.hasMoreElements (); ) {
         Object key = en.nextElement ();
         if (_viewPanelsHT.get (key).equals (lvp)) {
            cmw = (CMapWnd)key;
         }
      }
      return cmw;
   }

   /**
    * Initialize a list view panel.
    * @param cmw CMapWnd
    */
   protected void initializeListView (CMapWnd cmw) {
      // Button activation for a window with no stored panel changes nothing.
      ListViewPanel lvp = (ListViewPanel)_viewPanelsHT.get (cmw);
      if (lvp == null) {
         // No list view panel for this window: discard the event
         return;
      }

      CMapComponent cmc = cmw.getCMapComponentInFocus ();
      // The panel is filled from the model map behind the component currently in focus.
      ConceptMap cmap = cmc.getGraphicalConceptMapRef ().getConceptMapRef ();
      lvp.initialize (cmap);
   }

   /**
    * Remove a ListViewPanel.
    * @param cmw CMapWnd
    */
   protected void remove (CMapWnd cmw) {
      // Dropping the entry means later map events for this window find no panel and are ignored.
      if (_viewPanelsHT.containsKey (cmw)) {
         _viewPanelsHT.remove (cmw);
      }
   }

   /**
    * Checks whether an action should be processed or not, given
    * who created it.
    * @param evt CMapEvt
    * @return boolean
    */
   protected boolean processEvent (CMapEvt evt) {
      // Returns false only when the event names an originating module, the recorder class was
      // found, and the module's class name equals it. For example, an event posted by the map
      // history module is skipped, while one without an originating module is always processed.
      core.base.Module m = evt.getOriginatingModule ();
      if (m != null && _recorderModClassName != null) {
         return !_recorderModClassName.equals (m.getClass ().getName ());
      }
      return true;
   }
      
   /**
    * Initialize I18N.
    */
   protected static synchronized void initI18N () {
      // The bundle is static and shared by all instances; synchronization plus the null check make
      // it load only once even if initialize runs for several instances.
      if (_i18n == null) {
         String bundlePath = "nlk.listView.encodings.ListViewMod";
         _i18n = new I18N (bundlePath);
      }
   }
      
   /**
    * Reference to the Core.
    */
   private Core _core = null;

   /**
    * Reference to the I18N.
    */
   private static I18N _i18n;

   /**
    * Class name of the Recorder Module, if it is available.
    */
   private String _recorderModClassName = null;

   /**
    * Maintain a list of CMapWnd - ListViewPanel associated to them.
    */
   private Hashtable _viewPanelsHT = new Hashtable ();
   
   // The element type of the list view panel.
   public static final String LIST_VIEW_PANEL_TYPE = "ListViewPanel";

   // The position of the button for the list view panel within the side panel.
   public static final int LIST_VIEW_PANEL_BUTTON_POS = 5;
}

/*
 * Turns raw AWT input on one concept-map component into module events and posts each through the
 * core's postModuleEvt, printing and swallowing any exception the post throws. The mouse handlers
 * convert the cursor to map coordinates and hit-test the minibar, then connection control points,
 * then graphical entities, and choose an event class in that priority order, falling back to a
 * background event. A static current-component reference is set on press, enter and move, so drag
 * and release events that reach one listener can be rerouted to the component where the gesture
 * began. For drag and drop, the drop actions of a static list of drag-over listeners are combined.
 * While a drop is acceptable, the entity under the cursor is highlighted, and that highlight is
 * remembered so it can be undone when the cursor moves on or leaves.
 */
package nlk.util;

import core.base.Core;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.event.cmap.CMapDeselectConceptEvt;
import nlk.event.cmap.CMapDeselectLinkingPhraseEvt;
import nlk.event.cmap.CMapDroppedObjectEvt;
import nlk.event.cmap.CMapEntityEvt;
import nlk.event.cmap.CMapKeyPressedEvt;
import nlk.event.cmap.CMapKeyReleasedEvt;
import nlk.event.cmap.CMapKeyTypedEvt;
import nlk.event.cmap.CMapMouseClickedBackgroundEvt;
import nlk.event.cmap.CMapMouseClickedConceptEvt;
import nlk.event.cmap.CMapMouseClickedConnectionCtrlPtEvt;
import nlk.event.cmap.CMapMouseClickedConnectionEvt;
import nlk.event.cmap.CMapMouseClickedLinkingPhraseEvt;
import nlk.event.cmap.CMapMouseClickedMiniBarEvt;
import nlk.event.cmap.CMapMouseClickedResourceGroupEvt;
import nlk.event.cmap.CMapMouseClickedResourceLinkEvt;
import nlk.event.cmap.CMapMouseDraggedBackgroundEvt;
import nlk.event.cmap.CMapMouseDraggedConceptEvt;
import nlk.event.cmap.CMapMouseDraggedConnectionCtrlPtEvt;
import nlk.event.cmap.CMapMouseDraggedConnectionEvt;
import nlk.event.cmap.CMapMouseDraggedLinkingPhraseEvt;
import nlk.event.cmap.CMapMouseDraggedMiniBarEvt;
import nlk.event.cmap.CMapMouseDraggedResourceGroupEvt;
import nlk.event.cmap.CMapMouseDraggedResourceLinkEvt;
import nlk.event.cmap.CMapMouseEnteredEvt;
import nlk.event.cmap.CMapMouseEvt;
import nlk.event.cmap.CMapMouseExitedEvt;
import nlk.event.cmap.CMapMouseMovedBackgroundEvt;
import nlk.event.cmap.CMapMouseMovedConceptEvt;
import nlk.event.cmap.CMapMouseMovedConnectionCtrlPtEvt;
import nlk.event.cmap.CMapMouseMovedConnectionEvt;
import nlk.event.cmap.CMapMouseMovedLinkingPhraseEvt;
import nlk.event.cmap.CMapMouseMovedMiniBarEvt;
import nlk.event.cmap.CMapMouseMovedResourceGroupEvt;
import nlk.event.cmap.CMapMouseMovedResourceLinkEvt;
import nlk.event.cmap.CMapMousePressedBackgroundEvt;
import nlk.event.cmap.CMapMousePressedConceptEvt;
import nlk.event.cmap.CMapMousePressedConnectionCtrlPtEvt;
import nlk.event.cmap.CMapMousePressedConnectionEvt;
import nlk.event.cmap.CMapMousePressedLinkingPhraseEvt;
import nlk.event.cmap.CMapMousePressedMiniBarEvt;
import nlk.event.cmap.CMapMousePressedResourceGroupEvt;
import nlk.event.cmap.CMapMousePressedResourceLinkEvt;
import nlk.event.cmap.CMapMouseReleasedBackgroundEvt;
import nlk.event.cmap.CMapMouseReleasedConceptEvt;
import nlk.event.cmap.CMapMouseReleasedConnectionCtrlPtEvt;
import nlk.event.cmap.CMapMouseReleasedConnectionEvt;
import nlk.event.cmap.CMapMouseReleasedLinkingPhraseEvt;
import nlk.event.cmap.CMapMouseReleasedMiniBarEvt;
import nlk.event.cmap.CMapMouseReleasedResourceGroupEvt;
import nlk.event.cmap.CMapMouseReleasedResourceLinkEvt;
import nlk.event.cmap.CMapMouseWheelBackgroundEvt;
import nlk.event.cmap.CMapMouseWheelEvt;
import nlk.event.cmap.CMapSelectConceptEvt;
import nlk.event.cmap.CMapSelectLinkingPhraseEvt;
import nlk.event.cmap.CMapSetRolloverFocusEvt;

public class CMapListener implements 
    ActionListener,
    MouseListener, MouseMotionListener,
    KeyListener, DropTargetListener, MouseWheelListener 
{
    /**
     * Shared by every listener instance: the component that last saw a press, an enter or a move.
     * Release and drag handlers compare it with their own component to detect a gesture that
     * started on another map component; this class never resets it to null, so it keeps pointing
     * at the last such component.
     */
    protected static CMapComponent _currentCMC = null;
    
    /**
     * Binds the listener to one component, the core that receives posted events, and the module
     * passed to every event constructor; this class never reassigns these three afterwards.
     */
    public 
    CMapListener(CMapComponent cmc, Core core, core.base.Module module) 
    {
        _cmc = cmc;
        _core = core;
        _mod = module;

        // The drop action is handled in this class, starting from the cmc.
        cmc.setDropTarget(this);
    }

    @Override
    public void 
    actionPerformed(ActionEvent e) 
    {
        // Only popup menu items for resource links are handled; any other action source is
        // ignored. The item's resource link is treated as the target of a click: a pressed, a
        // released and a clicked event are posted in that order, matching the sequence AWT
        // delivers for a real click.
        if ( e.getSource() instanceof CMapRLPopupMenuItem ) {
            CMapMouseEvt cme = null;
            GraphicalResourceLink grl = ((CMapRLPopupMenuItem)e.getSource()).getGraphicalResourceLinkRef();
            // Recorded on the component as the last mouse focus before any of the three events is
            // posted.
            _cmc.setLastFocusOfMouseEvent(grl);
            
            // First post a mouse pressed event
            cme = new CMapMousePressedResourceLinkEvt(_mod);
            cme._cmapComp = _cmc;
            cme._ge = grl; // set the graphical entity type

            // MouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger)
            MouseEvent me = new MouseEvent(_cmc, 0, 0L, 0, 0, 0, 1, false);
            // The synthetic event has id 0, time 0, no modifiers, position (0,0) and a click count
            // of 1, so it carries no real cursor position; the target travels in _ge instead.
            cme._mevt = me;
            try { 
                // A failure here is printed and does not stop the release and click events below
                // from being posted.
                _core.postModuleEvt(cme);
            } catch ( Exception xcp ) {
                xcp.printStackTrace();
            }

            // Second post a mouse released event
            cme = new CMapMouseReleasedResourceLinkEvt(_mod);
            cme._cmapComp = _cmc;
            cme._ge = grl; // set the graphical entity type
            me= new MouseEvent(_cmc, 0, 0L, 0, 0, 0, 1, false);
            cme._mevt = me;
            try { 
                _core.postModuleEvt(cme);
            } catch ( Exception xcp ) {
                xcp.printStackTrace();
            }

            // Third post a mouse clicked event
            cme = new CMapMouseClickedResourceLinkEvt(_mod);
            cme._cmapComp = _cmc;
            cme._ge = grl; // set the graphical entity type
            me= new MouseEvent(_cmc, 0, 0L, 0, 0, 0, 1, false);
            cme._mevt = me;
            try { 
                _core.postModuleEvt(cme);
            } catch ( Exception xcp ) {
                xcp.printStackTrace();
            }
        }
    }

    @Override
    public void
    mouseWheelMoved(MouseWheelEvent e) {
        CMapMouseWheelEvt cme = null;
        
        // The wheel handler hit-tests like the other mouse handlers, which keeps the focus hint
        // and the component's last mouse focus current.
        Point ptM = _cmc.ComponentToMap(e.getPoint());
        // _geLastFocus is passed to the hit test and then replaced by its result, so each lookup
        // receives the entity found by the previous one, whichever mouse handler made it.
        GraphicalEntity ge = _cmc.getEntityAt(ptM, _geLastFocus);
        _geLastFocus = ge;
        // Only one wheel event class is used: whatever lies under the cursor, a background wheel
        // event is posted, with the hit entity attached as _ge.
        cme = new CMapMouseWheelBackgroundEvt(_mod);

        _cmc.setLastFocusOfMouseEvent(ge);
        cme._ge = ge; 
        cme._mevt = e;
        cme._cmapComp = _cmc; 

        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    mouseClicked(MouseEvent e) {
        CMapMouseEvt cme = null;
        Point ptM = null;
        GraphicalEntity ge = null;
        int ctrlPt = -1;
        String cmd = null;
        
        // Popup menu items report points in their own coordinates. The point is mapped through the
        // screen into the map component's coordinates, and a new MouseEvent is built with the
        // component as its source, keeping id, time, modifiers, click count, popup flag and
        // button. No hit test runs, so ctrlPt stays -1, cmd stays null, and the event class
        // follows from the item's resource link alone.
        if ( e.getSource() instanceof CMapRLPopupMenuItem ) {
            ptM = e.getPoint();
            SwingUtilities.convertPointToScreen(ptM, (Component)e.getSource());
            SwingUtilities.convertPointFromScreen(ptM, _cmc);
            ge = ((CMapRLPopupMenuItem)e.getSource()).getGraphicalResourceLinkRef();

            // MouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger, int button)
            MouseEvent m2 = new MouseEvent(_cmc, e.getID(), e.getWhen(), e.getModifiersEx(), ptM.x, ptM.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
            e = m2;

        } else {

            // All three lookups below take this map-space point, not the raw component point.
            ptM = _cmc.ComponentToMap(e.getPoint());
            ge = _cmc.getEntityAt(ptM, _geLastFocus);
            _geLastFocus = ge;
            ctrlPt = _cmc.getCtrlPointAt(ptM);
            // isPtInMiniBar yields a command string, or null when the point is outside the
            // minibar; a non-null result wins over every other hit below.
            cmd = _cmc.isPtInMiniBar(ptM);
        }
        
        // Priority order: minibar command, then a control point index of 0 or more, then the
        // entity's class, then background. A point on a control point that also lies over a
        // connection gives a control point event, because that test comes first. A null entity
        // falls through every instanceof check to the background event.
        if ( null != cmd ) { 
            cme = new CMapMouseClickedMiniBarEvt(_mod);
            ((CMapMouseClickedMiniBarEvt)cme)._command = cmd;

        } else if ( ctrlPt >= 0 ){
            cme = new CMapMouseClickedConnectionCtrlPtEvt(_mod);
            ((CMapMouseClickedConnectionCtrlPtEvt)cme)._ctrlPt = ctrlPt;

        } else if ( ge instanceof GraphicalConcept ) {
            cme = new CMapMouseClickedConceptEvt(_mod);

        } else if ( ge instanceof GraphicalConnection ) {
            cme = new CMapMouseClickedConnectionEvt(_mod);

        } else if ( ge instanceof GraphicalLinkingPhrase ) {
            cme = new CMapMouseClickedLinkingPhraseEvt(_mod);

        } else if ( ge instanceof GraphicalResourceGroup ) {
            cme = new CMapMouseClickedResourceGroupEvt(_mod);
            
        } else if ( ge instanceof GraphicalResourceLink ) {
            cme = new CMapMouseClickedResourceLinkEvt(_mod);
            
        } else {
            cme = new CMapMouseClickedBackgroundEvt(_mod);
        }

        // The entity, the original or rebuilt mouse event, and the component are attached after
        // the class is chosen. For background events, _ge may be null or an entity of a class not
        // tested above.
        _cmc.setLastFocusOfMouseEvent(ge);
        cme._ge = ge; 
        cme._mevt = e;
        cme._cmapComp = _cmc; 

        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    mousePressed(MouseEvent e) {
        // Set before anything else, so a drag that later passes over another map component is
        // still routed back to this one by mouseDragged and mouseReleased.
        _currentCMC = _cmc;
        CMapMouseEvt cme = null;
        Point ptM = null;
        GraphicalEntity ge = null;
        int ctrlPt = -1;
        String cmd = null;
        
        // Same popup handling as in mouseClicked: item coordinates are mapped into the component
        // and no hit test runs.
        if ( e.getSource() instanceof CMapRLPopupMenuItem ) {
            ptM = e.getPoint();
            SwingUtilities.convertPointToScreen(ptM, (Component)e.getSource());
            SwingUtilities.convertPointFromScreen(ptM, _cmc);
            ge = ((CMapRLPopupMenuItem)e.getSource()).getGraphicalResourceLinkRef();

            // MouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger, int button)
            MouseEvent m2 = new MouseEvent(_cmc, e.getID(), e.getWhen(), e.getModifiersEx(), ptM.x, ptM.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
            e = m2;

        } else {

            ptM = _cmc.ComponentToMap(e.getPoint());
            ge = _cmc.getEntityAt(ptM, _geLastFocus);
            _geLastFocus = ge;
            ctrlPt = _cmc.getCtrlPointAt(ptM);
            cmd = _cmc.isPtInMiniBar(ptM);
        }
        
        // Same priority order as mouseClicked, producing the pressed variants.
        if ( null != cmd ) { 
            cme = new CMapMousePressedMiniBarEvt(_mod);
            ((CMapMousePressedMiniBarEvt)cme)._command = cmd;

        } else if ( ctrlPt >= 0 ){
            cme = new CMapMousePressedConnectionCtrlPtEvt(_mod);
            ((CMapMousePressedConnectionCtrlPtEvt)cme)._ctrlPt = ctrlPt;

        } else if ( ge instanceof GraphicalConcept ) {
            cme = new CMapMousePressedConceptEvt(_mod);

        } else if ( ge instanceof GraphicalConnection ) {
            cme = new CMapMousePressedConnectionEvt(_mod);

        } else if ( ge instanceof GraphicalLinkingPhrase ) {
            cme = new CMapMousePressedLinkingPhraseEvt(_mod);

        } else if ( ge instanceof GraphicalResourceGroup ) {
            cme = new CMapMousePressedResourceGroupEvt(_mod);
            
        } else if ( ge instanceof GraphicalResourceLink ) {
            cme = new CMapMousePressedResourceLinkEvt(_mod);
            
        } else {
            cme = new CMapMousePressedBackgroundEvt(_mod);
        }

        _cmc.setLastFocusOfMouseEvent(ge);
        cme._ge = ge; 
        cme._mevt = e;
        cme._cmapComp = _cmc; 

        cme._cmapComp = _cmc;
        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    mouseReleased(MouseEvent e) {
        CMapMouseEvt cme = null;
        Point ptM = null;
        GraphicalEntity ge = null;
        int ctrlPt = -1;
        String cmd = null;
        
        // tmpCMC is the component the release is attributed to; it starts as this listener's own
        // component and may be switched to the component where the press happened.
        CMapComponent tmpCMC = _cmc;
        if ( e.getSource() instanceof CMapRLPopupMenuItem ) {
            ptM = e.getPoint();
            SwingUtilities.convertPointToScreen(ptM, (Component)e.getSource());
            SwingUtilities.convertPointFromScreen(ptM, tmpCMC);
            ge = ((CMapRLPopupMenuItem)e.getSource()).getGraphicalResourceLinkRef();

            // MouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger, int button)
            MouseEvent m2 = new MouseEvent(tmpCMC, e.getID(), e.getWhen(), e.getModifiersEx(), ptM.x, ptM.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
            e = m2;
            
        } else {

            // Check for a complex drag situation, where the originating component doesn't match
            // the component we are in.  If so create a new mouse event.
            Point mousePos = e.getPoint();
            // Rerouting happens only if a current component exists, is visible and differs from
            // this one. The point is converted through the screen. Example: with this component at
            // screen (100,100), the current one at (400,100) and a release at (350,20) here, the
            // screen point is (450,120) and the rerouted point is (50,20).
            if ( (null!=_currentCMC) && ( _currentCMC.isVisible() ) && (_currentCMC!=tmpCMC)) {
                tmpCMC = _currentCMC;
                SwingUtilities.convertPointToScreen(mousePos, _cmc);
                SwingUtilities.convertPointFromScreen(mousePos, tmpCMC);
                
                // MouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger)
                MouseEvent m2 = new MouseEvent(tmpCMC, e.getID(), e.getWhen(), e.getModifiersEx(), mousePos.x, mousePos.y, e.getClickCount(), e.isPopupTrigger());
                e = m2;
            }

            // The control point is looked up on the component the release is routed to, so a
            // release on a control point is reported as a control point event.
            ptM = tmpCMC.ComponentToMap(e.getPoint());
            // Hit testing, the focus update and the event's component all use tmpCMC, so a
            // rerouted release is reported against the component where the gesture began.
            ge = tmpCMC.getEntityAt(ptM, _geLastFocus);
            _geLastFocus = ge;
            ctrlPt = tmpCMC.getCtrlPointAt(ptM);
    
            cmd = tmpCMC.isPtInMiniBar(ptM);
        }

        if ( null != cmd ) { 
            cme = new CMapMouseReleasedMiniBarEvt(_mod);
            ((CMapMouseReleasedMiniBarEvt)cme)._command = cmd;
        
        } else if ( ctrlPt >= 0 ){
            cme = new CMapMouseReleasedConnectionCtrlPtEvt(_mod);
            ((CMapMouseReleasedConnectionCtrlPtEvt)cme)._ctrlPt = ctrlPt;

        } else if ( ge instanceof GraphicalConcept ) {
            cme = new CMapMouseReleasedConceptEvt(_mod);

        } else if ( ge instanceof GraphicalConnection ) {
            cme = new CMapMouseReleasedConnectionEvt(_mod);

        } else if ( ge instanceof GraphicalLinkingPhrase ) {
            cme = new CMapMouseReleasedLinkingPhraseEvt(_mod);

        } else if ( ge instanceof GraphicalResourceGroup ) {
            cme = new CMapMouseReleasedResourceGroupEvt(_mod);
            
        } else if ( ge instanceof GraphicalResourceLink ) {
            cme = new CMapMouseReleasedResourceLinkEvt(_mod);
            
        } else {
            cme = new CMapMouseReleasedBackgroundEvt(_mod);
        }

        // The last mouse focus is stored on tmpCMC, which may differ from this listener's own
        // component.
        tmpCMC.setLastFocusOfMouseEvent(ge);
        cme._ge = ge; 
        cme._mevt = e;
        cme._cmapComp = tmpCMC; 

        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    mouseEntered(MouseEvent e) {
        // Entering makes this component the current one, as a press or a move does.
        _currentCMC = _cmc;
        // Enter and exit skip hit testing; their entity is the component's graphical concept map
        // reference.
        CMapMouseEnteredEvt cme = new CMapMouseEnteredEvt(_mod);
        // Set the appropriate "entity"
        cme._ge = _cmc.getGraphicalConceptMapRef();
        cme._mevt = e;
        cme._cmapComp = _cmc;
        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    mouseExited(MouseEvent e) {
        // Exiting does not clear _currentCMC, so a drag that leaves this component still finds it
        // as the origin in the other component's listener.
        CMapMouseExitedEvt cme = new CMapMouseExitedEvt(_mod);
        // Set the appropriate "entity"
        cme._ge = _cmc.getGraphicalConceptMapRef();
        cme._mevt = e;
        cme._cmapComp = _cmc;
        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    mouseDragged(MouseEvent e) {
        CMapMouseEvt cme = null;
        
        Point ptM = null;
        GraphicalEntity ge = null;
        int ctrlPt = -1;
        String cmd = null;
        
        CMapComponent tmpCMC = _cmc;
        MouseEvent mEvt = e;
        // For a popup item no conversion is done: ptM stays in the item's coordinates, ctrlPt and
        // cmd keep their defaults, and the original event is posted unchanged.
        if ( e.getSource() instanceof CMapRLPopupMenuItem ) {
            ptM = e.getPoint();
            ge = ((CMapRLPopupMenuItem)e.getSource()).getGraphicalResourceLinkRef();

        } else {

            // Check for a complex drag situation, where the originating component doesn't match
            // the component we are in.  If so create a new mouse event.
            Point mousePos = e.getPoint();
            // Same rerouting as mouseReleased, but the rebuilt event goes to mEvt, so e is kept.
            // mousePos is converted in place, which leaves e untouched because getPoint returns a
            // new Point.
            if ( (null!=_currentCMC) && ( _currentCMC.isVisible() ) && (_currentCMC!=tmpCMC)) {
                tmpCMC = _currentCMC;
                SwingUtilities.convertPointToScreen(mousePos, _cmc);
                SwingUtilities.convertPointFromScreen(mousePos, tmpCMC);
                
                // MouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger)
                mEvt = new MouseEvent(tmpCMC, e.getID(), e.getWhen(), e.getModifiersEx(), mousePos.x, mousePos.y, e.getClickCount(), e.isPopupTrigger());
            }

            // mousePos is already in tmpCMC's coordinates whether or not rerouting happened, so
            // the hit test uses it directly.
            ptM = tmpCMC.ComponentToMap(mousePos);
            ge = tmpCMC.getEntityAt(ptM, _geLastFocus);
            _geLastFocus = ge;
            ctrlPt = tmpCMC.getCtrlPointAt(ptM);
            cmd = tmpCMC.isPtInMiniBar(ptM);

        }
        
        // Same priority order as the other mouse handlers, producing the dragged variants.
        if ( null != cmd ) { 
            cme = new CMapMouseDraggedMiniBarEvt(_mod);
            ((CMapMouseDraggedMiniBarEvt)cme)._command = cmd;

        } else if ( ctrlPt >= 0 ) {
            cme = new CMapMouseDraggedConnectionCtrlPtEvt(_mod);
            ((CMapMouseDraggedConnectionCtrlPtEvt)cme)._ctrlPt = ctrlPt;

        } else if ( ge instanceof GraphicalConcept ) {
            cme = new CMapMouseDraggedConceptEvt(_mod);
            
        } else if ( ge instanceof GraphicalConnection ) {
            cme = new CMapMouseDraggedConnectionEvt(_mod);
            
        } else if ( ge instanceof GraphicalLinkingPhrase ) {
            cme = new CMapMouseDraggedLinkingPhraseEvt(_mod);

        } else if ( ge instanceof GraphicalResourceGroup ) {
            cme = new CMapMouseDraggedResourceGroupEvt(_mod);

        } else if ( ge instanceof GraphicalResourceLink) {
            cme = new CMapMouseDraggedResourceLinkEvt(_mod);

        } else {
            cme = new CMapMouseDraggedBackgroundEvt(_mod);
        }

        tmpCMC.setLastFocusOfMouseEvent(ge);
        cme._ge = ge; 
        cme._mevt = mEvt;
        cme._cmapComp = tmpCMC; 

        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    mouseMoved(MouseEvent e) {
        // Each move refreshes the current component, as press and enter do.
        _currentCMC = _cmc;
        
        CMapMouseEvt cme = null;
        Point ptM = null;
        GraphicalEntity ge = null;
        int  ctrlPt = -1;
        String cmd = null;
        
        // Popup item moves keep the item-relative point and the original event, as in
        // mouseDragged.
        if ( e.getSource() instanceof CMapRLPopupMenuItem ) {
            ptM = e.getPoint();
            ge = ((CMapRLPopupMenuItem)e.getSource()).getGraphicalResourceLinkRef();

        } else {

            ptM = _cmc.ComponentToMap(e.getPoint());
            ge = _cmc.getEntityAt(ptM, _geLastFocus);
            _geLastFocus = ge;
            
            ctrlPt = _cmc.getCtrlPointAt(ptM);
            cmd = _cmc.isPtInMiniBar(ptM);
        }
        
        if ( null != cmd ) { 
            cme = new CMapMouseMovedMiniBarEvt(_mod);
            ((CMapMouseMovedMiniBarEvt)cme)._command = cmd;

        } else if ( ctrlPt >= 0 ) {
            cme = new CMapMouseMovedConnectionCtrlPtEvt(_mod);
            ((CMapMouseMovedConnectionCtrlPtEvt)cme)._ctrlPt = ctrlPt;

        } else if ( ge instanceof GraphicalConcept ) {
            cme = new CMapMouseMovedConceptEvt(_mod);
            
        } else if ( ge instanceof GraphicalConnection ) {
            cme = new CMapMouseMovedConnectionEvt(_mod);
            
        } else if ( ge instanceof GraphicalLinkingPhrase ) {
            cme = new CMapMouseMovedLinkingPhraseEvt(_mod);

        } else if ( ge instanceof GraphicalResourceGroup ) {
            cme = new CMapMouseMovedResourceGroupEvt(_mod);

        } else if ( ge instanceof GraphicalResourceLink) {
            cme = new CMapMouseMovedResourceLinkEvt(_mod);

        } else {
            cme = new CMapMouseMovedBackgroundEvt(_mod);
        }
        // Unlike the other mouse handlers, a move does not call setLastFocusOfMouseEvent; only the
        // hit-test hint _geLastFocus is updated.
        cme._ge = ge; 
        cme._mevt = e;
        cme._cmapComp = _cmc; 

        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    keyTyped(KeyEvent e) {
        // Key events bypass hit testing; each carries only the component and the raw KeyEvent, and
        // the focus fields are left alone.
        CMapKeyTypedEvt cme = new CMapKeyTypedEvt(_mod);
        cme._cmapComp = _cmc;
        cme._kevt = e;
        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    keyPressed(KeyEvent e) {
        CMapKeyPressedEvt cme = new CMapKeyPressedEvt(_mod);
        cme._cmapComp = _cmc;
        cme._kevt = e;
        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void 
    keyReleased(KeyEvent e) {
        CMapKeyReleasedEvt cme = new CMapKeyReleasedEvt(_mod);
        cme._cmapComp = _cmc;
        cme._kevt = e;
        try { 
            _core.postModuleEvt(cme);
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    @Override
 public void 
    dragEnter(DropTargetDragEvent dtde) {
        // The drag is accepted with the combined action of all registered drag-over listeners;
        // with no listeners that action is ACTION_NONE.
        dtde.acceptDrag(getAcceptType(dtde));
    }

    /**
     * ORs together the drop action each registered listener reports for this drag. With no
     * listeners the result is ACTION_NONE (0). If one listener returns ACTION_COPY (1) and another
     * ACTION_MOVE (2), the result is 3, ACTION_COPY_OR_MOVE. Every listener is asked on each call,
     * even after one has already returned a value.
     */
    private int 
    getAcceptType(DropTargetDragEvent e) {
        Iterator it = _dragOverListeners.iterator();
        int dropAction = DnDConstants.ACTION_NONE;
        int listenerAction = DnDConstants.ACTION_NONE;
        while ( it.hasNext() ) {
            DragOverListener listener = (DragOverListener)it.next();
            listenerAction = listener.getDropAction(e);
            dropAction = (dropAction | listenerAction);
        }
        return dropAction;
    }
    
    @Override
 public void 
    dragOver(DropTargetDragEvent dtde) {
        // dragOver is called repeatedly as the cursor moves over the component. Unlike the mouse
        // handlers, it uses the one-argument getEntityAt, without the focus hint.
        Point ptM = _cmc.ComponentToMap(dtde.getLocation());
        GraphicalEntity ge = _cmc.getEntityAt(ptM);
        int acceptType = getAcceptType(dtde);
        // Acceptance is recomputed on every call from the listeners, each of which receives this
        // event with its current location.
        dtde.acceptDrag(acceptType);
        
        // If the entity under the cursor is the one already highlighted, nothing is posted, so a
        // highlight is not re-posted on each call while the cursor stays on one entity. Over empty
        // space ge is null, the check fails, and any previous highlight is undone below.
        if ( ge != null && _dragOverSelectEvt != null && ge.equals(_dragOverSelectEvt._ge) ) {
            return;
        }
        // If a drag select event is left over from a previous drag, unselect it
        // This clears a selection when the dragged item is over, and then moved from an entity
        // and then the mouse drag is not released
        if ( _dragOverSelectEvt != null ) {
            CMapEntityEvt deselectEvt = null;
            // A concept or linking phrase selection is undone by the matching deselect event,
            // aimed at the entity and component that were highlighted.
            if ( _dragOverSelectEvt instanceof CMapSelectConceptEvt ) {
                deselectEvt = new CMapDeselectConceptEvt(_mod);
                deselectEvt._ge = _dragOverSelectEvt._ge;
                deselectEvt._cmapComp = _dragOverSelectEvt._cmapComp;
            
            } else if ( _dragOverSelectEvt instanceof CMapSelectLinkingPhraseEvt ) {
                deselectEvt = new CMapDeselectLinkingPhraseEvt(_mod);
                deselectEvt._ge = _dragOverSelectEvt._ge;
                deselectEvt._cmapComp = _dragOverSelectEvt._cmapComp;
            
            } else if ( _dragOverSelectEvt instanceof CMapSetRolloverFocusEvt ) {
                // A rollover highlight is replaced by a new rollover focus event on the entity now
                // under the cursor, which may be null, rather than on the previously focused
                // entity.
                deselectEvt = new CMapSetRolloverFocusEvt(_mod);
                deselectEvt._ge = ge;
                deselectEvt._cmapComp = _dragOverSelectEvt._cmapComp;
            }
                
            if ( deselectEvt != null ) {
                try { 
                    _core.postModuleEvt(deselectEvt);
                } catch ( Exception xcp ) {
                    System.out.println("stack trace #1 in CMapListener::dragOver");
                    xcp.printStackTrace();
                }
            }
            // Cleared even when no deselect event was built, so the same highlight is not undone
            // again on the next call.
            _dragOverSelectEvt = null;
        }
        
        // Only highlight on valid destinations
        if ( acceptType != DnDConstants.ACTION_NONE ) {
            // Only concepts, linking phrases and resource groups get a highlight; over any other
            // entity or the background, selectEvt stays null.
            CMapEntityEvt selectEvt = null;
            if ( ge instanceof GraphicalConcept ) {
                selectEvt = new CMapSelectConceptEvt(_mod);
            
            } else if ( ge instanceof GraphicalLinkingPhrase ) {
                selectEvt = new CMapSelectLinkingPhraseEvt(_mod);
            
            } else if ( ge instanceof GraphicalResourceGroup) {
                selectEvt = new CMapSetRolloverFocusEvt(_mod);
            }
                
            if ( selectEvt != null ) {
                _cmc.setLastFocusOfMouseEvent(ge);
                selectEvt._ge = ge;
                selectEvt._cmapComp = _cmc;
                try { 
                    _core.postModuleEvt(selectEvt);
                } catch ( Exception xcp ) {
                    System.out.println("stack trace in CMapEditMod::hndlCMapMouseEvt");
                    xcp.printStackTrace();
                }
            }
            // The posted event is remembered so the next dragOver or dragExit can undo it; null
            // means nothing is highlighted. When acceptType is ACTION_NONE this line is skipped,
            // and the field stays null from the step above.
            _dragOverSelectEvt = selectEvt;
        }
    }
        

    @Override
 public void 
    dropActionChanged(DropTargetDragEvent dtde) {
        // Nothing to do on a drop action change.
    }

    @Override
 public void 
    dragExit(DropTargetEvent dte) {
        // Leaving the component undoes a concept or linking phrase selection; a rollover focus is
        // left as it is, since no event is posted for it.
        if ( _dragOverSelectEvt != null ) {
            CMapEntityEvt deselectEvt = null;
            if ( _dragOverSelectEvt instanceof CMapSelectConceptEvt ) {
                deselectEvt = new CMapDeselectConceptEvt(_mod);
            
            } else if ( _dragOverSelectEvt instanceof CMapSelectLinkingPhraseEvt ) {
                deselectEvt = new CMapDeselectLinkingPhraseEvt(_mod);
            
            } else if ( _dragOverSelectEvt instanceof CMapSetRolloverFocusEvt ) {
                deselectEvt = null;
            }
                
            if ( deselectEvt != null ) {
                deselectEvt._ge = _dragOverSelectEvt._ge;
                deselectEvt._cmapComp = _dragOverSelectEvt._cmapComp;
                try { 
                    _core.postModuleEvt(deselectEvt);
                } catch ( Exception xcp ) {
                    System.out.println("stack trace #1 in CMapListener::dragExit");
                    xcp.printStackTrace();
                }
            }
        }
        // Cleared whatever its type, so a later dragEnter starts with no remembered highlight.
        _dragOverSelectEvt = null;
    }

    @Override
 public void 
    drop(DropTargetDropEvent dtde) {
        // drop also uses the one-argument hit test; the entity is null for a drop on the
        // background.
        Point ptM = _cmc.ComponentToMap(dtde.getLocation());
        GraphicalEntity ge = _cmc.getEntityAt(ptM);

        try {
            _cmc.setLastFocusOfMouseEvent(ge);
            // The drop event itself is handed to the module event along with the entity and
            // component; this method reads no transfer data.
            CMapDroppedObjectEvt evt = new CMapDroppedObjectEvt(_mod, dtde, ge, _cmc);
            _core.postModuleEvt(evt);
            // dropComplete(true) is reached only if posting did not throw; on an exception the
            // stack trace is printed and dropComplete is not called.
            dtde.dropComplete(true);
        } catch ( Exception xcp ) {
            System.out.println("Printing exception in CMapListener::drop");
            xcp.printStackTrace();
        }
    }

    
    /**
     * Adds to the static list shared by all CMapListener instances, so the listener is consulted
     * for drags over every map component. Duplicates are not checked: a listener added twice is
     * asked twice, and ORing its action in twice leaves the result unchanged.
     */
    public static void 
    addDragOverListener(DragOverListener listener) {
        _dragOverListeners.addElement(listener);
    }
    
    /**
     * Vector.removeElement removes only the first matching entry, so a listener added twice must
     * be removed twice.
     */
    public static void     
    removeDragOverListener(DragOverListener listener) {
        _dragOverListeners.removeElement(listener);
    }
    
    
    // Static class fields

    private static Vector _dragOverListeners = new Vector();

    // Class fields
    protected CMapComponent _cmc = null;
    /**
     * Receives every event this listener builds, through postModuleEvt.
     */
    protected Core _core = null;
    /**
     * Passed to each module event constructor; this class does not otherwise use it.
     */
    protected core.base.Module _mod = null;
    /**
     * The select or rollover event last posted by dragOver, or null if nothing is highlighted; its
     * _ge and _cmapComp identify what to undo.
     */
    protected CMapEntityEvt _dragOverSelectEvt = null;
    /**
     * Result of the most recent hinted hit test, fed back as the second argument of the next
     * getEntityAt call. It is shared by this instance's mouse and wheel handlers; the
     * drag-and-drop handlers do not use it.
     */
    protected GraphicalEntity _geLastFocus = null;
}

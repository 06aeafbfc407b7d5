package nlk.util;

import core.util.SysUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;

/**
 * Turns mouse input on a CMapComponent into selection, node moves and control-point drags. Drag
 * state lives in fields between press, drag and release, so one instance should serve one
 * component at a time.
 */
public class CMapMouseListener implements MouseListener, MouseMotionListener {
/**
 * implements <code> MouseListener <code> interface
 *
 * @param   evt   a MouseEvent object
 */
  public void mouseClicked(MouseEvent evt) {
    CMapComponent cmapComponent = (CMapComponent) evt.getComponent();
    GraphicalEntity graphicalEntity = cmapComponent.getEntityAt(evt.getPoint());
    boolean bMultiSelect = SysUtils.isMultiSelect(evt);

    // If multiple items are not to be selected, unselect all the items from the Map
    if (!bMultiSelect) cmapComponent.unSelectAllGraphicalEntitys();

    // Ignore ConceptMaps
    if (graphicalEntity instanceof GraphicalConceptMap) return;

    // A multi-select click on an already selected entity toggles it off; any other click selects
    // it. Without multi-select everything was cleared just above, so only this entity stays
    // selected.
    if (bMultiSelect && cmapComponent.isGraphicalEntitySelected(graphicalEntity)) {
      cmapComponent.unSelectGraphicalEntity(graphicalEntity);
    } else {
      cmapComponent.selectGraphicalEntity(graphicalEntity);
    }
  }

/**
 * implements <code> MouseListener <code> interface.
 *
 * @param   evt   a MouseEvent object
 */
  public void mousePressed(MouseEvent evt) {
    // Recording the press point is what arms a drag; mouseDragged does nothing while this is null.
    _ptLastMousePos = evt.getPoint();
  }

/**
 * implements <code> MouseListener <code> interface.
 *
 * @param   evt   a MouseEvent object
 */
  public void mouseReleased(MouseEvent evt) {
    // Reset all drag state so the next drag starts again from DM_WAITING.
    _ptLastMousePos = null;
    _cpIndex = -1;
    _graphicalEntity = null;
    _dragMode = DM_WAITING;
  }

  public void mouseEntered(MouseEvent evt) {}

  public void mouseExited(MouseEvent evt) {}

/**
 * implements <code> MouseMotionListener <code> interface.
 *
 * @param   evt   a MouseEvent object
 */
  public void mouseDragged(MouseEvent evt) {
    // Null when no press was recorded or when the drag began off a node, so the rest of this drag
    // gesture is ignored.
    if (_ptLastMousePos == null) return;

    Point ptCurrentMousePos = evt.getPoint();
    CMapComponent cmapComponent = (CMapComponent) evt.getComponent();

    // The kind of drag is decided once, on the first motion event, and then kept until release.
    if (_dragMode == DM_WAITING) { // Start of a drag
      _cpIndex = cmapComponent.getCtrlPointAt(ptCurrentMousePos);
      if (_cpIndex != -1) { // User dragging a 'control point'
        Enumeration en = cmapComponent.getSelectedGraphicalEntitys();
        // Takes the first selected entity as the owner of the control point; this assumes
        // something is selected whenever a control point is hit.
        _graphicalEntity = (GraphicalEntity) en.nextElement();
        _dragMode = DM_DRAGGING_CTRLPT;
      } else { // Not dragging 'control point'
        GraphicalEntity graphicalEntity = cmapComponent.getEntityAt(ptCurrentMousePos);
        boolean bMultiSelect = SysUtils.isMultiSelect(evt);
        if (!(graphicalEntity instanceof GraphicalNode)) {
          _ptLastMousePos = null; // The user is not draggin 'GraphicalNode'
          return;
        }
        // the user is draggin 'GraphicalNode' so set '_dragMode'
        _dragMode = DM_DRAGGING_ENTITY;

        // If it is not a multi selection and the graphical entity is not currently selected
        // unselect all graphical entities for this cmapComponent
        if (!bMultiSelect && !cmapComponent.isGraphicalEntitySelected(graphicalEntity)) {
          cmapComponent.unSelectAllGraphicalEntitys();
        }
        // Select the entity that is being dragged
        cmapComponent.selectGraphicalEntity(graphicalEntity);
      }
    }

    // Deltas are measured from the previous drag event, not the press point, so each event moves
    // things by the step since the last one.
    int deltax = ptCurrentMousePos.x - _ptLastMousePos.x;
    int deltay = ptCurrentMousePos.y - _ptLastMousePos.y;

    Point cp;
    int k;
    switch (_dragMode) {
      case DM_DRAGGING_ENTITY: // Node is being dragged
        cmapComponent.moveSelectedGraphicalEntitysBy(deltax, deltay);
        break;
      case DM_DRAGGING_CTRLPT: // A control point is being dragged
        if (_graphicalEntity instanceof GraphicalConnection) {
          GraphicalConnection graphicalConnection = (GraphicalConnection) _graphicalEntity;
          // Index 0 is never moved. Indices from 1 count the control points in order, so _cpIndex
          // 2 moves the second point.
          if (_cpIndex != 0) {
            Enumeration en = graphicalConnection.getControlPointRefs();
            k = 0;
            cp = null;
            while (en.hasMoreElements()) {
              k++;
              cp = (Point) en.nextElement();
              if (k == _cpIndex) break;
            }
            // Moves the point only if the list reached _cpIndex; a shorter list leaves everything
            // unchanged.
            if (k == _cpIndex) {
              cp.x += deltax;
              cp.y += deltay;
            }
          }
          cmapComponent.redrawEntity(_graphicalEntity);
        } else if (_graphicalEntity instanceof GraphicalNode) {
        }
    }
    // Advancing the reference point keeps the next delta incremental.
    _ptLastMousePos = ptCurrentMousePos;
  }

  public void mouseMoved(MouseEvent evt) {}

  private Point           _ptLastMousePos    = null;
  private GraphicalEntity _graphicalEntity   = null;
  private int             _dragMode          = 0;
  private int             _cpIndex           = -1;

  private final static int DM_WAITING         = 0;
  private final static int DM_DRAGGING_ENTITY = 1;
  private final static int DM_DRAGGING_CTRLPT = 2;
}

package nlk.presentation;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

public class SimpleTreeUI extends BasicTreeUI {

      /**
       * Returns a listener that can update the tree when changes
       * are made.
       */
      protected MouseListener createMouseListener() {
         // Swaps the stock mouse handling for the press and release rules below.
         return new MouseHandler();
      }

      /**
       * Selects on press only when the row under the mouse is not already selected; otherwise
       * selection waits for a release that had no drag.
       */
      public class MouseHandler extends MouseAdapter implements MouseMotionListener {
         /** true if the selection done on mouse down */
         boolean selectedOnPress;
         /** true if a drag occurred */
         boolean dragOccurred;

         /** Selects the row under the mouse if necessary.
          * 
          */
         public void mousePressed(MouseEvent e) {
            // Reset on every press so flags from an earlier gesture never carry over.
            selectedOnPress = false;
            dragOccurred = false;
            if(!e.isConsumed()) {
               TreePath          closestPath;
               boolean           bInList = false;

               closestPath = getClosestPathForLocation(tree, e.getX(),
                     e.getY());
               // An already selected row is left alone on press so a drag can begin from it
               // without first changing the selection.
               if(!tree.isPathSelected(closestPath)) {
                  // only handle selection on mouse up
                  // if mouse down was on selected node
                  handleSelection(e);
                  selectedOnPress = true;
               }
            }
         }

         /**
          * Handles both the selection and an expand or collapse request.
          * The expand/collapse check is done only for the left mouse button;
          * the selection is updated for any mouse button.
          */
         void handleSelection(MouseEvent e) {
            // Disabled or detached trees ignore clicks.
            if (tree != null && tree.isEnabled()) {
               // If the active edit refuses to stop, the click is dropped so the edited value is
               // not lost.
               if(isEditing(tree) && tree.getInvokesStopCellEditing()
                     && !stopEditing(tree)) {
                  return;
               }
               if (tree.isRequestFocusEnabled()) {
                  tree.requestFocus();
               }

               TreePath closestPath = getClosestPathForLocation(tree, e.getX(), e.getY());
               if (closestPath != null) {
                  Rectangle pathBounds = getPathBounds(tree, closestPath);
                  // A click below the last row snaps to that row's path; it is ignored instead of
                  // selecting it.
                  if(e.getY() > pathBounds.y + pathBounds.height) {
                     return;
                  }

                  // Perform expand/collapse checks. 
                  if(SwingUtilities.isLeftMouseButton(e)) {
                     // Only the left button may toggle expansion; any button may still select.
                     checkForClickInExpandControl(closestPath, e.getX(), e.getY());
                  }

                  // Update the selection
                  int x = e.getX();
                  // Clicks on the handle or indent left of the row bounds change no selection.
                  if (x > pathBounds.x && x <= pathBounds.x + pathBounds.width) {
                     // Starting an edit takes priority over plain selection.
                     if (!startEditing(closestPath, e)) {
                        selectPathForEvent(closestPath, e);
                     }
                  }
               }
            }
         }

         // Implemented to support the MouseMotionListener interface to
         // determine when a drag occurs. If a drag occurs, no selection occurs
         // in releasedXXX.
         /**
          * Records that a drag occurred.
          */
         public void mouseDragged(MouseEvent e) {
            // A drag after press cancels the selection pending on release.
            dragOccurred = true;
         }
         
         /**
          * Stub.
          */
         public void mouseMoved(MouseEvent e) {
         }
         
         /**
          * Handles the selection on mouse up if it was not done on mouse down.
          */
         public void mouseReleased(MouseEvent e) {
            // If the mouse event has not been consumed,
            // selectedOnPress is false and the tree was
            // not dragged over, handle the selection.
            // This is used to update the tree selection on
            // mouse up.
            if(!e.isConsumed() && !selectedOnPress &&
                  !dragOccurred) {
               // Only reached when the press left a selected row alone and no drag followed.
               handleSelection(e);
            }
         }
      }

}

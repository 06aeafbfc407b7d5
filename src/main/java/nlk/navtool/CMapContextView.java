/*
 * Shows a shrunken copy of a concept map next to the editor's scroll pane, with a blue box marking
 * the part of the map currently visible. Scroll bar changes and component resizes recompute the
 * scale factor `_sc` and the box's size and position. Dragging the box moves the scroll pane's
 * viewport. The shared fields `_rectx`, `_recty`, `_rectw`, `_recth` and `_movingrect` connect
 * these paths: while a drag is in progress, the scroll bar listeners stop rewriting the box
 * position so that drag and scroll do not feed back into each other. Any press, drag or release on
 * the edited view repaints the whole overview so edits show up here.
 */
package nlk.navtool;

import core.util.graphics.CoreGraphicsUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import nlk.base.ConceptMap;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/**
* Class to provide the context view of cmap editor
*/
public class CMapContextView extends JPanel {
private static final ExtColor WHITE = new ExtColor(Color.white);
private static final ExtColor BLACK = new ExtColor(Color.black);
/**
 * Pixel width assumed for a visible scroll bar; it is taken off the visible area when sizing the
 * box and added back when limiting how far the box may be dragged.
 */
private static final int SCRL_BAR_WIDTH = 20;
/** Flag to indicate one has to draw the whole map again
not only the area inside the rectangle. */
private boolean _drawAll = true;
/**
 * Area around the box, in panel pixels, handed to `repaint` for partial updates; `paintComponent`
 * also clears it when `_drawAll` is false.
 */
private Rectangle _repaintRect = new Rectangle();

/**
* Stores parameters for contextview class
* @param cmc the cmc for which the contextview is required
*/
public CMapContextView(CMapComponent cmc) {
   _cmc = cmc;
   _gcmap = cmc.getGraphicalConceptMapRef();
   _gcmapid = _gcmap.getId();
   _map = _gcmap.getConceptMapRef();
   _drwctx = new DrawingContext();
   _scrollpane = _cmc.getContainingScrollPane();
   // Both checks throw before any listener is registered, so a failed construction leaves nothing
   // attached to the scroll pane.
   if (_scrollpane == null) {
       throw new NullPointerException("scrollpane");
   }
   if (_map == null) {
       throw new NullPointerException("map");
   }
   // Anonymous and inner listeners reach this panel through `_this`.
   _this = this;
   setBorder(null);
   // The panel usually has zero size here, so `_sc` is 0 and `setTheRectangle` at the end gives
   // the 4-pixel minimum box until the first resize recomputes both.
   mapDim2ScaleFactor();
   _scrollpane.addComponentListener(new MyScrollPaneComponentListener());
   addComponentListener(new MyComponentListener());
   // Places the box from the fraction each scroll bar has travelled, times component size and
   // `_sc`; e.g. value 200 of maximum 1000, width 1000 and `_sc` 0.1 give `_rectx` = 20, and
   // `_drawAll` forces a full clear on the next paint.
   addComponentListener(new ComponentAdapter() {
       public void componentResized(ComponentEvent evt) {
           msg("Component resized");
           JScrollBar hsb = _scrollpane.getHorizontalScrollBar();
           double hval = hsb.getValue();
           double hmax = hsb.getMaximum();
           double hScrollPercent = hval / hmax;
           Dimension dComp = _cmc.getSize();
           _rectx = (int) Math.round(hScrollPercent * dComp.width * _sc);
           JScrollBar vsb = _scrollpane.getVerticalScrollBar();
           double vval = vsb.getValue();
           double vmax = vsb.getMaximum();
           double vScrollPercent = vval / vmax;
           _recty = (int) Math.round(vScrollPercent * dComp.height * _sc);
           setTheRectangle();
           _drawAll = true;
           _this.repaint();
       }
   });
   addMouseListener(new MouseAdapter() {
       public void mouseClicked(MouseEvent evt) {
       }

       public void mousePressed(MouseEvent evt) {
           _this.mousePressed(evt);
       }

       public void mouseReleased(MouseEvent evt) {
           _this.mouseReleased(evt);
       }
   });
   addMouseMotionListener(new MyMouseMotionListener());

   // Ignored while the box is being dragged, because the drag itself sets the view position and
   // would otherwise be overwritten from the scroll bar.
   _scrollpane.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
       public void adjustmentValueChanged(AdjustmentEvent event) {
           if (!_movingrect) {
               mapDim2ScaleFactor();
               setTheRectangle();

               // First marks the old box area dirty with the box hidden, then moves the box and
               // marks the new area, so the old outline is erased and the new one drawn.
               _drawbox = false;
               updateRepaintRect();
               _this.repaint(_repaintRect);
               JScrollBar hsb = _scrollpane.getHorizontalScrollBar();
               float hval = hsb.getValue();
               float hmax = hsb.getMaximum();
               float hScrollPercent = hval / hmax;
               Dimension dComp = _cmc.getSize();
               _rectx = (int) Math.round(hScrollPercent * dComp.width * _sc);
               _drawbox = true;
               updateRepaintRect();
               _this.repaint(_repaintRect);
           }
       }
   });
   // Same as the horizontal listener, for the vertical scroll bar and `_recty`.
   _scrollpane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
       public void adjustmentValueChanged(AdjustmentEvent event) {
           if (!_movingrect) {
               mapDim2ScaleFactor();
               setTheRectangle();

               _drawbox = false;
               updateRepaintRect();
               _this.repaint(_repaintRect);
               JScrollBar vsb = _scrollpane.getVerticalScrollBar();
               float vval = vsb.getValue();
               float vmax = vsb.getMaximum();
               double vScrollPercent = vval / vmax;
               Dimension dComp = _cmc.getSize();
               _recty = (int) Math.round(vScrollPercent * dComp.height * _sc);
               _drawbox = true;
               updateRepaintRect();
               _this.repaint(_repaintRect);
           }
       }
   });
   // Any mouse drag, click or release in the main editor view repaints the whole overview so it
   // mirrors edits made there.
   Component view = _scrollpane.getViewport().getView();
   view.addMouseMotionListener(new MouseMotionListener() {
       public void mouseDragged(MouseEvent evt) {
           msg("Mouse dragged");
           _this.repaint();
       }

       public void mouseMoved(MouseEvent evt) {
       }

   });

   view.addMouseListener(new MouseAdapter() {
       public void mouseClicked(MouseEvent evt) {
           msg("Mouse clicked");
           _this.repaint();
       }

       public void mousePressed(MouseEvent evt) {
       }

       public void mouseReleased(MouseEvent evt) {
           msg("Mouse released");
           _this.repaint();
       }

   });
   setTheRectangle();
}

private void updateRepaintRect() {
   // Adds a 5-pixel margin on every side so the outline is fully covered; e.g. a box at 3,3 sized
   // 80x80 gives 0,0,90,90, with x and y clamped at 0.
   _repaintRect.x = Math.max(_rectx-5, 0);
   _repaintRect.y = Math.max(_recty-5, 0);
   _repaintRect.width = _rectw+10;
   _repaintRect.height = _recth+10;
}

/**
* Map the dimension to scale factor
*/
public void mapDim2ScaleFactor() {
   // `_sc` is the smaller of panel-to-extent ratios, where the extent is the larger of map size
   // and scroll pane size plus one; the plus one keeps the divisor above zero. E.g. panel 200x150,
   // map 2000x1000, scroll pane 500x400 give min(0.1, 0.15) = 0.1.
   Dimension dscp = _scrollpane.getSize();
   Dimension dMap = _cmc.getSize();
   // A locked canvas size replaces the component size; `getSize` returns a new `Dimension`, so
   // writing to it does not resize the component.
   if (_gcmap.isCanvasSizeLocked()) {
       dMap.width = _gcmap.getCanvasWidth();
       dMap.height = _gcmap.getCanvasHeight();
   }
   Dimension dView = getSize();
   _sc = Math.min((double) dView.width / (double) Math.max(dMap.width, dscp.width + 1),
           (double) dView.height / (double) Math.max(dMap.height, dscp.height + 1));
}

/**
* Set the context view rectangle
*/
private void setTheRectangle() {
   // Box size is the scroll pane's visible area, less any showing scroll bar, times `_sc`, with a
   // floor of 4 pixels; e.g. width 500 with the vertical bar showing and `_sc` 0.1 gives 48.
   _scrollpane = _cmc.getContainingScrollPane();
   Dimension dScrollpane = _scrollpane.getSize();
   JScrollBar jsbh = _scrollpane.getHorizontalScrollBar();
   JScrollBar jsbv = _scrollpane.getVerticalScrollBar();
   _rectw = Math.max(
           (int) Math.round((dScrollpane.width - (jsbv.isShowing() ? SCRL_BAR_WIDTH : 0)) * _sc), 4);
   _recth = Math.max(
           (int) Math.round((dScrollpane.height - (jsbh.isShowing() ? SCRL_BAR_WIDTH : 0)) * _sc), 4);
}

/**
* Recomputes the graphical data of the given entities; for nodes, the
* graphical data of their connections is recomputed instead
* @param vGes the graphical entities to update
*/
public void updateMap(Vector vGes) {
   // For a node, the node's own data is not recomputed; the graphical reps of its incoming and
   // outgoing connections are. Reps already in `vGes` are skipped, and `handled` keeps a rep
   // shared by several nodes from being computed twice. Any other entity is recomputed directly,
   // once per occurrence in `vGes`.
   Enumeration en = vGes.elements();
   GraphicalEntity ge = null;
   Vector handled = new Vector();
   while (en.hasMoreElements()) {
       ge = (GraphicalEntity) en.nextElement();
       if (ge != null) {
           if (ge instanceof GraphicalNode) {
               Entity node = ((GraphicalNode) ge).getEntityRef();
               if (node != null) {
                   Enumeration enConns = ((Node) node).getIncomingConnectionRefs();
                   while ((enConns != null) && enConns.hasMoreElements()) {
                       Entity e = (Entity) enConns.nextElement();
                       if (e != null) {
                           Enumeration enGRs = e.getGraphicalRepRefs();
                           while ((enGRs != null) && enGRs.hasMoreElements()) {
                               GraphicalEntity gc = (GraphicalEntity) enGRs.nextElement();
                               if (gc != null) {
                                   // Reps present in `vGes` are skipped here; non-node ones are
                                   // computed by the else branch when their own turn comes.
                                   if (!vGes.contains(gc)) {
                                       if (!handled.contains(gc)) {
                                           handled.add(gc);
                                           gc.computeGraphicalData(_drwctx);
                                       }
                                   }
                               }
                           } // while enum

                       }
                   } // while
                   enConns = ((Node) node).getOutgoingConnectionRefs();
                   while ((enConns != null) && enConns.hasMoreElements()) {
                       Entity e = (Entity) enConns.nextElement();
                       if (e != null) {
                           Enumeration enGRs = e.getGraphicalRepRefs();
                           while ((enGRs != null) && enGRs.hasMoreElements()) {
                               GraphicalEntity gc = (GraphicalEntity) enGRs.nextElement();
                               if (gc != null) {
                                   if (!vGes.contains(gc)) {
                                       if (!handled.contains(gc)) {
                                           handled.add(gc);
                                           gc.computeGraphicalData(_drwctx);
                                       }
                                   }
                               }
                           } // while enum

                       }
                   } // while

               }
           } else {
               ge.computeGraphicalData(_drwctx);
           }
       }

   } // end while

}

/**
* Paint components of Context View Window
* @param g graphics context within which to draw
*/
public void paintComponent(Graphics g) {
   // The whole panel is filled white before scaling, so any area outside the map outline stays
   // blank.
   Dimension dPanelSize = this.getSize();
   g.setColor(Color.WHITE);
   g.fillRect(0, 0, dPanelSize.width, dPanelSize.height);

   // Undoes the editor's zoom to get the map size at scale 1; e.g. width 2000 at editor scale 2
   // gives 1000.
   Dimension dCanvas = new Dimension((int) (_cmc.getWidth() / _cmc.getScaleFactor()),
           (int) (_cmc.getHeight() / _cmc.getScaleFactor()));
   Graphics2D g2d = (Graphics2D) g;
   g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
   g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

   // set scale factor
   double dWidthScale = 1.0 * dPanelSize.width / dCanvas.width;
   // Takes the smaller ratio to keep the aspect ratio; e.g. panel 200x150 and canvas 1000x500 give
   // 0.2 and 0.3, so 0.2.
   double dHeightScale = 1.0 * dPanelSize.height / dCanvas.height;
   double dScale = 1.0;
   if (dWidthScale < dHeightScale) {
       dScale = dWidthScale;
   } else {
       dScale = dHeightScale;
   }
   _drwctx.dScaleFactor = dScale;
   _drwctx.bDrawSimple = true;
   g2d.scale(dScale, dScale);

   g2d.setColor(Color.white);
   // `_drawAll` is cleared after one full clear, so later paints clear only `_repaintRect` until a
   // resize sets it again.
   if (!_drawAll) {
       g2d.fillRect(_repaintRect.x, _repaintRect.y, _repaintRect.width, _repaintRect.height);
   } else {
       _drawAll = false;
       g2d.fillRect(0, 0, dCanvas.width, dCanvas.height);
   }

   // set drawing context
   _drwctx.graphics = g2d;

   // draw components
   _gcmap.drawEntity(_drwctx);

   // draw map edge
   g2d.setColor(CoreGraphicsUtils.SELECTION_COLOR);
   g2d.drawRect(0, 0, dCanvas.width, dCanvas.height);

   // reverse scaling
   g2d.scale(1.0 / dScale, 1.0 / dScale);

   g.setColor(Color.blue);
   // False only between the two repaint requests of a move, so the old outline is not redrawn.
   if (_drawbox) {
       g.drawRect(_rectx, _recty, _rectw, _recth);
   }
}

/**
* Checks if the given point is in the rectangle
* @param x the x coord of point
* @param y the y coord. of point
* @return true if point is in rect
*/
private boolean InRectangle(int x, int y) {
   // Edges count as inside.
   return _rectx <= x && x <= _rectx + _rectw &&
          _recty <= y && y <= _recty + _recth;
}

/**
* When mouse pressed
* @param evt the mouse event
*/
private void mousePressed(MouseEvent evt) {
   int x = evt.getX();
   int y = evt.getY();
   // Keeps the grab point fixed inside the box; e.g. box at 20,30 and press at 25,40 give offsets
   // 5,10, so the box does not jump to the cursor.
   _rectOffsetx = x - _rectx;
   _rectOffsety = y - _recty;

   // A press outside the box leaves `_movingrect` false, so the following drag is ignored.
   _movingrect = InRectangle(x, y);
}

/**
* When mouse released
* @param evt the mouse event
*/
private void mouseReleased(MouseEvent evt) {
   // Lets the scroll bar listeners resume moving the box.
   _movingrect = false;
}

// *****************************************************************************
// INNER CLASSES
// *****************************************************************************

private class MyScrollPaneComponentListener extends ComponentAdapter
{
   /**
    * A resized or shown scroll pane changes both the scale and the visible area, so both are
    * recomputed before the full repaint.
    */
   public void componentResized(ComponentEvent e) {
        msg("MyScrollPaneListener.componentResized()");
        mapDim2ScaleFactor();
        setTheRectangle();
        _this.repaint();
   }

   public void componentShown(ComponentEvent evt) {
        msg("MyScrollPaneListener.componentShown()");
        mapDim2ScaleFactor();
        setTheRectangle();
        _this.repaint();
   }
}

/**
 * Resizing the overview panel itself changes `_sc`, so the box is resized with it.
 */
private class MyComponentListener extends ComponentAdapter 
{
   public void componentResized(ComponentEvent e) {
       msg("MyComponentListener.componentResized()");
       mapDim2ScaleFactor();
       setTheRectangle();
       _this.repaint();
   }
}

private class MyMouseMotionListener implements MouseMotionListener 
{
   
   /**
    * Moves the box with the cursor, first clamping it to the panel, then to the scaled map extent.
    * The result is then turned into a viewport position by dividing by `_sc`.
    */
   public void mouseDragged(MouseEvent evt) {
       int x = evt.getX();
       int y = evt.getY();

       if (_movingrect) {
           _drawbox = false;
           updateRepaintRect();
           _this.repaint(_repaintRect);
           _rectx = x - _rectOffsetx;
           _recty = y - _rectOffsety;
           if (_rectx < 1) {
               _rectx = 1;
           }
           if (_recty < 1) {
               _recty = 1;
           }

           Dimension dView = getSize();
           // Pulls the box back inside the panel's right and bottom edges; the following checks
           // restore the minimum of 1 when the box is wider or taller than the panel.
           if (_rectx + _rectw > dView.width) {
               _rectx = dView.width - _rectw;
           }
           if (_recty + _recth > dView.height) {
               _recty = dView.height - _recth;
           }
           if (_rectx < 1) {
               _rectx = 1;
           }
           if (_recty < 1) {
               _recty = 1;
           }

           // move scrollbar
           JScrollBar jsbh = _scrollpane.getHorizontalScrollBar();
           JScrollBar jsbv = _scrollpane.getVerticalScrollBar();
           // Caps the box so it cannot pass the scaled component size, plus scroll bar width when
           // showing, minus the box size; e.g. width 2000, no bar, `_sc` 0.1 and `_rectw` 48 allow
           // at most 152.
           _rectx = Math.max(0, Math.min(_rectx,
          (int) ((_cmc.getWidth() + (jsbh.isShowing() ? SCRL_BAR_WIDTH : 0) + 0.5) * _sc - _rectw)));
           _recty = Math.max(0, Math.min(_recty,
          (int) ((_cmc.getHeight() + (jsbv.isShowing() ? SCRL_BAR_WIDTH : 0) + 0.5) * _sc - _recth)));
           _drawbox = true;
           updateRepaintRect();
           _this.repaint(_repaintRect);
           // rectx, recty --> view position
           JViewport vp = _scrollpane.getViewport();
           // Converts panel pixels back to component pixels; e.g. `_rectx` 30 at `_sc` 0.1 gives
           // view x 300.
           Point p = new Point((int) Math.round(_rectx / _sc),
          (int) Math.round(_recty / _sc));
           // A box pinned at 1 maps to view position 1 instead of 1/`_sc` (10 at `_sc` 0.1).
           if (_rectx == 1) {
               p.x = 1;
           }
           if (_recty == 1) {
               p.y = 1;
           }
           // This fires scroll bar adjustment events, which the listeners skip because
           // `_movingrect` is still true.
           vp.setViewPosition(p);
           updateRepaintRect();
           _this.repaint(_repaintRect);
       }
   }

   public void mouseMoved(MouseEvent evt) {
   }
}

// *****************************************************************************
// UTILITIES
// *****************************************************************************

protected void dump(String title) {
   // Prints the component, map canvas, scroll pane, scroll bar and box geometry under a title, for
   // diagnosing size and position mismatches.
   Rectangle cb = _cmc.getBounds();
   Rectangle gb = _gcmap.getBounds(_cmc.getDrawingContext());
   Dimension ss = _scrollpane.getSize();
   System.out.println("\n");
   msg(title);
   msg("CmapComp  getWidth: " + _cmc.getWidth());
   msg("CmapComp getHeight: " + _cmc.getHeight());
   msg("CMapComponent Size: " + String.valueOf(_cmc.getSize()));
   msg("CMapComp getBounds: " + cb.x + ", " + cb.y + ", " + cb.width + ", " + cb.height);
   msg("GCMap canvas w/h  : " + _gcmap.getCanvasWidth() + ", " + _gcmap.getCanvasHeight());
   msg("GCMap    getBounds: " + gb.x + ", " + gb.y + ", " + gb.width + ", " + gb.height);
   msg("ScrollPane w/h    : " + ss.width + ", " + ss.height);
   msg("H.Scrl.Bar value  : " + _scrollpane.getHorizontalScrollBar().getValue());
   msg("H.Scrl.Bar maximum: " + _scrollpane.getHorizontalScrollBar().getMaximum());
   msg("V.Scrl.Bar value  : " + _scrollpane.getVerticalScrollBar().getValue());
   msg("V.Scrl.Bar maximum: " + _scrollpane.getVerticalScrollBar().getMaximum());
   msg("Rect x,y,w,h      : " + _rectx + ", " + _recty + ", " + _rectw + ", " + _recth);
   msg("Rect offsets x,y  : " + _rectOffsetx + ", " + _rectOffsety);
}

/**
* Passes a prefixed message on to CMapNavToolMod.msg
* @param m the string to print out
*/
protected void msg(String m) {
   nlk.navtool.CMapNavToolMod.msg("(CCVW) " + m);
}

// *****************************************************************************
// PRIVATE DATA
// *****************************************************************************

private boolean _movingrect = false;
/**
 * Box position and size, in panel pixels; the position starts at 1,1.
 */
private int _rectx = 1;
private int _recty = 1;
private int _rectw = 80;
private int _recth = 80;
/**
 * Distance from the box corner to the press point, set in `mousePressed` and used for every drag
 * step.
 */
private int _rectOffsetx;
private int _rectOffsety;
/**
 * Panel pixels per component pixel, set only by `mapDim2ScaleFactor`; a value of 0 makes
 * `setTheRectangle` fall back to the 4-pixel minimum.
 */
private double _sc;
/** The cmap within which the rectangle is drawn */
private CMapComponent _cmc;
/**
 * Reused for every paint and for `updateMap`; `paintComponent` replaces its graphics and scale
 * factor each time.
 */
private DrawingContext _drwctx;
private GraphicalConceptMap _gcmap;
private ConceptMap _map;
private ObjectId _gcmapid;
/** the scrollpane within which the cmc resides */
private JScrollPane _scrollpane;
private boolean _drawbox = true;
private CMapContextView _this;
private int _marge = 2;
}

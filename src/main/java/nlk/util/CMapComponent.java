package nlk.util;

import core.base.CoreView;
import core.base.CoreWnd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

/**
 * The Swing component that shows and edits one GraphicalConceptMap.
 * <p>
 * It paints the map through its own DrawingContext at the current scale factor, with map point
 * (0,0) at the component's top left, so that map and component coordinates differ only by that
 * factor (ComponentToMap, MapToComponent). It holds the editing state that CMapRenderMod and the
 * other modules drive through map events: the edit mode with its module list and event
 * authenticator, the selections (kept by name in DrawingContext.htSelected, where the entities
 * draw them), the new connection, lasso and drag selections being made, the node being text
 * edited, and the copy buffer. The methods that change the map return what they changed so that
 * the modules can build the matching undo events.
 * <p>
 * It is the event layer of a CMapWnd's LayerManagerComponent, or stands alone when a module
 * renders a map off screen: a component built from a map is sized to the map's canvas and can be
 * painted into an image without being shown.
 */
public class CMapComponent extends LayerComponent
{
	private static final long serialVersionUID = 1L;

	// --------------------------------------------------------------------------------------
	// PREFERENCES SHARED BY ALL MAP COMPONENTS (set from the edit preferences panel)
	// --------------------------------------------------------------------------------------

	/** Connection point (GraphicalNode ALIGN_ value) new connections start from. */
	public static int _iFromPos = 0;
	/** Connection point (GraphicalNode ALIGN_ value) new connections end at. */
	public static int _iToPos = 0;

	protected static boolean _bAllowResizingNodes = true;
	protected static boolean _bDrawNodeCtrlPts = false;
	protected static boolean _bAntiAlias = true;

	/** Whether a selected single node shows its resize handle and can be resized through it. */
	public static void setAllowResizingNodes(boolean bAllow)
		{
		_bAllowResizingNodes = bAllow;
		}

	/** Whether selected nodes show their connection points, so connection ends can be placed. */
	public static void setDrawNodeCtrlPts(boolean bDraw)
		{
		_bDrawNodeCtrlPts = bDraw;
		}

	/** Whether maps are drawn antialiased (read by SimpleCMapComp too). */
	public static boolean isAntiAlias()
		{
		return _bAntiAlias;
		}

	public static void setAntiAlias(boolean bAntiAlias)
		{
		_bAntiAlias = bAntiAlias;
		// GraphicalNode keeps its own anti aliasing setting, which is kept in step here.
		GraphicalNode.setAntiAlias(bAntiAlias);
		}

	/**
	 * True when ge may not be modified: a locked node, a node inside a locked big node, or a
	 * resource group, resource link or connection hanging from a locked node.
	 */
	public static boolean isEntityOrParentEditLocked(GraphicalEntity ge)
		{
		// A null entity counts as unlocked.
		if (ge == null) return false;
		Node n = null;
		if (ge instanceof GraphicalNode)
			n = ((GraphicalNode) ge).getNodeRef();
		else if (ge instanceof GraphicalResourceGroup)
			{
			GraphicalNode gn = ((GraphicalResourceGroup) ge).getGraphicalNodeRef();
			if (gn != null) n = gn.getNodeRef();
			}
		else if (ge instanceof GraphicalResourceLink)
			{
			GraphicalResourceGroup grg = ((GraphicalResourceLink) ge).getGraphicalResourceGroupRef();
			return (grg != null) && isEntityOrParentEditLocked(grg);
			}
		else if (ge instanceof GraphicalConnection)
			{
			GraphicalConnection gc = (GraphicalConnection) ge;
			// A connection counts as locked when either of its nodes is.
			return isEntityOrParentEditLocked(gc.getFirstGraphicalNodeRef())
				|| isEntityOrParentEditLocked(gc.getSecondGraphicalNodeRef());
			}
		// The node's own lock counts, and so does that of every big node around it, up to the
		// outermost one.
		for (; n != null; n = n.getParentBigNodeRef())
			if (n.getNodeLocked()) return true;
		return false;
		}

	/**
	 * A node taken out of a big node by a removal: the render module uses these to put the node
	 * back into its parent on undo.
	 */
	public static class BigNodeNChild
		{
		public GraphicalEntity child;
		public GraphicalEntity parent;

		public BigNodeNChild(GraphicalEntity child, GraphicalEntity parent)
			{
			this.child = child;
			this.parent = parent;
			}
		}

	// keys of the tables returned by the editing methods
	protected static final String MOVED_ENTITIES = "moved_entities";
	protected static final String ORIG_POS_INFO = "orig_pos_info";
	protected static final String NEW_POS_INFO = "new_pos_info";
	protected static final String IS_TRANSIENT_ACTION = "is_transient_action";
	protected static final String NORMAL_ENTITIES = "normal_entities";
	protected static final String TRANSIENT_ENTITIES = "transient_entities";
	protected static final String BIGNODE_N_CHILD = "bignode_n_child";
	protected static final String ADDED_NORMAL_ENTITIES = "added_normal_entities_key";
	protected static final String ADDED_TRANSIENT_ENTITIES = "added_transient_entities_key";
	protected static final String BIGNODE_N_KIDS = "bignode_n_kids";

	/** Returned by the control point methods when no point was moved or removed. */
	protected static final int NO_POINT = -9999;
	/** Offset of pasted copies from their originals, in map units. */
	protected static final int PASTE_OFFSET = 20;

	// --------------------------------------------------------------------------------------
	// CONSTRUCTION
	// --------------------------------------------------------------------------------------

	public CMapComponent(GraphicalConceptMap gcm)
		{
		super(gcm);
		if (gcm == null) throw new NullPointerException("gcm");
		_gcmap = gcm;
		setOpaque(true);
		setBackground(Color.white);
		setFocusable(true);
		setDoubleBuffered(true);
		_dc.imgObserver = this;
		_dc.styleSheet = _gcmap.getStyleSheet();
		// Computing entity data measures text, so the measuring graphics must be in place before
		// computeGraphicalData.
		ensureMeasuringGraphics();
		_gcmap.prepareImages();
		_gcmap.computeGraphicalData(_dc);
		addKeyListener(_keyDispatcher);
		// Tab and Shift-Tab go to the key listeners (the next or previous node, a tab in the text
		// being edited), not to Swing's focus traversal
		setFocusTraversalKeysEnabled(false);
		enableEvents(java.awt.AWTEvent.INPUT_METHOD_EVENT_MASK);
		// The exact size is set at once, so a component that is never shown can still be painted
		// into an image at the map's size.
		updateComponentSize(true);
		}

	// --------------------------------------------------------------------------------------
	// MAP, DRAWING CONTEXT, CONTAINERS
	// --------------------------------------------------------------------------------------

	public GraphicalConceptMap getGraphicalConceptMapRef()
		{
		return _gcmap;
		}

	/**
	 * Shows gcm instead of the map shown now, in this same component (the map history going back
	 * to where its recording began, a collaborator's map): edits in progress end and the
	 * selection is dropped.
	 */
	public void setGraphicalConceptMap(GraphicalConceptMap gcm)
		{
		if (gcm == null) throw new NullPointerException("gcm");
		endEdits();
		_geLastMouseFocus = null;
		// Mini bar items are placed in the old map's coordinates, so they are dropped.
		_htMiniBar.clear();
		// The old map's computed data is cleared and the new map installed under the lock, so a
		// paint never draws one map with the other's style sheet.
		synchronized (_dc)
			{
			_dc.htSelected.clear();
			_dc.geRolloverFocus = null;
			_gcmap.clearComputedData(_dc);
			_gcmap = gcm;
			_dc.styleSheet = _gcmap.getStyleSheet();
			}
		_gcmap.prepareImages();
		_gcmap.computeGraphicalData(_dc);
		updateComponentSize(true);
		repaint();
		}

	public DrawingContext getDrawingContext()
		{
		return _dc;
		}

	public CoreWnd getContainingCoreWnd()
		{
		return _coreWnd;
		}

	public void setContainingCoreWnd(CoreWnd wnd)
		{
		_coreWnd = wnd;
		}

	public CoreView getContainingCoreView()
		{
		return _coreView;
		}

	public void setContainingCoreView(CoreView view)
		{
		_coreView = view;
		}

	/**
	 * @return the scroll pane set by the window, or else the one found around this component,
	 * or null
	 */
	public JScrollPane getContainingScrollPane()
		{
		if (_scrollPane != null) return _scrollPane;
		return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
		}

	public void setContainingScrollPane(JScrollPane sp)
		{
		_scrollPane = sp;
		}

	// --------------------------------------------------------------------------------------
	// EDIT MODE (values of CMapSetMapEditModeEvt: 0 edit, 1 view, 2 view without copy,
	// 3 only the listed modules edit, 4 the authenticator decides)
	// --------------------------------------------------------------------------------------

	public int getEditMode()
		{
		return _iEditMode;
		}

	public void setEditMode(int iEditMode)
		{
		_iEditMode = iEditMode;
		}

	public Vector getEditModeModuleList()
		{
		return _vEditModeModules;
		}

	public void setEditModeModuleList(Vector vModuleNames)
		{
		_vEditModeModules = vModuleNames;
		}

	public CMapEventAuthenticator getEditModeCMapEventAuthenticator()
		{
		return _evtAuthenticator;
		}

	public void setEditModeCMapEventAuthenticator(CMapEventAuthenticator auth)
		{
		_evtAuthenticator = auth;
		}

	// --------------------------------------------------------------------------------------
	// LISTENERS
	// --------------------------------------------------------------------------------------

	/**
	 * Routes this component's mouse, wheel and key events (and the clicks in resource group
	 * popups) to the listener, which turns them into map events.
	 */
	public void addCMapListener(CMapListener cml)
		{
		if (cml == null) throw new NullPointerException("cml");
		// A listener is registered only once; adding it again would deliver each mouse event to it
		// twice.
		if (_vCMapListeners.contains(cml)) return;
		_vCMapListeners.add(cml);
		addMouseListener(cml);
		addMouseMotionListener(cml);
		addMouseWheelListener(cml);
		}

	protected void removeCMapListener(CMapListener cml)
		{
		if (cml == null || !_vCMapListeners.remove(cml)) return;
		removeMouseListener(cml);
		removeMouseMotionListener(cml);
		removeMouseWheelListener(cml);
		}

	/** The listener is told of selection changes made here (lasso and drag selections). */
	public void addCMapUpdateListener(CMapUpdateListener l)
		{
		if (l == null) throw new NullPointerException("l");
		if (!_vUpdateListeners.contains(l)) _vUpdateListeners.add(l);
		}

	protected void fireSelectionChanged(Hashtable htChanged)
		{
		// Nothing is reported for an empty change. Listeners are called over a copy, so they may
		// unregister while being told.
		if (htChanged == null || htChanged.isEmpty()) return;
		Vector v = (Vector) _vUpdateListeners.clone();
		for (Enumeration en = v.elements(); en.hasMoreElements();)
			((CMapUpdateListener) en.nextElement()).selectionChanged(this, htChanged);
		}

	/**
	 * Key listeners that get this component's keys before the map listeners (the node editor);
	 * the keys they consume do not reach the map listeners.
	 */
	public void addMyKeyListener(KeyListener kl)
		{
		if (kl != null && !_vMyKeyListeners.contains(kl)) _vMyKeyListeners.add(kl);
		}

	public void removeMyKeyListener(KeyListener kl)
		{
		_vMyKeyListeners.remove(kl);
		}

	/** Makes this component a drop target handled by the listener. */
	public void setDropTarget(DropTargetListener dtl)
		{
		try
			{
			setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, dtl, true));
			}
		catch (HeadlessException xcp)
			{
			// no drag and drop without a display; the component still renders and edits
			}
		}

	/** Records the entity the last mouse event was on (set by the map listeners). */
	public void setLastFocusOfMouseEvent(GraphicalEntity ge)
		{
		_geLastMouseFocus = ge;
		}

	public GraphicalEntity getLastFocusOfMouseEvent()
		{
		return _geLastMouseFocus;
		}

	/** Marks ge as the entity under the mouse (drawn highlighted) and repaints both. */
	public void setRolloverFocus(GraphicalEntity ge)
		{
		GraphicalEntity geOld = _dc.geRolloverFocus;
		if (geOld == ge) return;
		_dc.geRolloverFocus = ge;
		if (geOld != null) repaintEntity(geOld);
		if (ge != null) repaintEntity(ge);
		}

	/**
	 * Hands this component's keys to the key listeners added with addMyKeyListener (the node
	 * editor) first, and then, unless one of them consumed the key, to the map listeners.
	 */
	protected class KeyDispatcher implements KeyListener
		{
		public void keyTyped(KeyEvent e)
			{
			// The listener vectors are cloned before each dispatch, since a listener may be
			// removed while the key is handled (stopTextEditNode removes the editor).
			for (Enumeration en = ((Vector) _vMyKeyListeners.clone()).elements(); en.hasMoreElements();)
				((KeyListener) en.nextElement()).keyTyped(e);
			if (e.isConsumed()) return;
			for (Enumeration en = ((Vector) _vCMapListeners.clone()).elements(); en.hasMoreElements();)
				((KeyListener) en.nextElement()).keyTyped(e);
			}

		public void keyPressed(KeyEvent e)
			{
			for (Enumeration en = ((Vector) _vMyKeyListeners.clone()).elements(); en.hasMoreElements();)
				((KeyListener) en.nextElement()).keyPressed(e);
			if (e.isConsumed()) return;
			for (Enumeration en = ((Vector) _vCMapListeners.clone()).elements(); en.hasMoreElements();)
				((KeyListener) en.nextElement()).keyPressed(e);
			}

		public void keyReleased(KeyEvent e)
			{
			for (Enumeration en = ((Vector) _vMyKeyListeners.clone()).elements(); en.hasMoreElements();)
				((KeyListener) en.nextElement()).keyReleased(e);
			if (e.isConsumed()) return;
			for (Enumeration en = ((Vector) _vCMapListeners.clone()).elements(); en.hasMoreElements();)
				((KeyListener) en.nextElement()).keyReleased(e);
			}
		}

	/** Input method text goes to the node being edited. */
	protected void processInputMethodEvent(InputMethodEvent e)
		{
		// _teh is read once, since stopTextEditNode can clear it in the meantime.
		TextEditHandler teh = _teh;
		if (teh != null) teh.processInputMethodEvent(e);
		if (!e.isConsumed()) super.processInputMethodEvent(e);
		}

	// --------------------------------------------------------------------------------------
	// COORDINATES, SIZE AND VIEW
	// --------------------------------------------------------------------------------------

	public double getScaleFactor()
		{
		return _dScale;
		}

	/** Zooms: 1.0 shows the map at its own size. */
	public void setScaleFactor(double dScale)
		{
		// Zero or below is refused, because ComponentToMap divides by the factor and the component
		// size is the map size times it.
		if (dScale <= 0) throw new IllegalArgumentException("scale factor " + dScale);
		_dScale = dScale;
		_dc.dScaleFactor = dScale;
		updateComponentSize(true);
		repaint();
		}

	public Point ComponentToMap(Point ptComp)
		{
		if (ptComp == null) return null;
		// Flooring keeps a component pixel inside the map unit it falls in, also for negative
		// coordinates, where a cast would round toward zero. At scale 2, component x 5 gives map x
		// 2 and component x -1 gives -1.
		return new Point((int) Math.floor(ptComp.x / _dScale), (int) Math.floor(ptComp.y / _dScale));
		}

	public Rectangle ComponentToMap(Rectangle rComp)
		{
		if (rComp == null) return null;
		Point p1 = ComponentToMap(rComp.getLocation());
		// Both corners are converted, so the size follows from them rather than from width over
		// scale. At scale 2, (5, 5, 10, 10) gives corners (2, 2) and (7, 7), a 5 by 5 rectangle.
		Point p2 = ComponentToMap(new Point(rComp.x + rComp.width, rComp.y + rComp.height));
		return new Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
		}

	public Point MapToComponent(Point ptMap)
		{
		if (ptMap == null) return null;
		return new Point((int) Math.round(ptMap.x * _dScale), (int) Math.round(ptMap.y * _dScale));
		}

	public Rectangle MapToComponent(Rectangle rMap)
		{
		if (rMap == null) return null;
		// Left and top edges are floored and right and bottom edges ceiled, so the component
		// rectangle covers every pixel the map rectangle touches. At scale 1.5, x 3 with width 3
		// becomes x 4 with width 5.
		int x1 = (int) Math.floor(rMap.x * _dScale);
		int y1 = (int) Math.floor(rMap.y * _dScale);
		int x2 = (int) Math.ceil((rMap.x + rMap.width) * _dScale);
		int y2 = (int) Math.ceil((rMap.y + rMap.height) * _dScale);
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
		}

	/**
	 * @return the part of the map the user sees, in map coordinates: the visible part of this
	 * component, or the whole component when it is not shown
	 */
	public Rectangle getViewableArea()
		{
		Rectangle r = getVisibleRect();
		if (r == null || r.isEmpty())
			r = new Rectangle(0, 0, getWidth(), getHeight());
		return ComponentToMap(r);
		}

	/** Scrolls so that map point (x, y) is in the middle of the visible area where possible. */
	public void centerInViewableArea(int x, int y)
		{
		Point pt = MapToComponent(new Point(x, y));
		JScrollPane sp = getContainingScrollPane();
		JViewport vp = (sp != null) ? sp.getViewport() : null;
		if (vp != null && vp.getView() != null)
			{
			Dimension dExt = vp.getExtentSize();
			Point ptView = SwingUtilities.convertPoint(this, pt, vp.getView());
			Dimension dView = vp.getView().getSize();
			// The view position is clamped to between 0 and the view size minus the extent, so
			// near an edge the point gets as close to the middle as scrolling allows. With a view
			// width of 1000 and an extent of 400, point x 900 gives position 600, not 700.
			int vx = Math.max(0, Math.min(ptView.x - dExt.width / 2, dView.width - dExt.width));
			int vy = Math.max(0, Math.min(ptView.y - dExt.height / 2, dView.height - dExt.height));
			vp.setViewPosition(new Point(vx, vy));
			}
		else
			{
			Rectangle r = getVisibleRect();
			// Without a viewport, the area around the point is scrolled into view, kept at least
			// one pixel in size.
			scrollRectToVisible(new Rectangle(pt.x - r.width / 2, pt.y - r.height / 2,
				Math.max(1, r.width), Math.max(1, r.height)));
			}
		repaint();
		}

	/**
	 * Grows this component to hold the canvas and everything drawn on the map, at the current
	 * scale. It does not shrink: a window may have made it larger.
	 */
	protected void updateComponentSize()
		{
		updateComponentSize(false);
		}

	/**
	 * @param bExact true to take exactly the size the map needs (a new scale, a shrunk canvas),
	 * false to only grow to it
	 */
	protected void updateComponentSize(boolean bExact)
		{
		Dimension d = computeMapSize();
		// The component size is the map size times the scale, rounded up so no map edge is cut. A
		// map 101 units wide at scale 1.5 is 152 pixels wide.
		Dimension dComp = new Dimension((int) Math.ceil(d.width * _dScale), (int) Math.ceil(d.height * _dScale));
		Dimension dCur = getSize();
		if (!bExact)
			{
			dComp.width = Math.max(dComp.width, dCur.width);
			dComp.height = Math.max(dComp.height, dCur.height);
			}
		setPreferredSize(dComp);
		if (dCur.width != dComp.width || dCur.height != dComp.height)
			{
			setSize(dComp);
			revalidate();
			}
		}

	/** The map size in map units: the canvas, grown to the edit bounds of the content. */
	protected Dimension computeMapSize()
		{
		int w = Math.max(_gcmap.getCanvasWidth(), 0);
		int h = Math.max(_gcmap.getCanvasHeight(), 0);
		// A locked canvas fixes the map size; otherwise content past the canvas edge enlarges it.
		if (!_gcmap.isCanvasSizeLocked())
			{
			Rectangle2D r = _gcmap.getEditBounds2D(_dc);
			if (r != null)
				{
				w = Math.max(w, (int) Math.ceil(r.getMaxX()));
				h = Math.max(h, (int) Math.ceil(r.getMaxY()));
				}
			}
		// An empty map still gets a 10 by 10 area.
		if (w <= 0) w = 10;
		if (h <= 0) h = 10;
		return new Dimension(w, h);
		}

	/**
	 * Sets the (unlocked) canvas to end where the map content ends, and resizes the component to
	 * it.
	 */
	public void shrinkCanvasToFit()
		{
		if (_gcmap.isCanvasSizeLocked()) return;
		ensureMeasuringGraphics();
		Rectangle2D r = _gcmap.getMapContentBounds2D(_dc);
		int w = 10;
		int h = 10;
		if (r != null)
			{
			// One unit is added past the last content coordinate, with 10 by 10 as the least size.
			w = Math.max(w, (int) Math.ceil(r.getMaxX()) + 1);
			h = Math.max(h, (int) Math.ceil(r.getMaxY()) + 1);
			}
		try
			{
			_gcmap.setCanvasWidth(w);
			_gcmap.setCanvasHeight(h);
			}
		catch (Exception xcp)
			{
			xcp.printStackTrace();
			}
		updateComponentSize(true);
		repaint();
		}

	// --------------------------------------------------------------------------------------
	// DRAWING
	// --------------------------------------------------------------------------------------

	/**
	 * Gives the drawing context a graphics to measure text with while the component is not
	 * painting (computing entity data needs one).
	 */
	protected void ensureMeasuringGraphics()
		{
		if (_gMeasure == null)
			{
			BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			_gMeasure = bi.createGraphics();
			}
		if (_dc.graphics == null) _dc.graphics = _gMeasure;
		}

	/** Recomputes the whole map and repaints it. */
	public void redrawAll()
		{
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			_gcmap.computeGraphicalData(_dc);
			}
		updateComponentSize();
		repaint();
		}

	/**
	 * Recomputes one entity, whatever it hangs from (the node of a resource group, the big nodes
	 * around a node) and the connections that touch it, then repaints the area it covered before
	 * and covers now.
	 */
	public void redrawEntity(GraphicalEntity ge)
		{
		if (ge == null) return;
		if (ge == _gcmap)
			{
			redrawAll();
			return;
			}
		Rectangle2D rBefore;
		Rectangle2D rAfter;
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			// The bounds taken before the recompute, joined with those taken after it, give an
			// area that covers both where the entity was and where it is now.
			rBefore = safeRepaintBounds(ge);
			Vector vToCompute = new Vector(5);
			GraphicalNode gn = null;
			if (ge instanceof GraphicalNode)
				gn = (GraphicalNode) ge;
			else if (ge instanceof GraphicalResourceGroup)
				gn = ((GraphicalResourceGroup) ge).getGraphicalNodeRef();
			else if (ge instanceof GraphicalResourceLink)
				{
				GraphicalResourceGroup grg = ((GraphicalResourceLink) ge).getGraphicalResourceGroupRef();
				if (grg != null) gn = grg.getGraphicalNodeRef();
				}
			if (gn != null)
				{
				vToCompute.add(gn);
				// the big nodes around it change size with it
				for (GraphicalNode gp = getParentBigNode(gn); gp != null; gp = getParentBigNode(gp))
					vToCompute.add(gp);
				}
			else
				vToCompute.add(ge);
			for (Enumeration en = vToCompute.elements(); en.hasMoreElements();)
				rBefore = union(rBefore, safeRepaintBounds((GraphicalEntity) en.nextElement()));
			for (Enumeration en = vToCompute.elements(); en.hasMoreElements();)
				{
				GraphicalEntity g = (GraphicalEntity) en.nextElement();
				try { g.computeGraphicalData(_dc); }
				catch (Exception xcp) { xcp.printStackTrace(); }
				}
			// connections follow their nodes
			if (gn != null)
				{
				Vector vCons = new Vector(5);
				for (Enumeration en = vToCompute.elements(); en.hasMoreElements();)
					addConnectionsOf((GraphicalNode) en.nextElement(), vCons);
				for (Enumeration en = vCons.elements(); en.hasMoreElements();)
					{
					GraphicalConnection gc = (GraphicalConnection) en.nextElement();
					// Each connection's area is taken before and after its recompute, so both its
					// old and its new path are repainted.
					Rectangle2D r = safeRepaintBounds(gc);
					if (r != null) rBefore = union(rBefore, r);
					try { gc.computeGraphicalData(_dc); }
					catch (Exception xcp) { xcp.printStackTrace(); }
					r = safeRepaintBounds(gc);
					if (r != null) rBefore = union(rBefore, r);
					}
				}
			rAfter = safeRepaintBounds(ge);
			for (Enumeration en = vToCompute.elements(); en.hasMoreElements();)
				rAfter = union(rAfter, safeRepaintBounds((GraphicalEntity) en.nextElement()));
			}
		Rectangle2D r = union(rBefore, rAfter);
		Dimension dOld = getSize();
		updateComponentSize();
		// A change in component size repaints the whole component; otherwise only the covered area
		// is repainted.
		if (r == null || !dOld.equals(getSize()))
			repaint();
		else
			repaintMapArea(r);
		}

	/** Repaints the area of one entity, without recomputing it (the text cursor blinking). */
	public void repaintEntity(GraphicalEntity ge)
		{
		if (ge == null) return;
		Rectangle2D r = safeRepaintBounds(ge);
		if (r == null)
			repaint();
		else
			repaintMapArea(r);
		}

	protected void repaintMapArea(Rectangle2D r)
		{
		Rectangle rMap = r.getBounds();
		rMap.grow(12, 12); // selection borders and handles reach outside the bounds
		repaint(MapToComponent(rMap));
		}

	protected Rectangle2D safeRepaintBounds(GraphicalEntity ge)
		{
		try { return ge.getRepaintBounds(_dc); }
		catch (Exception xcp) { return null; }
		}

	protected static Rectangle2D union(Rectangle2D r1, Rectangle2D r2)
		{
		if (r1 == null) return r2;
		if (r2 == null) return r1;
		Rectangle2D r = new Rectangle2D.Double();
		Rectangle2D.union(r1, r2, r);
		return r;
		}

	protected void paintComponent(Graphics g)
		{
		Graphics2D g2d = (Graphics2D) g.create();
		try
			{
			Dimension d = getSize();
			g2d.setColor(Color.white);
			g2d.fillRect(0, 0, d.width, d.height);
			if (_bAntiAlias)
				{
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				}
			else
				{
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				}
			// The scale is set before the clip is read, so getClipBounds gives the area to draw in
			// map coordinates, which is what rViewArea holds.
			g2d.scale(_dScale, _dScale);
			// Painting holds the drawing context lock, as do the methods here that change entities
			// or compute their data, so a paint does not run in the middle of such a change.
			synchronized (_dc)
				{
				_dc.graphics = g2d;
				_dc.dScaleFactor = _dScale;
				_dc.dTransX = 0;
				_dc.dTransY = 0;
				Rectangle rClip = g2d.getClipBounds();
				_dc.rViewArea = (rClip != null) ? rClip : new Rectangle(0, 0,
					(int) Math.ceil(d.width / _dScale), (int) Math.ceil(d.height / _dScale));
				try
					{
					_gcmap.drawEntity(_dc);
					drawSelectionHandles();
					drawMiniBar(g2d);
					drawEditFeedback(g2d);
					}
				finally
					{
					// Outside painting the context goes back to the measuring graphics. g2d is
					// disposed when this method returns, and text measured later needs a live
					// graphics.
					_dc.graphics = _gMeasure;
					}
				}
			}
		finally
			{
			g2d.dispose();
			}
		}

	/** Control points of the selected connections, connection points and resize handles of nodes. */
	protected void drawSelectionHandles()
		{
		Vector vSel = getSelectionVector(null, false);
		if (vSel == null) return;
		Object[] aSel = vSel.toArray();
		for (int i = 0; i < aSel.length; i++)
			{
			GraphicalEntity ge = (GraphicalEntity) aSel[i];
			try
				{
				if (!ge.isVisible()) continue;
				if (ge instanceof GraphicalConnection)
					ge.drawCtrlPoints(_dc);
				else if (ge instanceof GraphicalNode)
					{
					GraphicalNode gn = (GraphicalNode) ge;
					if (_bDrawNodeCtrlPts) gn.drawCtrlPoints(_dc);
					// the resize handle is drawn last so that it is the node's active point set
					if (_bAllowResizingNodes && aSel.length == 1 && !isInTextEditMode())
						gn.drawResizeNobs(_dc);
					}
				}
			catch (Exception xcp)
				{
				xcp.printStackTrace();
				}
			}
		}

	/**
	 * The mini tool bar items placed with setMiniBarCommand: each a small button over its map
	 * area, with two arrow heads pointing up (drag from it to connect).
	 */
	protected void drawMiniBar(Graphics2D g2d)
		{
		if (_htMiniBar.isEmpty() || isInTextEditMode()) return;
		Stroke sOld = g2d.getStroke();
		// A stroke of 1 / scale map units is one pixel wide after the scale transform, at any
		// zoom.
		g2d.setStroke(new BasicStroke((float) (1.0 / _dScale)));
		for (Enumeration en = _htMiniBar.elements(); en.hasMoreElements();)
			{
			Rectangle r = (Rectangle) en.nextElement();
			g2d.setColor(new Color(235, 240, 250));
			g2d.fillRoundRect(r.x, r.y, r.width, r.height, 4, 4);
			g2d.setColor(Color.darkGray);
			g2d.drawRoundRect(r.x, r.y, r.width, r.height, 4, 4);
			// h is a quarter of the item height, at least 2, and the two arrow heads are h apart.
			// For an item 16 high, h is 4 and the tips of the heads are 4 and 8 below its top.
			int cx = r.x + r.width / 2, h = Math.max(2, r.height / 4);
			for (int i = 0; i < 2; i++)
				{
				int y = r.y + r.height / 2 - h + i * h;
				g2d.drawLine(cx - h, y + h, cx, y);
				g2d.drawLine(cx, y, cx + h, y + h);
				}
			}
		g2d.setStroke(sOld);
		}

	/** The connection, lasso or drag rectangle being made. */
	protected void drawEditFeedback(Graphics2D g2d)
		{
		Stroke sOld = g2d.getStroke();
		float fWidth = (float) (1.0 / _dScale);
		// Dash and gap are each 4 pixels on screen, whatever the scale.
		g2d.setStroke(new BasicStroke(fWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
			new float[] {4f * fWidth, 4f * fWidth}, 0f));
		g2d.setColor(Color.darkGray);
		// A plain line is drawn only for a connection still to be made. An existing connection
		// whose end is being moved is redrawn in updateNewConnection instead.
		if (_ptNewConnStart != null && _ptNewConnEnd != null && _gcNewConn == null)
			g2d.drawLine(_ptNewConnStart.x, _ptNewConnStart.y, _ptNewConnEnd.x, _ptNewConnEnd.y);
		if (_polyLasso != null && _polyLasso.npoints > 1)
			g2d.drawPolyline(_polyLasso.xpoints, _polyLasso.ypoints, _polyLasso.npoints);
		if (_rDragSelection != null)
			g2d.draw(_rDragSelection);
		g2d.setStroke(sOld);
		}

	// --------------------------------------------------------------------------------------
	// ENTITIES OF THE MAP
	// --------------------------------------------------------------------------------------

	/** The entities the map draws (nodes, connections, other and transient entities). */
	public Enumeration getGraphicalEntities()
		{
		return ((Vector) _gcmap.getDrawOrderListOfGEs(_dc).clone()).elements();
		}

	/** The entities the map draws, followed by the resource groups and resource links of its nodes. */
	public Enumeration getAllGraphicalEntitys()
		{
		return getAllGraphicalEntitysVector().elements();
		}

	protected Vector getAllGraphicalEntitysVector()
		{
		Vector v = (Vector) _gcmap.getDrawOrderListOfGEs(_dc).clone();
		ObjectId id = _gcmap.getId();
		int iSize = v.size();
		// The size is taken before the loop, so only the draw order entities are scanned and the
		// groups and links appended below are not.
		for (int i = 0; i < iSize; i++)
			{
			Object o = v.elementAt(i);
			if (!(o instanceof GraphicalNode)) continue;
			Node n = ((GraphicalNode) o).getNodeRef();
			if (n == null) continue;
			for (Enumeration en = n.getAllResourceGroupRefs(); en.hasMoreElements();)
				{
				ResourceGroup rg = (ResourceGroup) en.nextElement();
				try
					{
					GraphicalEntity grg = rg.getGraphicalRepRef(id);
					if (grg != null && !v.contains(grg)) v.add(grg);
					for (Enumeration enl = rg.getAllResourceLinkRefs(); enl.hasMoreElements();)
						{
						ResourceLink rl = (ResourceLink) enl.nextElement();
						GraphicalEntity grl = rl.getGraphicalRepRef(id);
						if (grl != null && !v.contains(grl)) v.add(grl);
						}
					}
				catch (Exception xcp)
					{
					// a group or link without a rep in this map is not shown in it
					}
				}
			}
		return v;
		}

	/**
	 * @return the entity of this map (the map itself included) whose id, or whose model entity's
	 * id, is id; null when there is none
	 */
	public GraphicalEntity getGraphicalEntity(ObjectId id)
		{
		if (id == null) return null;
		if (id.equals(_gcmap.getId())) return _gcmap;
		// Graphical ids are searched before model ids, so an entity whose own id matches wins over
		// one whose model entity matches.
		Vector v = getAllGraphicalEntitysVector();
		for (Enumeration en = v.elements(); en.hasMoreElements();)
			{
			GraphicalEntity ge = (GraphicalEntity) en.nextElement();
			if (id.equals(ge.getId())) return ge;
			}
		for (Enumeration en = v.elements(); en.hasMoreElements();)
			{
			GraphicalEntity ge = (GraphicalEntity) en.nextElement();
			Entity e = ge.getEntityRef();
			if (e != null && id.equals(e.getId())) return ge;
			}
		return null;
		}

	protected boolean containsEntity(GraphicalEntity ge)
		{
		if (ge == null) return false;
		if (ge == _gcmap) return true;
		return getAllGraphicalEntitysVector().contains(ge);
		}

	// --------------------------------------------------------------------------------------
	// HIT TESTING (points in map coordinates)
	// --------------------------------------------------------------------------------------

	/**
	 * @return the entity drawn topmost at ptMap: a node's shortcut button (as a resource link) or
	 * resource group before the node, then the node, connection or other entity; the map itself
	 * when nothing is there
	 */
	public GraphicalEntity getEntityAt(Point ptMap)
		{
		return getEntityAt(ptMap, null);
		}

	/**
	 * As getEntityAt(Point), but the entity last found keeps winning while the point stays on it,
	 * so that overlapping entities do not flicker between each other as the mouse moves.
	 */
	public GraphicalEntity getEntityAt(Point ptMap, GraphicalEntity geLastFocus)
		{
		if (ptMap == null) return _gcmap;
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			// Resource links and groups are left out of the sticky test. The shortcut button
			// yields a new GraphicalResourceLink on every search, which would never be found in
			// the map.
			if (geLastFocus != null && geLastFocus != _gcmap
				&& !(geLastFocus instanceof GraphicalResourceLink)
				&& !(geLastFocus instanceof GraphicalResourceGroup))
				{
				try
					{
					// The last focus keeps winning only while it is still in the map and none of
					// its own shortcut or resource groups lies under the point.
					if (geLastFocus.isVisible() && containsEntity(geLastFocus)
						&& geLastFocus.isPtInSelectableArea(_dc, ptMap.x, ptMap.y)
						&& findSubEntityAt(geLastFocus, ptMap) == null)
						return geLastFocus;
					}
				catch (Exception xcp)
					{
					// fall through to the full search
					}
				}
			Vector vDrawOrder = _gcmap.getDrawOrderListOfGEs(_dc);
			// The draw order list is walked from its end, since entities drawn later lie on top.
			for (int i = vDrawOrder.size() - 1; i >= 0; --i)
				{
				GraphicalEntity ge = (GraphicalEntity) vDrawOrder.elementAt(i);
				try
					{
					if (!ge.isVisible()) continue;
					// A node's shortcut button and resource groups sit over the node, so they are
					// tried before the node itself.
					GraphicalEntity geSub = findSubEntityAt(ge, ptMap);
					if (geSub != null) return geSub;
					if (ge.isPtInSelectableArea(_dc, ptMap.x, ptMap.y)) return ge;
					}
				catch (Exception xcp)
					{
					xcp.printStackTrace();
					}
				}
			}
		return _gcmap;
		}

	/** The shortcut button or the resource group of a node at pt, or null. */
	protected GraphicalEntity findSubEntityAt(GraphicalEntity ge, Point pt)
		{
		if (!(ge instanceof GraphicalNode)) return null;
		GraphicalNode gn = (GraphicalNode) ge;
		Node n = gn.getNodeRef();
		if (n == null) return null;
		if (n.getShortcut() != null && gn.isPtInShortcutBtn(_dc, pt.x, pt.y))
			{
			ResourceLink rl = n.getShortcut();
			// Each hit wraps the shortcut in a new GraphicalResourceLink, so two hits never return
			// the same object.
			return new GraphicalResourceLink(rl, rl.getCachedResourceMIMEType());
			}
		ObjectId id = _gcmap.getId();
		for (Enumeration en = n.getAllResourceGroupRefs(); en.hasMoreElements();)
			{
			try
				{
				ResourceGroup rg = (ResourceGroup) en.nextElement();
				GraphicalEntity grg = rg.getGraphicalRepRef(id);
				if (grg != null && grg.isVisible() && grg.isPtInSelectableArea(_dc, pt.x, pt.y))
					return grg;
				}
			catch (Exception xcp)
				{
				// a group without a rep in this map cannot be hit
				}
			}
		return null;
		}

	/**
	 * @return the index of the control point of a selected entity at ptMap (for a connection 0 is
	 * its first end, 1..n its control points, n+1 its second end; for a node the index of its
	 * resize or connection point), or -1
	 */
	public int getCtrlPointAt(Point ptMap)
		{
		if (ptMap == null) return -1;
		Vector vSel = getSelectionVector(null, false);
		if (vSel == null) return -1;
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			Object[] aSel = vSel.toArray();
			for (int i = 0; i < aSel.length; i++)
				{
				GraphicalEntity ge = (GraphicalEntity) aSel[i];
				try
					{
					// Node points are tested only when drawSelectionHandles draws them: when
					// connection points are shown, or when resizing is allowed and only one entity
					// is selected.
					if (ge instanceof GraphicalNode && !(_bDrawNodeCtrlPts
						|| (_bAllowResizingNodes && aSel.length == 1)))
						continue;
					int iPt = ge.isPtSelectingCtrlPoint(_dc, ptMap.x, ptMap.y);
					if (iPt >= 0)
						{
						// the entity owning the point goes first, as the listeners expect
						if (i > 0)
							{
							// This reorders the live default selection vector held in
							// DrawingContext.htSelected, not a copy of it.
							vSel.remove(ge);
							vSel.insertElementAt(ge, 0);
							}
						return iPt;
						}
					}
				catch (Exception xcp)
					{
					xcp.printStackTrace();
					}
				}
			}
		return -1;
		}

	/**
	 * @return the command of the mini tool bar item at ptMap, or null. Commands are placed with
	 * setMiniBarCommand; none are placed by default.
	 */
	public String isPtInMiniBar(Point ptMap)
		{
		if (ptMap == null || _htMiniBar.isEmpty()) return null;
		for (Enumeration en = _htMiniBar.keys(); en.hasMoreElements();)
			{
			String cmd = (String) en.nextElement();
			if (((Rectangle) _htMiniBar.get(cmd)).contains(ptMap)) return cmd;
			}
		return null;
		}

	/** Places (or, with a null area, removes) a mini tool bar command over a map area. */
	public void setMiniBarCommand(String cmd, Rectangle rMap)
		{
		if (cmd == null) return;
		// A copy of the area is stored, so later changes to rMap do not move the item.
		if (rMap == null) _htMiniBar.remove(cmd);
		else _htMiniBar.put(cmd, new Rectangle(rMap));
		repaint();
		}

	// --------------------------------------------------------------------------------------
	// SELECTION: one Vector of entities per selection name in DrawingContext.htSelected, the
	// user's own under DrawingContext.DEFAULT_SELECTION_NAME (a null name). The methods that
	// change it return the entities whose selection changed, as Vectors keyed by name.
	// --------------------------------------------------------------------------------------

	protected static String selectionKey(String sName)
		{
		return (sName == null) ? DrawingContext.DEFAULT_SELECTION_NAME : sName;
		}

	protected Vector getSelectionVector(String sName, boolean bCreate)
		{
		String key = selectionKey(sName);
		// The live vector is returned. Callers that may change the selection while going through
		// it clone it or take an array first.
		Vector v = (Vector) _dc.htSelected.get(key);
		if (v == null && bCreate)
			{
			v = new Vector(10);
			_dc.htSelected.put(key, v);
			}
		return v;
		}

	protected static void addChanged(Hashtable htChanged, String key, GraphicalEntity ge)
		{
		Vector v = (Vector) htChanged.get(key);
		if (v == null)
			{
			v = new Vector(5);
			htChanged.put(key, v);
			}
		if (!v.contains(ge)) v.add(ge);
		}

	/** The entities selected by the user (default selection). */
	public Enumeration getSelectedGraphicalEntitys()
		{
		return getSelectedGraphicalEntitys(null);
		}

	public Enumeration getSelectedGraphicalEntitys(String sName)
		{
		Vector v = getSelectionVector(sName, false);
		if (v == null) return new Vector(0).elements();
		return ((Vector) v.clone()).elements();
		}

	public boolean isGraphicalEntitySelected(GraphicalEntity ge)
		{
		Vector v = getSelectionVector(null, false);
		return v != null && v.contains(ge);
		}

	public Hashtable selectGraphicalEntity(GraphicalEntity ge)
		{
		return selectGraphicalEntity(ge, null);
		}

	/**
	 * Adds ge to the named selection, taking it out of any other named selection (an entity is in
	 * one selection at a time). The map itself is not selectable.
	 */
	public Hashtable selectGraphicalEntity(GraphicalEntity ge, String sName)
		{
		Vector v = new Vector(1);
		if (ge != null) v.add(ge);
		return selectVectorOfEntities(v, sName);
		}

	public Hashtable selectVectorOfEntities(Vector vEntities)
		{
		return selectVectorOfEntities(vEntities, null);
		}

	public Hashtable selectVectorOfEntities(Vector vEntities, String sName)
		{
		Hashtable htChanged = new Hashtable(3);
		if (vEntities == null) return htChanged;
		String key = selectionKey(sName);
		synchronized (_dc)
			{
			for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
				{
				Object o = en.nextElement();
				// Anything that is not a graphical entity is skipped, and so is the map itself.
				if (!(o instanceof GraphicalEntity) || o == _gcmap) continue;
				GraphicalEntity ge = (GraphicalEntity) o;
				Vector vSel = getSelectionVector(sName, true);
				if (vSel.contains(ge)) continue;
				// take it out of the other selections
				for (Enumeration keys = _dc.htSelected.keys(); keys.hasMoreElements();)
					{
					String k = (String) keys.nextElement();
					if (k.equals(key)) continue;
					Vector vOther = (Vector) _dc.htSelected.get(k);
					if (vOther != null && vOther.remove(ge)) addChanged(htChanged, k, ge);
					}
				vSel.add(ge);
				addChanged(htChanged, key, ge);
				}
			// Taking an entity out of another named selection can leave that selection empty, and
			// empty selections are not kept as keys.
			removeEmptySelections();
			}
		repaintChanged(htChanged);
		return htChanged;
		}

	public Hashtable selectAllConcepts(String sName)
		{
		return selectVectorOfEntities(entitiesOfType(GraphicalConcept.class), sName);
		}

	public Hashtable selectAllLinkingPhrases(String sName)
		{
		return selectVectorOfEntities(entitiesOfType(GraphicalLinkingPhrase.class), sName);
		}

	public Hashtable selectAllConnections(String sName)
		{
		return selectVectorOfEntities(entitiesOfType(GraphicalConnection.class), sName);
		}

	/** Selects every visible entity the map draws. */
	public Hashtable selectAllGraphicalEntities(String sName)
		{
		return selectVectorOfEntities(entitiesOfType(GraphicalEntity.class), sName);
		}

	protected Vector entitiesOfType(Class cls)
		{
		Vector v = new Vector(20);
		for (Enumeration en = getGraphicalEntities(); en.hasMoreElements();)
			{
			GraphicalEntity ge = (GraphicalEntity) en.nextElement();
			// The map itself and hidden entities are never selected by these select-all methods.
			if (cls.isInstance(ge) && ge != _gcmap && ge.isVisible()) v.add(ge);
			}
		return v;
		}

	/** Takes ge out of every selection it is in. */
	public Hashtable unSelectGraphicalEntity(GraphicalEntity ge)
		{
		Vector v = new Vector(1);
		if (ge != null) v.add(ge);
		return unSelectVectorOfEntities(v);
		}

	public Hashtable unSelectVectorOfEntities(Vector vEntities)
		{
		Hashtable htChanged = new Hashtable(3);
		if (vEntities == null) return htChanged;
		synchronized (_dc)
			{
			for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
				{
				Object o = en.nextElement();
				for (Enumeration keys = _dc.htSelected.keys(); keys.hasMoreElements();)
					{
					String k = (String) keys.nextElement();
					Vector vSel = (Vector) _dc.htSelected.get(k);
					if (vSel != null && vSel.remove(o)) addChanged(htChanged, k, (GraphicalEntity) o);
					}
				}
			removeEmptySelections();
			}
		repaintChanged(htChanged);
		return htChanged;
		}

	/** Empties the user's (default) selection. */
	public Hashtable unSelectAllGraphicalEntitys()
		{
		return unSelectAllGraphicalEntitys(null);
		}

	public Hashtable unSelectAllGraphicalEntitys(String sName)
		{
		Hashtable htChanged = new Hashtable(3);
		String key = selectionKey(sName);
		synchronized (_dc)
			{
			Vector vSel = (Vector) _dc.htSelected.remove(key);
			// The removed vector itself is returned as the changed entities; it is no longer
			// reachable from htSelected.
			if (vSel != null && !vSel.isEmpty()) htChanged.put(key, vSel);
			}
		repaintChanged(htChanged);
		return htChanged;
		}

	protected void removeEmptySelections()
		{
		for (Enumeration keys = _dc.htSelected.keys(); keys.hasMoreElements();)
			{
			Object k = keys.nextElement();
			if (((Vector) _dc.htSelected.get(k)).isEmpty()) _dc.htSelected.remove(k);
			}
		}

	protected void repaintChanged(Hashtable htChanged)
		{
		for (Enumeration en = htChanged.elements(); en.hasMoreElements();)
			for (Enumeration e2 = ((Vector) en.nextElement()).elements(); e2.hasMoreElements();)
				repaintEntity((GraphicalEntity) e2.nextElement());
		}

	// --------------------------------------------------------------------------------------
	// LASSO AND DRAG (RECTANGLE) SELECTION, in map coordinates. When they stop, the entities
	// inside are added to the user's selection and the update listeners are told.
	// --------------------------------------------------------------------------------------

	public void startLassoSelection(int x, int y)
		{
		_polyLasso = new Polygon();
		_polyLasso.addPoint(x, y);
		repaint();
		}

	public void updateLassoSelection(int x, int y)
		{
		if (_polyLasso == null) startLassoSelection(x, y);
		else _polyLasso.addPoint(x, y);
		repaint();
		}

	/** Selects the visible entities whose bounds lie inside the lasso. */
	public Hashtable stopLassoSelection()
		{
		Polygon poly = _polyLasso;
		_polyLasso = null;
		Hashtable ht = new Hashtable(1);
		// Fewer than three points enclose no area, so a click or a straight stroke selects
		// nothing.
		if (poly != null && poly.npoints > 2)
			ht = selectVectorOfEntities(entitiesInside(poly), null);
		repaint();
		fireSelectionChanged(ht);
		return ht;
		}

	public void startDragSelection(int x, int y)
		{
		_ptDragStart = new Point(x, y);
		_rDragSelection = new Rectangle(x, y, 0, 0);
		repaint();
		}

	public void updateDragSelection(int x, int y)
		{
		if (_ptDragStart == null)
			{
			startDragSelection(x, y);
			return;
			}
		_rDragSelection = new Rectangle(Math.min(x, _ptDragStart.x), Math.min(y, _ptDragStart.y),
			Math.abs(x - _ptDragStart.x), Math.abs(y - _ptDragStart.y));
		repaint();
		}

	/** Selects the visible entities whose bounds lie inside the rectangle dragged open. */
	public Hashtable stopDragSelection(int x, int y)
		{
		Hashtable ht = new Hashtable(1);
		if (_ptDragStart != null)
			{
			// The stop point is applied first, so the rectangle reaches where the mouse was
			// released. A drag with no width or no height selects nothing.
			updateDragSelection(x, y);
			Rectangle r = _rDragSelection;
			if (r.width > 0 && r.height > 0)
				ht = selectVectorOfEntities(entitiesInside(r), null);
			}
		_ptDragStart = null;
		_rDragSelection = null;
		repaint();
		fireSelectionChanged(ht);
		return ht;
		}

	protected Vector entitiesInside(java.awt.Shape area)
		{
		Vector v = new Vector(10);
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			for (Enumeration en = getGraphicalEntities(); en.hasMoreElements();)
				{
				GraphicalEntity ge = (GraphicalEntity) en.nextElement();
				try
					{
					if (!ge.isVisible()) continue;
					Rectangle2D r = ge.getBounds2D(_dc);
					// An entity is taken only when its whole bounds lie inside the area. One that
					// the lasso or rectangle only crosses is left out.
					if (r != null && area.contains(r)) v.add(ge);
					}
				catch (Exception xcp)
					{
					xcp.printStackTrace();
					}
				}
			}
		return v;
		}

	// --------------------------------------------------------------------------------------
	// MOVING. A node's location is its center (getX, getY); any other entity's is the center of
	// its bounds. The results hold, under "moved_entities", "orig_pos_info" and "new_pos_info",
	// the entities moved with their ExtPoint locations before and after.
	// --------------------------------------------------------------------------------------

	/** The location moveGraphicalEntitiesTo takes for ge. */
	protected Point getLocationOf(GraphicalEntity ge)
		{
		if (ge instanceof GraphicalNode)
			return new Point(((GraphicalNode) ge).getX(), ((GraphicalNode) ge).getY());
		Rectangle2D r = ge.getBounds2D(_dc);
		if (r == null) return new Point(0, 0);
		return new Point((int) Math.round(r.getCenterX()), (int) Math.round(r.getCenterY()));
		}

	/** Moves the user's selected entities by (dx, dy), keeping them on the canvas. */
	public Hashtable moveSelectedGraphicalEntitysBy(int dx, int dy)
		{
		Vector vSel = getSelectionVector(null, false);
		Vector vMove = new Vector(10);
		if (vSel != null)
			for (Enumeration en = ((Vector) vSel.clone()).elements(); en.hasMoreElements();)
				{
				GraphicalEntity ge = (GraphicalEntity) en.nextElement();
				// resource groups and links move with their node
				if (ge instanceof GraphicalResourceGroup || ge instanceof GraphicalResourceLink) continue;
				// a node inside a selected big node moves with it
				if (ge instanceof GraphicalNode && hasSelectedAncestor((GraphicalNode) ge, vSel)) continue;
				vMove.add(ge);
				}
		Vector vTo = new Vector(vMove.size());
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			for (Enumeration en = vMove.elements(); en.hasMoreElements();)
				{
				Point pt = getLocationOf((GraphicalEntity) en.nextElement());
				// Each target is the entity's current location plus the offset, in the form
				// moveGraphicalEntitiesTo takes: a node's center, otherwise the center of its
				// bounds.
				vTo.add(new ExtPoint(pt.x + dx, pt.y + dy));
				}
			}
		return moveGraphicalEntitiesTo(vMove, vTo);
		}

	protected boolean hasSelectedAncestor(GraphicalNode gn, Vector vSel)
		{
		for (GraphicalNode gp = getParentBigNode(gn); gp != null; gp = getParentBigNode(gp))
			if (vSel.contains(gp)) return true;
		return false;
		}

	/**
	 * Moves each entity of vEntities to the point at the same index of vLocations (ExtPoints or
	 * Points). A big node takes its contents along, and a connection its control points. Nodes
	 * are kept at non negative coordinates.
	 */
	public Hashtable moveGraphicalEntitiesTo(Vector vEntities, Vector vLocations)
		{
		Hashtable ht = new Hashtable(4);
		Vector vMoved = new Vector(10);
		Vector vOrig = new Vector(10);
		Vector vNew = new Vector(10);
		ht.put(MOVED_ENTITIES, vMoved);
		ht.put(ORIG_POS_INFO, vOrig);
		ht.put(NEW_POS_INFO, vNew);
		if (vEntities == null || vLocations == null) return ht;
		boolean bAllTransient = true;
		Rectangle2D rDirty = null;
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			// Entities and locations pair by index; entries beyond the shorter vector are ignored.
			int iSize = Math.min(vEntities.size(), vLocations.size());
			for (int i = 0; i < iSize; i++)
				{
				GraphicalEntity ge = (GraphicalEntity) vEntities.elementAt(i);
				Point2D ptTo = (Point2D) vLocations.elementAt(i);
				if (ge == null || ptTo == null || ge == _gcmap) continue;
				Point ptFrom = getLocationOf(ge);
				int dx = (int) Math.round(ptTo.getX()) - ptFrom.x;
				int dy = (int) Math.round(ptTo.getY()) - ptFrom.y;
				// The canvas limit is checked at the node's center. A node at x 15 moved by -40
				// gets dx -15 and ends with its center at 0.
				if (ge instanceof GraphicalNode)
					{
					// keep the node on the canvas
					if (ptFrom.x + dx < 0) dx = -ptFrom.x;
					if (ptFrom.y + dy < 0) dy = -ptFrom.y;
					}
				if (dx == 0 && dy == 0) continue;
				// The area is taken before the move and again after the recompute, so both the old
				// and the new place are repainted.
				rDirty = union(rDirty, moveArea(ge));
				try
					{
					if (ge instanceof GraphicalNode)
						moveNodeBy((GraphicalNode) ge, dx, dy);
					else
						ge.moveBy(_dc, dx, dy);
					}
				catch (Exception xcp)
					{
					xcp.printStackTrace();
					// An entity whose move failed is left out of the result, so undo does not move
					// it back.
					continue;
					}
				vMoved.add(ge);
				vOrig.add(new ExtPoint(ptFrom.x, ptFrom.y));
				vNew.add(new ExtPoint(ptFrom.x + dx, ptFrom.y + dy));
				// The action is marked transient only when every moved entity is transient.
				if (!isTransient(ge)) bAllTransient = false;
				}
			// recompute what depends on the moved entities
			for (Enumeration en = vMoved.elements(); en.hasMoreElements();)
				recomputeAround((GraphicalEntity) en.nextElement());
			// Recomputing waits until every entity has moved, so a connection between two moved
			// nodes is laid out with both ends in their new places. Only then are the new areas
			// measured.
			for (Enumeration en = vMoved.elements(); en.hasMoreElements();)
				rDirty = union(rDirty, moveArea((GraphicalEntity) en.nextElement()));
			}
		if (!vMoved.isEmpty())
			{
			ht.put(IS_TRANSIENT_ACTION, Boolean.valueOf(bAllTransient));
			Dimension dOld = getSize();
			updateComponentSize();
			if (rDirty == null || !dOld.equals(getSize())) repaint();
			else repaintMapArea(rDirty);
			}
		return ht;
		}

	/** The area an entity and the connections hanging from it cover. */
	protected Rectangle2D moveArea(GraphicalEntity ge)
		{
		Rectangle2D r = safeRepaintBounds(ge);
		if (ge instanceof GraphicalNode)
			{
			Vector v = new Vector(5);
			addConnectionsOf((GraphicalNode) ge, v);
			for (Enumeration en = v.elements(); en.hasMoreElements();)
				r = union(r, safeRepaintBounds((GraphicalEntity) en.nextElement()));
			}
		return r;
		}

	/** Moves a node, and the nodes inside it when it is a big node, with their computed data. */
	protected void moveNodeBy(GraphicalNode gn, int dx, int dy)
		{
		// The nodes inside a big node move by the same offset here. For this reason
		// moveSelectedGraphicalEntitysBy skips nodes under a selected big node, which would
		// otherwise move twice.
		gn.moveBy(_dc, dx, dy);
		for (Enumeration en = getAllDescendants(gn).elements(); en.hasMoreElements();)
			((GraphicalNode) en.nextElement()).moveBy(_dc, dx, dy);
		// connections between moved nodes keep their shape: their control points move too
		Vector vNodes = getAllDescendants(gn);
		vNodes.add(gn);
		Vector vCons = new Vector(5);
		for (Enumeration en = vNodes.elements(); en.hasMoreElements();)
			addConnectionsOf((GraphicalNode) en.nextElement(), vCons);
		for (Enumeration en = vCons.elements(); en.hasMoreElements();)
			{
			GraphicalConnection gc = (GraphicalConnection) en.nextElement();
			// A connection with one end outside the moved nodes keeps its control points where
			// they are.
			if (vNodes.contains(gc.getFirstGraphicalNodeRef()) && vNodes.contains(gc.getSecondGraphicalNodeRef()))
				for (Enumeration ep = gc.getControlPointRefs(); ep.hasMoreElements();)
					((ExtPoint) ep.nextElement()).translate(dx, dy);
			}
		}

	/** Recomputes an entity after a change, with its big nodes and its connections. */
	protected void recomputeAround(GraphicalEntity ge)
		{
		try
			{
			if (ge instanceof GraphicalNode)
				{
				GraphicalNode gn = (GraphicalNode) ge;
				Vector vNodes = getAllDescendants(gn);
				vNodes.add(gn);
				// Computing runs from the innermost node outward: the nodes inside, the node, then
				// each big node around it, since a big node's size follows its contents.
				for (GraphicalNode gp = getParentBigNode(gn); gp != null; gp = getParentBigNode(gp))
					vNodes.add(gp);
				for (Enumeration en = vNodes.elements(); en.hasMoreElements();)
					((GraphicalNode) en.nextElement()).computeGraphicalData(_dc);
				Vector vCons = new Vector(5);
				for (Enumeration en = vNodes.elements(); en.hasMoreElements();)
					addConnectionsOf((GraphicalNode) en.nextElement(), vCons);
				for (Enumeration en = vCons.elements(); en.hasMoreElements();)
					((GraphicalEntity) en.nextElement()).computeGraphicalData(_dc);
				}
			else
				ge.computeGraphicalData(_dc);
			}
		catch (Exception xcp)
			{
			xcp.printStackTrace();
			}
		}

	/** Adds to v the graphical connections (in this map) that touch gn. */
	protected void addConnectionsOf(GraphicalNode gn, Vector v)
		{
		Node n = gn.getNodeRef();
		if (n == null) return;
		ObjectId id = _gcmap.getId();
		Enumeration[] ens = {n.getIncomingConnectionRefs(), n.getOutgoingConnectionRefs()};
		for (int i = 0; i < ens.length; i++)
			while (ens[i].hasMoreElements())
				{
				try
					{
					GraphicalEntity gc = ((Connection) ens[i].nextElement()).getGraphicalRepRef(id);
					if (gc != null && !v.contains(gc)) v.add(gc);
					}
				catch (Exception xcp)
					{
					// no rep in this map
					}
				}
		}

	protected boolean isTransient(GraphicalEntity ge)
		{
		Entity e = ge.getEntityRef();
		return e != null && _gcmap.getConceptMapRef().containsTransientEntityRef(e.getId());
		}

	// --------------------------------------------------------------------------------------
	// CONTROL POINTS. They return the point's location before the change, or (-9999, -9999)
	// when nothing changed.
	// --------------------------------------------------------------------------------------

	/**
	 * Moves control point iCtrlPt of ge to map point (x, y): for a connection see
	 * moveGraphicalConnectionCtrlPtTo, for a node its resize handle (bottom right corner), which
	 * resizes the node keeping its top left corner.
	 */
	public Point moveGraphicalEntityCtrlPtTo(GraphicalEntity ge, int iCtrlPt, int x, int y)
		{
		if (ge instanceof GraphicalConnection)
			return moveGraphicalConnectionCtrlPtTo((GraphicalConnection) ge, iCtrlPt, x, y);
		// Only the bottom right resize handle of a node is handled; any other index changes
		// nothing and returns (NO_POINT, NO_POINT).
		if (!(ge instanceof GraphicalNode) || iCtrlPt != GraphicalNode.ALIGN_BOTTOM_RIGHT)
			return new Point(NO_POINT, NO_POINT);
		GraphicalNode gn = (GraphicalNode) ge;
		Point ptOrig;
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			ptOrig = gn.getResizePoint(_dc, GraphicalNode.ALIGN_BOTTOM_RIGHT);
			Rectangle2D rIn = gn.getInnerRect();
			// A node not yet computed has no inner rect. Computing it also places the handle, so
			// ptOrig is read again.
			if (rIn == null)
				{
				gn.computeGraphicalData(_dc);
				rIn = gn.getInnerRect();
				ptOrig = gn.getResizePoint(_dc, GraphicalNode.ALIGN_BOTTOM_RIGHT);
				}
			// A handle dropped where it was changes nothing, and the caller gets (NO_POINT,
			// NO_POINT), meaning there is nothing to undo.
			int dx = x - ptOrig.x;
			int dy = y - ptOrig.y;
			if (dx == 0 && dy == 0) return new Point(NO_POINT, NO_POINT);
			// Neither side goes below 10 map units, and dx, dy are worked back from the clamped
			// size. An inner width of 50 dragged 45 to the left gives w 10 and dx -40.
			int w = Math.max(10, (int) Math.round(rIn.getWidth()) + dx);
			int h = Math.max(10, (int) Math.round(rIn.getHeight()) + dy);
			dx = w - (int) Math.round(rIn.getWidth());
			dy = h - (int) Math.round(rIn.getHeight());
			String sPrefix = (gn instanceof GraphicalLinkingPhrase)
				? GraphicalLinkingPhrase.getEntityStyleType() : GraphicalConcept.getEntityStyleType();
			// The new size goes into the node's own style sheet, created on demand with the map's
			// sheet as parent, so other nodes keep their size.
			StyleSheet ss = gn.getStyleSheet();
			if (ss == null)
				{
				ss = new StyleSheet();
				ss.setParent(_gcmap.getStyleSheet());
				gn.setStyleSheet(ss);
				}
			Rectangle rOld = gn.getBounds(_dc);
			ss.put(sPrefix + "." + GraphicalNode.NODE_WIDTH, Integer.valueOf(w));
			ss.put(sPrefix + "." + GraphicalNode.NODE_HEIGHT, Integer.valueOf(h));
			// the center moves by half the growth, so that the top left corner stays
			try
				{
				gn.computeGraphicalData(_dc);
				Rectangle rNew = gn.getBounds(_dc);
				if (rOld != null && rNew != null)
					{
					// Bounds widen around the stored center, so the center is shifted by how far
					// the bounds' left and top edges moved, keeping the top left corner still.
					// Inner width 50 grown to 70 moves the left edge 10 to the left, so x gains
					// 10.
					gn.setX(Math.max(0, gn.getX() + rOld.x - rNew.x));
					gn.setY(Math.max(0, gn.getY() + rOld.y - rNew.y));
					}
				}
			catch (Exception xcp)
				{
				xcp.printStackTrace();
				}
			}
		redrawEntity(gn);
		return ptOrig;
		}

	/**
	 * Moves point iCtrlPt of a connection: 1..n are its control points, moved to (x, y); 0 and
	 * n + 1 its ends, which go to the connection point of their node nearest to (x, y).
	 */
	public Point moveGraphicalConnectionCtrlPtTo(GraphicalConnection gc, int iCtrlPt, int x, int y)
		{
		Point ptOrig = new Point(NO_POINT, NO_POINT);
		Vector vPts = controlPointsOf(gc);
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			// With n control points, 0 is the first end, 1..n are the points and n + 1 is the
			// second end. With two points, index 3 is the second end.
			if (iCtrlPt >= 1 && iCtrlPt <= vPts.size())
				{
				ExtPoint p = (ExtPoint) vPts.elementAt(iCtrlPt - 1);
				if (p.x == x && p.y == y) return ptOrig;
				ptOrig = new Point(p.x, p.y);
				p.setLocation(x, y);
				}
			else if (iCtrlPt == 0 || iCtrlPt == vPts.size() + 1)
				{
				boolean bFirst = (iCtrlPt == 0);
				GraphicalNode gn = bFirst ? gc.getFirstGraphicalNodeRef() : gc.getSecondGraphicalNodeRef();
				int iOld = bFirst ? gc.getFirstNodeConnectionPointPos() : gc.getSecondNodeConnectionPointPos();
				int iNew = nearestConnectionPoint(gn, x, y);
				// An end moves only to a different connection point. When the nearest point is the
				// current one, or the node has no points, nothing changes.
				if (iNew < 0 || iNew == iOld) return ptOrig;
				// For an end, the returned location is the old connection point, so undo can put
				// the end back there.
				ptOrig = gn.getConnectionPoint(_dc, iOld);
				if (bFirst) gc.setFirstNodeConnectionPointPos(iNew);
				else gc.setSecondNodeConnectionPointPos(iNew);
				}
			else
				return ptOrig;
			}
		redrawEntity(gc);
		return ptOrig;
		}

	protected int nearestConnectionPoint(GraphicalNode gn, int x, int y)
		{
		if (gn == null) return -1;
		int iBest = -1;
		double dBest = Double.MAX_VALUE;
		int i = 0;
		for (Enumeration en = gn.getConnectionPoints(_dc); en.hasMoreElements(); i++)
			{
			Point p = (Point) en.nextElement();
			double d = p.distance(x, y);
			// Only a strictly nearer point wins, so on a tie the point enumerated first is kept.
			// The index counts enumeration order and is stored as the connection point position.
			if (d < dBest)
				{
				dBest = d;
				iBest = i;
				}
			}
		return iBest;
		}

	protected static Vector controlPointsOf(GraphicalConnection gc)
		{
		Vector v = new Vector(5);
		for (Enumeration en = gc.getControlPointRefs(); en.hasMoreElements();)
			v.add(en.nextElement());
		return v;
		}

	protected static void setControlPoints(GraphicalConnection gc, Vector vPts)
		{
		// Control points are replaced as a whole: the list is cleared and vPts added back in its
		// order. Inserts, removals and reversal all reach the connection this way.
		gc.removeAllControlPoints();
		for (Enumeration en = vPts.elements(); en.hasMoreElements();)
			{
			try
				{
				gc.addControlPointRef((ExtPoint) en.nextElement());
				}
			catch (Exception xcp)
				{
				// a point equal to one already there adds nothing to the line
				}
			}
		}

	/** Inserts a control point at (x, y) so that it gets index iCtrlPt (1 is the first). */
	public void addGraphicalConnectionCtrlPtTo(GraphicalConnection gc, int iCtrlPt, int x, int y)
		{
		Vector vPts = controlPointsOf(gc);
		// The insert index is clamped: 0 or less puts the point first, and anything past the end
		// puts it last.
		int i = Math.max(0, Math.min(iCtrlPt - 1, vPts.size()));
		vPts.insertElementAt(new ExtPoint(x, y), i);
		setControlPoints(gc, vPts);
		redrawEntity(gc);
		}

	/** Removes control point iCtrlPt (1 is the first) and returns where it was. */
	public Point removeGraphicalConnectionCtrlPtFrom(GraphicalConnection gc, int iCtrlPt)
		{
		Vector vPts = controlPointsOf(gc);
		if (iCtrlPt < 1 || iCtrlPt > vPts.size()) return new Point(NO_POINT, NO_POINT);
		ExtPoint p = (ExtPoint) vPts.remove(iCtrlPt - 1);
		setControlPoints(gc, vPts);
		redrawEntity(gc);
		return new Point(p.x, p.y);
		}

	// --------------------------------------------------------------------------------------
	// ADDING AND REMOVING ENTITIES
	// --------------------------------------------------------------------------------------

	/**
	 * Puts graphical entities (and their model entities) into this map: concepts, linking
	 * phrases and the nodes inside big nodes, connections (hooked to their nodes), resource
	 * groups and links, and other entities. Entities already in the map are left as they are.
	 *
	 * @param vEntities the entities to add
	 * @param geAddTo a big node the added nodes go into, or the node the added resource groups
	 * go to; null for the map
	 * @param bTransient true to add resource groups and other entities as transient ones (shown,
	 * not saved)
	 * @param bRedraw true to recompute and repaint the map afterwards
	 * @return the entities added
	 */
	public Vector addVectorOfGraphicalEntities(Vector vEntities, GraphicalEntity geAddTo,
		boolean bTransient, boolean bRedraw) throws Exception
		{
		Vector vAdded = new Vector(10);
		if (vEntities == null) return vAdded;
		ConceptMap cm = _gcmap.getConceptMapRef();
		Exception xcpFirst = null;
		// nodes first, connections after their nodes
		Vector vOrdered = new Vector(vEntities.size());
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			if (o instanceof GraphicalNode) vOrdered.add(o);
			}
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			// Non-node entities are deduplicated here. A node listed twice is refused by
			// addOneEntity the second time, since it is then already in the map.
			if (!(o instanceof GraphicalNode) && !vOrdered.contains(o)) vOrdered.add(o);
			}
		synchronized (_dc)
			{
			for (Enumeration en = vOrdered.elements(); en.hasMoreElements();)
				{
				Object o = en.nextElement();
				if (!(o instanceof GraphicalEntity) || o == _gcmap) continue;
				GraphicalEntity ge = (GraphicalEntity) o;
				try
					{
					if (addOneEntity(cm, ge, geAddTo, bTransient)) vAdded.add(ge);
					}
				catch (Exception xcp)
					{
					xcp.printStackTrace();
					if (xcpFirst == null) xcpFirst = xcp;
					}
				}
			}
		// An error is thrown only when nothing was added. With partial success the errors are only
		// printed, and the caller gets what was added.
		if (vAdded.isEmpty() && xcpFirst != null) throw xcpFirst;
		if (bRedraw) redrawAll();
		else _gcmap.getDrawOrderListOfGEs(_dc, true);
		return vAdded;
		}

	/** @return true if the entity was not in the map and now is */
	protected boolean addOneEntity(ConceptMap cm, GraphicalEntity ge, GraphicalEntity geAddTo,
		boolean bTransient) throws Exception
		{
		Entity e = ge.getEntityRef();
		if (e == null) return false;
		ObjectId id = e.getId();
		if (ge instanceof GraphicalNode)
			{
			Node n = (Node) e;
			boolean bAdded = false;
			if (ge instanceof GraphicalConcept && !cm.containsConceptRef(id))
				{
				bindRep(e, ge);
				cm.addConceptRef((Concept) n);
				bAdded = true;
				}
			else if (ge instanceof GraphicalLinkingPhrase && !cm.containsLinkingPhraseRef(id))
				{
				bindRep(e, ge);
				cm.addLinkingPhraseRef((LinkingPhrase) n);
				bAdded = true;
				}
			if (bAdded)
				{
				n.setConceptMapRef(cm);
				// A node is put into geAddTo only when it is not already inside a big node, and
				// never into itself.
				if (geAddTo instanceof GraphicalNode && geAddTo != ge && n.getParentBigNodeRef() == null)
					((GraphicalNode) geAddTo).getNodeRef().addNodeToBigNode(n);
				// the nodes that stayed inside a big node come back with it
				for (Enumeration en = n.getNodeWithinBigNodeRefs(); en.hasMoreElements();)
					{
					Node nk = (Node) en.nextElement();
					GraphicalEntity gk = nk.getGraphicalRepRef(_gcmap.getId());
					// The nodes inside are added with no target, so they stay in the big node they
					// came with.
					if (gk != null) addOneEntity(cm, gk, null, bTransient);
					}
				}
			return bAdded;
			}
		if (ge instanceof GraphicalConnection)
			{
			if (cm.containsConnectionRef(id)) return false;
			Connection c = (Connection) e;
			bindRep(e, ge);
			c.setConceptMapRef(cm);
			cm.addConnectionRef(c);
			Node n1 = c.getFirstNodeRef();
			Node n2 = c.getSecondNodeRef();
			// The connection is hooked into both nodes' lists only where it is missing, so a
			// connection removed and added back is not listed twice.
			if (!n1.containsOutgoingConnection(id)) n1.addOutgoingConnectionRef(c);
			if (!n2.containsIncomingConnection(id)) n2.addIncomingConnectionRef(c);
			return true;
			}
		if (ge instanceof GraphicalResourceGroup)
			{
			GraphicalResourceGroup grg = (GraphicalResourceGroup) ge;
			// When geAddTo is a node, it takes the group over from the node the group names.
			GraphicalNode gn = (geAddTo instanceof GraphicalNode) ? (GraphicalNode) geAddTo : grg.getGraphicalNodeRef();
			if (gn == null) return false;
			Node n = gn.getNodeRef();
			ResourceGroup rg = (ResourceGroup) e;
			if (n.containsResourceGroup(id) || n.containsTransientResourceGroup(id)) return false;
			bindRep(e, ge);
			if (grg.getGraphicalNodeRef() != gn) grg.setGraphicalNodeRef(gn);
			if (bTransient) n.addTransientResourceGroupRef(rg);
			else n.addResourceGroupRef(rg);
			return true;
			}
		if (ge instanceof GraphicalResourceLink)
			{
			GraphicalResourceLink grl = (GraphicalResourceLink) ge;
			// The link's group is chosen in turn: geAddTo when it is a group, then the link's own
			// group, then, for a node target, that node's group for the link's icon key, created
			// when missing.
			GraphicalEntity grgTo = (geAddTo instanceof GraphicalResourceGroup) ? geAddTo : grl.getGraphicalResourceGroupRef();
			if (grgTo == null && geAddTo instanceof GraphicalNode)
				grgTo = resourceGroupForLink((GraphicalNode) geAddTo, grl, bTransient);
			if (grgTo == null) return false;
			ResourceGroup rg = ((GraphicalResourceGroup) grgTo).getResourceGroupRef();
			ResourceLink rl = (ResourceLink) e;
			rl.setResourceGroupRef(rg);
			grl.setGraphicalResourceGroupRef((GraphicalResourceGroup) grgTo);
			if (rg.containsResourceLinkRef(id) || rg.containsTransientResourceLinkRef(id)) return false;
			bindRep(e, ge);
			if (bTransient) rg.addTransientResourceLinkRef(rl);
			else rg.addResourceLinkRef(rl);
			return true;
			}
		// any other entity
		if (cm.containsGenericEntityRef(id) || cm.containsTransientEntityRef(id)) return false;
		bindRep(e, ge);
		if (bTransient) cm.addTransientEntityRef(e);
		else cm.addGenericEntityRef(e);
		return true;
		}

	/** Makes ge the entity's graphical rep in this map if it has none here. */
	protected void bindRep(Entity e, GraphicalEntity ge) throws Exception
		{
		if (!e.containsGraphicalRep(_gcmap.getId()))
			e.addGraphicalRepRef(_gcmap, ge);
		}

	protected Hashtable newRemovalTable()
		{
		Hashtable ht = new Hashtable(4);
		ht.put(NORMAL_ENTITIES, new Vector(5));
		ht.put(TRANSIENT_ENTITIES, new Vector(1));
		// BIGNODE_N_CHILD holds BigNodeNChild pairs for nodes taken out of a big node.
		ht.put(BIGNODE_N_CHILD, new Vector(1));
		return ht;
		}

	public Hashtable removeGraphicalEntity(GraphicalEntity ge)
		{
		Vector v = new Vector(1);
		if (ge != null) v.add(ge);
		return removeVectorOfEntities(v);
		}

	public Hashtable removeSelectedEntities()
		{
		Vector vSel = getSelectionVector(null, false);
		return removeVectorOfEntities(vSel == null ? new Vector(0) : (Vector) vSel.clone());
		}

	/**
	 * Takes entities out of the map: a node with the connections touching it and, for a big
	 * node, the nodes inside it (which stay inside it, to come back with it); a node inside a big
	 * node is taken out of it (listed under "bignode_n_child"). The result lists the entities
	 * removed under "normal_entities" and "transient_entities". Removed entities keep their
	 * graphical reps, so that adding them again restores them.
	 */
	public Hashtable removeVectorOfEntities(Vector vEntities)
		{
		Hashtable ht = newRemovalTable();
		if (vEntities == null) return ht;
		// The text edit is stopped before its node is removed, so no edit keeps running on a node
		// that has left the map.
		if (isInTextEditMode() && vEntities.contains(_gnTextEdit)) stopTextEditNode();
		synchronized (_dc)
			{
			Vector vAll = (Vector) vEntities.clone();
			for (Enumeration en = vAll.elements(); en.hasMoreElements();)
				{
				Object o = en.nextElement();
				if (o instanceof GraphicalEntity && o != _gcmap)
					{
					try
						{
						removeOneEntity((GraphicalEntity) o, ht, true);
						}
					catch (Exception xcp)
						{
						xcp.printStackTrace();
						}
					}
				}
			}
		Vector vRemoved = new Vector(10);
		vRemoved.addAll((Vector) ht.get(NORMAL_ENTITIES));
		vRemoved.addAll((Vector) ht.get(TRANSIENT_ENTITIES));
		// Removed entities leave every selection, the rollover focus and the last mouse focus, so
		// none of these points at an entity that is gone.
		Hashtable htUnselected = unSelectVectorOfEntities(vRemoved);
		if (_dc.geRolloverFocus != null && vRemoved.contains(_dc.geRolloverFocus)) _dc.geRolloverFocus = null;
		if (vRemoved.contains(_geLastMouseFocus)) _geLastMouseFocus = null;
		redrawAll();
		fireSelectionChanged(htUnselected);
		return ht;
		}

	protected void removeOneEntity(GraphicalEntity ge, Hashtable ht, boolean bDetachFromParent) throws Exception
		{
		Vector vNormal = (Vector) ht.get(NORMAL_ENTITIES);
		Vector vTrans = (Vector) ht.get(TRANSIENT_ENTITIES);
		// Each entity is removed once; a connection between two removed nodes is reached from both
		// of them.
		if (vNormal.contains(ge) || vTrans.contains(ge)) return;
		ConceptMap cm = _gcmap.getConceptMapRef();
		Entity e = ge.getEntityRef();
		if (e == null) return;
		ObjectId id = e.getId();
		if (ge instanceof GraphicalNode)
			{
			GraphicalNode gn = (GraphicalNode) ge;
			Node n = (Node) e;
			boolean bInMap = cm.containsConceptRef(id) || cm.containsLinkingPhraseRef(id);
			if (!bInMap) return;
			// connections first
			Vector vCons = new Vector(5);
			// Connections are found through the node's connection lists, which must still be
			// intact, so they go before the node itself.
			addConnectionsOf(gn, vCons);
			for (Enumeration en = vCons.elements(); en.hasMoreElements();)
				removeOneEntity((GraphicalEntity) en.nextElement(), ht, true);
			if (bDetachFromParent)
				{
				GraphicalNode gp = getParentBigNode(gn);
				if (gp != null)
					{
					// Only the removed node leaves its big node. The pair is recorded so that undo
					// can put it back.
					gp.getNodeRef().removeNodeFromBigNode(id);
					((Vector) ht.get(BIGNODE_N_CHILD)).add(new BigNodeNChild(gn, gp));
					}
				}
			// the contents of a big node go with it, staying inside it
			for (Enumeration en = n.getNodeWithinBigNodeRefs(); en.hasMoreElements();)
				{
				Node nk = (Node) en.nextElement();
				try
					{
					// The nodes inside are removed without detaching them, so they stay inside the
					// big node and addOneEntity brings them back with it.
					removeOneEntity(nk.getGraphicalRepRef(_gcmap.getId()), ht, false);
					}
				catch (Exception xcp)
					{
					xcp.printStackTrace();
					}
				}
			if (ge instanceof GraphicalConcept) cm.removeConcept(id);
			else cm.removeLinkingPhrase(id);
			vNormal.add(ge);
			return;
			}
		if (ge instanceof GraphicalConnection)
			{
			if (!cm.containsConnectionRef(id)) return;
			Connection c = (Connection) e;
			cm.removeConnection(id);
			if (c.getFirstNodeRef().containsOutgoingConnection(id))
				c.getFirstNodeRef().removeOutgoingConnection(id);
			if (c.getSecondNodeRef().containsIncomingConnection(id))
				c.getSecondNodeRef().removeIncomingConnection(id);
			vNormal.add(ge);
			return;
			}
		if (ge instanceof GraphicalResourceGroup)
			{
			GraphicalNode gn = ((GraphicalResourceGroup) ge).getGraphicalNodeRef();
			if (gn == null) return;
			Node n = gn.getNodeRef();
			// Transient lists are checked before normal ones, and the entity is listed under the
			// result key that matches where it was found.
			if (n.containsTransientResourceGroup(id))
				{
				n.removeTransientResourceGroup(id);
				vTrans.add(ge);
				}
			else if (n.containsResourceGroup(id))
				{
				n.removeResourceGroup(id);
				vNormal.add(ge);
				}
			return;
			}
		if (ge instanceof GraphicalResourceLink)
			{
			GraphicalResourceGroup grg = ((GraphicalResourceLink) ge).getGraphicalResourceGroupRef();
			if (grg == null) return;
			ResourceGroup rg = grg.getResourceGroupRef();
			ResourceLink rl = (ResourceLink) e;
			if (rg.containsTransientResourceLinkRef(id))
				{
				rg.removeTransientResourceLink(rl);
				vTrans.add(ge);
				}
			else if (rg.containsResourceLinkRef(id))
				{
				rg.removeResourceLink(rl);
				vNormal.add(ge);
				}
			return;
			}
		if (cm.containsTransientEntityRef(id))
			{
			cm.removeTransientEntity(id);
			vTrans.add(ge);
			}
		else if (cm.containsGenericEntityRef(id))
			{
			cm.removeGenericEntity(id);
			vNormal.add(ge);
			}
		}

	// --------------------------------------------------------------------------------------
	// BIG NODES AND GROUPS
	// --------------------------------------------------------------------------------------

	/** The graphical rep in this map of the big node gn is inside, or null. */
	protected GraphicalNode getParentBigNode(GraphicalNode gn)
		{
		if (gn == null || gn.getNodeRef() == null) return null;
		Node np = gn.getNodeRef().getParentBigNodeRef();
		if (np == null) return null;
		try
			{
			return (GraphicalNode) np.getGraphicalRepRef(_gcmap.getId());
			}
		catch (Exception xcp)
			{
			return null;
			}
		}

	/** The group node (a big node with a group type) gn is directly inside, or null. */
	public GraphicalNode getParentGroupNode(GraphicalNode gn)
		{
		GraphicalNode gp = getParentBigNode(gn);
		if (gp == null) return null;
		Integer type = gp.getNodeRef().getGroupType();
		// A group type that is unset or 0 marks a plain big node, not a group.
		return (type != null && type.intValue() != 0) ? gp : null;
		}

	/** All the nodes inside gn, at any depth. */
	public Vector getAllDescendants(GraphicalNode gn)
		{
		Vector v = new Vector(5);
		addDescendants(gn, v);
		return v;
		}

	protected void addDescendants(GraphicalNode gn, Vector v)
		{
		if (gn == null || gn.getNodeRef() == null) return;
		for (Enumeration en = gn.getNodeRef().getNodeWithinBigNodeRefs(); en.hasMoreElements();)
			{
			try
				{
				GraphicalNode gk = (GraphicalNode) ((Node) en.nextElement()).getGraphicalRepRef(_gcmap.getId());
				// The contains check keeps each node once and stops the walk at a node already
				// seen.
				if (gk != null && !v.contains(gk))
					{
					v.add(gk);
					addDescendants(gk, v);
					}
				}
			catch (Exception xcp)
				{
				// a child without a rep in this map is not drawn here
				}
			}
		}

	public Hashtable recomputeGroupNodeLocations(GraphicalNode gnGroup)
		{
		return recomputeGroupNodeLocations(gnGroup, true);
		}

	/**
	 * Lays out the nodes inside a group node in their group order: under the group's label, one
	 * below the other (group layout 1) or side by side (any other layout), separated by the
	 * group's child space and aligned on the left (alignment 0), center (1) or right (2).
	 *
	 * @param bRecordMoves true to get back the moves made, for undo
	 * @return the moves made ("moved_entities", "orig_pos_info", "new_pos_info"), or null when
	 * not recorded or gnGroup is not a group
	 */
	public Hashtable recomputeGroupNodeLocations(GraphicalNode gnGroup, boolean bRecordMoves)
		{
		if (gnGroup == null || gnGroup.getNodeRef() == null) return null;
		Integer type = gnGroup.getNodeRef().getGroupType();
		if (type == null || type.intValue() == 0) return null;
		Vector vKids = new Vector(5);
		for (Enumeration en = gnGroup.getNodeRef().getNodeWithinBigNodeRefs(); en.hasMoreElements();)
			{
			try
				{
				GraphicalNode gk = (GraphicalNode) ((Node) en.nextElement()).getGraphicalRepRef(_gcmap.getId());
				if (gk != null) vKids.add(gk);
				}
			catch (Exception xcp)
				{
				// not in this map
				}
			}
		// group order (an unset order is order 0)
		java.util.Collections.sort(vKids, (a, b) -> {
			Integer oa = ((GraphicalNode) a).getNodeRef().getGroupOrder();
			Integer ob = ((GraphicalNode) b).getNodeRef().getGroupOrder();
			int ia = (oa == null) ? 0 : oa.intValue();
			int ib = (ob == null) ? 0 : ob.intValue();
			// Collections.sort is stable, so nodes with the same order keep the order of the big
			// node's list.
			return Integer.compare(ia, ib);
			});
		Vector vTo = new Vector(vKids.size());
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			StyleSheet ss = gnGroup.getStyleSheet();
			String sPrefix = (gnGroup instanceof GraphicalLinkingPhrase)
				? GraphicalLinkingPhrase.getEntityStyleType() : GraphicalConcept.getEntityStyleType();
			// These are the defaults when the style holds no Integer: child space 10, parent space
			// 10, left alignment, and layout 1 (one below the other).
			int iChildSpace = intStyle(sPrefix + "." + GraphicalNode.NODE_GROUP_CHILD_SPACE, ss, 10);
			int iParentSpace = intStyle(sPrefix + "." + GraphicalNode.NODE_GROUP_PARENT_SPACE, ss, 10);
			int iAlign = intStyle(sPrefix + "." + GraphicalNode.NODE_GROUP_ALIGNMENT, ss, 0);
			int iLayout = intStyle(sPrefix + "." + GraphicalNode.NODE_GROUP_LAYOUT, ss, 1);
			Rectangle2D rLabel = gnGroup.getInnerRect();
			if (rLabel == null)
				{
				gnGroup.computeGraphicalData(_dc);
				rLabel = gnGroup.getInnerRect();
				}
			if (rLabel == null)
				rLabel = new Rectangle2D.Double(gnGroup.getX(), gnGroup.getY(), 0, 0);
			double left = rLabel.getMinX();
			// For layout 1, a label bottom at 40 and a parent space of 10 put the first node's top
			// at 50. With heights 20 and 30 and a child space of 10, the second node's top is at
			// 80.
			double top = rLabel.getMaxY() + iParentSpace;
			double xNext = left;
			double yNext = top;
			for (Enumeration en = vKids.elements(); en.hasMoreElements();)
				{
				GraphicalNode gk = (GraphicalNode) en.nextElement();
				Rectangle2D rk = gk.getBounds2D(_dc);
				double w = (rk != null) ? rk.getWidth() : gk.getWidth();
				double h = (rk != null) ? rk.getHeight() : gk.getHeight();
				// the node's center relative to its bounds
				double cx = (rk != null) ? gk.getX() - rk.getX() : w / 2;
				double cy = (rk != null) ? gk.getY() - rk.getY() : h / 2;
				double x;
				double y;
				if (iLayout == 1)
					{
					if (iAlign == 1) x = rLabel.getCenterX() - w / 2;
					else if (iAlign == 2) x = rLabel.getMaxX() - w;
					else x = left;
					y = yNext;
					yNext += h + iChildSpace;
					}
				else
					{
					x = xNext;
					y = top;
					xNext += w + iChildSpace;
					}
				// The target is the node's center, the location moveGraphicalEntitiesTo works
				// with, so the top left corner worked out above is shifted by the center offset.
				vTo.add(new ExtPoint((int) Math.round(x + cx), (int) Math.round(y + cy)));
				}
			}
		// The moves are made even when not recorded; bRecordMoves only decides whether the table
		// is returned.
		Hashtable ht = moveGraphicalEntitiesTo(vKids, vTo);
		redrawEntity(gnGroup);
		return bRecordMoves ? ht : null;
		}

	protected int intStyle(String key, StyleSheet ss, int iDefault)
		{
		Object o = _dc.get(key, ss);
		// A key that is unset or holds something other than an Integer gives the default.
		return (o instanceof Integer) ? ((Integer) o).intValue() : iDefault;
		}

	// --------------------------------------------------------------------------------------
	// REPLACING, MERGING, REVERSING, EDIT LOCKS, ORPHANS
	// --------------------------------------------------------------------------------------

	/**
	 * Puts gnNew in the place of gnOld: gnNew is added to the map if it is not in it, takes
	 * gnOld's location, big node and connections, and gnOld is removed.
	 *
	 * @return the removal table of gnOld (see removeVectorOfEntities)
	 */
	public Hashtable replaceNode(GraphicalNode gnOld, GraphicalNode gnNew)
		{
		if (gnOld == null || gnNew == null || gnOld == gnNew) return newRemovalTable();
		ConceptMap cm = _gcmap.getConceptMapRef();
		ObjectId idMap = _gcmap.getId();
		synchronized (_dc)
			{
			try
				{
				Vector v = new Vector(1);
				v.add(gnNew);
				// gnNew is added without a redraw, because the removal of gnOld below redraws the
				// whole map.
				addVectorOfGraphicalEntities(v, null, false, false);
				gnNew.setX(gnOld.getX());
				gnNew.setY(gnOld.getY());
				GraphicalNode gp = getParentBigNode(gnOld);
				// gnNew joins gnOld's big node only when it is not already in one.
				if (gp != null && gp != gnNew && gnNew.getNodeRef().getParentBigNodeRef() == null)
					gp.getNodeRef().addNodeToBigNode(gnNew.getNodeRef());
				}
			catch (Exception xcp)
				{
				xcp.printStackTrace();
				}
			Node nOld = gnOld.getNodeRef();
			Node nNew = gnNew.getNodeRef();
			Vector vCons = new Vector(5);
			addConnectionsOf(gnOld, vCons);
			for (Enumeration en = vCons.elements(); en.hasMoreElements();)
				{
				GraphicalConnection gc = (GraphicalConnection) en.nextElement();
				Connection c = gc.getConnectionRef();
				ObjectId idc = c.getId();
				try
					{
					if (c.getFirstNodeRef() == nOld)
						{
						if (c.getSecondNodeRef() == nNew)
							continue; // would join the node to itself: goes with the old node
						nOld.removeOutgoingConnection(idc);
						c.setFirstNodeRef(nNew);
						gc.setFirstGraphicalNodeRef(gnNew);
						if (!nNew.containsOutgoingConnection(idc)) nNew.addOutgoingConnectionRef(c);
						}
					else if (c.getSecondNodeRef() == nOld)
						{
						if (c.getFirstNodeRef() == nNew)
							continue;
						nOld.removeIncomingConnection(idc);
						c.setSecondNodeRef(nNew);
						gc.setSecondGraphicalNodeRef(gnNew);
						if (!nNew.containsIncomingConnection(idc)) nNew.addIncomingConnectionRef(c);
						}
					}
				catch (Exception xcp)
					{
					xcp.printStackTrace();
					}
				}
			}
		// The selection is read before the removal, which takes gnOld out of every selection.
		boolean bWasSelected = isGraphicalEntitySelected(gnOld);
		Hashtable ht = removeGraphicalEntity(gnOld);
		if (bWasSelected) selectGraphicalEntity(gnNew);
		return ht;
		}

	/**
	 * Puts gcNew in the place of gcOld: gcOld is removed and gcNew added, each with its own
	 * nodes.
	 *
	 * @return the removal table of gcOld (see removeVectorOfEntities)
	 */
	public Hashtable replaceConnection(GraphicalConnection gcOld, GraphicalConnection gcNew)
		{
		if (gcOld == null || gcNew == null || gcOld == gcNew) return newRemovalTable();
		boolean bWasSelected = isGraphicalEntitySelected(gcOld);
		Hashtable ht = removeGraphicalEntity(gcOld);
		try
			{
			Vector v = new Vector(1);
			v.add(gcNew);
			addVectorOfGraphicalEntities(v, null, false, true);
			}
		catch (Exception xcp)
			{
			xcp.printStackTrace();
			}
		if (bWasSelected) selectGraphicalEntity(gcNew);
		return ht;
		}

	/**
	 * Merges nodes into gnTarget: each connection of a merged node is replaced by a new one that
	 * joins gnTarget to the same other end (a connection to gnTarget itself is dropped), the
	 * nodes inside a merged big node move into gnTarget, and the merged nodes are removed.
	 *
	 * @return the removal table of the merged nodes (see removeVectorOfEntities) together with
	 * the connections added ("added_normal_entities_key"), the transient entities added
	 * ("added_transient_entities_key", none here) and, per merged big node, the nodes moved out
	 * of it ("bignode_n_kids")
	 */
	public Hashtable mergeNodes(GraphicalNode gnTarget, Vector vNodesToMerge)
		{
		Vector vAdded = new Vector(5);
		Hashtable htKids = new Hashtable(2);
		Vector vMerged = new Vector(5);
		if (gnTarget != null && vNodesToMerge != null)
			{
			synchronized (_dc)
				{
				ensureMeasuringGraphics();
				Node nTarget = gnTarget.getNodeRef();
				for (Enumeration en = vNodesToMerge.elements(); en.hasMoreElements();)
					{
					Object o = en.nextElement();
					// Entries that are not nodes, and the target itself, are skipped.
					if (!(o instanceof GraphicalNode) || o == gnTarget) continue;
					GraphicalNode gn = (GraphicalNode) o;
					Node n = gn.getNodeRef();
					vMerged.add(gn);
					Vector vCons = new Vector(5);
					addConnectionsOf(gn, vCons);
					for (Enumeration ec = vCons.elements(); ec.hasMoreElements();)
						{
						GraphicalConnection gc = (GraphicalConnection) ec.nextElement();
						Connection c = gc.getConnectionRef();
						boolean bOut = (c.getFirstNodeRef() == n);
						GraphicalNode gOther = bOut ? gc.getSecondGraphicalNodeRef() : gc.getFirstGraphicalNodeRef();
						// Connections to the target or to another merged node are dropped, since
						// their other end either disappears or becomes the target.
						if (gOther == null || gOther == gnTarget || vNodesToMerge.contains(gOther)) continue;
						// the target may already be joined that way
						Node nFrom = bOut ? nTarget : gOther.getNodeRef();
						Node nTo = bOut ? gOther.getNodeRef() : nTarget;
						// Two merged nodes that both point at X give the target a single
						// connection to X, because the connections made earlier in this loop count
						// too.
						if (isJoined(nFrom, nTo, vAdded)) continue;
						try
							{
							GraphicalConnection gcNew = newConnectionLike(gc,
								bOut ? gnTarget : gOther, bOut ? gOther : gnTarget);
							vAdded.add(gcNew);
							}
						catch (Exception xcp)
							{
							xcp.printStackTrace();
							}
						}
					// the contents of a merged big node move into the target
					Vector vKids = new Vector(5);
					for (Enumeration ek = n.getNodeWithinBigNodeRefs(); ek.hasMoreElements();)
						{
						Node nk = (Node) ek.nextElement();
						try
							{
							vKids.add(nk.getGraphicalRepRef(_gcmap.getId()));
							}
						catch (Exception xcp)
							{
							xcp.printStackTrace();
							}
						}
					for (Enumeration ek = vKids.elements(); ek.hasMoreElements();)
						{
						GraphicalNode gk = (GraphicalNode) ek.nextElement();
						try
							{
							n.removeNodeFromBigNode(gk.getNodeRef().getId());
							// A target that was inside a merged big node leaves it but is not put
							// into itself.
							if (gk != gnTarget) nTarget.addNodeToBigNode(gk.getNodeRef());
							}
						catch (Exception xcp)
							{
							xcp.printStackTrace();
							}
						}
					// Only merged big nodes that had contents are recorded, keyed by the merged
					// node.
					if (!vKids.isEmpty()) htKids.put(gn, vKids);
					}
				}
			}
		// The new connections were built while the merged nodes still held theirs. They enter the
		// map only after those nodes and their connections are removed.
		Hashtable ht = removeVectorOfEntities(vMerged);
		if (!vAdded.isEmpty())
			{
			try
				{
				// vAdded becomes what was actually added, so the result lists no connection that
				// failed to go in.
				vAdded = addVectorOfGraphicalEntities(vAdded, null, false, true);
				}
			catch (Exception xcp)
				{
				xcp.printStackTrace();
				}
			}
		ht.put(ADDED_NORMAL_ENTITIES, vAdded);
		ht.put(ADDED_TRANSIENT_ENTITIES, new Vector(0));
		ht.put(BIGNODE_N_KIDS, htKids);
		return ht;
		}

	/** True if a connection from nFrom to nTo is in the map or among vPending. */
	protected static boolean isJoined(Node nFrom, Node nTo, Vector vPending)
		{
		// The test is directed: only connections from nFrom to nTo count.
		for (Enumeration en = nFrom.getOutgoingConnectionRefs(); en.hasMoreElements();)
			if (((Connection) en.nextElement()).getSecondNodeRef() == nTo) return true;
		for (Enumeration en = vPending.elements(); en.hasMoreElements();)
			{
			Connection c = ((GraphicalConnection) en.nextElement()).getConnectionRef();
			if (c.getFirstNodeRef() == nFrom && c.getSecondNodeRef() == nTo) return true;
			}
		return false;
		}

	/** A new connection (not yet in the map) from gn1 to gn2 drawn like gc. */
	protected GraphicalConnection newConnectionLike(GraphicalConnection gc, GraphicalNode gn1,
		GraphicalNode gn2) throws Exception
		{
		Connection cOld = gc.getConnectionRef();
		Connection c = new Connection(gn1.getNodeRef(), gn2.getNodeRef(), _gcmap.getConceptMapRef());
		c.setBidirectional(cOld.isBidirectional());
		GraphicalConnection gcNew = new GraphicalConnection(c);
		gcNew.setIdToNewId(new ObjectId("ge:" + c.getId().toString()));
		gcNew.setFirstGraphicalNodeRef(gn1);
		gcNew.setSecondGraphicalNodeRef(gn2);
		gcNew.setGraphicalConceptMapRef(_gcmap);
		// The new connection gets its own clone of the style sheet and new ExtPoint objects for
		// its control points, so later changes to one connection leave the other as it was.
		if (gc.getStyleSheet() != null)
			{
			StyleSheet ss = (StyleSheet) gc.getStyleSheet().clone();
			gcNew.setStyleSheet(ss);
			}
		for (Enumeration en = gc.getControlPointRefs(); en.hasMoreElements();)
			gcNew.addControlPointRef(new ExtPoint((ExtPoint) en.nextElement()));
		return gcNew;
		}

	/**
	 * Reverses every connection that touches gn, so that a proposition through a linking phrase
	 * reads the other way.
	 */
	public void reverseConnectionDirection(GraphicalNode gn) throws Exception
		{
		if (gn == null) throw new nlk.exception.InvalidParameterXcp("gn");
		Vector vCons = new Vector(5);
		addConnectionsOf(gn, vCons);
		for (Enumeration en = vCons.elements(); en.hasMoreElements();)
			swapConnectionEnds((GraphicalConnection) en.nextElement());
		redrawEntity(gn);
		}

	/** Makes the connection run from its second node to its first. */
	public void reverseConnectionDirection(GraphicalConnection gc) throws Exception
		{
		if (gc == null) throw new nlk.exception.InvalidParameterXcp("gc");
		swapConnectionEnds(gc);
		redrawEntity(gc);
		}

	protected void swapConnectionEnds(GraphicalConnection gc) throws Exception
		{
		Connection c = gc.getConnectionRef();
		Node n1 = c.getFirstNodeRef();
		Node n2 = c.getSecondNodeRef();
		GraphicalNode gn1 = gc.getFirstGraphicalNodeRef();
		GraphicalNode gn2 = gc.getSecondGraphicalNodeRef();
		ObjectId id = c.getId();
		synchronized (_dc)
			{
			// the ends are never allowed to be the same node, so swap through a stand-in
			c.setFirstNodeRef(new Concept(new ObjectId()));
			c.setSecondNodeRef(n1);
			c.setFirstNodeRef(n2);
			gc.setFirstGraphicalNodeRef(gn2);
			gc.setSecondGraphicalNodeRef(gn1);
			// The connection point positions and the reversed control points go with the swapped
			// ends. The line is drawn along the same path, with only its direction turned.
			int iPos1 = gc.getFirstNodeConnectionPointPos();
			gc.setFirstNodeConnectionPointPos(gc.getSecondNodeConnectionPointPos());
			gc.setSecondNodeConnectionPointPos(iPos1);
			Vector vPts = controlPointsOf(gc);
			java.util.Collections.reverse(vPts);
			setControlPoints(gc, vPts);
			// The nodes' connection lists are fixed only after the ends are swapped: n2 now sends
			// the connection and n1 receives it. The contains checks keep each list free of
			// duplicates.
			if (n1.containsOutgoingConnection(id)) n1.removeOutgoingConnection(id);
			if (n2.containsIncomingConnection(id)) n2.removeIncomingConnection(id);
			if (!n2.containsOutgoingConnection(id)) n2.addOutgoingConnectionRef(c);
			if (!n1.containsIncomingConnection(id)) n1.addIncomingConnectionRef(c);
			}
		}

	/**
	 * Locks or unlocks the nodes of vEntities (and the nodes inside them).
	 *
	 * @return the graphical nodes whose lock changed
	 */
	public Vector changeEntityEditLockTo(Vector vEntities, boolean bLocked)
		{
		Vector vChanged = new Vector(5);
		if (vEntities == null) return vChanged;
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			if (!(o instanceof GraphicalNode)) continue;
			GraphicalNode gn = (GraphicalNode) o;
			Vector vNodes = getAllDescendants(gn);
			vNodes.insertElementAt(gn, 0);
			Vector vBefore = new Vector(vNodes.size());
			for (Enumeration e2 = vNodes.elements(); e2.hasMoreElements();)
				vBefore.add(Boolean.valueOf(((GraphicalNode) e2.nextElement()).getNodeRef().getNodeLocked()));
			// Only gn's own flag is set. The nodes inside it count as locked through
			// isEntityOrParentEditLocked, which walks up the big nodes.
			gn.getNodeRef().setNodeLocked(bLocked);
			for (int i = 0; i < vNodes.size(); i++)
				{
				GraphicalNode g = (GraphicalNode) vNodes.elementAt(i);
				if (((Boolean) vBefore.elementAt(i)).booleanValue() != bLocked && !vChanged.contains(g))
					vChanged.add(g);
				}
			repaintEntity(gn);
			}
		return vChanged;
		}

	/**
	 * Detaches a resource group from its node, leaving it in the map as a transient entity where
	 * it was drawn (so that it can be dropped on another node or removed).
	 */
	public void orphanResourceGroup(GraphicalResourceGroup grg)
		{
		if (grg == null) return;
		GraphicalNode gn = grg.getGraphicalNodeRef();
		ResourceGroup rg = grg.getResourceGroupRef();
		if (gn == null || rg == null) return;
		Node n = gn.getNodeRef();
		ObjectId id = rg.getId();
		synchronized (_dc)
			{
			ensureMeasuringGraphics();
			// The bounds are taken while the group still hangs from its node and set again
			// afterwards, so it stays where it was drawn.
			Rectangle r = grg.getBounds(_dc);
			try
				{
				if (n.containsResourceGroup(id)) n.removeResourceGroup(id);
				else if (n.containsTransientResourceGroup(id)) n.removeTransientResourceGroup(id);
				ConceptMap cm = _gcmap.getConceptMapRef();
				// The group stays in the map as a transient entity, so it is shown but not saved.
				if (!cm.containsTransientEntityRef(id)) cm.addTransientEntityRef(rg);
				if (r != null) grg.setBounds(_dc, r);
				}
			catch (Exception xcp)
				{
				xcp.printStackTrace();
				}
			}
		unSelectGraphicalEntity(grg);
		redrawAll();
		}

	// --------------------------------------------------------------------------------------
	// NODE TEXT EDITING
	// --------------------------------------------------------------------------------------

	/**
	 * Starts editing the text of gn in place (ending any other edit). The key that started the
	 * edit, if any, is passed on to the editor.
	 */
	public void startTextEditNode(GraphicalNode gn, KeyEvent kevt)
		{
		if (gn == null) return;
		// Any edit in progress ends first, since there is one text editor at a time.
		stopTextEditNode();
		_gnTextEdit = gn;
		_teh = new TextEditHandler(gn, this);
		requestFocus();
		// The key that opened the editor is replayed into it, so the first character typed is not
		// lost.
		if (kevt != null)
			{
			if (kevt.getID() == KeyEvent.KEY_TYPED) _teh.keyTyped(kevt);
			else if (kevt.getID() == KeyEvent.KEY_PRESSED) _teh.keyPressed(kevt);
			}
		}

	/**
	 * Ends the text edit in progress; the node keeps the text typed.
	 *
	 * @return the node that was being edited, or null when none was
	 */
	public GraphicalNode stopTextEditNode()
		{
		TextEditHandler teh = _teh;
		GraphicalNode gn = _gnTextEdit;
		if (teh == null) return null;
		// The fields are cleared before cleanup, so isInTextEditMode is already false while the
		// node is redrawn, and the resize handle and mini bar show again.
		_teh = null;
		_gnTextEdit = null;
		teh.cleanup();
		// the editor leaves on its own thread; take its listeners off now so that no key reaches
		// it after the edit ended
		removeMouseListener(teh);
		removeMouseMotionListener(teh);
		removeMyKeyListener(teh);
		redrawEntity(gn);
		GraphicalNode gp = getParentGroupNode(gn);
		// Editing may change the node's size, so the group holding it is laid out again. These
		// moves are not recorded for undo.
		if (gp != null) recomputeGroupNodeLocations(gp, false);
		return gn;
		}

	public boolean isInTextEditMode()
		{
		return _teh != null;
		}

	public TextEditHandler getTextEditHandler()
		{
		return _teh;
		}

	/**
	 * True while a text edit, a new connection, a lasso or a drag selection is under way, when
	 * keys must not be taken as map commands.
	 */
	public boolean isEditInProgress()
		{
		return _teh != null || _ptNewConnStart != null || _gcNewConn != null
			|| _polyLasso != null || _ptDragStart != null;
		}

	// --------------------------------------------------------------------------------------
	// NEW CONNECTIONS (points in map coordinates)
	// --------------------------------------------------------------------------------------

	/**
	 * Starts drawing a connection from ge towards pt. For a connection, its end iEnd (0 the first,
	 * else the second) is the one being moved to another node; for a node the line starts at its
	 * connection point _iFromPos; for anything else at pt.
	 */
	public void startNewConnection(GraphicalEntity ge, Point pt, int iEnd)
		{
		// A connection already being drawn is ended first.
		stopNewConnection();
		if (ge instanceof GraphicalConnection)
			{
			_gcNewConn = (GraphicalConnection) ge;
			_iNewConnEnd = iEnd;
			updateNewConnection(pt);
			return;
			}
		Point ptStart = pt;
		if (ge instanceof GraphicalNode)
			ptStart = ((GraphicalNode) ge).getConnectionPoint(_dc, _iFromPos);
		startNewConnection(ptStart, pt, iEnd);
		}

	/** Starts drawing a connection line from ptStart to pt. */
	public void startNewConnection(Point ptStart, Point pt, int iEnd)
		{
		if (ptStart == null) return;
		_ptNewConnStart = new Point(ptStart);
		// Without pt the line starts with zero length.
		_ptNewConnEnd = new Point(pt != null ? pt : ptStart);
		_iNewConnEnd = iEnd;
		repaint();
		}

	/** Stretches the connection being drawn to pt. */
	public void updateNewConnection(Point pt)
		{
		if (pt == null) return;
		if (_gcNewConn != null)
			{
			_gcNewConn.setMakingConnectionPoint(new Point(pt), _iNewConnEnd);
			redrawEntity(_gcNewConn);
			}
		else if (_ptNewConnStart != null)
			{
			_ptNewConnEnd = new Point(pt);
			repaint();
			}
		}

	/** Ends the connection being drawn, leaving the map as it was. */
	public void stopNewConnection()
		{
		GraphicalConnection gc = _gcNewConn;
		_gcNewConn = null;
		if (gc != null)
			{
			// Both ends are reset, since the moving end may be either one.
			gc.unSetMakingConnectionPoint(0);
			gc.unSetMakingConnectionPoint(1);
			redrawEntity(gc);
			}
		if (_ptNewConnStart != null)
			{
			_ptNewConnStart = null;
			_ptNewConnEnd = null;
			repaint();
			}
		}

	// --------------------------------------------------------------------------------------
	// RESOURCE GROUP POPUP
	// --------------------------------------------------------------------------------------

	/**
	 * Shows the links of a resource group in a popup under it. Choosing one goes to the map
	 * listeners (which report it as a click on the link) and closes the popup.
	 */
	public void showResourceGroupLinksPopup(GraphicalResourceGroup grg)
		{
		if (grg == null) return;
		hideResourceGroupLinksPopup();
		ResourceGroup rg = grg.getResourceGroupRef();
		ObjectId id = _gcmap.getId();
		JPopupMenu popup = new JPopupMenu();
		// A popup that cannot take focus leaves the keys with this component.
		popup.setFocusable(false);
		int iNumLinks = 0;
		for (Enumeration en = rg.getAllResourceLinkRefs(); en.hasMoreElements();)
			{
			try
				{
				ResourceLink rl = (ResourceLink) en.nextElement();
				GraphicalResourceLink grl = (GraphicalResourceLink) rl.getGraphicalRepRef(id);
				if (grl == null || !grl.isVisible()) continue;
				CMapRLPopupMenuItem mi = new CMapRLPopupMenuItem(grl, _dc);
				// Each item reaches the map listeners as an ActionListener, so a CMapListener must
				// also be one. _popupCloser hides the popup once an item is chosen.
				for (Enumeration el = _vCMapListeners.elements(); el.hasMoreElements();)
					mi.addActionListener((ActionListener) el.nextElement());
				mi.addActionListener(_popupCloser);
				popup.add(mi);
				iNumLinks++;
				}
			catch (Exception xcp)
				{
				xcp.printStackTrace();
				}
			}
		if (iNumLinks == 0)
			{
			JMenuItem mi = new JMenuItem("Empty");
			mi.addActionListener(_popupCloser);
			popup.add(mi);
			}
		// The popup is remembered even when it is not shown, so hideResourceGroupLinksPopup still
		// clears it.
		_popup = popup;
		// a popup needs a component on screen to hang from
		if (isShowing())
			{
			Rectangle r = MapToComponent(grg.getBounds(_dc));
			popup.show(this, r.x, r.y + r.height);
			}
		}

	public void hideResourceGroupLinksPopup()
		{
		JPopupMenu popup = _popup;
		_popup = null;
		if (popup != null) popup.setVisible(false);
		}

	// --------------------------------------------------------------------------------------
	// CLIPBOARD. Copies are kept here (shared by all map components) and their text goes to the
	// system clipboard; a paste uses the copies while the system clipboard still holds that text,
	// and the system clipboard's text otherwise.
	// --------------------------------------------------------------------------------------

	/** Copies the user's selected nodes, with the connections among them. */
	public void copySelectedNodes()
		{
		Vector vSel = getSelectionVector(null, false);
		copyEntities(vSel == null ? new Vector(0) : (Vector) vSel.clone());
		}

	/** Copies one entity (a node with its contents and resources, or a connection). */
	public void copyGraphicalEntity(GraphicalEntity ge)
		{
		Vector v = new Vector(1);
		if (ge != null) v.add(ge);
		copyEntities(v);
		}

	protected void copyEntities(Vector vEntities)
		{
		Vector vNodes = new Vector(10);
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			if (o instanceof GraphicalNode && !vNodes.contains(o))
				{
				vNodes.add(o);
				for (Enumeration ek = getAllDescendants((GraphicalNode) o).elements(); ek.hasMoreElements();)
					{
					Object gk = ek.nextElement();
					if (!vNodes.contains(gk)) vNodes.add(gk);
					}
				}
			}
		// A connection goes in only when both of its ends are among the copied nodes, whether it
		// was selected itself or found through a node.
		Vector vToCopy = (Vector) vNodes.clone();
		// connections among the copied nodes, or copied on their own
		for (Enumeration en = vNodes.elements(); en.hasMoreElements();)
			{
			Vector vCons = new Vector(5);
			addConnectionsOf((GraphicalNode) en.nextElement(), vCons);
			for (Enumeration ec = vCons.elements(); ec.hasMoreElements();)
				{
				GraphicalConnection gc = (GraphicalConnection) ec.nextElement();
				if (!vToCopy.contains(gc) && vNodes.contains(gc.getFirstGraphicalNodeRef())
					&& vNodes.contains(gc.getSecondGraphicalNodeRef()))
					vToCopy.add(gc);
				}
			}
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			if (o instanceof GraphicalConnection && !vToCopy.contains(o))
				{
				GraphicalConnection gc = (GraphicalConnection) o;
				if (vNodes.contains(gc.getFirstGraphicalNodeRef()) && vNodes.contains(gc.getSecondGraphicalNodeRef()))
					vToCopy.add(gc);
				}
			}
		if (vToCopy.isEmpty()) return;
		Vector vCopies = copyOf(vToCopy);
		if (vCopies.isEmpty()) return;
		// The system clipboard gets the copied nodes' labels, one per line. A paste compares that
		// text with _sCopyBufferText to tell whether the kept copies are still current.
		StringBuffer sb = new StringBuffer();
		for (Enumeration en = vCopies.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			if (o instanceof GraphicalNode)
				{
				if (sb.length() > 0) sb.append('\n');
				sb.append(((GraphicalNode) o).getNodeLabel());
				}
			}
		// The copy buffer is static and shared by every map component, so it is set under the
		// class lock.
		synchronized (CMapComponent.class)
			{
			_vCopyBuffer = vCopies;
			_sCopyBufferText = sb.toString();
			}
		try
			{
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(new StringSelection(sb.toString()), _clipboardOwner);
			}
		catch (Exception xcp)
			{
			// no system clipboard (headless): the copies are still kept here
			}
		}

	/**
	 * Copies entities (nodes through their model entities, so that their contents, resources and
	 * connections among them are copied too) with new ids.
	 */
	protected static Vector copyOf(Vector vEntities)
		{
		Hashtable htProcessed = new Hashtable(20);
		Vector vCopies = new Vector(vEntities.size());
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			GraphicalEntity ge = (GraphicalEntity) en.nextElement();
			try
				{
				GraphicalEntity geCopy = null;
				Entity e = ge.getEntityRef();
				if (e != null)
					{
					// htProcessed maps each original to its copy (it is read back with ge as key)
					// and is shared across the loop. An entity reached through several copied
					// entities is therefore copied once, and the copies refer to each other.
					Entity eCopy = (Entity) e.copyForGUICutCopyPaste(htProcessed);
					geCopy = (GraphicalEntity) htProcessed.get(ge);
					// When no copy of ge itself was recorded, the selected graphical rep of the
					// model copy stands for it.
					if (geCopy == null) geCopy = eCopy.getSelectedGraphicalRepRef();
					}
				else
					geCopy = (GraphicalEntity) ge.copyForGUICutCopyPaste(htProcessed);
				if (geCopy != null && !vCopies.contains(geCopy)) vCopies.add(geCopy);
				}
			catch (Exception xcp)
				{
				xcp.printStackTrace();
				}
			}
		return vCopies;
		}

	/**
	 * Pastes into this map. The copied entities are added again (as new entities, shifted down
	 * right); text from elsewhere becomes the label of the single selected node, or a new concept
	 * in the middle of the view when no node is selected.
	 *
	 * @return a table with the entities added under "normal_entities", the node whose text was
	 * set, or null when nothing was pasted
	 */
	public Object pasteFromClipboard()
		{
		String sText = null;
		boolean bOwnCopies;
		synchronized (CMapComponent.class)
			{
			bOwnCopies = (_vCopyBuffer != null);
			}
		try
			{
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
			if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
				{
				sText = (String) t.getTransferData(DataFlavor.stringFlavor);
				// The kept copies are pasted only while the clipboard text is still the text
				// written at copy time. Once other text has been copied, that text is pasted
				// instead.
				bOwnCopies = bOwnCopies && sText != null && sText.equals(_sCopyBufferText);
				}
			}
		catch (Exception xcp)
			{
			// no system clipboard (headless): only the copies kept here can be pasted
			}
		// When the system clipboard cannot be read or holds no text, the kept copies are pasted
		// whenever there are any.
		if (bOwnCopies) return pasteCopies();
		if (sText == null || sText.length() == 0) return null;
		Vector vSel = getSelectionVector(null, false);
		if (vSel != null && vSel.size() == 1 && vSel.firstElement() instanceof GraphicalNode)
			{
			GraphicalNode gn = (GraphicalNode) vSel.firstElement();
			// A locked node keeps its label, and nothing is pasted.
			if (gn.getNodeRef().getNodeLocked()) return null;
			gn.getNodeRef().setLabel(sText);
			redrawEntity(gn);
			return gn;
			}
		Rectangle rView = getViewableArea();
		GraphicalConcept gc = CMapCreationHelper.addConcept(_gcmap, sText);
		try
			{
			// The new concept goes to the middle of the view, kept at non negative coordinates.
			gc.setX(Math.max(0, (int) rView.getCenterX()));
			gc.setY(Math.max(0, (int) rView.getCenterY()));
			}
		catch (Exception xcp)
			{
			xcp.printStackTrace();
			}
		redrawAll();
		Hashtable ht = new Hashtable(2);
		Vector v = new Vector(1);
		v.add(gc);
		ht.put(NORMAL_ENTITIES, v);
		ht.put(TRANSIENT_ENTITIES, new Vector(0));
		return ht;
		}

	protected Hashtable pasteCopies()
		{
		Vector vBuffer;
		synchronized (CMapComponent.class)
			{
			vBuffer = _vCopyBuffer;
			}
		// copy the copies, so that the buffer can be pasted again
		Vector vCopies = copyOf(vBuffer);
		Vector vAdded = new Vector(0);
		synchronized (_dc)
			{
			for (Enumeration en = vCopies.elements(); en.hasMoreElements();)
				{
				GraphicalEntity ge = (GraphicalEntity) en.nextElement();
				Entity e = ge.getEntityRef();
				try
					{
					// the copies belong to this map
					if (e != null && !_gcmap.getId().equals(ge.getGraphicalContainerId()))
						{
						// Copies whose reps belong to another map lose them and are bound to this
						// one before being added.
						e.removeAllGraphicalReps();
						e.addGraphicalRepRef(_gcmap, ge);
						}
					if (ge instanceof GraphicalNode)
						{
						GraphicalNode gn = (GraphicalNode) ge;
						// Copies land PASTE_OFFSET (20) map units down and to the right.
						// Connection control points move by the same amount, so the lines keep
						// their shape.
						gn.setX(gn.getX() + PASTE_OFFSET);
						gn.setY(gn.getY() + PASTE_OFFSET);
						}
					else if (ge instanceof GraphicalConnection)
						{
						for (Enumeration ep = ((GraphicalConnection) ge).getControlPointRefs(); ep.hasMoreElements();)
							((ExtPoint) ep.nextElement()).translate(PASTE_OFFSET, PASTE_OFFSET);
						}
					}
				catch (Exception xcp)
					{
					xcp.printStackTrace();
					}
				}
			try
				{
				vAdded = addVectorOfGraphicalEntities(vCopies, null, false, false);
				}
			catch (Exception xcp)
				{
				xcp.printStackTrace();
				}
			}
		redrawAll();
		Hashtable ht = new Hashtable(2);
		ht.put(NORMAL_ENTITIES, vAdded);
		ht.put(TRANSIENT_ENTITIES, new Vector(0));
		return ht;
		}

	// --------------------------------------------------------------------------------------
	// ENTITIES AS IDS (map history, collaboration)
	// --------------------------------------------------------------------------------------

	/**
	 * @return clones of the entities whose references to other objects are replaced by their
	 * ids, so that they hold no live map objects (an entity that cannot be cloned is left out)
	 */
	public Vector CloneAndConvertToIDs(Vector vEntities)
		{
		Vector v = new Vector(vEntities == null ? 0 : vEntities.size());
		if (vEntities == null) return v;
		Hashtable htProcessed = new Hashtable(20);
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			if (!(o instanceof GraphicalEntity)) continue;
			try
				{
				// One htProcessed is used for all entities, so an object several entities refer to
				// is cloned once.
				v.add(((GraphicalEntity) o).CloneConvertRefsToIDsAndAddToHT(htProcessed));
				}
			catch (CloneXcp xcp)
				{
				xcp.printStackTrace();
				}
			}
		return v;
		}

	/**
	 * Turns the ids held by such clones back into references: to the objects of this map with
	 * those ids, or to the other clones in the vector.
	 */
	public void ConvertIDsToRefs(Vector vEntities)
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
		{
		if (vEntities == null) return;
		Hashtable htIdToRef = new Hashtable(100);
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			if (o instanceof GraphicalEntity)
				{
				GraphicalEntity ge = (GraphicalEntity) o;
				// Ids are keyed by their string form. The clones and their model entities go in
				// first, so the live objects entered next replace them.
				htIdToRef.put(ge.getId().toString(), ge);
				Object e = ge.getEntityRefNonTransient();
				if (e instanceof Entity) htIdToRef.put(((Entity) e).getId().toString(), e);
				}
			}
		// the live objects of this map win over the clones
		htIdToRef.put(_gcmap.getId().toString(), _gcmap);
		ConceptMap cm = _gcmap.getConceptMapRef();
		htIdToRef.put(cm.getId().toString(), cm);
		for (Enumeration en = getAllGraphicalEntitysVector().elements(); en.hasMoreElements();)
			{
			GraphicalEntity ge = (GraphicalEntity) en.nextElement();
			htIdToRef.put(ge.getId().toString(), ge);
			Entity e = ge.getEntityRef();
			if (e != null) htIdToRef.put(e.getId().toString(), e);
			}
		Vector vProcessed = new Vector(20);
		for (Enumeration en = vEntities.elements(); en.hasMoreElements();)
			{
			Object o = en.nextElement();
			if (o instanceof GraphicalEntity)
				((GraphicalEntity) o).ConvertIDsToRefs(htIdToRef, vProcessed);
			}
		}

	// --------------------------------------------------------------------------------------
	// DISPOSAL
	// --------------------------------------------------------------------------------------

	/** Ends text editing, a new connection, the links popup and a drag or lasso selection. */
	private void endEdits()
		{
		stopTextEditNode();
		stopNewConnection();
		hideResourceGroupLinksPopup();
		// Lasso and drag state are simply dropped; no selection is made from them.
		_polyLasso = null;
		_ptDragStart = null;
		_rDragSelection = null;
		}

	/** Ends every edit and lets go of the map's computed data and of all listeners. */
	public void clearOutEveryThing()
		{
		endEdits();
		// The listener vector is cloned, since removeCMapListener takes entries out of it.
		for (Enumeration en = ((Vector) _vCMapListeners.clone()).elements(); en.hasMoreElements();)
			removeCMapListener((CMapListener) en.nextElement());
		_vUpdateListeners.removeAllElements();
		_vMyKeyListeners.removeAllElements();
		removeKeyListener(_keyDispatcher);
		try
			{
			if (getDropTarget() != null) getDropTarget().setActive(false);
			}
		catch (Exception xcp)
			{
			// no drag and drop to stop
			}
		synchronized (_dc)
			{
			_dc.htSelected.clear();
			_dc.geRolloverFocus = null;
			_gcmap.clearComputedData(_dc);
			}
		_geLastMouseFocus = null;
		_coreWnd = null;
		_coreView = null;
		_scrollPane = null;
		// Only copies made from this map are dropped; copies made from other maps can still be
		// pasted.
		synchronized (CMapComponent.class)
			{
			// the copies keep references into this map's model
			if (_vCopyBuffer != null && !_vCopyBuffer.isEmpty()
				&& ((GraphicalEntity) _vCopyBuffer.firstElement()).getGraphicalContainerId() != null
				&& ((GraphicalEntity) _vCopyBuffer.firstElement()).getGraphicalContainerId().equals(_gcmap.getId()))
				{
				_vCopyBuffer = null;
				_sCopyBufferText = null;
				}
			}
		}

	// --------------------------------------------------------------------------------------
	// MEMBERS
	// --------------------------------------------------------------------------------------

	/** True while the map's background image is being repositioned (it cannot be changed then). */
	public boolean bRepositioningBackground = false;

	protected GraphicalConceptMap _gcmap;
	protected DrawingContext _dc = new DrawingContext();
	protected Graphics2D _gMeasure = null;
	protected double _dScale = 1.0;

	protected int _iEditMode = 0;
	protected Vector _vEditModeModules = null;
	protected CMapEventAuthenticator _evtAuthenticator = null;

	protected CoreWnd _coreWnd = null;
	protected CoreView _coreView = null;
	protected JScrollPane _scrollPane = null;

	protected Vector _vCMapListeners = new Vector(2);
	protected Vector _vUpdateListeners = new Vector(2);
	protected Vector _vMyKeyListeners = new Vector(2);
	protected KeyDispatcher _keyDispatcher = new KeyDispatcher();
	protected GraphicalEntity _geLastMouseFocus = null;
	protected Hashtable _htMiniBar = new Hashtable(2);

	protected TextEditHandler _teh = null;
	protected GraphicalNode _gnTextEdit = null;

	protected Point _ptNewConnStart = null;
	protected Point _ptNewConnEnd = null;
	protected GraphicalConnection _gcNewConn = null;
	protected int _iNewConnEnd = 1;

	protected Polygon _polyLasso = null;
	protected Point _ptDragStart = null;
	protected Rectangle _rDragSelection = null;

	protected JPopupMenu _popup = null;
	protected ActionListener _popupCloser = new ActionListener()
		{
		public void actionPerformed(ActionEvent e)
			{
			hideResourceGroupLinksPopup();
			}
		};

	protected static Vector _vCopyBuffer = null;
	protected static String _sCopyBufferText = null;
	protected static final ClipboardOwner _clipboardOwner = new ClipboardOwner()
		{
		public void lostOwnership(Clipboard clipboard, Transferable contents)
			{
			// the copies stay until the clipboard text no longer matches them
			}
		};

	/**
	 * The group of gn that a link added to the node itself goes into (as CMapCreationHelper groups
	 * links): the node's group with the icon of the link's MIME type, or a new one, transient for
	 * a transient link.
	 */
	private GraphicalResourceGroup resourceGroupForLink(GraphicalNode gn, GraphicalResourceLink grl, boolean bTransient)
		{
		MIMEType mt = grl.getMIMETypeRef();
		String key = IconMapper.getAssociatedResourceGroupKey((mt == null) ? null : mt.toString());
		GraphicalResourceGroup grg = findResourceGroup(_gcmap, gn, key, true);
		// A missing group is created on the node under the icon key, transient for a transient
		// link.
		return (grg != null) ? grg : CMapCreationHelper.addResourceGroup(gn, null, null, key, mt, null, null, null, bTransient);
		}

	/**
	 * The group of gn shown in gcm with the icon key, among the node's groups (and its transient
	 * ones, withTransient), or null.
	 */
	public static GraphicalResourceGroup findResourceGroup(GraphicalConceptMap gcm, GraphicalNode gn, String key,
		boolean withTransient)
		{
		Node n = gn.getNodeRef();
		// The transient list is null when not wanted, and the loop skips a null enumeration.
		Enumeration[] lists = { n.getResourceGroupRefs(), withTransient ? n.getTransientResourceGroupRefs() : null };
		for (int i = 0; i < lists.length; i++)
			for (Enumeration en = lists[i]; en != null && en.hasMoreElements();)
				{
				try
					{
					GraphicalResourceGroup grg = (GraphicalResourceGroup) ((ResourceGroup) en.nextElement()).getGraphicalRepRef(gcm.getId());
					if (grg != null && key != null && key.equals(grg.getIconName())) return grg;
					}
				catch (Exception xcp)
					{
					// no representation in this map
					}
				}
		return null;
		}
}

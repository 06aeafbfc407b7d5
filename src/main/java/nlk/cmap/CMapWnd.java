/*
 * Hosts a concept map in a window with one view area, "CMapGraphicalArea", holding the
 * "CMapGraphicalView" view. A map component, or a layer manager whose current event layer is the
 * map component, is attached through setCMapComponent or setLayerManger. These wrap the component
 * in an always-scrolling pane inside a horizontal split pane, place that as the top half of a
 * vertical split pane, and size the window from the map's canvas. _cmc is shared by focus
 * handling, title building and teardown, and destroy releases the listener, components and panes.
 */
package nlk.cmap;

import core.base.Core;
import core.base.CoreView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;

import nlk.base.GraphicalConceptMap;
import nlk.base.ResourceInfo;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.resourceViewers.ResourceWnd;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.LayerManagerComponent;

// ---------------------------------------------------------------------------------------------
public class CMapWnd extends ResourceWnd implements CMapComponentWndInterface {

	/**
	 * Cleared by the window listener on the first activation, so focus is pushed to the map only
	 * once.
	 */
	protected boolean			_bFirstActivation	=	true;
	private WindowAdapter 		_cmWndListener	=	null;
	/**
	 * Its left side is the scroll pane around the map component; it becomes the top of
	 * _botSplitPane.
	 */
	protected JSplitPane		_splitPane		=	null;
	protected CMapSidePanel		_sidePanel		=	null;
	protected JSplitPane		_botSplitPane	=	null;
	protected JPanel			_botPanel		=	null;

	public CMapWnd(Core c) {
		super(c);
		setTitle("Concept Map");
		restrictSizeToVisibleAreaOnOpen(true);
		fitContentsOnOpen(true);
		final JFrame f = getFrame();
		// On first activation the layer manager gets focus if one was set, otherwise the map
		// component; later activations leave focus alone.
		_cmWndListener = new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				if (_bFirstActivation) {
					_bFirstActivation = false;
					LayerManagerComponent lmc = getLayerManagerComponent();
					if (lmc != null) {
						lmc.requestFocus();
					}
					else {
						CMapComponent cmc = getCMapComponentInFocus();
						if (cmc != null) {
							cmc.requestFocus();
						}
					}
				}
			}
		};
		f.addWindowListener(_cmWndListener);
		// The split pane keeps its own minimum size once one is set. The width and height are
		// copied, so later changes to the caller's Dimension have no effect. A null argument is
		// ignored, and until a non-null one arrives the normal Swing minimum is reported.
		_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT) {
			public void setMinimumSize(Dimension dMin) {
				if (dMin == null) {
					return;
				}
				if (_dMinSize == null) {
					_dMinSize = new Dimension();
				}
				_dMinSize.width = dMin.width;
				_dMinSize.height = dMin.height;
			}
			public Dimension getMinimumSize() {
				if (_dMinSize == null) {
					return super.getMinimumSize();
				}
				return _dMinSize;
			}
			protected Dimension _dMinSize = null;
		};
		// Side and bottom panels start empty and are supplied later through their setters.
		_sidePanel = null;
		_botSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		_botPanel = null;
	}

	public static String getStaticWndType() {
		return "CMapWnd";
	}

	public String getContainerType() {
		return "CMapWnd";
	}

	/* ----------------------------------------------------------------------- */
	/* REGISTER VIEW TYPES */
	/* ----------------------------------------------------------------------- */

	public static void registerViewTypes(Core core) {
		// A failed registration is printed and swallowed, so startup goes on without this view
		// type.
		try {
			core.registerViewType("CMapWnd", "CMapGraphicalView");
		}
		catch (Exception xcp) {
			System.out.println("Exception: Tried to register CMapWnd/CMapGraphicalView.");
			xcp.printStackTrace();
		}
	}


	// initialization:

	public void init(boolean bWndVisible) {
		// The frame is set up:
		getContentPane().setLayout(new BorderLayout());
		// The areas and views are set up:
		try {
			// The area and its view type are set up and the area's container is placed in the
			// center before the superclass init runs. Any failure is printed, and super.init is
			// still called.
			addViewArea("CMapGraphicalArea");
			addViewType("CMapGraphicalArea", "CMapGraphicalView");
			getContentPane().add(BorderLayout.CENTER,
								 getViewAreaContainer("CMapGraphicalArea"));
		}
		catch (Exception xcp) {
			System.out.println("Exception while init'ing a CMapWnd.");
			xcp.printStackTrace();
		}
		// The rest is done by the superclass:
		super.init(bWndVisible);
	}


	/* ----------------------------------------------------------------------- */
	/* DESTROY */
	/* ----------------------------------------------------------------------- */

	protected void destroy() {

		// window listener:
		if (getFrame() != null && _cmWndListener != null) {
			// The listener is removed before the superclass teardown so a late activation event
			// cannot reach the fields cleared below.
			getFrame().removeWindowListener(_cmWndListener);
			_cmWndListener = null;
		}

		// the super class:
		super.destroy();

		// the map component:
		if (_cmc != null) {
			// The map component is emptied only after super.destroy has run.
			_cmc.clearOutEveryThing();
			_cmc = null;
		}

		// the panel:
		if (_sidePanel != null) {
			// The side panel's back-reference to this window is cut before its children are
			// removed.
			_sidePanel.setParentCMapWnd(null);
			_sidePanel.removeAll();
			_sidePanel = null;
		}

		// the layer manager:
		if (_lmc != null) {
			_lmc.removeAll();
			_lmc = null;
		}

		// the rest:
		_splitPane = null;
		_ri = null;
		_botSplitPane = null;
	}

	public CoreView getView(String viewType) {

		// Returns the first view of the given type in the map area, or null when the lookup throws
		// or finds no view.
		Enumeration e;
		try {
			e = getViewsFromViewArea("CMapGraphicalArea", viewType);
		}
		catch (Exception xcp) {
			return null;
		}

		if (e.hasMoreElements() == true) {
			return (CoreView)e.nextElement();
		}
		else {
			return null;
		}

	}


	/* ----------------------------------------------------------------------- */
	/* ADDITIONAL METHODS - interface CMapComponentWndInterface */
	/* ----------------------------------------------------------------------- */

	public CMapComponent getCMapComponentInFocus() {
		return _cmc;
	}

	public LayerManagerComponent getLayerManagerComponent() {
		return _lmc;
	}

	/* ----------------------------------------------------------------------- */
	/* ADDITIONAL METHODS */
	/* ----------------------------------------------------------------------- */

	public void setLayerManger(LayerManagerComponent lmc) {
		// Precondition: lmc is non-null, its current event layer is a CMapComponent, and init has
		// created the "CMapGraphicalView" view. Otherwise a cast or null error is thrown.
		_lmc = lmc;
		// Swing/AWT part:
		_cmc = (CMapComponent)(lmc.getCurrentEventLayer());
		CoreView view = getView("CMapGraphicalView");
		Container cnt = view.getViewContainer();
		_cmc.setContainingCoreView(view);
		_cmc.setContainingCoreWnd(this);
		// The layer manager, not the bare map component, goes into the scroll pane. _cmc must
		// already be set, because addCMapSidePanel registers the scroll pane with it.
		addCMapSidePanel(lmc, cnt);
		// get the canvas width and height
		GraphicalConceptMap gcm = _cmc.getGraphicalConceptMapRef();
		int width = gcm.getCanvasWidth();
		int height = gcm.getCanvasHeight();

		// A canvas size of zero or less falls back to 500. For a 0 x 300 canvas the layers become
		// 500 x 300 and the window 539 x 415.
		width = (width > 0)  ? width:500;
		height = (height > 0) ? height:500;
		// resize the layers
		lmc.setAllCompSize(width, height);

		// Put 20 pixels on each side.
		width += 20 + 19;
		// Add 100 pixels on each side for controls and button.
		height += 100 + 15;
		// Set my size.
		setSize(width, height);
	}

	/**
	 * Rebinds the map to this window and view without rebuilding the scroll pane or resizing the
	 * window.
	 */
	public void setNewCMapComponent(CMapComponent cmc) {
		_cmc = cmc;
		_cmc.setContainingCoreView(getView("CMapGraphicalView"));
		_cmc.setContainingCoreWnd(this);
	}

	public void setCMapComponent(CMapComponent cmc) {
		// Swing/AWT part:
		_cmc = cmc;
		CoreView view = getView("CMapGraphicalView");
		Container cnt = view.getViewContainer();
		_cmc.setContainingCoreView(view);
		_cmc.setContainingCoreWnd(this);
		// Here the map component itself is wrapped in the scroll pane.
		addCMapSidePanel(cmc, cnt);
		// Set my size.
		GraphicalConceptMap gcm = _cmc.getGraphicalConceptMapRef();
		int width = gcm.getCanvasWidth();
		int height = gcm.getCanvasHeight();
		// _dExtras is static, so once set it sizes every window of this class. Unset, the extras
		// come from the insets and menu bar: width grows by top and bottom insets plus 12, height
		// by menu height, left and right insets plus 32.
		if (_dExtras == null) {
			Dimension md = getPreferredMenuBarSize();
			Insets bdr = getInsets();
			// Put 10 pixels on border.
			width += bdr.top + bdr.bottom + 10 + 2;
			// Add one menu height plus extra pixels for scroll bars
			height += md.height
					  + bdr.left + bdr.right +10 + 22;
		}
		else {
			// For example, with _dExtras at 30 x 60 and an 800 x 600 canvas, the window becomes
			// 842 x 672.
			width += _dExtras.width + 10 + 2;
			height += _dExtras.height + 10 + 2;
		}
		setSize(width, height);
	}

	/* ----------------------------------------------------------------------- */

	public void setTitle(String title) {

		ResourceInfo ri = null;
		// If the CMap has a ResourceInfo, get it:
		try {
			// While _cmc is still null, as during construction, this throws and the window's own
			// ResourceInfo is used instead.
			ri = _cmc.getGraphicalConceptMapRef().getConceptMapRef().
				getResourceInfoRef();
		}
		// Otherwise, get the window's own:
		catch (Exception xcp) {
			ri = getResourceInfo();
		}
		try {
			String desc = ri.getResourceDescription();
			if (desc != null && desc.length() > 0) {
				// Clean up a description that will fit on one line
				desc = desc.replaceAll("\r\n", " ");
				desc = desc.replaceAll("\n", " ");
				// Don't add more than once
				if (title.endsWith(desc) == false) {
					// The endsWith check keeps repeated setTitle calls from appending the same
					// description again. Any failure in this block leaves the title as given.
					title += " - " + desc;
				}
			}
		}
		catch (Exception e) {}

		super.setTitle(title);
	}

	/* ----------------------------------------------------------------------- */

	/** Adds the cmapsidepanel */
	private void addCMapSidePanel(Component comp, Container cnt) {
		// Substitute scrollpane
		JScrollPane sp = new JScrollPane(comp,
										 ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
										 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// _cmc must be non-null here.
		_cmc.setContainingScrollPane(sp);
		_splitPane.setLeftComponent(sp);
		_splitPane.setBorder(null);
		_splitPane.setDividerSize(0);

		// Zero-width dividers and no borders make the nested split panes look like one panel.
		_botSplitPane.setTopComponent(_splitPane);
		_botSplitPane.setBorder(null);
		_botSplitPane.setDividerSize(0);
		// Each call adds _botSplitPane to the view container again.
		cnt.add(_botSplitPane);
	}

	/* ----------------------------------------------------------------------- */
	/* CLASS ACCESSOR METHODS */
	/* ----------------------------------------------------------------------- */

	public JSplitPane getSplitPane() {
		return _splitPane;
	}

	public CMapSidePanel getSidePanel() {
		return _sidePanel;
	}

	public void setSidePanel(CMapSidePanel sidePanel) {
		_sidePanel = sidePanel;
	}

	public JSplitPane getBotSplitPane() {
		return _botSplitPane;
	}

	public JPanel getBotPanel() {
		return _botPanel;
	}

	public void setBotPanel(JPanel jPanel) {
		_botPanel = jPanel;
	}

	/* ----------------------------------------------------------------------- */
	/* MEMBER FIELDS */
	/* ----------------------------------------------------------------------- */

	// The CMapComponent, to manage the actuall map.
	protected CMapComponent  _cmc = null;
	// The LayerManagerComponent, to manage the actual map and a lasso.
	protected LayerManagerComponent _lmc = null;
	// Extra size added around the map when sizing the window, if set.
	protected static Dimension _dExtras = null;

}

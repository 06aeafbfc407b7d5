package core.base;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import core.util.ScreenInfo;
import core.util.SysUtils;

/**
 * A top-level application window, shown in a CoreFrame. The Core creates windows by type
 * (createWnd) and destroys them (destroyWnd); it builds the menu bar from the menus the modules
 * added for the window's type and posts the window events (WndCreatedEvt, WndOpenedEvt,
 * WndActivatedEvt, WndDeactivatedEvt, WndClosingEvt, WndClosedEvt, WndTitleChangedEvt) to the
 * modules registered for them.
 * <p>
 * Below the menu bar the window holds its tool bars (rows of items sorted by order) and the
 * content pane. A window may divide its content into named view areas that each hold views of
 * the view types registered for the window's type.
 */
public class CoreWnd extends CoreMenuContainer
{
   public CoreWnd(Core core)
   {
      super(core);
      _frame = new CoreFrame(this);
      // The close button only fires windowClosing, which the Core turns into a WndClosingEvt; the
      // frame goes away only through destroy.
      _frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      _menuBar = new JMenuBar();
      _frame.setJMenuBar(_menuBar);
      _toolBarPanel = new JPanel();
      _toolBarPanel.setLayout(new BoxLayout(_toolBarPanel, BoxLayout.Y_AXIS));
      _contentPane = new JPanel(new BorderLayout());
      JPanel root = new JPanel(new BorderLayout());
      root.add(_toolBarPanel, BorderLayout.NORTH);
      root.add(_contentPane, BorderLayout.CENTER);
      _frame.setContentPane(root);
      _frame.addWindowListener(new WindowAdapter()
      {
         public void windowOpened(WindowEvent e)
         {
            _core.wndOpened(CoreWnd.this);
         }

         public void windowActivated(WindowEvent e)
         {
            _core.wndActivated(CoreWnd.this);
         }

         public void windowDeactivated(WindowEvent e)
         {
            _core.wndDeactivated(CoreWnd.this);
         }

         public void windowClosing(WindowEvent e)
         {
            _core.wndClosing(CoreWnd.this);
         }
      });
   }

   /** The window type; by default the simple name of the window's class. */
   public String getContainerType()
   {
      return getClass().getSimpleName();
   }

   /**
    * Builds the menu bar from the Core's menus for this window's type and, if visible, opens
    * the window. The Core calls it once the window is created; subclasses build their content
    * first and then call this.
    */
   public void init(boolean visible)
   {
      // The menu bar is built first so that a packed frame makes room for it.
      rebuildMenuBar();
      if (visible)
         openWindow();
   }

   /** Rebuilds the menu bar, keeping the votes and check states already set. */
   public void rebuildMenuBar()
   {
      fillMenuBar(_menuBar);
   }

   /**
    * Shows the window: packed if packWhenOpened or fitContentsOnOpen asked for it (or if it has
    * no size yet), kept inside the visible area if restrictSizeToVisibleAreaOnOpen asked for it.
    */
   public void openWindow()
   {
      // A frame that was never sized (zero width or height) is packed rather than shown with no
      // size.
      if (_packWhenOpened || _fitContentsOnOpen || _frame.getWidth() == 0 || _frame.getHeight() == 0)
         _frame.pack();
      if (_restrictSizeToVisibleArea)
      {
         Rectangle area = _restrictedArea;
         if (area == null)
            area = SysUtils.getScreenContaining(_frame.getLocation()).rUsableBnds;
         Rectangle b = _frame.getBounds();
         // The size is capped to the area first, then the origin is clamped. On area 0,0,1000x800,
         // a 1200x600 window at 300,100 becomes 1000x600 at 0,100, and a 500x400 window at 700,100
         // moves to 500,100.
         int w = Math.min(b.width, area.width);
         int h = Math.min(b.height, area.height);
         int x = Math.max(area.x, Math.min(b.x, area.x + area.width - w));
         int y = Math.max(area.y, Math.min(b.y, area.y + area.height - h));
         _frame.setBounds(x, y, w, h);
      }
      _frame.setVisible(true);
   }

   /** Closes and disposes of the frame. Called by Core.destroyWnd; subclasses free their own parts. */
   protected void destroy()
   {
      // Set first, so isClosed is already true while the frame is being hidden and disposed of.
      _closed = true;
      _frame.setVisible(false);
      _frame.dispose();
   }

   public boolean isClosed()
   {
      return _closed;
   }

   /* --------------------------------------------------------------- frame */

   public JFrame getFrame()
   {
      return _frame;
   }

   /** The frame to give as parent to dialogs and option panes. */
   public JFrame getDialogParentFrame()
   {
      return _frame;
   }

   public JPanel getContentPane()
   {
      return _contentPane;
   }

   public void repaintContentPane()
   {
      _contentPane.revalidate();
      _contentPane.repaint();
   }

   public void setTitle(String title)
   {
      String old = _frame.getTitle();
      _frame.setTitle(title);
      // Posts WndTitleChangedEvt only on a real change; setting the same title again, or null
      // twice, posts nothing.
      if (old == null ? title != null : !old.equals(title))
         _core.wndTitleChanged(this);
   }

   public String getTitle()
   {
      return _frame.getTitle();
   }

   public void setIcon(Image image)
   {
      _frame.setIconImage(image);
   }

   public void setSize(int width, int height)
   {
      _frame.setSize(width, height);
   }

   public void setSize(Dimension d)
   {
      _frame.setSize(d);
   }

   public Dimension getSize()
   {
      return _frame.getSize();
   }

   public void setLocation(int x, int y)
   {
      _frame.setLocation(x, y);
   }

   public void setLocation(Point p)
   {
      _frame.setLocation(p);
   }

   public Point getLocation()
   {
      return _frame.getLocation();
   }

   public Rectangle getBounds()
   {
      return _frame.getBounds();
   }

   public void setBounds(Rectangle r)
   {
      _frame.setBounds(r);
   }

   public Insets getInsets()
   {
      return _frame.getInsets();
   }

   public Dimension getPreferredMenuBarSize()
   {
      return _menuBar.getPreferredSize();
   }

   public void pack()
   {
      _frame.pack();
   }

   public void setVisible(boolean visible)
   {
      // Showing goes through openWindow so packing and the area limits apply; hiding, or showing
      // an already visible frame, goes straight to the frame.
      if (visible && !_frame.isVisible())
         openWindow();
      else
         _frame.setVisible(visible);
   }

   public boolean isShowing()
   {
      return _frame.isShowing();
   }

   public void toFront()
   {
      _frame.toFront();
   }

   public void toBack()
   {
      _frame.toBack();
   }

   public void addWindowListener(WindowListener l)
   {
      _frame.addWindowListener(l);
   }

   public void removeWindowListener(WindowListener l)
   {
      _frame.removeWindowListener(l);
   }

   public void restrictSizeToVisibleAreaOnOpen(boolean restrict)
   {
      restrictSizeToVisibleAreaOnOpen(restrict, null);
   }

   /** Keeps the window, when opened, inside area (inside its screen's usable area if null). */
   public void restrictSizeToVisibleAreaOnOpen(boolean restrict, Rectangle area)
   {
      _restrictSizeToVisibleArea = restrict;
      // The area is copied, so later changes to the caller's rectangle have no effect.
      _restrictedArea = (area == null) ? null : new Rectangle(area);
   }

   public void fitContentsOnOpen(boolean fit)
   {
      _fitContentsOnOpen = fit;
   }

   public void packWhenOpened(boolean pack)
   {
      _packWhenOpened = pack;
   }

   /* ----------------------------------------------------------- tool bars */

   /** What addToolBarItem recorded about one tool bar item. */
   public static class ToolbarCompInfo
   {
      ToolbarCompInfo(Component comp, int order, int index, int toolBar, String group)
      {
         this.comp = comp;
         this.order = order;
         this.index = index;
         this.toolBar = toolBar;
         this.group = group;
      }

      public Component comp;
      public int order;
      public int index;
      public int toolBar;
      public String group;
   }

   /** Adds comp to the first tool bar, placed by order among its items (index -1). */
   public void addToolBarItem(Component comp, int order, int index)
   {
      addToolBarItem(comp, order, index, 0, null);
   }

   /**
    * Adds comp to tool bar number toolBar (0 is the top one; missing tool bars are created),
    * placed by order among its items, or at position index when index is not -1. group names
    * the items that removeToolBarItems removes together ("" for none).
    */
   public void addToolBarItem(Component comp, int order, int index, int toolBar, String group)
   {
      synchronized (_toolBarItems)
      {
         // A null group becomes "", so the equals in removeToolBarItems never meets null.
         _toolBarItems.add(new ToolbarCompInfo(comp, order, index, toolBar, (group == null) ? "" : group));
      }
      layoutToolBars();
   }

   public void removeToolBarItem(Component comp)
   {
      synchronized (_toolBarItems)
      {
         // Walks backwards so each removal leaves the unchecked entries in place; every entry for
         // comp is removed.
         for (int i = _toolBarItems.size() - 1; i >= 0; i--)
            if (_toolBarItems.get(i).comp == comp)
               _toolBarItems.remove(i);
      }
      layoutToolBars();
   }

   /** Removes every item added with the given group. */
   public void removeToolBarItems(String group)
   {
      synchronized (_toolBarItems)
      {
         for (int i = _toolBarItems.size() - 1; i >= 0; i--)
            if (_toolBarItems.get(i).group.equals(group))
               _toolBarItems.remove(i);
      }
      layoutToolBars();
   }

   /** The ToolbarCompInfo of every tool bar item. */
   public Enumeration getToolBarItems()
   {
      synchronized (_toolBarItems)
      {
         // Returns a snapshot, so later additions and removals do not affect the enumeration.
         return new Vector(_toolBarItems).elements();
      }
   }

   protected void layoutToolBars()
   {
      List<ToolbarCompInfo> items;
      synchronized (_toolBarItems)
      {
         items = new ArrayList<ToolbarCompInfo>(_toolBarItems);
      }
      // Collections.sort is stable, so items with equal order keep the order in which they were
      // added.
      Collections.sort(items, (a, b) -> Integer.compare(a.order, b.order));
      // Only tool bar numbers that have items get a JToolBar, in ascending number; a gap in the
      // numbering leaves no empty bar.
      Map<Integer, List<ToolbarCompInfo>> rows = new java.util.TreeMap<Integer, List<ToolbarCompInfo>>();
      for (ToolbarCompInfo info : items)
      {
         List<ToolbarCompInfo> row = rows.get(info.toolBar);
         if (row == null)
            rows.put(info.toolBar, row = new ArrayList<ToolbarCompInfo>());
         // index counts among the items already placed in the row. With A (order 1) and B (order
         // 2) placed, C (order 3, index 0) goes first, and D (order 4, index 0) then goes before
         // C. An index past the end appends.
         if (info.index >= 0 && info.index < row.size())
            row.add(info.index, info);
         else
            row.add(info);
      }
      // The bars are rebuilt from scratch every time; adding a component to a new JToolBar takes
      // it out of the old one.
      _toolBarPanel.removeAll();
      for (List<ToolbarCompInfo> row : rows.values())
      {
         JToolBar tb = new JToolBar();
         tb.setFloatable(false);
         tb.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
         for (ToolbarCompInfo info : row)
            tb.add(info.comp);
         _toolBarPanel.add(tb);
      }
      _toolBarPanel.revalidate();
      _toolBarPanel.repaint();
   }

   /* ----------------------------------------------------------------- views */

   /** Adds an empty view area named name. */
   public void addViewArea(String name)
   {
      synchronized (_viewAreas)
      {
         // A name already present is ignored, and that area keeps its views.
         if (!_viewAreas.containsKey(name))
         {
            JPanel area = new JPanel(new CardLayout());
            area.setName(name);
            _viewAreas.put(name, area);
            // The view list is created together with the panel, so _views.get(area) is never null
            // for a known area.
            _views.put(name, new Vector<CoreView>());
         }
      }
   }

   /**
    * Adds a view of viewType to the area; viewType must be registered for this window's type.
    * The first view added to an area is the one it shows.
    */
   public CoreView addViewType(String area, String viewType) throws core.exception.InvalidParameterXcp
   {
      JPanel panel;
      synchronized (_viewAreas)
      {
         panel = _viewAreas.get(area);
      }
      if (panel == null)
         throw new core.exception.InvalidParameterXcp("no view area " + area);
      if (!_core.isViewTypeRegistered(getContainerType(), viewType))
         throw new core.exception.InvalidParameterXcp("view type " + viewType
                                                      + " is not registered for " + getContainerType());
      CoreView view = new CoreView(this, area, viewType);
      // The view must be in the list before cardName, which counts the earlier views of the same
      // type.
      _views.get(area).add(view);
      panel.add(view.getViewContainer(), cardName(view));
      // Only the very first view added to the window becomes the view in focus; each area's
      // CardLayout shows its own first card anyway.
      if (_viewInFocus == null)
         _viewInFocus = view;
      return view;
   }

   public Container getViewAreaContainer(String area) throws core.exception.InvalidParameterXcp
   {
      JPanel panel;
      synchronized (_viewAreas)
      {
         panel = _viewAreas.get(area);
      }
      if (panel == null)
         throw new core.exception.InvalidParameterXcp("no view area " + area);
      return panel;
   }

   /** The views of viewType in the area (every view of the area when viewType is null). */
   public Enumeration getViewsFromViewArea(String area, String viewType)
      throws core.exception.InvalidParameterXcp
   {
      Vector<CoreView> all = _views.get(area);
      if (all == null)
         throw new core.exception.InvalidParameterXcp("no view area " + area);
      Vector<CoreView> result = new Vector<CoreView>();
      for (CoreView v : all)
         if (viewType == null || v.getViewType().equals(viewType))
            result.add(v);
      return result.elements();
   }

   /** The view last brought forward, or the first view added; null when there is none. */
   public CoreView getViewInFocus()
   {
      return _viewInFocus;
   }

   /** Shows view in its area and makes it the view in focus. */
   public void setViewInFocus(CoreView view)
   {
      _viewInFocus = view;
      // The view becomes the view in focus even when its area has no panel.
      JPanel panel = _viewAreas.get(view.getViewArea());
      if (panel != null)
         ((CardLayout)panel.getLayout()).show(panel, cardName(view));
   }

   /** The card name of view in its area: its view type, numbered after the first of that type. */
   private String cardName(CoreView view)
   {
      int n = 0;
      for (CoreView v : _views.get(view.getViewArea()))
      {
         if (v == view)
            break;
         if (v.getViewType().equals(view.getViewType()))
            n++;
      }
      // Two views of type "map" in one area get the cards "map" and "map#1".
      return (n == 0) ? view.getViewType() : view.getViewType() + "#" + n;
   }

   protected final CoreFrame _frame;
   protected JMenuBar _menuBar;
   protected CoreWnd _thisCoreWnd = this;
   protected final JPanel _contentPane;
   protected final JPanel _toolBarPanel;
   private final List<ToolbarCompInfo> _toolBarItems = new ArrayList<ToolbarCompInfo>();
   private final Map<String, JPanel> _viewAreas = new LinkedHashMap<String, JPanel>();
   private final Map<String, Vector<CoreView>> _views = new java.util.concurrent.ConcurrentHashMap<String, Vector<CoreView>>();
   private CoreView _viewInFocus = null;
   private boolean _closed = false;
   private boolean _packWhenOpened = false;
   private boolean _fitContentsOnOpen = false;
   private boolean _restrictSizeToVisibleArea = false;
   private Rectangle _restrictedArea = null;
}

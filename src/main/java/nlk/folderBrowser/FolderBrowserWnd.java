package nlk.folderBrowser;

import core.base.Core;
import core.base.CoreWnd;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.folderBrowser.ChangedTabbedViewPaneEvt;
import nlk.util.resourceChoosers.ThumbCellEditor;

/**
 * The "Views" window: the places, folders and resources the client can reach, as a tree (the
 * My Places view, shared with the other windows through the FolderBrowserMod) and the tabs other
 * modules add. A folder is read when it is first expanded; selecting a node announces it to the
 * other modules (whose menu items then vote themselves on or off).
 */
public class FolderBrowserWnd extends CoreWnd
{
   /** The kinds of view of the window (the view argument of getViewModels and of viewer factories). */
   public static final int LIST_VIEW = 1;
   public static final int THUMBNAIL_VIEW = 2;
   public static final int TREE_VIEW = 3;

   public FolderBrowserWnd(Core core)
   {
      super(core);
      _module = FolderBrowserMod.getDefaultModule();
      _fbHelper = new FBHelper(_module, this);
      setTitle(_module.getI18N().getString("ViewsTitle"));

      _tree = new FBTree(_module.getMyPlacesTreeModel(), _fbHelper);
      _tree.setRootVisible(false);
      _tree.setShowsRootHandles(true);
      _tree.addTreeWillExpandListener(new TreeWillExpandListener() {
         public void treeWillExpand(TreeExpansionEvent e)
         {
            Object node = e.getPath().getLastPathComponent();
            if (node instanceof FolderNode && !((FolderNode)node).isExpanded())
               loadInBackground((FolderNode)node);
            else if (node instanceof PlaceNode && !((PlaceNode)node).isExpanded())
               loadInBackground((PlaceNode)node);
         }

         public void treeWillCollapse(TreeExpansionEvent e)
         {
         }
      });
      _tree.addTreeSelectionListener(new TreeSelectionListener() {
         public void valueChanged(TreeSelectionEvent e)
         {
            _module.postSelection(FolderBrowserWnd.this, getSelectedViewNode());
         }
      });
      _tree.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mouseClicked(java.awt.event.MouseEvent e)
         {
            if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
               return;
            TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
            if (path != null && path.getLastPathComponent() instanceof ResourceNode)
               openInBackground((ResourceNode)path.getLastPathComponent());
         }

         public void mousePressed(java.awt.event.MouseEvent e)
         {
            showPopup(e);
         }

         public void mouseReleased(java.awt.event.MouseEvent e)
         {
            showPopup(e);
         }
      });

      _tabs = new JTabbedPane();
      JPanel placesPanel = new JPanel(new BorderLayout());
      placesPanel.add(new JScrollPane(_tree), BorderLayout.CENTER);
      _tabs.addTab(_module.getI18N().getString("myPlaces"), placesPanel);
      _tabComponents.addElement(_tree);
      _favoritesTree = new FavoritesTree(_module.getFavoritesTreeModel(), _fbHelper);
      JPanel favoritesPanel = new JPanel(new BorderLayout());
      favoritesPanel.add(new JScrollPane(_favoritesTree), BorderLayout.CENTER);
      _tabs.addTab(_module.getI18N().getString("favorites"), favoritesPanel);
      _tabComponents.addElement(_favoritesTree);
      Vector tabs = _module.getTabs();
      for (int i = 0; i < tabs.size(); i++)
         addTab((FolderBrowserTab)tabs.elementAt(i), i);
      _tabs.addChangeListener(new javax.swing.event.ChangeListener() {
         public void stateChanged(ChangeEvent e)
         {
            tabChanged();
         }
      });
      getContentPane().add(_tabs, BorderLayout.CENTER);
      getContentPane().setPreferredSize(new Dimension(420, 520));
      _module.wndCreated(this);
   }

   /** The window's own tabs (My Places, Favorites), before those of other modules. */
   public static final int FIXED_TABS = 2;

   /** Adds a module's tab at position pos among the modules' tabs (after the window's own). */
   public void addTab(final FolderBrowserTab tab, final int pos)
   {
      Runnable r = new Runnable() {
         public void run()
         {
            JPanel panel = new JPanel(new BorderLayout());
            JPanel titleBar = new JPanel(new BorderLayout());
            titleBar.add(new JLabel(tab.getTitle(), tab.getTitleIcon(), JLabel.LEFT), BorderLayout.WEST);
            JComponent extra = tab.getTitlebarComponent();
            if (extra != null)
               titleBar.add(extra, BorderLayout.EAST);
            panel.add(titleBar, BorderLayout.NORTH);
            panel.add(tab.getDisplayComponent(), BorderLayout.CENTER);
            int at = Math.max(FIXED_TABS, Math.min(pos + FIXED_TABS, _tabs.getTabCount()));
            _tabs.insertTab(tab.getIconLabel(), tab.getSmallIcon(), panel, tab.getTitle(), at);
            _tabComponents.insertElementAt(tab, at);
         }
      };
      if (SwingUtilities.isEventDispatchThread())
         r.run();
      else
         SwingUtilities.invokeLater(r);
   }

   private void tabChanged()
   {
      int sel = _tabs.getSelectedIndex();
      for (int i = 0; i < _tabComponents.size(); i++)
      {
         Object o = _tabComponents.elementAt(i);
         if (o instanceof FolderBrowserTab)
         {
            boolean now = (i == sel);
            if (now || o == _lastSelectedTab)
               ((FolderBrowserTab)o).tabSelectionChanged(now);
         }
      }
      _lastSelectedTab = (sel >= 0 && sel < _tabComponents.size()) ? _tabComponents.elementAt(sel) : null;
      try
      {
         _core.postModuleEvt(new ChangedTabbedViewPaneEvt(this));
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }
   }

   /** The component of the selected tab: the tree of the My Places view, or a tab's display component. */
   public Component getComponentShowing()
   {
      int sel = _tabs.getSelectedIndex();
      Object o = (sel >= 0 && sel < _tabComponents.size()) ? _tabComponents.elementAt(sel) : _tree;
      if (o instanceof FolderBrowserTab)
         return ((FolderBrowserTab)o).getDisplayComponent();
      return (Component)o;
   }

   /** The tree models shown in views of the given kind. */
   public Vector getViewModels(int view)
   {
      Vector v = new Vector();
      v.addElement(_module.getMyPlacesTreeModel());
      return v;
   }

   /** The node selected in the tree, or null. */
   public ViewNode getSelectedViewNode()
   {
      TreePath p = _tree.getSelectionPath();
      if (p == null || !(p.getLastPathComponent() instanceof ViewNode))
         return null;
      return (ViewNode)p.getLastPathComponent();
   }

   /** The nodes selected in the tree (none: empty). */
   public Vector getSelectedViewNodes()
   {
      Vector v = new Vector();
      TreePath[] paths = _tree.getSelectionPaths();
      for (int i = 0; paths != null && i < paths.length; i++)
         if (paths[i].getLastPathComponent() instanceof ViewNode)
            v.addElement(paths[i].getLastPathComponent());
      return v;
   }

   /** Selects vn in the tree and scrolls to it. */
   public void selectNode(ViewNode vn)
   {
      TreePath path = new TreePath(((DefaultTreeModel)_tree.getModel()).getPathToRoot(vn));
      _tree.setSelectionPath(path);
      _tree.scrollPathToVisible(path);
   }

   /** Shows the children of vn (a folder or place listed already). */
   void expandNode(ViewNode vn)
   {
      final TreePath path = new TreePath(((DefaultTreeModel)_tree.getModel()).getPathToRoot(vn));
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            _tree.expandPath(path);
         }
      });
   }

   /** Lists folder folderId of server serverId (when known) and expands it. */
   public void showFolder(ObjectId serverId, ObjectId folderId) throws Exception
   {
      ViewNode vn = _module.getViewNodeForResource(serverId, folderId);
      if (vn instanceof FolderNode)
      {
         _module.loadChildren((FolderNode)vn);
         final TreePath path = new TreePath(((DefaultTreeModel)_tree.getModel()).getPathToRoot(vn));
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               _tree.expandPath(path);
            }
         });
      }
   }

   /** A resource's name was edited in place (in the thumbnail view): saves the new name. */
   public void editingStopped(ViewNode vn, ChangeEvent e)
   {
      ResourceInfo ri = FolderBrowserMod.riOf(vn);
      if (ri == null || !(e.getSource() instanceof ThumbCellEditor))
         return;
      Object value = ((ThumbCellEditor)e.getSource()).getCellEditorValue();
      String newName = (value == null) ? null : value.toString().trim();
      if (newName == null || newName.length() == 0 || newName.equals(ri.getResourceName()))
         return;
      try
      {
         ResourceInfo renamed = (ResourceInfo)ri.clone();
         renamed.setResourceName(newName);
         _module.getFolderFetcher().setResourceInfo(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), renamed);
         ri.setResourceName(newName);
         vn.setLabel(newName);
         _module.getMyPlacesTreeModel().nodeChanged(vn);
      }
      catch (Exception xcp)
      {
         _fbHelper.showException(_module.getI18N().getString("renameErrorTitle"),
                                 _module.getI18N().getString("renameErrorText"), xcp, false);
      }
   }

   /**
    * On the popup trigger over a row: selects that row (unless it is among the selected ones), so
    * that the modules vote on the items of the popup for it, and opens the FolderBrowserWndPopup
    * to which they added their items.
    */
   private void showPopup(java.awt.event.MouseEvent e)
   {
      if (!e.isPopupTrigger())
         return;
      TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
      if (path == null)
         return;
      if (!_tree.isPathSelected(path))
         _tree.setSelectionPath(path);
      _core.createPopup(this, null, "FolderBrowserWndPopup", _tree, e.getX(), e.getY());
   }

   /** Opens the resource of node (a map opens in a map window), away from the Swing thread. */
   private void openInBackground(final ResourceNode node)
   {
      final ResourceInfo ri = node.getResourceInfo();
      if (ri == null)
         return;
      Thread t = new Thread("FolderBrowserWnd-open") {
         public void run()
         {
            _module.getFolderFetcher().openResource(ri.getResourceName(), ri.getCachedServerId(),
                                                    ri.getCachedProjectId(), ri.getResourceId(),
                                                    FolderBrowserWnd.this);
         }
      };
      t.setDaemon(true);
      t.start();
   }

   /** Lists a folder (a FolderNode) or the root folder of a place (a PlaceNode) away from the Swing thread. */
   private void loadInBackground(final ViewNode node)
   {
      Thread t = new Thread("FolderBrowserWnd-load") {
         public void run()
         {
            try
            {
               if (node instanceof PlaceNode)
                  _module.loadChildren((PlaceNode)node);
               else
                  _module.loadChildren((FolderNode)node);
            }
            catch (Exception xcp)
            {
               _fbHelper.showException(_module.getI18N().getString("loadFolderErrorTitle"),
                                       _module.getI18N().getString("loadFolderErrorText"), xcp, false);
            }
         }
      };
      t.setDaemon(true);
      t.start();
   }

   public FBHelper getFBHelper()
   {
      return _fbHelper;
   }

   protected FolderBrowserMod _module;
   protected FBHelper _fbHelper;
   protected FBTree _tree;
   protected FavoritesTree _favoritesTree;
   protected JTabbedPane _tabs;
   protected Vector _tabComponents = new Vector();
   protected Object _lastSelectedTab = null;
}

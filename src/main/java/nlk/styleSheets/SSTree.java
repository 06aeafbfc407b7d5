/*
 * Provides a Swing tree of style sheets and style sheet groups that acts as its own drag source
 * and drop target. Dragging selected nodes packs them into a TransferableSS with a drawn
 * icon-and-label image, and records in _parent the parent of the last dragged node. Drops from the
 * folder browser start a LoadResource thread for each style sheet or group resource. Drops of
 * internal nodes go through addStyle, which resolves the target group in the current concept map,
 * skips drops back into _parent, and hands each node to SSPanel. The tree's cut and copy actions
 * are redirected to the module's style tree copy handler.
 */
package nlk.styleSheets;

import core.base.Core;
import core.util.CoreOptionPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import nlk.base.GraphicalConceptMap;
import nlk.base.ResourceInfo;
import nlk.base.StyleSheetGroup;
import nlk.exception.InvalidParameterXcp;
import nlk.folderBrowser.MyTreeSelectionModel;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ViewEntry;

class SSTree extends JTree implements DropTargetListener, DragSourceListener, DragGestureListener, Autoscroll
{
   /*
    /  ******************************************************************************
    /  Construction                                                                  
    /  ******************************************************************************
    */
    
   /** Creates the style sheet tree as drop target and drag source.
    *  @param  model     The DefaultTreeModel instantiated by SSPanel.
    *  @param  mod       The StyleSheet Module
    *  @param  ssWnd     The owning SSPanel.
    */
   public SSTree ( DefaultTreeModel   model
                  ,StyleSheetMod      mod
                  ,SSPanel            ssWnd)
   {
      super (model);
      
      this._mod        = mod;
      // _core comes from the module, so _mod must be assigned first.
      this._core       = this._mod._core;
      this._ssPanel    = ssWnd;
      
      // Constructing the DropTarget attaches it to this component, so no reference needs to be
      // kept.
      new DropTarget(this, this);
      // The recognizer reports copy, move and link gestures to dragGestureRecognized on this tree.
      DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, this);
      this.setAutoscrolls(true);
      this.setSelectionModel(new MyTreeSelectionModel());
      
      /* route the tree's cut & copy actions to the style tree copy handler */
      if (_dummyAction == null) {
         _dummyAction = new DummyAction();
      }
      ActionMap am   = this.getActionMap();
      Object[]  keys = am.allKeys();
      // allKeys also returns keys from parent action maps, and putting a key into this map shadows
      // the parent's binding. Keys are matched by their string form, so any key object named "cut"
      // or "copy" is replaced.
      for (int i=0 ; i<keys.length ; i++) {
         if (keys[i].toString().equals("cut") || keys[i].toString().equals("copy")) {
            am.put(keys[i], _dummyAction);
         }
      }
   }
   
   protected static DummyAction _dummyAction = null;
   public class DummyAction extends AbstractAction
   {
      public void actionPerformed (ActionEvent e) {
         _mod.handleStyleTreeCopy();
      }
   }
   
   
   /*
    /  ******************************************************************************
    /  Interface DropTargetListener
    /  ******************************************************************************
    */
   
   /** Called when a dragged object enters the DropTarget
    */
   public void dragEnter (DropTargetDragEvent event) {
      // Entry accepts a link drag for any data; dragOver then narrows this by flavor.
      event.acceptDrag(DnDConstants.ACTION_LINK);
   }
   
   /** Not used
    */
   public void dragExit (DropTargetEvent event) {}
   
   /**
    * Returns link for internal style nodes, folder-browser entries or plain strings, and none
    * otherwise. drop handles only the first two flavors and rejects the rest.
    */
   private int getAcceptType(DropTargetDragEvent event) {
      List flavors = event.getCurrentDataFlavorsAsList();
      if (flavors.contains(TransferableSS.TSS_FLAVOR)) {
         return DnDConstants.ACTION_LINK;
      }
      else if (flavors.contains(FolderEntry.FOLDER_ENTRIES_FLAVOR)) {
         return DnDConstants.ACTION_LINK;
      }
      else if (flavors.contains(DataFlavor.stringFlavor)) {
         return DnDConstants.ACTION_LINK;
      }
      return DnDConstants.ACTION_NONE;
   }
   
   /** While dragging over the tree, selects the path under the pointer
    */
   public void dragOver (DropTargetDragEvent event) {
      int acceptType = getAcceptType(event);
      event.acceptDrag(acceptType);
      Point    p         = event.getLocation();
      // getPathForLocation returns null over empty space below the rows, and that null is passed
      // to setSelectionPath as is.
      TreePath newPath   = this.getPathForLocation (p.x, p.y);
      this.setSelectionPath(newPath);
   }
   
   /** Accepts drop by SSTree
    */
   public void drop (DropTargetDropEvent event) {
      try {
         
         /* Add from External Folder Browser */
         Transferable transferable = event.getTransferable();
         // Each folder entry's ResourceInfo is cloned and classified by a case-insensitive MIME
         // type string. A style sheet is loaded into the path under the drop point, and a group is
         // loaded with a null path. Each load runs on its own LoadResource thread, so drop returns
         // before any loading ends.
         if (transferable.isDataFlavorSupported(FolderEntry.FOLDER_ENTRIES_FLAVOR)) {
            Vector      ssEntries = (Vector)transferable.getTransferData( FolderEntry.FOLDER_ENTRIES_FLAVOR );   // put ViewEntries to Vector
            ResourceInfo ri  = null;
            boolean      bOneGood = false;
            boolean      bOneBad  = false;
            
            for (int c=0 ; c<ssEntries.size() ; c++) {
               ri = null;
               ViewEntry viewEntry = (ViewEntry)ssEntries.get(c);
               ri = (ResourceInfo) viewEntry.getResourceInfo().clone();
               
               if (ri != null) {
                  if (ri.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmapstylesheet/x-storable")) {
                     Point    point    = event.getLocation();
                     TreePath path     = this.getPathForLocation(point.x, point.y);
                     LoadResource loadR= new LoadResource(this._core, ri, this._mod, path, this);
                     loadR.start();
                     bOneGood       = true;
                  }
                  else if (ri.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmapstylesheetgroup/x-storable")) {
                     LoadResource loadR= new LoadResource(this._core, ri, this._mod, null, this);
                     loadR.start();
                     bOneGood       = true;
                  }
                  else {
                     bOneBad        = true;
                  }
               }
            } // for each source
            
            // The drop is accepted if at least one entry was usable. For example, two style sheets
            // plus one other resource start two loads and show the "not all" warning; only
            // unusable entries reject the drop and show the "none" warning. An empty vector
            // rejects silently.
            if (bOneGood) {
               event.acceptDrop(DnDConstants.ACTION_LINK);
               event.dropComplete(true);
            }
            else {
               event.rejectDrop();
            }
            
            if (bOneBad) {
               if (bOneGood)
                  CoreOptionPane.showMessage(this._mod._i18nNamedSS.getString("warningNotAllDNDSoucesAreStyles_Title"), this._mod._i18nNamedSS.getString("warningNotAllDNDSoucesAreStyles_Msg"),  JOptionPane.ERROR_MESSAGE);
               else
                  CoreOptionPane.showMessage(this._mod._i18nNamedSS.getString("warningNoDNDSoucesAreStyles_Title"),  this._mod._i18nNamedSS.getString("warningNoDNDSoucesAreStyles_Msg"),   JOptionPane.ERROR_MESSAGE);
            }
         }
         
         /* Add from Internal StyleSheet Panel */
         else if (transferable.isDataFlavorSupported(TransferableSS.TSS_FLAVOR)) {
            // The link drop is accepted before the data is read, and addStyle then does the
            // insertion synchronously.
            event.acceptDrop(DnDConstants.ACTION_LINK);
            Vector styles = (Vector)transferable.getTransferData( TransferableSS.TSS_FLAVOR );
            
            Point    point = event.getLocation();
            TreePath path  = this.getPathForLocation(point.x, point.y);
            
            addStyle(path, styles);
         }
         else {
            System.out.println("no flavor supported rejecting Drop");
            event.rejectDrop();
         }
      }
      catch (Exception xcp) {
         System.out.println("Printing exception in SSTree::drop");
         xcp.printStackTrace();
      }
   }
   
   /**
    * Inserts dragged SSLeaf nodes at the tree position given by path, or at the end of the root
    * when path is null. Nothing happens when no concept map is current.
    */
   public void addStyle(TreePath path, Vector styles) {
      GraphicalConceptMap  gcm = this._mod.getCurrentGraphicalConceptMap();
      if (gcm == null)
         return;
      
      StyleSheetGroup      ssg = null;
      MutableTreeNode      parent;
      int                  index;
      
      if (path != null) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
         // A leaf that disallows children holds a style sheet, so the new nodes go at its index in
         // its parent. Any other node becomes the parent itself, with insertion after its last
         // child.
         if (node.isLeaf() && !node.getAllowsChildren()) {
            parent      = (MutableTreeNode)node.getParent();
            index       = parent.getIndex(node);
         }
         else {
            parent      = node;
            index       = parent.getChildCount();
         }
         
         // _parent is set by dragGestureRecognized, so dropping into the same parent the nodes
         // were dragged from does nothing. The null-path branch below makes no such check.
         if (this._parent ==  parent) {
            return;
         }
         
         // Root-level style sheets belong to the group with a fixed name. If that is missing but a
         // second spelling is found, it is removed and re-added under the fixed name. If neither
         // exists, a new group is created with that name. An exception is only printed, leaving
         // ssg as it was.
         if (parent == this._ssPanel._top.getRoot()) {
            ssg         = gcm.getStyleSheetGroupByName("//*@!#$%%^&*()() No Grouped StyleSheets @");
            if (ssg == null) {
               ssg      = gcm.getStyleSheetGroupByName("//*@\u00ef\u00bf\u00bd!#$%%^&*()() No Grouped StyleSheets @\u00ef\u00bf\u00bd");
               
               try {
                  if (ssg == null) {
                     ssg   = new StyleSheetGroup();
                  }
                  else {
                     gcm.removeStyleSheetGroup(ssg);
                  }
                  ssg.setName("//*@!#$%%^&*()() No Grouped StyleSheets @");
                  gcm.addStyleSheetGroup(ssg);
               }
               catch (Exception xcp) {
                  xcp.printStackTrace();
               }
            }
         }
         else {
            // Any non-root parent is taken to be an SSLeaf whose _ssg is the target group.
            ssg         = ((SSLeaf)parent)._ssg;
         }
      }
      // else drop on white space under tree mean append at the end
      else {
         ssg            = gcm.getStyleSheetGroupByName("//*@!#$%%^&*()() No Grouped StyleSheets @");
         if (ssg == null) {
            ssg         = gcm.getStyleSheetGroupByName("//*@\u00ef\u00bf\u00bd!#$%%^&*()() No Grouped StyleSheets @\u00ef\u00bf\u00bd");
            
            try {
               if (ssg == null) {
                  ssg   = new StyleSheetGroup();
               }
               else {
                  gcm.removeStyleSheetGroup(ssg);
               }
               ssg.setName("//*@!#$%%^&*()() No Grouped StyleSheets @");
               gcm.addStyleSheetGroup(ssg);
            }
            catch (Exception xcp) {
               xcp.printStackTrace();
            }
         }
         
         parent         = (DefaultMutableTreeNode)this._ssPanel._top.getRoot();
         index          = parent.getChildCount();
      }
      
      /* Moving to the Same Parent is not valid w/o name difference */
      Vector remove = new Vector();
      SSLeaf leaf;
      // Every style sheet goes to the same index, and only when it has a name and
      // compareNameAndObject returns false for it against ssg. Group nodes are always added at
      // index 0, whatever the drop position.
      for (int i=0 ; i<styles.size() ;i++) {
         leaf = (SSLeaf)styles.get(i);
         
         if (leaf._ss != null) {
            if (leaf._ss.getName() != null && !this._mod.compareNameAndObject(leaf._ss, null, ssg, false)) {
               this._ssPanel.addStyle(leaf._ss,(DefaultMutableTreeNode)parent, index, true);
            }
         }
         else if (leaf._ssg != null) {
            this._ssPanel.addStyleGroup(leaf._ssg, 0, true);
         }
      }
      if (remove.size() > 0) {
      }
   }

   public void dropActionChanged(DropTargetDragEvent event) {}

   /*
    /  ******************************************************************************
    /  Interface DragGestureListener
    /  ******************************************************************************
    */
   
   /** Starts dragging the selected nodes, with an image of their icons
    *  and labels as drag image
    */
   public void dragGestureRecognized(DragGestureEvent event) {
      // Editing is turned off from the gesture on and only turned back on by dragDropEnd.
      setEditable(false);
      Vector      temp     = new Vector();
      TreePath[]  paths    = this.getSelectionPaths();
      if (paths == null)
         return;
      
      DefaultMutableTreeNode  node;
      // _parent is overwritten on every pass, so it ends as the parent of the last selected leaf,
      // or the last selected node itself when that node is not a leaf.
      for (int i=0 ; i<paths.length ; i++) {
         node = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
         
         if (node.isLeaf())
            _parent = (MutableTreeNode)node.getParent();
         else
            _parent = node;
         
         temp.addElement(node);
      }
      
      if (temp.size() > 0) {
         try {
            Transferable   transferable = new TransferableSS(temp);
            // The initial cast is replaced inside the loop below, where each node is taken to be
            // an SSLeaf.
            SSLeaf         leaf    = (SSLeaf)this._parent; 
            Object[]       ssarray = temp.toArray();
            
            Image          img     = null;
            String         label   = null;
            
            // One 19-pixel row per node, 300 pixels wide. With three nodes the image is 300 by 57.
            // Row i has its icon at (8, 19i) and its text baseline at (26, 12+19i).
            BufferedImage  dragBi  = new BufferedImage(300, 19*ssarray.length, BufferedImage.TYPE_INT_ARGB);
            Graphics2D     g2d     = dragBi.createGraphics();
            g2d.setFont(this.getFont().deriveFont(Font.PLAIN, 12f));
            g2d.setColor(Color.BLACK);
            
            for (int i=0 ; i<ssarray.length ; i++) {
               leaf  = (SSLeaf)ssarray[i];
               
               // Nodes holding a style sheet get the style sheet icon, and all others get the
               // folder icon.
               img = leaf._ss != null ? this._ssPanel._styleSheetIcon.getImage() : this._ssPanel._folderIcon.getImage();
               
               g2d.drawImage(img,8,i*19,null);
               label = leaf.getLabel();
               if (label == null || label.length() == 0)
                  label = this._mod._i18nNamedSS.getString("defaultMapStyleName");
               
               g2d.drawString(label, 26,12+i*19);
            }               
            
            // A null cursor lets the drag source pick its default cursor. The image is anchored at
            // offset (0,0) from the pointer, and this tree receives the drag source events.
            event.startDrag(null, dragBi, new Point(0,0), transferable, this);
         }
         catch (InvalidParameterXcp ip) {
            ip.printStackTrace();
         }
      }
   }

   /*
    /  ******************************************************************************
    /  Interface DragSourceListener
    /  ******************************************************************************
    */
   
   /** Triggered when the drag ends; makes the tree editable again
    */
   public void dragDropEnd(DragSourceDropEvent event) {
      setEditable(true);
   }
   
   public void dragEnter(DragSourceDragEvent event) {
      // getTargetActions is a bit mask, so only exactly copy or exactly link gets the move-drop
      // cursor. Any combination, or move alone, falls back to the default cursor.
      if ( event.getTargetActions() == DnDConstants.ACTION_COPY ) {
         event.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
      }
      else if ( event.getTargetActions() == DnDConstants.ACTION_LINK ) {
         event.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
      }
      else {
         event.getDragSourceContext().setCursor(null);
      }
   }

   public void dragExit(DragSourceEvent event) {
      // Leaving a target resets the cursor to the default.
      event.getDragSourceContext().setCursor(null);
   }
   
   public void dragOver(DragSourceDragEvent event) {
      if ( event.getTargetActions() == DnDConstants.ACTION_COPY ) {
         event.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
      }
      else if ( event.getTargetActions() == DnDConstants.ACTION_LINK ) {
         event.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
      }
      else {
         event.getDragSourceContext().setCursor(null);
      }
   }
   
   public void dropActionChanged(DragSourceDragEvent event) {
   }
   
   /*
    /  ******************************************************************************
    /  Interface Autoscroll
    /  ******************************************************************************
    */
   
   public void autoscroll(Point p) {
      // p.y + outer.y gives the pointer's height within the visible area, since a scrolled tree's
      // bounds have a negative y. Within _margin of the top, the row above the closest one is
      // scrolled into view, clamped at 0. Anywhere else in the insets, the row below is used,
      // clamped at the last row. For example, a pointer 8 pixels from the top over row 5 brings
      // row 4 into view.
      int realrow = getClosestRowForLocation(p.x, p.y);
      Rectangle outer = getBounds();
      realrow = (p.y + outer.y <= _margin) ? ( (realrow < 1) ? 0 : realrow-1) 
                      : (realrow < this.getRowCount()-1) ? realrow+1 : realrow;
      this.scrollRowToVisible(realrow);
   }
   
   /**
    * Each inset is the hidden part of the tree on that side plus _margin, so autoscroll fires
    * within 12 pixels of any visible edge. Scrolled down 100 pixels with the parent at y 0, the
    * top inset is 0 - (-100) + 12 = 112.
    */
   public Insets getAutoscrollInsets() {
      Rectangle outer = getBounds();
      Rectangle inner = getParent().getBounds();
      return new Insets(inner.y - outer.y + _margin, inner.x - outer.x + _margin,
         outer.height - inner.height - inner.y + outer.y + _margin,
         outer.width - inner.width - inner.x + outer.x + _margin);
   }
   
   /*
    /  ******************************************************************************
    /  Instance Member Variables
    /  ******************************************************************************
    */
   
   protected Core             _core       = null;
   protected StyleSheetMod          _mod        = null;
   
   protected SSPanel          _ssPanel    = null;
   /**
    * Parent of the last node dragged from this tree, used by addStyle to ignore drops into that
    * same parent. It is not cleared after a drag.
    */
   protected MutableTreeNode  _parent;
   
   /**
    * Width in pixels of the edge band that triggers autoscroll.
    */
   private   int  _margin = 12;
}

package nlk.listView.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import nlk.base.ConceptMap;
import nlk.base.Node;
import nlk.base.Proposition;

/**
 * Outline tree of propositions. Until the tree is first filled, changes are dropped, not queued,
 * because the initial fill reads the whole map anyway.
 */
public class OutlinePanel extends JPanel
{
   private JScrollPane _propTreeScrollPane;
   private PropositionTree _propTree;

   public OutlinePanel ()
   {
      initComponents();
   }


   /**
    * This only stores the map; it is read when the panel is first shown.
    */
   public void initializeTree (ConceptMap cmap)
   {
      _cmapRef = cmap;
   }


   public void addProposition (Proposition prop)
   {
      if (_forwardEvents) _propTree.addProposition(prop);
   }


   public void removeProposition (Proposition prop)
   {
      if (_forwardEvents) _propTree.removeProposition(prop);
   }


   public void addNode (Node node)
   {
      if (_forwardEvents) _propTree.addNode(node);
   }


   public void removeNode (Node node)
   {
      if (_forwardEvents) _propTree.removeNode(node);
   }


   public void nodeTextChanged (Node node, String oldText)
   {
      if (_forwardEvents) _propTree.nodeTextChanged(node, oldText);
   }


   public void addSelectionListener (TreeSelectionListener tsl)
   {
      _propTree.addTreeSelectionListener(tsl);
   }


   public void removeSelectionListener (TreeSelectionListener tsl)
   {
      _propTree.removeTreeSelectionListener(tsl);
   }



   private void initComponents()
   {
      DefaultMutableTreeNode root =
         new DefaultMutableTreeNode("cmap");

      _propTree = new PropositionTree(new DefaultTreeModel(root));
      _propTree.setBorder(BorderFactory.createLineBorder(Color.white, 1));

      _propTreeScrollPane = new JScrollPane(_propTree);
      _propTreeScrollPane.setVerticalScrollBarPolicy(
         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      _propTreeScrollPane.setHorizontalScrollBarPolicy(
         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

      setLayout (new BorderLayout());
      add(_propTreeScrollPane, BorderLayout.CENTER);
      setVisible(true);
      addComponentListener (new ComponentAdapter()
      {
         public void componentShown (ComponentEvent evt)
         {
            // remove listener first
            evt.getComponent().removeComponentListener(this);

            // now go ahead with initialization
            if (!_forwardEvents)
            {
               // The fill is handed from a separate thread to the event thread, which owns the
               // tree. _forwardEvents is set in the same step as the fill, so changes arriving on
               // the event thread either come before it (and the fill reads them from the map) or
               // after it (and are forwarded).
               Thread t = new Thread()
               {
                  public void run()
                  {
                     SwingUtilities.invokeLater(new Runnable()
                     {
                        public void run()
                        {
                           _propTree.initialize(_cmapRef);
                           _forwardEvents = true;
                        }
                     });
                  }
               };
               t.setName(
                  "OutlinePanel-TreeInitializerThread[" + t.getName() + "]");
               t.start();
            }
         }
      });
   }


   /**
    * Set on the event thread once the tree is filled; read there too, where ListViewMod hands on
    * the map's changes.
    */
   private boolean _forwardEvents = false;
   private ConceptMap _cmapRef = null;
}

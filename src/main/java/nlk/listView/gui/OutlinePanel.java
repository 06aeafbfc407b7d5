package nlk.listView.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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
               // The tree is filled on a separate thread so the event thread stays free.
               // _forwardEvents is set only after the fill, so events arriving during the fill are
               // ignored.
               Thread t = new Thread()
               {
                  public void run()
                  {
                     _propTree.initialize(_cmapRef);
                     _forwardEvents = true;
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
    * Set from the initializer thread and read on other threads without synchronisation.
    */
   private boolean _forwardEvents = false;
   private ConceptMap _cmapRef = null;
}

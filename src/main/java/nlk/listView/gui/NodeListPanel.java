/*
 * Wraps a given NodeTable in a scroll pane with a white background and passes node changes on to
 * the table's model. Selection listeners attach to the table's selection model. getSelectedNodes
 * maps each selected view row through the table's sorter back to a node in the unsorted model, so
 * callers get the right nodes whatever the current sort order.
 */
package nlk.listView.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

import nlk.base.Node;

import us.quadenia.swing.TableSorter;

public class NodeListPanel extends JPanel
{
   private NodeTable.NodeTableModel _nodeTableModel;
   private NodeTable _nodeTable;
   private JScrollPane _nodeTableScrollPane;
   private TableSorter _tableSorterModel;
   private DefaultListSelectionModel _tableSelModel;

   public NodeListPanel (NodeTable nodeTable)
   {
      _nodeTable = nodeTable;
      initComponents();
   }

   public void initComponents()
   {
      _nodeTableModel = _nodeTable.getNodeTableModel();
      _tableSorterModel = _nodeTable.getTableSorter();
      // This cast holds only while the table keeps a DefaultListSelectionModel; any other
      // selection model makes it throw ClassCastException.
      _tableSelModel =
         (DefaultListSelectionModel)_nodeTable.getSelectionModel();
      _nodeTableScrollPane =
         new JScrollPane(_nodeTable);
      _nodeTableScrollPane.getViewport().setBackground(Color.white);

      setLayout (new BorderLayout());
      add(_nodeTableScrollPane, BorderLayout.CENTER);

      setVisible(true);
   }

   /**
    * Asks for a width of 100 and a height of 0, and getMinimumSize reports the same size.
    */
   public Dimension getPreferredSize()
   {
      return new Dimension(100, 0);
   }

   public Dimension getMinimumSize()
   {
      return getPreferredSize();
   }


   public void addNode (Node node)
   {
      _nodeTableModel.addNode(node);
   }


   public void removeNode (Node node)
   {
      _nodeTableModel.removeNode(node);
   }


   public void updateNode (Node node, String oldText)
   {
      // Only signals a full data change, so the table re-reads labels and counts for every row;
      // the node is not looked up.
      _nodeTableModel.updateNode(node);
   }


   public void addSelectionListener (ListSelectionListener lsl)
   {
      _tableSelModel.addListSelectionListener(lsl);
   }


   public void removeSelectionListener (ListSelectionListener lsl)
   {
      _tableSelModel.removeListSelectionListener(lsl);
   }


   public Vector getSelectedNodes()
   {
      Vector vAux = new Vector();

      // With no selection, both ends are -1, so the loop tests only index -1, which is never
      // selected, and an empty Vector is returned.
      int minIndex = _tableSelModel.getMinSelectionIndex();
      int maxIndex = _tableSelModel.getMaxSelectionIndex();
      for (int i = minIndex; i <= maxIndex; i++)
      {
         if (_tableSelModel.isSelectedIndex(i))
         {
            // i is a row as currently displayed; the sorter maps it to the row in the unsorted
            // node list, so after sorting, the first displayed row may be the node at model index
            // 5.
            int realIndex = _tableSorterModel.modelIndex(i);
            vAux.add(_nodeTableModel.getNodeAt(realIndex));
         }
      }

      return vAux;
   }
}

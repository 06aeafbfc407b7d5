/*
 * Base table that lists nodes with their incoming and outgoing connection counts, sortable from
 * the header. The constructor runs initI18N and then initComponents. initComponents builds the
 * node model, wraps it in a sorter that becomes the JTable's model, installs the subclass's
 * selection model, and lets the subclass set up columns before renderers are assigned. Node
 * changes go straight into the inner model's Vector and fire a full data change. The sorter picks
 * a comparator per column: labels for column 0 and numbers for the two count columns.
 */
package nlk.listView.gui;

import core.util.I18N;

import java.awt.Component;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import nlk.base.Node;

import us.quadenia.swing.TableSorter;

public abstract class NodeTable extends JTable
{

   public static class NodeTableModel extends AbstractTableModel
   {

      public NodeTableModel()
      {
      }


      public int getRowCount()
      {
         return _nodeList.size();
      }

      public int getColumnCount()
      {
         // three columns: Node | In(n) | Out (n)
         return 3;
      }


      /**
       * Recounts connections on every call by walking the enumeration, so the count always follows
       * the node's current connections with no cached state. Column 0 returns the Node itself,
       * which the column 0 renderer and the label comparator both work on.
       */
      public Object getValueAt(int row, int column)
      {
         Node node = (Node)_nodeList.elementAt(row);
         int count = 0;
         if (column == 0)
         {
            return node;
         }
         else if (column == 1)
         {
            // In(n):  number of incoming connections
            Enumeration en = node.getIncomingConnectionRefs();
            while (en.hasMoreElements())
            {
               count++;
               en.nextElement();
            }
            return (count);
         }
         else if (column == 2)
         {
            Enumeration en = node.getOutgoingConnectionRefs();
            while (en.hasMoreElements())
            {
               count++;
               en.nextElement();
            }

            return count;
         }
         // Not reached with the three columns reported by getColumnCount.
         return null;
      }


      public void addNode(Node node)
      {
         // There is no duplicate check, so adding a node twice shows it in two rows.
         _nodeList.add(node);
         fireTableDataChanged();
      }


      public void removeNode(Node node)
      {
         // Vector.remove drops only the first equal element; a node not in the list leaves it
         // unchanged, but a change event still fires.
         _nodeList.remove(node);
         fireTableDataChanged();
      }


      public Node getNodeAt(int index)
      {
         return (Node)_nodeList.elementAt(index);
      }


      public void updateNode(Node node)
      {
         fireTableDataChanged();
      }


      private Vector _nodeList = new Vector();
   }


   protected class NodeTableSorter extends TableSorter
   {

      protected NodeTableSorter()
      {
         _comparator = new Comparator()
         {
            public int compare(Object obj1, Object obj2)
            {
               // Any pair that is not two Nodes compares as equal. Labels compare ignoring case,
               // so "apple" sorts before "Banana".
               if (  (obj1 instanceof Node) &&
                     (obj2 instanceof Node))
               {
                  String lblA =
                     ((Node)obj1).getLabel();
                  String lblB =
                     ((Node)obj2).getLabel();
                  return String.CASE_INSENSITIVE_ORDER.compare(lblA, lblB);
               }
               else
               {
                  return 0;
               }
            }
         };
      }


      protected Comparator getComparator (int column)
      {
         // The count columns compare numerically, so a count of 3 sorts before 10; a new
         // comparator is built on each call.
         if (  column == 1 ||
               column == 2)
         {
            return new NumberComparator();
         }
         else
         {
            return _comparator;
         }
      }

      private Comparator _comparator;
   }

   private static class NumberComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         int n1=0, n2=0;
        // Two Strings are parsed and two Integers unboxed; any other pairing, including one of
        // each, leaves both at 0 and compares as equal. For example, Integers 3 and 10 give -7, so
        // 3 sorts first.
        if ( (o1 instanceof String) && (o2 instanceof String) )
        {
          n1 = Integer.parseInt((String)o1);
          n2 = Integer.parseInt((String)o2);
        }
        else if ( (o1 instanceof Integer) && (o2 instanceof Integer) )
        {
          n1 = ((Integer)o1).intValue();
          n2 = ((Integer)o2).intValue();
        }
        return n1-n2;

      }
   }



   /**
    * initI18N runs first so setupColumns can use the strings it loads. Both hooks run before the
    * subclass constructor body and its field initializers, so their implementations cannot rely on
    * subclass fields set there.
    */
   public NodeTable ()
   {
      initI18N();
      initComponents();
   }


   protected abstract void initI18N();
   protected abstract void setupColumns();


   /**
    * Called once from initComponents; its result becomes the table's selection model, which
    * NodeListPanel casts back to DefaultListSelectionModel.
    */
   protected abstract DefaultListSelectionModel getTableSelectionModel();


   public NodeTableModel getNodeTableModel()
   {
      return _nodeTableModel;
   }


   public TableSorter getTableSorter ()
   {
      return _tableSorterModel;
   }


   protected void initComponents ()
   {
      _nodeTableModel = new NodeTableModel();
      _tableSorterModel = new NodeTableSorter();
      // The sorter is created without a model and given one here, before it is set on the table.
      _tableSorterModel.setTableModel(_nodeTableModel);
      _tableSelModel = getTableSelectionModel();

      // Setting the sorter as the model makes the JTable create its three columns from it.
      // setupColumns and setupCellRenderer then address those columns by index 0 to 2, so calling
      // them earlier would find no columns.
      setModel(_tableSorterModel);
      setSelectionModel(_tableSelModel);
      setColumnSelectionAllowed(false);
      setShowGrid(false);
      _tableSorterModel.setTableHeader(getTableHeader());
      getTableHeader().setReorderingAllowed(false);

      setupColumns();
      setupCellRenderer();
      setRowMargin(2);
   }


   protected void setupCellRenderer()
   {
      TableColumnModel cm = getTableHeader().getColumnModel();
      TableCellRenderer tcr = new DefaultTableCellRenderer()
      {
         public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSel,
            boolean hasFocus,
            int row, int col)
         {
            // Builds a new centered label for each cell. The label is opaque, and so painted in
            // the selection colors, only on selected rows; otherwise the table background shows
            // through.
            JLabel label = new JLabel(value.toString());
            label.setHorizontalAlignment(JLabel.CENTER);
            if (isSel)
            {
               label.setOpaque(true);
               label.setBackground(table.getSelectionBackground());
               label.setForeground(table.getSelectionForeground());
            }

            return label;
         }
      };

      // Both count columns share one centered renderer instance.
      cm.getColumn(1).setCellRenderer(tcr);
      cm.getColumn(2).setCellRenderer(tcr);

      // concepts are rendered with a math table cell renderer
      cm.getColumn(0).setCellRenderer(new MathTableCellRenderer());
   }



   private NodeTableModel _nodeTableModel;
   /**
    * Protected and null until a subclass assigns it.
    */
   protected I18N _i18n = null;

   private DefaultListSelectionModel _tableSelModel;
   private TableSorter _tableSorterModel;
}

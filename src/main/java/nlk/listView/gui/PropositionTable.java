/*
 * Lists propositions as concept, linking phrase, concept, with every column drawn by one math cell
 * renderer and sorted by node label. The constructor loads a shared I18N bundle. initComponents
 * then wraps the proposition model in a sorter used as the table model, installs a fresh selection
 * model, and sets headers and renderers on the columns the model creates. Changes to the list go
 * through the inner model, which fires a full data change each time.
 */
package nlk.listView.gui;

import core.util.I18N;

import java.awt.Component;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import nlk.base.Node;
import nlk.base.Proposition;

import us.quadenia.swing.TableSorter;

public class PropositionTable extends JTable
{

   public static class PropositionTableModel extends AbstractTableModel
   {

      public PropositionTableModel()
      {
      }


      public int getRowCount()
      {
         return _propositionList.size();
      }

      public int getColumnCount()
      {
         return 3;
      }


      public Object getValueAt(int row, int column)
      {
         Proposition prop = (Proposition)_propositionList.elementAt(row);
         // Cells hold Nodes rather than strings, so the comparator and renderer receive Nodes. The
         // layout assumes at least two nodes: for [A, L, B] the row shows A, L, B. With two nodes,
         // columns 1 and 2 both show nodes[1]; with four, column 2 shows nodes[3] and nodes[2]
         // appears in no column.
         Node [] nodes = prop.getNodes();
         String str = "";

         if (column == 0)
         {
            // concept A
            return (nodes[0]);
         }
         else if (column == 1)
         {
            // linking phrase
              return nodes[1];
          }
         else if (column == 2)
         {
            // concept B
            return (nodes[nodes.length - 1]);
         }

         // Not reached with the three columns reported by getColumnCount.
         return null;
      }


      public void addProposition(Proposition prop)
      {
         // Appends without a duplicate check, and each add fires a full refresh.
         _propositionList.add(prop);
         fireTableDataChanged();
      }


      public void removeProposition(Proposition prop)
      {
         // Removes only the first equal entry; an absent proposition leaves the list unchanged but
         // still fires a change.
         _propositionList.remove(prop);
         fireTableDataChanged();
      }


      public Proposition getPropositionAt(int index)
      {
         return (Proposition)_propositionList.elementAt(index);
      }


      public void updateProposition(Proposition prop)
      {
         fireTableDataChanged();
      }


      private Vector _propositionList = new Vector();
   }


   public static class CustomTableSorter extends TableSorter
   {
      public CustomTableSorter (TableModel tableModel)
      {
         super(tableModel);
      }


      /**
       * Every column, the linking phrase included, uses the same label comparator, since all cells
       * hold Nodes.
       */
      public Comparator getComparator (int column)
      {
         return _comparator;
      }


      private Comparator _comparator = new Comparator()
      {
         public int compare(Object obj1, Object obj2)
         {
            // Any pair that is not two Nodes compares as equal. Labels compare ignoring case, so
            // "apple" sorts before "Banana".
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


   public PropositionTable ()
   {
      // initI18N must run first because setupColumns reads the header strings from _i18n.
      initI18N();
      initComponents();
   }


   public PropositionTableModel getPropositionTableModel()
   {
      return _propTableModel;
   }


   public TableSorter getTableSorter ()
   {
      return _tableSorterModel;
   }


   protected void initComponents ()
   {
      _propTableModel = new PropositionTableModel();
      _tableSorterModel = new CustomTableSorter(_propTableModel);
      _tableSelModel = new DefaultListSelectionModel();

      // Setting the model creates the three columns that setupColumns and setupCellRenderer then
      // address by index.
      setModel(_tableSorterModel);
      setSelectionModel(_tableSelModel);
      setColumnSelectionAllowed(false);
      setShowGrid(false);
      _tableSorterModel.setTableHeader(getTableHeader());
      getTableHeader().setReorderingAllowed(false);

      setupColumns();
      setupCellRenderer();
   }


   protected void setupCellRenderer()
   {
      TableColumnModel cm = getTableHeader().getColumnModel();

      // ordinary string cell renderer
      TableCellRenderer tcr = new DefaultTableCellRenderer()
      {
         public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSel,
            boolean hasFocus,
            int row, int col)
         {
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


      // render it as a math string
      TableCellRenderer mcr = new MathTableCellRenderer();

      // One renderer instance serves all three columns.
      cm.getColumn(0).setCellRenderer(mcr);
      cm.getColumn(1).setCellRenderer(mcr);
      cm.getColumn(2).setCellRenderer(mcr);
   }



   /**
    * Static and synchronized, so the bundle is created once and shared by all tables, even when
    * several are built from different threads.
    */
   protected static synchronized void initI18N()
   {
      if (_i18n == null)
      {
         String bundlePath =
            "nlk.listView.encodings.ListViewMod";
         _i18n = new I18N(bundlePath);
      }
   }


   private void setupColumns()
   {
      // Both concept columns use one header string, and the middle column gets the linking phrase
      // header.
      String concHeader = _i18n.getString("PropTable_Header_Concept");
      TableColumnModel cm = getTableHeader().getColumnModel();
      cm.getColumn(0).setHeaderValue(concHeader);
      cm.getColumn(1).setHeaderValue(_i18n.getString("PropTable_Header_LPhrase"));
      cm.getColumn(2).setHeaderValue(concHeader);
}


   /**
    * Shared by all instances; null until the first constructor call.
    */
   private static I18N _i18n = null;
   private PropositionTableModel _propTableModel;
   private DefaultListSelectionModel _tableSelModel;
   private TableSorter _tableSorterModel;
}

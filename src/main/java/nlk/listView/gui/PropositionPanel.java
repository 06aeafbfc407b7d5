/*
 * Stacks an InsertPropositionPanel above a scrollable PropositionTable that it creates itself, and
 * passes proposition changes on to the table's model. Null propositions are ignored on add and
 * remove. Selection listeners attach to the table's selection model. getSelectedPropositions maps
 * selected view rows through the sorter back to propositions in the unsorted model.
 */
package nlk.listView.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

import nlk.base.Proposition;

import us.quadenia.swing.TableSorter;

public class PropositionPanel extends JPanel
{
   private PropositionTable _propTable;
   private JScrollPane _propTableScrollPane;
   private TableSorter _tableSorterModel;
   private DefaultListSelectionModel _tableSelModel;
   private PropositionTable.PropositionTableModel _propTableModel;
   protected InsertPropositionPanel _insertPropPanel;

   public PropositionPanel()
   {
      initComponents();
   }

   public void initComponents()
   {
      _propTable = new PropositionTable();
      _propTableModel = _propTable.getPropositionTableModel();
      _tableSorterModel = _propTable.getTableSorter();
      // PropositionTable installs a plain DefaultListSelectionModel, so this cast holds.
      _tableSelModel = (DefaultListSelectionModel)_propTable.getSelectionModel();
      _propTableScrollPane = new JScrollPane(_propTable);
      _propTableScrollPane.getViewport().setBackground(Color.white);
      _insertPropPanel = new InsertPropositionPanel();

      setLayout(new GridBagLayout ());
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridx = 0;
      // The table sits in row 1, below the insert panel, and with weighty 1 it takes all the extra
      // height.
      gbc.gridy = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 1.;
      add(_propTableScrollPane, gbc);

      // gridx and weightx carry over from the table's settings, and only fill, anchor, row and
      // vertical weight change. The insert panel therefore spans the full width at its own height.
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.SOUTHWEST;
      gbc.gridy = 0;
      gbc.weighty = 0;
      add(_insertPropPanel, gbc);
   }


   public void addProposition(Proposition prop)
   {
      // Prints every call to standard output, null included, since this runs before the null
      // check.
      System.out.println(
         "PropositionPanel :: addProposition [" + prop + "]" );

      if (prop == null)
      {
         return;
      }

      _propTableModel.addProposition(prop);
   }


   public void removeProposition(Proposition prop)
   {
      if (prop == null)
      {
         return;
      }
      _propTableModel.removeProposition(prop);
   }


   public void updateProposition(Proposition prop)
   {
      // There is no null check here; it only refreshes all rows.
      _propTableModel.updateProposition(prop);
   }


   public Vector getSelectedPropositions()
   {
      Vector vAux = new Vector();

      // On an empty selection, both ends are -1, the loop finds nothing selected, and an empty
      // Vector is returned.
      int minIndex = _tableSelModel.getMinSelectionIndex();
      int maxIndex = _tableSelModel.getMaxSelectionIndex();
      for (int i = minIndex; i <= maxIndex; i++)
      {
         if (_tableSelModel.isSelectedIndex(i))
         {
            // Converts the displayed row to the model row, so sorting does not change which
            // proposition is returned.
            int realIndex = _tableSorterModel.modelIndex(i);
            vAux.add(_propTableModel.getPropositionAt(realIndex));
         }
      }

      return vAux;
   }


   public void addSelectionListener (ListSelectionListener lsl)
   {
      _tableSelModel.addListSelectionListener(lsl);
   }


   public void removeSelectionListener (ListSelectionListener lsl)
   {
      _tableSelModel.removeListSelectionListener(lsl);
   }
}

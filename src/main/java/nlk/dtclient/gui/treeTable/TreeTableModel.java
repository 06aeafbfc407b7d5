package nlk.dtclient.gui.treeTable;

import javax.swing.tree.TreeModel;

/**
 * A tree whose nodes also have column values, shown by a JTreeTable: one row per visible node, the
 * tree itself in the column whose class is TreeTableModel.class.
 */
public interface TreeTableModel extends TreeModel {

    public int getColumnCount();

    public String getColumnName(int column);

    /** TreeTableModel.class for the column that shows the tree. */
    public Class getColumnClass(int column);

    public Object getValueAt(Object node, int column);

    public boolean isCellEditable(Object node, int column);

    public void setValueAt(Object value, Object node, int column);
}

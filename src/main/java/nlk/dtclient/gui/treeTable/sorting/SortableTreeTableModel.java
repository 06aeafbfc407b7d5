package nlk.dtclient.gui.treeTable.sorting;

import nlk.dtclient.gui.treeTable.TreeTableModel;

/**
 * A tree table model whose nodes can be put in the order of one column; the children of every node
 * are sorted, so replies stay under the message they answer.
 */
public interface SortableTreeTableModel extends TreeTableModel {

    public void sortByColumn(int column, boolean ascending);
}

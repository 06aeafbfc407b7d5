package nlk.dtclient.gui.treeTable;

/**
 * Told by a JTreeTableSelectionNotifier when the selected row of a tree table changes.
 */
public interface SelectionListener {

    /** A row is selected; obj is the user object of its tree node. */
    public void selectionChanged(Object obj);

    /** No row is selected any more. */
    public void allUnselected();
}

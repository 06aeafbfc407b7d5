package nlk.util;

/**
 * Something a drag can be dropped on (a tree node, a thumbnail). While a drag is over it, it is
 * marked pseudo-selected so that it is drawn as the drop target without changing the real
 * selection.
 */
public interface DropSelection
{
    /**
     * Changes only how the item is drawn, never the real selection.
     */
    public void setPseudoSelected(boolean sel);

    public boolean isPseudoSelected();
}

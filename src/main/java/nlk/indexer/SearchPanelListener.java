package nlk.indexer;

/**
 * Told by the search panel about its buttons, so that the window holding it can react.
 */
public interface SearchPanelListener {

    /** The panel changed its layout and wants to be repainted. */
    void refreshSearchPanel();

    /** The close button was pressed. */
    void closeClicked();

    /** The show/hide restrictions button was pressed; nowShowing is the new state. */
    void showClicked(boolean nowShowing);
}

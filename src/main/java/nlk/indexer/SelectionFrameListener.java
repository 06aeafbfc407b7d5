package nlk.indexer;

/**
 * Told by a SelectionFrame when its selection of types and fields changes.
 */
public interface SelectionFrameListener {

    /**
     * Called for user changes only, never for setBoxes.
     */
    void itemChanged();
}

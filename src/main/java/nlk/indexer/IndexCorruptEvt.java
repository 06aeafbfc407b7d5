package nlk.indexer;

/**
 * This event object is to implement the thrown Exception
 * for the case when the index is corrupt.
 *
 */
public class IndexCorruptEvt extends Throwable {
    /**
     * The indexPath of the corrupt index, if this is known.
     */
    private String _indexPath;
    
    /**
     * Constructs a new IndexCorruptEvt.
     */
    public IndexCorruptEvt() {}

    /**
     * Constructs a new IndexCorruptEvt with the corrupt indexPath.
     */
    public IndexCorruptEvt(String indexPath) {
        // default constructor
        this();
        // The path stays null when the no-argument constructor is used.
        _indexPath = indexPath;
    }
    
    /**
     * Returns the indexPath if it is known.
     */
    public String getIndexPath() { return _indexPath; }
}

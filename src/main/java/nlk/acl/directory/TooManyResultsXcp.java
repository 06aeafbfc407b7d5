package nlk.acl.directory;

import java.util.Vector;

/**
 * A directory search found more principals than the directory returns at once; the principals
 * found up to the limit are in _partialResults.
 */
public class TooManyResultsXcp extends DirectoryXcp
{
    /**
     * A null list counts as 0 results and becomes an empty Vector. A non-null list is kept as
     * passed, not copied.
     */
    public TooManyResultsXcp(Vector partialResults)
    {
        super("too many results: " + (partialResults == null ? 0 : partialResults.size()));
        _partialResults = (partialResults != null) ? partialResults : new Vector();
    }

    public final Vector _partialResults;
    private static final long serialVersionUID = -5212968427216009301L;
}

/*
 * Carries one search result and the nodes chosen for a drag as drag-and-drop or clipboard data. It
 * offers two flavors built from fixed names and accepts a flavor by its human-presentable name
 * alone. For any flavor asked, it returns the node vector; the search result itself is read
 * through getProposition.
 */
package nlk.indexer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

public class TransferableProposition implements Transferable
{
    /**
     * A null result is rejected, while a null node vector is stored and later returned as the
     * transfer data.
     */
    public TransferableProposition(SearchResult proposition,
                                   Vector nodesToDrag)
    {
        if (proposition == null)
            throw new NullPointerException("propositionName");
        _proposition = proposition;
        _propositionEntities = nodesToDrag;
        // The static flavors are built at class loading, before any constructor runs, so this
        // array holds two non-null flavors.
        _dataFlavors = new DataFlavor[] {
            _transferablePropositionFlavor
            , _propositionFlavor
            };
    }


    public SearchResult getProposition() { return _proposition;   }

    public Object getTransferData(DataFlavor df)
    {
        return _propositionEntities;
    }

    public boolean isDataFlavorSupported(DataFlavor df)
    {
        // Matching is by presentable name only, so any flavor carrying one of the two names
        // passes, whatever its class or MIME type.
        return ( df.getHumanPresentableName().equals(_TRANSFERABLE_NAME)
                 || df.getHumanPresentableName().equals(_PROPOSITION_NAME)
                 );
    }
    public DataFlavor[] getTransferDataFlavors()
    {
        return _dataFlavors;
    }
// let's define our own 'DataFlavor':
    public static String _TRANSFERABLE_NAME =
        "TransferableProposition";
    public static String _PROPOSITION_NAME =
        "Proposition";
    /**
     * Static initializers run in textual order, so the names above are set before these flavors
     * use them.
     */
    public static DataFlavor _transferablePropositionFlavor
    = new DataFlavor(TransferableProposition.class, _TRANSFERABLE_NAME );
    public static DataFlavor _propositionFlavor
    = new DataFlavor(SearchResult.class, _PROPOSITION_NAME );


    /** The flavors this Transferable supports */
    private DataFlavor[] _dataFlavors;
    private SearchResult _proposition;
    private Vector _propositionEntities;
}

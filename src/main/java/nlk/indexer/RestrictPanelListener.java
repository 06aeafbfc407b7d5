package nlk.indexer;

/**
 * Told by the RestrictPanel whenever the effective search restriction changes.
 */
public interface RestrictPanelListener {

    /**
     * @param local search My Cmaps (the local index)
     * @param places search the places (index servers and servers)
     * @param web search the web
     * @param folderRestricted the search is limited to chosen folders
     * @param typeOrFieldRestricted the search is limited to resource types or fields
     */
    void searchChanged(boolean local, boolean places, boolean web, boolean folderRestricted,
                       boolean typeOrFieldRestricted);
}

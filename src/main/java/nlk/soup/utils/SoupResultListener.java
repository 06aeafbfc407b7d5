package nlk.soup.utils;

import nlk.indexer.ResultListener;

/**
 * Receives the soups found by a search (as ResultListener results) and is told when the search
 * starts and ends, to show its progress.
 */
public interface SoupResultListener extends ResultListener {

    /**
     * Called when a search for soups begins.
     */
    public void startSearchingForSoupsProgressBar();

    /**
     * Called when that search ends.
     */
    public void stopSearchingForSoupsProgressBar();
}

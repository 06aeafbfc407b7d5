/*
 * Abstract base holding state shared by the search types: a stop-word list, searcher array and
 * index directory, defaulting to ./ISIndicies/.
 */
package nlk.IndexServer.search;

import org.apache.lucene.search.Searcher;

public abstract class ISSearch {
    protected String[] _stopWords = {"apofls", "fjjfsl", "9ewfls"};
    protected Searcher[]_searchers = null;
    protected String _indexDirectory = "./ISIndicies/";
    
    public ISSearch() {
    }

    public ISSearch( String id ) {
        _indexDirectory = id;
    }

}

/*
 * Adds one web search result to a search panel that is built with the search view's resource
 * bundle and null for its other three arguments, and expects exactly one row in its _src
 * component's model.
 */
package nlk.searchView;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import core.util.I18N;
import nlk.base.MIMEType;
import nlk.indexer.WebSearchResult;

public class SearchPanelTest
{
    @Test
    public void webHitIsListed() throws Exception
    {
        SearchPanel panel = new SearchPanel(new I18N("nlk.searchView.encodings.SearchView"), null, null, null);

        panel.addResult(new WebSearchResult("Example", "http://www.example.com/", "a page", new MIMEType("text/html"), 1f, null));

        assertEquals(1, panel._src._model.getRowCount());
    }
}

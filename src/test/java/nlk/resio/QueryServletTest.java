package nlk.resio;

import static org.junit.Assert.assertTrue;

import nlk.indexer.ResourceSearchResult;

import org.junit.Test;

public class QueryServletTest
{
    /** A url holding markup characters shows as its text, not as markup. */
    @Test
    public void urlOfAResultIsWrittenAsText()
    {
        ResourceSearchResult rsr = new ResourceSearchResult("Map", "", null, "srv1", "pid1", "rid1",
                                                            Float.valueOf(1), null, "<url:http://h/a?b=1&c<d/>");
        String line = new QueryServlet().addResult(0, rsr);
        assertTrue(line, line.contains("http://h/a?b=1&amp;c&lt;d"));
    }
}

/*
 * Adds a resource whose other-type info starts with the CLIP_ART tag to a results component built
 * with mode 1, and checks that only that leading tag is removed.
 */
package nlk.searchView;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import core.util.I18N;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

public class SearchResultsCompTest
{
    @Test
    public void clipArtModeStripsOnlyTheClipArtTag() throws Exception
    {
        SearchResultsComp comp = new SearchResultsComp(new I18N("nlk.searchView.encodings.SearchView"), null, null, null, 1);
        ResourceInfo ri = new ResourceInfo("sun", "", "owner", "creator", new MIMEType("image/gif"));
        ri.cacheServerId(new ObjectId());
        // Three pipe-separated fields; "CLIP_ART|nature|sky" must become "nature|sky", so the tag
        // and the one separator after it go while the other tags stay.
        ri.setResourceOtherTypeInfo("CLIP_ART|nature|sky");
        Vector v = new Vector();
        v.add(ri);

        comp.addResources(v);

        assertEquals("nature|sky", ri.getResourceOtherTypeInfo());
    }
}

/*
 * Checks that CXLExporter.addNodeStyles writes exactly one background-image attribute, with the
 * value "none", for a concept style sheet that names a bitmap with draw mode 1.
 */
package nlk.xml;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import nlk.base.GraphicalConcept;
import nlk.base.ObjectId;
import nlk.base.StyleSheet;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Node styles written by CXLExporter become the attributes of one appearance element.
 */
public class CXLExporterTest
{
    @Test
    public void backgroundImageNotDrawnIsWrittenOnce()
    {
        String type = GraphicalConcept.getEntityStyleType() + ".";
        StyleSheet ss = new StyleSheet();
        // Keys are the concept style type plus a dot plus the property name, the same prefix that
        // is passed to addNodeStyles.
        ss.put(type + "background.bitmap", "image-1");
        ss.put(type + "background.bitmap.draw_mode", Integer.valueOf(1));
        Hashtable htExtraInfo = new Hashtable();
        // The extra info carries an empty "Images" table.
        htExtraInfo.put("Images", new Hashtable());
        AttributesImpl atts = new AttributesImpl();

        CXLExporter.addNodeStyles(atts, ss, type, new ObjectId(), htExtraInfo);

        int count = 0;
        // The attributes are counted by name because AttributesImpl accepts duplicate names, and
        // getValue would only show the first one.
        for (int i = 0; i < atts.getLength(); i++)
            if (atts.getQName(i).equals("background-image"))
                count++;
        assertEquals(1, count);
        assertEquals("none", atts.getValue("background-image"));
    }
}

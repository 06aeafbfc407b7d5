/*
 * Writes several kinds of values into an XmlProperties file, then reads them back through a second
 * instance on the same path. The text holds XML special characters, CR LF and a tab, so the round
 * trip checks their escaping. An Integer and a Vector must come back with their types. A
 * non-String key, Integer 7, must come back under its text "7".
 */
package edu.cyverix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlPropertiesTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Values written by put/remove are what a new XmlProperties reads back from the file. */
    @Test
    public void roundTrip() throws Exception {
        String path = new File(_tmp.getRoot(), "profile.xml").getPath();
        XmlProperties props = new XmlProperties(path);
        // The quotes, angle brackets, ampersand and control characters must survive writing to XML
        // and parsing back unchanged.
        String text = "a <b> & \"c\"\r\nline\ttab";
        Vector<Object> list = new Vector<Object>();
        list.add("x");
        list.add(Integer.valueOf(3));
        props.put("text", text);
        props.put("port.number", Integer.valueOf(8080));
        props.put("list", list);
        // A key given as an object is stored under its text, so it is read back below as "7".
        props.put(Integer.valueOf(7), "key given as an object");
        props.put("gone", "soon");
        // remove hands back the value it removed.
        assertEquals("soon", props.remove("gone"));

        // The file is reread with no explicit save, so every put and remove above must already be
        // on disk.
        XmlProperties read = new XmlProperties(path);
        assertEquals(text, read.get("text"));
        assertEquals(Integer.valueOf(8080), read.get("port.number"));
        assertEquals(list, read.get("list"));
        assertEquals("key given as an object", read.get("7"));
        assertNull(read.get("gone"));
    }
}

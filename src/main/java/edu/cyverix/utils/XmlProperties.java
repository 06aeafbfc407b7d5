package edu.cyverix.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Properties kept in an XML file. Keys are strings (other key objects are stored under their
 * string form). A String value is stored as text; any other Serializable value is stored
 * serialized, in Base64, and comes back as an equal object. Every put and remove writes the whole
 * file again, so the file always holds the current values. Without a file name the properties
 * live in memory only.
 *
 * <pre>
 * &lt;properties&gt;
 *   &lt;entry key="server.rootfolder" type="string"&gt;/home/u/My Cmaps&lt;/entry&gt;
 *   &lt;entry key="port.number" type="serialized"&gt;rO0ABXNy...&lt;/entry&gt;
 * &lt;/properties&gt;
 * </pre>
 */
public class XmlProperties
{
    /** Properties in memory only, not kept in any file. */
    public XmlProperties()
    {
        // With no file name, save returns at once and nothing is ever written.
        _pathname = null;
    }

    /**
     * Properties kept in the file pathname, read now when it exists (otherwise it is written on
     * the first change).
     *
     * @throws XmlPropertiesException when the existing file cannot be read
     */
    public XmlProperties(String pathname) throws XmlPropertiesException
    {
        if (pathname == null)
            throw new NullPointerException("pathname");
        _pathname = pathname;
        File f = new File(pathname);
        // A missing file is not created here; the first put, or a remove that removes something,
        // writes it.
        if (f.exists())
            load(f);
    }

    /** The value stored under key, or null. */
    public synchronized Object get(Object key)
    {
        if (key == null)
            return null;
        // Keys are looked up by their string form, so the Integer 5 and the String "5" reach the
        // same entry.
        return _values.get(key.toString());
    }

    /**
     * Stores value under key and writes the file. A null value removes the key.
     *
     * @return the value stored before, or null
     */
    public synchronized Object put(Object key, Serializable value) throws XmlPropertiesException
    {
        if (key == null)
            throw new NullPointerException("key");
        // A Hashtable cannot hold null values, so a null value turns into a remove.
        if (value == null)
            return remove(key);
        // Set in memory first; if save then throws, the new value stays in memory but not in the
        // file.
        Object old = _values.put(key.toString(), value);
        save();
        return old;
    }

    /**
     * Removes key and writes the file.
     *
     * @return the value removed, or null
     */
    public synchronized Object remove(Object key) throws XmlPropertiesException
    {
        if (key == null)
            return null;
        Object old = _values.remove(key.toString());
        // Removing a key that is not there writes nothing.
        if (old != null)
            save();
        return old;
    }

    private void load(File f) throws XmlPropertiesException
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references stay reference nodes instead of being replaced by their text while
            // parsing.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(f);
            // Finds entry elements at any depth, in document order; when a key appears twice, the
            // later entry wins.
            NodeList entries = doc.getDocumentElement().getElementsByTagName(ENTRY);
            for (int i = 0; i < entries.getLength(); i++) {
                Element e = (Element) entries.item(i);
                // A missing key attribute gives the empty string, which then becomes a key too.
                String key = e.getAttribute(KEY);
                String type = e.getAttribute(TYPE);
                String text = e.getTextContent();
                // Any type other than "serialized", including a missing type, is read as text.
                if (TYPE_SERIALIZED.equals(type))
                    _values.put(key, deserialize(text.trim()));
                else
                    _values.put(key, text);
            }
        }
        catch (Exception xcp) {
            // Any failure, including a class that cannot be deserialized, ends the load; entries
            // read before it stay in memory.
            throw new XmlPropertiesException("could not read " + f.getPath() + ": " + xcp.getMessage(), xcp);
        }
    }

    private void save() throws XmlPropertiesException
    {
        if (_pathname == null)
            return;
        File f = new File(_pathname);
        File tmp = new File(_pathname + ".tmp");
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
            try {
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                w.write("<" + ROOT + ">\n");
                // Copied into a TreeMap so that entries are written sorted by key, independent of
                // hash order.
                for (Map.Entry<String, Serializable> en : new TreeMap<String, Serializable>(_values).entrySet()) {
                    Serializable value = en.getValue();
                    // A String holding characters XML 1.0 cannot contain, such as U+0001, is
                    // stored serialized instead, so it still comes back unchanged.
                    boolean asText = value instanceof String && isXmlText((String) value);
                    w.write("  <" + ENTRY + " " + KEY + "=\"" + escape(en.getKey(), true) + "\" " + TYPE + "=\""
                            + (asText ? TYPE_STRING : TYPE_SERIALIZED) + "\">");
                    w.write(asText ? escape((String) value, false) : serialize(value));
                    w.write("</" + ENTRY + ">\n");
                }
                w.write("</" + ROOT + ">\n");
            }
            finally {
                w.close();
            }
            // Written to a temporary file and then moved, so a failed write leaves the previous
            // file in place.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException xcp) {
            throw new XmlPropertiesException("could not write " + _pathname + ": " + xcp.getMessage(), xcp);
        }
    }

    private static String serialize(Serializable value) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Serializable deserialize(String text) throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)));
        try {
            // readObject creates the classes the stream names; a class that is not on the class
            // path throws ClassNotFoundException and ends the load.
            return (Serializable) in.readObject();
        }
        finally {
            in.close();
        }
    }

    /** Whether every character of s may appear in XML 1.0 text. */
    private static boolean isXmlText(String s)
    {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // XML 1.0 allows no control characters below U+0020 except tab, LF and CR.
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                return false;
            // U+FFFE and U+FFFF are not XML characters.
            if (c == 0xFFFE || c == 0xFFFF)
                return false;
        }
        return true;
    }

    /**
     * Escapes markup characters; CR (and in attributes also LF and TAB) become character
     * references so that the parser's line-end and attribute normalization leaves them as they
     * were.
     */
    private static String escape(String s, boolean attribute)
    {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                // Escaped so that "]]>" never appears in text content.
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                // A literal CR would become LF through the parser's line-end handling.
                case '\r': sb.append("&#13;"); break;
                // In attribute values the parser turns LF and TAB into spaces, so they are written
                // there as references.
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static final String ROOT = "properties";
    private static final String ENTRY = "entry";
    private static final String KEY = "key";
    private static final String TYPE = "type";
    private static final String TYPE_STRING = "string";
    private static final String TYPE_SERIALIZED = "serialized";

    private final String _pathname;
    private final Hashtable<String, Serializable> _values = new Hashtable<String, Serializable>();
}

package us.quadenia.cmapsearch.util.parsers;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nlk.wsServer.util.EnhancedEncMapParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a concept map in CXL (as CXLExporter writes it: a cmap element whose map holds a
 * concept-list, a linking-phrase-list and a connection-list) into its concepts, linking phrases
 * and propositions, and answers the structure questions of EnhancedEncMapParser about it: root
 * concept, concepts with the most downstream concepts, and the concepts up and down from each.
 *
 * A proposition is a concept, a linking phrase it connects to and a concept the linking phrase
 * connects to; a direct connection between two concepts is a proposition without linking
 * phrase. The root concept is the one the map's root-id names; a map without one has as root
 * the concept that nothing points to with the most downstream concepts (the first of them).
 * A map that cannot be read has no concepts.
 */
public class CXLMapParser extends EnhancedEncMapParser
{
    public CXLMapParser(String cxl)
    {
        this(new CXLReader(cxl));
    }

    /**
     * Private so that one reader feeds both the super call and _propositions; the call to super
     * must come first, which leaves no room to make the reader as a local before it.
     */
    private CXLMapParser(CXLReader reader)
    {
        super(reader.encode());
        // encode() already ran inside the super call, so the propositions are filled by now;
        // before encode() the reader's list is empty.
        _propositions = reader.getPropositions();
    }

    /**
     * The propositions of the map in the order of its connections: each a {concept, linking
     * phrase, concept} triple, the linking phrase null for a direct connection.
     */
    public String[][] getPropositions()
    {
        // Each triple is cloned so that callers cannot change the stored propositions.
        String[][] copy = new String[_propositions.length][];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = _propositions[i].clone();
        }
        return copy;
    }

    private final String[][] _propositions;

    /**
     * Reads the CXL and writes it in the sectioned form EnhancedEncMapParser reads:
     * MapName[..]#Concepts[a;b;..]#LinkingPhrases[..]#Relations[up|down;..]#RootConcepts[i].
     */
    private static class CXLReader
    {
        CXLReader(String cxl)
        {
            try {
                read(cxl);
            }
            catch (Exception xcp) {
                System.out.println("CXLMapParser: could not read the map: " + xcp);
                // Whatever was read before the failure is dropped, giving a map with no concepts,
                // links or root id.
                _mapName = "";
                _concepts.clear();
                _lPhrases.clear();
                _links.clear();
                _rootId = null;
            }
        }

        private void read(String cxl) throws Exception
        {
            if (cxl == null) {
                throw new IllegalArgumentException("no CXL");
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(false);
            dbf.setValidating(false);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception xcp) {
                // a parser without these features is left with its own entity handling
            }
            try {
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception xcp) {
                // a parser without this feature reads no external DTD anyway
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // errors are thrown, not printed
            db.setErrorHandler(new DefaultHandler() {
                // Only fatal errors stop the parse; DefaultHandler ignores warnings and
                // recoverable errors.
                public void fatalError(SAXParseException e) throws SAXParseException
                {
                    throw e;
                }
            });
            Document doc = db.parse(new InputSource(new StringReader(cxl)));

            Element root = doc.getDocumentElement();
            // Only direct children are searched, and names are compared with their prefix as
            // written since the parser is not namespace aware; a title under a prefix other than
            // dc gives an empty map name.
            Element map = firstChild(root, "map");
            if (map == null) {
                throw new IllegalArgumentException("no map element");
            }
            // DOM returns an empty string for an absent attribute, so hasAttribute tells a missing
            // root-id from an empty one.
            _rootId = map.hasAttribute("root-id") ? map.getAttribute("root-id") : null;

            Element meta = firstChild(root, "res-meta");
            Element title = (meta == null) ? null : firstChild(meta, "dc:title");
            _mapName = (title == null) ? "" : title.getTextContent();

            // Labels get indexes in document order. A repeated id maps to its last element, while
            // both labels stay in the list.
            readNodes(firstChild(map, "concept-list"), "concept", _concepts, _conceptIds);
            readNodes(firstChild(map, "linking-phrase-list"), "linking-phrase", _lPhrases, _lPhraseIds);

            Element conns = firstChild(map, "connection-list");
            if (conns != null) {
                for (Element c : children(conns, "connection")) {
                    _links.add(new String[] {c.getAttribute("from-id"), c.getAttribute("to-id")});
                }
            }
        }

        String encode()
        {
            int n = _concepts.size();
            List<List<String>> up = new ArrayList<List<String>>();
            List<List<String>> down = new ArrayList<List<String>>();
            for (int i = 0; i < n; i++) {
                up.add(new ArrayList<String>());
                down.add(new ArrayList<String>());
            }

            for (String[] link : _links) {
                // Concept-to-concept links are direct propositions and concept-to-phrase links are
                // followed through the phrase; links starting at a phrase are read only by the
                // inner loop.
                Integer fromC = _conceptIds.get(link[0]);
                Integer toC = _conceptIds.get(link[1]);
                Integer toLp = _lPhraseIds.get(link[1]);
                if (fromC != null && toC != null) {
                    addProposition(up, down, fromC.intValue(), -1, toC.intValue());
                }
                else if (fromC != null && toLp != null) {
                    // every concept the linking phrase points to makes a proposition
                    for (String[] next : _links) {
                        // Every link leaving the phrase is paired with this one: a phrase with two
                        // incoming and two outgoing links to concepts makes four propositions. The
                        // scan is quadratic in the number of links.
                        Integer target = next[0].equals(link[1]) ? _conceptIds.get(next[1]) : null;
                        if (target != null) {
                            addProposition(up, down, fromC.intValue(), toLp.intValue(), target.intValue());
                        }
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("MapName[").append(clean(_mapName)).append("]");
            sb.append("#Concepts[").append(join(_concepts)).append("]");
            sb.append("#LinkingPhrases[").append(join(_lPhrases)).append("]");
            sb.append("#Relations[");
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(";");
                }
                // Per concept, up|down lists of "index,phrase" joined by '^', phrase -1 for a
                // direct link. For concepts A and B joined through phrase 0 this writes
                // "|1,0;0,0|".
                sb.append(String.join("^", up.get(i))).append("|").append(String.join("^", down.get(i)));
            }
            sb.append("]");

            // findRoot returns -1 only for a map without concepts, the one case that writes no
            // RootConcepts section.
            int rootIndex = findRoot(up, down);
            if (rootIndex >= 0) {
                sb.append("#RootConcepts[").append(rootIndex).append("]");
            }
            return sb.toString();
        }

        String[][] getPropositions()
        {
            return _propositions.toArray(new String[_propositions.size()][]);
        }

        private void addProposition(List<List<String>> up, List<List<String>> down, int from, int lp, int to)
        {
            down.get(from).add(to + "," + lp);
            up.get(to).add(from + "," + lp);
            _propositions.add(new String[] {_concepts.get(from), (lp < 0) ? null : _lPhrases.get(lp),
                                            _concepts.get(to)});
        }

        private int findRoot(List<List<String>> up, List<List<String>> down)
        {
            // A root-id naming a linking phrase or an unknown id falls back to the search below.
            if (_rootId != null && _conceptIds.containsKey(_rootId)) {
                return _conceptIds.get(_rootId).intValue();
            }
            int root = -1;
            for (int i = 0; i < _concepts.size(); i++) {
                // Strict > keeps the first of equal candidates. With A pointing to B and a lone C,
                // A wins with one downstream concept; when every concept has an incoming link,
                // concept 0 is chosen.
                if (up.get(i).isEmpty() && (root < 0 || down.get(i).size() > down.get(root).size())) {
                    root = i;
                }
            }
            return (root < 0 && !_concepts.isEmpty()) ? 0 : root;
        }

        private static void readNodes(Element list, String tag, List<String> labels, Map<String, Integer> ids)
        {
            if (list == null) {
                return;
            }
            for (Element e : children(list, tag)) {
                ids.put(e.getAttribute("id"), Integer.valueOf(labels.size()));
                labels.add(e.getAttribute("label"));
            }
        }

        private static Element firstChild(Element parent, String tag)
        {
            List<Element> l = children(parent, tag);
            return l.isEmpty() ? null : l.get(0);
        }

        private static List<Element> children(Element parent, String tag)
        {
            List<Element> result = new ArrayList<Element>();
            NodeList nl = parent.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                if (node instanceof Element && node.getNodeName().equals(tag)) {
                    result.add((Element)node);
                }
            }
            return result;
        }

        // ';' separates the labels and '#' the sections of the encoded form, so neither may
        // stay in a label; a label left empty is written as one space to keep its place.
        private static String clean(String label)
        {
            String s = (label == null) ? "" : label.replace(';', ' ').replace('#', ' ');
            return s.isEmpty() ? " " : s;
        }

        private static String join(List<String> labels)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) {
                    sb.append(";");
                }
                sb.append(clean(labels.get(i)));
            }
            return sb.toString();
        }

        private String _mapName = "";
        private String _rootId = null;
        private final List<String> _concepts = new ArrayList<String>();
        private final Map<String, Integer> _conceptIds = new HashMap<String, Integer>();
        private final List<String> _lPhrases = new ArrayList<String>();
        private final Map<String, Integer> _lPhraseIds = new HashMap<String, Integer>();
        private final List<String[]> _links = new ArrayList<String[]>();
        private final List<String[]> _propositions = new ArrayList<String[]>();
    }
}

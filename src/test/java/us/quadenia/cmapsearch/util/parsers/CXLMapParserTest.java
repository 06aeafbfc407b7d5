/*
 * Feeds CXLMapParser a small map held in a string and checks the arrays it returns. The map has
 * five concepts, three linking phrases and seven connections that form four propositions: Plants
 * have Leaves, Plants have Roots, Leaves contain Chlorophyll, and Roots absorb Water. Some tests
 * edit the string to drop the root id or add a concept, and one passes malformed XML.
 */
package us.quadenia.cmapsearch.util.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * A CXL map is read into its concepts, linking phrases and propositions, and into the structure
 * the metasearch query is built from.
 */
public class CXLMapParserTest
{
    /**
     * Connections run concept to phrase to concept, and phrase l1 has two outgoing connections, so
     * it yields two propositions. Only c1 has an appearance entry.
     */
    private static final String CXL =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<cmap xmlns=\"http://cmap.ihmc.us/xml/cmap/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
        + " <res-meta><dc:title>Plants</dc:title></res-meta>\n"
        + " <map root-id=\"c1\">\n"
        + "  <concept-list>\n"
        + "   <concept id=\"c1\" label=\"Plants\"/>\n"
        + "   <concept id=\"c2\" label=\"Leaves\"/>\n"
        + "   <concept id=\"c3\" label=\"Roots\"/>\n"
        + "   <concept id=\"c4\" label=\"Chlorophyll\"/>\n"
        + "   <concept id=\"c5\" label=\"Water\"/>\n"
        + "  </concept-list>\n"
        + "  <linking-phrase-list>\n"
        + "   <linking-phrase id=\"l1\" label=\"have\"/>\n"
        + "   <linking-phrase id=\"l2\" label=\"contain\"/>\n"
        + "   <linking-phrase id=\"l3\" label=\"absorb\"/>\n"
        + "  </linking-phrase-list>\n"
        + "  <connection-list>\n"
        + "   <connection id=\"k1\" from-id=\"c1\" to-id=\"l1\"/>\n"
        + "   <connection id=\"k2\" from-id=\"l1\" to-id=\"c2\"/>\n"
        + "   <connection id=\"k3\" from-id=\"l1\" to-id=\"c3\"/>\n"
        + "   <connection id=\"k4\" from-id=\"c2\" to-id=\"l2\"/>\n"
        + "   <connection id=\"k5\" from-id=\"l2\" to-id=\"c4\"/>\n"
        + "   <connection id=\"k6\" from-id=\"c3\" to-id=\"l3\"/>\n"
        + "   <connection id=\"k7\" from-id=\"l3\" to-id=\"c5\"/>\n"
        + "  </connection-list>\n"
        + "  <concept-appearance-list><concept-appearance id=\"c1\" x=\"10\" y=\"10\"/></concept-appearance-list>\n"
        + " </map>\n"
        + "</cmap>\n";

    @Test
    public void conceptsAndPropositionsAreRead()
    {
        CXLMapParser parser = new CXLMapParser(CXL);

        assertArrayEquals(new String[] {"Plants", "Leaves", "Roots", "Chlorophyll", "Water"}, parser.getConcepts());
        assertArrayEquals(new String[] {"have", "contain", "absorb"}, parser.getLinkingPhrases());

        String[][] props = parser.getPropositions();
        // Four, not three, because l1 leads to both c2 and c3.
        assertEquals(4, props.length);
        assertArrayEquals(new String[] {"Plants", "have", "Leaves"}, props[0]);
        assertArrayEquals(new String[] {"Plants", "have", "Roots"}, props[1]);
        assertArrayEquals(new String[] {"Leaves", "contain", "Chlorophyll"}, props[2]);
        assertArrayEquals(new String[] {"Roots", "absorb", "Water"}, props[3]);

        // Indexes are positions in getConcepts order. Index 0 is Plants, whose downstream concepts
        // through l1 are Leaves and Roots. Index 3 is Chlorophyll, whose upstream concept through
        // l2 is Leaves.
        assertArrayEquals(new String[] {"Leaves", "Roots"}, parser.getDownstreamConcepts(0));
        assertArrayEquals(new String[] {"Leaves"}, parser.getUpstreamConcepts(3));
    }

    @Test
    public void rootAndConceptsWithDownstreamConceptsFeedTheQuery()
    {
        CXLMapParser parser = new CXLMapParser(CXL);

        assertEquals("Plants", parser.getRootConcept());
        // non-root concepts with the most downstream concepts (one each)
        String[] most = parser.getConceptsWithMoreDownstreamConcepts();
        // Sorted first so the test does not depend on the order in which the parser returns them.
        Arrays.sort(most);
        assertArrayEquals(new String[] {"Leaves", "Roots"}, most);
        // A map with no highlighted concepts gives null, not an empty array.
        assertNull(parser.getHighlightedConcepts());
    }

    @Test
    public void withoutRootIdTheTopConceptIsTheRoot()
    {
        // Drops the root id and adds c9, a concept with no connections, right after c1; the parser
        // must still choose Plants over the lone concept.
        CXLMapParser parser = new CXLMapParser(CXL.replace(" root-id=\"c1\"", "").replace(
            "<concept id=\"c1\" label=\"Plants\"/>", "<concept id=\"c1\" label=\"Plants\"/><concept id=\"c9\" label=\"Alone\"/>"));

        assertEquals("Plants", parser.getRootConcept());
    }

    @Test
    public void mapWithoutShortestPathsHasNoPathToRoot()
    {
        CXLMapParser parser = new CXLMapParser(CXL);

        // Index 1 is Leaves; the map holds no shortest-path data, so the result is null.
        assertNull(parser.getShortestIndexesToRoot(1));
    }

    @Test
    public void unreadableMapHasNoConcepts()
    {
        // The elements are never closed; the parser still returns an empty concept array and a
        // null root.
        CXLMapParser parser = new CXLMapParser("<cmap><map>");

        assertEquals(0, parser.getConcepts().length);
        assertNull(parser.getRootConcept());
    }
}

/*
 * Before each test, creates a fresh CMIndex in a temporary folder, marks it ready and fills it
 * with three maps of one proposition each, then initialises CMQuery. After each test every index
 * is closed. CMIndex and CMQuery are used only through static methods, so that setup and closeAll
 * are what keep one test's index from reaching the next. Queries go through CMQuery.submitLocal,
 * and titles and set reduce the hits to sets of names for comparison.
 */
package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.base.Proposition;
import nlk.util.CMapCreationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Maps indexed into a CMIndex in a temporary folder and found through CMQuery.
 */
public class CMIndexTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private ResourceInfo _water;
    private ResourceInfo _sun;
    private ResourceInfo _rocks;

    /** A map of one proposition: from - phrase - to. */
    private static ConceptMap map(String from, String phrase, String to) throws Exception {
        // Each part is both built on the map and added to it, and the proposition joins the two
        // connections concept to phrase and phrase to concept.
        ConceptMap cm = new ConceptMap();
        Concept a = new Concept(cm, from);
        cm.addConceptRef(a);
        LinkingPhrase lp = new LinkingPhrase(cm, phrase);
        cm.addLinkingPhraseRef(lp);
        Concept b = new Concept(cm, to);
        cm.addConceptRef(b);
        Connection c1 = new Connection(a, lp, cm);
        cm.addConnectionRef(c1);
        Connection c2 = new Connection(lp, b, cm);
        cm.addConnectionRef(c2);
        cm.addPropositionRef(new Proposition(c1, c2));
        return cm;
    }

    /**
     * Indexes the map under server srv:1 in folder1 and returns the ResourceInfo whose id later
     * identifies the map for deletion.
     */
    private static ResourceInfo index(String title, ConceptMap cm) throws Exception {
        ResourceInfo ri = new ResourceInfo(title, "a test map", "owner", "creator",
                                           new MIMEType(DocumentBuilder.CMAP_MIME));
        Vector parents = new Vector();
        parents.add("folder1");
        CMIndex.addDocuments(DocumentBuilder.buildDocuments(ri, "srv:1", "folder1", parents, "/Maps",
                                                            "Test server", cm, true));
        return ri;
    }

    @Before
    public void setUp() throws Exception {
        File dir = new File(_tmp.getRoot(), CMIndex.INDEX_NAME);
        assertTrue(CMIndex.init(dir.getPath(), true));
        CMIndex.setReady(true);
        _water = index("Water cycle", map("liquid water", "feeds", "green plants"));
        _sun = index("Solar energy", map("sunlight", "drives", "photosynthesis"));
        _rocks = index("Rock types", map("granite", "is an", "igneous rock"));
        // Initialised only after the three maps are in the index.
        CMQuery.init();
    }

    @After
    public void tearDown() {
        CMIndex.closeAll();
    }

    /**
     * A set drops hit order and duplicate names, so only which maps matched is compared.
     */
    private static Set titles(String query) {
        Vector hits = CMQuery.submitLocal(query);
        Set s = new HashSet();
        for (int i = 0; i < hits.size(); i++) {
            s.add(((ResourceSearchResult) hits.elementAt(i)).getName());
        }
        return s;
    }

    private static Set set(String... names) {
        Set s = new HashSet();
        for (int i = 0; i < names.length; i++) {
            s.add(names[i]);
        }
        return s;
    }

    @Test
    public void findsMapByConcept() {
        assertEquals(set("Solar energy"), titles("concepts:photosynthesis"));
    }

    @Test
    public void findsMapByPhrase() {
        assertEquals(set("Water cycle"), titles("\"liquid water\""));
    }

    @Test
    public void findsMapsByWildcard() {
        assertEquals(set("Rock types"), titles("igne*"));
        // wat* matches water in Water cycle and sun* matches sunlight in Solar energy, while Rock
        // types matches neither.
        assertEquals(set("Water cycle", "Solar energy"), titles("wat* OR sun*"));
    }

    @Test
    public void removedMapIsNoLongerFound() {
        // The deletion also removes the map's proposition entries, as the cmProp query below
        // shows.
        CMIndex.delete(null, null, _water.getResourceId());
        assertEquals(set(), titles("\"liquid water\""));
        assertEquals(set(), titles("cmProp:plants"));
        assertEquals(set("Solar energy"), titles("concepts:photosynthesis"));
    }

    @Test
    public void fieldSearchLeavesOutPropositions() throws Exception {
        // Unlike map(), this builds the map as a graphical map through CMapCreationHelper.
        GraphicalConceptMap gcm = CMapCreationHelper.createCmap(
            new ResourceInfo("Tides", "", "owner", "creator", new MIMEType(DocumentBuilder.CMAP_MIME)),
            null, null, null, -1, -1, null, null, null, null, null);
        GraphicalConcept a = CMapCreationHelper.addConcept(gcm, "moon");
        GraphicalLinkingPhrase lp = CMapCreationHelper.addLinkingPhrase(gcm, "pulls");
        GraphicalConcept b = CMapCreationHelper.addConcept(gcm, "oceans");
        CMapCreationHelper.addConnection(a, lp, false);
        CMapCreationHelper.addConnection(lp, b, false);
        index("Tides", gcm.getConceptMapRef());
        // Exactly one hit each: a field search returns the map once and no separate hits for its
        // propositions.
        assertEquals(1, CMQuery.submitLocal("cmProp:moon").size());
        assertEquals(1, CMQuery.submitLocal("title:tides").size());
    }

    @Test
    public void wildcardSearchTakesWordAfterPhrase() {
        // Only Water cycle matches both the phrase and plants, which comes from green plants.
        Vector hits = CMQuery.submitLocal("\"liquid water\" plants", null, -1, null, null, true);
        assertEquals(1, hits.size());
        assertEquals("Water cycle", ((ResourceSearchResult) hits.elementAt(0)).getName());
    }

    @Test
    public void statisticsCountMapsLeftAfterADeletion() throws Throwable {
        CMIndex.delete(null, null, _water.getResourceId());
        // Closed before IndexStatistics opens the index again from its folder.
        CMIndex.closeAll();
        IndexStatistics is = new IndexStatistics(new File(_tmp.getRoot(), CMIndex.INDEX_NAME).getPath());
        // With three maps indexed and one deleted, both counts come to 2.
        is.gatherStatisticsNoSearch(false);
        // total docs and concept maps come first: the two maps left, without their propositions
        assertTrue(is.shortReport(), is.shortReport().startsWith("2 2 "));
    }
}

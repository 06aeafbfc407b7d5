/*
 * Builds a fresh index in a temporary folder, adds two maps of one proposition each through
 * DocumentBuilder and CMIndex, closes the index, then has DataGen dump it to a UTF-8 file and
 * checks each line's fields. The index is static state held by CMIndex: init and setReady come
 * before any addDocuments, and closeAll runs before DataGen opens the folder by its path, and
 * again after every test.
 */
package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.util.CMapCreationHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data dump of an index written by CMIndex: one tab-separated line per map (its title, a link
 * to its image part, its concepts and its propositions), none for the maps' proposition
 * documents.
 */
public class DataGenTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		// Runs even when an assertion fails partway, so the static index held by CMIndex is closed
		// before the next test and the temporary folder is removed.
		CMIndex.closeAll();
	}

	/**
	 * Makes a map whose only proposition is from, phrase, to, and indexes it; for example "liquid
	 * water", "feeds", "green plants" shows up in the dump as "liquid water feeds green plants;".
	 */
	private static void index(String title, String from, String phrase, String to) throws Exception
	{
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(
			new ResourceInfo(title, "", "owner", "creator", new MIMEType(DocumentBuilder.CMAP_MIME)),
			null, null, null, -1, -1, null, null, null, null, null);
		GraphicalConcept a = CMapCreationHelper.addConcept(gcm, from);
		GraphicalLinkingPhrase lp = CMapCreationHelper.addLinkingPhrase(gcm, phrase);
		GraphicalConcept b = CMapCreationHelper.addConcept(gcm, to);
		CMapCreationHelper.addConnection(a, lp, false);
		CMapCreationHelper.addConnection(lp, b, false);
		ConceptMap cm = gcm.getConceptMapRef();
		ResourceInfo ri = new ResourceInfo(title, "a test map", "owner", "creator",
		                                   new MIMEType(DocumentBuilder.CMAP_MIME));
		// The map is filed in folder1, whose parent list holds only folder1; the "/Maps" passed
		// alongside is what the dump's fifth field must show.
		Vector parents = new Vector();
		parents.add("folder1");
		CMIndex.addDocuments(DocumentBuilder.buildDocuments(ri, "srv:1", "folder1", parents, "/Maps",
		                                                    "Test server", cm, true));
	}

	@Test
	public void oneLinePerMapWithItsPropositions() throws Exception
	{
		File dir = new File(_tmp.getRoot(), CMIndex.INDEX_NAME);
		// init on the index path must succeed, and setReady follows it, before the first document
		// is added.
		assertTrue(CMIndex.init(dir.getPath(), true));
		CMIndex.setReady(true);
		index("Water cycle", "liquid water", "feeds", "green plants");
		index("Solar energy", "sunlight", "drives", "photosynthesis");
		CMIndex.closeAll();

		File out = new File(_tmp.getRoot(), "dump.txt");
		new DataGen(dir.getPath()).dumpRodrigo("localhost:8085", out.getPath());
		List lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// Two maps give exactly two lines, whatever number of documents buildDocuments made for
		// each map. Each line has seven tab-separated fields: the third is a read link to the
		// map's htmljpeg part on the host and port given to the dump, the fifth is the path, and
		// the seventh is the propositions, each ending in ';'.
		assertEquals(2, lines.size());
		for (int i = 0; i < 2; i++) {
			String[] f = ((String) lines.get(i)).split("\t");
			assertEquals((String) lines.get(i), 7, f.length);
			assertTrue(f[2], f[2].startsWith("http://localhost:8085/servlet/SBReadResourceServlet?rid="));
			assertTrue(f[2], f[2].endsWith("&partName=htmljpeg"));
			assertEquals("/Maps", f[4]);
			// The lines may come in either order, so the expected propositions are chosen by the
			// title in the first field.
			if (f[0].equals("Water cycle"))
				assertEquals("liquid water feeds green plants;", f[6]);
			else
				assertEquals("sunlight drives photosynthesis;", f[6]);
		}
	}
}

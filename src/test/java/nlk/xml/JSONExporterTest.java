/*
 * Writes a concept map to a temporary JSON file through JSONExporter, and in one test reads it
 * back through JSONImporter. The first test checks that a label with non-ASCII letters comes back
 * unchanged. The second gives a concept an empty resource group and then a linked resource, and
 * checks that export still writes the link's name.
 */
package nlk.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.util.CMapCreationHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A map written to a file by JSONExporter and read back by JSONImporter.
 */
public class JSONExporterTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Each test starts from a new empty map with the same resource info.
	 */
	private static GraphicalConceptMap newMap() throws Exception
	{
		return CMapCreationHelper.createCmap(
			new ResourceInfo("map", "a test map", "owner", "creator", new MIMEType("x-cmap/x-storable")),
			null, null, null, -1, -1, null, null, null, null, null);
	}

	/**
	 * The map always goes to map.json in the test's own temporary folder, and the file is closed
	 * after it is decoded.
	 */
	private ConceptMap writeAndRead(GraphicalConceptMap gcm) throws Exception
	{
		File f = new File(_tmp.getRoot(), "map.json");
		JSONExporter.writeEncodedMap(gcm.getConceptMapRef(), f.getPath(), false, false);
		try (FileInputStream in = new FileInputStream(f))
		{
			return JSONImporter.getDecodedMap(in);
		}
	}

	@Test
	public void nonAsciiLabelIsKept() throws Exception
	{
		GraphicalConceptMap gcm = newMap();
		// "é" and "ü" are outside ASCII, so a wrong encoding on either side would change the
		// label.
		CMapCreationHelper.addConcept(gcm, "Café über");
		Node n = (Node) writeAndRead(gcm).getConceptRefs().nextElement();
		assertEquals("Café über", n.getLabel());
	}

	@Test
	public void emptyResourceGroupBesideALinkedResource() throws Exception
	{
		GraphicalConceptMap gcm = newMap();
		GraphicalConcept moon = CMapCreationHelper.addConcept(gcm, "Moon");
		// The group is named "images" and gets no links.
		CMapCreationHelper.addResourceGroup(moon, null, null, "images", null, null, null, null, false);
		// The link is added after the group, with its own reference of fresh ids, a name, a URL
		// and an HTML MIME type.
		CMapCreationHelper.addResourceLink(moon,
			new ResourceReference(new ObjectId(), new ObjectId(), new ObjectId()), "Moon page", null, "http://example.org/moon", new MIMEType("text/html"));
		// The group without links comes first, so the lookup of the link's appearance meets it.
		File f = new File(_tmp.getRoot(), "map.json");
		JSONExporter.writeEncodedMap(gcm.getConceptMapRef(), f.getPath(), false, false);
		// The raw UTF-8 text is searched for the link's name to show that export wrote the link
		// even with the empty group before it.
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("Moon page"));
	}
}

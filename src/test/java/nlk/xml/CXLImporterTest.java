/*
 * Writes a map with one concept to CXL text through CXLExporter and decodes it with CXLImporter.
 * The tests then check that the concept's label survives and that a property set on the concept
 * and one set on its graphical form come back on their own sides.
 */
package nlk.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ResourceInfo;
import nlk.util.CMapCreationHelper;

import org.junit.Test;

/**
 * A map written by CXLExporter and read back by CXLImporter keeps its labels and extra properties.
 */
public class CXLImporterTest
{
	private static GraphicalConceptMap newMap() throws Exception
	{
		return CMapCreationHelper.createCmap(
			new ResourceInfo("map", "a test map", "owner", "creator", new MIMEType("x-cmap/x-storable")),
			null, null, null, -1, -1, null, null, null, null, null);
	}

	private static Node readBack(GraphicalConceptMap gcm) throws Exception
	{
		// The map is encoded to a String and decoded from its UTF-8 bytes, so characters survive
		// only if both directions agree on UTF-8.
		String cxl = CXLExporter.getEncodedMap(gcm.getConceptMapRef());
		ConceptMap back = CXLImporter.getDecodedMapWithXcp(new ByteArrayInputStream(cxl.getBytes("UTF-8")));
		// Each test puts a single concept in the map, so the first one is the concept under test.
		return (Node) back.getConceptRefs().nextElement();
	}

	@Test
	public void labelWithTheWordBytesIsKept() throws Exception
	{
		GraphicalConceptMap gcm = newMap();
		// The label contains the word "bytes", which must come back unchanged.
		CMapCreationHelper.addConcept(gcm, "Image bytes and size");
		assertEquals("Image bytes and size", readBack(gcm).getLabel());
	}

	@Test
	public void extraAndGraphicalExtraPropertiesStayApart() throws Exception
	{
		GraphicalConceptMap gcm = newMap();
		GraphicalConcept gc = CMapCreationHelper.addConcept(gcm, "Sun");
		gc.getEntityRef().put("note", "a star");
		gc.put("look", "bright");
		Node n = readBack(gcm);
		GraphicalNode g = (GraphicalNode) n.getGraphicalRepRefs().nextElement();
		assertEquals("a star", n.get("note"));
		assertEquals("bright", g.get("look"));
	}
}

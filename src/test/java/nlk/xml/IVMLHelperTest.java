/*
 * Checks a round trip through IVML. A map with two concepts, one linking phrase and two
 * connections, each node placed at set coordinates, is written with IVMLHelper.toIVML and read
 * back through IVMLHelper.toCXL. The test then compares each concept's label and position, the
 * phrase's label and the number of connections. Labels and positions are joined into strings and
 * sorted, so the result does not depend on enumeration order.
 */
package nlk.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.util.CMapCreationHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A map exported to IVML through IVMLHelper.toIVML (cmap.xml through cxl2ivml.xsl) and imported
 * back through IVMLHelper.toCXL (the ivml-1.7 upgrade, ivml2cxl.xsl, cxl_pos_translation.xsl)
 * comes back with its concepts, linking phrases, connections and node positions.
 */
public class IVMLHelperTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void exportedMapComesBackWithItsConcepts() throws Exception
	{
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(
			new ResourceInfo("map", "a test map", "owner", "creator", new MIMEType("x-cmap/x-storable")),
			null, null, null, -1, -1, null, null, null, null, null);
		// A line break in the label checks that multi-line labels survive both conversions.
		GraphicalConcept plants = CMapCreationHelper.addConcept(gcm, "Plants\nand trees");
		GraphicalLinkingPhrase have = CMapCreationHelper.addLinkingPhrase(gcm, "have");
		GraphicalConcept leaves = CMapCreationHelper.addConcept(gcm, "Leaves");
		plants.setX(100);
		plants.setY(50);
		have.setX(200);
		have.setY(120);
		leaves.setX(300);
		leaves.setY(200);
		CMapCreationHelper.addConnection(plants, have, false);
		CMapCreationHelper.addConnection(have, leaves, false);

		File ivml = new File(_tmp.getRoot(), "map.ivml");
		// Only the output file and the map are supplied; every other argument is null.
		IVMLHelper.toIVML(ivml, gcm.getConceptMapRef(), null, null, null, null, null, null);
		// The map itself is kept in the IVML's appdata, so its positions need no fixing.
		assertFalse(IVMLHelper.needsFixingPositions(ivml));

		// toCXL returns a reader, and readObject on it gives the imported ConceptMap.
		ResourceReader reader = IVMLHelper.toCXL(ivml, null);
		assertNotNull(reader);
		ConceptMap back = (ConceptMap) reader.readObject();

		List concepts = new ArrayList();
		for (Enumeration e = back.getConceptRefs(); e.hasMoreElements();)
		{
			Node n = (Node) e.nextElement();
			GraphicalNode g = (GraphicalNode) n.getGraphicalRepRefs().nextElement();
			// Each concept becomes "label@x,y", using the first graphical form of its node.
			concepts.add(n.getLabel() + "@" + g.getX() + "," + g.getY());
		}
		Collections.sort(concepts);
		// "Leaves" sorts before "Plants", and the coordinates match those set before export.
		assertEquals("[Leaves@300,200, Plants\nand trees@100,50]", concepts.toString());

		Node phrase = (Node) back.getLinkingPhraseRefs().nextElement();
		assertEquals("have", phrase.getLabel());
		int connections = 0;
		// The loop advances the enumeration only to count it; two connections join the three
		// nodes.
		for (Enumeration e = back.getConnectionRefs(); e.hasMoreElements(); e.nextElement())
			connections++;
		assertEquals(2, connections);
	}
}

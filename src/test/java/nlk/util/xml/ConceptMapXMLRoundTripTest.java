/*
 * Builds a small concept map with two concepts joined through one linking phrase. It checks that
 * writing it as XCM or XTM and reading it back gives the same sorted labels and connection pairs.
 * Another test injects a property naming a class into the XCM text and expects reading to throw
 * MarshallingException. The helpers labels and links turn a map into sorted string lists, so
 * comparisons ignore enumeration order.
 */
package nlk.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.util.xml.xcm.XCMConceptMapMarshaller;
import nlk.util.xml.xcm.XCMConceptMapUnmarshaller;
import nlk.util.xml.xtm.XTMConceptMapMarshaller;
import nlk.util.xml.xtm.XTMConceptMapUnmarshaller;

import org.junit.Test;

/**
 * A concept map written as XCM (and as XTM) and read back has the same concepts, linking
 * phrases and propositions.
 */
public class ConceptMapXMLRoundTripTest
{
	private static ConceptMap buildMap() throws Exception
	{
		ConceptMap map = new ConceptMap();
		Concept dog = new Concept(map, "dog");
		// The ampersand and angle brackets make the round trip go through XML escaping.
		Concept tail = new Concept(map, "tail & <fur>");
		map.addConceptRef(dog);
		map.addConceptRef(tail);
		LinkingPhrase has = new LinkingPhrase(map, "has");
		map.addLinkingPhraseRef(has);
		connect(map, dog, has);
		connect(map, has, tail);
		return map;
	}

	/**
	 * Each connection is registered on its source as outgoing, on its target as incoming, and on
	 * the map; links() reads only the map's list.
	 */
	private static void connect(ConceptMap map, Node a, Node b) throws Exception
	{
		Connection c = new Connection(a, b, map);
		a.addOutgoingConnectionRef(c);
		b.addIncomingConnectionRef(c);
		map.addConnectionRef(c);
	}

	private static List labels(Enumeration e)
	{
		List l = new ArrayList();
		while (e.hasMoreElements())
			l.add(((Node) e.nextElement()).getLabel());
		// Sorting makes the comparison independent of enumeration order; for the built map the
		// concepts give ["dog", "tail & <fur>"].
		Collections.sort(l);
		return l;
	}

	private static List links(ConceptMap map)
	{
		List l = new ArrayList();
		for (Enumeration e = map.getConnectionRefs(); e.hasMoreElements();) {
			Connection c = (Connection) e.nextElement();
			// For the built map this yields "dog -> has" and "has -> tail & <fur>".
			l.add(c.getFirstNodeRef().getLabel() + " -> " + c.getSecondNodeRef().getLabel());
		}
		Collections.sort(l);
		return l;
	}

	@Test
	public void xcmRoundTripKeepsTheMap() throws Exception
	{
		ConceptMap map = buildMap();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XCMConceptMapMarshaller().marshall(map, out);
		assertTrue(out.toString("UTF-8").contains("<conceptMap>"));

		ConceptMap copy = new XCMConceptMapUnmarshaller().unmarshall(new ByteArrayInputStream(out.toByteArray()));

		// Only the XCM test also compares map ids.
		assertEquals(map.getId(), copy.getId());
		assertEquals(labels(map.getConceptRefs()), labels(copy.getConceptRefs()));
		assertEquals(labels(map.getLinkingPhraseRefs()), labels(copy.getLinkingPhraseRefs()));
		assertEquals(links(map), links(copy));
	}

	@Test(expected = MarshallingException.class)
	public void xcmPropertyOfAClassNoMapHoldsIsNotBuilt() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XCMConceptMapMarshaller().marshall(buildMap(), out);
		// $1 keeps the first storableObject opening tag and inserts a property element right after
		// it, naming java.util.StringTokenizer as its subclass.
		String xcm = out.toString("UTF-8").replaceFirst("(<storableObject[^>]*>)",
			"$1<property name=\"note\" subclass=\"java.util.StringTokenizer\" encoding=\"sun\"/>");

		// No assertion follows, so the test passes only if this call throws MarshallingException.
		new XCMConceptMapUnmarshaller().unmarshall(new ByteArrayInputStream(xcm.getBytes("UTF-8")));
	}

	@Test
	public void xtmRoundTripKeepsTheMap() throws Exception
	{
		ConceptMap map = buildMap();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XTMConceptMapMarshaller().marshall(map, out);

		ConceptMap copy = new XTMConceptMapUnmarshaller().unmarshall(new ByteArrayInputStream(out.toByteArray()));

		assertEquals(labels(map.getConceptRefs()), labels(copy.getConceptRefs()));
		assertEquals(labels(map.getLinkingPhraseRefs()), labels(copy.getLinkingPhraseRefs()));
		assertEquals(links(map), links(copy));
	}
}

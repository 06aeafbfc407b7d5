/*
 * Builds a small concept map, freezes it into a byte array with the serializing freezer and
 * defrosts it by the map's id. describe turns a map into a sorted table of node labels and
 * connection ends keyed by id. The test compares the copy's table with the original's, then walks
 * the copy's "dog" node to check that its connections point at the copy's own node instances.
 * buildMap must add every node to the map before connect links them, because connect hands nodes
 * to Connection and registers the result in three places.
 */
package nlk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * A concept map with concepts, linking phrases and connections is frozen and defrosted through
 * the serializing freezer and defroster and comes back with every field intact.
 */
public class ConceptMapFreezeTest
{
	/** "dog -has-> tail", "dog -chases-> cat", the second connection bidirectional. */
	static ConceptMap buildMap() throws Exception
	{
		ConceptMap map = new ConceptMap();
		Concept dog = new Concept(map, "dog");
		Concept tail = new Concept(map, "tail");
		Concept cat = new Concept(map, "cat");
		map.addConceptRef(dog);
		map.addConceptRef(tail);
		map.addConceptRef(cat);
		LinkingPhrase has = new LinkingPhrase(map, "has");
		LinkingPhrase chases = new LinkingPhrase(map, "chases");
		map.addLinkingPhraseRef(has);
		map.addLinkingPhraseRef(chases);
		connect(map, dog, has, false);
		connect(map, has, tail, false);
		connect(map, dog, chases, false);
		connect(map, chases, cat, true);
		return map;
	}

	/**
	 * The connection is registered on its first node's outgoing list, its second node's incoming
	 * list and the map. describe reads only the map's list, while the check after defrosting walks
	 * dog's outgoing list, so all three registrations are needed.
	 */
	static void connect(ConceptMap map, Node a, Node b, boolean bidirectional) throws Exception
	{
		Connection c = new Connection(a, b, map);
		c.setBidirectional(bidirectional);
		a.addOutgoingConnectionRef(c);
		b.addIncomingConnectionRef(c);
		map.addConnectionRef(c);
	}

	/** label of each node by id, and "first label -> second label (bidirectional)" by id. */
	static Map describe(ConceptMap map)
	{
		// A TreeMap makes the equality check independent of enumeration order. The "concept",
		// "phrase" and "connection" prefixes keep a node and a connection with equal ids under
		// separate keys.
		Map d = new TreeMap();
		for (Enumeration e = map.getConceptRefs(); e.hasMoreElements();) {
			Node n = (Node) e.nextElement();
			d.put("concept " + n.getId(), n.getLabel());
		}
		for (Enumeration e = map.getLinkingPhraseRefs(); e.hasMoreElements();) {
			Node n = (Node) e.nextElement();
			d.put("phrase " + n.getId(), n.getLabel());
		}
		for (Enumeration e = map.getConnectionRefs(); e.hasMoreElements();) {
			Connection c = (Connection) e.nextElement();
			// For the connection from dog to chases this gives "dog -> chases false".
			d.put("connection " + c.getId(), c.getFirstNodeRef().getLabel() + " -> "
					+ c.getSecondNodeRef().getLabel() + " " + c.isBidirectional());
		}
		return d;
	}

	@Test
	public void frozenAndDefrostedMapIsUnchanged() throws Exception
	{
		ConceptMap map = buildMap();
		Map before = describe(map);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same bytes are read back through a new input stream, so the copy cannot share any
		// object with the original.
		new SerializingObjectFreezer(out).saveObjectAsNew(map);
		StorableObject so = new SerializingObjectDefroster(new ByteArrayInputStream(out.toByteArray()))
				.loadObject(map.getId());

		ConceptMap copy = (ConceptMap) so;
		assertNotSame(map, copy);
		assertEquals(map.getId(), copy.getId());
		// The plain id and the non-transient id must both come back equal to the original's.
		assertEquals(map.getId(), copy.getIdNonTransient());
		assertEquals(3, copy.getNumConcepts());
		assertEquals(before, describe(copy));
		assertFalse("a defrosted map is not modified", copy.isModified());

		// the nodes know their connections again, and the connections' nodes are the map's own
		Concept dog = null;
		for (Enumeration e = copy.getConceptRefs(); e.hasMoreElements();) {
			Concept c = (Concept) e.nextElement();
			if ("dog".equals(c.getLabel()))
				dog = c;
		}
		int outgoing = 0;
		// The test expects dog's two connections, to "has" and to "chases". Each must start at the
		// copy's dog itself (identity, not equality) and end at the linking phrase the copy holds
		// under that id.
		for (Enumeration e = dog.getOutgoingConnectionRefs(); e.hasMoreElements();) {
			Connection c = (Connection) e.nextElement();
			assertTrue(c.getFirstNodeRef() == dog);
			assertTrue(c.getSecondNodeRef() == copy.getLinkingPhraseRef(c.getSecondNodeRef().getId()));
			outgoing++;
		}
		assertEquals(2, outgoing);
	}
}

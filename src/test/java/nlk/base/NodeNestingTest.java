package nlk.base;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Concepts nested in big nodes: a node that would contain itself is refused, and the hierarchy is
 * left as it was.
 */
public class NodeNestingTest
{
	@Test
	public void aBigNodeMovedIntoItsOwnChildIsRefusedAndStaysWhereItWas() throws Exception
	{
		ConceptMap map = new ConceptMap();
		Concept outer = new Concept(map, "outer");
		Concept group = new Concept(map, "group");
		Concept inner = new Concept(map, "inner");
		map.addConceptRef(outer);
		map.addConceptRef(group);
		map.addConceptRef(inner);
		// outer holds group, and group holds inner.
		outer.addNodeToBigNode(group);
		group.addNodeToBigNode(inner);

		try {
			// Putting group inside inner, which group already holds, would make a cycle.
			inner.addNodeToBigNode(group);
			fail("a node was put inside its own child");
		}
		catch (IllegalArgumentException expected) {
		}
		// The refused move leaves every parent and child as it was.
		assertSame(outer, group.getParentBigNodeRef());
		assertTrue(outer.isBigNode());
		assertSame(group, outer.getNodeWithinBigNodeRefs().nextElement());
		assertSame(group, inner.getParentBigNodeRef());
	}
}

/*
 * Builds a five-concept map and registers the test itself for the event that reports a change in
 * the concepts with the most incoming links. It then links concept 0 to concept 1 through a
 * linking phrase and tells the analyzer about the new connection. The handler keeps the event's
 * concept vector in a field, which the test compares with concept 1 alone.
 */
package nlk.bigChanges;

import static org.junit.Assert.assertEquals;

import core.TestClient;
import core.base.Core;

import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConceptMap;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.event.bigChanges.CMapMostInLinksConceptChangedEvt;
import nlk.util.CMapComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Big changes of a map: a new link that changes which concept has the most incoming links is
 * reported with the concepts that have them now.
 */
public class BigChangesAnalyzerTest
{
	@Rule
	public TemporaryFolder _home = new TemporaryFolder();

	private Vector _reported;

	public void mostInLinksChanged(CMapMostInLinksConceptChangedEvt evt)
	{
		_reported = evt._vectorOfConcepts;
	}

	@Test
	public void aNewLinkReportsTheConceptsThatNowHaveTheMostIncomingLinks() throws Exception
	{
		Core core = TestClient.newCore(_home.getRoot().getAbsoluteFile().toPath());
		ConceptMap cm = new ConceptMap();
		Concept[] concepts = new Concept[5];
		for (int i = 0; i < concepts.length; i++) {
			concepts[i] = new Concept(cm, "concept " + i);
			cm.addConceptRef(concepts[i]);
		}
		BigChangesMod mod = new BigChangesMod();
		// Registered with EXEC_SYNC; the assertion reads _reported right after connectionAdded
		// returns, with no waiting.
		core.registerForModuleEvt(mod, new CMapMostInLinksConceptChangedEvt(), this, "mostInLinksChanged",
		                          Core.EXEC_SYNC);
		BigChangesAnalyzer bca = new BigChangesAnalyzer(core, new CMapComponent(new GraphicalConceptMap(cm)), mod);
		LinkingPhrase lp = new LinkingPhrase(cm, "feeds");
		cm.addLinkingPhraseRef(lp);
		link(cm, concepts[0], lp);
		// Concept 1 now has one incoming connection, from the phrase, and no other concept has
		// any.
		Connection c = link(cm, lp, concepts[1]);

		bca.connectionAdded(c);

		Vector expected = new Vector();
		expected.add(concepts[1]);
		assertEquals(expected, _reported);
	}

	/**
	 * Adds the connection to the map and to the outgoing list of one end and the incoming list of
	 * the other.
	 */
	private static Connection link(ConceptMap cm, Node from, Node to) throws Exception
	{
		Connection c = new Connection(from, to, cm);
		cm.addConnectionRef(c);
		from.addOutgoingConnectionRef(c);
		to.addIncomingConnectionRef(c);
		return c;
	}
}

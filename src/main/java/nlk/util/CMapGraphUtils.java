package nlk.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Node;

/**
 * Walks a concept map as a graph of concepts. Two concepts are parent and child when a path of
 * connections leads from the first to the second through linking phrases (or other non-concept
 * nodes) only; the nodes in between are passed through, not counted.
 */
public class CMapGraphUtils
{
    /**
     * Only static helpers; no instances.
     */
    private CMapGraphUtils()
    {
    }

    /**
     * Returns the concepts of the map that have no parent concept, in the map's order.
     */
    public static Vector<Concept> getRootConcepts(ConceptMap cmap)
    {
        Vector<Concept> roots = new Vector<Concept>();
        Enumeration en = cmap.getConceptRefs();

        while ( en.hasMoreElements() ) {
            Concept concept = (Concept) en.nextElement();

            // A concept is a root when no concept leads to it. A path that only loops back to the
            // concept itself does not count, because the start is already marked visited.
            if ( collectConcepts(concept, false).isEmpty() ) {
                roots.addElement(concept);
            }
        }
        return roots;
    }

    /**
     * Returns the distinct concepts the given concept leads to, each once, in the order of its
     * outgoing connections.
     */
    public static Vector<Concept> getChildConcepts(Concept concept)
    {
        return collectConcepts(concept, true);
    }

    /**
     * The number of distinct child concepts, the same as getChildConcepts(concept).size().
     */
    public static int countChildConcepts(Concept concept)
    {
        return collectConcepts(concept, true).size();
    }

    /**
     * Returns the number of distinct concepts that lead to the given concept.
     */
    public static int countAncestorConcepts(Concept concept)
    {
        return collectConcepts(concept, false).size();
    }

    /**
     * The nearest concepts reached from start along outgoing (downward) or incoming (upward)
     * connections, passing through non-concept nodes. The start concept itself is left out.
     */
    private static Vector<Concept> collectConcepts(Concept start, boolean downward)
    {
        Vector<Concept> found = new Vector<Concept>();
        Set<Node> visited = new HashSet<Node>();

        // Marking the start keeps it out of the result and stops a cycle through linking phrases
        // from walking back into it.
        visited.add(start);
        collect(start, downward, visited, found);
        return found;
    }

    private static void collect(Node node, boolean downward, Set<Node> visited, Vector<Concept> found)
    {
        Enumeration conns = downward ? node.getOutgoingConnectionRefs() : node.getIncomingConnectionRefs();

        while ( conns.hasMoreElements() ) {
            Connection conn = (Connection) conns.nextElement();
            Node next = downward ? conn.getSecondNodeRef() : conn.getFirstNodeRef();

            // add returns false for a node already reached, so each concept is found once and
            // loops among non-concept nodes end. Connections with a missing end are skipped.
            if ( next == null || ! visited.add(next) ) {
                continue;
            }

            // The walk stops at concepts and goes on only through other nodes, so only the nearest
            // concepts are found, not their descendants.
            if ( next instanceof Concept ) {
                found.addElement((Concept) next);
            }
            else {
                collect(next, downward, visited, found);
            }
        }
    }
}

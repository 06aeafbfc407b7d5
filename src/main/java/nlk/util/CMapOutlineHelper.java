package nlk.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Node;

/**
 * Writes a concept map as indented plain text with one node label per line. Children are indented
 * one level deeper and siblings are sorted by label.
 */
public class CMapOutlineHelper {

  // not supposed to be instantiated
  private CMapOutlineHelper() {
  }

  public static String getOutline(ConceptMap cmap) throws IOException {
    return getOutline(cmap, DEFAULT_INDENT_STRING);
  }

  public static String getOutline(ConceptMap cmap, String indentString) throws IOException {
    StringWriter sw = new StringWriter();
    writeOutline(cmap, sw, indentString);
    return sw.toString();
  }

  public static void writeOutline(ConceptMap cmap, Writer writer) throws IOException {
    writeOutline(cmap, writer, DEFAULT_INDENT_STRING);
  }

  public static void writeOutline(ConceptMap cmap, Writer writer, String indentString) throws IOException {
    // WRITE OUTLINE FROM ROOT NODE(S)
    Enumeration rootNodes = findRootNodes(cmap);
    // Concepts with no incoming connections are written first as top-level entries.
    while (rootNodes.hasMoreElements()) {
      Node node = (Node) rootNodes.nextElement();
      getOutline(node, writer, 0, indentString, new Vector());
    }
    // WRITE OUTLINE FOR REMAINING 'NOT VISITED' NODES
    Vector pendingNodes;
    // Anything not reached from a root, such as nodes that only lie on cycles, or linking phrases,
    // becomes a new top-level entry. The list is rebuilt after each pass because writing one node
    // marks others as visited.
    while (! (pendingNodes = getPendingNodes(cmap)).isEmpty()) {
      Node node = (Node) pendingNodes.elementAt(0);
      getOutline(node, writer, 0, indentString, new Vector());
    }
    // CLEAR NODE 'VISITED' STATUS (OR ELSE ANOTHER getOutline(ConceptMap ...) WOULD BREAK)
    clearVisitedStatus(cmap);
  }

  protected static Vector getPendingNodes(ConceptMap cmap) {
    Vector pendingNodes = new Vector();
    Enumeration nodes = cmap.getConceptRefs();
    while (nodes.hasMoreElements()) {
      Node node = (Node) nodes.nextElement();
      // The visited mark is a transient value on the node itself, so it is shared across all
      // traversals in this run.
      if (node.getTrans(VISITED_KEY) == null) pendingNodes.add(node);
    }
    // To make the outline, as much as possible, stable we will sort the nodes by label
    Collections.sort(pendingNodes, NODE_LABEL_COMP);
    nodes = cmap.getLinkingPhraseRefs();
    while (nodes.hasMoreElements()) {
      Node node = (Node) nodes.nextElement();
      if (node.getTrans(VISITED_KEY) == null) pendingNodes.add(node);
    }
    return pendingNodes;
  }

  protected static void clearVisitedStatus(ConceptMap cmap) {
    Enumeration nodes = cmap.getConceptRefs();
    while (nodes.hasMoreElements()) {
      Node node = (Node) nodes.nextElement();
      node.removeTrans(VISITED_KEY);
    }
    nodes = cmap.getLinkingPhraseRefs();
    while (nodes.hasMoreElements()) {
      Node node = (Node) nodes.nextElement();
      node.removeTrans(VISITED_KEY);
    }
  }

  /**
   * visitedNodes holds only the current path, so a node reachable by two routes is written under
   * each route, and a cycle stops when it reaches a node already on the path.
   */
  protected static void getOutline(Node node, Writer writer, int level, String indent, Vector visitedNodes) throws IOException {
    // IF NODE WAS ALREADY VISITED (BEFORE IN THIS RECURSION MODE), ABORT JOB
    if (visitedNodes.contains(node)) return;
    // WRITE INDENT
    for (int i = 0; i < level; i++) {
      writer.write(indent);
    }
    // WRITE NODE LABEL
    String label = node.getLabel();
    label = cleanupLabel(label);
    writer.write(label);
    // WRITE NEW LINE
    writer.write(LINE_SEP);
    // SET NODE 'VISITED' STATUS (TO BREAK FROM 'CYCLES')
    node.putTrans(VISITED_KEY, VISITED_KEY);
    // FOR EACH OUTGOING CONNECTION, GET SECOND NODE REF
    Enumeration en = getChildrenList(node);
    while (en.hasMoreElements()) {
      Node childNode = (Node) en.nextElement();
      // Each child gets its own copy of the path, so siblings do not see each other's descendants
      // as visited.
      Vector visitedNodesAux = (Vector) visitedNodes.clone();
      visitedNodesAux.add(node);
      getOutline(childNode, writer, level+1, indent, visitedNodesAux);
    }
  }

  // To make the outline, as much as possible, stable we will sort the nodes by label
  protected static Enumeration getChildrenList(Node node) {
    Vector vAux = new Vector();
    Enumeration en = node.getOutgoingConnectionRefs();
    while (en.hasMoreElements()) {
      Connection conn = (Connection) en.nextElement();
      vAux.add(conn.getSecondNodeRef());
    }
    // To make the outline, as much as possible, stable we will sort the nodes by label
    Collections.sort(vAux, NODE_LABEL_COMP);
    return vAux.elements();
  }

  protected static Enumeration findRootNodes(ConceptMap cmap) {
    Vector vAux = new Vector();
    Enumeration en = cmap.getConceptRefs();
    while (en.hasMoreElements()) {
      Concept conc = (Concept) en.nextElement();
      if (! conc.getIncomingConnectionRefs().hasMoreElements())
        vAux.add(conc);
    }
    // To make the outline, as much as possible, stable we will sort the nodes by label
    Collections.sort(vAux, NODE_LABEL_COMP);
    return vAux.elements();
  }

  /**
   * Cleanup label
   * @param label label to cleanup
   * @return formatted label
   */
  public static String cleanupLabel(String label) {
    if (label == null) return null;
    // Collapses runs of whitespace, including newlines, into single spaces so a label always fits
    // on one outline line.
    label = label.replaceAll("\\s+", " ").trim();
    return label;
  }

  /**
   * Compares nodes by label, ignoring case
   */
  public static class NodeLabelComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
      if ((obj1 instanceof Node) && (obj2 instanceof Node)) {
        // Non-Node pairs compare as equal.
        return String.CASE_INSENSITIVE_ORDER.compare(((Node) obj1).getLabel(),((Node) obj2).getLabel());
      }
      return 0;
    }
  }

  public static String        LINE_SEP            = System.getProperty("line.separator");
  public static String        DEFAULT_INDENT_STRING = "    ";
  private static String        VISITED_KEY  = "outline.visited.key";
  public static Comparator NODE_LABEL_COMP = new NodeLabelComparator();

}

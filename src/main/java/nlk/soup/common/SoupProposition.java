/*
 * Stores a proposition as an ordered list of connection ids, an ordered list of node ids and a
 * table from node id to label. The lists are built either from Connection objects, by wrapping
 * them in a Proposition and reading its connections and nodes, or from ready-made collections.
 * Equality, text output and the contains checks all read these three fields. updateHashtable and
 * updateTransients copy the same three fields into and out of the base object's hashtable under
 * fixed keys.
 */
package nlk.soup.common;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.BaseStorableObject;
import nlk.base.Connection;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.Proposition;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Proposition in context of soup.
 *
 */
public class SoupProposition extends BaseStorableObject {

  public SoupProposition(Connection c1, Connection c2) throws InvalidParameterXcp {
    super(TRANSIENT_VARIABLE_COUNT);
    initComponents(c1, c2);
  }


  /**
   * Delegates to initComponents, so a null vector throws NullPointerException and an invalid set
   * of connections surfaces as InvalidParameterXcp.
   */
  public SoupProposition(Vector connections) throws InvalidParameterXcp {
    super(TRANSIENT_VARIABLE_COUNT);
    initComponents(connections);
  }

  /**
   * Keeps the given references as they are, with no checks, so a null here fails later in equals,
   * toString or the contains methods.
   */
  public SoupProposition(ExtVector connectionIds,
                         ExtVector nodeIds,
                         ExtHashtable nodeLabelsHashtable) {
    super(TRANSIENT_VARIABLE_COUNT);
    _connectionIds = connectionIds;
    _nodeIds = nodeIds;
    _nodeLabels = nodeLabelsHashtable;
  }




  /**
   * The two connections are always passed to Proposition in the order c1, then c2.
   */
  public void initComponents(Connection c1, Connection c2) throws InvalidParameterXcp {
    if (c1 == null) throw new NullPointerException("conn1");
    if (c2 == null) throw new NullPointerException("conn2");
    Vector connections = new Vector();
    connections.add(c1);
    connections.add(c2);
    initComponents(connections);
  }

  /**
   * Connection ids are read first, then node ids and labels, and each step replaces the earlier
   * collections with fresh ones.
   */
  public void initComponents(Vector connections) throws InvalidParameterXcp {
    if (connections == null) throw new NullPointerException("connections");
    Proposition p = new Proposition(connections);
    setConnectionIds(p);
    setNodeIds(p);
  }

  private void setConnectionIds(Proposition p) {
    if (p == null) return;
    _connectionIds = new ExtVector();
    for (Enumeration e = p.getConnectionRefs(); e.hasMoreElements(); ) {
      Connection c = (Connection)e.nextElement();
      _connectionIds.addElement(c.getId());
    }
  }


  /**
   * Node ids follow the order of getNodes, and repeats stay in the vector. Labels are keyed by id,
   * so a node that appears twice has one label entry.
   */
  private void setNodeIds(Proposition p) {
    if (p == null) return;
    _nodeIds = new ExtVector();
    _nodeLabels = new ExtHashtable();
    Node[] nodes = p.getNodes();
    for (int i=0;  i < nodes.length; i++ ) {
      ObjectId nodeId = nodes[i].getId();
      _nodeIds.addElement(nodeId);
      _nodeLabels.put(nodeId, nodes[i].getLabel());
    }
  }


  /**
   * Builds a new instance from copies of the three collections instead of calling super.clone, so
   * the clone never shares those collections with this object.
   */
  public Object clone() throws CloneNotSupportedException {
    ExtVector clonedConnectionIds = (ExtVector)_connectionIds.clone();
    ExtVector clonedNodeIds = (ExtVector)_nodeIds.clone();
    ExtHashtable clonedNodeLabels = (ExtHashtable)_nodeLabels.clone();
    SoupProposition clone = new SoupProposition(clonedConnectionIds,
        clonedNodeIds, clonedNodeLabels);
    return clone;
  }


  /**
   * Connection ids and node ids must match position by position, and labels are ignored. For
   * example, node ids [a, b] and [b, a] are not equal.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof SoupProposition)) return false;
    ExtVector objConnectionIds = ((SoupProposition)obj).getConnectionIds();
    ExtVector objNodeIds = ((SoupProposition)obj).getNodeIds();
    if (objConnectionIds.size() != this._connectionIds.size()) {
      return false;
    }
    for (int i=0; i < this._connectionIds.size(); i++) {
      if (!this._connectionIds.elementAt(i).equals(objConnectionIds.elementAt(i))) {
        return false;
      }
    }
    for (int i=0; i<this._nodeIds.size(); i++ ) {
      if (!_nodeIds.elementAt(i).equals(objNodeIds.elementAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Joins labels in node order with single spaces, then turns line breaks into spaces. For
   * example, labels "Sky", "is\nblue" give "Sky is blue", and an id with no label adds "null".
   */
  public String toString() {
    StringBuffer pt = new StringBuffer();
    for (int i =0; i < _nodeIds.size(); i++) {
      ObjectId nodeId = (ObjectId)_nodeIds.elementAt(i);
      pt.append(_nodeLabels.get(nodeId));
      if (i < _nodeIds.size() - 1) {
        pt.append(" ");
      }
    }
    return pt.toString().replace('\n',' ');
  }

  /**
   * toLowerCase uses the default locale, so the canonical text can differ between locales.
   */
  public String toCanonicalForm() {
    return this.toString().toLowerCase();
  }

  /**
   * Linear scan by id over the connection list, and a null argument throws before the scan.
   */
  public boolean containsConnection(Connection c ) {
    if (c == null) throw new NullPointerException("conn");
    for (int i=0; i < _connectionIds.size(); i++) {
      ObjectId connId = (ObjectId)_connectionIds.elementAt(i);
      if (connId.equals(c.getId())) {
        return true;
      }
    }
    return false;
  }

  public boolean containsNode(Node node) {
    if (node == null) throw new NullPointerException("node");
    for (int i=0; i<_nodeIds.size(); i++) {
      if (_nodeIds.elementAt(i).equals(node.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Used for mappnig proposition/claims between body maps and soup.
   * @param oldNodeId node's id in some body map.
   */
  public void setNodeIdToNewId(ObjectId oldNodeId) {
    // Only the first position holding oldNodeId gets a fresh ObjectId, and its label is copied to
    // the new id; it leaves the old id once no position holds it. If oldNodeId is absent, nothing
    // changes.
    for (int i=0; i< _nodeIds.size(); i++) {
      if (_nodeIds.elementAt(i).equals(oldNodeId)) {
        // Example: ids [x, y, x] become [n, y, x]. Since x still appears, its label stays under x
        // and n gets a copy of it.
        ObjectId newNodeId = new ObjectId();
        _nodeIds.setElementAt(newNodeId, i);
        String nodeLabel = (String)(_nodeIds.contains(oldNodeId) ? _nodeLabels.get(oldNodeId) : _nodeLabels.remove(oldNodeId));
        _nodeLabels.put(newNodeId, nodeLabel);
        return;
      }
    }
  }

  /**
   * Adds or replaces an entry for any id, even one not in the node list. Only ids in the node list
   * are ever read back.
   */
  public void setNodeLabel(ObjectId nodeId, String newLabel) {
    _nodeLabels.put(nodeId, newLabel);
  }

  /**
   * These getters return the live internal collections, so changes made by a caller alter this
   * proposition.
   */
  public ExtVector getConnectionIds() {
    return _connectionIds;
  }


  public ExtVector getNodeIds() {
    return _nodeIds;
  }

  public ExtHashtable getNodeLabelsHashtable() {
    return _nodeLabels;
  }

  /**
   * Returns one label per node position, so a repeated node id gives a repeated label.
   */
  public ExtVector getNodeLabels() {
    ExtVector nodeLabels = new ExtVector();
    for (int i=0; i< _nodeIds.size(); i++) {
      ObjectId nodeId = (ObjectId)_nodeIds.elementAt(i);
      nodeLabels.addElement(_nodeLabels.get(nodeId));
    }
    return nodeLabels;
  }


  /**
   * Updates this object's Hashtable with current values of transient
   * variables.
   */
  public void updateHashtable() {
    super.updateHashtable();
    put(CONNECTION_IDS_KEY, _connectionIds);
    put(NODE_IDS_KEY, _nodeIds);
    put(NODE_LABELS_KEY, _nodeLabels);
  }

  /**
   * Overridden method from BaseStorableObject class.
   */
  public void updateTransients()
      throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
             VersionMismatchXcp {
    // Reads back the three values stored by updateHashtable, and a value of the wrong type fails
    // at the cast.
    super.updateTransients();
    _connectionIds = (ExtVector)get(CONNECTION_IDS_KEY);
    _nodeIds = (ExtVector)get(NODE_IDS_KEY);
    _nodeLabels = (ExtHashtable)get(NODE_LABELS_KEY);
  }

  private transient ExtVector _connectionIds;
  private transient ExtVector _nodeIds;
  private transient ExtHashtable _nodeLabels;



  /**
   * Connection ExtVector bug something like this:
   * [{pkey=6AD2F38A-A2F6-EA52-D953-8CB89FFB5563}, {pkey=40011DEE-4EB3-AA6A-A88D-A0BCC4BBC7EB}]
   */
  private static final String CONNECTION_IDS_KEY = "connection_ids";

  /**
   * Ids of the nodes that belong to this proposition.
   * Looks something like this: [{pkey=66A6F315-C7F1-E252-8626-55F937B71DED}, {pkey=66A6F315-C7F1-E252-8626-55F937B71DED}
   *{pkey=8D3CDA84-4BC5-8CC6-4FAA-77146536295E},
   */
  private static final String NODE_IDS_KEY = "node_ids";

  /**
   * Hashtable containing node labels. Key is node id, elem value is node
   * value (label).
   */
  private static final String NODE_LABELS_KEY = "node_labels";


  /**
   * Matches the three transient fields that are saved and restored above.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 3;
  private static final long serialVersionUID = 4379062994617338797L;
}

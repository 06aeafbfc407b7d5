package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

/**
 *  A Proposition is a chain of linked Connections whose first node is a
 *  Concept. A node may appear only once in a Proposition. Propositions may
 *  be attached to a ConceptMap.
 * 
 *  @see Connection
 *  @see ConceptMap
 */
public class Proposition
    extends Entity
{
/**
 *  Creates an empty Proposition.
 */
    public Proposition ()
    {
        super(TRANSIENT_VARIABLE_COUNT);
    }

/**
 *  Creates a new Proposition with the given Connections.
 */
    public Proposition (Vector connections)
        throws InvalidParameterXcp
    {
        // The Proposition enforces its own shape: the first node is a Concept, each connection's
        // first node equals the previous connection's second node, and no second node repeats an
        // earlier node. Null entries in the argument are dropped rather than rejected.
        super(TRANSIENT_VARIABLE_COUNT);
        if (null == connections)
            throw new NullPointerException("connections");
        // The connections vector is registered in the hashtable before validation, so a thrown
        // InvalidParameterXcp leaves an empty but registered vector behind.
        _connections = new ExtVector(connections.size());
        put(CONNECTIONS_KEY, _connections);
        int             argSize = connections.size();
        Vector          temp = new Vector(argSize);
        // Sized at three times the argument size plus one because each connection adds up to two
        // node ids; this keeps the table from rehashing while it fills.
        Hashtable       nodeSet = new Hashtable(3 * argSize + 1);
    // copy connections, skipping nulls
        Enumeration     e = connections.elements();
        while (e.hasMoreElements()) {
            Connection  connection;
            if (null == (connection = (Connection)e.nextElement()))
                continue;
            Node        firstNode = connection.getFirstNodeRef();
            ObjectId    firstKey = firstNode.getId();
            Node        secondNode = connection.getSecondNodeRef();
            ObjectId    secondKey = secondNode.getId();
        // node already seen?
            if (nodeSet.containsKey(secondKey))
                throw new InvalidParameterXcp("node already contained in Proposition");
            temp.addElement(connection);
            nodeSet.put(firstKey, firstNode);
            nodeSet.put(secondKey, secondNode);
        } // while ...
    // check connectivity
        Connection  firstConn = (Connection)temp.firstElement();
        Node        firstNode = firstConn.getFirstNodeRef();
        if (false == (firstNode instanceof Concept))
            throw new InvalidParameterXcp("first node not a Concept");
    // test linking
        int         tempSize = temp.size();
        for (int i = 1; i < tempSize; ++i) {
            Connection  secondConn = (Connection)temp.elementAt(i);
            // Linking compares ObjectIds rather than Node references, so two Node objects with
            // equal ids count as the same node.
            if (false == firstConn.getSecondNodeRef().getId().equals(secondConn.getFirstNodeRef().getId()))
                throw new InvalidParameterXcp("connections not linked");
            firstConn = secondConn;
        } // for ...
    // build proposition
        e = temp.elements();
        while (e.hasMoreElements())
            _connections.addElement(e.nextElement());
    } // Proposition(Vector<Connection>) ...

    /**
     * Builds a two-connection Proposition with the same rules as the Vector constructor. The
     * fourth node must differ from both earlier nodes; the third node must equal the second.
     */
    public Proposition (Connection firstConnection, Connection secondConnection)
        throws InvalidParameterXcp
    {
        super(TRANSIENT_VARIABLE_COUNT);
        if (null == firstConnection)
            throw new NullPointerException("firstConnection");
        if (null == secondConnection)
            throw new NullPointerException("secondConnection");
        Node    firstNode = firstConnection.getFirstNodeRef();
        Node    secondNode = firstConnection.getSecondNodeRef();
        Node    thirdNode = secondConnection.getFirstNodeRef();
        Node    fourthNode = secondConnection.getSecondNodeRef();
        if (false == (firstNode instanceof Concept))
            throw new InvalidParameterXcp("first node not a Concept");
        // The third node is not checked for repeats because it must equal the second node, which
        // the linking test below enforces.
        if (secondNode.getId().equals(fourthNode.getId()) || firstNode.getId().equals(fourthNode.getId()))
            throw new InvalidParameterXcp("node already contained in Proposition");
        if (false == secondNode.getId().equals(thirdNode.getId()))
            throw new InvalidParameterXcp("connections not linked");
    // well linked and no repeated node
        _connections = new ExtVector(2);
        put(CONNECTIONS_KEY, _connections);
        _connections.addElement(firstConnection);
        _connections.addElement(secondConnection);
    } // Proposition(Connection, Connection) ...

/**
 *  Creates a new Proposition with the indicated ObjectId.
 */
    public Proposition (ObjectId id)
    {
        super(id, TRANSIENT_VARIABLE_COUNT);
    }

/**
 *  Get the ConceptMap container object for this proposition.
 */
    public ConceptMap getConceptMapRef ()
    {
        return _conceptMap;
    }

/**
 *  Sets the ConceptMap container object for this proposition to the indicated
 *  value.
 */
    public void setConceptMapRef (ConceptMap conceptMap)
    {
        if (null == conceptMap)
            throw new NullPointerException("conceptMap");
        _conceptMap = conceptMap;
    // modified
        setModified();
    } // setConceptMapRef (ConceptMap) ...

/**
 *  Appends the vector containing connections to the proposition.
 */
    public void addConnectionsRef (Vector connections)
        throws InvalidParameterXcp
    {
        // Appends a chain to the existing one. New second nodes must not repeat any node already
        // in the proposition or earlier in the argument, and the first new connection must start
        // where the current last one ends.
        if (null == connections)
            throw new NullPointerException("connections");
        int             argSize = connections.size();
        Vector          temp = new Vector(argSize);
        Hashtable       argNodeSet = new Hashtable(3 * argSize + 1);
        Hashtable       propNodeSet = new Hashtable();
        // A Proposition created by id or with the no-argument constructor has no vector until the
        // first append creates and registers it.
        if (null == _connections) {
            _connections = new ExtVector(CONNECTIONS_VECTOR_SIZE);
            put(CONNECTIONS_KEY, _connections);
        } // if ...
        else if (false == _connections.isEmpty()) {
            Enumeration e = _connections.elements();
            while (e.hasMoreElements()) {
                Connection  connection = (Connection)e.nextElement();
                Node        firstNode = connection.getFirstNodeRef();
                ObjectId    firstKey = firstNode.getId();
                Node        secondNode = connection.getSecondNodeRef();
                ObjectId    secondKey = secondNode.getId();
                propNodeSet.put(firstKey, firstNode);
                propNodeSet.put(secondKey, secondNode);
            } // while ...
        } // else ...
    // copy connections, skipping nulls
        Enumeration    e = connections.elements();
        while (e.hasMoreElements()) {
            Connection  connection;
            if (null == (connection = (Connection)e.nextElement()))
                continue;
            Node        firstNode = connection.getFirstNodeRef();
            ObjectId    firstKey = firstNode.getId();
            Node        secondNode = connection.getSecondNodeRef();
            ObjectId    secondKey = secondNode.getId();
        // node already seen?
            if (propNodeSet.containsKey(secondKey))
                throw new InvalidParameterXcp("node already contained in Proposition");
            // The argument is checked separately so the two error messages tell apart a clash with
            // the proposition and a repeat inside the argument.
            if (argNodeSet.containsKey(secondKey))
                throw new InvalidParameterXcp("node already contained in argument");
            temp.addElement(connection);
            argNodeSet.put(firstKey, firstNode);
            argNodeSet.put(secondKey, secondNode);
        } // while ...
    // check connectivity
        Connection      firstConn = (Connection)temp.firstElement();
        // The Concept rule applies only when the chain is empty; on an append only linking with
        // the last connection is required.
        if (true == _connections.isEmpty()) {
        // nothing in proposition yet
            Node        firstNode = firstConn.getFirstNodeRef();
        // first node in proposition must be a concept
            if (false == (firstNode instanceof Concept))
                throw new InvalidParameterXcp("first node not a Concept");
        } // if ...
        else {
        // append to proposition
            Connection  previousConn = (Connection)_connections.lastElement();
        // test linking with proposition
            if (false == previousConn.getSecondNodeRef().getId().equals(firstConn.getFirstNodeRef().getId()))
                throw new InvalidParameterXcp("connections not linked");
        } // else ...
    // test internal linking
        int             tempSize = temp.size();
        for (int i = 1; i < tempSize; ++i) {
            Connection  secondConn = (Connection)temp.elementAt(i);
            if (false == firstConn.getSecondNodeRef().getId().equals(secondConn.getFirstNodeRef().getId()))
                throw new InvalidParameterXcp("connections not linked");
            firstConn = secondConn;
        } // for ...
    // build proposition
        Enumeration    e1 = temp.elements();
        while (e1.hasMoreElements()) {
            _connections.addElement(e1.nextElement());
        } // while ...
    } // addConnectionsRef(Vector) ...

/**
 *  Add a connection to the proposition,
 */
    public void addConnectionRef (Connection newConnection)
        throws InvalidParameterXcp
    {
        // Single-connection form of addConnectionsRef with the same rules: Concept first on an
        // empty chain, otherwise linked to the last connection, and no repeated second node.
        if (null == newConnection)
            throw new NullPointerException("newConnection");
    // collect the nodes already in the proposition
        Hashtable       propNodeSet = new Hashtable();
        if (null == _connections) {
            _connections = new ExtVector(CONNECTIONS_VECTOR_SIZE);
            put(CONNECTIONS_KEY, _connections);
        } // if ...
        else if (false == _connections.isEmpty()) {
            Enumeration e = _connections.elements();
            while (e.hasMoreElements()) {
                Connection  connection = (Connection)e.nextElement();
                Node        firstNode = connection.getFirstNodeRef();
                ObjectId    firstKey = firstNode.getId();
                Node        secondNode = connection.getSecondNodeRef();
                ObjectId    secondKey = secondNode.getId();
                propNodeSet.put(firstKey, firstNode);
                propNodeSet.put(secondKey, secondNode);
            } // while ...
        } // else ...
        Node    firstNode = newConnection.getFirstNodeRef();
        ObjectId    firstKey = firstNode.getId();
        Node    secondNode = newConnection.getSecondNodeRef();
        ObjectId    secondKey = secondNode.getId();
    // node already seen?
        if (propNodeSet.containsKey(secondKey))
            throw new InvalidParameterXcp("node already contained in Proposition");
        if (true == _connections.isEmpty()) {
        // nothing in proposition yet
        // first node in proposition must be a concept
            if (false == (firstNode instanceof Concept))
                throw new InvalidParameterXcp("first node not a Concept");
        } // if ...
        else {
        // append to proposition
            Connection  previousConn = (Connection)_connections.lastElement();
        // test linking with proposition
            if (false == previousConn.getSecondNodeRef().getId().equals(firstKey))
                throw new InvalidParameterXcp("connections not linked");
        } // else ...
    // build proposition
        _connections.addElement(newConnection);
    } // addConnectionRef(Connection) ...

/**
 *  Remove the connection.
 *
 *  @param  id  ObjectId of connection to be removed.
 */
    public void removeConnection (ObjectId id)
        throws ItemNotFoundXcp
    {
        if (null == id)
            throw new NullPointerException("id");
        if (null == _connections)
            throw new ItemNotFoundXcp();
        // Removal does not recheck linking, so removing an inner connection can leave a chain
        // whose neighbours no longer share a node.
        if (false == _connections.removeElementWithId(id))
            throw new ItemNotFoundXcp();
    } // removeConnection(ObjectId) ...

/**
 *  Tells whether a connection is in this Proposition.
 *
 *  @param  conn    Connection.
 *
 *  @return         true if this proposition contains the connection.
 */
    public boolean containsConnection (Connection conn)
    {
        boolean     result;
        if (null == conn)
            result = false;
        else if (null == _connections)
            result = false;
        else
            result = _connections.contains(conn);
        return result;
    } // containsConnection(Connection) ...

/**
 *  Tells whether a connection is in this Proposition.
 *
 *  @param  connId      ObjectId of the connection.
 *
 *  @return             true if this proposition contains a connection whose
 *                      ObjectId matches connId.
 */
    public boolean containsConnection (ObjectId connId)
    {
        boolean     result;
        if (null == connId)
            result = false;
        else if (null == _connections)
            result = false;
        else
            result = _connections.containsElementWithId(connId);
        return result;
    } // containsConnection(ObjectId) ...

/**
 *  Tells whether the proposition contains the indicated
 *  Node.
 *
 *  @param  node    Node to be checked.
 *
 *  @return         true if the indicated Node is contained in the Proposition.
 */
    public boolean containsNode (Node node)
    {
        if (node == null)
            return false;

        boolean contained = false;
        Node [] nodes = getNodes ();
        // Stops at the first match. Node.equals decides sameness here, not an ObjectId comparison.
        for (int i = 0; i < nodes.length && ! contained; ++i)
            contained = node.equals (nodes [i]);
        return contained;
    } // containsNode (Node)

/**
 *  Tells if this proposition is equal to the one indicated.  Returns
 *  true if size and IDs in corresponding positions match.
 *
 *  @param  obj     Proposition to compare.
 *
 *  @return         true if the connections in this Proposition match the
 *                  connections in the Proposition indicated in both order
 *                  and ObjectId.
 */
    public boolean equals (Object obj)
    {
        // Non-Propositions, including null, fall back to the inherited equals.
        if (obj == null || false == (obj instanceof Proposition))
            return super.equals(obj);
        try {
            Proposition otherProp = (Proposition)obj;
            if (obj == this)
                return true;
            // A Proposition with no vector never equals another Proposition, even one that also
            // has none; only the identity check above covers that case.
            if (otherProp._connections == null || _connections == null || otherProp._connections.size () != _connections.size ())
                return false;
            boolean isEqual = true;
            for (int i = 0; i < _connections.size () && isEqual; ++i)
                isEqual &= ((Connection)_connections.elementAt (i)).getId ().equals (((Connection)otherProp._connections.elementAt (i)).getId ());
            return isEqual;
        } // try ...
        catch (Exception ex) {
        } // catch ...
        return false;
    } // equals(Object) ...

/**
 *  Return an enumeration of the connections in the proposition.
 *
 *  @return     Enumeration of connections in the proposition.
 */
    public Enumeration getConnectionRefs ()
    {
        Enumeration enumeration;
        if (null == _connections)
            enumeration = EmptyEnumeration.ENUMERATION;
        else
            enumeration = _connections.elements ();
        return enumeration;
    } // getConnectionRefs() ...

/**
 *  Get an array of Node that are connected by Connection in the Proposition.
 *
 *  @return     Array of Node connected by the Connection in the Proposition.
 *              Empty if no connections.
 */
    public Node [] getNodes ()
    {
        // For n connections the result has n + 1 nodes: the first node of connection 0, then each
        // connection's second node. Three linked connections A-B, B-C, C-D give A, B, C, D.
        Vector vNodes = new Vector ();
        if (_connections != null && ! _connections.isEmpty ()) {
            int index = 0;
            // index is incremented but not read again; the loop below starts at 0 so that it
            // covers every second node.
            Connection conn = (Connection) _connections.elementAt (index++);
        // first node
            vNodes.add (conn.getFirstNodeRef ());
        // second nodes
            for (int i = 0; i < _connections.size (); ++i) {
                conn = (Connection) _connections.elementAt (i);
                vNodes.add (conn.getSecondNodeRef ());
            } // for ...
        } // if ...
        return (Node []) vNodes.toArray (new Node [0]);
    } // getNodes() ...

/**
 *  For internal use only.
 */
    public void updateTransients ()
        throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
               VersionMismatchXcp
    {
        super.updateTransients();
    // update class-specific fields
        try {
            // A stored value of another type means the data came from an incompatible layout, so
            // the cast failure is reported as IncompatibleVersionXcp.
            _connections = (ExtVector)get(CONNECTIONS_KEY);
        } // try ...
        catch (ClassCastException e) {
            throw new IncompatibleVersionXcp();
        } // catch ...
        _conceptMap = (ConceptMap)get(CONCEPT_MAP_KEY);
    } // updateTransients() ...

/**
 *  For internal use only.
 */
    public void updateHashtable ()
    {
        super.updateHashtable();
        // Only the concept map is written back here. The connections vector is registered when it
        // is created and changed in place, so it needs no put.
        if (_conceptMap != null)
            put(CONCEPT_MAP_KEY, _conceptMap);
        else
            remove(CONCEPT_MAP_KEY);
    } // updateHashtable() ...

    
/**
 *  Get a string representation of the Proposition.
 *
 *  @return     String representation of the Proposition.
 */
    public String prettyPrint ()
    {
        StringBuffer    sb = new StringBuffer();
        sb.append("Proposition:");
        sb.append(getId().toString());
        sb.append(":");
        sb.append("\n");
        return sb.toString();
    } // prettyPrint() ...

/** 
 *  Compare the text of this proposition to the text of the indicated object.
 */    
    public boolean textEquals (Object obj)
    {
        if (false == (obj instanceof Proposition))
            return false;
        Proposition prop2 = (Proposition) obj;
        // Two Propositions with no vector are text-equal. One with a vector and one without are
        // compared by their node arrays, and an empty vector still gives an empty array.
        if (_connections == null)
            if (prop2._connections == null)
                return true;
            else
                return false;
        Node [] p1Nodes = getNodes ();
        Node [] p2Nodes = prop2.getNodes ();
        if (p1Nodes == null)
            if (p2Nodes == null)
                return true;
            else
                return false;
        if (p2Nodes == null)
            return false;
        if (p1Nodes.length != p2Nodes.length)
            return false;
        for (int i = 0; i < p1Nodes.length; ++i) {
            // Labels are compared ignoring case. A null label on this side throws
            // NullPointerException.
            if (false == p1Nodes [i].getLabel().equalsIgnoreCase (p2Nodes [i].getLabel ()))
                return false;
        } // for ...
        return true;
    } // textEquals(Object) ...

/**
 *  Returns the node labels separated by single spaces.
 */
    public String toString ()
    {
        return toString(" ");
    } // toString() ...

/**
 *  Return a string representation of the proposition.
 *
 *  @param  separator   String used to separate node labels.
 *  @return String representation of the proposition.
 */
    public String toString (String separator)
    {
        // For connections A-B and B-C with separator "-", this builds "A-B-C". Only the first
        // connection contributes its first node.
        StringBuffer sb = new StringBuffer();
        boolean firstNode = true;
        for (Enumeration en = getConnectionRefs (); en.hasMoreElements ();) {
            Connection conn = (Connection) en.nextElement ();
        // first node
            if (firstNode) {
                Node node = conn.getFirstNodeRef ();
                sb.append (cleanupLabel(node.getLabel ()));
                firstNode = false;
            } // if ...
        // second node
            Node node = conn.getSecondNodeRef ();
        // connector
            sb.append (separator);
            sb.append (cleanupLabel(node.getLabel ()));
        } // for ...
        return sb.toString();
    } // toString(String) ...

    private String cleanupLabel(String lbl)
    {
        if (lbl == null)
            return null;
        // Trims the label and collapses inner whitespace runs to one space, so "  big   red "
        // becomes "big red".
        return lbl.trim().replaceAll("\\s+", " ");
    } // cleanupLabel(String) ...        
    
    private static final String CONCEPT_MAP_KEY = "_conceptMap";

    public static final String USER_CREATED_KEY = "USER_CREATED";

    /**
     *  Concept map to which this proposition is attached.
     */
    protected transient ConceptMap _conceptMap;

    /**
     *  Vector of Connections.
     */
    protected transient ExtVector _connections;
    /**
     * Initial capacity for a vector created lazily by an append.
     */
    private static final int CONNECTIONS_VECTOR_SIZE = 6;

    protected static final String CONNECTIONS_KEY = "_connections";

    /**
     *  Number of transient variables in this class.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 2;

    private static final long serialVersionUID = 4088390254693303293l;
}
// Proposition ...

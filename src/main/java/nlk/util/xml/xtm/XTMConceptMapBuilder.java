package nlk.util.xml.xtm;

import edu.cyverix.utils.Stack;
import edu.cyverix.xtm.XTMException;
import edu.cyverix.xtm.XTMHandler;
import edu.cyverix.xtm.XTMVocabulary;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.xml.ResourceHandler;

/**
 * A class for converting an xtm document to a concept map.
 */
public
class XTMConceptMapBuilder
implements XTMHandler, XTMVocabulary, XTMConceptMapSubjectIndicators {

  /**
   * A handler for resources.
   */
  protected ResourceHandler rh;

  /**
   * A stack containing xtm elements.
   */
  private Stack stack = new Stack();

  /**
   * The map from xtm nodes to cmap nodes. The xtm nodes are represented as topic ids and the cmap ones as cmap node objects.
   */
  private Map idToNode = new HashMap();

  /**
   * The map from xtm association ids to the topic ids of topics which are instances of the associations.
   */
  private Map assocIDToTopicID = new HashMap();

  /**
   * A topic ID. Its value when it is set and read can change depending on the stage parsing off.
   */
  private String topicID;

  /**
   * An association ID. Its value when it is set and read can change depending on the stage parsing off.
   */
  private String assocID;

  /**
   * A counter used for automatically generating association ids when none are supplied by the xtm document.
   */
  private int counter = 0;

  /**
   * The base name of a topic.
   */
  private String baseName;

  /**
   * The subject indicator uri of the current topic's instanceOf. This represents the type of the node (concept or linking phrase).
   */
  private String nodeType;

  /**
   * The subject indicator uri of the role spec when parsing members. This represents the type of the connection (incoming or outgoing).
   */
  private String connType;

  /**
   * The cmap.
   */
  private ConceptMap map;

  /**
   * Returns the resource handler.
   */
  public
  ResourceHandler getResourceHandler() {
    // Returns null until a handler is set; resourceRef then skips every occurrence.
    return rh;
  }

  /**
   * Sets the resource handler.
   */
  public
  void setResourceHandler(ResourceHandler handler) {
    rh = handler;
  }

  /**
   * Pushes an element onto the stack.
   */
  private
  void enterContext(String elementName) {
    // Also logs each opened element to standard output.
    System.out.println("start element: " + elementName);
    stack.push(elementName);
  }

  /**
   * Pops an element off the stack and makes sure its the specified one.
   */
  private
  void exitContext(String elementName) throws XTMException {
    // The stack holds element names, so a mismatch means the events arrived out of nesting order.
    String c;
    try {
      c = (String)stack.pop();
    } catch (EmptyStackException e) {
      // An end event with nothing open is reported as an XTM error rather than a raw stack
      // exception.
      throw new XTMException(e);
    }
    if (!c.equals(elementName)) throw new XTMException("xtm elements mismatched");
    System.out.println("end element: " + elementName);
  }

  /**
   * Peeks at the stack and tells whether the specified element is the top one.
   */
  private
  boolean inContext(String elementName) throws XTMException {
    String c;
    try {
      // Callers ask about context only from inside an element; an empty stack here means an event
      // came outside any element and fails as an XTM error.
      c = (String)stack.peek();
    } catch (EmptyStackException e) {
      throw new XTMException(e);
    }
    return c.equals(elementName);
  }

  /**
   * Returns the concept map being built up.
   * @return the concept map.
   * @exception XTMException thrown when the cmap doesn't exist for some reason.
   */
  public
  ConceptMap getConceptMap()
  throws XTMException {
    // Null until startTopicMap has run, so this fails if called before parsing began.
    if (map == null) throw new XTMException("no concept map");
    return map;
  }

  /**
   * Returns the current node.
   */
  private
  Node currentNode()
  throws XTMException {
    Node n;
    // A topic with no instanceOf yet, or any type other than linking phrase, becomes a concept;
    // the node is looked up or created from topicID.
    if ((nodeType == null) || nodeType.equals("http://cmap.coginst.cyverix.edu/#concept"))
      n = createConcept(topicID);
    else
      n = createLinkingPhrase(topicID);
    return n;
  }

  /**
   * Creates a cmap concept.
   * @exception XTMException thrown if topic can't be represented as a concept.
   */
  private
  Concept createConcept(String id) throws XTMException {
    try {
      Concept c;
      // Reuses the node already registered for this id, so a topic referenced before its
      // definition and the definition share one object; a cast fails if the id was first made a
      // linking phrase.
      if (idToNode.containsKey(id)) {
        c = (Concept)idToNode.get(id);
      } else {
        c = new Concept(map);
        map.addConceptRef(c);
        idToNode.put(id, c);
      }
      return c;
    } catch (Exception e) {
      throw new XTMException("can't create concept (" + id + "): " + e);
    }
  }

  /**
   * Creates a cmap linking phrase.
   * @exception XTMException thrown if topic can't be represented as a linking phrase.
   */
  private
  LinkingPhrase createLinkingPhrase(String id) throws XTMException {
    try {
      LinkingPhrase p;
      // Same lookup rule as createConcept; an id already bound to a concept makes the cast throw,
      // reported as an XTMException.
      if (idToNode.containsKey(id)) {
        p = (LinkingPhrase)idToNode.get(id);
      } else {
        p = new LinkingPhrase(map);
        map.addLinkingPhraseRef(p);
        idToNode.put(id, p);
      }
      return p;
    } catch (Exception e) {
      throw new XTMException("can't create linking phrase (" + id + "): " + e);
    }
  }

  /**
   * Creates a cmap connection.
   * @exception XTMException thrown if topics can't be represented as a connection.
   */
  private
  Connection createConnection(Node a, Node b)
  throws XTMException {
    try {
      // The connection is registered on both end nodes and on the map so all three views agree.
      Connection c = new Connection(a, b, map);
      a.addOutgoingConnectionRef(c);
      b.addIncomingConnectionRef(c);
      map.addConnectionRef(c);
      return c;
    } catch (Exception e) {
      throw new XTMException("can't create connection (" + a + ", " + b + "): " + e.toString());
    }
  }

  /**
   * Makes a valid ID (part of the URI specifications) by preceeding it with a '#' character if it isn't a URL.
   */
  private
  String makeID(String id) {
    // Ids that are not absolute URLs become fragment references, e.g. "c1" becomes "#c1", matching
    // the "#" + id form that topicRef receives.
    try {
      new URL(id);
    } catch (MalformedURLException e) {
      id = "#" + id;
    }
    return id;
  }

  //XTM EVENT HANDLING METHODS
  //CURRENTLY, SCOPING AND MERGE MAP ARE NOT PROCESSED

  public
  void topicRef(String id, String topicURI)
  throws XTMException {
    // The instanceOf marker is popped only to see the enclosing element and is pushed back
    // afterwards so exitContext still finds it.
    if (inContext("instanceOf")) {
      String instanceOf = (String)stack.pop();
      if (inContext("association")) {
        // If the referenced topic already exists as a concept, its label is copied onto the
        // association's linking phrase; if it is a linking phrase, that topic itself stands for
        // the association.
        if (idToNode.containsKey(topicURI)) {
          Node n = (Node)idToNode.get(topicURI);
          if (n instanceof Concept) {
            LinkingPhrase p = createLinkingPhrase(assocID);
            p.setLabel(n.getLabel());
            assocIDToTopicID.put(assocID, topicURI);
          } else {
            assocID = topicURI;
          }
        } else {
          // The referenced topic is not known yet, so the pair is recorded and the label copied in
          // endTopicMap once all topics have names.
          createLinkingPhrase(assocID);
          createConcept(topicURI);
          assocIDToTopicID.put(assocID, topicURI);
        }
      }
      stack.push(instanceOf);
    } else if (inContext("member")) {
      // A member without a role spec links both ways; incoming means concept to phrase, outgoing
      // means phrase to concept.
      LinkingPhrase p = createLinkingPhrase(assocID);
      Concept c = createConcept(topicURI);
      if (connType == null) {
        createConnection(c, p);
        createConnection(p, c);
      } else if (connType.equals("http://cmap.coginst.cyverix.edu/#incoming")) {
        createConnection(c, p);
      } else if (connType.equals("http://cmap.coginst.cyverix.edu/#outgoing")) {
        createConnection(p, c);
      }
    }
  }

  public
  void subjectIndicatorRef(String id, String subjectIndicatorURI)
  throws XTMException {
    if (inContext("instanceOf")) {
      String instanceOf = (String)stack.pop();
      if (inContext("topic")) {
        nodeType = subjectIndicatorURI;
        // Any type other than linking phrase is stored as concept, so nodeType holds only those
        // two values.
        if (!nodeType.equals("http://cmap.coginst.cyverix.edu/#linkingPhrase")) nodeType = "http://cmap.coginst.cyverix.edu/#concept";
      }
      stack.push(instanceOf);
    } else if (inContext("roleSpec")) {
      // Other role URIs are ignored, leaving connType null and giving a two-way link.
      if (subjectIndicatorURI.equals("http://cmap.coginst.cyverix.edu/#incoming") ||
          subjectIndicatorURI.equals("http://cmap.coginst.cyverix.edu/#outgoing")) {
        connType = subjectIndicatorURI;
      }
    }
  }

  public
  void startScope(String id)
  throws XTMException {}

  public
  void endScope()
  throws XTMException {}

  public
  void startInstanceOf(String id)
  throws XTMException {
    enterContext("instanceOf");
  }

  public
  void endInstanceOf()
  throws XTMException {
    exitContext("instanceOf");
  }

  public
  void startTopicMap(String id, String baseURI)
  throws XTMException {
    enterContext("topicMap");
    // A new map per topic map; node lookups in idToNode are not reset, so one builder is meant for
    // one document.
    map = new ConceptMap();
  }

  public
  void endTopicMap()
  throws XTMException {
    //process associations
    Iterator i = assocIDToTopicID.entrySet().iterator();
    // Runs after all topics are read, so concept labels set by baseName are available.
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry)i.next();
      LinkingPhrase p = createLinkingPhrase((String)entry.getKey());
      Concept c = createConcept((String)entry.getValue());
      if (c != null) p.setLabel(c.getLabel());
    }
    exitContext("topicMap");
  }

  public
  void startTopic(String id)
  throws XTMException {
    enterContext("topic");
    // Topics need an id because it is the key that associations use to reach the node.
    if (id == null) throw new XTMException("<topic> requires ID attribute");
    topicID = makeID(id);
  }

  public
  void endTopic()
  throws XTMException {
    // Reset so state from one topic does not carry into the next.
    topicID = null;
    nodeType = null;
    baseName = null;
    exitContext("topic");
  }

  public
  void startSubjectIdentity(String id)
  throws XTMException {
    enterContext("subjectIdentity");
  }

  public
  void endSubjectIdentity()
  throws XTMException {
    exitContext("subjectIdentity");
  }

  public
  void startBaseName(String id)
  throws XTMException {
    enterContext("baseName");
  }

  public
  void endBaseName()
  throws XTMException {
    exitContext("baseName");
  }

  public
  void baseNameString(String id, String name)
  throws XTMException {
    // Only the first base name of a topic sets the label; later ones are ignored until endTopic
    // clears it.
    if (baseName == null) {
      baseName = name;
      Node n = currentNode();
      n.setLabel(name);
    }
  }

  public
  void startVariant(String id)
  throws XTMException {}

  public
  void endVariant()
  throws XTMException {}

  public
  void startVariantName(String id)
  throws XTMException {}

  public
  void endVariantName()
  throws XTMException {}

  public
  void startParameters(String id)
  throws XTMException {}

  public
  void endParameters()
  throws XTMException {}

  public
  void startAssociation(String id)
  throws XTMException {
    enterContext("association");
    assocID = id;
    // Without an id a name is made from the map and a counter, e.g. the second unnamed association
    // gets the map's string form plus "_2".
    if (assocID == null) {
      counter++;
      assocID = map + "_" + counter;
    }
  }

  public
  void endAssociation()
  throws XTMException {
    assocID = null;
    exitContext("association");
  }

  public
  void startMember(String id)
  throws XTMException {
    enterContext("member");
  }

  public
  void endMember()
  throws XTMException {
    // Cleared so the next member's missing role spec defaults to a two-way link.
    connType = null;
    exitContext("member");
  }

  public
  void startRoleSpec(String id)
  throws XTMException {
    enterContext("roleSpec");
  }

  public
  void endRoleSpec()
  throws XTMException {
    exitContext("roleSpec");
  }

  public
  void startOccurrence(String id)
  throws XTMException {
    enterContext("occurrence");
  }

  public
  void endOccurrence()
  throws XTMException {
    exitContext("occurrence");
  }

  public
  void resourceRef(String id, String resourceURI)
  throws XTMException {
    // Occurrences are read only when a resource handler is set.
    if (inContext("occurrence") && (rh != null)) {
      Node n = currentNode();
      Enumeration e = n.getResourceGroupRefs();
      ResourceGroup g;
      // All links of a node go into its first resource group, which is created if none exists.
      if (e.hasMoreElements())
        g = (ResourceGroup)e.nextElement();
      else {
        g = new ResourceGroup();
        try {
          n.addResourceGroupRef(g);
        } catch (DuplicateElementXcp ex) {
          throw new XTMException(ex);
        }
      }
      try {
        URL u = new URL(resourceURI);
        ResourceLink r = rh.resource(u);
        try {
          g.addResourceLinkRef(r);
        } catch (DuplicateElementXcp ex) {
          throw new XTMException(ex);
        }
      } catch (Exception ex) {
        // A failed link is logged and skipped; a group left empty is removed from the node again.
        System.out.println("no resource link for " + resourceURI);
        if (!g.getResourceLinkRefs().hasMoreElements()) {
          try {
            n.removeResourceGroup(g.getId());
          } catch (ItemNotFoundXcp exc) {
            throw new XTMException(exc);
          }
        }
      }
    }
  }

  public
  void resourceData(String id, String data)
  throws XTMException {}

  public
  void startMergeMap(String id, String topicMapURI)
  throws XTMException {}

  public
  void endMergeMap()
  throws XTMException {}

}

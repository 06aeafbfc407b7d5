package nlk.util.xml.xtm;

import edu.cyverix.xtm.XTMException;
import edu.cyverix.xtm.XTMHandler;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.util.xml.ResourceHandler;

/**
 * A class for walking through the elements of a cmap and converting them into xtm elements. The resulting xtm document can
 * be further processed. The class is used as an intermediary in the marshalling process.
 */
public
class XTMConceptMapWalker
implements XTMConceptMapSubjectIndicators {

  /**
   * The base uri of the topic map to be created.
   */
  protected static final String BASE_URI = null;

  /**
   * A handler for xtm events.
   */
  protected XTMHandler xh;

  /**
   * A handler for resources.
   */
  protected ResourceHandler rh;

  /**
   * Returns the xtm handler.
   */
  public
  XTMHandler getXTMHandler() {
    return xh;
  }

  /**
   * Sets the xtm handler.
   */
  public
  void setXTMHandler(XTMHandler handler) {
    xh = handler;
  }

  /**
   * Returns the resource handler.
   */
  public
  ResourceHandler getResourceHandler() {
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
   * Begins walking.
   */
  public
  void walk(ConceptMap map)
  throws XTMException {
    // Emits the whole map as XTM events to the handler set with setXTMHandler.
    convertToTopicMap(map);
  }

  /**
   * Walks the nodes (concepts and linking phrases).
   */
  private
  void walkNodes(Enumeration e, String subj)
  throws XTMException {
    while (e.hasMoreElements()) {
      Node n = (Node)e.nextElement();
      convertToTopic(n, subj);
      // Each linking phrase is written both as a topic and as an association whose members are its
      // connections.
      if (subj.equals("http://cmap.coginst.cyverix.edu/#linkingPhrase")) convertToAssociation(n);
    }
  }

  /**
   * Walks the connections.
   */
  private
  void walkConnections(Enumeration e, String subj)
  throws XTMException {
    while (e.hasMoreElements()) {
      Connection c = (Connection)e.nextElement();
      convertToMember(c, subj);
    }
  }

  /**
   * Walks the resource groups.
   */
  private
  void walkResourceGroups(Enumeration e)
  throws XTMException {
    while (e.hasMoreElements()) {
      ResourceGroup r = (ResourceGroup)e.nextElement();
      walkResourceLinks(r.getResourceLinkRefs());
    }
  }

  /**
   * Walks the resource links.
   */
  private
  void walkResourceLinks(Enumeration e)
  throws XTMException {
    while (e.hasMoreElements()) {
      ResourceLink r = (ResourceLink)e.nextElement();
      // Without a resource handler no occurrences are emitted.
      if (rh != null) convertToOccurrence(r);
    }
  }

  /**
   * Converts a concept map to a topic map.
   */
  private
  void convertToTopicMap(ConceptMap m)
  throws XTMException {
    // Concepts are walked before linking phrases so every concept topic exists before an
    // association refers to it.
    xh.startTopicMap(m.getId().toString(), BASE_URI);
    walkNodes(m.getConceptRefs(), "http://cmap.coginst.cyverix.edu/#concept");
    walkNodes(m.getLinkingPhraseRefs(), "http://cmap.coginst.cyverix.edu/#linkingPhrase");
    xh.endTopicMap();
  }

  /**
   * Converts a node to a topic.
   */
  private
  void convertToTopic(Node n, String subj)
  throws XTMException {
    System.out.println(n.getLabel());
    xh.startTopic(n.getId().toString());
    // The node kind goes out as a subject indicator, which the builder maps back to concept or
    // linking phrase.
    xh.startInstanceOf(null);
    xh.subjectIndicatorRef(null, subj);
    xh.endInstanceOf();
    xh.startBaseName(null);
    xh.baseNameString(null, n.getLabel());
    xh.endBaseName();
    walkResourceGroups(n.getResourceGroupRefs());
    xh.endTopic();
  }

  /**
   * Converts a resource link to an occurrence.
   */
  private
  void convertToOccurrence(ResourceLink r)
  throws XTMException {
    if (rh != null) {
      URL u = null;
      try {
        // A link the handler cannot turn into a URL is logged and omitted.
        u = rh.resource(r);
      } catch (IOException e) {
        System.out.println("no url for " + r);
      }
      if (u != null) {
        xh.startOccurrence(null);
        xh.resourceRef(null, u.toString());
        xh.endOccurrence();
      }
    }
  }

  /**
   * Converts a node to an association.
   */
  private
  void convertToAssociation(Node n)
  throws XTMException {
    // The association id is prefixed so it cannot collide with the phrase's own topic id.
    xh.startAssociation("assoc_" + n.getId().toString());
    xh.startInstanceOf(null);
    // The "#" prefix matches the builder's makeID form of topic ids.
    xh.topicRef(null, "#" + n.getId().toString());
    xh.endInstanceOf();
    walkConnections(n.getIncomingConnectionRefs(), "http://cmap.coginst.cyverix.edu/#incoming");
    walkConnections(n.getOutgoingConnectionRefs(), "http://cmap.coginst.cyverix.edu/#outgoing");
    xh.endAssociation();
  }

  /**
   * Converts a connection to an association member.
   */
  private
  void convertToMember(Connection c, String subj)
  throws XTMException {
    xh.startMember(null);
    xh.startRoleSpec(null);
    xh.subjectIndicatorRef(null, subj);
    xh.endRoleSpec();
    Node n;
    // For incoming connections the concept is the first node; for outgoing it is the second, so
    // the member always names the concept end.
    if (subj.equals("http://cmap.coginst.cyverix.edu/#incoming")) n = c.getFirstNodeRef();
    else n = c.getSecondNodeRef();
    xh.topicRef(null, "#" + n.getId().toString());
    xh.endMember();
  }

}

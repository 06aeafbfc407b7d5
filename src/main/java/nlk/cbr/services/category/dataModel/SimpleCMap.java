/*
 * Builds a lightweight graph of a concept map in which concept nodes and linking-phrase nodes,
 * both SimpleNode objects, are joined in both directions so that each proposition reads concept,
 * phrase, concept. One constructor copies the graph from a ConceptMap object. The other rebuilds
 * it from a Lucene Document: its sid, pid, rid and title fields name the map, and its in, out,
 * idConcepts and idPhrases fields carry nodes written as "{|label|id}" groups. If sid, rid or
 * title is missing, every field stays null. getPropositions reads the same Document text without
 * building a graph and turns each out value into a SimpleProposition of three labels.
 */
package nlk.cbr.services.category.dataModel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.ObjectId;

import org.apache.lucene.document.Document;

public class SimpleCMap
   {
   /**
    * Holds the nodes of type CONCEPT; null when the constructor's guard failed.
    */
   private Vector _concepts;
   /**
    * Holds the linking-phrase nodes; the Document constructor puts any node whose type is not
    * CONCEPT here.
    */
   private Vector _linkingPhrases;
   /**
    * Name and ids of the map; null when the constructor's guard failed.
    */
   private CMapInfo _cmapInfo;

   /**
    * Copies the map in two passes, concepts first. That way, when each linking phrase's
    * connections are walked, the concept at the far end is already in the lookup table and both
    * nodes can be linked to each other.
    */
   public SimpleCMap (ConceptMap cmap)
      {
      ObjectId rid = cmap.getResourceInfoRef().getResourceId();
      ObjectId pid = cmap.getResourceInfoRef().getCachedProjectId();
      ObjectId sid = cmap.getResourceInfoRef().getCachedServerId();
      String title = cmap.getResourceInfoRef().getResourceName();

      // The project id is not checked, so a map with no cached project id is still built as long
      // as the server id, resource id and name exist.
      if (sid != null && rid != null && title != null)
         {
         _cmapInfo = new CMapInfo (sid, pid, rid, "", title);
         _concepts = new Vector();
         _linkingPhrases = new Vector();
         // Keyed by the concept's ObjectId, the same kind of key the connection ends return below,
         // so each phrase can find the node object made for its concept.
         Hashtable concepts = new Hashtable (101);

         // First make all the concepts

         Enumeration enumConcepts = cmap.getConceptRefs();
         while (enumConcepts.hasMoreElements())
            {
            Concept concept = (Concept) enumConcepts.nextElement();
            SimpleNode simpleNode = new SimpleNode (concept.getId().toString(), concept.getLabel(), SimpleNode.CONCEPT);
            _concepts.addElement (simpleNode);
            concepts.put (concept.getId(), simpleNode);
            }

         // Now handle all the linking phrases

         Enumeration enumLinkingPhrases = cmap.getLinkingPhraseRefs();
         while (enumLinkingPhrases.hasMoreElements())
            {
            LinkingPhrase linkingPhrase = (LinkingPhrase) enumLinkingPhrases.nextElement();
            SimpleNode simpleNode = new SimpleNode (linkingPhrase.getId().toString(), linkingPhrase.getLabel(),
               SimpleNode.LINKING_PHRASE);
            _linkingPhrases.addElement (simpleNode);

            // An incoming connection runs from a concept into this phrase, so its first node is
            // the concept: the phrase records the concept as incoming and the concept records the
            // phrase as outgoing.
            Enumeration incoming = linkingPhrase.getIncomingConnectionRefs();
            while (incoming.hasMoreElements())
               {
               Connection connection = (Connection) incoming.nextElement();
               ObjectId conceptId = connection.getFirstNodeRef().getId();
               SimpleNode concept = (SimpleNode) concepts.get (conceptId);
               simpleNode.addIncomingNode (concept);
               concept.addOutgoingNode (simpleNode);
               }
            // An outgoing connection runs from this phrase to a concept, so its second node is the
            // target and the links are set the other way round.
            Enumeration outgoing = linkingPhrase.getOutgoingConnectionRefs();

            while (outgoing.hasMoreElements())
               {
               Connection connection = (Connection) outgoing.nextElement();
               ObjectId conceptId = connection.getSecondNodeRef().getId();
               SimpleNode concept = (SimpleNode) concepts.get (conceptId);
               simpleNode.addOutgoingNode (concept);
               concept.addIncomingNode (simpleNode);
               }
            }
         }
      }

   /**
    * Rebuilds the graph from the text fields an index Document carries. Node ids here are strings,
    * and each string id becomes one SimpleNode shared by every field that names it.
    */
   public SimpleCMap (Document document)
      {
      String sid = document.get ("sid");
      String pid = document.get ("pid");
      String rid = document.get ("rid");
      String title = document.get ("title");

      if (sid != null && rid != null && title != null)
         {
         _cmapInfo = new CMapInfo (new ObjectId (sid), new ObjectId (pid), new ObjectId (rid), "", title);
         _concepts = new Vector();
         _linkingPhrases = new Vector();
         // Keyed by the id text inside each group. Every parse call below reads and fills this one
         // table, which is what joins the same node across the in, out and node-list fields.
         Hashtable constituents = new Hashtable();

         // Get the outgoing links

         String[] outgoingLinks = document.getValues ("out");

         // Triples are read before the node lists because a node first seen in a triple gets its
         // type from its position there (first group a concept, second a linking phrase), and
         // parseNodes never changes a node that already exists.
         for (int j = 0; j < outgoingLinks.length; j++)
            parseTriple (outgoingLinks[j], constituents, false);

         // Get the incoming links

         String[] incomingLinks = document.getValues ("in");

         for (int j = 0; j < incomingLinks.length; j++)
            parseTriple (incomingLinks[j], constituents, true);

         // Get the concepts

         String[] concepts = document.getValues ("idConcepts");

         // Adds nodes that appear in no triple, such as a concept with no links; ids already in
         // the table are skipped whatever type is passed.
         for (int j = 0; j < concepts.length; j++)
            parseNodes (concepts[j], constituents, SimpleNode.CONCEPT);

         // Get the linking phrases

         String[] phrases = document.getValues ("idPhrases");

         for (int j = 0; j < phrases.length; j++)
            parseNodes (phrases[j], constituents, SimpleNode.LINKING_PHRASE);

         // Splits the table into the two vectors by node type. Hashtable gives no fixed order, so
         // getConcepts and getLinkingPhrases can return nodes in a different order from the
         // fields.
         Enumeration enumElements = constituents.elements();

         while (enumElements.hasMoreElements())
            {
            Object element = enumElements.nextElement();
            // Entries that are not SimpleNode, such as the ObjectId and String values parseTag
            // stores under sid, pid, rid and title, are skipped.
            if (element instanceof SimpleNode simpleNode)
               {
               if (simpleNode.getType() == SimpleNode.CONCEPT)
                  _concepts.addElement (simpleNode);
               else
                  _linkingPhrases.addElement (simpleNode);
               }
            }
         }
      }

   public CMapInfo getCMapInfo()
      {
      return _cmapInfo;
      }

   public Enumeration getConcepts()
      {
      return _concepts.elements();
      }

   public Enumeration getLinkingPhrases()
      {
      return _linkingPhrases.elements();
      }

   /**
    * Reads each out value as a concept, phrase, concept triple and returns one SimpleProposition
    * per value, carrying the Document's server, project and resource ids. Only the labels in the
    * groups are used; their ids are ignored.
    */
   public static Vector getPropositions (Document document) throws Exception
      {
      Vector propositions = new Vector();
      ObjectId sid = new ObjectId (document.get ("sid"));
      ObjectId pid = new ObjectId (document.get ("pid"));
      ObjectId rid = new ObjectId (document.get ("rid"));
      String[] incomingLinks = document.getValues ("out");

      // A value with fewer than three readable groups leaves a label null, and the
      // SimpleProposition constructor then throws NullPointerException, which ends the whole call.
      for (int i = 0; i < incomingLinks.length; i++)
         {
         SimpleProposition simpleProposition = makeProposition (incomingLinks[i], sid, pid, rid);
         propositions.addElement (simpleProposition);
         }
         
      return propositions;
      }
/**
 * Prints each two-step path of concept, phrase, concept on its own line, e.g. "dog eats bone",
 * following outgoing links only. A concept with no outgoing phrase prints nothing, and a phrase
 * pointing to two concepts prints two lines.
 */
public void print()
   {
      System.out.println ("Concept map: " + _cmapInfo.getName());
      
   Enumeration enumConcepts = _concepts.elements();
      while (enumConcepts.hasMoreElements())
         {
         SimpleNode concept = (SimpleNode) enumConcepts.nextElement();
         Enumeration enumLinks = concept.getOutgoingNodes();
         while (enumLinks.hasMoreElements())
            {
            SimpleNode link = (SimpleNode) enumLinks.nextElement();
            Enumeration enumSecondConcepts = link.getOutgoingNodes();
            while (enumSecondConcepts.hasMoreElements())
               {
               SimpleNode secondConcept = (SimpleNode) enumSecondConcepts.nextElement();
               String proposition = concept.getLabel() + " " + link.getLabel() + " " + secondConcept.getLabel();
               System.out.println (proposition);
               }
            }
         }
   }
   
   
   /**
    * Splits a "name:value" string at its first colon and routes it by name, case-insensitively; a
    * missing colon, a colon at position 0 or an unknown name is ignored. The sid, pid, rid and
    * title values are stored under the name as written, so "SID:x" lands under the key "SID".
    */
   private void parseTag (String tag, Hashtable constituents)
      {
      int index = tag.indexOf (":");

      if (index <= 0)
         return;

      String tagName = tag.substring (0, index);
      String tagValue = tag.substring (index + 1);

      if (tagName.equalsIgnoreCase ("sid"))
         constituents.put (tagName, new ObjectId (tagValue));
      else if (tagName.equalsIgnoreCase ("pid"))
         constituents.put (tagName, new ObjectId (tagValue));
      else if (tagName.equalsIgnoreCase ("rid"))
         constituents.put (tagName, new ObjectId (tagValue));
      else if (tagName.equalsIgnoreCase ("title"))
         constituents.put (tagName, tagValue);
      else if (tagName.equalsIgnoreCase ("in"))
         parseTriple (tagValue, constituents, true); // true means incoming
      else if (tagName.equalsIgnoreCase ("out"))
         parseTriple (tagValue, constituents, false); // false means outgoing
      else if (tagName.equalsIgnoreCase ("idConcepts"))
         parseNodes (tagValue, constituents, SimpleNode.CONCEPT);
      else if (tagName.equalsIgnoreCase ("idPhrases"))
         parseNodes (tagValue, constituents, SimpleNode.LINKING_PHRASE);
      }

   /**
    * Reads the first two groups of a triple: the first is a concept and the second a linking
    * phrase, each found or created in the table by id. In each group the label is the text between
    * the first two pipes and the id is the text after the second pipe up to the closing brace, so
    * "{|dog|c1}{|eats|l1}" gives concept c1 labelled dog and phrase l1 labelled eats. With
    * incoming false the link runs c1 to l1; with true it runs l1 to c1. Any third group is not
    * read.
    */
   private void parseTriple (String triple, Hashtable constituents, boolean incoming)
      {
      int nodeStart = triple.indexOf ("{");
      int nodeStop = triple.indexOf ("}", nodeStart + 1);

      if (nodeStart >= 0 && nodeStart < nodeStop)
         {
         SimpleNode concept = null;
         int labelStart = triple.indexOf ("|", nodeStart + 1);
         int labelStop = triple.indexOf ("|", labelStart + 1);

         if (labelStart >= 0 && labelStart < labelStop)
            {
            String label = triple.substring (labelStart + 1, labelStop).trim();
            String id = triple.substring (labelStop + 1, nodeStop).trim();
            // An id seen before keeps its node and its first label, so every triple naming that id
            // adds links to the same object.
            concept = (SimpleNode) constituents.get (id);
            if (concept == null)
               {
               concept = new SimpleNode (id, label, SimpleNode.CONCEPT);
               constituents.put (id, concept);
               }
            } // if the label is there

         // Now get the linking phrase
         
         nodeStart = triple.indexOf ("{", nodeStop + 1);
         nodeStop = triple.indexOf ("}", nodeStart + 1);

         // The search starts after the first group's closing brace, so this second group is the
         // linking phrase.
         if (nodeStart >= 0 && nodeStart < nodeStop)
            {
            SimpleNode link = null;
            labelStart = triple.indexOf ("|", nodeStart + 1);
            labelStop = triple.indexOf ("|", labelStart + 1);

            if (labelStart >= 0 && labelStart < labelStop)
               {
               String label = triple.substring (labelStart + 1, labelStop).trim();
               String id = triple.substring (labelStop + 1, nodeStop).trim();
               link = (SimpleNode) constituents.get (id);
               if (link == null)
                  {
                  link = new SimpleNode (id, label, SimpleNode.LINKING_PHRASE);
                  constituents.put (id, link);
                  }

               // Incoming means the phrase points into the concept; the paired calls keep both
               // nodes' lists in step.
               if (incoming)
                  {
                  concept.addIncomingNode (link);
                  link.addOutgoingNode (concept);
                  }
               else
                  {
                  concept.addOutgoingNode (link);
                  link.addIncomingNode (concept);
                  }
               } // if labelStart < labelStop
            }
         } // if nodeStart < nodeStop
      } // method

   /**
    * Walks every brace group in the string and creates a node of the given type for each new id,
    * using the same label and id layout as parseTriple. A group without two pipes is skipped, and
    * the loop stops when no further opening or closing brace is found.
    */
   private void parseNodes (String nodes, Hashtable constituents, int type)
      {
      int nodeStart = nodes.indexOf ("{");
      int nodeStop = nodes.indexOf ("}", nodeStart + 1);

      while (nodeStart >= 0 && nodeStop >= 0)
         {
         if (nodeStart < nodeStop)
            {
            SimpleNode node = null;
            int labelStart = nodes.indexOf ("|", nodeStart + 1);
            int labelStop = nodes.indexOf ("|", labelStart + 1);

            if (labelStart >= 0 && labelStart < labelStop)
               {
               String label = nodes.substring (labelStart + 1, labelStop).trim();
               String id = nodes.substring (labelStop + 1, nodeStop).trim();
               node = (SimpleNode) constituents.get (id);
               if (node == null)
                  {
                  node = new SimpleNode (id, label, type);
                  constituents.put (id, node);
                  }
               } // if the label is there
            }

         // Searching from just past the current closing brace moves on to the next group.
         nodeStart = nodes.indexOf ("{", nodeStop + 1);
         nodeStop = nodes.indexOf ("}", nodeStart + 1);
         } // loop
      }

   // Get the part after the first colon
      
   private static String getValueFromTag (String tag) throws Exception
      {
      int index = tag.indexOf (":");

      // A tag that starts with a colon also counts as invalid, so ":abc" throws while "sid:abc"
      // returns "abc".
      if (index <= 0)
         throw new Exception ("Invalid parse of " + tag);

      return tag.substring (index + 1);
      }

   /**
    * Reads up to three brace groups in order and keeps only their labels, e.g.
    * "{|dog|c1}{|eats|l1}{|bone|c2}" gives dog, eats and bone. A group that is missing or has no
    * pair of pipes leaves its label null.
    */
   private static SimpleProposition makeProposition (String triple, ObjectId sid, ObjectId pid, ObjectId rid) throws Exception
      {
      String firstConcept = null;
      int nodeStart = triple.indexOf ("{");
      int nodeStop = triple.indexOf ("}", nodeStart + 1);

      if (nodeStart >= 0 && nodeStart < nodeStop)
         {
         int labelStart = triple.indexOf ("|", nodeStart + 1);
         int labelStop = triple.indexOf ("|", labelStart + 1);

         if (labelStart >= 0 && labelStart < labelStop)
            firstConcept = triple.substring (labelStart + 1, labelStop).trim();
         } // if nodeStart < nodeStop

      String link = null;
      nodeStart = triple.indexOf ("{", nodeStop + 1);
      nodeStop = triple.indexOf ("}", nodeStart + 1);

      if (nodeStart >= 0 && nodeStart < nodeStop)
         {
         int labelStart = triple.indexOf ("|", nodeStart + 1);
         int labelStop = triple.indexOf ("|", labelStart + 1);

         if (labelStart >= 0 && labelStart < labelStop)           
            link = triple.substring (labelStart + 1, labelStop).trim();
         }
      
      String  secondConcept = null;
      nodeStart = triple.indexOf ("{", nodeStop + 1);
      nodeStop = triple.indexOf ("}", nodeStart + 1);

      if (nodeStart >= 0 && nodeStart < nodeStop)
         {
         int labelStart = triple.indexOf ("|", nodeStart + 1);
         int labelStop = triple.indexOf ("|", labelStart + 1);

         if (labelStart >= 0 && labelStart < labelStop)
            secondConcept = triple.substring (labelStart + 1, labelStop).trim();
         } // if nodeStart < nodeStop

      // The ids are passed in the constructor's order of resource, project, server, which is the
      // reverse of this method's parameters.
      return new SimpleProposition (firstConcept, link, secondConcept, rid, pid, sid);      
      }
   }

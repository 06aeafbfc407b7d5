/*
 * Represents one node of the simplified concept-map graph, either a concept or a linking phrase,
 * holding a label, an id and two lists of neighbours. SimpleCMap links concepts and phrases in
 * both directions, so a concept's neighbours are phrases and a phrase's neighbours are concepts;
 * the linked-concept counts rely on this.
 */
package nlk.cbr.services.category.dataModel;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;

public class SimpleNode
   {
   /**
    * Type codes checked by the constructor; any other value is rejected.
    */
   public static int CONCEPT = 0;
   public static int LINKING_PHRASE = 1;

   private ObjectId _id;
   private String _label;
   /**
    * Neighbour lists with no repeats, kept in the order nodes were first added.
    */
   private Vector _incoming;
   private Vector _outgoing;
   private int _type;

   /**
    * Rejects a null id or label and an unknown type; the id text is turned into an ObjectId.
    */
   public SimpleNode (String id, String label, int type)
      {
      if (id == null)
         throw new NullPointerException ("id");

      if (label == null)
         throw new NullPointerException ("label");

      if (type != CONCEPT && type != LINKING_PHRASE)
         throw new IllegalArgumentException ("type");

      _id = new ObjectId (id);
      _label = label;
      _type = type;
      _incoming = new Vector (2);
      _outgoing = new Vector (2);
      }

   /**
    * contains uses equals, which this class does not override, so only the same node object counts
    * as a repeat; a second node with the same id is still added.
    */
   public void addIncomingNode (SimpleNode incomingNode)
      {     
      if (!_incoming.contains (incomingNode))
         _incoming.addElement (incomingNode);
      }

   public void addOutgoingNode (SimpleNode outgoingNode)
      {
      if (!_outgoing.contains (outgoingNode))
         _outgoing.addElement (outgoingNode);
      }

   public Enumeration getIncomingNodes()
      {
      return _incoming.elements();
      }

   public Enumeration getOutgoingNodes()
      {
      return _outgoing.elements();
      }
   
   public boolean hasIncomingConnections()
      {
      return _incoming.size() > 0;
      }
   
   public int getNumIncomingConnections()
      {
     return _incoming.size();
      }
   
   public int getNumOutgoingConnections()
      {
      return _outgoing.size();
      }

   public boolean hasOutgoingConnections()
      {
      return _outgoing.size() > 0;
      }
   
   /**
    * Counts the concepts reachable through each outgoing phrase, one per path: a concept pointing
    * to phrase L1 (to B and C) and phrase L2 (to B) gives 3, with B counted twice.
    */
   public int getNumLinkedOutgoingConcepts()
      {
      int numLinkedOutgoingConcepts = 0;
      int numEntries = _outgoing.size();
      for (int i = 0; i < numEntries; i++)
         {
         SimpleNode linkingPhrase =  (SimpleNode) _outgoing.elementAt (i);
         numLinkedOutgoingConcepts += linkingPhrase.getNumOutgoingConnections();
         }
      
      return numLinkedOutgoingConcepts;
      }
   
   /**
    * Mirror of the outgoing count, summing the incoming lists of the phrases that point into this
    * node.
    */
   public int getNumLinkedIncomingConcepts()
      {
      int numLinkedIncomingConcepts = 0;
      int numEntries = _incoming.size();
      for (int i = 0; i < numEntries; i++)
         {
         SimpleNode linkingPhrase =  (SimpleNode) _incoming.elementAt (i);
         numLinkedIncomingConcepts += linkingPhrase.getNumIncomingConnections();
         }
      
      return numLinkedIncomingConcepts;      
      }

   public String getLabel()
      {
      return _label;
      }

   public int getType()
      {
      return _type;
      }

   public ObjectId getId()
      {
      return _id;
      }
   }

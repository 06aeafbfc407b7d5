/*
 * Builds the SoupClient that a map gets on joining a soup, starting from two propositions, and
 * checks the sequence number of a claim added afterwards. The helper proposition() is shared with
 * other tests that need a subject–verb–object claim.
 */
package nlk.soup.client;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.utils.NoFilter;

/**
 * The soup client a map gets when it joins a soup, with the claims derived from the map.
 */
public class SoupClientTest
{
   /** A proposition "subject verb object" with new ids. */
   public static SoupProposition proposition(String subject, String verb, String object)
   {
      // Every call makes new ids, so two propositions with the same words are still distinct
      // claims.
      ObjectId s = new ObjectId(), v = new ObjectId(), o = new ObjectId();
      ExtVector nodeIds = new ExtVector();
      nodeIds.addElement(s);
      nodeIds.addElement(v);
      nodeIds.addElement(o);
      ExtHashtable labels = new ExtHashtable();
      labels.put(s, subject);
      labels.put(v, verb);
      labels.put(o, object);
      // The node ids run subject, verb, object in that order, each label keyed by its id; the
      // first vector is left empty.
      return new SoupProposition(new ExtVector(), nodeIds, labels);
   }

   @Test
   public void aClaimAddedAfterJoiningTakesTheNextSequenceNumber()
   {
      Vector propositions = new Vector();
      propositions.add(proposition("Plants", "need", "water"));
      propositions.add(proposition("Plants", "need", "light"));
      SoupClient client = new SoupClient(new ObjectId(),
         new SoupLocationInfo(new ObjectId(), new ObjectId(), new ObjectId()),
         new SoupInfo(new NoFilter(), false, false),
         new SoupUser(new SoupUserPublicInfo("tester", "Tester", "tester"), "secret"), propositions, 0);

      // The two propositions given at construction come before the new claim, so it is expected to
      // take number 2.
      assertEquals(2, client.addClaim(proposition("Plants", "need", "soil")).getSequenceNumber());
   }
}

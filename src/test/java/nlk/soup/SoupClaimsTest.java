/*
 * Two checks on soup claims. A soup that one user has joined with a fresh cmap id reports no
 * claims, either for that user or for the soup's owner. A proposition built from node ids and a
 * label table prints each node's label in order, and repeats a label wherever its id repeats.
 */
package nlk.soup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.base.Soup;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.utils.NoFilter;

/**
 * The claims of a soup by user, as the soup editor's claims table asks for them.
 */
public class SoupClaimsTest
{
   @Test
   public void aUserWhoseCmapsHaveNoClaimsYetHasNone() throws Exception
   {
      Soup soup = new Soup(new NoFilter(), -1, null, null, true, false, false, false);
      SoupUser user = new SoupUser(new SoupUserPublicInfo("tester", "Tester", "tester"), "secret");
      soup.joinCmap(user, new ObjectId());

      assertEquals(0, soup.getClaimsByUserId("tester").size());
      assertEquals(0, soup.getClaimsByUserId(soup.getSoupOwnerUser().getPublicInfo().getUserid()).size());
   }

   @Test
   public void aClaimWhoseConceptComesTwiceReadsWordByWord()
   {
      ObjectId people = new ObjectId(), help = new ObjectId();
      ExtVector nodeIds = new ExtVector();
      nodeIds.addElement(people);
      nodeIds.addElement(help);
      // The same id is at positions 0 and 2 while the label table holds it once, so both positions
      // read "People".
      nodeIds.addElement(people);
      ExtHashtable labels = new ExtHashtable();
      labels.put(people, "People");
      labels.put(help, "help");

      assertEquals("People help People", new SoupProposition(new ExtVector(), nodeIds, labels).toString());
   }
}

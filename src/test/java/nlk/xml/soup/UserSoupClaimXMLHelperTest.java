/*
 * Builds a claim for the proposition "Plants need water" with sequence number 3. It saves the
 * claim's XML to bytes, loads it back from those bytes and checks both values.
 */
package nlk.xml.soup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import nlk.soup.client.SoupClientTest;
import nlk.soup.common.UserSoupClaim;
import nlk.xml.util.XMLHelper;

/**
 * A user's soup claim as the soup part of a map saves and loads it.
 */
public class UserSoupClaimXMLHelperTest
{
   @Test
   public void aSavedClaimKeepsItsSequenceNumber() throws Exception
   {
      UserSoupClaim claim = new UserSoupClaim(SoupClientTest.proposition("Plants", "need", "water"), 3);

      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      XMLHelper.saveXML(UserSoupClaimXMLHelper.toXML(claim), saved, true);
      UserSoupClaim loaded =
         UserSoupClaimXMLHelper.fromXML(XMLHelper.loadXML(new ByteArrayInputStream(saved.toByteArray())));

      assertEquals("Plants need water", loaded.getProposition().toString());
      assertEquals(3, loaded.getSequenceNumber());
   }
}

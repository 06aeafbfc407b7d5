package nlk.xml.soup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.soup.common.SoupProposition;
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
      ObjectId s = new ObjectId(), v = new ObjectId(), o = new ObjectId();
      ExtVector nodeIds = new ExtVector();
      nodeIds.addElement(s);
      nodeIds.addElement(v);
      nodeIds.addElement(o);
      ExtHashtable labels = new ExtHashtable();
      labels.put(s, "Plants");
      labels.put(v, "need");
      labels.put(o, "water");
      UserSoupClaim claim = new UserSoupClaim(new SoupProposition(new ExtVector(), nodeIds, labels), 3);

      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      XMLHelper.saveXML(UserSoupClaimXMLHelper.toXML(claim), saved, true);
      UserSoupClaim loaded =
         UserSoupClaimXMLHelper.fromXML(XMLHelper.loadXML(new ByteArrayInputStream(saved.toByteArray())));

      assertEquals("Plants need water", loaded.getProposition().toString());
      assertEquals(3, loaded.getSequenceNumber());
   }
}

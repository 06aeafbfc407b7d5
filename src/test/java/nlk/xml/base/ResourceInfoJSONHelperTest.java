/*
 * Writes a ResourceInfo to JSON, turns it into a string, parses that back, and checks that the
 * resource name and a filename containing a space both survive.
 */
package nlk.xml.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

/**
 * A resource's information written as JSON and read back.
 */
public class ResourceInfoJSONHelperTest
{
   @Test
   public void aResourceReadBackFromJSONKeepsItsFilename() throws Exception
   {
      ResourceInfo info = new ResourceInfo("Water cycle", "", "Tester", "Tester", new MIMEType("image/png"));
      info.setFilename("water cycle.png");

      ResourceInfo read = ResourceInfoJSONHelper.fromJSON(ResourceInfoJSONHelper.toJSON(info).toString());

      assertEquals("Water cycle", read.getResourceName());
      assertEquals("water cycle.png", read.getFilename());
   }
}

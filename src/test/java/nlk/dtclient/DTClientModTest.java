/*
 * Builds a map whose one concept carries two resource links, one with the storable map type and
 * one with the discussion-thread type. It then asks DTClientMod for the data it writes and checks
 * that the thread part lists only the thread link under the concept's id.
 */
package nlk.dtclient;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PartWriterData;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;

import org.junit.Test;

/**
 * The discussion-thread part the module writes when a map is saved.
 */
public class DTClientModTest
{
   /**
    * Makes a link with fresh ids for server, folder and resource; the name serves as both the
    * resource name and the file name, so the test can check the link by name.
    */
   private static ResourceLink link(String name, String mimeType) throws Exception
   {
      return new ResourceLink(new ResourceReference(new ObjectId(), new ObjectId(), new ObjectId()), name, "", name,
                              new MIMEType(mimeType), new Vector());
   }

   @Test
   public void aSavedMapKeepsOnlyItsThreadLinksInTheThreadPart() throws Exception
   {
      ConceptMap map = new ConceptMap();
      Concept concept = new Concept(map, "talk");
      ResourceGroup rg = new ResourceGroup();
      rg.addResourceLinkRef(link("Other map", "x-cmap/x-storable"));
      rg.addResourceLinkRef(link("Talk", "x-cmap/x-discussionthread"));
      concept.addResourceGroupRef(rg);
      map.addConceptRef(concept);

      Vector parts = new DTClientMod().getData(map, null);
      DTLinksPart dtPart = (DTLinksPart)((PartWriterData)parts.get(0)).getGeneratedData();
      // The thread part is looked up by the string form of the concept's id.
      Vector links = dtPart.getDTRefs(concept.getId().toString());

      assertEquals(1, links.size());
      assertEquals("Talk", ((ResourceLink)links.get(0)).getCachedResourceName());
   }
}

/*
 * Builds a small set of resources in the local place of a test core rooted at a temporary folder.
 * It then sends one FixAndCopyResourcesEvt asking the folder browser to copy maps A, B and C and
 * shortcut S into the Copies folder. The id map sent with the event links each source id to the id
 * its copy gets. The test reads the copies back with GetResourceEvt and checks that references
 * among copied resources now name the new ids and the Copies folder. The helpers find, save and
 * read wrap listing, saving and loading done through TestClient requests.
 */
package nlk.folderBrowser;

import core.TestClient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import core.base.Core;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.AliasResource;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.event.folderBrowser.FixAndCopyResourcesEvt;
import nlk.event.folderBrowser.FixAndCopyResourcesRepEvt;
import nlk.event.resourceManager.GetResourceEvt;
import nlk.event.resourceManager.GetResourceRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.util.CopyUtils;

import org.junit.Test;

/**
 * The folder browser's FixAndCopyResourcesEvt handler, run against the local place rooted at a
 * temporary folder (the resource manager does the reading and writing).
 */
public class FixAndCopyResourcesTest
{
   /**
    * Maps and a shortcut copied into another folder: each copy is saved there under the id the
    * id map gives it, and its references to copied resources (a map's shortcut and resource link,
    * a shortcut's target) point at the copies; a save request handed over is posted as it is.
    */
   @Test
   public void copiesMapsAndShortcutsAndPointsTheirLinksAtTheCopies() throws Exception
   {
      // Two entries for find to locate later: an empty Copies folder as the target and a plain
      // text file to be linked from map A.
      File root = Files.createTempDirectory("fbcopy").toFile();
      new File(root, "Copies").mkdir();
      Files.write(new File(root, "notes.txt").toPath(), "notes".getBytes());
      // These files are made before the core starts; find below expects the local place to list
      // them.
      Core core = TestClient.newLocalPlaceCore(root);
      FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();
      ResourceInfo local = fb.getFolderFetcher().getLocalInfo();
      // The server id cached on the local place's info is reused for every reference and request
      // below.
      ObjectId server = local.getCachedServerId();
      ResourceInfo notes = find(fb, server, local.getResourceId(), "notes.txt");
      ResourceInfo copies = find(fb, server, local.getResourceId(), "Copies");

      // map B, map A with a shortcut to B and a link to notes.txt, a shortcut S to A
      ResourceInfo b = save(core, fb, server, local.getResourceId(), "B", new ConceptMap());
      ConceptMap a = new ConceptMap();
      Concept toB = new Concept(a, "to B");
      // The shortcut names B by server, local folder and B's id, so after the copy it should name
      // B's copy instead.
      toB.setShortCut(new ResourceLink(new ResourceReference(server, local.getResourceId(), b.getResourceId()), "B",
                                       "", "B", new MIMEType("x-cmap/x-storable"), new Vector()));
      Concept toNotes = new Concept(a, "to notes");
      ResourceGroup rg = new ResourceGroup();
      rg.addResourceLinkRef(new ResourceLink(new ResourceReference(server, local.getResourceId(), notes.getResourceId()),
                                             "notes", "", "notes.txt", new MIMEType("text/plain"), new Vector()));
      toNotes.addResourceGroupRef(rg);
      a.addConceptRef(toB);
      a.addConceptRef(toNotes);
      ResourceInfo ari = save(core, fb, server, local.getResourceId(), "A", a);
      AliasResource alias = new AliasResource(server, local.getResourceId(), ari.getResourceId());
      // S is an AliasResource targeting A, saved with the alias MIME type; its info is tied back
      // to the alias before the save.
      ResourceInfo sri = new ResourceInfo(alias, "S", "", "", "", new MIMEType("x-nlk-alias/x-storable"));
      alias.setResourceInfoRef(sri);
      SaveResourceEvt ssre = new SaveResourceEvt(fb, server, local.getResourceId(), sri, "guest", "guest", alias, null);
      ResourceInfo s = ((SaveResourceRepEvt)TestClient.request(core, fb, ssre, new SaveResourceRepEvt()))._resourceInfo;
      // The reply's info gets the server and folder cached, as save does for the maps.
      s.cacheServerId(server);
      s.cacheProjectId(local.getResourceId());

      // notes.txt was copied already (as id N); a save of map C is handed over as it is
      ObjectId n = new ObjectId();
      // N is put into the id map in advance and notes.txt is in none of the event's tables, so the
      // handler should not copy it, yet A's link to it should be rewritten to N.
      Hashtable idMap = new Hashtable();
      idMap.put(notes.getResourceId(), n);
      ConceptMap c = new ConceptMap();
      Concept toA = new Concept(c, "to A");
      toA.setShortCut(new ResourceLink(new ResourceReference(server, local.getResourceId(), ari.getResourceId()), "A",
                                       "", "A", new MIMEType("x-cmap/x-storable"), new Vector()));
      c.addConceptRef(toA);
      ResourceInfo cri = new ResourceInfo(c, "C", "", "", "", new MIMEType("x-cmap/x-storable"));
      c.setResourceInfoRef(cri);
      // This save of C into Copies is not sent by the test; it travels with the event, and its
      // shortcut still names the original A.
      SaveResourceEvt csre = new SaveResourceEvt(fb, server, copies.getResourceId(), cri, "guest", "guest", c, null);
      // srcC plays the source of C's copy: a clone of C's info placed in the local folder and
      // mapped in idMap to C's own id.
      ResourceInfo srcC = CopyUtils.cloneResourceInfoForCopy(cri);
      srcC.cacheServerId(server);
      srcC.cacheProjectId(local.getResourceId());
      csre._srcResourceInfo = srcC;
      idMap.put(srcC.getResourceId(), cri.getResourceId());
      // Each resource to copy is keyed by its info, with its target path as the value; maps and
      // shortcuts go in separate tables, and a third, empty table is passed as well.
      Hashtable cmaps = new Hashtable();
      cmaps.put(ari, "My Cmaps//Copies");
      cmaps.put(b, "My Cmaps//Copies");
      cmaps.put(srcC, "My Cmaps//Copies");
      Hashtable shortcuts = new Hashtable();
      shortcuts.put(s, "My Cmaps//Copies");
      FixAndCopyResourcesEvt fix = new FixAndCopyResourcesEvt(fb, cmaps, shortcuts, new Hashtable(), idMap, server,
                                                              copies.getResourceId(), null);
      // C's save is attached through _origSaveEvts; the check on cCopy below shows whether it was
      // posted with its shortcut rewritten to A's copy.
      fix._origSaveEvts = new Vector();
      fix._origSaveEvts.add(csre);
      FixAndCopyResourcesRepEvt rep = (FixAndCopyResourcesRepEvt)TestClient.request(core, fb, fix, new FixAndCopyResourcesRepEvt());

      // No exceptions and four destination infos, one each for A, B, C and S, and all four are
      // listed in Copies.
      assertEquals(new Vector(), rep._exceptions);
      assertEquals(4, rep._destRIs.size());
      Vector listed = fb.listFolder(server, copies.getResourceId());
      assertEquals(4, listed.size());
      // Neither A's nor B's id was put into idMap by the test, so these new ids were added by the
      // handler during the copy.
      ObjectId newA = (ObjectId)idMap.get(ari.getResourceId());
      ObjectId newB = (ObjectId)idMap.get(b.getResourceId());
      ConceptMap aCopy = (ConceptMap)read(core, fb, server, copies.getResourceId(), newA);
      // In A's copy, "to B" is checked through its shortcut and the other concept through the
      // first link of its first group; both must name the expected id, B's copy or N, in the
      // Copies folder.
      for (Enumeration en = aCopy.getConceptRefs(); en.hasMoreElements(); )
      {
         Concept cc = (Concept)en.nextElement();
         ResourceReference rr = ("to B".equals(cc.getLabel())) ? cc.getShortcut().getResourceReferenceRef()
            : ((ResourceLink)((ResourceGroup)cc.getResourceGroupRefs().nextElement()).getResourceLinkRefs()
               .nextElement()).getResourceReferenceRef();
         assertEquals(("to B".equals(cc.getLabel())) ? newB : n, rr.getResourceId());
         assertEquals(copies.getResourceId(), rr.getProjectId());
      }
      assertNotNull(read(core, fb, server, copies.getResourceId(), newB));
      AliasResource sCopy = (AliasResource)read(core, fb, server, copies.getResourceId(),
                                                (ObjectId)idMap.get(s.getResourceId()));
      // S's copy is read under the id idMap gives S, and its target must be A's copy.
      assertEquals(newA, sCopy.getTargetResourceIdRef());
      // C keeps its own id, and its shortcut must now name A's copy.
      ConceptMap cCopy = (ConceptMap)read(core, fb, server, copies.getResourceId(), cri.getResourceId());
      assertEquals(newA, ((Concept)cCopy.getConceptRefs().nextElement()).getShortcut().getResourceReferenceRef()
                   .getResourceId());
      core.terminate();
   }

   /**
    * Returns the first entry whose resource name starts with name or whose file name equals it; if
    * none matches, the test fails with the whole listing in the message.
    */
   private static ResourceInfo find(FolderBrowserMod fb, ObjectId server, ObjectId folder, String name) throws Exception
   {
      Vector listed = fb.listFolder(server, folder);
      for (int i = 0; i < listed.size(); i++)
         if (((ResourceInfo)listed.elementAt(i)).getResourceName().startsWith(name)
             || name.equals(((ResourceInfo)listed.elementAt(i)).getFilename()))
            return (ResourceInfo)listed.elementAt(i);
      throw new AssertionError(name + " is not listed: " + listed);
   }

   /**
    * Saves cm under name into folder as a storable map, fails on any exception, and caches the
    * server and folder on the returned info.
    */
   private static ResourceInfo save(Core core, FolderBrowserMod fb, ObjectId server, ObjectId folder, String name,
                                    ConceptMap cm) throws Exception
   {
      ResourceInfo ri = new ResourceInfo(cm, name, "", "", "", new MIMEType("x-cmap/x-storable"));
      cm.setResourceInfoRef(ri);
      SaveResourceRepEvt rep = (SaveResourceRepEvt)TestClient.request(core, fb, new SaveResourceEvt(fb, server, folder, ri, "guest",
                                                                                          "guest", cm, null),
                                                           new SaveResourceRepEvt());
      assertEquals(null, rep._exception);
      rep._resourceInfo.cacheServerId(server);
      rep._resourceInfo.cacheProjectId(folder);
      return rep._resourceInfo;
   }

   /**
    * Loads one resource by id from folder as guest, failing the test on any exception.
    */
   private static Resource read(Core core, FolderBrowserMod fb, ObjectId server, ObjectId folder, ObjectId id)
      throws Exception
   {
      GetResourceRepEvt rep = (GetResourceRepEvt)TestClient.request(core, fb, new GetResourceEvt(fb, server, folder, id, "guest",
                                                                                     "guest", null),
                                                         new GetResourceRepEvt());
      assertEquals(null, rep._exception);
      return rep._resource;
   }

}

/*
 * Drives the desktop client that ClientWithServer sets up (the _core, the server's ports and its
 * folder) against a running CmapServer, using the client's own modules and request events. The
 * place is checked and appended to PlaceManagerMod's list; after that each server operation goes
 * through TestClient.request with a request event and its reply event, and each reply's _exception
 * must be null. The steps depend on one another: the folder made early on is where both maps are
 * saved, read back from and given an access list.
 */
package nlk.placeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.IOException;
import us.quadenia.security.acl.AclEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import core.TestClient;
import nlk.acl.AclEntryImpl;
import nlk.acl.PermissionImpl;
import nlk.acl.PrincipalImpl;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.CreateFolderEvt;
import nlk.event.resourceManager.CreateFolderRepEvt;
import nlk.event.resourceManager.GetProjectACLEvt;
import nlk.event.resourceManager.GetProjectACLRepEvt;
import nlk.event.resourceManager.GetResourceEvt;
import nlk.event.resourceManager.GetResourceRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceManager.SetProjectACLEvt;
import nlk.event.resourceManager.SetProjectACLRepEvt;
import nlk.resio.ClientWithServer;
import nlk.resio.ServerProcess;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CopyUtils;
import nlk.util.FolderFetcher;

/**
 * A CmapServer (CMapServerShell in its own JVM, run from a copy of server/ with its services jar)
 * added as a place in the desktop client, as the places profile panel adds one; the client lists
 * its root folder, makes a folder there, saves maps into it (a new map, and a map of My Cmaps, whose
 * save the import module hands to the folder browser), reads them back and sets the folder's
 * access list with the administrator account of serverconfig.txt.
 */
public class RemotePlaceTest extends ClientWithServer
{
   @Test
   public void addsTheServerAsAPlaceAndSavesReadsAndSharesAFolderOfMaps() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      FolderFetcher ff = new FolderFetcher(_core, edit);

      // the place, added as the places profile panel adds one: checked, then the list updated
      PlaceManagerMod pmm = PlaceManagerMod.getPlaceManager();
      PlaceInfo entered = new PlaceInfo("cmapV3", "Test server", "127.0.0.1", _port, _webPort, "havent_tried", true,
                                        true);
      // checkPlace must report PLACE_IS_OK, and the failure message carries the tail of the
      // server's out.txt; the server info of this check is then read with getLastCheckedServerInfo
      // and marked "up" before it goes into the list.
      assertEquals(tail(), PlaceManagerMod.PLACE_IS_OK, pmm.checkPlace(entered));
      ServerInfo si = pmm.getLastCheckedServerInfo();
      si.setStatus("up");
      // The whole list is handed back to updatePlaceInfoList with the new place appended; the
      // contains check relies on PlaceInfo equality with a freshly built one.
      Vector places = pmm.getPlaceInfoList();
      places.add(new PlaceInfo(si, true));
      pmm.updatePlaceInfoList(places);
      assertTrue("the place is in the places list", pmm.getPlaceInfoList().contains(new PlaceInfo(si, true)));
      ObjectId serverId = new ObjectId(si.getServerId());

      // its root folder, listed
      nlk.base.PlaceInfo place = TestClient.placeInfo(ff, si);
      ObjectId root = place.getRootFolderInfo().getResourceId();
      // The guest listing of the root folder only has to return a non-null vector.
      assertNotNull(ff.getFolderTOC(serverId, root, "guest", "guest", null));

      // a folder made there
      CreateFolderRepEvt created = (CreateFolderRepEvt)TestClient.request(_core, edit, new CreateFolderEvt(
         edit, serverId, root, "Remote maps", "", "Tester", "Tester", null, "admin", "changeit", null),
                                                             new CreateFolderRepEvt());
      // The folder is created with the admin account; TestClient.listed then finds it by name in
      // the root listing, and its resource id is used for every later step.
      assertNull(created._exception);
      ResourceInfo folder = TestClient.listed(ff, serverId, root, "Remote maps");

      // a new map made in the client and saved into it
      edit.newCMap();
      // The map window is looked up after newCMap, and the concepts are added only after the
      // client has settled.
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept sun = edit.addConcept(cmc, "Sun", new Point(100, 100));
      GraphicalConcept light = edit.addConcept(cmc, "Light", new Point(150, 300));
      assertTrue(edit.connect(cmc, sun, light, null));
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      ri.setResourceName("Sun map");
      // Caching the server id and the new folder's id in the map's ResourceInfo is what directs
      // saveCMap to that folder; the assertion expects a null return.
      ri.cacheServerId(serverId);
      ri.cacheProjectId(folder.getResourceId());
      assertEquals(null, edit.saveCMap(cm, ri));
      TestClient.settle();
      _core.destroyWnd(wnd);

      // a map of My Cmaps saved to the server (the import module hands it to the folder browser)
      ResourceInfo local = ff.getLocalInfo();
      ResourceInfo mineRI = new ResourceInfo("Mine", "", "Tester", "Tester", CMapCreationHelper.CmapMIMEType);
      GraphicalConceptMap gcm = CMapCreationHelper.createCmap(mineRI, null, null, null, -1, -1, null, null, null, null,
                                                              null);
      CMapCreationHelper.addConcept(gcm, "Moon");
      ConceptMap mine = gcm.getConceptMapRef();
      mineRI.cacheServerId(local.getCachedServerId());
      mineRI.cacheProjectId(local.getCachedProjectId());
      // The map is first saved in My Cmaps so that it has a stored source; the copy gets a cloned,
      // renamed ResourceInfo set on the map, and the save event names the original as
      // _srcResourceInfo.
      assertEquals(null, edit.saveCMap(mine, mineRI));
      ResourceInfo copyRI = CopyUtils.cloneResourceInfoForCopy(mineRI);
      copyRI.setResourceName("Mine copy");
      mine.setResourceInfoRef(copyRI);
      SaveResourceEvt save = new SaveResourceEvt(edit, serverId, folder.getResourceId(), copyRI, "guest", "guest",
                                                 mine, null);
      save._srcResourceInfo = mineRI;
      SaveResourceRepEvt saved = (SaveResourceRepEvt)TestClient.request(_core, edit, save, new SaveResourceRepEvt());
      assertNull(saved._exception);

      // both read back from the server, the new map with its concepts and linking phrase
      ResourceInfo sunRI = TestClient.listed(ff, serverId, folder.getResourceId(), "Sun map");
      ConceptMap back = (ConceptMap)read(edit, serverId, folder.getResourceId(), sunRI.getResourceId());
      // The linking phrase's label is read from the map itself, since connect made the phrase
      // without a label from the test; links are listed as "from -> to", for example "Sun -> "
      // followed by that label.
      assertEquals(List.of("Light", "Sun"), TestClient.conceptLabels(back));
      String phrase = ((Node)back.getLinkingPhraseRefs().nextElement()).getLabel();
      assertEquals(List.of(phrase + " -> Light", "Sun -> " + phrase), TestClient.linkLabels(back));
      ResourceInfo copyListed = TestClient.listed(ff, serverId, folder.getResourceId(), "Mine copy");
      ConceptMap copy = (ConceptMap)read(edit, serverId, folder.getResourceId(), copyListed.getResourceId());
      assertEquals("Moon", ((Node)copy.getConceptRefs().nextElement()).getLabel());
      // and opened in a map window
      assertTrue(FolderFetcher.openResource("Sun map", serverId, folder.getResourceId(), sunRI.getResourceId(), null,
                                            false, _core, edit));
      ConceptMap opened = TestClient.waitForMapWnd(_core, null).getCMapComponentInFocus().getGraphicalConceptMapRef()
         .getConceptMapRef();
      assertEquals(2, Collections.list(opened.getConceptRefs()).size());

      // the folder's access list, read and set with the administrator account
      GetProjectACLRepEvt acl = (GetProjectACLRepEvt)TestClient.request(_core, edit, new GetProjectACLEvt(
         edit, serverId, folder.getResourceId(), "admin", "changeit", null), new GetProjectACLRepEvt());
      assertNull(acl._exception);
      ProjectACL pacl = acl._projectACL;
      // The new entry grants read permission to the principal "reader" and is added under "guest";
      // inheriting from the parent folder's list is turned off before the list is set with the
      // admin account and read back.
      AclEntryImpl entry = new AclEntryImpl();
      entry.setPrincipal(new PrincipalImpl("reader"));
      entry.addPermission(new PermissionImpl(PermissionImpl.READ_PERMISSION));
      pacl.addEntry(new PrincipalImpl("guest"), entry); // the owner of a folder's ACL
      pacl.setInheritFromParentACL(false);
      SetProjectACLRepEvt set = (SetProjectACLRepEvt)TestClient.request(_core, edit, new SetProjectACLEvt(
         edit, serverId, folder.getResourceId(), pacl, null, "admin", "changeit", null), new SetProjectACLRepEvt());
      assertNull(set._exception);
      acl = (GetProjectACLRepEvt)TestClient.request(_core, edit, new GetProjectACLEvt(edit, serverId, folder.getResourceId(), "admin",
                                                                    "changeit", null), new GetProjectACLRepEvt());
      assertNull(acl._exception);
      assertEquals(false, acl._projectACL.getInheritFromParentACL());
      List<String> readers = new ArrayList<String>();
      // Collects the names of every principal whose entry grants read permission; "reader" must be
      // one of them.
      for (Enumeration en = acl._projectACL.entries(); en.hasMoreElements(); )
      {
         AclEntry e = (AclEntry)en.nextElement();
         if (e.checkPermission(new PermissionImpl(PermissionImpl.READ_PERMISSION)))
            readers.add(e.getPrincipal().getName());
      }
      assertTrue("reader can read: " + readers, readers.contains("reader"));
   }

   /**
    * Reads a resource as guest by server, folder and resource id, requires that the reply carries
    * no exception, and returns the resource object, which the callers cast to ConceptMap.
    */
   private static Object read(CMapEditMod edit, ObjectId server, ObjectId folder, ObjectId id) throws Exception
   {
      GetResourceRepEvt rep = (GetResourceRepEvt)TestClient.request(_core, edit, new GetResourceEvt(edit, server, folder, id, "guest",
                                                                                  "guest", null),
                                                         new GetResourceRepEvt());
      assertNull(rep._exception);
      return rep._resource;
   }

   /**
    * The last part of the server's out.txt, used as a failure message.
    */
   private static String tail() throws IOException
   {
      return ServerProcess.tail(_dir.resolve("server").resolve("out.txt"));
   }
}

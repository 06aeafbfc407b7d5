package nlk.soup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

import core.TestClient;
import core.base.Core;
import core.util.EventSynchronizer;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.Soup;
import nlk.cmap.CMapEditMod;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.CreateFolderEvt;
import nlk.event.resourceManager.CreateFolderRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.indexer.CMQuery;
import nlk.indexer.ResourceSearchResult;
import nlk.resio.ClientWithServer;
import nlk.soup.utils.NoFilter;
import nlk.synCollab.CollaborationPeer;
import nlk.util.FolderFetcher;

/**
 * Knowledge soups on a CmapServer (run with its services jar, the index service among them): a
 * soup saved into a folder, as the soup editor creates one, is indexed as a soup, so the query
 * Join Knowledge Soup sends to the soup's server ("soup:x") finds it.
 */
public class SoupSearchTest extends ClientWithServer
{
   @Test
   public void aSoupCreatedOnAServerIsFoundByTheJoinQuery() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      FolderFetcher ff = new FolderFetcher(_core, edit);
      // The place uses the ports of the server started by ClientWithServer.
      ServerInfo si = CollaborationPeer.addPlace(_port, _webPort);
      ObjectId serverId = new ObjectId(si.getServerId());
      nlk.base.PlaceInfo place = TestClient.placeInfo(ff, si);
      // The folder is created as admin in the place's root and gives the soup a project to be
      // saved into.
      EventSynchronizer es = new EventSynchronizer(_core, edit, new CreateFolderEvt(
         edit, serverId, place.getRootFolderInfo().getResourceId(), "Soups", "", "Tester", "Tester", null, "admin",
         "changeit", null), new CreateFolderRepEvt(), 120, 1);
      // Runs synchronously off the Swing thread, so the reply event is set once go returns.
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      CreateFolderRepEvt created = (CreateFolderRepEvt)es.getReplyEvent();
      assertNull(created._exception);

      // the soup as the soup editor's create panel makes it and the soup editor saves it
      Soup soup = new Soup(new NoFilter(), -1, null, null, true, false, false, false);
      // This MIME type is what marks the saved resource as a soup for the index.
      ResourceInfo ri = new ResourceInfo("Tea soup", "", "Tester", "Tester", new MIMEType("x-soup/x-storable"));
      soup.setResourceInfoRef(ri);
      ri.cacheServerId(serverId);
      // The cached server and project ids send the save to the new "Soups" folder.
      ri.cacheProjectId(created._resourceInfo.getResourceId());
      es = new EventSynchronizer(_core, edit, new SaveResourceEvt(edit, serverId, ri.getCachedProjectId(), ri, "guest",
                                                                  "guest", soup, null), new SaveResourceRepEvt(), 120, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      assertNull(((SaveResourceRepEvt)es.getReplyEvent())._exception);

      // what the join dialog's search asks the soup's server (answered once the server's index is ready)
      Vector results = new Vector();
      // Polls up to 60 times, 2 seconds apart, so up to about 120 seconds for the server's index
      // to pick the soup up.
      for (int i = 0; i < 60 && !names(results).contains("Tea soup"); i++)
      {
         Thread.sleep(2000);
         // Cleared before each search so only the latest answer is checked.
         results.clear();
         CMQuery.searchServer(serverId.toString(), "soup:x", results);
      }
      // The soup is the only one on this server, so the join query must return exactly it.
      assertEquals(java.util.List.of("Tea soup"), names(results));
   }

   private static java.util.List<String> names(Vector results)
   {
      java.util.List<String> l = new java.util.ArrayList<String>();
      // Keeps the order of the results, which the equality check at the end relies on.
      for (Object r : results)
         l.add(((ResourceSearchResult)r).getName());
      return l;
   }
}

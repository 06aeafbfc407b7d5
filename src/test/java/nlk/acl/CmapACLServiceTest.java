/*
 * Before each test a CmapServer is started in its own process, in a new temporary folder and on
 * free ports, with CmapACLService as its service. The server id is then read from the
 * serverconfig.txt in that folder. The test creates a folder under the root whose access list
 * names a reader with read and admin with admin rights. It then calls the service's add, check and
 * remove functions for the reader's write permission and checks each answer. After each test the
 * process is stopped and the folder deleted.
 */
package nlk.acl;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nlk.acl.events.CmapACLServiceReqEvt;
import nlk.acl.events.CmapACLServiceReqRepEvt;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.CMapServerSettings;
import nlk.resio.RequestHandler;
import nlk.resio.ServerProcess;

/**
 * The permissions service of a CmapServer (CMapServerShell in its own JVM, the service in its
 * services jar): on a folder whose access list names the server's administrator (admin, as
 * serverconfig.txt sets it up) and a reader, the administrator gives the reader write permission
 * and takes it back, and the service's checks follow.
 */
public class CmapACLServiceTest
{
    private Path _dir;
    private Process _server;
    private ServerInfo _serverInfo;
    private ObjectId _serverId;

    @Before
    public void startServer() throws Exception
    {
        _dir = Files.createTempDirectory("aclservice");
        // The first free port is the server port that serverInfo is built on; a second free port
        // is passed to startCmapServer as well.
        int port = ServerProcess.freePort();
        _server = ServerProcess.startCmapServer(_dir, port, ServerProcess.freePort(), "nlk/acl/CmapACLService.class");
        _serverInfo = ServerProcess.serverInfo(port, null);
        // The server id comes from the serverconfig.txt in the server's folder; the service events
        // are addressed by it.
        _serverId = new ObjectId(new CMapServerSettings(_dir.resolve("serverconfig.txt").toString()).get("server.id")
                                 .toString());
    }

    @After
    public void stopServer() throws Exception
    {
        ServerProcess.stop(_server);
        ServerProcess.delete(_dir);
    }

    @Test
    public void theAdministratorAddsAndRemovesAPermissionOfAUserOnAFolder() throws Exception
    {
        // The root folder id is fetched as guest.
        ObjectId root = (ObjectId) resource(ServerProcess.request("getRootFolderId", "guest", "guest"));
        Vector read = new Vector();
        read.add("read");
        Vector admin = new Vector();
        admin.add("admin");
        // reader gets read and admin gets admin; these are the same names and passwords that acl
        // sends later.
        ProjectAclInfo acl = new ProjectAclInfo("reader", "secret", read, true);
        acl.addEntry("admin", "changeit", admin);
        // The folder is created as the administrator, with the access list attached under
        // "project.acl.info".
        Hashtable h = ServerProcess.request("createFolder", "admin", "changeit");
        h.put("folder.id", root);
        h.put("resource.info", new ResourceInfo("Shared", "", "admin", "admin", new MIMEType("x-nlk-project/x-binary")));
        h.put("project.acl.info", acl);
        ObjectId folder = ((ResourceInfo) resource(h)).getResourceId();

        // The reader starts with read only, so write is refused until it is added. The sequence
        // is: check false, add true, check true, remove true, check false.
        assertEquals(false, acl("CmapACLServiceCheckPermission", folder));
        assertEquals(true, acl("CmapACLServiceAddPermission", folder));
        assertEquals(true, acl("CmapACLServiceCheckPermission", folder));
        assertEquals(true, acl("CmapACLServiceRemovePermission", folder));
        assertEquals(false, acl("CmapACLServiceCheckPermission", folder));
    }

    /** The service's answer to function on the reader's write permission, asked by the administrator. */
    private boolean acl(String function, ObjectId folder) throws Exception
    {
        // The folder, the reader's name and password, the administrator's name and password, and
        // the permission "write" are passed in this order. The nulls are the event fields this
        // test does not set.
        CmapACLServiceReqEvt evt = new CmapACLServiceReqEvt(null, null, _serverId, "CmapACLService", function, null,
                                                            folder, "reader", "secret", "admin", "changeit", "write");
        // The reply is cast to CmapACLServiceReqRepEvt, and its _result is the service's answer.
        return ((CmapACLServiceReqRepEvt) RequestHandler.sendServerRequest(_serverInfo, "CmapACLService", evt, null,
                                                                           null))._result;
    }

    /**
     * Sends the request table to this test's server and returns the resource from the reply.
     */
    private Object resource(Hashtable h) throws Exception
    {
        return ServerProcess.resource(_serverInfo, h);
    }
}

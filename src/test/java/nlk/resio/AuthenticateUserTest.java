package nlk.resio;

import static nlk.resio.ServerProcess.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Signing in on a CmapServer run with the shipped settings (user.authentication =
 * authentication.standard): the server's authenticateUser takes the administrator account of
 * serverconfig.txt and an account stored in a folder's access list, and refuses wrong passwords.
 */
public class AuthenticateUserTest
{
    private Path _dir;
    private Process _server;
    private ServerInfo _serverInfo;

    @Before
    public void startServer() throws Exception
    {
        _dir = Files.createTempDirectory("cmapauth");
        // Fixed ports, unlike the free ports of the other server tests, so a port already taken on
        // the machine clashes with this test.
        int port = 27447;
        int webPort = 27001;
        _server = ServerProcess.startCmapServer(_dir, port, webPort);
        _serverInfo = ServerProcess.serverInfo(port, null);
    }

    @After
    public void stopServer() throws Exception
    {
        ServerProcess.stop(_server);
        ServerProcess.delete(_dir);
    }

    @Test
    public void rightCredentialsSignInAndWrongOnesAreRefused() throws Exception
    {
        assertEquals("admin", signIn("admin", "changeit", null).getName());
        refused("admin", "wrong", null);
        refused("nobody", "changeit", null);

        // a folder whose access list holds an account of its own
        ObjectId root = (ObjectId) resource(request("getRootFolderId", "guest", "guest"));
        Vector read = new Vector();
        read.add("read");
        ProjectAclInfo acl = new ProjectAclInfo("reader", "secret", read, true);
        // Creating the folder takes the administrator account; the access list sent with it
        // carries the reader's account and password.
        Hashtable h = request("createFolder", "admin", "changeit");
        h.put("folder.id", root);
        h.put("resource.info", new ResourceInfo("Shared", "", "admin", "admin", new MIMEType("x-nlk-project/x-binary")));
        h.put("project.acl.info", acl);
        ObjectId folder = ((ResourceInfo) resource(h)).getResourceId();

        assertEquals("reader", signIn("reader", "secret", folder).getName());
        refused("reader", "wrong", folder);
        // the account belongs to that folder, not to the root folder
        refused("reader", "secret", null);
        // and the administrator of the root folder signs in there too
        assertEquals("admin", signIn("admin", "changeit", folder).getName());
    }

    private Principal signIn(String account, String password, ObjectId folder) throws Exception
    {
        Hashtable h = request("authenticateUser", account, password);
        // Without folder.id the account is checked against the root folder, which is where reader
        // is refused below.
        if (folder != null)
            h.put("folder.id", folder);
        return (Principal) resource(h);
    }

    private void refused(String account, String password, ObjectId folder) throws Exception
    {
        try
        {
            // fail is reached only when signIn returns; its AssertionError is not a ResioXcp, so
            // it is not caught below.
            fail(account + "/" + password + " signed in as " + signIn(account, password, folder));
        }
        catch (ResioXcp xcp)
        {
            // The whole exception is the message, so a wrong code shows what was thrown.
            assertEquals(xcp.toString(), ResioXcp.ACCESS_DENIED, xcp.getCode());
        }
    }

    private Object resource(Hashtable h) throws Exception
    {
        return ServerProcess.resource(_serverInfo, h);
    }
}

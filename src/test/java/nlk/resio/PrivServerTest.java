/*
 * Starts one in-process RemoteServer for the whole class from a generated serverconfig.txt with a
 * loopback address, a random port and an admin/adminpw root account. It then keeps the PrivServer
 * singleton and a ServerInfo that points at it. Tests call the PrivServer directly, through
 * RequestHandler over the socket, or through requestToService with a chosen client id that decides
 * who holds a lock. All tests share one root folder, so most of them delete what they stored or
 * release the locks they took. The folders they create stay until the class ends and the whole
 * temporary tree is removed.
 */
package nlk.resio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;
import nlk.util.CMapCreationHelper;

/**
 * A RemoteServer (and so a PrivServer) on a temporary root folder, listening on loopback.
 */
public class PrivServerTest
{
    private static File _dir;
    private static RemoteServer _server;
    private static PrivServer _ps;
    private static int _port;
    private static ServerInfo _serverInfo;

    @BeforeClass
    public static void startServer() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        _dir = Files.createTempDirectory("privserver").toFile();
        File root = new File(_dir, "root");
        File work = new File(_dir, "work");
        work.mkdirs();
        _port = freePortBelow32000();
        File config = new File(_dir, "serverconfig.txt");
        try (FileWriter w = new FileWriter(config))
        {
            w.write("server.rootfolder=" + root.getAbsolutePath() + "\n");
            w.write("profile.dir=" + work.getAbsolutePath() + "\n");
            w.write("server.id=" + new ServerId().toString() + "\n");
            w.write("server.name=Test server\n");
            w.write("server.port=" + _port + "\n");
            w.write("server.ip.address=127.0.0.1\n");
            w.write("server.bind.address=127.0.0.1\n");
            w.write("webserver.port=8080\n");
            // The root folder's account and password; the requests below authenticate with exactly
            // these values.
            w.write("root.folder.account=admin\n");
            w.write("root.folder.password=adminpw\n");
            w.write("generate.thumbnails=false\n");
        }
        // The order matters: the settings are read from the file just written, the project manager
        // is started, and only then is the server started.
        CMapServerSettings settings = new CMapServerSettings(config.getAbsolutePath());
        _server = new RemoteServer(settings);
        _server.startProjectManager();
        _server.startServer();
        // The PrivServer is fetched through its static accessor after the server has started, and
        // its port and id are used to build the ServerInfo.
        _ps = PrivServer.getPrivServer();
        _serverInfo = new ServerInfo("Test server", "Test", "localhost", "127.0.0.1", _ps.getPort(),
                                     _ps.getServerIdStr(), new Vector(), "cmapV3");
    }

    /** The server's socket binds ports below 32000 only. */
    static int freePortBelow32000() throws IOException
    {
        // The start is 20000 plus a random value below 10000, so it lies between 20000 and 29999.
        // From there it counts up to 31998 at most; for example, a start of 29990 tries 29990,
        // 29991 and so on.
        for (int p = 20000 + (int) (Math.random() * 10000); p < 31999; p++)
        {
            // Binding a loopback socket with a backlog of 1 tests whether the port is free.
            // try-with-resources closes the socket before the port is returned, so the server can
            // then bind it.
            try (ServerSocket s = new ServerSocket(p, 1, java.net.InetAddress.getLoopbackAddress()))
            {
                return p;
            }
            catch (IOException busy)
            {
                // try the next one
            }
        }
        throw new IOException("no free port");
    }

    @AfterClass
    public static void stopServer()
    {
        // Skipped when startup failed before the PrivServer was obtained.
        if (_ps != null)
            _ps.shutdown();
        deleteTree(_dir);
    }

    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries.
     * listFiles returns null for a plain file, so recursion stops there.
     */
    private static void deleteTree(File f)
    {
        if (f == null)
            return;
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids)
                deleteTree(k);
        f.delete();
    }

    private static byte[] readAll(ResourceInfo ri) throws Exception
    {
        // Opens the resource as a member of the root folder; every resource this helper reads was
        // saved there.
        SBResourceReader rr = (SBResourceReader) _ps.getResourceReader(_ps.getRootFolderId(), ri.getResourceId(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 7-byte buffer forces several reads. For example, the 30-byte content of the first
        // test needs at least five calls before the negative end-of-data result ends the loop.
        byte[] buf = new byte[7];
        int n;
        while ((n = rr.readResourceBytes(buf, 0, buf.length)) >= 0)
            out.write(buf, 0, n);
        rr.closeResource();
        return out.toByteArray();
    }

    @Test
    public void resourceIsWrittenUnderTheRootListedReadAndDeleted() throws Exception
    {
        byte[] content = "a resource kept by the server\n".getBytes(StandardCharsets.UTF_8);
        ObjectId root = _ps.getRootFolderId();
        ResourceInfo ri = ResourceHelper.saveResource(root, "notes.txt", new ByteArrayInputStream(content));
        assertNotNull(ri);

        // The resource's filename is relative to the root folder's path on disk.
        File onDisk = new File(_ps.getRootFolderPath(), ri.getFilename());
        assertTrue("stored under the root folder", onDisk.isFile());

        boolean listed = false;
        for (Object o : _ps.getFolderTOC(root))
            listed |= ((ResourceInfo) o).getResourceId().equals(ri.getResourceId());
        assertTrue("listed in the root folder", listed);

        assertArrayEquals(content, readAll(ri));

        // Deleting must remove both the listing entry and the file, and both are checked.
        _ps.deleteResourceFromFolder(root, ri.getResourceId());
        for (Object o : _ps.getFolderTOC(root))
            assertFalse(((ResourceInfo) o).getResourceId().equals(ri.getResourceId()));
        assertFalse("file deleted", onDisk.exists());
    }

    @Test
    public void requestIsAnsweredOnLoopback() throws Exception
    {
        ObjectId root = _ps.getRootFolderId();
        ResourceInfo ri = ResourceHelper.saveResource(root, "wire.txt",
                                                      new ByteArrayInputStream("over the wire".getBytes(StandardCharsets.UTF_8)));

        Hashtable h = new Hashtable();
        h.put("function.name", "getRootFolderId");
        h.put("account", "admin");
        h.put("password", "adminpw");
        // sendServerRequest returns the service's return value directly, so the answer compares
        // equal to the root folder id.
        Object id = RequestHandler.sendServerRequest(_serverInfo, "Resource", h, null, null);
        assertEquals(root, id);

        h = new Hashtable();
        h.put("function.name", "getFolderTOC");
        h.put("folder.id", root);
        // The guest account is enough to list the root folder.
        h.put("account", "guest");
        h.put("password", "guest");
        Vector toc = (Vector) RequestHandler.sendServerRequest(_serverInfo, "Resource", h, null, null);
        boolean listed = false;
        for (Object o : toc)
            listed |= ((ResourceInfo) o).getResourceId().equals(ri.getResourceId());
        assertTrue(listed);
        // Removes the resource so the shared root folder does not keep it for the other tests.
        _ps.deleteResourceFromFolder(root, ri.getResourceId());
    }

    @Test
    public void folderAclRefusesAnotherUser() throws Exception
    {
        Vector perms = new Vector();
        perms.add("admin");
        // The access list names "alice" with password "secret" and grants "admin"; "bob" is not in
        // it.
        ProjectAclInfo pai = new ProjectAclInfo("alice", "secret", perms, false);
        ResourceInfo folder = new ResourceInfo("alices", "", "alice", "alice", new MIMEType("x-nlk-project", "x-binary"));
        folder = _ps.createFolder(_ps.getRootFolderId(), folder, pai);
        assertTrue(new File(_ps.getRootFolderPath(), "alices").isDirectory());

        Hashtable h = new Hashtable();
        h.put("function.name", "getFolderTOC");
        h.put("folder.id", folder.getResourceId());
        h.put("account", "bob");
        h.put("password", "bobpw");
        try
        {
            // A refusal comes back as a ResioXcp thrown by sendServerRequest, and its code
            // identifies access denied.
            RequestHandler.sendServerRequest(_serverInfo, "Resource", h, null, null);
            fail("bob may not read alice's folder");
        }
        catch (ResioXcp xcp)
        {
            assertEquals(ResioXcp.ACCESS_DENIED, xcp.getCode());
        }

        // while the root folder, whose access list lets guest read, answers guest
        h.put("account", "guest");
        h.put("password", "guest");
        h.put("folder.id", _ps.getRootFolderId());
        Vector toc = (Vector) RequestHandler.sendServerRequest(_serverInfo, "Resource", h, null, null);
        // At least one entry is certain because the "alices" folder created above stays in the
        // root folder.
        assertTrue(toc.size() >= 1);
    }

    /**
     * Builds a getFolderTOC request for one folder and account, so each call below gets a fresh
     * table.
     */
    private static Hashtable tocRequest(ObjectId folderId, String account, String password)
    {
        Hashtable h = new Hashtable();
        h.put("function.name", "getFolderTOC");
        h.put("folder.id", folderId);
        h.put("account", account);
        h.put("password", password);
        return h;
    }

    @Test
    public void folderOwnerWithPasswordReadsWhereGuestIsRefusedAlsoAfterReload() throws Exception
    {
        Vector perms = new Vector();
        perms.add("admin");
        ProjectAclInfo pai = new ProjectAclInfo("carol", "carolpw", perms, false);
        ResourceInfo folder = new ResourceInfo("carols", "", "carol", "carol", new MIMEType("x-nlk-project", "x-binary"));
        folder = _ps.createFolder(_ps.getRootFolderId(), folder, pai);
        ObjectId folderId = folder.getResourceId();

        // Pass 0 uses the cached project. Pass 1 removes it from the ProjectManager cache first,
        // so the same three checks also hold for the access list read back from the stored
        // project.
        for (int pass = 0; pass < 2; pass++)
        {
            // the second pass reads the folder's access list back from its project file
            if (pass == 1)
                ProjectManager.removeFromCache(folderId);

            Vector toc = (Vector) RequestHandler.sendServerRequest(_serverInfo, "Resource",
                                                                  tocRequest(folderId, "carol", "carolpw"), null, null);
            assertNotNull(toc);

            try
            {
                // "guest" reads the root folder, but "carol"'s access list does not admit it, so
                // this must throw access denied.
                RequestHandler.sendServerRequest(_serverInfo, "Resource", tocRequest(folderId, "guest", "guest"), null, null);
                fail("guest may not read carol's folder (pass " + pass + ")");
            }
            catch (ResioXcp xcp)
            {
                assertEquals(ResioXcp.ACCESS_DENIED, xcp.getCode());
            }
            try
            {
                // The right account with a wrong password is refused just like a stranger.
                RequestHandler.sendServerRequest(_serverInfo, "Resource", tocRequest(folderId, "carol", "wrong"), null, null);
                fail("a wrong password is refused (pass " + pass + ")");
            }
            catch (ResioXcp xcp)
            {
                assertEquals(ResioXcp.ACCESS_DENIED, xcp.getCode());
            }
        }
    }

    /**
     * Calls the Resource service in-process as the client clientId, always authenticated as admin,
     * with an empty account list.
     */
    private static Object resource(ObjectId clientId, Hashtable p) throws Exception
    {
        Vector accounts = new Vector();
        Serializable answer = _ps.requestToService("Resource",
                                                   new ServiceRequest(clientId, accounts, "admin", "adminpw", p), true);
        // The service returns a ResioXcp as its answer instead of throwing it. Throwing it here
        // lets callers catch a specific subclass such as ResourceAlreadyLockedXcp.
        if (answer instanceof ResioXcp)
            throw (ResioXcp) answer;
        return ((ServiceResponse) answer).getReturnValue();
    }

    /** A token as a client gets it back: a copy made by serialization. */
    private static LockToken overTheWire(Object token) throws Exception
    {
        // Serializing and deserializing gives an object distinct from the server's own token.
        // Every later call that hands a token back therefore passes a copy.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(token);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            return (LockToken) in.readObject();
        }
    }

    /**
     * Asks for a write lock of 3600000 ms, one hour, with the lock's user name set to user. Which
     * client gets the lock is decided by the client id passed to resource, not by this name.
     */
    private static Hashtable lockRequest(ObjectId rid, String user)
    {
        Hashtable h = new Hashtable();
        h.put("function.name", "GetResourceLock");
        h.put("resource.id", rid);
        h.put("lock.duration", Long.valueOf(3600000L));
        LockInfo li = new LockInfo();
        li.setUserName(user);
        h.put("lock.info", li);
        h.put("account", "admin");
        h.put("password", "adminpw");
        h.put("lock.type", LockInfo.WRITE_LOCK);
        return h;
    }

    @Test
    public void resourceLockIsHeldByOneClientUntilReleasedOrHandedOn() throws Exception
    {
        ObjectId root = _ps.getRootFolderId();
        ResourceInfo ri = ResourceHelper.saveResource(root, "locked.txt",
                                                      new ByteArrayInputStream("edit me".getBytes(StandardCharsets.UTF_8)));
        // Three separate client ids stand for two editing clients and a service the lock is handed
        // to.
        ObjectId alice = new ObjectId();
        ObjectId bob = new ObjectId();
        ObjectId service = new ObjectId();

        LockToken aliceToken = overTheWire(resource(alice, lockRequest(ri.getResourceId(), "alice")));
        assertEquals(ri.getResourceId(), aliceToken.getResourceId());
        assertEquals(ri.getResourceId(), aliceToken.getLockInfo().getResourceInfo().getResourceId());
        // An ordinary lock request gives an unrestricted token that names the locked resource both
        // directly and through its lock info.
        assertFalse(aliceToken.isRestricted());

        try
        {
            resource(bob, lockRequest(ri.getResourceId(), "bob"));
            fail("bob may not lock what alice holds");
        }
        catch (ResourceAlreadyLockedXcp xcp)
        {
            // The refusal carries the holder's lock info, so the rejected client can learn who is
            // editing.
            assertEquals("alice", xcp.getLockInfo().getUserName());
        }
        try
        {
            // Deleting as client bob is refused for the same reason as locking.
            _ps.deleteResourceFromFolder(root, ri.getResourceId(), bob, false);
            fail("bob may not delete what alice is editing");
        }
        catch (ResourceAlreadyLockedXcp expected)
        {
        }

        // alice hands the lock to a service: bob is still refused, alice's token releases it
        Hashtable transfer = new Hashtable();
        transfer.put("function.name", "TransferResourceLock");
        transfer.put("lock.token", aliceToken);
        transfer.put("new.client.id", service);
        // Only alice's client id takes part in the transfer; the token names the lock that moves
        // to the service.
        resource(alice, transfer);
        try
        {
            resource(bob, lockRequest(ri.getResourceId(), "bob"));
            fail("the service holds the lock now");
        }
        catch (ResourceAlreadyLockedXcp expected)
        {
        }
        _ps.getResourceLockManager().updatePollTime(service);

        Hashtable release = new Hashtable();
        release.put("function.name", "ReleaseResourceLock");
        release.put("lock.token", aliceToken);
        // The service releases the lock with alice's token, and the lock taken by bob on the next
        // line shows that the release worked.
        resource(service, release);

        LockToken bobToken = overTheWire(resource(bob, lockRequest(ri.getResourceId(), "bob")));
        assertEquals("bob", bobToken.getLockInfo().getUserName());
        // alice's old token does not release bob's lock
        _ps.getResourceLockManager().removeLock(aliceToken);
        try
        {
            // After removeLock with alice's old token, bob's lock must still stand, so alice's
            // request is refused.
            resource(alice, lockRequest(ri.getResourceId(), "alice"));
            fail("bob still holds the lock");
        }
        catch (ResourceAlreadyLockedXcp expected)
        {
        }
        // Removes bob's lock before deleting, so the shared root is left without this resource or
        // its lock.
        _ps.getResourceLockManager().removeLock(bobToken);
        _ps.deleteResourceFromFolder(root, ri.getResourceId(), alice, false);
    }

    @Test
    public void aMoveWithOverwriteLeavesAResourceAnotherClientIsEditing() throws Exception
    {
        ObjectId root = _ps.getRootFolderId();
        ResourceInfo folder = _ps.createFolder(root, new ResourceInfo("moves", "", "admin", "admin",
                                                                      new MIMEType("x-nlk-project", "x-binary")), null);
        // Two resources named "same.txt", one in the new folder and one in the root, so moving the
        // root's one into the folder collides by name.
        ResourceInfo edited = ResourceHelper.saveResource(folder.getResourceId(), "same.txt",
                                                          new ByteArrayInputStream("edited".getBytes(StandardCharsets.UTF_8)));
        ResourceInfo moved = ResourceHelper.saveResource(root, "same.txt",
                                                         new ByteArrayInputStream("moved".getBytes(StandardCharsets.UTF_8)));
        ObjectId alice = new ObjectId();
        LockToken aliceToken = overTheWire(resource(alice, lockRequest(edited.getResourceId(), "alice")));

        Hashtable move = new Hashtable();
        move.put("function.name", "moveResource");
        move.put("src.resource.id", moved.getResourceId());
        move.put("dst.folder.id", folder.getResourceId());
        move.put("overwrite", Boolean.TRUE);
        move.put("account", "admin");
        move.put("password", "adminpw");
        try
        {
            // A fresh client id that holds no lock asks to overwrite the locked "same.txt", and
            // the move is refused.
            resource(new ObjectId(), move);
            fail("bob may not replace what alice is editing");
        }
        catch (ResourceAlreadyLockedXcp expected)
        {
        }
        // The refused move leaves the locked resource in place as the folder's name conflict for
        // the moved one.
        assertEquals(edited.getResourceId(), _ps.findConflictingResourceId(folder.getResourceId(), moved));

        // alice, who holds the lock, may
        resource(alice, move);
        // The lock is removed explicitly; the "moves" folder itself remains until the class's tree
        // is deleted.
        _ps.getResourceLockManager().removeLock(aliceToken);
    }

    @Test
    public void aMapIsStoredAsTheMapItsInfoSaysWhateverTheFileName() throws Exception
    {
        ResourceInfo info = new ResourceInfo("sky", "", "admin", "admin", CMapCreationHelper.CmapMIMEType);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            // The serialized ConceptMap is uploaded as raw bytes under a .bin file name.
            out.writeObject(CMapCreationHelper.createCmap(info, null, null, null, -1, -1, null, null, null, null, null)
                            .getConceptMapRef());
        }
        ResourceInfo ri = ResourceHelper.saveResource(_ps.getRootFolderId(), "upload.bin",
                                                      new ByteArrayInputStream(bytes.toByteArray()), info);
        // The saved resource has a "cmap" part of type x-cmap/x-storable, which comes from the
        // info's map MIME type and not from the file name.
        assertEquals("x-cmap/x-storable", _ps.getResourceParts(ri.getResourceId()).get("cmap"));
        _ps.deleteResourceFromFolder(_ps.getRootFolderId(), ri.getResourceId());
    }

    @Test
    public void aCreateWhoseStreamBreaksOffStoresNoResource() throws Exception
    {
        ObjectId root = _ps.getRootFolderId();
        ResourceInfo info = new ResourceInfo("cut off", "", "admin", "admin", new MIMEType("text", "plain"));
        // Yields the bytes of "the first half" and then throws IOException on the next read, as a
        // dropped connection would.
        InputStream breaksOff = new SequenceInputStream(new ByteArrayInputStream("the first half".getBytes(StandardCharsets.UTF_8)),
                                                        new InputStream()
                                                        {
                                                            public int read() throws IOException
                                                            {
                                                                throw new IOException("connection lost");
                                                            }
                                                        });
        try
        {
            // The admin account and password are passed as the account list the create runs under.
            Resources.getInstance().createResource(ResourceService.addToAccountsPasswordsList("admin", "adminpw", null),
                                                   root, info, breaksOff, false);
            fail("a resource read only in part is not stored");
        }
        catch (ResioXcp expected)
        {
        }
        // No resource named "cut off" is in the root folder afterwards, so the partly read stream
        // left nothing behind.
        assertNull(_ps.findConflictingResourceId(root, info));
    }
}

/*
 * Stores a discussion thread in one mbox file and reads it back with no server running. FileDAO
 * points every path lookup of the local DAO at that file, and writeInfo appends the thread's info
 * message. Each test creates the file and writes the info message before a DiscussionThreadImpl
 * posts messages or adds users. A second DiscussionThreadImpl with its own FileDAO then reads the
 * thread again, so what it sees must come from the file.
 */
package nlk.dtservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.dt.DiscussionThreadInfo;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.Filter;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.user.DTUser;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.dtservice.data.user.DTUserList;
import nlk.dtservice.mailbox.MBOXMailboxFactory;
import nlk.dtservice.mailbox.Mailbox;
import nlk.dtservice.utils.Utils;
import nlk.exception.dt.DTXcp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A discussion thread kept in an MBOX mailbox in a temporary folder: two messages posted, then read
 * back, also by a second thread object that loads the file afresh.
 */
public class DiscussionThreadMboxTest {

    /**
     * A fresh folder for each test lets every test reuse the name "Thread.dt" without seeing
     * another test's file.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** The local DAO with its folder lookup pointed at one file, as no server runs here. */
    private static class FileDAO extends DiscussionThreadDAOLocalImpl {
        private final String _path;

        FileDAO(String path) {
            super(null);
            _path = path;
        }

        /**
         * Both path lookups ignore their arguments, so every thread and folder resolves to the one
         * file.
         */
        protected String getFilePathForDT(DiscussionThread dt) { return _path; }

        protected String getFilePathForCreateDT(ObjectId folderId, ResourceInfo ri) { return _path; }

        /**
         * Builds the info message from the given properties and an empty user list and appends it
         * through the DAO's own mailbox lookup; the append must report true.
         */
        void writeInfo(ObjectId folderId, ResourceInfo ri, DTProperties props) throws Exception {
            MimeMessage info = makeInfoMessage(new DiscussionThreadInfo(props), new DTUserList());
            Mailbox mailbox = getMailbox(folderId, ri);
            assertTrue(mailbox.append(info));
        }
    }

    /**
     * Slots of the header array that are null are skipped, so size() counts only real headers.
     */
    private static List<MessageHeader> headers(DiscussionThread dt) throws DTXcp {
        List<MessageHeader> list = new ArrayList<MessageHeader>();
        for (MessageHeader h : dt.getHeaders(new Filter(null, 0)))
            if (h != null)
                list.add(h);
        return list;
    }

    @Test
    public void postsTwoMessagesAndReadsThemBack() throws Exception {
        File file = new File(_tmp.getRoot(), "Thread.dt");
        String path = file.getAbsolutePath();
        // The mbox must exist before writeInfo appends to it.
        assertTrue(new MBOXMailboxFactory().create(path));

        ObjectId folderId = new ObjectId();
        ResourceInfo ri = new ResourceInfo("Thread", "Thread", "owner", "owner", Utils.DT_MIMETYPE);
        FileDAO dao = new FileDAO(path);
        dao.writeInfo(folderId, ri, new DTProperties("dt-1", false, 0, 0, 0));

        DiscussionThread dt = new DiscussionThreadImpl(folderId, ri, dao);
        // No messages are posted yet, and the info message is not counted as a header.
        assertEquals(0, headers(dt).size());

        DTUserAuthenticator ann = new DTUserAuthenticator("ann", "secret", "Ann Lee", "ann@example.org");
        String firstId = dt.postMessage("Hello", "First line\n\nFrom the start", null, ann, null);
        DTUserAuthenticator anon = new DTUserAuthenticator("anonymous", "", "", "");
        // The last argument is the first message's id, which marks this post as its reply, as
        // checked against getReplyId below.
        String replyId = dt.postMessage("Re: Hello", "An answer", null, anon, firstId);
        assertNotNull(firstId);
        assertNotNull(replyId);

        // the file is still an mbox with the two messages in it
        assertTrue(new MBOXMailboxFactory().isValid(path));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        // The file must begin with an mbox "From " separator line.
        assertTrue(text.startsWith("From MAILER-DAEMON "));
        assertTrue(text.contains("Subject: Re: Hello"));

        // a new thread object reads everything from the file
        DiscussionThread again = new DiscussionThreadImpl(folderId, ri, new FileDAO(path));
        List<MessageHeader> read = headers(again);
        assertEquals(2, read.size());
        MessageHeader first = null, reply = null;
        // The headers may come back in any order, so they are matched by id.
        for (MessageHeader h : read) {
            if (h.getMsgId().equals(firstId)) first = h;
            if (h.getMsgId().equals(replyId)) reply = h;
        }
        assertNotNull(first);
        assertNotNull(reply);
        assertEquals("Hello", first.getSubject());
        assertEquals("ann", first.getSender().getUserId());
        assertNull(first.getReplyId());
        assertEquals(firstId, reply.getReplyId());

        DTMessage msg = again.getMessage(firstId, Boolean.FALSE);
        // The stored body may use CRLF line ends, so they are normalised before comparing.
        assertEquals("First line\n\nFrom the start", msg.getMessage().replace("\r\n", "\n").trim());
        assertEquals("An answer", again.getMessage(replyId, Boolean.FALSE).getMessage().trim());
        // The thread id set through writeInfo is read back from the info message in the file.
        assertEquals("dt-1", again.getProperties().getId());
    }

    /** A new thread file with its info message, in the temporary folder. */
    private String newThreadFile(ObjectId folderId, ResourceInfo ri) throws Exception {
        // The file name can repeat across tests because each test gets its own temporary folder.
        String path = new File(_tmp.getRoot(), "Thread.dt").getAbsolutePath();
        assertTrue(new MBOXMailboxFactory().create(path));
        new FileDAO(path).writeInfo(folderId, ri, new DTProperties("dt-1", false, 0, 0, 0));
        return path;
    }

    @Test
    public void aNewRegisteredPosterStaysOnTheThread() throws Exception {
        ObjectId folderId = new ObjectId();
        ResourceInfo ri = new ResourceInfo("Thread", "Thread", "owner", "owner", Utils.DT_MIMETYPE);
        String path = newThreadFile(folderId, ri);

        DiscussionThread dt = new DiscussionThreadImpl(folderId, ri, new FileDAO(path));
        dt.postMessage("Hello", "First line", null,
                       new DTUserAuthenticator("ann", "secret", "Ann Lee", "ann@example.org"), null);

        DiscussionThread again = new DiscussionThreadImpl(folderId, ri, new FileDAO(path));
        // Posting as a non-anonymous user leaves that user on the thread, read back here by a
        // fresh reader from the file.
        assertEquals(Arrays.asList(new DTUser("ann", "Ann Lee")), Arrays.asList(again.getUsers()));
    }

    @Test
    public void aUserWithoutEmailIsReadBackWithTheThread() throws Exception {
        ObjectId folderId = new ObjectId();
        ResourceInfo ri = new ResourceInfo("Thread", "Thread", "owner", "owner", Utils.DT_MIMETYPE);
        String path = newThreadFile(folderId, ri);

        DiscussionThread dt = new DiscussionThreadImpl(folderId, ri, new FileDAO(path));
        // An empty e-mail must not stop the user from being stored and read back.
        dt.addUser(new DTUserAuthenticator("bob", "secret", "Bob Ray", ""), 0);

        DiscussionThread again = new DiscussionThreadImpl(folderId, ri, new FileDAO(path));
        assertEquals(Arrays.asList(new DTUser("bob", "Bob Ray")), Arrays.asList(again.getUsers()));
    }
}

/*
 * Runs one store, read and expunge sequence against the MBOX and MBX factories alike, then checks
 * cases the formats must each handle. These are the generic factory picking the right mailbox type
 * for each file, an MBOX body with blank lines before a line starting "From", deleting again after
 * an expunge in MBX, and a hand-written MBOX file with a short separator line.
 */
package nlk.dtservice.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Messages stored in, read from and expunged out of mailboxes of both formats, and the generic
 * factory telling the formats apart.
 */
public class MailboxFormatsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static MimeMessage message(String subject, String text) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
        msg.setSubject(subject);
        msg.setText(text);
        // saveChanges fills in headers, among them the Message-ID that the tests use to find and
        // delete messages.
        msg.saveChanges();
        return msg;
    }

    private void storeReadAndExpunge(MailboxFactory factory, String name) throws Exception {
        String path = new File(_tmp.getRoot(), name).getAbsolutePath();
        // create reports true only for a new file; a second create on the same path reports false,
        // and the file then passes isValid.
        assertTrue(factory.create(path));
        assertFalse(factory.create(path));
        assertTrue(factory.isValid(path));

        Mailbox mailbox = factory.getMailbox(path);
        MimeMessage one = message("one", "first body");
        MimeMessage two = message("two", "second body");
        assertTrue(mailbox.append(one));
        assertTrue(mailbox.append(two));
        assertEquals(2, mailbox.getMessageCount());
        // Messages are indexed from 0 in the order they were appended, and can also be found by
        // Message-ID; the body is trimmed so trailing line breaks from storage do not matter.
        assertEquals("one", mailbox.getMessage(0).getSubject());
        assertEquals("second body", ((String) mailbox.getMessage(two.getMessageID()).getContent()).trim());

        // a second mailbox object on the same file sees both messages
        Mailbox other = factory.getMailbox(path);
        assertEquals(2, other.getMessageCount());

        // delete only marks the first message; expunge removes it, after which index 0 holds the
        // second message and the file must still be valid.
        mailbox.delete(one.getMessageID());
        mailbox.expunge();
        assertEquals(1, mailbox.getMessageCount());
        assertEquals("two", mailbox.getMessage(0).getSubject());
        assertTrue(factory.isValid(path));
    }

    @Test
    public void mboxStoresReadsAndExpunges() throws Exception {
        storeReadAndExpunge(new MBOXMailboxFactory(), "box.mbox");
    }

    @Test
    public void mbxStoresReadsAndExpunges() throws Exception {
        storeReadAndExpunge(new MBXMailboxFactory(), "box.mbx");
    }

    @Test
    public void genericFactoryOpensBothFormats() throws Exception {
        String mbox = new File(_tmp.getRoot(), "a").getAbsolutePath();
        String mbx = new File(_tmp.getRoot(), "b").getAbsolutePath();
        new MBOXMailboxFactory().create(mbox);
        GenericMailboxFactory generic = new GenericMailboxFactory();
        // The generic factory creates the second file; opening each path must give the type that
        // matches its format, and the MBOX factory must reject the other file.
        assertTrue(generic.create(mbx));
        assertTrue(generic.getMailbox(mbox) instanceof MBOXMailbox);
        assertTrue(generic.getMailbox(mbx) instanceof MBXMailbox);
        assertFalse(new MBOXMailboxFactory().isValid(mbx));
    }

    @Test
    public void mboxKeepsABodyWithTwoBlankLinesBeforeAFromLine() throws Exception {
        String path = new File(_tmp.getRoot(), "from.mbox").getAbsolutePath();
        MBOXMailboxFactory factory = new MBOXMailboxFactory();
        assertTrue(factory.create(path));
        Mailbox mailbox = factory.getMailbox(path);
        // Two blank lines, then a line beginning "From " and a Message-ID header line, all inside
        // the body; reading the file through a new mailbox must still find two messages and this
        // body unchanged.
        String text = "Dear all,\n\n\nFrom the old list, whose mail read\nMessage-ID: <old@example.org>\nbye";
        MimeMessage one = message("one", text);
        assertTrue(mailbox.append(one));
        assertTrue(mailbox.append(message("two", "second body")));

        Mailbox other = factory.getMailbox(path);
        assertEquals(2, other.getMessageCount());
        assertEquals(text, ((String) other.getMessage(one.getMessageID()).getContent()).trim());
    }

    @Test
    public void mbxDeletesAgainAfterAnExpunge() throws Exception {
        MBXMailboxFactory factory = new MBXMailboxFactory();
        String path = new File(_tmp.getRoot(), "again.mbx").getAbsolutePath();
        assertTrue(factory.create(path));
        Mailbox mailbox = factory.getMailbox(path);
        MimeMessage one = message("one", "first body");
        MimeMessage two = message("two", "second body");
        assertTrue(mailbox.append(one));
        assertTrue(mailbox.append(two));

        // Two delete and expunge rounds on the same mailbox object, so the second delete works on
        // the state the first expunge left; both messages must end up gone.
        mailbox.delete(one.getMessageID());
        mailbox.expunge();
        mailbox.delete(two.getMessageID());
        mailbox.expunge();
        assertEquals(0, mailbox.getMessageCount());
    }

    @Test
    public void mboxWithAShortSeparatorLineIsValid() throws Exception {
        File file = new File(_tmp.getRoot(), "short.mbox");
        // A minimal file written directly: one From separator line, a Subject header, a blank line
        // and a body.
        java.nio.file.Files.write(file.toPath(),
            "From a@b.c Thu Jan  1 00:00:00 1970\nSubject: one\n\nbody\n\n".getBytes("US-ASCII"));
        assertTrue(new MBOXMailboxFactory().isValid(file.getAbsolutePath()));
    }
}

package nlk.dtservice.mailbox;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * A file of MIME messages, addressed by position (0 is the first message kept in the file) or by
 * Message-ID. Deletion only marks a message; expunge removes the marked ones from the file.
 */
public interface Mailbox {

    /** Writes the message at the end of the mailbox; false when the file is no mailbox of its kind. */
    public boolean append(MimeMessage msg) throws MessagingException, FileNotFoundException, IOException;

    /**
     * Only marks the message at this position; the file changes at expunge.
     */
    public boolean delete(int msgIndex);

    /**
     * Same as delete(int), for the message with this Message-ID.
     */
    public boolean delete(String msgId);

    /** Removes every message marked deleted from the file. */
    public void expunge() throws MessagingException, FileNotFoundException, IOException;

    /**
     * Position 0 is the first message kept in the file.
     */
    public MimeMessage getMessage(int msgIndex) throws MessagingException, FileNotFoundException, IOException;

    public MimeMessage getMessage(String msgId) throws MessagingException, FileNotFoundException, IOException;

    public int getMessageCount() throws FileNotFoundException, MessagingException, IOException;

    /**
     * Clears the mark set by delete, before expunge removes the message.
     */
    public boolean undelete(int msgIndex);

    /**
     * Same as undelete(int), for the message with this Message-ID.
     */
    public boolean undelete(String msgId);
}

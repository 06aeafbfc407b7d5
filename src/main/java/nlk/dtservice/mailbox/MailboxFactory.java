package nlk.dtservice.mailbox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Creates, recognises and opens mailbox files of one format, named by their path.
 */
public interface MailboxFactory {

    /** Creates an empty mailbox file; false when a file of that name already exists. */
    public boolean create(String mailboxName) throws FileNotFoundException, UnsupportedEncodingException, IOException;

    /** Whether the named file is a mailbox of this factory's format. */
    public boolean isValid(String mailboxName) throws FileNotFoundException, IOException;

    /**
     * Opens the named file as a mailbox of this format; isValid tells beforehand whether it is
     * one.
     */
    public Mailbox getMailbox(String mailboxName) throws FileNotFoundException, IOException;
}

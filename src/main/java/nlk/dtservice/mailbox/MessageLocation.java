package nlk.dtservice.mailbox;

/**
 * Where one message lies in a mailbox file. A position of -1 means no such message; a size of -1
 * means the message runs to the end of the file.
 */
public class MessageLocation {

    /**
     * A long, so positions past Integer.MAX_VALUE fit; a size cannot exceed it.
     */
    public long position = -1;

    public int size = -1;

    public boolean deleted = false;
}

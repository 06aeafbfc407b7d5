package us.quadenia.net.HTTPSockets;

/**
 * The command bytes an HTTPSocket sends to the HTTPSocketServlet in each request body, and the
 * error text the servlet answers when the client should send its request again.
 */
public interface HTTPSocketDefs {

    /** Followed by an int count and that many bytes to write to the server socket. */
    public static final byte WRITE = 1;

    /** Followed by an int count: read up to that many bytes from the server socket. */
    public static final byte READ = 2;

    /** Closes the server-side socket. */
    public static final byte CLOSE = 3;

    /** Followed by an int: the read timeout in milliseconds for the server-side socket. */
    public static final byte SET_SO_TIMEOUT = 4;

    /** Asks whether the servlet is there. */
    public static final byte ARE_YOU_THERE = 5;

    /** Error message of a response that asks the client to resend its request. */
    public static final String SEND_AGAIN = "SEND_AGAIN";
}

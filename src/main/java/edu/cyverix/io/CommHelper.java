package edu.cyverix.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One end of a request/reply connection. Text lines (ended by CR LF), serialized objects and raw
 * blobs travel over the same socket: the object streams are opened once per connection, their
 * headers are exchanged by initSocket on both ends, and line/blob traffic is written and read
 * beside them on the same underlying streams.
 */
public class CommHelper {

    public CommHelper() {
    }

    /**
     * Opens the line and object streams on the socket. Both ends call this first: each writes its
     * object stream header and then reads the other's, so the socket should have a read timeout
     * if the peer may never answer.
     */
    public void initSocket(Socket socket) throws IOException {
        if (socket == null)
            throw new NullPointerException("socket");
        _socket = socket;
        _out = new BufferedOutputStream(socket.getOutputStream());
        // Building the object stream writes its header, which is flushed at once: the peer reads
        // this header in its initSocket before anything else, so without the flush both ends would
        // wait on each other.
        _objectOutputStream = new ObjectOutputStream(_out);
        _objectOutputStream.flush();
        // Lines, blobs and objects are all read through this one buffered stream, so bytes
        // buffered while reading one kind are not lost to the next.
        _lineInputStream = new LineReaderInputStream(new BufferedInputStream(socket.getInputStream()));
        _objectInputStream = new CompatibleObjectInputStream(_lineInputStream);
    }

    /**
     * Same as initSocket, but reports failure as false instead of an exception (the socket is
     * left to the caller).
     */
    public boolean init(Socket socket) {
        try {
            initSocket(socket);
            return true;
        }
        catch (IOException xcp) {
            System.out.println("CommHelper::init: " + xcp);
            _socket = null;
            return false;
        }
    }

    public Socket getSocket() {
        return _socket;
    }

    /** Sends one line of text, followed by CR LF. */
    public void sendLine(String line) throws IOException {
        ensureOpen();
        // Flushing the object stream first sends any object data still buffered there, so the wire
        // keeps the order of the calls.
        _objectOutputStream.flush();
        // getBytes uses the platform's default charset.
        _out.write(line.getBytes());
        _out.write(CRLF);
        _out.flush();
    }

    /**
     * Reads one line of text, without its end of line.
     *
     * @throws EOFException when the peer closed the connection
     */
    public String receiveLine() throws IOException {
        ensureOpen();
        return _lineInputStream.readLine();
    }

    /**
     * Sends one serialized object. Senders on several threads (the timers and the session of a
     * collaboration connection) take turns, as the object stream writes one object at a time.
     */
    public synchronized void sendObject(Object obj) throws CommException {
        try {
            ensureOpen();
            // Objects sent again, possibly changed, are written in full rather than as back
            // references. The reset mark goes before the object, so the receiver's readObject
            // consumes it and no stray byte is left ahead of a following line or blob.
            _objectOutputStream.reset();
            _objectOutputStream.writeObject(obj);
            _objectOutputStream.flush();
        } catch (IOException xcp) {
            throw new CommException("Could not send the object", xcp);
        }
    }

    /**
     * Reads one serialized object. A class that cannot be found locally is reported as an
     * IOException holding the ClassNotFoundException as its cause.
     */
    public Object receiveObject() throws IOException {
        ensureOpen();
        try {
            return _objectInputStream.readObject();
        }
        catch (ClassNotFoundException xcp) {
            throw new IOException("class of received object not found: " + xcp.getMessage(), xcp);
        }
    }

    /**
     * Sends the characters of the string as raw bytes, one byte each, so that the receiver can
     * read as many bytes as the string has characters (see receiveBlob).
     */
    public void sendBlob(String blob) throws IOException {
        // Characters above U+00FF are sent as '?'.
        sendBlob(blob.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Sends raw bytes. */
    public void sendBlob(byte[] blob) throws IOException {
        ensureOpen();
        _objectOutputStream.flush();
        _out.write(blob);
        _out.flush();
    }

    /** Reads exactly size raw bytes. */
    public byte[] receiveBlob(int size) throws IOException {
        ensureOpen();
        // A negative size throws NegativeArraySizeException; a size of 0 returns an empty array
        // without reading.
        byte[] b = new byte[size];
        int off = 0;
        while (off < size) {
            int n = _lineInputStream.read(b, off, size - off);
            if (n < 0)
                throw new EOFException("connection closed after " + off + " of " + size + " bytes");
            off += n;
        }
        return b;
    }

    /** Closes the streams and the socket; errors are ignored. */
    public void closeConnection() {
        // Buffered object data is flushed before the socket closes so it is not dropped.
        try {
            if (_objectOutputStream != null)
                _objectOutputStream.flush();
        }
        catch (Exception ign) {
        }
        try {
            if (_socket != null)
                _socket.close();
        }
        catch (Exception ign) {
        }
    }

    private void ensureOpen() throws IOException {
        // Both are tested because initSocket sets the socket before the streams, so a failed
        // initSocket may leave a socket without streams. A failed init clears the socket.
        if (_socket == null || _objectOutputStream == null)
            throw new IOException("CommHelper not initialized");
    }

    private static final byte[] CRLF = { '\r', '\n' };

    /** Object stream of the connection; a service may reset/flush it before writing raw data. */
    public ObjectOutputStream _objectOutputStream;
    public ObjectInputStream _objectInputStream;

    private Socket _socket;
    private OutputStream _out;
    private LineReaderInputStream _lineInputStream;
}

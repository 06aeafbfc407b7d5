package us.quadenia.net.HTTPSockets;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adapts HTTPSocket to InputStream. Each read becomes a separate POST to the servlet, and the
 * bytes come back in that request's response.
 */
public class HTTPInputStream extends InputStream {
	
	private HTTPSocket _httpSocket;
	
	/**
	 * @param httpSocket the socket this stream reads from
	 */
	public HTTPInputStream(HTTPSocket httpSocket) {
		_httpSocket = httpSocket;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		// No bytes are held locally between requests, so this never reports a count above zero.
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		// This closes the whole socket, not just this stream. Afterwards, reads or writes through
		// either stream throw "Socket closed."
		_httpSocket.closeInputStream();
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	public void mark(int readlimit) {
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() {
		return false;
	}
	
	/** Reads ONE BYTE and returns it as an int,
	 *  or -1 at the end of the stream.
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		return _httpSocket.read();
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		return _httpSocket.read(b);
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		return _httpSocket.read(b, off, len);
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	public void reset() throws IOException {
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		// Nothing is skipped. To discard n bytes, a caller has to read them.
		return 0;
	}
	
}

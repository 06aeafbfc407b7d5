package us.quadenia.net.HTTPSockets;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Adapts HTTPSocket to OutputStream. Each write is POSTed in chunks of at most 2048 bytes.
 */
public class HTTPOutputStream extends OutputStream {
	
	private HTTPSocket _httpSocket;
	
	/**
	 * @param httpSocket the socket this stream writes to
	 */
	public HTTPOutputStream(HTTPSocket httpSocket) {
		_httpSocket = httpSocket;
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		// This sends CLOSE to the servlet and marks the whole socket closed, so the paired input
		// stream stops working too.
		_httpSocket.closeOutputStream();
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		// This is a no-op, because every write has already been sent when it returns.
		_httpSocket.flush();
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		_httpSocket.write(b);
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		_httpSocket.write(b, off, len);
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int i) throws IOException {
		_httpSocket.write(i);
	}
	
}

package edu.cyverix.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class reads a line from a InputStream. It assumes that most
 * of the characters are from the ASCII printable range or they must
 * be converted using the default character set
 *
 */
public class LineReaderInputStream extends InputStream
{
	/**
	 * Constructor. Intializes the internal state
	 */
	public LineReaderInputStream(InputStream in)
	{
		_in = in;
		// -1 means no byte is held back.
		_bufferedByte = EMPTY_BYTE;
	}

	/**
	 * Skips n bytes, counting a put-back byte first
	 */
	public synchronized long skip(long n) throws IOException
	{
		ensureOpen();
		if(n <= 0) return 0;
		// A held-back byte counts as one skipped byte.
		if(bufferedByteIsEmpty()) return _in.skip(n);
		_bufferedByte = EMPTY_BYTE;
		return  1+_in.skip(n-1);
	}

	/**
      * Ask for the number of the bytes that can be read without blocking.
      *
      * @return The number of bytes.
     */
	public synchronized int available() throws IOException
	{
		ensureOpen();
		if(bufferedByteIsEmpty()) return _in.available();
		// The held-back byte can be read without blocking.
		return 1+_in.available();
	}

	/**
	 * Read a header line
	 *
	 * @return Returns a line from the stream; throws EOFException at EOF
	*/
	public synchronized String readLine() throws IOException
	{
		ensureOpen();
		byte[] buffer = new byte[BUFFER_SIZE];
		int count = 0;
		do
		{
			// End of stream mid-line throws EOFException and drops the partial line.
			buffer[count] = (byte)readByte();
			if (buffer[count] == '\r')
			{
				int nextByte = readByte();
				// Only the low 8 bits are compared; a lone '\r' ends the line and the byte after
				// it is held for the next read.
				if(((byte)nextByte) != '\n')
				{
					// _debug starts true, so "\r\0" is always reported on standard output.
					if (_debug)
					{
						if (nextByte == 0)
							System.out.println("LineReaderInputStream::readLine: " +
									"FOUND THE SECUENCE '\\r\\0'");
					}
					putBackByte(nextByte);
				}
				break;
			}
			else if (buffer[count] == '\n')
			{
				break;
			}
			
			count++;
			// Grows by 128 bytes each time, with no limit on line length.
			if (count == buffer.length)
			{
				byte[] newBuffer = new byte[buffer.length+BUFFER_SIZE];
				System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
				buffer = newBuffer;
			}
		}
		while (true);
		
		// The terminator is left out; bytes decode with the default charset.
		return new String(buffer, 0, count);
	}

	/**
	 * Read one byte from the stream
	 * @return Returns the byte read as an int. Returns -1 at the end of the stream.
	 */
	public synchronized int read() throws IOException
	{
		ensureOpen();
		// A held-back byte is returned before any new input.
		if(bufferedByteIsEmpty()) return _in.read();
		int value = _bufferedByte;
		_bufferedByte = EMPTY_BYTE;
		return value;
	}

	/**
	 * mark
	 */
	public boolean markSupported()
	{
		return false;
	}
	
	/**
	 * mark
	 */
	public void mark(int readlimit)
	{
	}
	
	/**
	 * reset
	 */
	public void reset() throws IOException
	{
		throw new IOException("mark/reset not supported");
	}
	
	/**
	 * Closes the stream
	 */
	public void close() throws IOException
	{
		if (_in == null)
			return;
		_in.close();
		// Later calls throw "stream closed"; closing again does nothing.
		_in = null;
	}
	
	private void ensureOpen() throws IOException
	{
		if (_in == null)
			throw new IOException("stream closed");
	}
	
	private int readByte() throws IOException
	{
		int b = read();
		if(b < 0) throw new EOFException();
		return b;
	}
	
	private void putBackByte(int b)
	{
		_bufferedByte = b;
	}
	
	private boolean bufferedByteIsEmpty()
	{
		// Any negative value counts as empty; readByte throws at end of stream, so -1 is never
		// held back.
		return (_bufferedByte <= EMPTY_BYTE);
	}
	
	private static final int BUFFER_SIZE = 128; // Line buffer size
	private static final int EMPTY_BYTE = -1;	// Value used for representing the empty byte
	private boolean _debug = true;
	private InputStream _in;	// The stream being read
	private int _bufferedByte;	// Used for putting back a byte from the stream
}

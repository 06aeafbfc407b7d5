/*
 * Normalises line endings on the way out. In CRLF mode it inserts a CR before every LF not already
 * preceded by one, remembering the last byte across calls so a CR at the end of one write and an
 * LF at the start of the next stay a single CRLF. In LF mode it drops every CR byte, wherever it
 * appears.
 */
package nlk.dtservice.mailbox;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A LineOutputStream can replace the LF character by the CRLF character,
 * or strip the CR characters to get LF terminated lines.
 */
public class LineOutputStream extends FilterOutputStream {
	
	private final static int TEMP_BUF_LEN = 1024;
	
	private final static int CR = '\r'; // 13
	private final static int LF = '\n'; // 10
	
	private boolean crlfTerminator = false;
	
	/**
	 * Last byte sent in CRLF mode, as 0 to 255 when set by the array write; -1 before any write,
	 * so a leading LF gets a CR.
	 */
	private int lastByteWritten = -1;
	
	private byte[] tempBuf = null;

	public LineOutputStream(OutputStream out, boolean crlfTerminator) {
		super(out);
		this.crlfTerminator = crlfTerminator;
		tempBuf = new byte[TEMP_BUF_LEN];
	}
	
	public static LineOutputStream getCRLFOutputStream(OutputStream out) {
		return new LineOutputStream(out, true);
	}
	
	public static LineOutputStream getLFOutputStream(OutputStream out) {
		return new LineOutputStream(out, false);
	}

	/**
	 * @see FilterOutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	/**
	 * @see FilterOutputStream#write(byte[], int, int)
	 */
	public void write(byte b[], int off, int len) throws IOException {
		int count = 0;
		int upperBound = 0;
		int realLen = 0;
		int tempBufOff = 0;
		int remainingBytes = 0;
		int crCount = 0;
		if (crlfTerminator) {
			for(int i = 0; i < len; i++, off++) {
				// For input "a\nb" after a non-CR byte, the buffer receives a, CR, LF, b; for
				// "\r\n" the CR is remembered and the LF is passed unchanged.
				if (b[off] == LF && lastByteWritten != CR) {
					// A full buffer is sent out first so the inserted CR always has room.
					if (tempBuf.length == upperBound) {
						out.write(tempBuf, 0, tempBuf.length);
						upperBound = 0;
					}
					tempBuf[upperBound++] = CR;
					lastByteWritten = CR;
				}
				if (tempBuf.length == upperBound) {
					out.write(tempBuf, 0, tempBuf.length);
					upperBound = 0;
				}
				tempBuf[upperBound++] = b[off];
				// Masking keeps the value in 0 to 255, matching how CR is compared.
				lastByteWritten = b[off] & 0xFF;
			}
			if (upperBound > 0) {
				out.write(tempBuf, 0, upperBound);
			}
		} else {
			// Works in chunks of at most 1024 bytes: len 2500 gives 1024, 1024 and 452.
			remainingBytes = len;
			while (remainingBytes > 0) {
				realLen = 0;
				if (remainingBytes < tempBuf.length) {
					realLen = remainingBytes;
				} else {
					realLen = tempBuf.length;
				}
				remainingBytes -= realLen;
				count = tempBufOff = 0;
				System.arraycopy(b, off, tempBuf, tempBufOff, realLen);
				off += realLen;
				while (count < realLen) {
					// For chunk "ab\r\ncd" this writes "ab", skips the CR, then writes "\ncd";
					// consecutive CRs produce zero-length writes.
					while (count < realLen && (tempBuf[count] & 0xFF) != CR) {
						count++;
					}
					out.write(tempBuf, tempBufOff, count - tempBufOff);
					tempBufOff = ++count; // Skip the CR
				}
			}
		}
	}
	
	/**
	 * @see FilterOutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		if (crlfTerminator) {
			if (b == LF && lastByteWritten != CR) {
				out.write(CR);
			}
			out.write(b);
			lastByteWritten = b;
		} else {
			// Single bytes follow the same rule: a CR is dropped and every other value is written.
			if (b != CR) {
				out.write(b);
			}
		}
	}

}

package edu.cyverix.gnutella;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Utility methods.
 */
class Util
{
  /**
   * Read bytes from an input stream
   * @param is java.io.InputStream
   * @param bytesToRead The number of bytes to be read
   * @return The byte array.
   */
  public static byte[] readBytes(InputStream is, int bytesToRead)
  {
	// A zero bytesToRead returns an empty array without reading.
	byte[] buf = new byte[bytesToRead];
	int bytesRead = 0;
	int rc;
	// A single read may return fewer bytes than asked, so this loops; end of stream before
	// bytesToRead bytes returns null and drops the bytes already read.
	while (bytesRead < bytesToRead)
	{
	  rc = 0;
	  try { rc = is.read(buf, bytesRead, bytesToRead-bytesRead); }
	  catch (IOException ioxcp) { return null; }
	  if (rc < 0) return null;
	  bytesRead += rc;
	}
	return buf;
  }

  /**
   * Read one header from an InputStream
   * @param is java.io.inputstream
   * @return One header as an instance of String. Null is returned, if there
   * is an I/O error
   */
  public static String readLine(InputStream is)
  {
  	byte[] buf = new byte[80];
  	int bytesRead = 0;
  	// At most 80 bytes are taken; a longer line comes back in 80-byte pieces without a terminator.
  	while (bytesRead < buf.length)
  	{
  	  byte b = 0;
  	  try { b = (byte) is.read();} catch (IOException ioxcp) {return null;}
  	  if (b == -1) return null;
  	  buf[bytesRead++] = b;
  	  // Stops after "\r\n" or "\n\n"; the terminator stays in the returned string, so callers
  	  // compare against constants that end in it.
  	  if ((buf[bytesRead-1] == '\n' && bytesRead > 2 && buf[bytesRead-2] == '\n') ||
  	  	  (buf[bytesRead-1] == '\n' && bytesRead > 1 && buf[bytesRead-2] == '\r'))
  	  	break;
  	}
  	if (bytesRead > 0) return new String(buf, 0, bytesRead);
  	return null;
  }



  /**
   * Read one header from an InputStream
   * @param is java.io.inputstream
   * @return One header as an instance of String. Null is returned, if there
   * is an I/O error
   */
  public static String readHeader(InputStream is)
  {
	// At most 255 bytes, including the closing empty line.
	byte[] buf = new byte[255];
	int bytesRead = 0;
	while (bytesRead < buf.length)
	{
	  byte b = 0;
	  try { b = (byte) is.read();} catch (IOException ioxcp) {return null;}
	  if (b == -1) return null;
	  buf[bytesRead++] = b;
	  // Stops at "\r\n\r\n", the empty line that ends a header block.
	  if (buf[bytesRead-1] == '\n' && bytesRead > 3 &&
		  buf[bytesRead-2] == '\r' && buf[bytesRead-3] == '\n' &&
		  buf[bytesRead-4] == '\r')
		break;
	}
	if (bytesRead > 0) return new String(buf, 0, bytesRead);
	return null;
  }


  /**
   * Generate a descriptor ID for this client. The algorithm to generate the
   * descriptor ID uses System.currentTimeMillis and a pseudo random number
   * generator.
   * @return The descriptor ID as an instance of String.
   */
  public static String generateDescriptorID()
  {
	Random r = new Random();
	String id = Long.toString(System.currentTimeMillis());
	// A 13-digit millisecond value gets random ints appended, which may carry a '-'; 1700000000000
	// plus "-42" plus more is cut to its first 16 characters.
	while (id.length() < 16)
	id += r.nextInt();
	id = id.substring(0, 16);
	return id;
  }

  /**
   * Get my local IP address
   * @return The IP address or null if there is an error.
   */
  public static byte[] getMyIP()
  {
	InetAddress address;
	try { address = InetAddress.getLocalHost(); }
	catch (UnknownHostException uhxcp) { return null; }
	byte[] myIP = new byte[4];
	// getAddress replaces the preallocated array: 4 bytes for IPv4, 16 for IPv6.
	myIP = address.getAddress();
	return myIP;
  }

   /**
  * create a byte array from an integer, using
  little endian representation
  *@param i Integer to be converted
  *@return byte array equivalent of i
  */
  public static byte[] intToByteArray(int i)
  {
    byte[] newBytearray = new byte[4];
    // Little endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
    newBytearray[0] = (byte)(i & 0x000000ff);
    newBytearray[1] = (byte)((i & 0x0000ff00) >> 8 );
    newBytearray[2] = (byte)((i & 0x00ff0000) >> 16);
    // The shift sign-extends, but the byte cast keeps only the low 8 bits.
    newBytearray[3] = (byte)((i & 0xff000000) >> 24);
    return newBytearray;
  }

   /**
  * create a integer from a little-endian byte array
  *@param b byte array to be converted
  *@return integer equivalent of b
  */
  public static int byteArrayToInt(byte[] b)
  {
    // Masking stops sign extension; only the first four bytes are read, and a shorter array
    // throws.
    int i0 = b[0] & 0xFF;
    int i1 = b[1] & 0xFF;
    int i2 = b[2] & 0xFF;
    int i3 = b[3] & 0xFF;
    // For b[3] >= 0x80 the product wraps to a negative int, so this inverts intToByteArray: {0x04,
    // 0x03, 0x02, 0x01} gives 0x01020304.
    return i3 * 256 * 256 * 256 + i2 * 256 * 256 + i1 *
    256 + i0;
  }

  /**
   * open a connection to a Servent.
   * @param ipAddress  IP address of the servent to be contacted
   * @param port  Port on which the remote Servent is listening
   * @return Returns a socket if the connection was successful.
   * If something went wrong while opening the TCP connection,
   * null is returned.
   */
  public static Socket openConnectionToServent(String ipAddress, int port)
  {
		Socket s = null;
		try
		{
			s = new Socket(ipAddress, port);
			// Read timeout of 15 seconds; a timeout is an IOException and ends in null.
			s.setSoTimeout(15000);
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();

			String conn = null; //GNUTELLA CONNECT
			String connReply = null; //GNUTELLA OK
				// Connect line plus User-Agent header, closed by the empty line.
				conn = V06CONNECT + USERAGENT + "\r\n";
				os.write(conn.getBytes());
				os.flush();
				// readLine keeps the "\r\n", which V06REPLY also ends with.
				connReply = readLine(is);
				if (connReply != null &&
						connReply.equalsIgnoreCase(V06REPLY))
				{
					// skip the remaining handshake headers up to the empty line
					for (connReply = readLine(is);
					connReply != null && !connReply.equals("\r\n");
					connReply = readLine(is))
					{
					}
					if (connReply == null)
					{
						System.out.println("v06 fail");
						return null;
					}
					// Final handshake step: send 200 OK with an empty header block.
					conn = V06REPLY + "\r\n";
					os.write(conn.getBytes());
					os.flush();
					System.out.println("v06");
					return s;
				} else
				{
					System.out.println("v06 fail, try v04. ");
					s.close();
					// The 0.6 exchange has already used the first connection, so 0.4 starts on a
					// new socket.
					s = new Socket(ipAddress, port); // did not work. Try
													 // another socket
					/*
					 * time out for establishing a connection. Otherwise the handshake will
					 * block forever.
					 */
					s.setSoTimeout(15000);
					s.setTcpNoDelay(true);
					is = s.getInputStream();
					os = s.getOutputStream();
					conn = V04CONNECT;	// V04
					os.write(conn.getBytes());
					os.flush();
					connReply = readLine(is);
					if (connReply != null &&
							connReply.equalsIgnoreCase(V04REPLY))
					{
						return s;
					} else
					{
						System.out.println("v04 handshaking fail. ");
						s.close();
						return null;
					}
				}
		} catch (IOException ioxcp)
		{
			return null;
		}
	}

  /**
   * Set the identifier for this client.
   * @return A 16-byte identifier. The identifier is the IP address appended
   * by itself three times.
   */
  public static byte[] getClientIdentifier()
  {
	// Built once and cached for later calls.
	if (null == _clientID)
	{
	  _clientID = new byte[16];
	  byte[] ipAddress = getMyIP();
	  int index = 0;
	  // The address repeats cyclically: IPv4 a.b.c.d gives abcd four times; a 16-byte address is
	  // copied once.
	  for (int i = 0; i < _clientID.length; i++)
	  {
		if (index == ipAddress.length) index = 0;
		_clientID[i] = ipAddress[index++];
	  }
	}
	return _clientID;
  }

  /** Closes c, if any; a failure to close is only printed. */
  static void closeQuietly(Closeable c)
  {
	if (c == null) return;
	try { c.close(); } catch (IOException e) { e.printStackTrace(); }
  }

  private static byte[] _clientID = null; // 16-byte identifier
  private static String V06CONNECT = "GNUTELLA CONNECT/0.6\r\n";
  /**
   * The 0.4 messages end in "\n\n", the 0.6 ones in "\r\n".
   */
  private static String V04CONNECT = "GNUTELLA CONNECT/0.4\n\n";
  private static String V06REPLY   = "GNUTELLA/0.6 200 OK\r\n";
  private static String V04REPLY   = "GNUTELLA OK\n\n";
  private static String USERAGENT = "User-Agent: Nutela\r\n";
}

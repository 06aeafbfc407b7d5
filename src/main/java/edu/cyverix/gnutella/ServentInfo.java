package edu.cyverix.gnutella;

import java.net.InetAddress;

/**
 * A collection class for gnutella servent info.
 * This class is contained within a pong message.
 */
public class ServentInfo
{
	/**
	 * Creates an empty servent info.
	 */
	public ServentInfo()
	{
		_port = 0;
		_ipAddress = null;
        _ipAddressAsInt = 0;
		_numberOfFiles = 0;
		_numberOfBytes = 0;
	}

	/**
	 * Class constructor.
	 */
	public ServentInfo(InetAddress remoteAddr)
	{
		_ipAddress = remoteAddr.getHostAddress();
	    byte []ipByteArray = new byte[4];
	    // Only the first 4 address bytes are read.
	    ipByteArray = remoteAddr.getAddress();
   		int IP0 = ipByteArray[0] & 0xFF ;
    	int IP1 = ipByteArray[1] & 0xFF ;
    	int IP2 = ipByteArray[2] & 0xFF ;
    	int IP3 = ipByteArray[3] & 0xFF ;
        _ipAddressAsInt = IP0*256*256*256 + IP1*256*256 +IP2*256 + IP3;

		// Defaults to 6380, the same port that SearchReplyMessage advertises.
		_port = 6380;
		_numberOfFiles = 0;
		_numberOfBytes = 0;
	}

	/**
	 * Class constructor
	 *
	 * @param pong the whole pong message, header included
	 */
	public ServentInfo(byte[] pong)
	{
		// port = bytes [0,1]
		int port0 = pong[23] & 0xFF ;
		// The offsets include the 23-byte header, so payload byte 0 is message byte 23. The port
		// is little-endian.
		int port1 = pong[24] & 0xFF ;
		_port = port1*256 + port0;

		// ip address = bytes [2,5]
		int IP0 = pong[25] & 0xFF ;
    	int IP1 = pong[26] & 0xFF ;
    	int IP2 = pong[27] & 0xFF ;
    	int IP3 = pong[28] & 0xFF ;

    	//get dotted notation of IP address
        _ipAddress = IP0 + "." + IP1 + "." + IP2 + "." + IP3;

        //get integer value of IP address
        _ipAddressAsInt = IP0*256*256*256 + IP1*256*256 +IP2*256 + IP3;



		// number of files = bytes [6,9]
		int file0 = pong[29] & 0xFF ;
		int file1 = pong[30] & 0xFF ;
		int file2 = pong[31] & 0xFF ;
		int file3 = pong[32] & 0xFF ;
		// The file and byte counts are little-endian, while the IP is read in network order.
		_numberOfFiles = file3*256*256*256 + file2*256*256 + file1*256 + file0;

		// number of bytes = bytes [10,13]
		int byte0 = pong[33] & 0xFF ;
		int byte1 = pong[34] & 0xFF ;
		int byte2 = pong[35] & 0xFF ;
		int byte3 = pong[36] & 0xFF ;
		_numberOfBytes = byte3*256*256*256 + byte2*256*256 + byte1*256 + byte0;
	}

	/**
	 * Retrieves port number.
	 *
	 * @return int
	 */
	public int getPort() {return _port; }

	/**
	 * Retrieves dotted IP address.
	 *
	 * @return String
	 */
	public String getIPAddress()
	{
		return _ipAddress;
	}


	/**
	 * Retrieves number of files a servent will share.
	 *
	 * @return int
	 */
	public int getFileNumber() {return _numberOfFiles; }

	/**
	 * Retrieves the number of bytes a servent willl share.
	 *
	 * @return int
	 */
	public int getByte() { return _numberOfBytes; }

	/**
	* Tests if o is a servent info with the same IP address, ignoring case
	* @param o Object that this servent info is compared to
	* @return true if both IP addresses are equal
	*/
	public boolean equals(Object o) {

		ServentInfo si;
		if (o instanceof ServentInfo) {
		   si= (ServentInfo)o;
		}
		else return false;

		// Equality uses the IP only, so two servents on one address with different ports compare
		// equal.
		if (si._ipAddress.equalsIgnoreCase(_ipAddress)) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		// Consistent with equals, because equal dotted addresses yield the same int.
		return _ipAddressAsInt;
	}

	public String toString()
	{
		return _ipAddress + " : " + _port + " : " + _numberOfFiles + " : " + _numberOfBytes;
	}

	private int _port;
	private int _ipAddressAsInt;
	private String _ipAddress;
	private int _numberOfFiles;
	private int _numberOfBytes;
}

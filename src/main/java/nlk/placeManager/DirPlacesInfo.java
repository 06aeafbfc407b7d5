package nlk.placeManager;

import java.util.StringTokenizer;

/**
 * An immutable entity representing a directory service.
 */
public class DirPlacesInfo
{
	public DirPlacesInfo(String inetHostName, int port)
	{
		this(inetHostName, port, 80); // default webserver port
	}

	/**
	 * Two instances are equal exactly when the host name (compared case-sensitively) and both
	 * ports are equal.
	 */
	public DirPlacesInfo(String inetHostName, int port, int webServerPort)
	{
		if (inetHostName == null)
		{
			throw new NullPointerException("inetHostName");
		}
		if (port < 0)
		{
			throw new IllegalArgumentException("port must be >= 0");
		}
		if (webServerPort < 0)
		{
			throw new IllegalArgumentException("webServerPort must be >= 0");
		}
		
		_inetHostName = inetHostName;
		_port = port;
		_webServerPort = webServerPort;
	}

	public String getInetHostName()
	{
		return _inetHostName;
	}

	public int getPort()
	{
		return _port;
	}

	public int getWebServerPort()
	{
		return _webServerPort;
	}

	/**
	 * Compares this directory to another object. If the object is a
	 * DirPlacesInfo instance, then the inet host names, server ports, and
	 * webserver ports of the two instances are compared.
	 *
	 * @return true If and only if this DirPlacesInfo object represents the
	 *    same directory as the passed object.
	 */
	public boolean equals(Object o)
	{
		// A null argument throws NullPointerException instead of returning false.
		if (o == null)
		{
			throw new NullPointerException("o");
		}

		if (o == this)
		{
			return true;
		}

		if (o instanceof DirPlacesInfo)
		{
			DirPlacesInfo aDpi = (DirPlacesInfo)o;

			if (aDpi.getInetHostName().equals(getInetHostName()) &&
				aDpi.getPort() == getPort() &&
				aDpi.getWebServerPort() == getWebServerPort())
			{
				return true;
			}
		}

		return false;
	}

	public int hashCode()
	{
		// This stays consistent with equals because toString joins all three fields.
		return toString().hashCode();
	}

	public String toString()
	{
		// The string is cached lazily. The fields never change after construction, so the cache
		// stays valid.
		if (_toString == null)
		{
			_toString = getInetHostName()
				+ ":" + getPort()
				+ ":" + getWebServerPort();
		}

		return _toString;
	}
 
	/**
	 * Parses "host[:port[:webport]]". "dir" gives port 4748 and web port 80. StringTokenizer skips
	 * empty tokens, so "dir::8080" gives port 8080 and web port 80. Extra tokens are ignored. An
	 * empty string or a string of only colons returns null. A non-numeric port throws
	 * NumberFormatException.
	 */
	public static DirPlacesInfo parseDirPlacesInfo(String s)
	{
		StringTokenizer stoken = new StringTokenizer(s, ":");

		if (stoken.hasMoreTokens())
		{
			String inetHostname = stoken.nextToken();
			String port;
			if (stoken.hasMoreTokens())
			{
				port = stoken.nextToken();
			} else
			{
				port = "4748"; // default port
			}
			String webserverport;
			if (stoken.hasMoreTokens())
			{
				webserverport = stoken.nextToken();
			} else
			{
				webserverport = "80"; // default web server port
			}

			return new DirPlacesInfo(inetHostname,
				Integer.parseInt(port),
				Integer.parseInt(webserverport));
		}

		return null;
	}

	/**
	 * The inet host name.
	 */
	private String _inetHostName;

	/**
	 * The server port.
	 */
	private int _port;

	/**
	 * The port that the web server is listening on.
	 */
	private int _webServerPort;

	/**
	 * The String representation
	 */
	private String _toString;
}

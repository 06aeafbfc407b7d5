package edu.cyverix.net;

import java.io.Serializable;
import java.util.Hashtable;

public class HostConnectionInfo implements Serializable
{
	/**
	 * A mode string may name several of these, since connModeSupported tests for a substring.
	 */
	public static final String NORMAL_CONN_MODE = "normal";
	public static final String SSL_CONN_MODE = "ssl";
	public static final String PKI_CONN_MODE = "pki";

	public static final String SERVICE_TYPE = "serviceType";

	public HostConnectionInfo (String ipAddress, int port)
	{
		this (ipAddress, port, 80, NORMAL_CONN_MODE);
	}

	public HostConnectionInfo (String ipAddress, int port, int webserverPort)
	{
		this (ipAddress, port, webserverPort, NORMAL_CONN_MODE);
	}

	/**
	 * A null address or mode, or a port below 1, is rejected; a web server port below 1 silently
	 * becomes 80.
	 */
	public HostConnectionInfo (
		String ipAddress, int port, int webserverPort, String connMode)
	{
		if (ipAddress == null)
			throw new NullPointerException ("ipAddress");

		if (port < 1)
			throw new IllegalArgumentException ("Invalid port");

		if (webserverPort < 1)
			webserverPort = 80;

		if (connMode == null)
			throw new NullPointerException ("connMode");

		_ipAddress = ipAddress;
		_port = port;
		_webserverPort = webserverPort;
		_connMode = connMode;
	}

	public boolean isLocal ()
	{
		return _isLocal;
	}

	public void setLocal (boolean isLocal)
	{
		_isLocal = isLocal;
	}

	/**
	 * Returns the same stored address string as getIPAddress; no name lookup is done.
	 */
	public String getHostName ()
	{
		return _ipAddress;
	}

	public String getIPAddress ()
	{
		return _ipAddress;
	}

	public int getPortNumber ()
	{
		return _port;
	}

	public int getWebserverPortNumber ()
	{
		return _webserverPort;
	}

	public String getConnectionMode ()
	{
		return _connMode;
	}

	public void setConnectionMode (String mode)
	{
		if (mode == null)
			throw new NullPointerException ("mode");

		_connMode = mode;
	}

	public boolean secureModeSupported ()
	{
		return connModeSupported (SSL_CONN_MODE)
			|| connModeSupported (PKI_CONN_MODE);
	}

	public boolean normalModeSupported ()
	{
		return connModeSupported (NORMAL_CONN_MODE);
	}

	/**
	 * Substring test, so a mode of "normal,ssl" supports both "normal" and "ssl", and
	 * secureModeSupported is then true.
	 */
	public boolean connModeSupported (String mode)
	{
		return _connMode.indexOf (mode) >= 0;
	}

	public void setAttributes (Hashtable attributes)
	{
		if (attributes == null)
			throw new NullPointerException ("attributes");

		_attributes = attributes;
	}

	public Hashtable getAttributes ()
	{
		return _attributes;
	}

	public String getKey ()
	{
		String serviceType = (String) get (SERVICE_TYPE);
		if (serviceType != null)
		{
			return serviceType + "://" + getIPAddress () + ":"
				+ getPortNumber ();
		}
		else
		{
			return getIPAddress () + ":" + getPortNumber ();
		}
	}

	public Object get (Object key)
	{
		return _attributes.get (key);
	}

	public Object put (Object key, Serializable value)
	{
		return _attributes.put (key, value);
	}

	private void debugPrintln (String message)
	{
		if (_debug)
			System.out.println (message);
	}

	protected Hashtable _attributes = new Hashtable ();

	private boolean _debug = false;

	protected String _ipAddress;

	protected int _port;

	protected int _webserverPort;

	protected String _connMode;

	/**
	 * Transient, so a deserialized copy always reads back as not local until setLocal is called
	 * again.
	 */
	private transient boolean _isLocal = false;

	private static final long serialVersionUID = -7309671564592421888L;
}

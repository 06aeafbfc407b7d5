/*
 * Reads the current user's proxy settings from the Windows registry through a native registry
 * library and exposes them per protocol. The constructor first checks that the library file is on
 * java.library.path, then opens the Internet Settings key and reads the enable flag, the proxy
 * server list and the bypass list in that order. A failure reading the flag leaves the proxy
 * disabled, and a failure parsing the server list disables it afterwards. The bypass list failing
 * to parse leaves getDirectHosts empty. All results are computed once in the constructor and then
 * only read by the getters.
 */
package edu.cyverix.net;

import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.StringTokenizer;

public class IEConfig
{
	// Proxy Settings

	public static String IE_SETTINGS_KEY_NAME =
		"Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

	public static String PROXY_ENABLE = "ProxyEnable";

	public static String PROXY_SERVER = "ProxyServer";

	public static String PROXY_OVERRIDE = "ProxyOverride";

	public static String HTTP_PROTO = "http";

	public static String HTTPS_PROTO = "https";

	public static String FTP_PROTO = "ftp";

	public static String SOCKS_PROTO = "socks";

	public static String GOPHER_PROTO = "gopher";

	protected boolean _proxyEnable = false;

	/**
	 * When true, _proxyHost and _proxyPort answer for every protocol and the per-protocol fields
	 * are ignored.
	 */
	protected boolean _sameProxyForAllProtocols = false;

	protected String _proxyHost;

	protected int _proxyPort;

	protected String _httpProxyHost;

	protected int _httpProxyPort;

	protected String _httpsProxyHost;

	protected int _httpsProxyPort;

	protected String _ftpProxyHost;

	protected int _ftpProxyPort;

	protected String _gopherProxyHost;

	protected int _gopherProxyPort;

	protected String _socksProxyHost;

	protected int _socksProxyPort;

	/**
	 * Starts empty, so callers get an empty array rather than null when no bypass list is read.
	 */
	protected String[] _directHosts = new String [0];

	public IEConfig () throws FileNotFoundException, UnsupportedOperationException
	{
		this (IE_SETTINGS_KEY_NAME);
	}

	/**
	 * Throws FileNotFoundException when the library file is absent, and
	 * UnsupportedOperationException when the registry root cannot be reached.
	 */
	public IEConfig (String keyName)
		throws FileNotFoundException, UnsupportedOperationException
	{
		checkDLL ();

		RegistryKey key, ieSettings = null;
		try
		{
			key = Registry.HKEY_CURRENT_USER;
		}
		catch (Throwable t)
		{
			_proxyEnable = false;
			_sameProxyForAllProtocols = false;
			throw new UnsupportedOperationException("System do not support this feature." );
		}			

		try
		{
			// A missing key or value throws here and leaves _proxyEnable false; ieSettings stays
			// null only if the subkey itself could not be opened.
			ieSettings = key.openSubKey (keyName);
			RegDWordValue ieProxyEnable =
				(RegDWordValue) ieSettings.getValue (PROXY_ENABLE);
			_proxyEnable = ieProxyEnable.getData () == 1 ? true : false;
		}
		catch (Exception e)
		{
		}

		if (ieSettings != null)
		{
			try
			{
				RegStringValue ieProxyServer =
					(RegStringValue) ieSettings.getValue (PROXY_SERVER);
				// A non-numeric port makes Integer.parseInt throw inside the parse, which lands in
				// the catch below and turns the proxy off.
				parseProxyServer (ieProxyServer.getData ());
			}
			catch (Exception xcp)
			{
				_proxyEnable = false;
			}
	
			try
			{
				RegStringValue ieProxyOverride =
					(RegStringValue) ieSettings.getValue (PROXY_OVERRIDE);
				parseProxyOverride (ieProxyOverride.getData ());
			}
			catch (Exception e)
			{
			}
		}
	}

	public boolean proxyIsEnable ()
	{
		return _proxyEnable;
	}

	public boolean isSameProxyForAllProtocols ()
	{
		return _sameProxyForAllProtocols;
	}

	/**
	 * The protocol is lowercased, so "HTTP" and "http" match alike; with a shared proxy any
	 * protocol, even an unknown one, gets _proxyHost, otherwise an unknown one gets null.
	 */
	public String getProxyHost (String protocol)
	{
		protocol = protocol.toLowerCase ();
		if (_sameProxyForAllProtocols)
			return _proxyHost;

		if (protocol.equals (HTTP_PROTO))
			return _httpProxyHost;

		if (protocol.equals (HTTPS_PROTO))
			return _httpsProxyHost;

		if (protocol.equals (FTP_PROTO))
			return _ftpProxyHost;

		if (protocol.equals (GOPHER_PROTO))
			return _gopherProxyHost;

		if (protocol.equals (SOCKS_PROTO))
			return _socksProxyHost;

		return null;
	}

	/**
	 * Mirrors getProxyHost: shared port for all protocols, else the per-protocol port, and 0 for
	 * an unknown protocol or one not set.
	 */
	public int getProxyPort (String protocol)
	{
		protocol = protocol.toLowerCase ();
		if (_sameProxyForAllProtocols)
			return _proxyPort;

		if (protocol.equals (HTTP_PROTO))
			return _httpProxyPort;

		if (protocol.equals (HTTPS_PROTO))
			return _httpsProxyPort;

		if (protocol.equals (FTP_PROTO))
			return _ftpProxyPort;

		if (protocol.equals (GOPHER_PROTO))
			return _gopherProxyPort;

		if (protocol.equals (SOCKS_PROTO))
			return _socksProxyPort;

		return 0;
	}

	public String[] getDirectHosts ()
	{
		return _directHosts;
	}

	// Fails early when the native registry library is not on java.library.path
	private void checkDLL ()
		throws FileNotFoundException
	{
		// Each entry of java.library.path is joined with this name and tested with File.exists,
		// stopping at the first hit; only presence is checked, not loadability.
		final String libname = "ICE_JNIRegistry.dll";
		String libpath = System.getProperty ("java.library.path");
		StringTokenizer stoken = new StringTokenizer (
			libpath , File.pathSeparator);
		boolean found = false;
		String pathname = "";
		while (!found && stoken.hasMoreTokens ())
		{
			pathname = stoken.nextToken () + File.separator + libname;
			File f = new File (pathname);
			if (f.exists ())
			{
				found = true;
			}
		}
		if (!found)
		{
			throw new FileNotFoundException (libname + " not found in " + libpath);
		}
	}
	
	/**
	 * One entry without '=', such as "host:8080", applies to all protocols; entries as in
	 * "http=h1:80;ftp=h2:21" are set per protocol.
	 */
	private void parseProxyServer (String proxyServer)
	{
		// Whitespace-only input yields no tokens and disables the proxy. The '=' test looks at the
		// whole string, so a single entry like "http=h1:80" still takes the per-protocol branch.
		StringTokenizer stoken = new StringTokenizer (proxyServer.trim (), ";");
		if (stoken.countTokens () == 0)
		{
			_proxyEnable = false;
			_sameProxyForAllProtocols = false;
		}
		else if (stoken.countTokens () == 1 && proxyServer.indexOf ('=') < 0)
		{
			_sameProxyForAllProtocols = true;
			StringTokenizer currentServer = new StringTokenizer (
				stoken.nextToken (), ":");
			// "proxy:8080" gives host "proxy" and port 8080; "proxy" alone gives port 0.
			_proxyHost = currentServer.hasMoreTokens ()
				? currentServer.nextToken () : "";
			_proxyPort = currentServer.hasMoreTokens ()
				? Integer.parseInt (currentServer.nextToken ()) : 0;
		}
		else
		{
			_sameProxyForAllProtocols = false;
			while (stoken.hasMoreTokens ())
				parseProtocol (stoken.nextToken ());
		}
	}

	/**
	 * Only entries splitting into exactly two tokens on '=' are used, so "http=h1:80" gives
	 * protocol "http" and address "h1:80", while "http=" or "a=b=c" is skipped.
	 */
	private void parseProtocol (String protocol)
	{
		StringTokenizer currentProtocol = new StringTokenizer (protocol.trim ()
			, "=");
		if (currentProtocol.countTokens () == 2)
		{
			String proto = currentProtocol.nextToken ();
			String address = currentProtocol.nextToken ();
			parseAddress (proto, address);
		}
	}

	/**
	 * "h1:80" sets host "h1" and port 80, "h1" sets port 0; an unrecognised protocol name changes
	 * nothing.
	 */
	private void parseAddress (String proto, String addr)
	{
		String host = "";
		int port = 0;
		StringTokenizer address = new StringTokenizer (addr.trim (), ":");
		if (address.hasMoreTokens ())
		{
			host = address.nextToken ();
			if (address.hasMoreTokens ())
				port = Integer.parseInt (address.nextToken ());
		}

		proto = proto.toLowerCase ();
		if (proto.equals (HTTP_PROTO))
		{
			_httpProxyHost = host;
			_httpProxyPort = port;
		}
		else if (proto.equals (HTTPS_PROTO))
		{
			_httpsProxyHost = host;
			_httpsProxyPort = port;
		}
		else if (proto.equals (FTP_PROTO))
		{
			_ftpProxyHost = host;
			_ftpProxyPort = port;
		}
		else if (proto.equals (GOPHER_PROTO))
		{
			_gopherProxyHost = host;
			_gopherProxyPort = port;
		}
		else if (proto.equals (SOCKS_PROTO))
		{
			_socksProxyHost = host;
			_socksProxyPort = port;
		}
	}

	/**
	 * Entries may be separated by spaces or semicolons; "*.lan; <local>" becomes {"*.lan",
	 * "localhost"}. The array is sized from the token count before filling, so it has no empty
	 * slots.
	 */
	private void parseProxyOverride (String proxyOverride)
	{
		StringTokenizer stoken = new StringTokenizer (proxyOverride.trim ()
			, " ;");
		_directHosts = new String [stoken.countTokens ()];
		int i = 0;
		while (stoken.hasMoreTokens ())
		{
			String address = stoken.nextToken ();
			if (address.equalsIgnoreCase ("<local>"))
				address = "localhost";
			_directHosts [i++] = address;
		}
	}

	//
	// T E S T   C O D E
	//

	public static void main (String [] args) throws Exception
	{
		IEConfig ieConfig = new IEConfig ();
		System.out.println ("Proxy is enabled: " + ieConfig.proxyIsEnable ());
		if (ieConfig.proxyIsEnable ())
		{
			System.out.println ("Use same proxy for all protocols: "
				+ ieConfig.isSameProxyForAllProtocols ());
			System.out.println ("HTTP:   "
				+ ieConfig.getProxyHost (IEConfig.HTTP_PROTO) + ":"
				+ ieConfig.getProxyPort (IEConfig.HTTP_PROTO));
			System.out.println ("HTTPS:  "
				+ ieConfig.getProxyHost (IEConfig.HTTPS_PROTO) + ":"
				+ ieConfig.getProxyPort (IEConfig.HTTPS_PROTO));
			System.out.println ("FTP:    "
				+ ieConfig.getProxyHost (IEConfig.FTP_PROTO) + ":"
				+ ieConfig.getProxyPort (IEConfig.FTP_PROTO));
			System.out.println ("GOPHER: "
				+ ieConfig.getProxyHost (IEConfig.GOPHER_PROTO) + ":"
				+ ieConfig.getProxyPort (IEConfig.GOPHER_PROTO));
			System.out.println ("SOCKS:  "
				+ ieConfig.getProxyHost (IEConfig.SOCKS_PROTO) + ":"
				+ ieConfig.getProxyPort (IEConfig.SOCKS_PROTO));
		}
		String [] directHosts = ieConfig.getDirectHosts ();
		if (directHosts.length > 0)
		{
			System.out.print ("Direct hosts: ");
			int i;
			// Prints every host but the last followed by ';', then the last one with a newline, so
			// no trailing separator appears.
			for (i = 0; i < directHosts.length - 1; i++)
			{
				System.out.print (directHosts [i] + ";");
			}
			System.out.println (directHosts [i]);
		}
		System.out.println ();
	}
}

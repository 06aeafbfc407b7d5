/*
 * Decides whether a host name, address text or InetAddress refers to this machine by comparing it
 * with the local host's name, canonical name and address. Any exception while resolving, including
 * a null argument, makes the local test return false, so the remote variants then return true.
 */
package edu.cyverix.net;

import java.net.InetAddress;

public class NetUtils
{
	public static boolean isLocalHost (String host)
	{
		try
		{
			InetAddress localAddress = InetAddress.getLocalHost ();
			return host.startsWith ("127")
				|| host.toLowerCase ().startsWith ("localhost")
				|| localAddress.getCanonicalHostName ().startsWith (host)
				|| localAddress.getHostName ().startsWith (host)
				|| localAddress.getHostAddress ().equals (host);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isLocalAddress (InetAddress address)
	{
		try
		{
			InetAddress localAddress = InetAddress.getLocalHost ();
			// Names are compared case-insensitively by prefix, so a short name such as "pc"
			// matches a local name "pc.lab"; getCanonicalHostName may trigger reverse lookups.
			return address.equals (localAddress)
				|| address.isLoopbackAddress ()
				|| localAddress.getHostName ().toLowerCase ().startsWith (
					address.getHostName ().toLowerCase ())
				|| localAddress.getHostAddress ().equalsIgnoreCase (
					address.getHostAddress ())
				|| localAddress.getCanonicalHostName ().toLowerCase ()
					.startsWith (
						address.getCanonicalHostName ().toLowerCase ());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isRemoteHost (String host)
	{
		return !isLocalHost (host);
	}

	public static boolean isRemoteAddress (InetAddress address)
	{
		return !isLocalAddress (address);
	}
}

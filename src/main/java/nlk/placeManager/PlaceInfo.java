/*
 * Holds a place's type, name, host, ports, status and flags, and always carries a ServerInfo whose
 * server id defines identity for equals, hashCode and toString. Built from raw fields, it creates
 * a synthetic ServerInfo with a fresh ServerId. Built from an existing ServerInfo, it copies that
 * object's fields and keeps the object itself.
 */
package nlk.placeManager;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;

/**
 * An entity representing a place.
 */
public class PlaceInfo
{
	public PlaceInfo(String placeType, String placeName, String inetHostName, int port, int wsPort, String status, boolean isPreferred, boolean isPrivate)
	{
		_placeType = placeType;
		_placeName = placeName;
		_inetHostName = inetHostName;
		_port = port;
		_wsPort = wsPort;
		_status = status;
		_isPreferred = isPreferred;
		_isPrivate = isPrivate;

		// A new ServerId is created on every call, so two instances built from identical raw
		// fields are not equal.
		_sinfo = createDummyServerInfo(_placeType, _placeName, _inetHostName, _port, _wsPort);
		_sinfo.setStatus(_status);
		_sinfo.setPreferred(isPreferred);
	}

	public PlaceInfo(ServerInfo si, boolean isPrivate)
	{
		this(si.getServiceType(),
			si.getServerName(),
			si.getHostName(),
			si.getPortNumber(),
			si.getWebserverPortNumber(),
			si.getStatus(),
			si.isPreferred(),
			isPrivate);

		// Replaces the synthetic ServerInfo built by the delegated constructor, so identity
		// follows si's server id.
		_sinfo = si;
	}

	public String getPlaceType()
	{
		return _placeType;
	}

	public String getPlaceName()
	{
		return _placeName;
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
		return _wsPort;
	}

	public String getStatus()
	{
		return _status;
	}

	public void setPreferred(boolean b)
	{
		// Changes only this flag; the preferred flag copied into the ServerInfo at construction is
		// left as it was.
		_isPreferred = b;
	}

	public boolean isPreferred()
	{
		return _isPreferred;
	}

	public boolean isPrivate()
	{
		return _isPrivate;
	}

	public ServerInfo getServerInfo()
	{
		return _sinfo;
	}

	/**
	 * Compares this place to another object. If the object is a
	 * PlaceInfo instance, then the server ids of the two instances are compared.
	 *
	 * @return true If and only if this PlaceInfo object represents the
	 *    same place as the passed object.
	 */
	public boolean equals(Object o)
	{
		if (o == null)
		{
			throw new NullPointerException("o");
		}

		if (o == this)
		{
			return true;
		}

		if (o instanceof PlaceInfo)
		{
			PlaceInfo api = (PlaceInfo)o;
			// Identity rests on server id alone, so differences in name, host or ports are
			// ignored.
			if (api.getServerInfo().getServerId().equals(getServerInfo().getServerId()))
			{
				return true;
			}
		}

		return false;
	}

	public int hashCode()
	{
		// Consistent with equals, since toString returns the server id.
		return toString().hashCode();
	}

	public String toString()
	{
		return getServerInfo().getServerId();
	}

	/**
	 * The name fills both name arguments and the address fills both host arguments; the web server
	 * port goes in as the string attribute "webserverPortNumber".
	 */
	private ServerInfo createDummyServerInfo(String serviceType, String serverName, String ipAddress, int port, int wsPort)
	{
		Hashtable attrs = new Hashtable();
		attrs.put("webserverPortNumber", String.valueOf(wsPort));

		return new ServerInfo(serverName, serverName, ipAddress, ipAddress,
			port, (new ServerId()).toString(), new Vector(),
			serviceType, attrs);
	}

	private String _placeType, _placeName, _inetHostName, _status;
	private int _port, _wsPort;
	private boolean _isPreferred, _isPrivate;

	private ServerInfo _sinfo;
}

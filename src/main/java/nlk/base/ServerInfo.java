/*
 * Holds a server's registration details, with getters only. The short constructor fills names,
 * address, port, id, root resource info and registration time, and leaves connSpeed and
 * availability null, both counts at 0 and spaceAvailable at -1. The long constructor requires all
 * of them. Both check every argument before assigning any field.
 */
package nlk.base;

import java.io.Serializable;

/**
 * An immutable object that holds information about a server.
 */

public class ServerInfo implements Serializable
{

	// --------------------------------- constructors --------------------------------

	public ServerInfo(String serverName, String hostName, String ipAddr, int portNum, ObjectId serverId, ResourceInfo resourceInfo, long dateOfReg)
	{
		if (serverName == null)
		{
			throw new NullPointerException("serverName");
		}
		if (hostName == null)
		{
			throw new NullPointerException("hostName");
		}
		if (ipAddr == null)
		{
			throw new NullPointerException("ipAddr");
		}
		if (portNum <= 0)
		{
			throw new IllegalArgumentException("portNum");
		}
		if (serverId == null)
		{
			throw new NullPointerException("serverId");
		}
		if (resourceInfo == null)
		{
			throw new NullPointerException("resourceInfo");
		}
		// 0 is rejected as well as negative values.
		if (dateOfReg <= 0)
		{
			throw new IllegalArgumentException("dateOfReg");
		}
		_serverName = serverName;
		_hostName = hostName;
		_ipAddr = ipAddr;
		_portNum = portNum;
		_serverId = serverId;
		_resourceInfo = resourceInfo;
		_dateOfReg = dateOfReg;
	}

	/**
	 * Applies the short constructor's checks, plus non-null connSpeed and availability and
	 * non-negative counts; ipAddr comes after resourceInfo here, so argument order differs between
	 * the two.
	 */
	public ServerInfo(String serverName, String hostName, int portNum, ObjectId serverId, ResourceInfo resourceInfo, String ipAddr, String connSpeed, String availability, long dateOfReg, int numProjects, int numResources, long spaceAvailable)
	{
		if (serverName == null)
		{
			throw new NullPointerException("serverName");
		}
		if (hostName == null)
		{
			throw new NullPointerException("hostName");
		}
		if (portNum <= 0)
		{
			throw new IllegalArgumentException("portNum");
		}
		if (serverId == null)
		{
			throw new NullPointerException("serverId");
		}
		if (resourceInfo == null)
		{
			throw new NullPointerException("resourceInfo");
		}
		if (ipAddr == null)
		{
			throw new NullPointerException("ipAddr");
		}
		if (connSpeed == null)
		{
			throw new NullPointerException("connSpeed");
		}
		if (availability == null)
		{
			throw new NullPointerException("availability");
		}
		if (dateOfReg <= 0)
		{
			throw new IllegalArgumentException("dateOfReg");
		}
		// Counts and space may be zero, unlike port and dateOfReg, which must be at least 1.
		if (numProjects < 0)
		{
			throw new IllegalArgumentException("numProjects");
		}
		if (numResources < 0)
		{
			throw new IllegalArgumentException("numResources");
		}
		if (spaceAvailable < 0)
		{
			throw new IllegalArgumentException("spaceAvailable");
		}
		_serverName = serverName;
		_hostName = hostName;
		_portNum = portNum;
		_serverId = serverId;
		_resourceInfo = resourceInfo;
		_ipAddr = ipAddr;
		_connSpeed = connSpeed;
		_availability = availability;

		_dateOfReg = dateOfReg;
		_numProjects = numProjects;
		_numResources = numResources;
		_spaceAvailable = spaceAvailable;
	}

	// ---------------------------------------- accessors ----------------------------------

	public String getServerName()
	{
		return _serverName;
	}

	public String getHostName()
	{
		return _hostName;
	}

	public int getPort()
	{
		return _portNum;
	}

	public ObjectId getServerId()
	{
		return _serverId;
	}

	/**
	 * Returns the ResourceInfo passed to the constructor as resourceInfo.
	 */
	public ResourceInfo getRootFolderInfo()
	{
		return _resourceInfo;
	}

	public String getIpAddress()
	{
		return _ipAddr;
	}

	public String getConnSpeed()
	{
		return _connSpeed;
	}

	public String getAvailability()
	{
		return _availability;
	}

	/**
	 * No unit is enforced; the value only has to be positive.
	 */
	public long getDateOfReg()
	{
		return _dateOfReg;
	}

	public int getNumProjects()
	{
		return _numProjects;
	}

	public int getNumResources()
	{
		return _numResources;
	}

	public long getSpaceAvailable()
	{
		return _spaceAvailable;
	}

	// --------------------------------------- instance variables -------------------------

	private String _serverName;
	private String _hostName;
	private int _portNum;
	private ObjectId _serverId;
	private ResourceInfo _resourceInfo;
	private String _ipAddr;
	private String _connSpeed;
	private String _availability;
	private long _dateOfReg;

	/**
	 * These initializers matter only for the short constructor. The long one rejects negatives, so
	 * -1 in _spaceAvailable shows the value was never supplied.
	 */
	private int _numProjects = 0;
	private int _numResources = 0;
	private long _spaceAvailable = -1;
}

/*
 * Models a server as an Entity whose four fields are transient and travel in the entity's
 * key/value store instead. updateHashtable copies the fields into that store and updateTransients
 * copies them back. Machine and server id are required on both sides, while name and port are
 * optional. An absent port is held as -1 and reported by getPortNum as 1999. Setters validate
 * their input and call setModified.
 */
package nlk.base;

import java.net.UnknownHostException;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.VersionMismatchXcp;

public class Server extends Entity
{
	protected transient String _name;
	protected transient Machine _machine;
	protected transient int _portNum;
	protected transient String _serverId;

	protected static final String NAME_KEY = "_name";
	protected static final String MACHINE_KEY = "_machine";
	protected static final String PORT_NUM_KEY = "_portNum";
	protected static final String SERVER_ID_KEY = "_serverId";

	private static final int DEFAULT_PORT_NUM = 1999;
	/**
	 * Equals the number of key constants above and is handed to the Entity constructor.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 4;
	private static final long serialVersionUID = 4378919181841761772L;

	/**
	 * Leaves the name null, so getServerName later falls back to the machine's host name.
	 */
	public Server(Machine machine, String serverId)
	{
		super(TRANSIENT_VARIABLE_COUNT);

		if (null == machine)
		{
			throw new NullPointerException("machine");
		}
		if (null == serverId)
		{
			throw new NullPointerException("serverId");
		}
		_serverId = serverId;
		_machine = machine;
		_portNum = DEFAULT_PORT_NUM;
	}

	public Server(Machine machine, int portNum, String name, String serverId) throws InvalidParameterXcp
	{
		super(TRANSIENT_VARIABLE_COUNT);
		if (null == machine)
		{
			throw new NullPointerException("machine");
		}
		if (null == name)
		{
			throw new NullPointerException("name");
		}
		// Ports outside 1 to 65535 are rejected; e.g. 0 or 70000 throws InvalidParameterXcp.
		if (portNum <= 0 || portNum > 65535)
		{
			throw new InvalidParameterXcp("portNum");
		}
		if (null == serverId)
		{
			throw new NullPointerException("serverId");
		}
		_serverId = serverId;
		_machine = machine;
		_portNum = portNum;
		_name = name;
	}

	/**
	 * Fields keep Java defaults (null, port 0) until updateTransients fills them.
	 */
	public Server(ObjectId id)
	{
		super(id, TRANSIENT_VARIABLE_COUNT);
	}

	public Machine getMachineRef()
	{
		return _machine;
	}

	public void setMachineRef(Machine newMachine)
	{
		if (null == newMachine)
		{
			throw new NullPointerException("newMachine");
		}
		_machine = newMachine;
		setModified();
	}

	public String getServerId()
	{
		return _serverId;
	}

	public void setServerId(String serverId)
	{
		if (null == serverId)
		{
			throw new NullPointerException("serverId");
		}
		_serverId = serverId;
		setModified();
	}

	public int getPortNum()
	{
		// -1 marks a port that was absent from the stored values.
		if (_portNum == -1)
		{
			return DEFAULT_PORT_NUM;
		}
		return _portNum;
	}

	public void setPortNum(int newPortNum) throws InvalidParameterXcp
	{
		if (newPortNum <= 0 || newPortNum > 65535)
		{
			throw new InvalidParameterXcp("newPortNum");
		}
		_portNum = newPortNum;
		setModified();
	}

	public String getServerName()
	{
		// The host name is cached in _name without setModified. On UnknownHostException nothing is
		// cached, so the next call tries the lookup again.
		if (null == _name)
		{
			try
			{
				_name = _machine.getHostName();
			}
			catch (UnknownHostException xcp)
			{
				return null;
			}
		}
		return _name;
	}

	public void setServerName(String name)
	{
		if (null == name)
		{
			throw new NullPointerException("name");
		}
		_name = name;
		setModified();
	}

	@Override
	public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		super.updateTransients();

		// A stored value of the wrong type raises ClassCastException, which is reported as
		// IncompatibleVersionXcp.
		try
		{
			_name = (String) get(NAME_KEY);
			if (null == (_machine = (Machine) get(MACHINE_KEY)))
			{
				throw new EssentialFieldMissingXcp(MACHINE_KEY);
			}
			Integer portNum;
			if (null == (portNum = (Integer) get(PORT_NUM_KEY)))
			{
				_portNum = -1;
			}
			else
			{
				_portNum = portNum.intValue();
			}
			if (null == (_serverId = (String) get(SERVER_ID_KEY)))
			{
				throw new EssentialFieldMissingXcp(SERVER_ID_KEY);
			}
		}
		catch (ClassCastException e)
		{
			throw new IncompatibleVersionXcp();
		}
	}

	@Override
	public void updateHashtable()
	{
		super.updateHashtable();

		put(MACHINE_KEY, _machine);
		// Name and port are stored only when set, which lets updateTransients restore -1 for a
		// missing port.
		if (_name != null)
		{
			put(NAME_KEY, _name);
		}
		if (_portNum != -1)
		{
			put(PORT_NUM_KEY, Integer.valueOf(_portNum));
		}
		put(SERVER_ID_KEY, _serverId);
	}
}

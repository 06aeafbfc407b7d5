/*
 * Represents a host by name and IP address, kept in two transient fields and mirrored into the
 * inherited table under NAME_KEY and IP_ADDR_KEY. Constructors and setters either resolve the
 * missing half through InetAddress or take both values as given. The getters resolve a null field
 * on each call without storing the result. updateHashtable copies the non-null fields into the
 * table, and updateTransients reads them back and requires at least one.
 */
package nlk.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.VersionMismatchXcp;

public class Machine extends Entity {

	public Machine()
			throws InvalidParameterXcp, UnknownHostException {
		// TRANSIENT_VARIABLE_COUNT is 2, matching _name and _ipAddr.
		super(TRANSIENT_VARIABLE_COUNT);
		InetAddress inetAddr = InetAddress.getLocalHost();
		_ipAddr = inetAddr.getHostAddress();
		_name = inetAddr.getHostName();
	}

	public Machine(String name) throws InvalidParameterXcp,
			UnknownHostException {
		super(TRANSIENT_VARIABLE_COUNT);
		if (null == name) {
			throw new NullPointerException("name");
		}
		InetAddress inetAddr = InetAddress.getByName(name);
		_ipAddr = inetAddr.getHostAddress();
		_name = name;
	}

	public Machine(String name, String ipAddr)
			throws InvalidParameterXcp {
		super(TRANSIENT_VARIABLE_COUNT);
		if (null == name) {
			throw new NullPointerException("name");
		}
		if (null == ipAddr) {
			throw new NullPointerException("ipAddr");
		}
		_ipAddr = ipAddr;
		_name = name;
	}

	/**
	 * Name and address stay null here until updateTransients fills them from the table.
	 */
	public Machine(ObjectId id) {
		super(id, TRANSIENT_VARIABLE_COUNT);
	}

	public String getHostName() throws UnknownHostException {
		if (null == _name) {
			InetAddress inetAddr = InetAddress.getByName(_ipAddr);
			return inetAddr.getHostName();
		} else {
			return _name;
		}
	}

	public void setHostName(String newName)
			throws UnknownHostException {

		if (null == newName) {
			throw new NullPointerException("newName");
		}

		// The lookup runs before either field is assigned, so an UnknownHostException leaves the
		// old name and address in place.
		InetAddress inetAddr = InetAddress.getByName(newName);

		_name = newName;
		_ipAddr = inetAddr.getHostAddress();

		setModified();
	}

	public String getIPAddr() throws UnknownHostException {

		if (null == _ipAddr) {
			InetAddress inetAddr = InetAddress.getByName(_name);
			return inetAddr.getHostAddress();
		} else {
			return _ipAddr;
		}
	}

	public void setIPAddr(String newIPAddr)
			throws UnknownHostException {
		if (null == newIPAddr) {
			throw new NullPointerException("newIPAddr");
		}

		InetAddress inetAddr = InetAddress.getByName(newIPAddr);

		_ipAddr = newIPAddr;
		// getHostName on the resolved address does a reverse lookup and gives the address text
		// itself when no name is found.
		_name = inetAddr.getHostName();

		setModified();
	}

	public void setNameAndIP(String newName, String newIPAddr) {
		if (null == newName) {
			throw new NullPointerException("newName");
		}
		if (null == newIPAddr) {
			throw new NullPointerException("newIPAddr");
		}

		_name = newName;
		_ipAddr = newIPAddr;

		setModified();
	}

	public void updateTransients() throws IncompatibleVersionXcp,
			EssentialFieldMissingXcp, VersionMismatchXcp {

		super.updateTransients();

		// A non-String value under either key raises ClassCastException, which is reported as
		// IncompatibleVersionXcp. One missing field is accepted, but both missing is not.
		try {
			_name = (String) get(NAME_KEY);
			_ipAddr = (String) get(IP_ADDR_KEY);
			if (null == _name && null == _ipAddr) {
				throw new EssentialFieldMissingXcp("_name and _ipAddr");
			}
		} catch (ClassCastException e) {
			throw new IncompatibleVersionXcp();
		}
	}

	public void updateHashtable() {
		super.updateHashtable();

		if (_name != null) {
			put(NAME_KEY, _name);
		}
		if (_ipAddr != null) {
			put(IP_ADDR_KEY, _ipAddr);
		}
	}

	/**
	 * Host name and IP address of this machine. setNameAndIP() sets both
	 * without a lookup, so they are not guaranteed to match each other.
	 */
	protected transient String _name;
	protected transient String _ipAddr;

	protected static final String NAME_KEY = "_name";
	protected static final String IP_ADDR_KEY = "_ipAddr";
	private static final int TRANSIENT_VARIABLE_COUNT = 2;

	private static final long serialVersionUID = -5944433436739240736L;
}

/*
 * Keeps proxy ServerInfo entries keyed by server id and tracks one active proxy. Status changes
 * that come in through updateProxy drive the choice. An "up" proxy whose scope attribute matches
 * the server manager's scope list becomes active when no proxy is active, and the active proxy
 * going "down" triggers reselection. Activating a proxy removes the directories named in its
 * "dops" attribute from the SLP DA address list, resets ServiceLocator and refreshes the server
 * manager. setServerManager must be called before updateProxy or setDirectories. Locks are taken
 * in the order _proxies, then this.
 */
package nlk.placeManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerManager;

import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.util.ServiceLocator;

/**
 * Tracks known proxies, selects the active one and adjusts the directory
 * list used by the server manager and SLP accordingly.
 */
class PlaceManagerHelper extends Thread
{
	public PlaceManagerHelper()
	{
		super("PlaceManagerHelper");
		// No proxy is active until updateProxy sees a matching "up" entry.
		_proxy = null;
	}

	public void setServerManager(ServerManager sm)
	{
		_sm = sm;
	}
	
	public ServerInfo getProxy()
	{
		// Guarded by the same monitor that updateProxy holds while changing _proxy.
		synchronized (this)
		{
			return _proxy;
		}
	}

	public void addProxy(ServerInfo si)
	{
		synchronized (_proxies)
		{
			// Adding an entry with an existing id replaces the old one. Adding never activates a
			// proxy; only updateProxy does.
			_proxies.put(si.getServerId(), si);
		}
	}

	public void removeProxy(ServerInfo si)
	{
		synchronized (_proxies)
		{
			_proxies.remove(si.getServerId());
		}
	}

	public void updateProxy(ServerInfo oldSI, ServerInfo newSI)
	{
		synchronized (_proxies)
		{
			// Updates for unknown proxies are ignored, so addProxy must come first.
			if (!_proxies.containsKey(oldSI.getServerId()))
			{
				return;
			}

			_proxies.remove(oldSI.getServerId());
			_proxies.put(newSI.getServerId(), newSI);

			// Taken inside the _proxies lock; any code holding both locks must follow this order.
			synchronized (this)
			{
				if (newSI.getStatus().equals("up"))
				{
					if (_proxy == null)
					{
						// Scopes are compared as comma lists regardless of order, so "a,b" matches
						// "b,a".
						String scopes = (String)newSI.getAttributes().get("scope");
						if (matchingScopes(scopes, _sm.getScopeList()))
						{
							setProxy(newSI);
						}
					}
				}else if (newSI.getStatus().equals("down"))
				{
					if (_proxy != null && _proxy.getServerId().equalsIgnoreCase(newSI.getServerId()))
					{
						selectProxy();
					}
				}
			}
		}
	}

	public boolean isProxy(ServerInfo si)
	{
		synchronized(_proxies)
		{
			return _proxies.containsKey(si.getServerId());
		}
	}
	
	public void setDirectories(Vector dops)
	{
		// start with the directory agent addresses from the SLP configuration
		String slpDoPs = SLPConfig.getSLPConfig().get("net.slp.DAAddresses");
		// allDoPs gets every given entry, joined with commas in order, for the server manager.
		// slpDoPs gains only entries not already present and not covered by the active proxy's
		// directories.
		String allDoPs = "";
		Enumeration e = dops.elements();
		while (e.hasMoreElements())
		{
			String dop = (String)e.nextElement();
			// _dops holds host parts, so with "dirA" in _dops, "dirA:4748" is left out of the SLP
			// list but still reaches allDoPs.
			if (!(_dops.contains(parseAddress(dop)) ||
				slpDoPs.indexOf(dop) >= 0))
			{
				if (slpDoPs.length() == 0)
				{
					slpDoPs = dop;
				}else
				{
					slpDoPs = slpDoPs + "," + dop;
				}
			}
			allDoPs = allDoPs + dop;
			if (e.hasMoreElements())
			{
				allDoPs = allDoPs + ",";
			}
		}

		
		_sm.setDSList(allDoPs, false);
		SLPConfig.getSLPConfig().putTransient("net.slp.DAAddresses", slpDoPs);
		
		try
		{
			ServiceLocator.resetLocator();
		}catch (Exception xcp)
		{
			xcp.printStackTrace();
		}
	}

	private void setProxy(ServerInfo proxy)
	{
		_proxy = proxy;

		_sm.setDSList(_sm.getDSList(), false);

		// Without a "dops" attribute nothing is pruned, but the locator is still reset and the
		// manager refreshed.
		String dops = (String)_proxy.getAttributes().get("dops");
		if (dops != null)
		{
			checkAndDisableDirectories(dops);
		}

		try
		{
			ServiceLocator.resetLocator();
		}catch (Exception xcp)
		{
			xcp.printStackTrace();
		}

		_sm.refreshAll();
	}

	private void selectProxy()
	{
		boolean doReset = false;

		if (_proxy != null)
		{
			doReset = true;
		}

		// Every entry is scanned, and each "up" proxy with matching scopes goes to setProxy in
		// turn. The last such entry in Hashtable enumeration order ends up active.
		_proxy = null;
		Enumeration e = _proxies.elements();

		while (e.hasMoreElements())
		{
			while (e.hasMoreElements())
			{
				ServerInfo si = (ServerInfo)e.nextElement();
				if (si.getStatus().equals("up"))
				{
					String scopes = (String)si.getAttributes().get("scope");
					if (matchingScopes(scopes, _sm.getScopeList()))
					{
						setProxy(si);
					}
					break;
				}
			}
		}

		// Only when a proxy was active and none replaced it: the pruned directories are forgotten
		// and the full DS list is reapplied.
		if (_proxy == null && doReset)
		{
			_dops.clear();
			_sm.setDSList(_sm.getDSList(), true);
		}
	}

	private void checkAndDisableDirectories(String dops)
	{
		if (_sm != null)
		{
			_dops.clear();

			// dops from proxy
			Vector proxyDoPs = stringListToVector(dops);

			// current dops in use
			Vector currentDoPs = stringListToVector(_sm.getDSList());

			// If the server manager has no DS list, _dops stays empty and the SLP addresses are
			// untouched.
			if (currentDoPs != null)
			{
				// for each dop provided by the proxy
				Enumeration e = proxyDoPs.elements();
				while (e.hasMoreElements())
				{
					String dop = (String)e.nextElement();
					dop = parseAddress(dop);
					_dops.add(dop);

					// For proxy dops "dirA:4748" and current "dirA,dirB", "dirA" is removed and
					// SLP gets "dirB". Each proxy entry removes at most one match.
					for (int i = 0; i < currentDoPs.size(); i++)
					{
						String currentDoP = (String)currentDoPs.get(i);
						currentDoP = parseAddress(currentDoP);

						// if matching dop in currently in use, remove it from the list
						if (matchingAddresses(dop, currentDoP))
						{
							currentDoPs.remove(i);
							break;
						}
					}
				}
				SLPConfig.getSLPConfig().putTransient("net.slp.DAAddresses",
					vectorListToString(currentDoPs));
			}
		}
	}

	private Vector stringListToVector(String list)
	{
		if (list == null)
		{
			return null;
		}

		Vector v = new Vector();
		StringTokenizer stoken = new StringTokenizer(list, ",");
		while (stoken.hasMoreTokens())
		{
			v.add(stoken.nextToken());
		}
		return v;
	}

	private String vectorListToString(Vector list)
	{
		if (list == null)
		{
			return null;
		}

		StringBuffer sb = new StringBuffer();

		Enumeration e = list.elements();

		while (e.hasMoreElements())
		{
			sb.append((String)e.nextElement());
			if (e.hasMoreElements())
			{
				sb.append(",");
			}
		}
		return sb.toString();
	}

	private boolean matchingScopes(String scopesA, String scopesB)
	{
		// Otherwise the tokens must form the same multiset: "a,a" against "a,b" leaves "b" in vB
		// and fails.
		if (scopesA.equals(scopesB))
		{
			return true;
		}

		Vector vA = stringListToVector(scopesA);
		Vector vB = stringListToVector(scopesB);

		if (vA.size() == vB.size())
		{
			Enumeration e = vA.elements();
			while (e.hasMoreElements())
			{
				vB.remove(e.nextElement());
			}
			if (vB.size() == 0)
			{
				return true;
			}
		}
		return false;
	}

	private String parseAddress(String address)
	{
		if (address.indexOf(":") < 0)
		{
			return address;
		}
		// "dirA:427" becomes "dirA"; text after the first colon is dropped.
		return address.substring(0, address.indexOf(":"));
	}

	private boolean matchingAddresses(String addressA, String addressB)
	{
		if (addressA.equals(addressB))
		{
			return true;
		}

		try
		{
			// Resolving names lets a host name match its own IP address; a name that cannot be
			// resolved counts as no match.
			InetAddress inetAddrA = InetAddress.getByName(addressA);
			InetAddress inetAddrB = InetAddress.getByName(addressB);

			return inetAddrA.equals(inetAddrB);
		}catch (UnknownHostException e)
		{
			return false;
		}
	}

	private ServerManager _sm = null;
	private Hashtable _proxies = new Hashtable();
	private ServerInfo _proxy;
	/**
	 * Host parts of the active proxy's directories, used by setDirectories to keep them out of the
	 * SLP list.
	 */
	private Vector _dops = new Vector();
}

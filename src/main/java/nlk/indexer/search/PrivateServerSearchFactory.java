package nlk.indexer.search;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMQuery;
import nlk.indexer.SearchSpec;

/** A factory for Private Server search workers. Requires a search server list. */
public class PrivateServerSearchFactory
{
	Vector _psList;
	public static Hashtable _oldServers = new Hashtable();	//This is used to mark oldservers so that they do not get repeat visits with the new method.

	public static boolean getSearchOldServer(String field)
	{
		if (_oldServers.get((field + "-os")) == null)
			return false;
		else
			return true;
	}
	public static void setSearchOldServer(String field)
	{
		_oldServers.put((field + "-os"), "true");
	}

	/** Constructs a factory. */
	public PrivateServerSearchFactory (Search search, String query)
	{
		_psList = getPrivateServers(search, query);
	}

	/** Returns the created private server search worker objects */
	public Enumeration getElements()
	{
		return _psList.elements();
	}

	/** Returns a list of search worker objects for the private server search. */
	private Vector getPrivateServers(Search search, String query)
	{
		Vector res = new Vector();
		// A blank query or a bare "*" creates no private server workers.
		if(query.equals("") || query.equals("*"))
			return res;
		SearchSpec ss = search.searchSpec;

		Vector privateServers=CMQuery.getPrivateServers();
		if (privateServers != null)
		{
			 for (Enumeration e = privateServers.elements(); e.hasMoreElements(); )
			 {
				 ServerInfo si=(ServerInfo)e.nextElement();
				 String sid=si.getServerId().toString();
				 // This is the same as restrictSelected && !contains(sid), so with restriction on,
				 // only servers the user selected are searched.
				 if(ss.restrictSelected && (!ss.restrictSelected || !ss.restrictedLocations.contains(sid)))
					 continue;

				System.out.println("Creating a search worker to directly contact "+si.getServerName());

				// Servers that submit only public resources to the index server are searched here for hidden ones only
				String removeHidden = (String)si.get("sendtoindexserver.removeHidden");
				String indexSelected = (String)si.get("index.selected");
				String serverQuery = query;
				if(removeHidden != null && removeHidden.equals("true") && indexSelected != null && indexSelected.equals("true")){
					System.out.println("Extending query for "+si.getServerName()+", a server that submits only public resources to IS.");
					// Example: "title:goose" becomes "(title:goose) AND readStatus:hidden".
					serverQuery = "("+query+") AND readStatus:hidden";
				}

				PrivateServerSearchWorker pssw = new PrivateServerSearchWorker
					(search, serverQuery, si.getServerName());
				// This replaces the plain server name set in the constructor, and the new name is
				// the key for the shared old-server and hit-counter maps.
				pssw.setSiteName(si.getServerName() + " Search Worker");
				pssw.setSid(sid);
				res.add(pssw);
			 }
		}
		return res;
	}
}

package nlk.indexer.search;

import java.util.Enumeration;
import java.util.Vector;

import nlk.IndexServer.ISRHClient;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMIndex;
import nlk.indexer.CMQuery;

/**
 * A factory for index server search workers, one per index server client.
 */
public class IndexServerSearchFactory {
	Vector _psList;

	/**
	 * Constructs a factory.
	 * 
	 * @param search
	 *            Client search for which this factory produces search workers.
	 * @param query
	 *            Search query for which these search workers are created
	 */
	public IndexServerSearchFactory(Search search, String query) {
		// Workers are all built once, when the factory is made; later changes to the server lists
		// are not seen.
		_psList = getIndexServers(search, query);
	}

	/** Returns the created index server search worker objects */
	public Enumeration getElements() {
		return _psList.elements();
	}

	/**
	 * Returns a list of search worker objects for the index server search.
	 * 
	 * @param search
	 *            Client search for which this factory produces search workers.
	 * @param query
	 *            Search query for which these search workers are created
	 */
	private Vector getIndexServers(Search search, String query) {
		Vector res = new Vector();
		Vector privServers = CMQuery.getPrivateServers();
		Enumeration e = CMIndex.getIndexServerClients();
		while (e.hasMoreElements()) {
			ISRHClient isc = (ISRHClient) e.nextElement();

			// See if some servers should be searched locally
			Enumeration j = privServers.elements();
			// query is rebuilt for every index server client, so the exclusions pile up. With two
			// clients and one local-only server, the second client's query holds the same
			// exclusion twice.
			while(j.hasMoreElements()){
				ServerInfo si = (ServerInfo) j.nextElement();

				String localSelected = (String)si.get("local.selected");
				String indexSelected = (String)si.get("index.selected");

				// A server chosen for local search but not for the index is excluded from the
				// index query, so its hits are not returned twice.
				if(localSelected != null && localSelected.equals("true") &&
						(indexSelected == null || indexSelected.equals("false"))){
					System.out.println("Searching server locally: "+si.getServerName()+"("+si.getServerId()+")");
					// Example: "title:goose" with server id 7 becomes "title:goose AND !(sid:7)".
					query=query+" AND !(sid:"+si.getServerId()+")";
				}
			}

			System.out.println("Adding factory on indexserver " + isc._isHost);
			IndexServerSearchWorker issw = new IndexServerSearchWorker(search,
					query);
			issw.setSiteName(isc._isHost + " Search Worker");
			issw.setISC(isc);
			res.add(issw);
		}
		return res;
	}
}

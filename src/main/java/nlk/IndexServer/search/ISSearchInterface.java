/*
 * Remote interface for RMI callers, declaring one query call that returns a Vector and may throw
 * RemoteException.
 */
package nlk.IndexServer.search;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface ISSearchInterface extends Remote {
    public Vector query (String queryString, String cm, String[] includedServers, String indexDir, String searchType) throws RemoteException;
}

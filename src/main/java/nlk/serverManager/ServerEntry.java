package nlk.serverManager;

import java.io.Serializable;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * A server in the server manager's lists: what is known of it (ServerInfo), how it was found
 * (SourceInfo), and what the cache remembers (last status, response time, usage and location
 * ranks).
 */
public class ServerEntry implements Serializable
{
    /** Location rank of a new entry; found servers go up by INC, missed ones go down. */
    public static final int DEF_LOCATION_RANK = 5;
    public static final int INC_LOCATION_RANK = 1;
    public static final int MAX_LOCATION_RANK = 10;
    /** Below this rank a cached entry that is not found any more expires. */
    public static final int MIN_LOCATION_RANK = 0;

    public ServerEntry(ServerInfo serverInfo, SourceInfo sourceInfo)
    {
        // A new entry takes its last status from the server's current status.
        this(serverInfo, sourceInfo, serverInfo.getStatus(), -1L, 0L, DEF_LOCATION_RANK);
    }

    public ServerEntry(ServerInfo serverInfo, SourceInfo sourceInfo, String lastStatus, long lastResponseTime,
                       long lastUsageRank, int lastLocationRank)
    {
        // Both parts are required, because getKey, equals and toString use them without null
        // checks.
        if (serverInfo == null)
            throw new NullPointerException("serverInfo");
        if (sourceInfo == null)
            throw new NullPointerException("sourceInfo");
        _serverInfo = serverInfo;
        _sourceInfo = sourceInfo;
        _lastStatus = lastStatus;
        _lastResponseTime = lastResponseTime;
        _lastUsageRank = lastUsageRank;
        _lastLocationRank = lastLocationRank;
    }

    public ServerInfo getServerInfoRef()
    {
        return _serverInfo;
    }

    /**
     * The key and hash come from the ServerInfo, so a ServerInfo with another key changes the
     * entry's hash. Take the entry out of any hashtable before replacing it.
     */
    public void setServerInfoRef(ServerInfo serverInfo)
    {
        if (serverInfo == null)
            throw new NullPointerException("serverInfo");
        _serverInfo = serverInfo;
    }

    public SourceInfo getSourceInfoRef()
    {
        return _sourceInfo;
    }

    public String getKey()
    {
        return _serverInfo.getKey();
    }

    public String getServiceType()
    {
        return _serverInfo.getServiceType();
    }

    /** The scopes the server advertised ("scope" attribute), or "" when it advertised none. */
    public String getScope()
    {
        Object s = _serverInfo.get("scope");
        return (s != null) ? s.toString() : "";
    }

    /**
     * True even when the scope attribute is empty, whereas getScope gives "" in both cases.
     */
    public boolean isScopeAvailable()
    {
        return _serverInfo.get("scope") != null;
    }

    /** A temporary entry is not written to the cache. */
    public boolean isTemporary()
    {
        return _temporary;
    }

    public void setTemporary(boolean temporary)
    {
        _temporary = temporary;
    }

    public String getLastStatus()
    {
        return _lastStatus;
    }

    public long getLastResponseTime()
    {
        return _lastResponseTime;
    }

    public long getLastUsageRank()
    {
        return _lastUsageRank;
    }

    public int getLastLocationRank()
    {
        return _lastLocationRank;
    }

    /** A copy whose server and source information can be changed without changing this entry. */
    public ServerEntry getCopy()
    {
        ServerEntry c = new ServerEntry(_serverInfo.getCopy(), _sourceInfo.getCopy(), _lastStatus, _lastResponseTime,
                                        _lastUsageRank, _lastLocationRank);
        // The temporary flag is carried over, so the copy is not written to the cache either.
        c._temporary = _temporary;
        return c;
    }

    /** Same key, same status, same attributes and same source. */
    public boolean equals(Object o)
    {
        if (!(o instanceof ServerEntry))
            return false;
        ServerEntry se = (ServerEntry) o;
        // The cached status, times, ranks and the temporary flag are left out, so two entries that
        // differ only there are equal.
        return getKey().equals(se.getKey()) && _serverInfo.getStatus().equals(se._serverInfo.getStatus())
            && _serverInfo.getAttributes().equals(se._serverInfo.getAttributes()) && _sourceInfo.equals(se._sourceInfo)
            && eq(_serverInfo.getServerName(), se._serverInfo.getServerName())
            && eq(_serverInfo.getHostName(), se._serverInfo.getHostName());
    }

    private static boolean eq(Object a, Object b)
    {
        return (a == null) ? b == null : a.equals(b);
    }

    public int hashCode()
    {
        // Uses the key alone, which agrees with equals because equal entries have equal keys.
        return getKey().hashCode();
    }

    public String toString()
    {
        return "ServerEntry[" + _serverInfo + " " + _sourceInfo + "]";
    }

    private ServerInfo _serverInfo;
    private final SourceInfo _sourceInfo;
    private final String _lastStatus;
    private final long _lastResponseTime;
    private final long _lastUsageRank;
    private final int _lastLocationRank;
    private boolean _temporary = false;

    private static final long serialVersionUID = -6028447781637620166L;
}

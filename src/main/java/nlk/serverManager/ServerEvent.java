package nlk.serverManager;

/**
 * Tells a ServerListener that a server was added to, updated in or removed from a server list.
 */
public class ServerEvent
{
    public static final int SERVER_ADDED = 1;
    public static final int SERVER_UPDATED = 2;
    public static final int SERVER_REMOVED = 3;

    public ServerEvent(ServerEntry serverEntry, int type)
    {
        this(serverEntry, null, type);
    }

    public ServerEvent(ServerEntry serverEntry, ServerEntry oldServerEntry, int type)
    {
        if (serverEntry == null)
            throw new NullPointerException("serverEntry");
        // The check relies on the three types being consecutive, 1 to 3. A new type must keep them
        // so, or change the check.
        if (type < SERVER_ADDED || type > SERVER_REMOVED)
            throw new IllegalArgumentException("type");
        _serverEntry = serverEntry;
        // May be null even for an update made with the two-argument constructor.
        _oldServerEntry = oldServerEntry;
        _type = type;
    }

    public String toString()
    {
        // Any type other than added or updated prints as removed.
        String t = (_type == SERVER_ADDED) ? "added" : (_type == SERVER_UPDATED) ? "updated" : "removed";
        return "ServerEvent[" + t + " " + _serverEntry.getKey() + "]";
    }

    /** The server concerned (for an update, its new state). */
    public final ServerEntry _serverEntry;
    /** For an update, the state before; otherwise null. */
    public final ServerEntry _oldServerEntry;
    /** SERVER_ADDED, SERVER_UPDATED or SERVER_REMOVED. */
    public final int _type;
}

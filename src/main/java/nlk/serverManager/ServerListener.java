package nlk.serverManager;

/**
 * Told by the ServerManager when a server of a service type it listens to is added, updated or
 * removed.
 */
public interface ServerListener
{
    /**
     * se is the event, not a ServerEntry; its server is se._serverEntry.
     */
    public void handleServerEvent(ServerEvent se);
}

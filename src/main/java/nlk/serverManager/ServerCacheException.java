package nlk.serverManager;

/**
 * The ServerCacheException class is a class that indicates a server cache
 * problem has occurred.
 */
public class ServerCacheException extends Exception
{
    /**
     * Carries only a message.
     */
    public ServerCacheException(String message) { super(message); }
}

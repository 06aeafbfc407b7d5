package nlk.serverManager;

/**
 * The ServerManager does not know the server asked about.
 */
public class ServerNotFoundException extends Exception
{
    public ServerNotFoundException()
    {
        super("server not found");
    }

    /**
     * The message names the key asked about; a null key prints as "null".
     */
    public ServerNotFoundException(String key)
    {
        super("server not found: " + key);
    }

    private static final long serialVersionUID = -3345113508217000374L;
}

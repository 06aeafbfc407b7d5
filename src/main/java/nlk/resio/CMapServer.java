package nlk.resio;

/**
 * Marks the main class of a program that runs a resource server (a CmapServer or an index
 * server): such a program builds a RemoteServer from its CMapServerSettings, registers it and
 * serves requests until it is shut down.
 */
public interface CMapServer
{
    /** The settings file a server program reads when none is named. */
    public static final String DEFAULT_CONFIG_FILE = "serverconfig.txt";
}

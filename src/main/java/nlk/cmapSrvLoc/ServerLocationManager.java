package nlk.cmapSrvLoc;

/**
 * Holds the advertiser of this process for the location protocol chosen with
 * initLocationManager (service location, "slp").
 */
public class ServerLocationManager
{
    private ServerLocationManager()
    {
    }

    /** Chooses the location protocol; the first call decides. */
    public static synchronized void initLocationManager(String protocol)
    {
        // Once an advertiser exists, including one made by getAdvertiser, later protocols are
        // ignored.
        if (_advertiser == null)
            _advertiser = new ServerAdvertiser(protocol);
    }

    /** The advertiser (of "slp" when initLocationManager was not called). */
    public static synchronized ServerAdvertiser getAdvertiser()
    {
        // When no protocol was chosen, "slp" is used and fixed from then on.
        if (_advertiser == null)
            _advertiser = new ServerAdvertiser("slp");
        return _advertiser;
    }

    private static ServerAdvertiser _advertiser;
}

package nlk.serverManager;

/**
 * The PingerTaskFactory class is a simple class that provides the instantiation
 * of PingerTasks for a ServerEntry.
 */
public class PingerTaskFactory
{
    /**
     * A service type of cmapV3 or indexer uses the cmap pinger; any other type uses the default
     * one.
     */
    public static PingerTask createPingerTask(ServerManager slm, ServerEntry se, int[] tsArray)
    {
        String serviceType = se.getServiceType();

        if (serviceType.equals("cmapV3"))
        {
            if (se.getSourceInfoRef().isFoundViaUserAdded())
                // servers added by the user: try all known connection modes
                return new PrivateCmapServerPingerTask(slm, se, tsArray);

            else
                return new CmapServerPingerTask(slm, se, tsArray);
        }

        else if (serviceType.equals("indexer"))
        {
            // indexers are pinged the same way as cmap servers
            return new CmapServerPingerTask(slm, se, tsArray);
        }

        else
            return new DefaultPingerTask(slm, se, tsArray);
    }
}

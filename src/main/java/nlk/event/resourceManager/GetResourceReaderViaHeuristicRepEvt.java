/*
 * Reply for the heuristic reader lookup. To the reader or exception it adds a code telling how the
 * resource was located.
 */
package nlk.event.resourceManager;

import core.base.Module;

import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;

public class GetResourceReaderViaHeuristicRepEvt
    extends GetResourceReaderRepEvt
{
    /**
     * RL_EXCEPTION (-1) marks failure; 0 through 3 name how a reader was found: relative,
     * absolute, by relative name or by absolute name.
     */
    public static final int RL_EXCEPTION         = -1;
    public static final int RL_RELATIVE          = 0;
    public static final int RL_ABSOLUTE          = 1;
    public static final int RL_VIA_RELATIVE_NAME = 2;
    public static final int RL_VIA_ABSOLUTE_NAME = 3;

    /**
     * Starts as RL_EXCEPTION, so the no-argument form reads as a failure until set.
     */
    public int _resLocation = RL_EXCEPTION;

    public GetResourceReaderViaHeuristicRepEvt()
    {
        super();
    }

    /**
     * Stores resLocation as given, with no check that it is one of the RL_ constants.
     */
    public GetResourceReaderViaHeuristicRepEvt(Module module, ResourceReader resourceReader, int resLocation)
    {
        super(module, resourceReader);
        _resLocation = resLocation;
    }

    public GetResourceReaderViaHeuristicRepEvt(Module module, ResioXcp exception)
    {
        super(module, exception);
        _resLocation = RL_EXCEPTION;
    }
}

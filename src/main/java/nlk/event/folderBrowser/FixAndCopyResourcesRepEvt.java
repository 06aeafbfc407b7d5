package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

/**
 * Reply to FixAndCopyResourcesEvt: the ResourceInfos of the copies that were written, and the
 * exceptions of those that failed (null when none failed).
 */
public class FixAndCopyResourcesRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public FixAndCopyResourcesRepEvt()
    {
        // Leaves both Vectors null.
        super(null);
    }

    /**
     * Constructs a FixAndCopyResourcesRepEvt.
     * @param module the <code>Module</code> sending this reply.
     * @param destRIs the ResourceInfos of the copies written.
     * @param exceptions the exceptions of the copies that failed, or null.
     */
    public FixAndCopyResourcesRepEvt(Module module, Vector destRIs, Vector exceptions)
    {
        super(module);
        _destRIs = destRIs;
        // Stored as given: an empty Vector stays empty rather than becoming null, so a receiver
        // should check for both.
        _exceptions = exceptions;
    }

    /** The ResourceInfos of the copies written. */
    public Vector _destRIs = null;

    /** The exceptions of the copies that failed, or null. */
    public Vector _exceptions = null;
}

package nlk.event.importResource;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

/**
 * Reply to AddResourcesEvt, filled by the import module after construction. _resourceIdentities
 * holds the identities of the resources added (null when nothing was added), _exceptions the
 * failures (null when none), and _UseAsBackground is set when the user chose to use the
 * resource as a background instead of adding it.
 */
public class AddResourcesRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AddResourcesRepEvt()
    {
        // No sending module is recorded. All fields keep their defaults: nothing added, no
        // failures, no background choice.
        super(null);
    }

    /**
     * Constructs an empty reply; the sender assigns the fields.
     * @param module the <code>Module</code> sending this reply.
     */
    public AddResourcesRepEvt(Module module)
    {
        // Until the import module assigns the fields, this reply reads as nothing added and
        // nothing failed. Receivers must test both Vectors for null.
        super(module);
    }

    /** The ResourceIdentity objects of the resources added, or null. */
    public Vector _resourceIdentities = null;

    /** The exceptions of the resources that failed, or null. */
    public Vector _exceptions = null;

    /** Whether the user chose to use the resource as a background. */
    public boolean _UseAsBackground = false;
}

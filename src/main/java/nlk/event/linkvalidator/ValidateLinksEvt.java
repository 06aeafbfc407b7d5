package nlk.event.linkvalidator;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

/**
 * Asks the link validator to check the links of a concept map. Resources that are not concept
 * maps are ignored.
 */
public class ValidateLinksEvt extends ModuleEvt
{
    public ValidateLinksEvt()
    {
        // No sending module is recorded, and _ri stays null until it is assigned.
        super(null);
    }

    /**
     * @param module the <code>Module</code> posting the event.
     * @param ri the ResourceInfo of the concept map to check.
     */
    public ValidateLinksEvt(Module module, ResourceInfo ri)
    {
        // Any ResourceInfo is accepted here. Those that are not concept maps are skipped by the
        // link validator.
        super(module);
        _ri = ri;
    }

    /** The ResourceInfo of the concept map to check. */
    public ResourceInfo _ri = null;
}
